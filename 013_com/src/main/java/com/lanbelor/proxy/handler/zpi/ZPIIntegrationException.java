/*
 * Checked exception that carries the list of patient IDs the failed operation concerned, alongside
 * its message and optional cause, so a catcher can tell which patients were affected.
 */
package com.lanbelor.proxy.handler.zpi;

import java.util.List;

/**
An exception that contains a List of patient IDs and a suitable message.
 */
public class ZPIIntegrationException extends Exception {
	
	private static final long serialVersionUID = -7991645402417589838L;

	private List<String> patientIds;
	
	/**
	Creates a new ZPIIntegrationException
	@param msg printable message
	@param patientIds The patientIds that caused the error
	*/
	public ZPIIntegrationException(String msg, List<String> patientIds){
		// Delegates with a null cause, so getCause returns null for exceptions built this way.
		this(msg, null, patientIds);
	}
	
	/**
	Creates a new ZPIIntegrationException
	@param msg printable message
	@param e The throwable that caused this error
	@param patientIds The patientIds that caused the error
	*/
	public ZPIIntegrationException(String msg, Throwable e, List<String> patientIds){
		super(msg, e);
		// The list reference is stored as given and not copied, so later changes made by the
		// caller show through getPatientIds.
		this.patientIds = patientIds;
	}

	/**
	get the patientIds that caused the error
	@return the patientIds that caused the error
	*/
	public List<String> getPatientIds(){
		return patientIds;
	}
	
	/**
	set the patientIds that caused the error
	@param patientIds the patientIds that caused the error
	*/
	public void setPatientIds(List<String> patientIds){
		this.patientIds = patientIds;
	}
}
