/*
 * Marks a consumer connection as a registry; it adds no fields or behaviour to its base class.
 */
package com.lanbelor.adapter.config;

/**
 * An XDS consumer connection to an XDS registry (stored queries go to the registry directly).
 */
public class SpiritXdsConsumerRegistryConnectionCfg extends SpiritXdsConsumerConnectionCfgBase
{
	public SpiritXdsConsumerRegistryConnectionCfg(String name, String url, String protocol)
	{
		super(name, url, protocol);
	}
}
