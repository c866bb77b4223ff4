/*
 * Starts, once per JVM, the proxy web application in embedded Jetty, together with everything it
 * needs: a copied and rewritten configuration folder, an in-memory LDAP directory, a fresh
 * PostgreSQL database, and a loopback Peer HTTP server that takes the place of the systems the
 * proxy forwards to. get builds the single instance. The constructor creates the peer first,
 * because its URL is written into the copied code maps, and sets the system properties before
 * Jetty starts the application. Tests then drive the proxy over HTTP through call, get and post,
 * script and inspect the peer, and read the log lines a root-logger appender collects. A shutdown
 * hook stops the servers and removes the database and the folder at JVM exit.
 */
package com.lanbelor.proxy;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The EldaZo proxy running in this JVM, started once (ProxyDevice is a static singleton) the way
 * `mvn jetty:run` starts it: Jetty 9.4 with the web application src/main/webapp (its
 * web.xml and WEB-INF/jetty-env.xml; classes from the test class path) on a free loopback port.
 * Around it, all on free loopback ports and dropped at JVM exit:
 * <ul>
 * <li>an UnboundID in-memory directory serving src/main/resources/ldap/eldazo.ldif
 * (system property spirit.ldap.url);</li>
 * <li>a fresh PostgreSQL database on 127.0.0.1:5432 made from sql/schema.sql
 * (configprops.ds.local_default_ds.url and fqreview.db.url point at it);</li>
 * <li>a temp copy of src/main/resources/spiritCfg as jboss.server.config.dir, with the
 * ports of proxy/Hl7V2Proxy_NettySrv and proxy/SmtpProxy_NettySrv rewritten to free ports, $PEER_URL
 * of global/CfgMapper (and its value wherever a code map writes it out) pointing at the peer,
 * and cluster groups FQ/Backend under a cluster name of their own (so a proxy running elsewhere on
 * this machine is not joined);</li>
 * <li>a loopback "peer" HTTP server that the proxy services forward to ($PEER_URL).</li>
 * </ul>
 * Usage:
 * <pre>
 *   ProxyTestServer p = ProxyTestServer.get();          // starts everything on first call
 *   p.peer().answer("/registry", "application/soap+xml", rspXml);   // or answer(path, HttpHandler)
 *   ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; action=\"...\"", rqXml);
 *   p.peer().received("/registry")                       // what arrived there (body, headers)
 *   p.get("/EldaZo/status/alive"); p.baseUrl(); p.configDir(); p.ldap(); p.dbUrl();
 *   p.writeCodeMap("proxy", "X.xml", xml); p.reload();   // change configuration, then /EldaZo/reload
 *   p.logged()                                           // lines of the transaction logs (AL.*, STL.*)
 *   p.db(); p.hl7Port(); p.smtpPort();                   // test database, listener ports
 * </pre>
 */
public final class ProxyTestServer
{
	/**
	 * The one running server, assigned and read only under the class lock in get.
	 */
	private static ProxyTestServer instance;

	private final File root;
	private final File configDir;
	private final String dbName;
	private final String dbUrl;
	private final InMemoryDirectoryServer ldap;
	private final Peer peer;
	private final Server server;
	private final String baseUrl;
	private final int hl7Port;
	private final int smtpPort;
	/**
	 * Filled by the appender on whichever thread logs and copied out by logged; the synchronized
	 * wrapper keeps adds and copies from interleaving.
	 */
	private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @return the running proxy, started on the first call
	 */
	public static synchronized ProxyTestServer get()
	{
		// Every later call sets the system properties again, so a test that changed them in
		// between does not leave the proxy pointed elsewhere.
		if (instance != null)
			instance.setProperties(); // in case a test in between pointed them elsewhere
		else
		{
			try
			{
				instance = new ProxyTestServer();
			} catch (Exception e)
			{
				// The constructor's exception leaves instance null, so the next get attempts a
				// full start again.
				throw new IllegalStateException("proxy test server did not start: " + e, e);
			}
		}
		return instance;
	}

	private ProxyTestServer() throws Exception
	{
		root = projectRoot();
		// One timestamp names both the database and the cluster names, keeping separate runs
		// apart.
		long now = System.currentTimeMillis();

		// peer
		peer = new Peer();
		// The peer must be listening before the configuration is copied, because its port goes
		// into the code maps.
		String peerUrl = "http://127.0.0.1:" + peer.port();

		// configuration folder
		configDir = Files.createTempDirectory("eldazo-cfg").toFile();
		// The proxy works on a temp copy, so none of the rewrites below touch the source tree.
		copyTree(new File(root, "src/main/resources/spiritCfg").toPath(), configDir.toPath());
		// Two ports are chosen here and written into the port entry of each listener's code map.
		hl7Port = freePort();
		smtpPort = freePort();
		setPort(new File(configDir, "codemaps/proxy/Hl7V2Proxy_NettySrv.xml"), hl7Port);
		setPort(new File(configDir, "codemaps/proxy/SmtpProxy_NettySrv.xml"), smtpPort);
		// the shipped peer address ($PEER_URL of global/CfgMapper, also written out in handler maps)
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("key=\"\\$PEER_URL\" value=\"([^\"]*)\"")
				.matcher(read(new File(configDir, "codemaps/global/CfgMapper.xml")));
		// Without the CfgMapper entry there would be no shipped peer address to search for, so the
		// start fails here.
		if (!m.find())
			throw new IllegalStateException("no $PEER_URL in codemaps/global/CfgMapper.xml");
		String shippedPeer = m.group(1);
		// Every code-map XML that contains the shipped peer address has all occurrences replaced
		// by the peer URL, so handler maps that write the address out literally also reach the
		// peer.
		try (Stream<Path> s = Files.walk(new File(configDir, "codemaps").toPath()))
		{
			for (Path f : (Iterable<Path>) s::iterator)
				if (f.toString().endsWith(".xml") && read(f.toFile()).contains(shippedPeer))
					write(f.toFile(), read(f.toFile()).replace(shippedPeer, peerUrl));
		}
		// Overwrites each group map completely, leaving only a clusterName of the group name plus
		// _test and the timestamp, for example FQ_SpiritGroup_test<millis>. Any other entries of
		// these maps are dropped.
		for (String group : new String[] { "FQ_SpiritGroup", "Backend_SpiritGroup" })
			write(new File(configDir, "codemaps/global/" + group + ".xml"), "<codeMap name=\"" + group + "\">\n  <codeItem key=\"clusterName\" value=\"" + group + "_test" + now
					+ "\"/>\n</codeMap>\n");

		// configuration directory (LDAP)
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=spirit");
		// Schema checking is off, so the LDIF entries are imported without needing a schema to
		// match.
		cfg.setSchema(null);
		// Port 0 lets the listener take any free port; setProperties reads it back through
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		// The first argument clears the directory before the import.
		ldap.importFromLDIF(true, new File(root, "src/main/resources/ldap/eldazo.ldif"));
		ldap.startListening();

		// database (it, the directory, the folders and the servers go at JVM exit, also after a failed start)
		dbName = "eldazo_test_" + now;
		// The hook is registered before the database exists, so a start that fails after this
		// point still cleans up; shutdown skips a server that was never assigned.
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "ProxyTestServer-stop"));
		// The test database does not exist yet, so it is created through a connection to the
		// postgres maintenance database.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""))
		{
			c.createStatement().execute("CREATE DATABASE " + dbName);
		}
		dbUrl = "jdbc:postgresql://127.0.0.1:5432/" + dbName;
		try (Connection c = DriverManager.getConnection(dbUrl, "postgres", ""))
		{
			// The whole schema file is sent as one statement string on the new database.
			c.createStatement().execute(read(new File(root, "src/main/resources/sql/schema.sql")));
		}
		// The properties must be in place before Jetty starts the application below.
		setProperties();

		// the transaction logs (loggers AL.* and STL.*), kept from the start on
		org.apache.log4j.Logger.getRootLogger().addAppender(new org.apache.log4j.AppenderSkeleton()
		{
			@Override
			protected void append(org.apache.log4j.spi.LoggingEvent e)
			{
				String n = e.getLoggerName();
				// Only loggers named AL.* or STL.* are kept, each as "logger level message".
				if (n.startsWith("AL.") || n.startsWith("STL."))
					logged.add(n + " " + e.getLevel() + " " + e.getRenderedMessage());
			}

			// Nothing to release, since the appender only adds to the list.
			public void close()
			{
			}

			public boolean requiresLayout()
			{
				// No layout is needed, because each line is built from the event fields directly.
				return false;
			}
		});

		// the web application
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Binds to loopback only. No port is set, so Jetty picks a free one at start and
		// getLocalPort reads it afterwards.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext wac = new WebAppContext();
		wac.setContextPath("/");
		wac.setResourceBase(new File(root, "src/main/webapp").getAbsolutePath());
		// Because of parent-first loading, static state used by the web application is the same
		// state the test code sees.
		wac.setParentLoaderPriority(true); // one copy of the classes: the test's
		// The explicit list applies web.xml and WEB-INF/jetty-env.xml, the latter through the Env
		// and Plus configurations; no annotation scanning is included.
		wac.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		// A failure while deploying the application makes server.start throw instead of leaving
		// the context unavailable, so get reports it.
		wac.setThrowUnavailableOnStartupException(true);
		// Jetty's work folder lives inside the temp configuration folder and is deleted with it at
		// exit.
		wac.setTempDirectory(new File(configDir, "jetty-work"));
		server.setHandler(wac);
		server.start();
		// Read only after start, when the port chosen by Jetty is known.
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
	}

	/** the system properties that point the proxy at this configuration, directory and database */
	private void setProperties()
	{
		System.setProperty(JBossConfigDir.PROPERTY, configDir.getAbsolutePath());
		// The URL carries the base o=spirit, the same base the directory was configured with.
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit");
		// Both database properties point at the same test database.
		System.setProperty("configprops.ds.local_default_ds.url", dbUrl);
		System.setProperty("fqreview.db.url", dbUrl);
	}

	/**
	 * Stops Jetty first so the application lets go of the database before it is dropped, then the
	 * peer and the directory.
	 */
	private void shutdown()
	{
		try
		{
			if (server != null)
				server.stop();
		} catch (Exception ignored)
		{
		}
		peer.http.stop(0);
		if (ldap != null)
			ldap.shutDown(true);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""))
		{
			// WITH (FORCE) ends any sessions still open on the database, such as connections from
			// db(), so the drop is not blocked.
			c.createStatement().execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
		} catch (Exception e)
		{
			System.err.println("ProxyTestServer: cannot drop " + dbName + ": " + e);
		}
		try (Stream<Path> s = Files.walk(configDir.toPath()))
		{
			// Reverse order visits children before their parents, so each folder is already empty
			// when it is deleted.
			s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException ignored)
		{
		}
	}

	/** @return e.g. http://127.0.0.1:40123 (the web application is at "/", services at /EldaZo/...) */
	public String baseUrl()
	{
		return baseUrl;
	}

	public Peer peer()
	{
		return peer;
	}

	/** @return the temp configuration folder (jboss.server.config.dir); code maps in codemaps/&lt;mapper&gt;/ */
	public File configDir()
	{
		return configDir;
	}

	/** @return the directory serving the configuration (o=spirit); change entries, then {@link #reload()} */
	public InMemoryDirectoryServer ldap()
	{
		return ldap;
	}

	/** @return JDBC URL of the test database (user postgres, no password) */
	public String dbUrl()
	{
		return dbUrl;
	}

	public Connection db() throws Exception
	{
		return DriverManager.getConnection(dbUrl, "postgres", "");
	}

	public int hl7Port()
	{
		return hl7Port;
	}

	public int smtpPort()
	{
		return smtpPort;
	}

	/**
	 * @return the lines the transaction logs (loggers AL.&lt;device&gt; and STL.&lt;device&gt;) wrote
	 *         since the start, each "&lt;logger&gt; &lt;level&gt; &lt;message&gt;"
	 */
	public List<String> logged()
	{
		// Iterating a synchronized list requires holding its lock; the copy then sees no half-done
		// add.
		synchronized (logged)
		{
			return new ArrayList<String>(logged);
		}
	}

	/** Writes (or replaces) the code map file codemaps/&lt;mapper&gt;/&lt;file&gt; of the configuration folder. */
	public File writeCodeMap(String mapper, String file, String xml) throws IOException
	{
		// The mapper and file names are joined as given, so missing folders under codemaps are
		// created first.
		File f = new File(configDir, "codemaps/" + mapper + "/" + file);
		f.getParentFile().mkdirs();
		write(f, xml);
		return f;
	}

	/** GET /EldaZo/reload: the proxy reads its whole configuration again. */
	public Reply reload() throws IOException
	{
		return get("/EldaZo/reload");
	}

	public Reply get(String path) throws IOException
	{
		return call("GET", path, null, null);
	}

	public Reply post(String path, String contentType, String body) throws IOException
	{
		return call("POST", path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param headers pairs name, value
	 */
	public Reply call(String method, String path, String contentType, byte[] body, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		c.setRequestMethod(method);
		// The connect timeout is 10 s; the read timeout of 60 s leaves room for the proxy's round
		// trip to the peer.
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		if (contentType != null)
			c.setRequestProperty("Content-Type", contentType);
		// Headers come as name, value pairs; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		// For status 400 and above the body is on the error stream, so error replies are returned
		// as a Reply, not thrown. A null stream gives an empty body.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		byte[] b = in == null ? new byte[0] : readAll(in);
		// The body is decoded as UTF-8 whatever charset the content type names.
		return new Reply(status, c.getContentType(), new String(b, StandardCharsets.UTF_8), c.getHeaderFields());
	}

	/** An HTTP answer of the proxy. */
	public static final class Reply
	{
		public final int status;
		public final String contentType;
		public final String body;
		public final Map<String, List<String>> headers;

		Reply(int status, String contentType, String body, Map<String, List<String>> headers)
		{
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.headers = headers;
		}

		@Override
		public String toString()
		{
			// The status and content type on the first line, the body below.
			return status + " " + contentType + "\n" + body;
		}
	}

	/** A request that reached the peer. */
	public static final class Received
	{
		public final String method;
		public final String uri;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Received(String method, String uri, Map<String, List<String>> headers, byte[] body)
		{
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name)
		{
			// Names are compared ignoring case, null keys are skipped, and only the first value of
			// the first matching name is returned.
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
					return e.getValue().get(0);
			return null;
		}

		public String text()
		{
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * The loopback HTTP server behind $PEER_URL. Every request is recorded (path without query);
	 * the handler registered for its path (longest registered prefix) answers, with the request
	 * body still readable; without a handler the peer answers 404.
	 */
	public static final class Peer
	{
		private final HttpServer http;
		/**
		 * Keyed by path prefix; the concurrent map lets tests register handlers while the server
		 * threads read them.
		 */
		private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
		/**
		 * Requests in order of arrival, appended from the server threads.
		 */
		private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

		Peer() throws IOException
		{
			// Port 0 takes a free port, and backlog 0 uses the system default.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			// A single context at / sends every request to handle, which does its own routing.
			http.createContext("/", this::handle);
			// A cached pool, so a slow handler does not hold up other requests.
			http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			http.start();
		}

		public int port()
		{
			return http.getAddress().getPort();
		}

		/** @return http://127.0.0.1:&lt;port&gt; (the value of $PEER_URL) */
		public String url()
		{
			return "http://127.0.0.1:" + port();
		}

		public void answer(String path, HttpHandler handler)
		{
			// A later call for the same path replaces the earlier handler.
			handlers.put(path, handler);
		}

		/** Answers 200 with this body on requests to path. */
		public void answer(String path, String contentType, String body)
		{
			// Encoded once; every request gets the same bytes with a fixed Content-Length.
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			answer(path, ex -> {
				ex.getResponseHeaders().set("Content-Type", contentType);
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
		}

		/** @return the requests that reached path so far (in order) */
		public List<Received> received(String path)
		{
			List<Received> l = new ArrayList<>();
			synchronized (received)
			{
				for (Received r : received)
					if (r.uri.split("\\?")[0].equals(path))
						l.add(r);
			}
			return l;
		}

		/** Forgets the handlers and the recorded requests. */
		public void clear()
		{
			handlers.clear();
			received.clear();
		}

		private void handle(HttpExchange ex) throws IOException
		{
			// The body is read completely before routing, so it can be recorded and then replayed
			// to the handler.
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(), body));
			HttpHandler h = null;
			String best = null;
			// The longest matching string prefix wins: with handlers for / and /reg, a request to
			// /registry/x goes to /reg.
			for (Map.Entry<String, HttpHandler> e : handlers.entrySet())
				if (path.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length()))
				{
					best = e.getKey();
					h = e.getValue();
				}
			if (h == null)
			{
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			// Replaces the consumed request stream with the saved bytes; the null keeps the
			// response stream unchanged.
			ex.setStreams(new ByteArrayInputStream(body), null);
			h.handle(ex);
		}
	}

	// --- helpers

	private static File projectRoot()
	{
		File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Walks up from the working directory until a folder holds src/main/webapp, failing if the
		// filesystem root is reached.
		while (d != null && !new File(d, "src/main/webapp").isDirectory())
			d = d.getParentFile();
		if (d == null)
			throw new IllegalStateException("project root (with src/main/webapp) not found above " + System.getProperty("user.dir"));
		return d;
	}

	/** a free port below the ephemeral range (32768-60999), which no outgoing connection takes before the proxy binds it */
	private static int freePort() throws IOException
	{
		// Starts at a random port from 20000 to 31999 and counts up past ports already bound. The
		// socket is closed again on return, so the port is free but not held.
		for (int port = 20000 + new java.util.Random().nextInt(12000);; port++)
			try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
			{
				return s.getLocalPort();
			}
			catch (java.net.BindException e)
			{
			}
	}

	private static void setPort(File codeMap, int port) throws IOException
	{
		// Replaces only the first port value, keeping the key text through group 1; for example
		// key="port" value="2575" becomes value="20417".
		write(codeMap, read(codeMap).replaceFirst("(key=\"port\" value=\")\\d+", "$1" + port));
	}

	private static void copyTree(Path from, Path to) throws IOException
	{
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) s::iterator)
			{
				// The relative path, resolved against the target as a string, rebuilds the same
				// layout. Files.walk visits each folder before its contents, so folders exist
				// before their files are copied.
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String s) throws IOException
	{
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until the stream is exhausted, then closes it, so callers must not use the stream
		// afterwards.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
