/*
 * Immutable pair of a destination and a group name, both set once in the constructor; either may
 * be null, and ForwardGroupHandle passes a null destination.
 */
package com.melvitro.forward.ordermanag;

/**
 * A forward destination (AE title, URL ...) with the forward group its orders are queued in.
 */
public class DestinationGroupObj
{
	private String destination;
	private String group;

	public DestinationGroupObj(String destination, String group)
	{
		this.destination = destination;
		this.group = group;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getGroup()
	{
		return group;
	}

	public String toString()
	{
		// A null part prints as "null", so a handle's group object shows as "null/<group>".
		return destination + "/" + group;
	}
}
