/*
 * A sample ORMLite entity mapped to table T_EQUIPMENT, with a text key ID, a NAME and an integer
 * VOLTAGE. It extends BusinessEntity and carries a ServiceInfo service name.
 */
package nari.mip.util;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.sync.ServiceInfo;

/** A business entity as an app writes one. */
@DatabaseTable(tableName = "T_EQUIPMENT")
@ServiceInfo(service = "equipmentService")
public class Equipment extends BusinessEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * ID is the table's primary key, so two objects with the same id map to the same row.
	 */
	@DatabaseField(id = true, columnName = "ID")
	private String id;

	@DatabaseField(columnName = "NAME")
	private String name;

	@DatabaseField(columnName = "VOLTAGE")
	private int voltage;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public Equipment() {
	}

	public Equipment(String p_id, String p_name, int p_voltage) {
		id = p_id;
		name = p_name;
		voltage = p_voltage;
	}

	public String getId() {
		return id;
	}

	public void setId(String p_id) {
		id = p_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String p_name) {
		name = p_name;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setVoltage(int p_voltage) {
		voltage = p_voltage;
	}
}
