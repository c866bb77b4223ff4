/*
 * Holds the text Fault writes as env:Role; a null value omits it.
 */
package com.lanbelor.soap.fault;

/**
 * The SOAP 1.2 fault Role: the role (service) the failing node acted in.
 */
public class FaultRole
{
	private final String role;

	public FaultRole(String role)
	{
		this.role = role;
	}

	public String getRole()
	{
		return role;
	}
}
