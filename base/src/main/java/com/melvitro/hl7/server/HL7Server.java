/*
 * Runs one listening socket per configured connection. start binds a plain or TLS server socket
 * and starts a daemon accept thread; acceptLoop starts a daemon thread per client; handleClient
 * reads MLLP frames and answers each one with process. The volatile running flag and serverSocket
 * are shared between the caller of start/stop and these threads. stop clears running before
 * closing the sockets, so the resulting accept failure ends the loop quietly. clients holds every
 * open client socket under its own lock so stop can close them, and each handler removes its own
 * socket when it ends.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.hl7.util.ConfigUtils;
import com.melvitro.log.base.CodedEntry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

/**
 * An MLLP listener for one network connection of an HL7 device. Each received message is parsed
 * (pipe or XML encoding), matched against the device's accepted message types ("ADT_A01", or
 * "ORM_*" for every ORM message) and given to the application the service maps to that type; its
 * response goes back in the encoding of the request. A message that cannot be parsed gets an AR
 * acknowledgement, a type the device does not accept an AR, and a failing application an AE.
 */
public class HL7Server
{
	private static final Logger logger = Logger.getLogger(HL7Server.class);

	private final HL7Service service;
	private final HL7Device device;
	private final HL7NetworkConnection connection;
	private final CodedEntry auditSourceType;
	/**
	 * One parser is created per server and shared by all of its client threads.
	 */
	private final GenericParser parser;

	private volatile ServerSocket serverSocket = null;
	private volatile boolean running = false;
	/**
	 * Access is guarded by synchronizing on the list itself, not on the server.
	 */
	private final List<Socket> clients = new ArrayList<Socket>();

	public HL7Server(HL7Service service, HL7Device device, HL7NetworkConnection connection, CodedEntry auditSourceType)
	{
		this.service = service;
		this.device = device;
		this.connection = connection;
		this.auditSourceType = auditSourceType;
		this.parser = ConfigUtils.newParser();
	}

	public HL7NetworkConnection getConnection()
	{
		return connection;
	}

	public HL7Device getDevice()
	{
		return device;
	}

	/** opens the listening socket and accepts clients in a background thread */
	public synchronized void start()
	{
		// A second start while running does nothing, so no second socket is bound.
		if (running)
			return;
		try
		{
			InetAddress bind = InetAddress.getByName(connection.getHL7Hostname());
			if (connection.isHL7Encrypted())
			{
				SSLServerSocket s = (SSLServerSocket) ConfigUtils.createSSLContext(device).getServerSocketFactory().createServerSocket();
				// An empty configured list keeps the socket factory's default cipher suites.
				if (connection.getHL7CipherSuite().length > 0)
					s.setEnabledCipherSuites(connection.getHL7CipherSuite());
				// Client certificates are demanded only when the device has a trusted key store to
				// check them against.
				s.setNeedClientAuth(device.getHL7TrustedKeystore() != null);
				serverSocket = s;
			} else
				serverSocket = new ServerSocket();
			// Address reuse must be set before bind to take effect; it lets a restart bind the
			// port while old connections are still closing.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(bind, connection.getHL7Port()));
		} catch (Exception e)
		{
			// On failure running stays false, and the caller gets an unchecked exception carrying
			// the configured host and port.
			throw new IllegalStateException("HL7Server " + device.getName() + "/" + connection.getCN() + ": cannot listen on "
					+ connection.getHL7Hostname() + ":" + connection.getHL7Port() + " - " + e.getMessage(), e);
		}
		// running is set only after a successful bind, and the accept thread's loop condition
		// relies on that.
		running = true;
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				acceptLoop();
			}
		}, "HL7Server-" + device.getName() + "-" + connection.getCN());
		// Daemon threads do not keep the JVM alive after the rest of the program ends.
		t.setDaemon(true);
		t.start();
		logger.info("HL7Server " + device.getName() + " (" + auditSourceType + ") listening on " + serverSocket.getLocalSocketAddress()
				+ (connection.isHL7Encrypted() ? " (TLS)" : "") + ", message types " + java.util.Arrays.toString(device.getHL7MessageTypes()));
	}

	/** closes the listening socket and the open client connections */
	public synchronized void stop()
	{
		// running is cleared before closing, so the IOException that close causes in accept is not
		// logged as an error and the loop ends.
		running = false;
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e)
		{
			logger.warn("HL7Server stop: " + e.getMessage());
		}
		synchronized (clients)
		{
			// Closing a client socket makes its handler's blocking read fail, which ends that
			// handler. The handler's remove waits on this lock until the list has been cleared
			// here.
			for (Socket s : clients)
			{
				try
				{
					s.close();
				} catch (IOException e)
				{
				}
			}
			clients.clear();
		}
		logger.info("HL7Server " + device.getName() + "/" + connection.getCN() + " stopped");
	}

	public boolean isRunning()
	{
		return running && serverSocket != null && !serverSocket.isClosed();
	}

	/** @return the port listened on (the configured one, or the one chosen for port 0) */
	public int getLocalPort()
	{
		// For example, a configured port 0 is reported as 0 before start and as the system-chosen
		// port after binding.
		return serverSocket == null ? connection.getHL7Port() : serverSocket.getLocalPort();
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				final Socket s = serverSocket.accept();
				synchronized (clients)
				{
					clients.add(s);
				}
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						handleClient(s);
					}
				}, "HL7Server-" + connection.getCN() + "-" + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e)
			{
				// While running, an accept error is logged and the loop tries again.
				if (running)
					logger.error("HL7Server " + connection.getCN() + " accept failed: " + e.getMessage(), e);
			}
		}
	}

	private void handleClient(Socket s)
	{
		String remote = s.getRemoteSocketAddress() + "";
		logger.info("HL7Server " + connection.getCN() + ": connection from " + remote);
		try
		{
			TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
			HL7Reader reader = llp.getReader(s.getInputStream());
			HL7Writer writer = llp.getWriter(s.getOutputStream());
			String in;
			// getMessage returns null when the peer closes the stream. Each message gets exactly
			// one response before the next is read.
			while ((in = reader.getMessage()) != null)
			{
				String out = process(in, remote);
				writer.writeMessage(out);
			}
		} catch (SocketException e)
		{
			// Socket errors, including the one caused by stop closing the socket, are logged only
			// at debug level.
			logger.debug("HL7Server " + connection.getCN() + ": connection " + remote + " closed: " + e.getMessage());
		} catch (Exception e)
		{
			logger.error("HL7Server " + connection.getCN() + ": connection " + remote + " failed: " + e.getMessage(), e);
		} finally
		{
			try
			{
				s.close();
			} catch (IOException e)
			{
			}
			synchronized (clients)
			{
				clients.remove(s);
			}
		}
	}

	/**
	 * @return the encoded response to one received message
	 */
	String process(String text, String remote) throws Exception
	{
		String encoding = parser.getEncoding(text);
		// When no encoding is recognised, the reply falls back to "VB", the pipe encoding.
		if (encoding == null)
			encoding = "VB";
		Message in;
		try
		{
			in = parser.parse(text);
		} catch (HL7Exception e)
		{
			logger.error("HL7Server " + connection.getCN() + ": unparsable message from " + remote + ": " + e.getMessage());
			// The MSH is pulled from the raw text, so even an unparsable message gets an AR built
			// from its own header.
			Segment msh = parser.getCriticalResponseData(text);
			return parser.encode(errorAck(DefaultApplication.makeACK(msh), AcknowledgmentCode.AR, "unable to parse message: " + e.getMessage()), encoding);
		}
		Terser t = new Terser(in);
		// For example, MSH-9 "ADT^A01^ADT_A01" gives "ADT_A01"; the third component is ignored.
		String type = t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2");
		if (device.isHL7AuditLog())
			logger.info("HL7Server " + device.getName() + "/" + connection.getCN() + ": received " + type + " " + t.get("/MSH-10") + " from " + remote + " ("
					+ t.get("/MSH-3") + "/" + t.get("/MSH-4") + ")");
		String accepted = acceptedType(type);
		// A type the device does not list gets an AR and never reaches the service.
		if (accepted == null)
			return parser.encode(errorAck(DefaultApplication.makeACK((Segment) in.get("MSH")), AcknowledgmentCode.AR, "message type " + type
					+ " not supported by " + device.getName()), encoding);
		Message rsp;
		try
		{
			Application app = service.mappedApplication(accepted, connection);
			rsp = app.processMessage(in);
			// An application that returns null is answered with a plain acknowledgement built from
			// the request's MSH.
			if (rsp == null)
				rsp = DefaultApplication.makeACK((Segment) in.get("MSH"));
		} catch (Exception e)
		{
			logger.error("HL7Server " + connection.getCN() + ": processing " + type + " failed: " + e.getMessage(), e);
			// Any exception from looking up or running the application, including the lookup's
			// ApplicationException, becomes an AE carrying the exception message.
			rsp = errorAck(DefaultApplication.makeACK((Segment) in.get("MSH")), AcknowledgmentCode.AE, e.getMessage());
		}
		return parser.encode(rsp, encoding);
	}

	/**
	 * @return the accepted type of the device that matches the received one ("ADT_A01" matches
	 *         "ADT_A01" and "ADT_*"), null if none matches
	 */
	String acceptedType(String type)
	{
		String[] types = device.getHL7MessageTypes();
		// Exact matches are tried across the whole list before any wildcard, so "ADT_A01" wins
		// over an earlier "ADT_*".
		for (int i = 0; i < types.length; i++)
			if (types[i].equals(type))
				return types[i];
		// A wildcard matches by prefix: "ORM_*" accepts "ORM_O01", and a bare "*" has an empty
		// prefix and accepts every type. Among several matching wildcards, the first in the list
		// wins.
		for (int i = 0; i < types.length; i++)
			if (types[i].endsWith("*") && type.startsWith(types[i].substring(0, types[i].length() - 1)))
				return types[i];
		return null;
	}

	private static Message errorAck(Message ack, AcknowledgmentCode code, String text) throws HL7Exception
	{
		Terser t = new Terser(ack);
		t.set("/MSA-1", code.name());
		// Line breaks are replaced because CR separates segments in the pipe encoding. The text is
		// then cut to its first 80 characters, so a 120-character message keeps 80.
		String s = text == null ? "" : text.replace('\r', ' ').replace('\n', ' ');
		if (s.length() > 80)
			s = s.substring(0, 80);
		t.set("/MSA-3", s);
		return ack;
	}
}
