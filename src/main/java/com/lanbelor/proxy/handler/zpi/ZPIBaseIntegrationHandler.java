/*
 * Provides the shared request and response handling for the ZPI integration handlers. During init
 * it reads the handler configuration into one ZPIIntegrationConfiguration, covering endpoints,
 * domains, flags and an SSL socket factory, and keeps it for the handler's life. For each
 * transaction, handleRq or handleRsp looks up the request or response action in the table from the
 * subclass's getActions. It then creates a new instance of the matching forwarder and returns what
 * forward returns; an action with no entry returns false.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7v3.ssl.CustomSSLSocketFactory;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

public abstract class ZPIBaseIntegrationHandler extends ProxyRqRspBaseInjectionHandler{
	protected String handlerName = ZPIBaseIntegrationHandler.class.getSimpleName();

	/**
	 * Maps each SOAP action to its forwarder class; the request and response actions of one
	 * exchange, such as the PIX query pair, map to the same class, so that forwarder is reached in
	 * both phases.
	 */
	private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE = new Hashtable<String, Class<? extends ZPIForward>>();
	static{
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201301UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201302UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201303UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201304UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:MCCI_IN000002UV01", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201305UV02", PDQForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201306UV02", PDQForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201309UV02", PIXQueryForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201310UV02", PIXQueryForward.class);
	}
	
    /**
     * Built once in init and handed to every forwarder; init must run before the handle methods,
     * which read it.
     */
    private ZPIIntegrationConfiguration zpiIntegrationConfiguration;

	public ZPIBaseIntegrationHandler() throws Exception,
			ClassNotFoundException {
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, 
		ArchiveLogMessage log) throws Exception, ClassNotFoundException{
		super.init(handlerCfgMap, index, log);
		
		zpiIntegrationConfiguration = new ZPIIntegrationConfiguration();
		// Required keys are read with getNotNull and endpoints are parsed as URLs, so a malformed
		// address makes init throw.
		zpiIntegrationConfiguration.setPdsEndpoint(new URL(handlerCfgMap.getNotNull("pdsEndpoint")));
		zpiIntegrationConfiguration.setPixEndpoint(new URL(handlerCfgMap.getNotNull("pixEndpoint")));
		zpiIntegrationConfiguration.setLocalPdsEndpoint(new URL(handlerCfgMap.getNotNull("localPdsEndpoint")));
		zpiIntegrationConfiguration.setLocalPixEndpoint(new URL(handlerCfgMap.getNotNull("localPixEndpoint")));
		zpiIntegrationConfiguration.setXdsServiceEndpoint(new URL(handlerCfgMap.getNotNull("xdsServiceEndpoint")));
		zpiIntegrationConfiguration.setKbsServiceEndpoint(new URL(handlerCfgMap.getNotNull("kbsServiceEndpoint")));
		// Optional keys fall back to the given defaults: match algorithms to null,
		// noLocalQueryForward to false, connectionTimeout to -1, ssnValidationEnabled and
		// mergeMessageForDelete to true. With noLocalQueryForward false, PIX queries reach the
		// local PIX Manager first.
		zpiIntegrationConfiguration.setZpiMatchAlgorithm(
				handlerCfgMap.getCIValue("zpiMatchAlgorithm", null));
		zpiIntegrationConfiguration.setLocalPdsMatchAlgorithm(
				handlerCfgMap.getCIValue("localPdsMatchAlgorithm", null));
		zpiIntegrationConfiguration.setPdsMatchAlgorithm(
				handlerCfgMap.getCIValue("pdsMatchAlgorithm", null));
		zpiIntegrationConfiguration.setNoLocalQueryForwardEnabled(
				handlerCfgMap.getCIValueBool("noLocalQueryForward", false));
		zpiIntegrationConfiguration.setConnectionTimeout(handlerCfgMap.getCIValueInt(
				"connectionTimeout", -1));
		zpiIntegrationConfiguration.setNoQueryAdaptationEnabled(
				handlerCfgMap.getCIValueBool("noQueryAdaptationEnabled", false));
		zpiIntegrationConfiguration.setSsnValidationEnabled(
				handlerCfgMap.getCIValueBool("ssnValidationEnabled", true));
		zpiIntegrationConfiguration.setOutgoingZPIXmlValidationEnabled(
				handlerCfgMap.getCIValueBool("outgoingZPIXMLValidationEnabled", false));
		zpiIntegrationConfiguration.setAttachSamlAssertionEnabled(
				handlerCfgMap.getCIValueBool("attachSamlAssertionEnabled", false));
		
		zpiIntegrationConfiguration.setSenderDeviceOID(handlerCfgMap.getNotNull("senderDeviceOID"));
		zpiIntegrationConfiguration.setSenderOrgOID(handlerCfgMap.getNotNull("senderOrgOID"));
		zpiIntegrationConfiguration.setReceiverDeviceOID(handlerCfgMap.getNotNull("receiverDeviceOID"));
		zpiIntegrationConfiguration.setReceiverOrgOID(handlerCfgMap.getNotNull("receiverOrgOID"));
		zpiIntegrationConfiguration.setRegionalDomain(handlerCfgMap.getNotNull("regionalDomain"));
		zpiIntegrationConfiguration.setCommunityDomain(handlerCfgMap.getNotNull("communityDomain"));
		zpiIntegrationConfiguration.setGlobalPatientDomain(handlerCfgMap.getCIValue("globalPatientDomain", null));
		zpiIntegrationConfiguration.setZpiDomain(handlerCfgMap.getCIValue("zpiDomain", null));
		zpiIntegrationConfiguration.setOrganizationName(handlerCfgMap.getCIValue("organizationName", null));
		zpiIntegrationConfiguration.setSSNDomain(handlerCfgMap.getNotNull("SSNDomain"));
		zpiIntegrationConfiguration.setDomainOfInterest(handlerCfgMap.getNotNull("domainOfInterest"));
		// Comma lists are split without trimming, so "a,b" yields "a" and "b", while "a, b" keeps
		// the space in " b".
		zpiIntegrationConfiguration.setNotificationDomains(Arrays.asList(handlerCfgMap.getNotNull("notificationDomains").split(",")));
		zpiIntegrationConfiguration.setSourceDomains(Arrays.asList(handlerCfgMap.getNotNull("sourceDomains").split(",")));
		zpiIntegrationConfiguration.setMergeKnownPatientId(handlerCfgMap.getNotNull("mergeKnownPatientId"));
		zpiIntegrationConfiguration.setMergeKnownPatientDomain(handlerCfgMap.getNotNull("mergeKnownPatientDomain"));
		zpiIntegrationConfiguration.setMergeMessageForDelete(handlerCfgMap.getCIValueBool("mergeMessageForDelete", true));

		zpiIntegrationConfiguration.setFqThreadGroup(handlerCfgMap.getCIValue("fqThreadGroup", null));

		zpiIntegrationConfiguration.setHashCPid(handlerCfgMap.getCIValueBool("hashCPID", false));
		zpiIntegrationConfiguration.setEncryptCPid(handlerCfgMap.getCIValueBool("encryptCPID", false));
		// The encryption key becomes a required key only when CPID encryption is switched on.
		if (zpiIntegrationConfiguration.isEncryptCPid()){
			zpiIntegrationConfiguration.setEncryptionKey(handlerCfgMap.getNotNull("CPIDEncryptionKey"));
		}
		
		//set ssl configuration
		SSLConfiguration sslConfiguration = new SSLConfiguration();
		// The SSL protocol falls back to the system-wide setting; key store and trust store files
		// are read whole into memory, together with their passwords.
		sslConfiguration.setProtocol(handlerCfgMap.getCIValue(
				"sslProtocol", SSysCfgImpl.instance().getSSLProtocol()));
		
		String keyStorePath = handlerCfgMap.getNotNull("keystorePath");
		if (keyStorePath != null){
			sslConfiguration.setPrivateCertificate(Files.readAllBytes(Paths.get(keyStorePath)));
			sslConfiguration.setPrivateCertificatePassword(handlerCfgMap.getNotNull("keystorePassword"));
		}
		String trustStorePath = handlerCfgMap.getNotNull("trustorePath");
		if (trustStorePath != null){
			sslConfiguration.setTrustedCertificate(Files.readAllBytes(Paths.get(trustStorePath)));
			sslConfiguration.setTrustedCertificatePassword(handlerCfgMap.getNotNull("trustorePassword"));
		}
		// Cipher suites are optional and, when given, are split on commas like the domain lists.
		String cipherSuites = handlerCfgMap.getCIValue("ciphersuites", null);
		if (cipherSuites != null){
			sslConfiguration.setCiphersuites(cipherSuites.split(","));
		}
		// Every SSL setting must be in place before the socket factory is built from this
		// configuration.
		zpiIntegrationConfiguration.setSslSocketFactory(new CustomSSLSocketFactory(sslConfiguration));
	}

	/**
	 * Subclasses choose which actions they handle by returning a table of actions to forwarder
	 * classes, shaped like FORWARD_HASHTABLE.
	 */
	protected abstract Hashtable<String, Class<? extends ZPIForward>> getActions();
	
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception{
		boolean ret = false;
		String soapAction = trans.getAction().getRspAction();
		// The response phase looks up the response action; for example, a PIX query response
		// action finds PIXQueryForward.
		Class<? extends ZPIForward> forwardClass = getActions().get(soapAction);
		if (forwardClass != null){
			// A fresh forwarder for each transaction means forwarders carry no state across calls;
			// each class needs a public constructor without arguments.
			ret = forwardClass.newInstance().forward(trans, zpiIntegrationConfiguration);
		}
		return ret;
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception{
		boolean ret = false;
		String soapAction = trans.getAction().getRqAction();
		// The request phase looks up the request action; a null result means the action is not
		// handled here, and false is returned.
		Class<? extends ZPIForward> forwardClass = getActions().get(soapAction);
		if (forwardClass != null){
			ret = forwardClass.newInstance().forward(trans, zpiIntegrationConfiguration);
		}
		return ret;
	}

}
