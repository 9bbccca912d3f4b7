/*
 * Drives RpcRequestBuilder against a server entity service whose stored records are exposed as the
 * map kept, keyed by id. Before each test the map is emptied and four Equipment rows are
 * bulk-saved, so results can be checked against known data or against kept itself. The tests cover
 * the save, delete and select helpers, chained clause queries, and the JSON query string the
 * builder produces.
 */
package nari.mip.util.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import nari.mip.util.Equipment;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.model.BusinessEntity;

import org.junit.Before;
import org.junit.Test;

public class RpcRequestBuilderTest extends PlatformTestCase {
	/**
	 * Live view of the server's store: changes made by the builder show up here, and its size is
	 * the expected count for unfiltered selects.
	 */
	private Map<String, JSONObject> kept;

	@Before
	public void hostTheService() throws Exception {
		kept = server.entityService("equipmentService");
		// Emptied first so every test starts from exactly the four rows saved below.
		kept.clear();
		// Voltages 110, 220, 35 and 500 drive the range clauses. The null name of e4 is what
		// isNull and notNull select on.
		RpcRequestBuilder.bulkSave(new Equipment("e1", "东郊线", 110), new Equipment("e2", "西山线", 220),
				new Equipment("e3", "南湖变", 35), new Equipment("e4", null, 500));
	}

	/**
	 * Joins the ids with single spaces in list order, for example "e2 e3"; an empty list gives "".
	 */
	private static String names(List<Equipment> p_list) {
		StringBuilder builder = new StringBuilder();
		for (Equipment e : p_list)
			builder.append(e.getId()).append(' ');
		return builder.toString().trim();
	}

	@Test
	public void theServerStoresDeletesAndSelectsTheEntities() throws Exception {
		assertTrue(RpcRequestBuilder.save(new Equipment("e5", "北岭线", 10)).isSuccessful());
		assertEquals("北岭线", kept.get("e5").getString("name"));
		assertEquals(kept.size(), RpcRequestBuilder.getAll(Equipment.class).getValueForList(Equipment.class).size());
		List<BusinessEntity> all = RpcRequestBuilder.getAllForEntity(Equipment.class);
		assertEquals(kept.size(), all.size());
		// Index 1 is e2, so the results keep the stored order.
		assertEquals("西山线", ((Equipment) all.get(1)).getName());
		Equipment[] array = RpcRequestBuilder.getAll(Equipment.class).getValueForArray(Equipment.class);
		assertEquals("西山线", array[1].getName());
		assertTrue(RpcRequestBuilder.bootup(Equipment.class).isSuccessful());
		// The unknown id e9 is skipped rather than failing: three ids give two entities.
		assertEquals("e2 e3", names(RpcRequestBuilder.query(Equipment.class, "e2", "e3", "e9")));
		assertEquals("西山线", RpcRequestBuilder.queryForFirst(Equipment.class, "e2").getName());
		assertEquals(kept.size(), MobileService.queryEntity(Equipment.class).size());

		// Deleting needs only the id; the null name and zero voltage play no part.
		assertTrue(RpcRequestBuilder.delete(new Equipment("e5", null, 0)).isSuccessful());
		assertTrue(RpcRequestBuilder.delete(Equipment.class, "e4").isSuccessful());
		// One response comes back per entity, in order. The missing e9 is reported through status
		// "404" instead of an exception.
		SyncResponse[] responses = RpcRequestBuilder.bulkDelete((BusinessEntity) new Equipment("e3", null, 0), new Equipment("e9", null, 0));
		assertTrue(responses[0].isSuccessful());
		assertFalse(responses[1].isSuccessful());
		assertEquals("404", responses[1].getStatus());
		assertTrue(kept.containsKey("e1") && kept.containsKey("e2"));
		assertFalse(kept.containsKey("e3") || kept.containsKey("e4") || kept.containsKey("e5"));
	}

	@Test
	public void aBuiltQuerySelectsWhatItsClauseNames() throws Exception {
		// VOLTAGE >= 100 keeps e1 (110), e2 (220) and e4 (500); descending voltage gives e4 e2 e1.
		assertEquals("e4 e2 e1", names(RpcRequestBuilder.newInstance(Equipment.class).ge("VOLTAGE", 100)
				.orderBy("VOLTAGE", false).query()));
		// Both 东郊线 and 西山线 end in 线 and lie between 100 and 300. 南湖变 does not match the pattern,
		// and e4 has no name.
		assertEquals("e1 e2", names(RpcRequestBuilder.newInstance(Equipment.class).like("NAME", "%线").and()
				.between("VOLTAGE", 100, 300).orderBy("ID", true).query()));
		// e4 matches both sides of the OR but appears once.
		assertEquals("e3 e4", names(RpcRequestBuilder.newInstance(Equipment.class).in("ID", "e3", "e4").or()
				.isNull("NAME").orderBy("ID", true).query()));
		// not() negates only the following eq. notNull then drops e4, which leaves e1 and e3.
		assertEquals("e1 e3", names(RpcRequestBuilder.newInstance(Equipment.class).not().eq("NAME", "西山线").and()
				.notNull("NAME").orderBy("ID", true).query()));
		// Below 500 are e1, e2 and e3. Ascending voltage puts e3 (35) first, and the limit of 1
		// leaves only it for both queryForFirst and query.
		RpcRequestBuilder<Equipment> limited = RpcRequestBuilder.newInstance(Equipment.class).lt("VOLTAGE", 500);
		limited.orderBy("VOLTAGE", true);
		limited.limit(1);
		assertEquals("e3", limited.queryForFirst().getId());
		assertEquals(1, limited.query().size());
		// No match gives null, not an exception.
		assertNull(RpcRequestBuilder.newInstance(Equipment.class).eq("ID", "none").queryForFirst());
		assertEquals(kept.size(), RpcRequestBuilder.newInstance(Equipment.class).query().size());

		// e5 repeats e1's name, so grouping by NAME yields one group with two rows.
		RpcRequestBuilder.save(new Equipment("e5", "东郊线", 10));
		// Four groups result: the null name (e4) sorts first, and the two-row group is reported by
		// e1.
		assertEquals("e4 e1 e3 e2", names(RpcRequestBuilder.newInstance(Equipment.class).groupBy("NAME")
				.orderBy("NAME", true).query()));
		// Only the 东郊线 group has more than one row.
		assertEquals("e1", names(RpcRequestBuilder.newInstance(Equipment.class).groupBy("NAME").having("COUNT(*) > 1").query()));
	}

	@Test
	public void theQueryStringHoldsTheClauseAndTheParameters() {
		RpcRequestBuilder<Equipment> builder = RpcRequestBuilder.newInstance(Equipment.class).ne("NAME", "x").and()
				.notIn("VOLTAGE", 1, 2).and().gt("VOLTAGE", 3).and().le("VOLTAGE", 4).and()
				.exists("SELECT 1 FROM T_X");
		builder.groupBy("NAME");
		builder.having("COUNT(*)>1");
		builder.limit(3);
		// toQueryString yields JSON with fullWhere, limit and params fields.
		JSONObject query = JSONObject.parseObject(builder.toQueryString());
		// Compared exactly, including the doubled spaces that notIn and exists insert. Every value
		// becomes a ? in clause order.
		assertEquals(" WHERE NAME<>? AND  VOLTAGE  NOT IN  (?,?) AND VOLTAGE>? AND VOLTAGE<=? AND  exists (SELECT 1 FROM T_X) GROUP BY NAME HAVING COUNT(*)>1",
				query.getString("fullWhere"));
		assertEquals(3, query.getIntValue("limit"));
		// The params follow the placeholders in order: x, then 1 and 2, then 3 and 4. Spaces are
		// stripped from the printed list.
		assertEquals("[x,1,2,3,4]", query.getJSONArray("params").stream()
				.map(p -> ((JSONObject) p).get("value")).collect(java.util.stream.Collectors.toList()).toString().replace(" ", ""));
		// The integer parameter at index 1 is tagged as DECIMAL.
		assertEquals(java.sql.Types.DECIMAL, query.getJSONArray("params").getJSONObject(1).getIntValue("sqlType"));
	}
}
