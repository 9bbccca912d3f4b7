/*
 * Final sync-specific BaseException whose three constructors pass a message, a cause, or a class
 * name, method name and parameter array straight to BaseException.
 */
package nari.mip.util.sync;

import nari.mip.util.exception.BaseException;

/**
 * <strong>The <code>SyncException</code> class.</strong> <br/>
 */
public final class SyncException extends BaseException
	{
		private static final long serialVersionUID = 5108498811154840996L;

		public SyncException(String exception)
			{
				super(exception);
			}

		public SyncException(Throwable exception)
			{
				super(exception);
			}

		public SyncException(String className, String method, Object[] parameters)
			{
				super(className, method, parameters);
			}

	}
