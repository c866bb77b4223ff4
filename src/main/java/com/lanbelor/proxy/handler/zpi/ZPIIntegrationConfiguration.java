/*
 * Holds the settings of the ZPI integration as a plain mutable bean: remote and local service
 * endpoints, match algorithm names, feature flags, sender and receiver OIDs, patient identifier
 * domains, and options for hashing or encrypting the CPid. Each value is written by its setter and
 * read back unchanged by its getter, with no validation, conversion or copying in between. Fields
 * left unset keep Java defaults: object fields read null, the timeout reads 0 and most flags read
 * false. mergeMessageForDelete is the one flag that starts true.
 */
package com.lanbelor.proxy.handler.zpi;

import java.net.URL;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Bean containing ZPI related configuration parameters.
 */
public class ZPIIntegrationConfiguration{

	/**
	 * Each endpoint URL stays null until its setter is called, and the bean never checks that a
	 * URL is present.
	 */
	private URL pdsEndpoint;
	private URL pixEndpoint;
	private URL localPdsEndpoint;
	private URL localPixEndpoint;
	private URL xdsServiceEndpoint;
	private URL kbsServiceEndpoint;
	/**
	 * Match algorithm names are kept as free strings, and no set of allowed values is enforced
	 * here.
	 */
	private String zpiMatchAlgorithm;
	private String pdsMatchAlgorithm;
	private String localPdsMatchAlgorithm;
	/**
	 * Like every boolean here without an initializer, this flag and the other enabled flags below
	 * read false until their setters run.
	 */
	private boolean noQueryAdaptationEnabled;
	/**
	 * Reads 0 if it is never set.
	 */
	private int connectionTimeout;
	private boolean noLocalQueryForwardEnabled;
	private boolean ssnValidationEnabled;
	private boolean outgoingZPIXmlValidationEnabled;
	private boolean attachSamlAssertionEnabled;
	/**
	 * Null until set, since the bean never creates a socket factory on its own.
	 */
	private SSLSocketFactory sslSocketFactory;
	/**
	 * The OIDs and domain names below are plain strings, and no format check is made on them here.
	 */
	private String senderDeviceOID;
	private String senderOrgOID;
	private String receiverDeviceOID;
	private String receiverOrgOID;
	private String regionalDomain;
	private String communityDomain;
	private String organizationName;
	/**
	 * This field is capitalized, unlike the others, which is why setSSNDomain can assign it
	 * without this.
	 */
	private String SSNDomain;
	private String domainOfInterest;
	private String globalPatientDomain;
	private String zpiDomain;
	/**
	 * Both lists hold the very reference passed to the setter, so later changes to that list show
	 * through the getter, and a null argument stays null.
	 */
	private List<String> notificationDomains;
	private List<String> sourceDomains;
	private String mergeKnownPatientId;
	private String mergeKnownPatientDomain;
	/**
	 * This is the only flag initialized to true, so it stays on unless
	 * setMergeMessageForDelete(false) is called.
	 */
	private boolean mergeMessageForDelete = true;
	private String fqThreadGroup;
	/**
	 * The explicit false matches the Java default, so CPid hashing and CPid encryption are each
	 * off until enabled.
	 */
	private boolean hashCPid = false;
	private boolean encryptCPid = false;
	/**
	 * Null until set. Setting encryptCPid to true does not supply a key by itself, and the two
	 * setters are not checked against each other.
	 */
	private String encryptionKey = null;
	
	public URL getPdsEndpoint() {
		return pdsEndpoint;
	}
	
	public void setPdsEndpoint(URL pdsEndpoint) {
		this.pdsEndpoint = pdsEndpoint;
	}
	
	public URL getPixEndpoint() {
		return pixEndpoint;
	}
	
	public void setPixEndpoint(URL pixEndpoint) {
		this.pixEndpoint = pixEndpoint;
	}

	public URL getLocalPdsEndpoint() {
		return localPdsEndpoint;
	}
	
	public void setLocalPdsEndpoint(URL localPdsEndpoint) {
		this.localPdsEndpoint = localPdsEndpoint;
	}
	
	public URL getLocalPixEndpoint() {
		return localPixEndpoint;
	}
	
	public void setLocalPixEndpoint(URL localPixEndpoint) {
		this.localPixEndpoint = localPixEndpoint;
	}

	public URL getXdsServiceEndpoint() {
		return xdsServiceEndpoint;
	}
	
	public void setXdsServiceEndpoint(URL xdsServiceEndpoint) {
		this.xdsServiceEndpoint = xdsServiceEndpoint;
	}

	public URL getKbsServiceEndpoint() {
		return kbsServiceEndpoint;
	}
	
	public void setKbsServiceEndpoint(URL kbsServiceEndpoint) {
		this.kbsServiceEndpoint = kbsServiceEndpoint;
	}
	
	public String getZpiMatchAlgorithm() {
		return zpiMatchAlgorithm;
	}
	
	public void setZpiMatchAlgorithm(String zpiMatchAlgorithm) {
		this.zpiMatchAlgorithm = zpiMatchAlgorithm;
	}
	
	public String getPdsMatchAlgorithm() {
		return pdsMatchAlgorithm;
	}
	
	public void setPdsMatchAlgorithm(String pdsMatchAlgorithm) {
		this.pdsMatchAlgorithm = pdsMatchAlgorithm;
	}
	
	public String getLocalPdsMatchAlgorithm() {
		return localPdsMatchAlgorithm;
	}
	public void setLocalPdsMatchAlgorithm(String localPdsMatchAlgorithm) {
		this.localPdsMatchAlgorithm = localPdsMatchAlgorithm;
	}
	
	public boolean isNoQueryAdaptationEnabled() {
		return noQueryAdaptationEnabled;
	}
	
	public void setNoQueryAdaptationEnabled(boolean noQueryAdaptationEnabled) {
		this.noQueryAdaptationEnabled = noQueryAdaptationEnabled;
	}
	
	public boolean isNoLocalQueryForwardEnabled() {
		return noLocalQueryForwardEnabled;
	}
	
	public void setNoLocalQueryForwardEnabled(boolean noLocalQueryForwardEnabled) {
		this.noLocalQueryForwardEnabled = noLocalQueryForwardEnabled;
	}
	
	public boolean isOutgoingZPIXmlValidationEnabled() {
		return outgoingZPIXmlValidationEnabled;
	}
	
	public void setOutgoingZPIXmlValidationEnabled(boolean outgoingZPIXmlValidationEnabled) {
		this.outgoingZPIXmlValidationEnabled = outgoingZPIXmlValidationEnabled;
	}
	
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}
	
	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * There is no bounds check, so setConnectionTimeout(-1) followed by getConnectionTimeout()
	 * returns -1.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getSenderDeviceOID() {
		return senderDeviceOID;
	}

	public void setSenderDeviceOID(String senderDeviceOID) {
		this.senderDeviceOID = senderDeviceOID;
	}

	public String getSenderOrgOID() {
		return senderOrgOID;
	}

	public void setSenderOrgOID(String senderOrgOID) {
		this.senderOrgOID = senderOrgOID;
	}

	public String getReceiverDeviceOID() {
		return receiverDeviceOID;
	}

	public void setReceiverDeviceOID(String receiverDeviceOID) {
		this.receiverDeviceOID = receiverDeviceOID;
	}

	public String getReceiverOrgOID() {
		return receiverOrgOID;
	}

	public void setReceiverOrgOID(String receiverOrgOID) {
		this.receiverOrgOID = receiverOrgOID;
	}

	public String getRegionalDomain() {
		return regionalDomain;
	}

	public void setRegionalDomain(String regionalDomain) {
		this.regionalDomain = regionalDomain;
	}

	public String getCommunityDomain() {
		return communityDomain;
	}

	public void setCommunityDomain(String communityDomain) {
		this.communityDomain = communityDomain;
	}

	public String getOrganizationName() {
		return organizationName;
	}
	
	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getSSNDomain() {
		return SSNDomain;
	}

	/**
	 * The parameter sSNDomain differs in case from the field SSNDomain, so a plain assignment
	 * reaches the field without this.
	 */
	public void setSSNDomain(String sSNDomain) {
		SSNDomain = sSNDomain;
	}

	public String getDomainOfInterest() {
		return domainOfInterest;
	}

	public void setDomainOfInterest(String domainOfInterest) {
		this.domainOfInterest = domainOfInterest;
	}

	public String getZpiDomain() {
		return zpiDomain;
	}

	public void setZpiDomain(String zpiDomain) {
		this.zpiDomain = zpiDomain;
	}

	public String getGlobalPatientDomain() {
		return globalPatientDomain;
	}

	public void setGlobalPatientDomain(String globalPatientDomain) {
		this.globalPatientDomain = globalPatientDomain;
	}
	
	/**
	 * Returns the stored list itself rather than a copy, so a caller's edits change this
	 * configuration.
	 */
	public List<String>getNotificationDomains() {
		return notificationDomains;
	}
	
	public void setNotificationDomains(List<String> notificationDomains) {
		this.notificationDomains = notificationDomains;
	}
	
	public List<String> getSourceDomains() {
		return sourceDomains;
	}

	public void setSourceDomains(List<String> sourceDomains) {
		this.sourceDomains = sourceDomains;
	}

	public String getMergeKnownPatientId() {
		return mergeKnownPatientId;
	}

	public void setMergeKnownPatientId(String mergeKnownPatientId) {
		this.mergeKnownPatientId = mergeKnownPatientId;
	}

	public String getMergeKnownPatientDomain() {
		return mergeKnownPatientDomain;
	}

	public void setMergeKnownPatientDomain(String mergeKnownPatientDomain) {
		this.mergeKnownPatientDomain = mergeKnownPatientDomain;
	}
	
	public boolean isSsnValidationEnabled() {
		return ssnValidationEnabled;
	}

	public void setSsnValidationEnabled(boolean ssnValidationEnabled) {
		this.ssnValidationEnabled = ssnValidationEnabled;
	}

	public boolean isAttachSamlAssertionEnabled() {
		return attachSamlAssertionEnabled;
	}

	public void setAttachSamlAssertionEnabled(boolean attachSamlAssertionEnabled) {
		this.attachSamlAssertionEnabled = attachSamlAssertionEnabled;
	}

	public String getFqThreadGroup() {
		return fqThreadGroup;
	}

	public void setFqThreadGroup(String fqThreadGroup) {
		this.fqThreadGroup = fqThreadGroup;
	}

	public boolean isMergeMessageForDelete() {
		return mergeMessageForDelete;
	}

	public void setMergeMessageForDelete(boolean mergeMessageForDelete) {
		this.mergeMessageForDelete = mergeMessageForDelete;
	}

	public boolean isHashCPid() {
		return hashCPid;
	}

	public void setHashCPid(boolean hashCPid) {
		this.hashCPid = hashCPid;
	}

	public boolean isEncryptCPid() {
		return encryptCPid;
	}

	public void setEncryptCPid(boolean encryptCPid) {
		this.encryptCPid = encryptCPid;
	}
	
	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}
