/*
 * Base for the consumer connection configurations. It stores the name, the URL and the SOAP
 * protocol, choosing SOAP 1.2 when no protocol is given, and builds SOAP endpoints or a
 * stored-query client for that URL. The subclasses only mark the kind of service, so all behaviour
 * lives here. A protocol passed to a call overrides the configured one for that call only.
 */
package com.lanbelor.adapter.config;

import org.w3c.dom.Element;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * A configured XDS consumer connection: the name and the URL of the service that answers the
 * stored queries (a registry or an XCA initiating gateway). Built by AdapterValuesLoaderFac.
 */
public abstract class SpiritXdsConsumerConnectionCfgBase
{
	public static final String DEFAULT_PROTOCOL = "SOAP 1.2 Protocol";

	private final String name;
	private final String url;
	private final String protocol;

	/**
	 * @param protocol "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol"; null for SOAP 1.2
	 */
	protected SpiritXdsConsumerConnectionCfgBase(String name, String url, String protocol)
	{
		this.name = name;
		this.url = url;
		// Because the default is applied here, getProtocol, toString and the endpoints never see a
		// null protocol.
		this.protocol = protocol != null ? protocol : DEFAULT_PROTOCOL;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * @param securityTokens tokens for the SOAP header, or null for a plain endpoint
	 * @param protocol the SOAP protocol, or null for the configured one
	 */
	public SoapEndpoint getEndPoint(Element[] securityTokens, String protocol)
	{
		// The override is not stored, so later calls fall back to the configured protocol.
		String p = protocol != null ? protocol : this.protocol;
		if (securityTokens != null)
			return new SoapSecurityEndpoint(url, p, securityTokens);
		return new SoapEndpoint(url, p);
	}

	/**
	 * @param protocol the SOAP protocol, or null for the configured one
	 * @param securityToken the token for the SOAP header (e.g. an XUA assertion), may be null
	 * @return a stored query client for the URL of the configuration
	 */
	public static XdsStoredQuery createXdsStoredQuery(SpiritXdsConsumerConnectionCfgBase cfg, String protocol, Element securityToken)
	{
		XdsStoredQuery sq = new XdsStoredQuery();
		// Unlike getEndPoint, this always builds a security endpoint, passing the token even when
		// it is null.
		sq.setSoapEndpoint(new SoapSecurityEndpoint(cfg.getUrl(), protocol != null ? protocol : cfg.getProtocol(), securityToken));
		return sq;
	}

	public void logSettings(ArchiveLogMessage log)
	{
		log.addInfo(" ------------------------------- " + getClass().getSimpleName() + " " + name);
		log.addInfo(" url = " + url + ", protocol = " + protocol);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + ", " + url + ", " + protocol + "]";
	}
}
