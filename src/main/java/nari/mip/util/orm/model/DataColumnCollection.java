/*
 * Column list of a DataTable, keyed by upper-cased column name, so "name" and "NAME" are the same
 * key. get and containsKey upper-case their argument to match. add(String) creates a column bound
 * to this collection's table.
 */
package nari.mip.util.orm.model;

import nari.mip.core.KeyedCollection;

public class DataColumnCollection extends KeyedCollection<String, DataColumn> 
{
	public DataColumnCollection(DataTable p_dataTable)
	{
		_table = p_dataTable;
	}
	
	private DataTable _table = null;
	public DataTable getTable() {
		return _table;
	}
	
	public DataColumn add(String p_columnName)
	{
		DataColumn dataColumn = new DataColumn(_table, p_columnName);
		this.add(dataColumn);
		
		return dataColumn;
	}

	@Override
	protected String getKeyForItem(DataColumn p_column) {
		// A column with a null name fails here with a NullPointerException from toUpperCase.
		return p_column.getColumnName().toUpperCase();
	}

	@Override
	public DataColumn get(String p_key) {
		return super.get(p_key.toUpperCase());
	}
	
	@Override
	public boolean containsKey(String p_key)
	{
		return super.containsKey(p_key.toUpperCase());
	}
	
	private static final long serialVersionUID = -4148834012923598499L;
}
