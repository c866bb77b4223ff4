/*
 * Reads and writes the AE title registry through one LDAP connection. addUniqueAETitle builds an
 * entry below the registry DN and adds it; getUniqueAETitleList searches one level below that DN.
 * Both compute the DN on each call from the connection's current base DN. Both translate LDAP
 * result codes into a ConfigurationException or an empty answer.
 */
package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.dicom.dataobjects.DicomAETitle;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of unique AE titles in the configuration directory, laid out as in the DICOM
 * configuration management profile: entries dicomAETitle=&lt;title&gt; (object class
 * dicomUniqueAETitle) below "cn=Unique AE Titles Registry,cn=DICOM Configuration" of the
 * connection's base DN.
 */
public class DicomAETitleManager
{
	public static final String REGISTRY_RDN = "cn=Unique AE Titles Registry,cn=DICOM Configuration";

	private final LdapConnection connection;

	public DicomAETitleManager()
	{
		// Uses the connection held by the shared LdapConnectionClient instance.
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public DicomAETitleManager(LdapConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Registers the AE title.
	 *
	 * @throws ConfigurationException if it is registered already or cannot be stored
	 */
	public void addUniqueAETitle(DicomAETitle aet) throws ConfigurationException
	{
		Entry e = new Entry(LdapConnection.childDN("dicomAETitle", aet.getDicomAETitle(), registryDN()));
		// The entry carries the title twice: once in its name and once as the dicomAETitle
		// attribute, which is what getUniqueAETitleList reads back.
		e.addAttribute("objectClass", "dicomUniqueAETitle");
		e.addAttribute("dicomAETitle", aet.getDicomAETitle());
		try
		{
			connection.add(e);
		} catch (LDAPException ex)
		{
			// A title already present is reported by the directory as ENTRY_ALREADY_EXISTS and
			// gets its own message; any other LDAP failure gets the generic message.
			if (ex.getResultCode() == ResultCode.ENTRY_ALREADY_EXISTS)
				throw new ConfigurationException("AE title is registered already: " + aet.getDicomAETitle(), ex);
			throw new ConfigurationException("cannot register AE title " + aet.getDicomAETitle() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return all registered AE titles
	 */
	public DicomAETitle[] getUniqueAETitleList() throws ConfigurationException
	{
		try
		{
			List<DicomAETitle> list = new ArrayList<DicomAETitle>();
			// SearchScope.ONE reads only the direct children of the registry, not the registry
			// entry itself or anything deeper, and the filter keeps only entries of class
			// dicomUniqueAETitle.
			for (SearchResultEntry e : connection.search(registryDN(), SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomUniqueAETitle")))
				list.add(new DicomAETitle(e.getAttributeValue("dicomAETitle")));
			return list.toArray(new DicomAETitle[list.size()]);
		} catch (LDAPException ex)
		{
			// A missing registry entry is treated as an empty registry, so reading never fails
			// just because nothing has been registered below that DN yet.
			if (ex.getResultCode() == ResultCode.NO_SUCH_OBJECT)
				return new DicomAETitle[0];
			throw new ConfigurationException("cannot read the AE titles: " + ex.getMessage(), ex);
		}
	}

	private String registryDN()
	{
		// For base DN "o=site" this gives "cn=Unique AE Titles Registry,cn=DICOM
		// Configuration,o=site".
		return REGISTRY_RDN + "," + connection.getActualBaseDN();
	}
}
