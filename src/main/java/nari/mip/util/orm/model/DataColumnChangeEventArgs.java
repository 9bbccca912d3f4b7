/*
 * Event payload that carries the row, the column and the proposed new value for a column change.
 * Only the new value can be replaced after construction.
 */
package nari.mip.util.orm.model;

import nari.mip.core.event.EventArgs;

public class DataColumnChangeEventArgs extends EventArgs 
{
	public DataColumnChangeEventArgs(DataRow p_row, DataColumn p_column, Object p_newValue)
	{
		_row = p_row;
		_column = p_column;
		_newValue = p_newValue;
	}
	
	private DataRow _row = null;
	public DataRow getRow() {
		return _row;
	}
	
	private DataColumn _column = null;
	public DataColumn getColumn() {
		return _column;
	}
	
	private Object _newValue = null;
	public Object getNewValue() {
		return _newValue;
	}
	
	public void setNewValue(Object p_value)
	{
		_newValue = p_value;
	}
}
