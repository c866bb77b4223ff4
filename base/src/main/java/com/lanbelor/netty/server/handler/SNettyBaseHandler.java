/*
 * Keeps per-connection bookkeeping for a Netty 3 server pipeline. channelOpen puts the channel
 * into the server's channel group and channelConnected stamps the start time. messageReceived and
 * writeRequested add up the readable bytes of every ChannelBuffer passing in either direction, and
 * channelClosed turns those counters into the closing log line through TransferedConverter. The
 * counters are per instance, so they describe one connection only if each pipeline gets its own
 * instance. exceptionCaught reads the two volatile flags only after the exception has travelled up
 * the pipeline, which is when later handlers may have changed them.
 */
package com.lanbelor.netty.server.handler;

import com.lanbelor.netty.server.SNettySrv;
import com.lanbelor.netty.server.monitoring.sys.TransferedConverter;

import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * First handler of every server connection (pipeline name "SNettyBaseHandler"): registers the
 * connection with its server (so stopping the server closes it), logs connect and close with the
 * bytes transferred, and switches the connection to TLS on STARTTLS ({@link #starTTLS}).
 * <p>
 * An exception is first handed on to the later handlers; afterwards it is logged and the
 * connection closed, unless a later handler switched that off ({@link #setLogError},
 * {@link #setCloseChannelOnError}) because it answered the client itself.
 */
public class SNettyBaseHandler extends SimpleChannelHandler
{
	private static final Logger log = Logger.getLogger(SNettyBaseHandler.class);

	private final SNettySrv srv;
	private volatile boolean closeChannelOnError = true;
	private volatile boolean logError = true;
	/**
	 * Sums of readable bytes seen by messageReceived and writeRequested, measured at this
	 * handler's place in the pipeline.
	 */
	private long bytesIn = 0;
	private long bytesOut = 0;
	/**
	 * Connect time in milliseconds; 0 means channelConnected never ran, and channelClosed then
	 * reports a duration of 0.
	 */
	private long connected = 0;

	public SNettyBaseHandler(SNettySrv srv)
	{
		this.srv = srv;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		srv.getAllChannels().add(e.getChannel());
		super.channelOpen(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		connected = System.currentTimeMillis();
		log.info(srv + " connection from " + e.getChannel().getRemoteAddress());
		super.channelConnected(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		// Only ChannelBuffer messages are counted; any other message object passes through
		// uncounted.
		if (e.getMessage() instanceof ChannelBuffer)
			bytesIn += ((ChannelBuffer) e.getMessage()).readableBytes();
		super.messageReceived(ctx, e);
	}

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (e.getMessage() instanceof ChannelBuffer)
			bytesOut += ((ChannelBuffer) e.getMessage()).readableBytes();
		super.writeRequested(ctx, e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		TransferedConverter tc = new TransferedConverter();
		// Example: bytesIn 1536 and bytesOut 512 give "received 1.50 KB, sent 512 B".
		log.info(srv + " connection from " + e.getChannel().getRemoteAddress() + " closed after "
				+ (connected > 0 ? System.currentTimeMillis() - connected : 0) + ".ms, received " + tc.value(bytesIn) + ", sent " + tc.value(bytesOut));
		super.channelClosed(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
	{
		// Passing the event upstream first lets later handlers answer the client and clear
		// logError or closeChannelOnError before these flags are read below.
		ctx.sendUpstream(e);
		if (logError)
			log.error(srv + " error on connection from " + e.getChannel().getRemoteAddress() + ": " + e.getCause(), e.getCause());
		if (closeChannelOnError)
			e.getChannel().close();
	}

	/**
	 * Puts TLS (server side, settings of the server's configuration) in front of the connection;
	 * the next bytes from the client start the handshake.
	 */
	public void starTTLS(ChannelHandlerContext ctx) throws Exception
	{
		SSLEngine engine = srv.getSSLContext().createSSLEngine();
		engine.setUseClientMode(false);
		// The setting is read from the server configuration with default false; true makes the
		// engine require a client certificate during the handshake.
		engine.setNeedClientAuth(srv.getServerCfg().getCIValueBool("needClientAuth", false));
		log.info(srv + " STARTTLS on connection from " + ctx.getChannel().getRemoteAddress());
		// addFirst places the SslHandler ahead of this handler, so from then on bytesIn and
		// bytesOut count the decrypted application bytes, not the encrypted traffic.
		ctx.getPipeline().addFirst("ssl", new SslHandler(engine));
	}

	public void setCloseChannelOnError(boolean closeChannelOnError)
	{
		// Read in exceptionCaught only after the upstream pass; false leaves closing the channel
		// to the handler that set it.
		this.closeChannelOnError = closeChannelOnError;
	}

	public boolean isCloseChannelOnError()
	{
		return closeChannelOnError;
	}

	public void setLogError(boolean logError)
	{
		this.logError = logError;
	}

	public boolean isLogError()
	{
		return logError;
	}

	public SNettySrv getServer()
	{
		return srv;
	}
}
