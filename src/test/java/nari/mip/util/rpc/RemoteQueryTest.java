/*
 * Seeds a three-row T_LINE table in the server's PMS database, then runs remote queries through
 * both DataAccessManager and MobileService. It checks that the rows come back as a DataTable
 * carrying the table name, primary key and values, and that a row limit caps the result. It also
 * checks that bad SQL, or a query after the login below, is refused with a DataAccessException.
 */
package nari.mip.util.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import nari.mip.core.Platform;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.orm.model.DataTable;

import org.junit.Test;

public class RemoteQueryTest extends PlatformTestCase {
	@org.junit.Before
	public void seed() throws Exception {
		Connection connection = server.database("PMS");
		// IF NOT EXISTS plus MERGE keyed on the ID primary key let this seeding run before every
		// test without failing or duplicating rows.
		connection.createStatement().execute("CREATE TABLE IF NOT EXISTS T_LINE (ID VARCHAR(8) PRIMARY KEY, NAME VARCHAR(32), KV INT)");
		connection.createStatement().execute("MERGE INTO T_LINE VALUES ('L1', '东郊线', 110), ('L2', '西山线', 220), ('L3', '南湖线', 35)");
		connection.close();
	}

	@Test
	public void theServerRunsTheEncryptedSqlAndTheRowsComeBack() {
		// KV > 50 keeps L1 (110) and L2 (220), ordered by ID, so row index 1 is L2. The limit of
		// 10 cuts nothing.
		DataTable table = DataAccessManager.remoteExecuteQuery("PMS", "SELECT ID, NAME, KV FROM T_LINE WHERE KV > 50 ORDER BY ID", 10);
		assertEquals("T_LINE", table.getTableName());
		assertEquals("ID", table.getPrimaryKey()[0].getColumnName());
		assertEquals(2, table.getRows().size());
		assertEquals("西山线", table.getRows().get(1).getValue("NAME"));
		// KV is compared through toString, so the check does not depend on which numeric type the
		// row carries.
		assertEquals("220", table.getRows().get(1).getValue("KV").toString());

		// A limit of 2 trims the three rows to two; the overload without a limit returns all
		// three.
		assertEquals(2, MobileService.remoteExecuteQuery("PMS", "SELECT * FROM T_LINE ORDER BY KV", 2).getRows().size());
		assertEquals(3, MobileService.remoteExecuteQuery("PMS", "SELECT * FROM T_LINE").getRows().size());
	}

	@Test
	public void badSqlAndAnEmptyTokenAreRefused() {
		try {
			MobileService.remoteExecuteQuery("PMS", "SELECT * FROM NO_TABLE", 10);
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getMessage().contains("未能成功完成查询"));
		}
		// After this login the next remote query must be refused with the given message fragment.
		Platform.getCurrent().getMembership().login("tester", "", "SYS1");
		try {
			DataAccessManager.remoteExecuteQuery("PMS", "SELECT * FROM T_LINE", 10);
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getMessage().contains("令牌为空"));
		}
	}
}
