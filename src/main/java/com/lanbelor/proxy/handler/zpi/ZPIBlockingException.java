package com.lanbelor.proxy.handler.zpi;

/**
 * A special exception type that is used in the ZPI integration handler.
 */
public class ZPIBlockingException extends Exception {
	
	private static final long serialVersionUID = 2866030585982780555L;

	/**
	 * Carries only a message; no cause or exception info.
	 */
	public ZPIBlockingException(String message){
		super(message);
	}
}
