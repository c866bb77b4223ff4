/*
 * Each subclass plays two roles: a manager object marked by initInstance, and one server object
 * per active code map. On the manager, startServers makes and binds a server for each code map and
 * stopServers unbinds them; on a server object the same calls bind or unbind just that server. A
 * server binds one Netty listening channel, whose pipeline factory calls completeInitPipeline for
 * every accepted connection. initServer must run before bind, since bind and the pipeline read the
 * code map.
 */
package com.lanbelor.netty.server;

import com.lanbelor.netty.server.handler.SNettyBaseHandler;
import com.lanbelor.netty.server.handler.SNettyChannelUpstreamWrapper;
import com.lanbelor.netty.ssl.ProxySSLContextFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Base of the proxy's TCP servers (Netty 3). A subclass has one instance per server name (e.g.
 * "Hl7V2Proxy", made with {@link #initInstance()}) that starts and stops the configured servers of
 * that name: one per proxy code map named &lt;name&gt;_NettySrv (or &lt;name&gt;_NettySrv_&lt;anything&gt;),
 * each a new object of the subclass ({@link #newInstance()}) set up with its map
 * ({@link #initServer}). Keys of the map:
 * <ul>
 * <li><code>port</code> (required), <code>bindAddress</code> (default 127.0.0.1)</li>
 * <li><code>active</code>: false skips the server (default true)</li>
 * <li><code>useSSL</code>: TLS from the start of each connection (default false); TLS settings
 * see {@link ProxySSLContextFactory}, <code>needClientAuth</code></li>
 * </ul>
 * plus the keys the subclass reads. Each connection gets a new pipeline from
 * {@link #completeInitPipeline()}: the base puts TLS (with useSSL) and the {@link SNettyBaseHandler}
 * first, the subclass appends its handlers.
 */
public abstract class SNettySrv
{
	private static final Logger log = Logger.getLogger(SNettySrv.class);

	/** code maps of a server are named &lt;name&gt; followed by this */
	public static final String CFG_MARKER = "_NettySrv";

	private final String name;
	/**
	 * True only on the manager; decides whether start and stop act on the server list or on this
	 * object's own channel.
	 */
	private boolean instance = false;
	/**
	 * Filled only on the manager, with the servers bound by the last startServers.
	 */
	private final ArrayList<SNettySrv> servers = new ArrayList<SNettySrv>();

	private CodeMap mapCfg = null;
	private String bindAddress = null;
	private int port = -1;
	private SSLContext sslContext = null;
	private ServerBootstrap bootstrap = null;
	/**
	 * bind adds the listening channel here, and unbind closes whatever the group holds.
	 */
	private final ChannelGroup allChannels;

	protected SNettySrv(String name)
	{
		this.name = name;
		this.allChannels = new DefaultChannelGroup(name);
	}

	/**
	 * Makes this object the instance that starts and stops the configured servers of its name.
	 */
	protected void initInstance() throws Exception
	{
		instance = true;
	}

	/**
	 * Sets up this server from its code map; subclasses read their own keys after calling this.
	 */
	protected void initServer(CodeMap mapCfg) throws Exception
	{
		this.mapCfg = mapCfg;
		// port must be an integer after trimming, or NumberFormatException ends setup.
		this.port = Integer.parseInt(mapCfg.getNotNull("port").trim());
		this.bindAddress = mapCfg.getCIValue("bindAddress", "127.0.0.1");
	}

	/**
	 * @return a new, not yet set up server object of the subclass
	 */
	protected abstract SNettySrv newInstance() throws Exception;

	/**
	 * @return the handlers of a new connection, in pipeline order
	 */
	protected ArrayList<SNettyChannelUpstreamWrapper> completeInitPipeline() throws Exception
	{
		ArrayList<SNettyChannelUpstreamWrapper> list = new ArrayList<SNettyChannelUpstreamWrapper>();
		if (mapCfg.getCIValueBool("useSSL", false))
		{
			// A new engine per connection, since an SSLEngine holds one session's state; the
			// context behind it is made once and shared.
			SSLEngine engine = getSSLContext().createSSLEngine();
			engine.setUseClientMode(false);
			engine.setNeedClientAuth(mapCfg.getCIValueBool("needClientAuth", false));
			list.add(new SNettyChannelUpstreamWrapper(new SslHandler(engine), "ssl"));
		}
		// The base handler goes after TLS, so it sees decrypted traffic; subclass handlers
		// appended after it come later still.
		list.add(new SNettyChannelUpstreamWrapper(new SNettyBaseHandler(this), "SNettyBaseHandler"));
		return list;
	}

	/**
	 * Starts the servers configured for this name (after stopping those still running); called on
	 * a server object itself, starts just that one.
	 */
	public synchronized void startServers() throws Exception
	{
		if (!instance)
		{
			bind();
			return;
		}
		// Stopping first makes a second call a restart instead of binding the ports twice.
		stopServers(false);
		// Pattern.quote keeps characters of the name from acting as regex syntax; the optional
		// group admits suffixes such as _tls.
		CodeMapper maps = ProxyCodeMapper.getCodeMapper().getFilteredCodeMaps(
				new String[] {Pattern.quote(name + CFG_MARKER) + "(_.*)?"});
		if (maps.size() == 0)
			log.info("NettyServer " + name + ": no server configured (proxy code map " + name + CFG_MARKER + ")");
		for (CodeMap cm : maps.getMapCodes().values())
		{
			if (!cm.getCIValueBool("active", true))
			{
				log.info("NettyServer " + name + ": " + cm.getName() + " is not active");
				continue;
			}
			// If newInstance, initServer or bind throws, the loop ends; servers bound before stay
			// in the list, so the next stopServers still closes them.
			SNettySrv srv = newInstance();
			srv.initServer(cm);
			srv.bind();
			servers.add(srv);
		}
	}

	/**
	 * Closes the servers and their connections.
	 *
	 * @param wait also wait until the servers' threads have ended
	 */
	public synchronized void stopServers(boolean wait)
	{
		if (!instance)
		{
			unbind(wait);
			return;
		}
		for (SNettySrv srv : servers)
			srv.unbind(wait);
		servers.clear();
	}

	private void bind() throws Exception
	{
		// A second bind on a running server is refused instead of opening another listening
		// socket.
		if (bootstrap != null)
			throw new IllegalStateException(this + " is already running");
		// Two cached thread pools: one accepts connections, the other runs their I/O.
		ServerBootstrap b = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		b.setPipelineFactory(new ChannelPipelineFactory()
		{
			public ChannelPipeline getPipeline() throws Exception
			{
				ChannelPipeline p = Channels.pipeline();
				// Runs once per accepted connection, so every connection gets fresh handler
				// objects.
				for (SNettyChannelUpstreamWrapper w : completeInitPipeline())
					p.addLast(w.getName(), w.getHandler());
				return p;
			}
		});
		// reuseAddress lets a restart bind the port again while old sockets are still closing; the
		// child options apply to each accepted connection.
		b.setOption("reuseAddress", true);
		b.setOption("child.tcpNoDelay", true);
		b.setOption("child.keepAlive", true);
		try
		{
			Channel ch = b.bind(new InetSocketAddress(bindAddress, port));
			allChannels.add(ch);
		}
		catch (RuntimeException e)
		{
			// Netty reports a failed bind as a runtime exception; the thread pools are released
			// before it is wrapped, and bootstrap stays null, so a later unbind does nothing.
			b.releaseExternalResources();
			throw new Exception("NettyServer " + this + ": unable to listen - " + e.getMessage(), e);
		}
		bootstrap = b;
		log.info("NettyServer " + this + " started (" + mapCfg.getName() + ")");
	}

	private void unbind(boolean wait)
	{
		if (bootstrap == null)
			return;
		// Waits at most 10 seconds for the channels to close.
		allChannels.close().awaitUninterruptibly(10000);
		// Only with wait are the thread pools shut down, which blocks until their threads end.
		if (wait)
			bootstrap.releaseExternalResources();
		// Cleared in both cases, so the server can be bound again.
		bootstrap = null;
		log.info("NettyServer " + this + " stopped");
	}

	/**
	 * @return the server's TLS context, made from its code map on first use
	 */
	public synchronized SSLContext getSSLContext() throws Exception
	{
		// Made once per server on demand; synchronized, so concurrent connections don't build it
		// twice.
		if (sslContext == null)
			sslContext = ProxySSLContextFactory.getServerContext(mapCfg);
		return sslContext;
	}

	/** the code map of this server */
	public CodeMap getServerCfg()
	{
		return mapCfg;
	}

	/** the code map of this server (same as {@link #getServerCfg()}) */
	public CodeMap getMapCfg()
	{
		return mapCfg;
	}

	public String getName()
	{
		return name;
	}

	public int getPort()
	{
		return port;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	/** the open channels (server socket and connections) of this server */
	public ChannelGroup getAllChannels()
	{
		return allChannels;
	}

	/** the running servers of this instance */
	public synchronized ArrayList<SNettySrv> getServers()
	{
		// A copy, so callers can iterate while servers are started or stopped.
		return new ArrayList<SNettySrv>(servers);
	}

	@Override
	public String toString()
	{
		// The manager prints only its name; a server prints name@bindAddress:port.
		return instance ? name : name + "@" + bindAddress + ":" + port;
	}
}
