/*
 * Checked exception offering the four standard Exception constructors (none, message, cause,
 * message plus cause), each passing its arguments straight to super.
 */
package com.melvitro.archive.dicom.service;

public class NoPresContextException extends Exception {

	public NoPresContextException(){
		super();
	}
	  public NoPresContextException(String message) {
	    super(message);
	  }

	  public NoPresContextException(Throwable cause) {
	    super(cause);
	  }
	  
	  
	  public NoPresContextException(String message, Throwable cause) {
	    super(message, cause);
	  }
	
}
