/*
 * Bundles what one SOAP exchange produced: the parsed answer, the HttpURLConnection with its
 * status code wrapped in HttpSoapConnection, and the server certificate chain. The answer is null
 * when the reply body was empty, and the chain is present only for https with a verified peer. All
 * fields are final and set once by SoapClient.mRequest, and the connection is passed on so callers
 * can still read its response headers.
 */
package com.lanbelor.soap;

import java.net.HttpURLConnection;
import java.security.cert.Certificate;

import javax.xml.soap.SOAPMessage;

/**
 * The answer of SoapClient.mRequest: the SOAP message (null when the peer answered without a
 * body, e.g. HTTP 202 for a one-way message), the HTTP connection it came over and, for https,
 * the certificates the server presented.
 */
public class MSoapRsp
{
	private final SOAPMessage soapMsg;
	private final HttpSoapConnection usedHttpSoapConnection;
	/**
	 * Null for plain http, or when the server certificates could not be obtained.
	 */
	private final Certificate[] connectedServerCerts;

	public MSoapRsp(SOAPMessage soapMsg, HttpSoapConnection usedHttpSoapConnection, Certificate[] connectedServerCerts)
	{
		this.soapMsg = soapMsg;
		this.usedHttpSoapConnection = usedHttpSoapConnection;
		this.connectedServerCerts = connectedServerCerts;
	}

	public SOAPMessage getSoapMsg()
	{
		return soapMsg;
	}

	public HttpSoapConnection getUsedHttpSoapConnection()
	{
		return usedHttpSoapConnection;
	}

	/**
	 * @return the server certificate chain, or null for plain http
	 */
	public Certificate[] getConnectedServerCerts()
	{
		return connectedServerCerts;
	}

	/**
	 * The HTTP connection one SOAP request was sent over, with its response status.
	 */
	public static class HttpSoapConnection
	{
		private final HttpURLConnection usedHttpConnection;
		/**
		 * The status as SoapClient read it, kept so callers need not query the connection again.
		 */
		private final int responseCode;

		public HttpSoapConnection(HttpURLConnection usedHttpConnection, int responseCode)
		{
			this.usedHttpConnection = usedHttpConnection;
			this.responseCode = responseCode;
		}

		public HttpURLConnection getUsedHttpConnection()
		{
			return usedHttpConnection;
		}

		public int getResponseCode()
		{
			return responseCode;
		}
	}
}
