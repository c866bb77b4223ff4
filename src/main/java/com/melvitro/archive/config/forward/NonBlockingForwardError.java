/*
 * Describes a forward error that is configured to count as non-blocking: a name, the error text
 * and a handling type. The constructor rejects a null or blank name or text. The handling type may
 * be null. The setters do not repeat that check.
 */
package com.melvitro.archive.config.forward;

public class NonBlockingForwardError
{
	public String nonBlockingErrorName;
	public String nonBlockingErrorTxt =null;
	public String errorHandlingType =null;
	
	public NonBlockingForwardError (String nonBlockingErrorName,String nonBlockingErrorTxt, String errorHandlingType ) throws Exception
	{
		// Fields are assigned before validating so that the exception message, which appends
		// this.toString(), shows the rejected values.
		this.nonBlockingErrorName = nonBlockingErrorName;
		this.nonBlockingErrorTxt = nonBlockingErrorTxt;
		this.errorHandlingType = errorHandlingType;

        // Blank means empty after trim, so a name of "   " is rejected just like null. The null
        // test comes first in each pair so trim() is never called on null.
        if (nonBlockingErrorName == null
            || nonBlockingErrorName.trim().length() == 0
            || nonBlockingErrorTxt == null 
            || nonBlockingErrorTxt.trim().length() == 0) 
        {
            throw new Exception(
            "NonBlockingForwardError " +
            " nonBlockingErrorName or nonBlockingErrorTxt == null " 
            + this);
        }
	}

	public String getNonBlockingErrorName()
	{
		return nonBlockingErrorName;
	}

	public String getErrorHandlingType()
	{
		return errorHandlingType;
	}

	
	
	public void setNonBlockingErrorName(String nonBlockingErrorName)
	{
		this.nonBlockingErrorName = nonBlockingErrorName;
	}

	
	public String getNonBlockingErrorTxt()
	{
		return nonBlockingErrorTxt;
	}
	public void setNonBlockingErrorTxt(String nonBlockingErrorTxt)
	{
		this.nonBlockingErrorTxt = nonBlockingErrorTxt;
	}

	/**
	 * Includes all three fields. This is the text embedded in the constructor's exception message.
	 */
	@Override
	public String toString()
	{
		return "NonBlockingForwardError: nonBlockingErrorName :"
				+ nonBlockingErrorName + ", nonBlockingErrorTxt :"
				+ nonBlockingErrorTxt + ", errorHandlingType :" +errorHandlingType ;
	}
	
	
}
