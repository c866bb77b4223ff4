/*
 * Sends a SOAP message as an HTTP POST and turns the reply into a SOAPMessage, an empty result, a
 * SoapFaultException or an IOException. mRequest serializes the message once and sets up the
 * connection with timeouts, copied MIME headers, the action and optional basic authentication. It
 * then writes the bytes in fixed-length mode, reads the reply or error stream fully and optionally
 * echoes both to a log stream. Only after that does it parse. Timeouts, the log stream and the
 * optional socket factory are plain instance fields read during each request.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.exception.SoapFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Posts a SOAP message over HTTP(S) and returns the answer.
 * <p>
 * The connection comes from the URL: for https either the JVM default socket factory (see
 * HttpsSocketSetup) or, for a URL made by ClientHTTPSSocket.Connect, that handler's key and trust
 * stores. A SOAP 1.2 request gets its action (wsa:Action) as action parameter of the
 * Content-Type, a SOAP 1.1 request a SOAPAction header. An answer that is a SOAP fault is thrown
 * as SoapFaultException; an HTTP error without SOAP body as IOException.
 */
public class SoapClient
{
	private static final Logger logger = Logger.getLogger(SoapClient.class);

	/**
	 * In milliseconds: 30 s to connect and 120 s to wait while reading, per connection.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	public static final int DEFAULT_READ_TIMEOUT = 120000;

	private final String serviceName;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private OutputStream logOutputStream;
	private javax.net.ssl.SSLSocketFactory sslSocketFactory;

	public SoapClient()
	{
		this("SoapClient");
	}

	/**
	 * @param serviceName the name of the calling service, sent as User-Agent and used in logs
	 */
	public SoapClient(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * @param connectionTimeout in milliseconds, 0 waits without limit
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * @param readTimeout in milliseconds, 0 waits without limit
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * @param logOutputStream receives each request and answer as sent, may be null
	 */
	public void setLogOutputStream(OutputStream logOutputStream)
	{
		this.logOutputStream = logOutputStream;
	}

	/**
	 * @param sslSocketFactory used for https URLs instead of the default, may be null
	 */
	public void setSslSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory)
	{
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * @return the answer, null if the peer sent none
	 */
	public SOAPMessage request(SOAPMessage request, String url) throws IOException, SOAPException, SoapFaultException
	{
		// The string is parsed with the default URL handlers, so a ClientHTTPSSocket handler does
		// not apply here; use mRequest with a URL from Connect, or setSslSocketFactory.
		return mRequest(request, new URL(url), null, null).getSoapMsg();
	}

	/**
	 * Sends the request and reads the answer.
	 * 
	 * @param httpUser user for HTTP basic authentication, null for none
	 * @param httpPassword its password
	 */
	public MSoapRsp mRequest(SOAPMessage request, URL url, String httpUser, String httpPassword) throws IOException, SOAPException, SoapFaultException
	{
		// Saving first brings the message's MIME headers, such as Content-Type, in line with its
		// content before they are copied below.
		if (request.saveRequired())
			request.saveChanges();
		ByteArrayOutputStream rqBytes = new ByteArrayOutputStream();
		// Serialized once into memory, so the exact length is known for fixed-length streaming and
		// the same bytes can be logged.
		request.writeTo(rqBytes);

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// An explicit factory overrides both the JVM default and whatever a ClientHTTPSSocket URL
		// handler set when opening the connection.
		if (sslSocketFactory != null && con instanceof HttpsURLConnection)
			((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
		con.setConnectTimeout(connectionTimeout);
		con.setReadTimeout(readTimeout);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", serviceName);

		// The envelope namespace decides the action style: SOAP 1.2 puts it in Content-Type, SOAP
		// 1.1 in a SOAPAction header.
		boolean soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(request.getSOAPPart().getEnvelope().getNamespaceURI());
		String action = getAction(request);
		Iterator<?> it = request.getMimeHeaders().getAllHeaders();
		while (it.hasNext())
		{
			MimeHeader h = (MimeHeader) it.next();
			// Skipped because setFixedLengthStreamingMode below sets the length from the real byte
			// count.
			if ("Content-Length".equalsIgnoreCase(h.getName()))
				continue;
			// SAAJ folds long values (e.g. a Content-Type with action or MTOM parameters) over lines;
			// HTTP/1.1 servers such as Jetty refuse folded header lines
			String value = h.getValue().replaceAll("\\r?\\n[ \\t]*", " ");
			// Example: SOAP 1.2, action urn:x and Content-Type "application/soap+xml;
			// charset=utf-8" become "application/soap+xml; charset=utf-8; action="urn:x""; a value
			// that already has an action parameter is left alone.
			if ("Content-Type".equalsIgnoreCase(h.getName()) && soap12 && action != null && value.toLowerCase().startsWith("application/soap+xml") && value.indexOf("action=") == -1)
				value = value + "; action=\"" + action + "\"";
			con.setRequestProperty(h.getName(), value);
		}
		// A SOAPAction already copied from the message headers is kept; otherwise one is set in
		// quotes, as "" when no action is known.
		if (!soap12 && con.getRequestProperty("SOAPAction") == null)
			con.setRequestProperty("SOAPAction", "\"" + (action == null ? "" : action) + "\"");
		if (httpUser != null)
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((httpUser + ":" + (httpPassword == null ? "" : httpPassword)).getBytes(StandardCharsets.UTF_8)));
		// Must come before getOutputStream; the body is then streamed with exactly this length
		// instead of being buffered by the connection.
		con.setFixedLengthStreamingMode(rqBytes.size());

		logger.debug(serviceName + " POST " + url + ", action " + action + ", " + rqBytes.size() + " bytes");
		if (logOutputStream != null)
		{
			logOutputStream.write(("----- " + serviceName + " REQUEST to " + url + " -----\n").getBytes(StandardCharsets.UTF_8));
			rqBytes.writeTo(logOutputStream);
			logOutputStream.write('\n');
		}

		// The stream is closed before the status is read, which ends the request body.
		try (OutputStream out = con.getOutputStream())
		{
			rqBytes.writeTo(out);
		}
		int code = con.getResponseCode();
		Certificate[] certs = null;
		if (con instanceof HttpsURLConnection)
		{
			try
			{
				// A peer that cannot be verified only leaves certs null; the request still goes
				// on.
				certs = ((HttpsURLConnection) con).getServerCertificates();
			}
			catch (SSLPeerUnverifiedException e)
			{
				logger.debug("no server certificates: " + e.getMessage());
			}
		}
		byte[] rsp;
		// From status 400 on, the body is in the error stream; a null stream is turned into an
		// empty array by readAll.
		try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream())
		{
			rsp = readAll(in);
		}
		String contentType = con.getContentType();
		logger.debug(serviceName + " answer from " + url + ": HTTP " + code + ", " + contentType + ", " + rsp.length + " bytes");
		if (logOutputStream != null)
		{
			logOutputStream.write(("----- " + serviceName + " RESPONSE HTTP " + code + " " + contentType + " -----\n").getBytes(StandardCharsets.UTF_8));
			logOutputStream.write(rsp);
			logOutputStream.write('\n');
		}

		MSoapRsp.HttpSoapConnection used = new MSoapRsp.HttpSoapConnection(con, code);
		// An empty body is a valid answer below 400 (for example HTTP 202 for a one-way message)
		// and gives an MSoapRsp without a message.
		if (rsp.length == 0)
		{
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + con.getResponseMessage() + " from " + url);
			return new MSoapRsp(null, used, certs);
		}

		SOAPMessage msg;
		String ct = contentType == null ? "" : contentType.toLowerCase();
		try
		{
			// SOAP and multipart types are parsed by SAAJ with the real HTTP headers, so multipart
			// boundaries can be found; any other type is handed to SoapSerializer_12.
			if (ct.startsWith("text/xml") || ct.startsWith("application/soap+xml") || ct.startsWith("multipart/related"))
			{
				MimeHeaders headers = new MimeHeaders();
				for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet())
				{
					// getHeaderFields lists the status line under a null key, and it is not a MIME
					// header.
					if (e.getKey() == null)
						continue;
					for (String v : e.getValue())
						headers.addHeader(e.getKey(), v);
				}
				msg = SoapMessageCreator.getMessageFactory(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, new ByteArrayInputStream(rsp));
				// Forces the envelope to be parsed now, so a bad body fails inside this try.
				msg.getSOAPPart().getEnvelope();
			}
			else
			{
				msg = new SoapSerializer_12().deserialize(rsp);
			}
		}
		catch (SOAPException e)
		{
			// For an HTTP error, a body that cannot be parsed becomes an IOException carrying at
			// most 2000 characters of its text; below 400 the parse error is rethrown as it is.
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + con.getResponseMessage() + " from " + url + ": " + text(rsp), e);
			throw e;
		}
		// Faults are checked before the status, so a 500 carrying a SOAP fault is reported as
		// SoapFaultException and not as IOException.
		SoapFaultException fault = SoapFaultException.fromMessage(msg);
		if (fault != null)
		{
			logger.info(serviceName + " received SOAP fault from " + url + ": " + fault.getMessage());
			throw fault;
		}
		// A non-fault SOAP body with an error status still counts as a failure.
		if (code >= 400)
			throw new IOException("HTTP " + code + " " + con.getResponseMessage() + " from " + url + ": " + text(rsp));
		return new MSoapRsp(msg, used, certs);
	}

	/** the wsa:Action of the message, else its SOAPAction header, else null */
	private static String getAction(SOAPMessage msg) throws SOAPException
	{
		SOAPHeader header = msg.getSOAPHeader();
		if (header != null)
		{
			// Only the first wsa:Action in the header counts, and its text is trimmed.
			NodeList nl = header.getElementsByTagNameNS(SoapMessageCreator.WSA_NS, "Action");
			if (nl.getLength() > 0)
				return nl.item(0).getTextContent().trim();
		}
		String[] sa = msg.getMimeHeaders().getHeader("SOAPAction");
		if (sa != null && sa.length > 0)
		{
			// Quotes are stripped, so a header of "" becomes empty and is reported as no action.
			String a = sa[0].replace("\"", "").trim();
			return a.length() == 0 ? null : a;
		}
		return null;
	}

	private static String text(byte[] b)
	{
		String s = new String(b, StandardCharsets.UTF_8);
		// Caps the text at 2000 characters plus "..." so exception messages stay short.
		return s.length() > 2000 ? s.substring(0, 2000) + "..." : s;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null)
			return out.toByteArray();
		byte[] buf = new byte[8192];
		int n;
		// Ends at end of stream (-1); with this non-empty buffer a read never returns 0.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
