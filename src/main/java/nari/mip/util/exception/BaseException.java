/*
 * Runtime exception that can carry the name of a class, a method and the call's arguments.
 * getMessage and toString both return these together with the superclass message as one multi-line
 * text; a field left unset prints as "null".
 */
package nari.mip.util.exception;

import nari.mip.core.exception.MobileRuntimeException;

public class BaseException extends MobileRuntimeException {

	private static final long serialVersionUID = 4018768548313756965L;

	public BaseException(String exception) {
		super(exception);
	}
	
	public BaseException(Throwable exception) {
		super(exception);
	}
	
	public BaseException(String className, String method, Object[] parameters) {
		this.className = className;
		this.method = method;
		this.parameters = parameters;
	}
	
	public String getMessage(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Class="+this.className+"\n");
		buffer.append("Method="+this.method+"\n");
		buffer.append("Message="+super.getMessage()+"\n");
		
		// Each argument gets its own line by index through String.valueOf, so parameters {5, null}
		// add "Param(0)=5" and "Param(1)=null"; a null or empty array adds nothing.
		if(parameters!=null && parameters.length>0){
			for(int i=0;i<parameters.length;i++){
				buffer.append("Param("+i+")="+String.valueOf(parameters[i])+"\n");
			}
		}
		
		return buffer.toString();
	}
	
	public String toString(){
		return this.getMessage();
	}
	
	protected String className;
	
	protected String method;
	
	protected Object[] parameters;

	public String getClassName() {
		return className;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
