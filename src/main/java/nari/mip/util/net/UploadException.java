/*
 * Runtime exception for upload failures, offering the usual message and cause constructors, each
 * of which passes its arguments straight to the superclass unchanged.
 */
package nari.mip.util.net;

import nari.mip.core.exception.MobileRuntimeException;

public class UploadException extends MobileRuntimeException {
	private static final long serialVersionUID = -5491203408475482900L;

	public UploadException() {
		super();
	}

	public UploadException(String p_message) {
		super(p_message);
	}

	public UploadException(Throwable p_throwable) {
		super(p_throwable);
	}

	public UploadException(String p_message, Throwable p_throwable) {
		super(p_message, p_throwable);
	}
}
