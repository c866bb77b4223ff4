/*
 * Writes and reads HL7 device configurations as LDAP entries. addDevice turns an HL7Device and its
 * network connections into one device entry plus one child entry per connection. getDeviceForName
 * rebuilds the objects from the device entry and a one-level search below it. Every DN comes from
 * deviceDN, so the existence check, writing and reading always agree on where a device lives, and
 * directory errors surface as ConfigurationException carrying the LDAP message.
 */
package com.lanbelor.configuration.hl7.manager;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

/**
 * Stores HL7 devices in the configuration directory: cn=&lt;device&gt; (object class hl7Device)
 * below ou=hl7Devices of the connection's base DN, with one child cn=&lt;connection&gt; (object class
 * hl7NetworkConnection) per network connection.
 */
public class HL7DeviceManager
{
	/**
	 * addDevice creates only the device and connection entries, so this container entry has to be
	 * in the directory already.
	 */
	public static final String CONTAINER = "hl7Devices";

	private final LdapConnection connection;

	public HL7DeviceManager()
	{
		// Takes its connection from the LdapConnectionClient singleton.
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public HL7DeviceManager(LdapConnection connection)
	{
		this.connection = connection;
	}

	public boolean isDeviceExisting(String name) throws ConfigurationException
	{
		try
		{
			// Only a null entry counts as absent; a read failure raises ConfigurationException
			// instead of returning false.
			return connection.getEntry(deviceDN(name)) != null;
		} catch (LDAPException e)
		{
			throw new ConfigurationException("cannot read HL7 device " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param replace true: a stored device of the same name is deleted first; false: storing fails
	 *            if the device exists
	 */
	public void addDevice(HL7Device device, boolean replace) throws ConfigurationException
	{
		String dn = deviceDN(device.getName());
		try
		{
			// Deleting the whole subtree also removes the old connection children, so a replaced
			// device keeps none of its previous connections. With replace false, an existing entry
			// makes connection.add fail, and that failure surfaces as ConfigurationException.
			if (replace && connection.getEntry(dn) != null)
				connection.deleteSubtree(dn);
			Entry e = new Entry(dn);
			e.addAttribute("objectClass", "hl7Device");
			e.addAttribute("cn", device.getName());
			// Optional single-valued attributes are written only when set, so reading them back
			// yields null instead of an empty string.
			if (device.getDescription() != null)
				e.addAttribute("description", device.getDescription());
			// Booleans are stored as the text "true" or "false", which Boolean.parseBoolean in
			// getDeviceForName turns back into values.
			e.addAttribute("hl7AuditLog", String.valueOf(device.isHL7AuditLog()));
			e.addAttribute("hl7XMLMessages", String.valueOf(device.isHL7XMLMessages()));
			addValues(e, "hl7Version", device.getHL7Version());
			addValues(e, "hl7MessageTypes", device.getHL7MessageTypes());
			addValues(e, "hl7SupportedCharset", device.getHL7SupportedCharset());
			if (device.getHL7TrustedKeystore() != null)
				e.addAttribute("hl7TrustedKeystore", device.getHL7TrustedKeystore());
			if (device.getHL7TrustedKeystorePassword() != null)
				e.addAttribute("hl7TrustedKeystorePassword", device.getHL7TrustedKeystorePassword());
			if (device.getHL7PrivateKeystore() != null)
				e.addAttribute("hl7PrivateKeystore", device.getHL7PrivateKeystore());
			if (device.getHL7PrivateKeystorePassword() != null)
				e.addAttribute("hl7PrivateKeystorePassword", device.getHL7PrivateKeystorePassword());
			// The device entry must be added before its connections, because each connection entry
			// is its child and needs the parent to exist.
			connection.add(e);
			for (HL7NetworkConnection nc : device.getNetworkConnectionList())
			{
				// Each connection lives at cn=<connection cn> below the device DN. Two connections
				// with the same cn make the second add fail.
				Entry c = new Entry(LdapConnection.childDN("cn", nc.getCN(), dn));
				c.addAttribute("objectClass", "hl7NetworkConnection");
				c.addAttribute("cn", nc.getCN());
				c.addAttribute("hl7Hostname", nc.getHL7Hostname());
				// The port is stored as text and parsed back by getDeviceForName after trimming.
				c.addAttribute("hl7Port", String.valueOf(nc.getHL7Port()));
				c.addAttribute("hl7Encrypted", String.valueOf(nc.isHL7Encrypted()));
				addValues(c, "hl7CipherSuite", nc.getHL7CipherSuite());
				connection.add(c);
			}
		} catch (LDAPException e)
		{
			throw new ConfigurationException("cannot store HL7 device " + device.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the stored device with its connections
	 * @throws ConfigurationException if there is none
	 */
	public HL7Device getDeviceForName(String name) throws ConfigurationException
	{
		String dn = deviceDN(name);
		try
		{
			SearchResultEntry e = connection.getEntry(dn);
			if (e == null)
				throw new ConfigurationException("no HL7 device '" + name + "' in the directory (" + dn + ")");
			// Absent boolean attributes read as false, because Boolean.parseBoolean(null) is
			// false; absent multi-valued attributes give null arrays.
			HL7Device device = new HL7Device(name, e.getAttributeValue("description"));
			device.setHL7AuditLog(Boolean.parseBoolean(e.getAttributeValue("hl7AuditLog")));
			device.setHL7XMLMessages(Boolean.parseBoolean(e.getAttributeValue("hl7XMLMessages")));
			device.setHL7Version(e.getAttributeValues("hl7Version"));
			device.setHL7MessageTypes(e.getAttributeValues("hl7MessageTypes"));
			device.setHL7SupportedCharset(e.getAttributeValues("hl7SupportedCharset"));
			// Key stores are read as raw bytes, matching the byte arrays addDevice stored.
			device.setHL7TrustedKeystore(e.getAttributeValueBytes("hl7TrustedKeystore"));
			device.setHL7TrustedKeystorePassword(e.getAttributeValue("hl7TrustedKeystorePassword"));
			device.setHL7PrivateKeystore(e.getAttributeValueBytes("hl7PrivateKeystore"));
			device.setHL7PrivateKeystorePassword(e.getAttributeValue("hl7PrivateKeystorePassword"));
			// ONE scope finds only direct children, and the object-class filter skips any child
			// that is not a network connection.
			List<SearchResultEntry> cons = connection.search(dn, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "hl7NetworkConnection"));
			for (SearchResultEntry c : cons)
			{
				// A missing hl7Port makes trim throw NullPointerException and a non-numeric one
				// throws NumberFormatException; both land in the RuntimeException handler below.
				// Example: " 2575 " parses to 2575.
				HL7NetworkConnection nc = new HL7NetworkConnection(c.getAttributeValue("cn"), c.getAttributeValue("hl7Hostname"),
						Integer.parseInt(c.getAttributeValue("hl7Port").trim()));
				nc.setHL7Encrypted(Boolean.parseBoolean(c.getAttributeValue("hl7Encrypted")));
				nc.setHL7CipherSuite(c.getAttributeValues("hl7CipherSuite"));
				device.addNetworkConnection(nc);
			}
			return device;
		} catch (LDAPException e)
		{
			throw new ConfigurationException("cannot read HL7 device " + name + ": " + e.getMessage(), e);
		} catch (RuntimeException e)
		{
			// Malformed stored data is reported as an invalid device instead of escaping as an
			// unchecked exception.
			throw new ConfigurationException("invalid HL7 device " + name + " in the directory: " + e, e);
		}
	}

	private String deviceDN(String name)
	{
		// Example: name LAB1 gives cn=LAB1 under ou=hl7Devices under the connection's actual base
		// DN.
		return LdapConnection.childDN("cn", name, LdapConnection.childDN("ou", CONTAINER, connection.getActualBaseDN()));
	}

	private static void addValues(Entry e, String attr, String[] values)
	{
		// Null or empty lists leave the attribute out entirely, so a device without versions is
		// stored without hl7Version and read back as null.
		if (values != null && values.length > 0)
			e.addAttribute(attr, values);
	}
}
