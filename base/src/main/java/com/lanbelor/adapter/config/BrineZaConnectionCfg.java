package com.lanbelor.adapter.config;

import org.w3c.dom.Element;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * A configured XDS source connection: the name, the source id (OID) and the URL of the
 * repository that takes the Provide and Register requests. Built by AdapterValuesLoaderFac.
 */
public class BrineZaConnectionCfg
{
	private final String name;
	private final String sourceId;
	private final String url;

	public BrineZaConnectionCfg(String name, String sourceId, String url)
	{
		this.name = name;
		this.sourceId = sourceId;
		this.url = url;
	}

	public String getName()
	{
		return name;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * @param soap12 SOAP 1.2 (else SOAP 1.1)
	 * @param securityTokens tokens for the SOAP header, or null for a plain endpoint
	 */
	public SoapEndpoint getEndPoint(boolean soap12, Element[] securityTokens)
	{
		String p = soap12 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
		if (securityTokens != null)
			return new SoapSecurityEndpoint(url, p, securityTokens);
		return new SoapEndpoint(url, p);
	}

	public void logSettings(ArchiveLogMessage log)
	{
		log.addInfo(" ------------------------------- BrineZaConnectionCfg " + name);
		log.addInfo(" sourceId = " + sourceId + ", url = " + url);
	}

	@Override
	public String toString()
	{
		return "BrineZaConnectionCfg[" + name + ", sourceId " + sourceId + ", " + url + "]";
	}
}
