/*
 * Named, typed column bound to its owning DataTable; the type defaults to DataType.STRING.
 */
package nari.mip.util.orm.model;

public class DataColumn 
{
	public DataColumn(DataTable p_table, String p_columnName)
	{
		this(p_table, p_columnName, DataType.STRING);
	}
	
	public DataColumn(DataTable p_table, String p_columnName, int p_dataType)
	{
		_table = p_table;
		_columnName = p_columnName;
		_dataType = p_dataType;
	}
	
	private DataTable _table = null;
	public DataTable getTable() {
		return _table;
	}
	
	private String _columnName = null;
	public String getColumnName() {
		return _columnName;
	}

	public void setColumnName(String p_columnName) {
		this._columnName = p_columnName;
	}

	private int _dataType = DataType.STRING;
	public int getDataType() {
		return _dataType;
	}
	
	public void setDataType(int p_dataType) {
		this._dataType = p_dataType;
	}

	/**
	 * The position in the table's column list, found through indexOf. Returns -1 when the column
	 * has no table or is not in the list, because the constructor does not add the column to it.
	 */
	public int getOrdinal()
	{
		if (_table == null)
		{
			return -1;
		}
		return _table.getColumns().indexOf(this);
	}
	
	/**
	 * For example, a column NAME of type STRING prints as NAME followed by the type name in
	 * parentheses.
	 */
	@Override
	public String toString()
	{
		return _columnName + "(" + DataType.getName(_dataType) + ")";
	}
}
