/*
 * Data-access exception built on MobileRuntimeException. Each constructor passes its message, its
 * cause or both straight to the superclass.
 */
package nari.mip.util.orm.model;

import nari.mip.core.exception.MobileRuntimeException;

public class DataAccessException extends MobileRuntimeException 
{

	private static final long serialVersionUID = -6015468391803154336L;

	public DataAccessException()
	{
		super();
	}
	
	public DataAccessException(String p_message)
	{
		super(p_message);
	}
	
	public DataAccessException(Throwable p_throwable)
	{
		super(p_throwable);
	}
	
	public DataAccessException(String p_message, Throwable p_throwable)
	{
		super(p_message, p_throwable);
	}
}
