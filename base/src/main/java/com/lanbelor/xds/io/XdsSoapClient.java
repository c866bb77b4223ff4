/*
 * Configurable sender for XDS SOAP requests. Setters store the timeouts and a log stream, and each
 * send builds a new SoapClient with those values, so changes apply from the next call on. For
 * https URLs, when the actor has key stores, toURL obtains a named TLS handler and lets it open
 * the connection, wrapping security errors in IOException. Otherwise a plain URL is returned.
 */
package com.lanbelor.xds.io;

import com.lanbelor.configuration.xds.dataobjects.XdsActor;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.exception.SoapFaultException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Sends the SOAP requests of the XDS actors: timeouts, the log stream and, for https, the key
 * stores of the configured consumer or source (without key stores the JVM default TLS setup is
 * used).
 */
public class XdsSoapClient
{
	private static final Logger logger = Logger.getLogger(XdsSoapClient.class);

	private final String name;
	private final XdsActor actor;
	private int connectionTimeout = SoapClient.DEFAULT_CONNECTION_TIMEOUT;
	private int readTimeout = SoapClient.DEFAULT_READ_TIMEOUT;
	private OutputStream logOutputStream;

	/**
	 * @param name the name of the calling component (HTTP User-Agent, logs)
	 * @param actor the configured consumer or source, may be null
	 */
	public XdsSoapClient(String name, XdsActor actor)
	{
		this.name = name;
		this.actor = actor;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setLogOutputStream(OutputStream logOutputStream)
	{
		this.logOutputStream = logOutputStream;
	}

	public OutputStream getLogOutputStream()
	{
		return logOutputStream;
	}

	/**
	 * @return the answer, null if the peer sent none
	 * @throws SoapFaultException if the answer is a SOAP fault
	 */
	public SOAPMessage send(SOAPMessage request, String url) throws IOException, SOAPException, SoapFaultException
	{
		SoapClient client = new SoapClient(name);
		client.setConnectionTimeout(connectionTimeout);
		client.setReadTimeout(readTimeout);
		client.setLogOutputStream(logOutputStream);
		return client.mRequest(request, toURL(url), null, null).getSoapMsg();
	}

	private URL toURL(String url) throws IOException
	{
		// Returns a plain URL unless the scheme starts with https (in any case), an actor exists
		// and at least one of its two key stores is set; a missing store is passed on as null
		// below.
		if (!url.toLowerCase().startsWith("https") || actor == null || (actor.getXdsPrivateKeystore() == null && actor.getXdsTrustedKeystore() == null))
			return new URL(url);
		// The handler name is built from the component name and content hashes of both key stores,
		// so identical stores map to the same name and an absent store hashes to 0. For example,
		// component "reg" gives XdsSoapClient.reg.<hash1>.<hash2>.
		String handlerName = "XdsSoapClient." + name + "." + Arrays.hashCode(actor.getXdsPrivateKeystore()) + "." + Arrays.hashCode(actor.getXdsTrustedKeystore());
		try
		{
			ClientHTTPSSocket h = ClientHTTPSSocket.getSSLHandler(handlerName);
			// Key and trust managers are built only when the lookup by name returns null;
			// otherwise the handler found is reused.
			if (h == null)
			{
				KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(actor.getXdsPrivateKeystore(), chars(actor.getXdsPrivateKeystorePassword()));
				TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(actor.getXdsTrustedKeystore(), chars(actor.getXdsTrustedKeystorePassword()));
				h = ClientHTTPSSocket.initSSLHandlerIfNotKnwon(handlerName, km, tm, null, null, null);
				logger.debug(name + " TLS setup " + handlerName + " for " + actor);
			}
			return h.Connect(url);
		}
		catch (GeneralSecurityException e)
		{
			// Converts security failures to IOException so toURL and send keep their declared
			// exceptions; the original exception is kept as the cause.
			throw new IOException(name + " unable to set up TLS with the key stores of " + actor + " :" + e.getMessage(), e);
		}
	}

	private static char[] chars(String s)
	{
		// A null password becomes an empty array rather than null.
		return s == null ? new char[0] : s.toCharArray();
	}
}
