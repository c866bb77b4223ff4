/*
 * Proxy handler that runs a ZPIForward on a request or response when that message's SOAP action
 * appears in a static table. init builds one ZPIIntegrationConfiguration from the handler
 * configuration map: endpoints, header OIDs, domains, the merge-known patient, flags and an SSL
 * socket factory. That configuration is shared by every forward call this handler instance makes.
 * Each call creates a new forwarder instance, and any action not in the table is not forwarded.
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

public class ZPIHandler extends ProxyRqRspBaseInjectionHandler 
{
    protected String handlerName = ZPIHandler.class.getSimpleName();
    /**
     * Filled once in the static block and only read afterwards. Actions 201301 to 201304 go to
     * PIXFeedForward, 201305 and 201306 to PDQForward, and 201309 and 201310 to PIXQueryForward.
     */
    private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE;
    /**
     * Built in init, which must run before handleRq or handleRsp passes it to a forwarder.
     */
    private ZPIIntegrationConfiguration zpiIntegrationConfiguration;

    static 
    {
        FORWARD_HASHTABLE = new Hashtable<String, Class<? extends ZPIForward>>();
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201301UV02", PIXFeedForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201302UV02", PIXFeedForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201303UV02", PIXFeedForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201304UV02", PIXFeedForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201305UV02", PDQForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201306UV02", PDQForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201309UV02", PIXQueryForward.class);
        FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201310UV02", PIXQueryForward.class);
    }
    
    public ZPIHandler() throws Exception, ClassNotFoundException 
    {
        super();
    }
    
    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
    {
        // The base handler is initialized first, before this handler adds its own configuration.
        super.init(handlerCfgMap, index, log);
        
        zpiIntegrationConfiguration = new ZPIIntegrationConfiguration();
        // The URL constructor throws on a malformed value, which makes init fail.
        zpiIntegrationConfiguration.setPdsEndpoint(new URL(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_PDQ_SUPPLIER_ENDPOINT)));
        zpiIntegrationConfiguration.setPixEndpoint(new URL(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_PIX_MANAGER_ENDPOINT)));
        // The -1 default means no timeout is set, because prepareClient only applies values above
        // zero.
        zpiIntegrationConfiguration.setConnectionTimeout(handlerCfgMap.getCIValueInt(ZPIForward.CFG_KEY_CONNECTION_TIMEOUT, -1));
        zpiIntegrationConfiguration.setNoQueryAdaptationEnabled(handlerCfgMap.getCIValueBool(ZPIForward.CFG_KEY_NO_QUERY_ADAPTATION, false));
        zpiIntegrationConfiguration.setNoLocalQueryForwardEnabled(handlerCfgMap.getCIValueBool(ZPIForward.CFG_KEY_NO_LOCAL_QUERY_FORWARD, false));
        // SSN validation defaults to on, while the two other flags read here default to off.
        zpiIntegrationConfiguration.setSsnValidationEnabled(handlerCfgMap.getCIValueBool(ZPIForward.CFG_KEY_SSN_VALIDATION_ENABLED, true));
        zpiIntegrationConfiguration.setZpiMatchAlgorithm(handlerCfgMap.getCIValue(ZPIForward.CFG_KEY_ZPI_MATCH_ALGORITHM, null));
        zpiIntegrationConfiguration.setSenderDeviceOID(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_SENDER_DEVICE_OID));
        zpiIntegrationConfiguration.setSenderOrgOID(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_SENDER_ORG_OID));
        zpiIntegrationConfiguration.setReceiverDeviceOID(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_RECEIVER_DEVICE_OID));
        zpiIntegrationConfiguration.setReceiverOrgOID(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_RECEIVER_ORG_OID));
        zpiIntegrationConfiguration.setRegionalDomain(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_REGIONAL_DOMAIN));
        zpiIntegrationConfiguration.setOrganizationName(handlerCfgMap.getCIValue(ZPIForward.CFG_KEY_ORGANIZATION_NAME, null));
        zpiIntegrationConfiguration.setSSNDomain(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_SSN_DOMAIN));
        // The list is split on commas without trimming, so "a, b" yields "a" and " b".
        zpiIntegrationConfiguration.setNotificationDomains(Arrays.asList(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_NOTIFICATION_DOMAINS).split(",")));
        zpiIntegrationConfiguration.setMergeKnownPatientId(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_MERGE_KNOWN_PATIENT_ID));
        zpiIntegrationConfiguration.setMergeKnownPatientDomain(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_MERGE_KNOWN_PATIENT_DOMAIN));
        
        SSLConfiguration sslConfiguration = new SSLConfiguration();
        
        //  SSL Protocol init
        sslConfiguration.setProtocol(handlerCfgMap.getCIValue(ZPIForward.CFG_KEY_SSL_PROTOCOL, SSysCfgImpl.instance().getSSLProtocol()));
        
        // Key Manager init
        String keyStorePath = handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_KEYSTORE_PATH);
        if (keyStorePath != null)
        {
            // The whole keystore file is read into memory, and an IOException fails init.
            sslConfiguration.setPrivateCertificate(Files.readAllBytes(Paths.get(keyStorePath)));
            sslConfiguration.setPrivateCertificatePassword(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_KEYSTORE_PASSWORD));
        }
        
        // Trust Manager init
        String trustStorePath = handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_TRUSTSTORE_PATH);
        if (trustStorePath != null)
        {
            sslConfiguration.setTrustedCertificate(Files.readAllBytes(Paths.get(trustStorePath)));
            sslConfiguration.setTrustedCertificatePassword(handlerCfgMap.getNotNull(ZPIForward.CFG_KEY_TRUSTSTORE_PASSWORD));
        }
        
        // Specific CipherSuite init
        String cipherSuites = handlerCfgMap.getCIValue(ZPIForward.CFG_KEY_CIPHERSUITES, null);
        if (cipherSuites != null)
        {
            // Split on commas without trimming, just like the notification domains.
            sslConfiguration.setCiphersuites(cipherSuites.split(","));
        }
        
        // The factory is built once here; prepareClient attaches it only to clients whose endpoint
        // is https.
        zpiIntegrationConfiguration.setSslSocketFactory(new CustomSSLSocketFactory(sslConfiguration));
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception 
    {
        Class<? extends ZPIForward> forwardClass;
        boolean ret = false;
        
        // Responses are routed by the response action, while handleRq routes by the request
        // action, using the same table.
        String soapAction = trans.getAction().getRspAction(); // Get the SOAP Action
        
        forwardClass = FORWARD_HASHTABLE.get(soapAction); // Make sure we can forward that
        // Without a mapping, nothing is forwarded and false is returned.
        if (forwardClass != null) ret = forwardClass.newInstance().forward(trans, zpiIntegrationConfiguration); // Forward response
        
        return ret;
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception 
    {
        Class<? extends ZPIForward> forwardClass;
        boolean ret = false;
        
        String soapAction = trans.getAction().getRqAction(); // Get the SOAP Action
        
        forwardClass = FORWARD_HASHTABLE.get(soapAction); // Make sure we can forward that
        // Same routing as handleRsp, with a new forwarder for each request.
        if (forwardClass != null) ret = forwardClass.newInstance().forward(trans, zpiIntegrationConfiguration); // Forward request
        
        return ret;
    }
}
