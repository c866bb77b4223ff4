package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

import java.util.List;

/**
 * Specialized exception to carry ZPI acknowledgment codes.
 */
public class ZPIIntegrationException extends SException {
	/**
	 * Keep this value fixed so that already serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -7991645402417589838L;
	/**
	 * This is false for every constructor that takes no blocking argument.
	 */
	private boolean blocking;
	/**
	 * Stays null when the exception is built without acknowledgment codes.
	 */
	private List<AcknowledgementDetail> zpiAckCodes;

	/**
	 * Constructs a ZPIIntegrationException with an exception info and a message.
	 * 
	 * @param info exception info
	 * @param text exception text message
	 */
	public ZPIIntegrationException(SExceptionInfoBase info, String text){
		// The cast picks the superclass constructor whose third parameter is a String.
		super(info, text, (String) null);
	}
	
	/**
	 * Constructs a ZPIIntegrationException with an exception info, a message and a root cause.
	 * 
	 * @param info exception info
	 * @param text exception text message
	 * @param e root cause exception
	 */
	public ZPIIntegrationException(SExceptionInfoBase info, String text, Throwable e){
		super(info, text, (String) null, e);
	}
	
	/**
	 * Constructs a ZPIIntegrationException with an exception info, a message and a list 
	 * of ZPI acknowledgment codes.
	 * 
	 * @param info exception info
	 * @param text exception text message
	 * @param zpiAckCodes list of ZPI acknowledgment codes
	 */
	public ZPIIntegrationException(SExceptionInfoBase info, String text, List<AcknowledgementDetail> zpiAckCodes){
		super(info, text, (String) null);
		this.zpiAckCodes = zpiAckCodes;
	}
	
	/**
	 * Constructs a ZPIIntegrationException with an exception info, a message, a root cause
	 * and a boolean flag indicating its action is blocking.
	 * 
	 * @param info exception info
	 * @param text exception text message
	 * @param e root cause exception
	 * @param blocking flag indicating its action is blocking
	 */
	public ZPIIntegrationException(SExceptionInfoBase info, String text, Throwable e, boolean blocking){
		super(info, text, (String) null, e);
		this.blocking = blocking;
	}
	
	/**
	 * Constructs a ZPIIntegrationException with an exception info, a message, a list 
	 * of ZPI acknowledgment codes, and a boolean flag indicating that its action is blocking.
	 * 
	 * @param info exception info
	 * @param text exception text message
	 * @param zpiAckCodes list of ZPI acknowledgment codes
	 * @param blocking flag indicating its action is blocking
	 */
	public ZPIIntegrationException(SExceptionInfoBase info, String text, List<AcknowledgementDetail> zpiAckCodes, boolean blocking){
		super(info, text, (String) null);
		this.zpiAckCodes = zpiAckCodes;
		this.blocking = blocking;
	}

	/**
	 * This can be null, and it returns the same list that was passed in.
	 */
	public List<AcknowledgementDetail> getZpiAckCodes() {
		return zpiAckCodes;
	}

	/**
	 * Reports false unless a blocking constructor was given true.
	 */
	public boolean isBlocking() {
		return blocking;
	}
	
}
