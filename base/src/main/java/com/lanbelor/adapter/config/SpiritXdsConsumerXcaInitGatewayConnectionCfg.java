/*
 * Marks a consumer connection as an XCA initiating gateway; it adds no fields or behaviour to its
 * base class.
 */
package com.lanbelor.adapter.config;

/**
 * An XDS consumer connection to an XCA initiating gateway (stored queries go across communities).
 */
public class SpiritXdsConsumerXcaInitGatewayConnectionCfg extends SpiritXdsConsumerConnectionCfgBase
{
	public SpiritXdsConsumerXcaInitGatewayConnectionCfg(String name, String url, String protocol)
	{
		super(name, url, protocol);
	}
}
