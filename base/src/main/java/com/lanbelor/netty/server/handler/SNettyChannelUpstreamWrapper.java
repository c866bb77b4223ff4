/*
 * Pairs a channel handler with the name it is to carry in a pipeline, and prints as name:handler
 * class for logs.
 */
package com.lanbelor.netty.server.handler;

import org.jboss.netty.channel.ChannelHandler;

/**
 * A handler of a server pipeline together with its name in the pipeline.
 */
public class SNettyChannelUpstreamWrapper
{
	private final ChannelHandler handler;
	private final String name;

	public SNettyChannelUpstreamWrapper(ChannelHandler handler, String name)
	{
		this.handler = handler;
		this.name = name;
	}

	public ChannelHandler getHandler()
	{
		return handler;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		// handler must not be null here, or toString throws a NullPointerException.
		return name + ":" + handler.getClass().getName();
	}
}
