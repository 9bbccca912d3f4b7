/*
 * Operation codes stored as character values widened to int, for example INSERT is 'I' = 73, with
 * NONE as 0.
 */
package nari.mip.util.orm.model;

public enum DataOperationType 
{
	NONE(0),
	
	INSERT('I'),

	UPDATE('U'),
	
	DELETE('D'),
	
	READ('R');
	
	private int _value = 0;
	
	private DataOperationType(int p_value)
	{
		_value = p_value;
	}
	
	public int value()
	{
		return _value;
	}
	
	/**
	 * Maps a code back to its constant, and any code that is not listed gives NONE; for example,
	 * valueOf(42) returns NONE.
	 */
	public static DataOperationType valueOf(int p_value)
	{
		if (p_value == INSERT.value())
		{
			return INSERT;
		}
		else if (p_value == UPDATE.value())
		{
			return UPDATE;
		}
		else if (p_value == DELETE.value())
		{
			return DELETE;
		}
		else if (p_value == READ.value())
		{
			return READ;
		}
		else
		{
			return NONE;
		}
	}
}
