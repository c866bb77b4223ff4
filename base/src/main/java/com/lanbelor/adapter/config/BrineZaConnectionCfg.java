/*
 * Holds one XDS source connection: a name, the source id and the repository URL that submissions
 * go to. It is built either from plain strings or from source, repository and registry objects. In
 * the second case the id and URL are read from those objects at construction, and the objects are
 * kept for the getters. getEndPoint turns the URL into a SOAP endpoint, adding security tokens
 * when they are given.
 */
package com.lanbelor.adapter.config;

import org.w3c.dom.Element;

import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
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
	/**
	 * Set only by the four-argument constructor, so these three fields stay null for
	 * configurations built from plain strings.
	 */
	private XdsSource xdsSource;
	private XdsRepository xdsRepository;
	private XdsRegistry xdsRegistry;

	public BrineZaConnectionCfg(String name, String sourceId, String url)
	{
		this.name = name;
		this.sourceId = sourceId;
		this.url = url;
	}

	/**
	 * @param source the source (its source id is used)
	 * @param repository the repository (its URL takes the submissions)
	 * @param registry the registry with the XDS affinity domain, may be null
	 */
	public BrineZaConnectionCfg(String name, XdsSource source, XdsRepository repository, XdsRegistry registry)
	{
		// The id and URL are read at once, so a null source or repository fails here with a
		// NullPointerException; only the registry may be null.
		this(name, source.getXdsSourceId(), repository.getXdsRepositoryURL());
		this.xdsSource = source;
		this.xdsRepository = repository;
		this.xdsRegistry = registry;
	}

	/** the source, null if the configuration was made from source id and URL */
	public XdsSource getXdsSource()
	{
		return xdsSource;
	}

	/** the repository, null if the configuration was made from source id and URL */
	public XdsRepository getXdsRepository()
	{
		return xdsRepository;
	}

	/** the registry with the XDS affinity domain, null if none was given */
	public XdsRegistry getXdsRegistry()
	{
		return xdsRegistry;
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
		// An empty token array still counts as tokens and gives a security endpoint; only null
		// gives the plain one.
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
