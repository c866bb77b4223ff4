/*
 * Shared base for forwarders that pass HL7 v3 patient messages on to a remote or local endpoint.
 * Subclasses implement forward. The static helpers build each V3Client for them: createClient
 * instantiates it, and prepareClient picks the endpoint by client type and the local flag, then
 * adds SSL, timeout, logging, an optional SAML assertion and the device and organization header
 * ids. The logging hook indexes message ids and patient ids into the transaction log through
 * indexIds and then indexPatientIds, which maps configured domain roots to CX type codes. process
 * decides whether an integration exception is rethrown or only logged.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.datatype.transformer.IITransformer;
import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.extractor.SoapExtractor;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Person;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.StringValue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public abstract class ZPIForward
{
    /**
     * Keys looked up in the handler configuration map; ZPIHandler.init reads its settings under
     * these names.
     */
    public static final String CFG_KEY_PDQ_SUPPLIER_ENDPOINT = "pdsEndpoint";
    public static final String CFG_KEY_PIX_MANAGER_ENDPOINT = "pixEndpoint";
    public static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_ENDPOINT = "localPdsEndpoint";
    public static final String CFG_KEY_LOCAL_PIX_MANAGER_ENDPOINT = "localPixEndpoint";
    public static final String CFG_KEY_XDS_SERVICE_ENDPOINT = "xdsServiceEndpoint";
    public static final String CFG_KEY_KBS_SERVICE_ENDPOINT = "kbsServiceEndpoint";
    public static final String CFG_KEY_FQ_THREAD_GROUP = "fqThreadGroup";
    public static final String CFG_KEY_PDQ_SUPPLIER_MATCH_ALGORITHM = "pdsMatchAlgorithm";
    public static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_MATCH_ALGORITHM = "localPdsMatchAlgorithm";
    public static final String CFG_KEY_ZPI_MATCH_ALGORITHM = "zpiMatchAlgorithm";
    public static final String CFG_KEY_NO_LOCAL_QUERY_FORWARD = "noLocalQueryForward";
    public static final String CFG_KEY_SSN_VALIDATION_ENABLED = "ssnValidationEnabled";
    public static final String CFG_KEY_OUTGOING_ZPI_XML_VALIDATION_ENABLED = "outgoingZPIXMLValidationEnabled";
    public static final String CFG_KEY_ATTACH_SAML_ASSERTION_ENABLED = "attachSamlAssertionEnabled";
    public static final String CFG_KEY_SSL_PROTOCOL = "sslProtocol";
    public static final String CFG_KEY_KEYSTORE_PATH = "keystorePath";
    public static final String CFG_KEY_KEYSTORE_PASSWORD = "keystorePassword";
    public static final String CFG_KEY_TRUSTSTORE_PATH = "trustorePath";
    public static final String CFG_KEY_TRUSTSTORE_PASSWORD = "trustorePassword";
    public static final String CFG_KEY_CIPHERSUITES = "ciphersuites";
    public static final String CFG_KEY_CONNECTION_TIMEOUT = "connectionTimeout";
    public static final String CFG_KEY_NO_QUERY_ADAPTATION = "noQueryAdaptationEnabled";
    public static final String CFG_KEY_SENDER_DEVICE_OID = "senderDeviceOID";
    public static final String CFG_KEY_SENDER_ORG_OID = "senderOrgOID";
    public static final String CFG_KEY_RECEIVER_DEVICE_OID = "receiverDeviceOID";
    public static final String CFG_KEY_RECEIVER_ORG_OID = "receiverOrgOID";
    public static final String CFG_KEY_REGIONAL_DOMAIN = "regionalDomain";
    public static final String CFG_KEY_COMMUNITY_DOMAIN = "communityDomain";
    public static final String CFG_KEY_ORGANIZATION_NAME = "organizationName";
    public static final String CFG_KEY_SSN_DOMAIN = "SSNDomain";
    public static final String CFG_KEY_DOMAIN_OF_INTEREST = "domainOfInterest";
    public static final String CFG_KEY_NOTIFICATION_DOMAINS = "notificationDomains";
    public static final String CFG_KEY_SOURCE_DOMAINS = "sourceDomains";
    public static final String CFG_KEY_GLOBAL_PATIENT_DOMAIN = "globalPatientDomain";
    public static final String CFG_KEY_ZPI_DOMAIN = "zpiDomain";
    public static final String CFG_KEY_MERGE_KNOWN_PATIENT_ID = "mergeKnownPatientId";
    public static final String CFG_KEY_MERGE_KNOWN_PATIENT_DOMAIN = "mergeKnownPatientDomain";
    public static final String CFG_KEY_MERGE_MESSAGE_FOR_DELETE = "mergeMessageForDelete";
    public static final String CFG_KEY_HASH_CPID = "hashCPID";
    public static final String CFG_KEY_ENCRYPT_CPID = "encryptCPID";
    public static final String CFG_KEY_CPID_ENCRYPTION_KEY = "CPIDEncryptionKey";
    
    /**
     * Needs a public no-argument constructor on clazz, and any instantiation failure is wrapped in
     * a RuntimeException. The caller's loggingContext is passed straight to the private
     * prepareClient, so the "LOCAL"/"ZPI" default is not applied.
     */
    public static <T extends V3Client> T createClient (Class<T> clazz, ZPIIntegrationConfiguration configuration, ProxyTransaction logger, boolean local, String loggingContext)
    {
        T ret = null;
        
        try
        {
            ret = clazz.newInstance();
        }
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
        
        prepareClient(ret, configuration, logger, local, loggingContext);
        
        return ret;
    }
    
    /**
     * Same as the static variant, but the logging context is derived from local ("LOCAL" or "ZPI")
     * by the four-argument prepareClient.
     */
    protected <T extends V3Client> T createClient (Class<T> clazz, ZPIIntegrationConfiguration configuration, ProxyTransaction logger, boolean local)
    {
        T ret = null;
        
        try
        {
            ret = clazz.newInstance();
        }
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
        
        prepareClient(ret, configuration, logger, local);
        
        return ret;
    }
    
    /**
     * Treats the client as remote, so it gets the ZPI endpoints, the "ZPI" logging context and the
     * configured receiver OIDs.
     */
    protected void prepareClient (V3Client client, ZPIIntegrationConfiguration configuration, ProxyTransaction logger)
    {
        prepareClient(client, configuration, logger, false);
    }
    
    public static void prepareClient (V3Client client, ZPIIntegrationConfiguration configuration, ProxyTransaction logger, boolean local)
    {
        prepareClient(client, configuration, logger, local, (local)? "LOCAL" : "ZPI");
    }
    
    /**
     * The endpoint must be set first because the https check reads it back. PdqV3Consumer clients
     * get the PDS endpoint and every other client type gets the PIX endpoint, each in its local or
     * remote variant. The header is set last and depends only on the configuration and the local
     * flag.
     */
    private static void prepareClient (V3Client client, ZPIIntegrationConfiguration configuration, ProxyTransaction trans, boolean local, String loggingContext)
    {
        if (client instanceof PdqV3Consumer)
        {
            client.setEndpoint((local)? configuration.getLocalPdsEndpoint() : configuration.getPdsEndpoint());
        }
        else
        {
            client.setEndpoint((local)? configuration.getLocalPixEndpoint() : configuration.getPixEndpoint());
        }
        if (client.getEndpoint().toString().toLowerCase().startsWith("https")) client.setSslSocketFactory(configuration.getSslSocketFactory());
        // A value of zero or less, such as the -1 default in ZPIHandler, leaves the client's own
        // timeout untouched.
        if (configuration.getConnectionTimeout() > 0) client.setConnectionTimeout(configuration.getConnectionTimeout());
        setClientLogging(client, trans, configuration, loggingContext);
        // Only remote calls carry an assertion, and only when the option is enabled and
        // getAssertionsFor(null) returns at least one; the first one is attached.
        if (!local && configuration.isAttachSamlAssertionEnabled() && trans.getAssertionsFor(null) != null && trans.getAssertionsFor(null).length > 0) 
        {
            client.setAssertion(trans.getAssertionsFor(null)[0]);
        }
        
        setMessageHeader(client, trans, configuration, local);
    }
    
    /**
     * For local calls the sender OIDs double as receiver OIDs, so the message is addressed to the
     * same device and organization that sends it. Remote calls use the configured receiver OIDs
     * instead. Any OID that is null leaves its header field as the client already had it.
     */
    private static void setMessageHeader (V3Client client, ProxyTransaction trans, ZPIIntegrationConfiguration configuration, boolean localCall)
    {
        II id;
        
        if (configuration.getSenderDeviceOID() != null) 
        {
            id = IdentifierCreator.createIdentifier(configuration.getSenderDeviceOID(), null);
            client.setSenderDevice(id);
            if (localCall) client.setReceiverDevice(id);
        }
        
        if (configuration.getSenderOrgOID() != null) 
        {
            id = IdentifierCreator.createIdentifier(configuration.getSenderOrgOID(), null);
            client.setSenderOrganization(id);
            if (localCall) client.setReceiverOrganization(id);
        }

        if (!localCall)
        {
            if (configuration.getReceiverDeviceOID() != null) client.setReceiverDevice(IdentifierCreator.createIdentifier(configuration.getReceiverDeviceOID(), null));
            if (configuration.getReceiverOrgOID() != null) client.setReceiverOrganization(IdentifierCreator.createIdentifier(configuration.getReceiverOrgOID(), null));
        }
    }
    
    /**
     * Does nothing unless the client, transaction, its log and the configuration are all present.
     * The handler's built-in id indexing is switched off, and indexing runs in the consumer
     * instead, on the SOAP message passed as its first argument. A SOAPException there is rethrown
     * as a RuntimeException, so it leaves the consumer unchecked.
     */
    public static void setClientLogging (V3Client client, ProxyTransaction trans, ZPIIntegrationConfiguration configuration, String loggingContext)
    {
        if (client != null && trans != null && trans.log() != null && configuration != null)
        {
            client.getSoapLoggingHandler().setLogger(trans.log());
            client.getSoapLoggingHandler().setLoggingContext(loggingContext);
            client.getSoapLoggingHandler().setIndexIds(false);
            client.getSoapLoggingHandler().setLoggingConsumer((x, y) ->
            {
                try 
                {
                    indexIds(trans.log().stl(), x, configuration);
                }
                catch (SOAPException e) 
                {
                    throw new RuntimeException("Unable to index Identifiers", e);
                }
            });
        }
    }
    
    /**
     * Every message id in the SOAP body becomes an index id. Patient grouped ids and donor ids are
     * then merged into one list. A null grouped list is replaced by an empty one so that the donor
     * ids can still be appended and indexed.
     */
    protected static void indexIds (STL stl, SOAPMessage sm, ZPIIntegrationConfiguration configuration) throws SOAPException
    {
        List<II> patienGroupedtIds;
        List<String> messageIds;
        
        messageIds = SoapExtractor.extractMessageIds(sm.getSOAPBody());
        for (String id : messageIds) stl.addIndexIDs(id);
        
        patienGroupedtIds = SoapExtractor.extractPatientGroupedIds(sm.getSOAPBody());
        if (patienGroupedtIds == null) patienGroupedtIds = new ArrayList<>();
        List<II> donorIds = SoapExtractor.extractDonorIds(sm.getSOAPBody());
        
        if (donorIds != null)
        {
            patienGroupedtIds.addAll(donorIds);
        }
        
        indexPatientIds(stl, patienGroupedtIds, configuration);
    }
    
    /**
     * An id is indexed only if its root is a configured domain, and it is written in CX format
     * with that domain's type code. For example, an id whose root equals the SSN domain is added
     * with type "SS", and an id with an unknown root is skipped. Ids whose extension is
     * "DO_NOT_CHANGE_THIS_ID", in any case, are also skipped. A null or empty list, a null log or
     * a null configuration adds nothing.
     */
    protected static void indexPatientIds (STL stl, List<II> ids, ZPIIntegrationConfiguration configuration)
    {
        final Hashtable<String, String> domainTypeMapping;
        
        if (ids != null && ids.size() > 0 && stl != null && configuration != null)
        {
            domainTypeMapping = getDomainTypeMapping(configuration);
            
            ids.stream().forEach(z ->
            {
                if (z != null && stl != null && !"DO_NOT_CHANGE_THIS_ID".equalsIgnoreCase(z.getExtension()) && domainTypeMapping.get(z.getRoot()) != null) stl.addPatID(IITransformer.toCXFormat(z, domainTypeMapping.get(z.getRoot())));
            });
        }
    }

    /**
     * The boolean returned here is what ZPIHandler.handleRq and handleRsp return for a matching
     * SOAP action.
     */
    public abstract boolean forward (ProxyTransaction trans, ZPIIntegrationConfiguration configuration) throws Exception;
    
    /**
     * Builds a placeholder patient from the configured merge-known id and domain, one empty name
     * and a provider organization whose id is a null id created with code "NA". The cast chain
     * assumes the creator's patient is a PRPAMT201303UV02Patient whose patientPerson value is a
     * PRPAMT201303UV02Person.
     */
    public static PRPAMT201303UV02Patient getMergeKnownPatient (ZPIIntegrationConfiguration configuration) throws InvalidFieldException
    {
        DuplicatesResolvedPatientCreator creator;
        
        creator = new DuplicatesResolvedPatientCreator();
        creator.addPatientId(configuration.getMergeKnownPatientId(), configuration.getMergeKnownPatientDomain(), null);
        ((PRPAMT201303UV02Person) ((PRPAMT201303UV02Patient) creator.getPatient()).getPatientPerson().getValue()).getName().add(new PN());
        creator.addProviderOrganization(BasicCreator.createNullID("NA"), null, null);
        
        return ((PRPAMT201303UV02Patient) creator.getPatient());
    }
    
    /**
     * Returns null if either argument is null. Otherwise the marshalled bytes are decoded with the
     * platform default charset, since new String(byte[]) names no charset.
     */
    public String toString (Object obj, Marshaller marshaller) throws JAXBException
    {
        String ret = null;
        ByteArrayOutputStream baos;
        
        if (obj != null && marshaller != null)
        {
            baos = new ByteArrayOutputStream();
            marshaller.marshal(obj, baos);
            ret = new String(baos.toByteArray());
        }
        
        return ret;
    }
    
    // Return the first II matching the given domain, if it has an extension
    public static II extractId (List<? extends II> ids, String domain, String label, boolean errorIfNotFound, boolean errorIfManyFound)  throws Exception
    {
        II ret = null;
        
        // Example: if two ids carry the domain and errorIfManyFound is false, the first is
        // returned when it has an extension. If that first id lacks an extension, the result is
        // null even when the second has one, and errorIfNotFound then turns this into an
        // exception. A null list or domain is handled the same way as no match.
        if (ids != null && domain != null) 
        {
            // Filter list of IIs based on the domain
            List<II> foundIds = ids.stream().filter(ii -> domain.equals(ii.getRoot())).collect(Collectors.toList());
            
            // If II found
            if (foundIds != null && foundIds.size() > 0) 
            {
                // If we have more than one and thats not allowed
                if (errorIfManyFound && foundIds.size() > 1) throw new Exception("The Patient Has More Than ONE " + label + "!");
                // If the first id found has an extension
                if (foundIds.get(0).getExtension() != null) ret = foundIds.get(0);
            }
        }
        
        // throw an exception if we need an id but could not find it
        if (errorIfNotFound && ret == null) throw new Exception("The Patient Has NO " + label + "!");

        return ret;
    }
    
    /**
     * Passing a null type code produces the CX form with no identifier type.
     */
    public static String toHL7Format (II identifier)
    {
        return IITransformer.toCXFormat(identifier, null);
    }

    /**
     * Later puts overwrite earlier ones, so if one domain is configured both as regional and as
     * ZPI domain, it maps to "NPI". Each source domain maps to "PI". Unset domains are simply
     * absent, and ids in those domains are not indexed.
     */
    private static Hashtable<String, String> getDomainTypeMapping (ZPIIntegrationConfiguration configuration)
    {
        Hashtable<String, String> ret;

        ret = new Hashtable<String, String>();

        if (configuration.getRegionalDomain() != null) ret.put(configuration.getRegionalDomain(), "REG");
        if (configuration.getSSNDomain() != null) ret.put(configuration.getSSNDomain(), "SS");
        if (configuration.getCommunityDomain() != null) ret.put(configuration.getCommunityDomain(), "PT");
        if (configuration.getSourceDomains() != null) configuration.getSourceDomains().forEach(x -> ret.put(x, "PI"));
        if (configuration.getGlobalPatientDomain() != null) ret.put(configuration.getGlobalPatientDomain(), "NI");
        if (configuration.getZpiDomain() != null) ret.put(configuration.getZpiDomain(), "NPI");

        return ret;
    }

    /**
     * A null exception is a no-op. The exception is always logged first, and a
     * ZPIIntegrationException cause also has its code recorded and is logged at its own level. If
     * the STLShouldLog built for ERROR accepts the exception's level, the exception is rethrown
     * unchanged. Otherwise its error callback is suppressed and its code is logged. The method
     * then returns normally, unless the exception is blocking, in which case a
     * ZPIBlockingException with the same message is thrown.
     */
    protected static void process(ZPIIntegrationException e, STL stl) throws Exception
    {
        STLShouldLog errorShouldLog;

        if (e == null) return;
        else
        {
            stl.log(e.getInfo().getLevel(), "processing SExceptionInfoZPISync :" + e.toString());

            if (e.getCause() instanceof ZPIIntegrationException)
            {
                stl.addValue(new StringValue(STLTag.TAG_ERROR_CODE, ((ZPIIntegrationException)e.getCause()).getInfo().getCode()));
                stl.log(((ZPIIntegrationException)e.getCause()).getInfo().getLevel(), (ZPIIntegrationException) e.getCause());
            }

            errorShouldLog = new STLShouldLog(STLLevel.ERROR);

            if (errorShouldLog.shouldLog(e.getInfo().getLevel()))
            {
                throw e;
            }
            else
            {
                e.suppressErrorCallBack(true);
                stl.addValue(new StringValue(STLTag.TAG_ERROR_CODE, e.getInfo().getCode()));
                stl.log(e.getInfo().getLevel(), e);
                if (e.isBlocking()) throw new ZPIBlockingException(e.getMessage());
            }
        }
    }
}
