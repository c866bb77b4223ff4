package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Person;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Simple forwarding handler
 */
public abstract class ZPIForward {

	// config entry keys
	private static final String CFG_KEY_PDQ_SUPPLIER_ENDPOINT = "pdsEndpoint";
	/**
	 * Remote PIX manager endpoint; prepareClient uses it for any client that is not a
	 * PdqV3Consumer when local is false.
	 */
	private static final String CFG_KEY_PIX_MANAGER_ENDPOINT = "pixEndpoint";

	/**
	 * Local counterparts of the endpoint keys, chosen when prepareClient gets local set to true.
	 */
	private static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_ENDPOINT = "localPdsEndpoint";
	private static final String CFG_KEY_LOCAL_PIX_MANAGER_ENDPOINT = "localPixEndpoint";
	
	/**
	 * Match algorithm names are only exposed through getters; prepareClient does not apply them.
	 */
	private static final String CFG_KEY_PDQ_SUPPLIER_MATCH_ALGORITHM = "pdsMatchAlgorithm";
	private static final String CFG_KEY_LOCAL_PDQ_SUPPLIER_MATCH_ALGORITHM = "localPdsMatchAlgorithm";

	/**
	 * SSL keys read only when the chosen endpoint starts with https.
	 */
	private static final String CFG_KEY_SSL_PROTOCOL = "sslProtocol";
	private static final String CFG_KEY_KEYSTORE_PATH = "keystorePath";
	private static final String CFG_KEY_KEYSTORE_PASSWORD = "keystorePassword";
	private static final String CFG_KEY_TRUSTSTORE_PATH = "trustorePath";
	private static final String CFG_KEY_TRUSTSTORE_PASSWORD = "trustorePassword";
	private static final String CFG_KEY_CIPHERSUITES = "ciphersuites";

	private static final String CFG_KEY_CONNECTION_TIMEOUT = "connectionTimeout";

	/**
	 * Read by isNoQueryAdaptationEnabled; any value other than a case-insensitive true counts as
	 * disabled.
	 */
	private static final String CFG_KEY_NO_QUERY_ADAPTATION = "noQueryAdaptationEnabled";

	/**
	 * Header id keys; each holds an OID that becomes an identifier root with no extension.
	 */
	private static final String CFG_KEY_SENDER_DEVICE_OID = "senderDeviceOID";
	private static final String CFG_KEY_SENDER_ORG_OID = "senderOrgOID";
	private static final String CFG_KEY_RECEIVER_DEVICE_OID = "receiverDeviceOID";
	private static final String CFG_KEY_RECEIVER_ORG_OID = "receiverOrgOID";
	private static final String CFG_KEY_REGIONAL_DOMAIN = "regionalDomain";
	private static final String CFG_KEY_COMMUNITY_DOMAIN = "communityDomain";
	private static final String CFG_KEY_ORGANIZATION_NAME = "organizationName";
	private static final String CFG_KEY_SSN_DOMAIN = "SSNDomain";
	private static final String CFG_KEY_DOMAIN_OF_INTEREST = "domainOfInterest";
	private static final String CFG_KEY_NOTIFICATION_DOMAINS = "notificationDomains";

	/**
	 * Id and domain of the fixed patient that getMergeKnownPatient builds.
	 */
	private static final String CFG_KEY_MERGE_KNOWN_PATIENT_ID = "mergeKnownPatientId";
	private static final String CFG_KEY_MERGE_KNOWN_PATIENT_DOMAIN = "mergeKnownPatientDomain";

	/**
	 * Shortcut for a remote (non-local) client.
	 */
	protected void prepareClient( V3Client client, ProxyTransaction trans ) throws Exception {
		prepareClient( client, trans, false );
	}

	/**
	 * The endpoint is taken from the handler of the transaction, not from the transaction's own
	 * endpoint. A PdqV3Consumer gets a PDQ key and any other V3Client gets a PIX key.
	 */
	protected void prepareClient( V3Client client, ProxyTransaction trans, boolean local ) throws Exception {

		String endpoint = null;
		if( client instanceof PdqV3Consumer )
			endpoint = local
					? trans.getActualHandler().getCfgValueStr( CFG_KEY_LOCAL_PDQ_SUPPLIER_ENDPOINT )
					: trans.getActualHandler().getCfgValueStr( CFG_KEY_PDQ_SUPPLIER_ENDPOINT );
		else
			endpoint = local
					? trans.getActualHandler().getCfgValueStr( CFG_KEY_LOCAL_PIX_MANAGER_ENDPOINT )
					: trans.getActualHandler().getCfgValueStr( CFG_KEY_PIX_MANAGER_ENDPOINT );
		client.setEndpoint( new URL( endpoint ) );
		// The check is case-sensitive and prefix-only, so an uppercase HTTPS endpoint gets no SSL
		// configuration.
		if( endpoint.startsWith( "https" ) )
			client.setSSLConfiguration( createSSLConfiguration( trans.getActualHandler() ) );

		// A missing or non-numeric value leaves -1, and only positive values are applied: "30000"
		// sets a timeout, while "0" or "abc" leave the client default.
		int timeout = -1;
		try {
			timeout = Integer.parseInt( trans.getActualHandler().getCfgValueStr( CFG_KEY_CONNECTION_TIMEOUT ) );
		}
		catch( Exception e ) {
			// EMPTY
		}
		if( timeout > 0 )
			client.setConnectionTimeout( timeout );

		// The log label combines origin and kind, for example LOCAL PDQ or ZPI PIX, so the SOAP
		// traffic of each client can be told apart in the transaction log.
		client.setSoapHandler( new ZPISoapLogger( trans.log(), ( local ? "LOCAL" : "ZPI" ) + " " + ( client instanceof PdqV3Consumer ? "PDQ" : "PIX" ) ) );
		setMessageHeader( client, trans.getActualHandler(), local );

	}

	/**
	 * For a local call the same sender identifier object is also used as receiver, addressing the
	 * proxy's own system. Remote calls take separate receiver ids from configuration. An unset
	 * entry leaves that header field unset.
	 */
	protected void setMessageHeader( V3Client client, ProxyBaseInjectionHandler handler, boolean localCall ) {

		// Sender Device
		String senderDevice = handler.getCfgValueStr( CFG_KEY_SENDER_DEVICE_OID );
		if( senderDevice != null ) {
			II id = IdentifierCreator.createIdentifier( senderDevice, null );
			client.setSenderDevice( id );
			if( localCall )
				client.setReceiverDevice( id );
		}

		// Sender Organization
		String senderOrganization = handler.getCfgValueStr( CFG_KEY_SENDER_ORG_OID );
		if( senderOrganization != null ) {
			II id = IdentifierCreator.createIdentifier( senderOrganization, null );
			client.setSenderOrganization( id );
			if( localCall )
				client.setReceiverOrganization( id );
		}

		if( !localCall ) {
			// Receiver Device
			String receiverDevice = handler.getCfgValueStr( CFG_KEY_RECEIVER_DEVICE_OID );
			if( receiverDevice != null )
				client.setReceiverDevice( IdentifierCreator.createIdentifier( receiverDevice, null ) );

			// Receiver Organization
			String receiverOrganization = handler.getCfgValueStr( CFG_KEY_RECEIVER_ORG_OID );
			if( receiverOrganization != null )
				client.setReceiverOrganization( IdentifierCreator.createIdentifier( receiverOrganization, null ) );
		}

	}

	/**
	 * The protocol falls back to the system-wide SSL protocol when the handler sets none. Key and
	 * trust stores are read whole from disk, and an unreadable path throws IOException out of
	 * prepareClient.
	 */
	private SSLConfiguration createSSLConfiguration( ProxyBaseInjectionHandler handler ) throws IOException {

		SSLConfiguration ret = new SSLConfiguration();

		// Protocol
		ret.setProtocol( handler.getCfgValueStr( CFG_KEY_SSL_PROTOCOL, SSysCfgImpl.instance().getSSLProtocol() ) );

		// KeyStore
		String keyStorePath = handler.getCfgValueStr( CFG_KEY_KEYSTORE_PATH );
		if( keyStorePath != null ) {
			ret.setPrivateCertificate( Files.readAllBytes( Paths.get( keyStorePath ) ) );
			ret.setPrivateCertificatePassword( handler.getCfgValueStr( CFG_KEY_KEYSTORE_PASSWORD ) );
		}

		// TrustStore
		String trustStorePath = handler.getCfgValueStr( CFG_KEY_TRUSTSTORE_PATH );
		if( trustStorePath != null ) {
			ret.setTrustedCertificate( Files.readAllBytes( Paths.get( trustStorePath ) ) );
			ret.setTrustedCertificatePassword( handler.getCfgValueStr( CFG_KEY_TRUSTSTORE_PASSWORD ) );
		}

		// Ciphersuites
		String cipherSuites = handler.getCfgValueStr( CFG_KEY_CIPHERSUITES );
		// Split on commas as written, so "A, B" yields "A" and " B".
		if( cipherSuites != null )
			ret.setCiphersuites( cipherSuites.split( "," ) );

		return ret;

	}

	/**
	 * Null when the entry is unset; otherwise a fixed-size list, so callers cannot add or remove
	 * items.
	 */
	protected List<String> getNotificationDomains( ProxyBaseInjectionHandler handler ) {
		List<String> ret = null;
		String domainsValue = handler.getCfgValueStr( CFG_KEY_NOTIFICATION_DOMAINS );
		if( domainsValue != null )
			ret = Arrays.asList( domainsValue.split( "," ) );
		return ret;
	}

	protected String getRegionalDomain( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_REGIONAL_DOMAIN );
	}
	
	protected String getPDSMatchAlgorithm( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_PDQ_SUPPLIER_MATCH_ALGORITHM );
	}
	
	protected String getLocalPDSMatchAlgorithm( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_LOCAL_PDQ_SUPPLIER_MATCH_ALGORITHM );
	}

	protected String getSSNDomain( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_SSN_DOMAIN );
	}

	protected String getCommunityDomain( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_COMMUNITY_DOMAIN );
	}

	protected String getDomainOfInterest( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_DOMAIN_OF_INTEREST );
	}

	/**
	 * parseBoolean returns false for null rather than throwing, so a missing entry means disabled.
	 */
	protected boolean isNoQueryAdaptationEnabled( ProxyBaseInjectionHandler handler ) {
		boolean ret = false;
		try {
			ret = Boolean.parseBoolean( handler.getCfgValueStr( CFG_KEY_NO_QUERY_ADAPTATION ) );
		}
		catch( Exception e ) {
			// EMPTY
		}
		return ret;
	}

	protected String getReceiverDeviceOID( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_RECEIVER_DEVICE_OID );
	}

	protected String getOrganizationName( ProxyBaseInjectionHandler handler ) {
		return handler.getCfgValueStr( CFG_KEY_ORGANIZATION_NAME );
	}

	/**
	 * Builds a duplicates-resolved patient from the configured id and domain, with one empty name
	 * and a provider organization carrying a null identifier created from "NA". A new patient is
	 * built on each call.
	 */
	protected PRPAMT201303UV02Patient getMergeKnownPatient( ProxyBaseInjectionHandler handler ) throws InvalidFieldException {
		DuplicatesResolvedPatientCreator creator = new DuplicatesResolvedPatientCreator();
		// Patient ID
		creator.addPatientId( handler.getCfgValueStr( CFG_KEY_MERGE_KNOWN_PATIENT_ID ), handler.getCfgValueStr( CFG_KEY_MERGE_KNOWN_PATIENT_DOMAIN ), null );
		// Name
		((PRPAMT201303UV02Person) ( (PRPAMT201303UV02Patient) creator.getPatient() ).getPatientPerson().getValue()).getName().add( new PN() );
		// Provider Organization
        creator.addProviderOrganization( BasicCreator.createNullID( "NA" ), null, null );
		return (PRPAMT201303UV02Patient) creator.getPatient();
	}

	/**
	 * Bytes are turned into text with the platform default charset. The result is null when either
	 * argument is null.
	 */
	public String toString( Object obj, Marshaller marshaller ) throws JAXBException {
		String ret = null;

		if( obj != null && marshaller != null ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			marshaller.marshal( obj, baos );
			ret = new String( baos.toByteArray() );
		}

		return ret;
	}

	/**
	 * Marshals into a new empty DOM document, the form ProxyUtil.createSoapRq takes; null when
	 * either argument is null.
	 */
	public static Document toDocument( Object obj, Marshaller marshaller ) throws Exception {

		Document ret = null;

		if( obj != null && marshaller != null ) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			ret = db.newDocument();
			marshaller.marshal( obj, ret );
		}

		return ret;

	}

	/**
	 * Only ids whose root equals domain count. With several matches, errorIfManyFound throws,
	 * otherwise the first is used. If that first match has a null extension, the result is null
	 * even when later matches have one. With errorIfNotFound that null becomes an exception.
	 */
	public static II extractId( List<? extends II> ids, String domain, String label, boolean errorIfNotFound, boolean errorIfManyFound ) throws Exception {
		II ret = null;
		if( ids != null && domain != null ) {
			List<II> foundIds = ids.stream().filter( ii -> domain.equals( ii.getRoot() ) ).collect( Collectors.toList() );
			if( foundIds != null && foundIds.size() > 0 ) {
				if( errorIfManyFound && foundIds.size() > 1 )
					throw new Exception( "The Patient Has More Than ONE " + label + "!" );
				if( foundIds.get( 0 ).getExtension() != null )
					ret = foundIds.get( 0 );
			}
		}
		if( errorIfNotFound && ret == null )
			throw new Exception( "The Patient Has NO " + label + "!" );
		return ret;
	}

	/**
	 * Formats as extension^^^name&root&ISO, with empty strings for a missing name or root. For
	 * example, extension 123 with root 1.2 and no name gives 123^^^&1.2&ISO. A null identifier
	 * gives null, which callers then log as the word null.
	 */
	public static String toHL7Format( II identifier ) {
		String ret = null;
		if( identifier != null ) {
			StringBuilder builder = new StringBuilder();
			builder.append( identifier.getExtension() );
			builder.append( "^^^" );
			builder.append( identifier.getAssigningAuthorityName() != null ? identifier.getAssigningAuthorityName() : "" );
			builder.append( "&" );
			builder.append( identifier.getRoot() != null ? identifier.getRoot() : "" );
			builder.append( "&ISO" );
			ret = builder.toString();
		}
		return ret;
	}

	/**
	 * Implemented by each concrete forwarding handler; it gets the whole proxy transaction and can
	 * use the client setup helpers above.
	 */
	public abstract boolean forward( ProxyTransaction trans ) throws Exception;

}
