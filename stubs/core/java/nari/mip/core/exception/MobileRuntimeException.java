// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the platform's unchecked exception.
package nari.mip.core.exception;

public class MobileRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MobileRuntimeException() {
		super();
	}

	public MobileRuntimeException(String p_message) {
		super(p_message);
	}

	public MobileRuntimeException(Throwable p_throwable) {
		super(p_throwable);
	}

	public MobileRuntimeException(String p_message, Throwable p_throwable) {
		super(p_message, p_throwable);
	}
}
