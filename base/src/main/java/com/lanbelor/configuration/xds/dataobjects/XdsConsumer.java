/*
 * Adds nothing to XdsActor; the type alone marks a configuration as a consumer.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * A configured XDS document consumer (sends stored queries and retrieves); its key stores are
 * used for https connections.
 */
public class XdsConsumer extends XdsActor
{
	public XdsConsumer(String name)
	{
		super(name);
	}
}
