/*
 * Holds the text Fault writes as env:Node; a null value leaves the element out.
 */
package com.lanbelor.soap.fault;

/**
 * The SOAP 1.2 fault Node: the SOAP node (host) on which the fault occurred.
 */
public class FaultNode
{
	private final String node;

	public FaultNode(String node)
	{
		this.node = node;
	}

	public String getNode()
	{
		return node;
	}
}
