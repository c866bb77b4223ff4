/*
 * Checked exception that carries an EhrExceptionCode alongside its message text.
 */
package com.lanbelor.ehr.shared.exception;

/**
 * Failure of the EHR base or one of its plug-ins, with a code that tells its kind.
 */
public class EhrException extends Exception
{
	private static final long serialVersionUID = 5092278811472930147L;

	private final EhrExceptionCode code;

	public EhrException(EhrExceptionCode code, String msg)
	{
		super(msg);
		this.code = code;
	}

	public EhrException(EhrExceptionCode code, String msg, Throwable cause)
	{
		super(msg, cause);
		this.code = code;
	}

	public EhrExceptionCode getCode()
	{
		return code;
	}

	/**
	 * Prefixes the code to the stored text: code SESSION with text "expired" gives "SESSION:
	 * expired", and a null code shows as "null: ...".
	 */
	@Override
	public String getMessage()
	{
		return code + ": " + super.getMessage();
	}
}
