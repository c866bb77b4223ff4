/*
 * Holds one code value for Fault, which writes the first value as the Code and later ones as
 * nested Subcodes, and skips a null value.
 */
package com.lanbelor.soap.fault;

/**
 * A SOAP 1.2 fault code value, e.g. "env:Receiver" or an application code such as
 * "XDSRegistryError" (written as a Subcode, see Fault).
 */
public class FaultCode
{
	private final String value;

	public FaultCode(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
