/*
 * Upstream-only handler that writes each received ChannelBuffer to the debug log, then forwards
 * the same event unchanged.
 */
package com.lanbelor.netty.server.handler;

import com.lanbelor.netty.server.SNettySrv;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Echoes the data a server receives to the log (debug level: size and text) and passes it on
 * unchanged to the next handler.
 */
public class SNettyEchoHandler extends SimpleChannelUpstreamHandler
{
	private static final Logger log = Logger.getLogger(SNettyEchoHandler.class);
	private static final Charset CHARSET = Charset.forName("ISO-8859-1");

	private final SNettySrv srv;

	public SNettyEchoHandler(SNettySrv srv)
	{
		this.srv = srv;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		// The isDebugEnabled check comes first, so the text of the buffer is only built when debug
		// output is on.
		if (log.isDebugEnabled() && e.getMessage() instanceof ChannelBuffer)
		{
			ChannelBuffer b = (ChannelBuffer) e.getMessage();
			// toString with an explicit index and length reads without moving the reader index, so
			// later handlers still see every byte; ISO-8859-1 maps each byte to one character, so
			// binary data always decodes.
			log.debug(srv.getName() + " <" + e.getRemoteAddress() + "> received " + b.readableBytes() + " bytes:\n"
					+ b.toString(b.readerIndex(), b.readableBytes(), CHARSET));
		}
		super.messageReceived(ctx, e);
	}
}
