/*
 * Loads configuration trees from LDAP and writes changed entries back. get is the single read
 * path: it checks a per-manager cache keyed by DN and, on a miss or a reload, calls read. read
 * runs one subtree search, builds ConfigNodes from cfgNode entries and attaches cfgEntry entries
 * sorted by name. toConfigEntry records each entry's raw stored values, which writeConfiguration
 * later compares with toStoredValues to find changed entries and to detect concurrent changes. The
 * cache is guarded by its own lock, and writes by the manager's monitor.
 */
package com.lanbelor.configuration.manager;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigElement;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes {@link Configuration}s in the configuration directory. Layout below the base DN
 * of the connection (see {@link LdapConnectionClient}):
 *
 * <pre>
 * ou=configurations                    device and module configurations
 *   cn=&lt;name&gt;                          object class cfgConfiguration, e.g. cn=EldaZo
 *     ou=&lt;group&gt;                       object class cfgNode, e.g. ou=Spirit-Proxy
 *       ou=&lt;section&gt;                   object class cfgNode, e.g. ou=General (nodes nest freely)
 *         cn=0, cn=1, ...              object class cfgEntry, entries in the order of their number
 *           cfgElement: key=value      one value per line; a key given on several lines is
 *                                      multi-valued; a binary value is the bytes of "key=" and
 *                                      the value, base64 in LDIF (cfgElement:: ...)
 * ou=networkAEConfigurations
 *   cn=&lt;device&gt; / cn=&lt;AE title&gt;         additional configuration of a DICOM network AE
 * ou=connectionConfigurations
 *   cn=&lt;device&gt; / cn=&lt;connection&gt;       additional configuration of a network connection
 * </pre>
 *
 * A manager keeps the configurations it has read; the reload methods read them again.
 */
public class ConfigurationManager
{
	public static final String CONFIGURATIONS = "configurations";
	public static final String NETWORK_AE_CONFIGURATIONS = "networkAEConfigurations";
	public static final String CONNECTION_CONFIGURATIONS = "connectionConfigurations";
	public static final String OC_CONFIGURATION = "cfgConfiguration";
	public static final String OC_NODE = "cfgNode";
	public static final String OC_ENTRY = "cfgEntry";
	public static final String ATTR_ELEMENT = "cfgElement";

	private static final Logger logger = Logger.getLogger(ConfigurationManager.class);

	private final LdapConnection connection;
	/**
	 * Holds the configurations read so far, keyed by DN. Callers share the returned objects, so
	 * one caller's changes are seen by all until a reload replaces the entry.
	 */
	private final Map<String, Configuration> cache = new HashMap<String, Configuration>();

	/**
	 * A manager on a new connection to the directory named by the system property
	 * {@value LdapConnectionClient#URL_PROPERTY}.
	 */
	public ConfigurationManager()
	{
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public ConfigurationManager(LdapConnection connection)
	{
		this.connection = connection;
	}

	public LdapConnection getLdapConnection()
	{
		return connection;
	}

	/**
	 * @param name a device or module name, e.g. "EldaZo"
	 */
	public Configuration getConfigurationFor(String name) throws ConfigurationException
	{
		return getConfigurationFor(name, null);
	}

	/**
	 * @param name a device or module name
	 * @param organizationDN the organization whose configuration is meant; null for the base DN of
	 *            the connection
	 */
	public Configuration getConfigurationFor(String name, String organizationDN) throws ConfigurationException
	{
		// Configurations of different organizations have different DNs, so they occupy separate
		// cache slots even under the same name.
		return get(name, configurationDN(name, organizationDN), false);
	}

	public Configuration reloadConfigurationFor(String name) throws ConfigurationException
	{
		return reloadConfigurationFor(name, null);
	}

	public Configuration reloadConfigurationFor(String name, String organizationDN) throws ConfigurationException
	{
		return get(name, configurationDN(name, organizationDN), true);
	}

	public Configuration getAdditionalNetworkAEConfigurationFor(String deviceName, String aeTitle) throws ConfigurationException
	{
		// The AE title serves as the configuration's name. The DN is always built below the
		// connection's base DN, never below an organization.
		return get(aeTitle, additionalDN(NETWORK_AE_CONFIGURATIONS, deviceName, aeTitle), false);
	}

	public Configuration reloadAdditionalNetworkAEConfigurationFor(String deviceName, String aeTitle) throws ConfigurationException
	{
		return get(aeTitle, additionalDN(NETWORK_AE_CONFIGURATIONS, deviceName, aeTitle), true);
	}

	public Configuration getAdditionalConnectionConfigurationFor(String deviceName, String connectionName) throws ConfigurationException
	{
		return get(connectionName, additionalDN(CONNECTION_CONFIGURATIONS, deviceName, connectionName), false);
	}

	public Configuration reloadAdditionalConnectionConfigurationFor(String deviceName, String connectionName) throws ConfigurationException
	{
		return get(connectionName, additionalDN(CONNECTION_CONFIGURATIONS, deviceName, connectionName), true);
	}

	/**
	 * Stores the values of all entries of the configuration that were changed since it was read.
	 *
	 * @param overwrite true: the entry's values are replaced by the configuration's; false: the
	 *            values read are replaced by the configuration's, and the write fails if one of
	 *            the values read was changed or removed in the directory meanwhile (values added
	 *            meanwhile are kept)
	 * @throws ConcurrentModificationException (overwrite false) a value read was changed meanwhile;
	 *             the entries written before it stay written
	 */
	public synchronized void writeConfiguration(Configuration cfg, boolean overwrite) throws ConfigurationException, ConcurrentModificationException
	{
		List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
		// All entries of the tree are gathered first, a node's own entries before its children's,
		// so one pass can compare each with what was read.
		collectEntries(cfg.getRootNode(), entries);
		for (ConfigEntry entry : entries)
		{
			List<byte[]> newValues = toStoredValues(entry);
			// An unchanged entry is skipped. The comparison is order-sensitive, so reordering
			// values alone also counts as a change.
			if (sameValues(newValues, entry.getStoredValues()))
				continue;
			// Only entries read from the directory carry a DN, so a changed entry created in
			// memory cannot be written here.
			if (entry.getDN() == null)
				throw new ConfigurationException("entry " + entry.getName() + " of " + cfg + " is not stored in the directory");
			byte[][] newArr = newValues.toArray(new byte[newValues.size()][]);
			List<Modification> mods = new ArrayList<Modification>();
			// REPLACE with an empty array removes the attribute, so clearing all elements empties
			// the entry.
			if (overwrite)
				mods.add(new Modification(ModificationType.REPLACE, ATTR_ELEMENT, newArr));
			else
			{
				// delete exactly the values read and add the new ones in one atomic modify: if a value
				// read is gone, someone else changed the entry and the server refuses the change
				if (!entry.getStoredValues().isEmpty())
					mods.add(new Modification(ModificationType.DELETE, ATTR_ELEMENT, entry.getStoredValues().toArray(new byte[0][])));
				// Example: stored [a=1] and new [a=2] give DELETE a=1 plus ADD a=2. If another
				// writer had changed a=1 to a=3, the DELETE finds no a=1 and the whole modify
				// fails.
				if (newArr.length > 0)
					mods.add(new Modification(ModificationType.ADD, ATTR_ELEMENT, newArr));
			}
			try
			{
				connection.modify(entry.getDN(), mods.toArray(new Modification[mods.size()]));
			} catch (LDAPException e)
			{
				ResultCode rc = e.getResultCode();
				// NO_SUCH_ATTRIBUTE comes from a value read that is gone, and
				// ATTRIBUTE_OR_VALUE_EXISTS from a new value someone else already added. In
				// overwrite mode these codes are ordinary write failures.
				if (!overwrite && (rc == ResultCode.NO_SUCH_ATTRIBUTE || rc == ResultCode.ATTRIBUTE_OR_VALUE_EXISTS))
					throw new ConcurrentModificationException("entry changed since it was read: " + entry.getDN(), e);
				throw new ConfigurationException("cannot write " + entry.getDN() + ": " + e.getMessage(), e);
			}
			// Recording the written values after each successful modify makes the next write
			// compare and delete against what is now in the directory.
			entry.setStoredValues(newValues);
			logger.info("written " + entry.getDN());
		}
	}

	private Configuration get(String name, String dn, boolean reload) throws ConfigurationException
	{
		// The read runs while the cache lock is held, so concurrent first requests for one DN
		// cause a single search.
		synchronized (cache)
		{
			// A reload skips the cache lookup but still stores the fresh object, so later get
			// calls return it; objects handed out earlier keep their old state.
			Configuration cfg = reload ? null : cache.get(dn);
			if (cfg == null)
			{
				cfg = read(name, dn);
				cache.put(dn, cfg);
			}
			return cfg;
		}
	}

	private String configurationDN(String name, String organizationDN)
	{
		String base = organizationDN != null ? organizationDN : connection.getActualBaseDN();
		// Example: name EldaZo with no organization gives cn=EldaZo,ou=configurations,<base DN>.
		return LdapConnection.childDN("cn", name, LdapConnection.childDN("ou", CONFIGURATIONS, base));
	}

	private String additionalDN(String container, String deviceName, String name)
	{
		String c = LdapConnection.childDN("ou", container, connection.getActualBaseDN());
		// Example: device D1 and AE title AE1 under networkAEConfigurations give
		// cn=AE1,cn=D1,ou=networkAEConfigurations,<base DN>.
		return LdapConnection.childDN("cn", name, LdapConnection.childDN("cn", deviceName, c));
	}

	/**
	 * Reads the configuration stored at dn with one subtree search.
	 */
	private Configuration read(String name, String dn) throws ConfigurationException
	{
		List<SearchResultEntry> list;
		try
		{
			list = connection.search(dn, SearchScope.SUB, Filter.createPresenceFilter("objectClass"));
		} catch (LDAPException e)
		{
			// A missing configuration entry is reported as an absent configuration rather than as
			// a read failure.
			if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT)
				throw new ConfigurationException("no configuration '" + name + "' in the directory (" + dn + ")", e);
			throw new ConfigurationException("cannot read configuration '" + name + "' (" + dn + "): " + e.getMessage(), e);
		}
		try
		{
			Configuration cfg = new Configuration(name, dn);
			Map<DN, ConfigNode> nodes = new HashMap<DN, ConfigNode>();
			// The root is registered under its parsed DN, so parents are matched by DN equality
			// rather than by string form.
			nodes.put(new DN(dn), cfg.getRootNode());
			List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();
			// the list has parents before children, so a node's parent is known when it comes
			for (SearchResultEntry e : list)
			{
				if (e.hasObjectClass(OC_NODE))
				{
					ConfigNode parent = nodes.get(e.getParsedDN().getParent());
					// A cfgNode whose parent is not a known node, such as one below a cfgEntry, is
					// dropped, and with it its whole subtree.
					if (parent == null)
						continue;
					ConfigNode node = new ConfigNode(rdnValue(e), e.getDN());
					parent.addChildNode(node);
					nodes.put(e.getParsedDN(), node);
				}
				else if (e.hasObjectClass(OC_ENTRY))
					entries.add(e);
			}
			// Entries are sorted once across the whole tree before being attached, so each node
			// receives its entries in name order whatever the search order.
			Collections.sort(entries, new Comparator<SearchResultEntry>() {
				public int compare(SearchResultEntry a, SearchResultEntry b)
				{
					return compareNames(rdnValue(a), rdnValue(b));
				}
			});
			for (SearchResultEntry e : entries)
			{
				// As with nodes, an entry whose parent is not a known node is dropped.
				ConfigNode node = nodes.get(e.getParsedDN().getParent());
				if (node != null)
					node.addConfigEntry(toConfigEntry(e));
			}
			logger.debug("read " + cfg + ": " + list.size() + " directory entries");
			return cfg;
		} catch (LDAPException e)
		{
			// Reached when the configuration DN or an entry DN cannot be parsed.
			throw new ConfigurationException("cannot read configuration '" + name + "' (" + dn + "): " + e.getMessage(), e);
		}
	}

	private static ConfigEntry toConfigEntry(SearchResultEntry e)
	{
		ConfigEntry entry = new ConfigEntry(rdnValue(e), e.getDN());
		List<byte[]> stored = new ArrayList<byte[]>();
		Attribute a = e.getAttribute(ATTR_ELEMENT);
		if (a != null)
		{
			// Each value is split at its first '='. Example: "a=b=c" gives key a and value b=c. A
			// key given on several values collects all of them in one element.
			for (byte[] raw : a.getValueByteArrays())
			{
				int i = indexOf(raw, (byte) '=');
				// i is -1 when there is no '=' and 0 when the key is empty. Such values are kept
				// out of both the element and the stored list, so a non-overwrite write never
				// deletes them.
				if (i <= 0)
				{
					logger.warn("ignored value without key in " + e.getDN() + ": " + new String(raw, StandardCharsets.UTF_8));
					continue;
				}
				String key = new String(raw, 0, i, StandardCharsets.UTF_8);
				entry.getOrCreateConfigElement(key).addValue(Arrays.copyOfRange(raw, i + 1, raw.length));
				// The raw bytes are kept unchanged, so a later DELETE names exactly the value held
				// in the directory.
				stored.add(raw);
			}
		}
		entry.setStoredValues(stored);
		return entry;
	}

	private static List<byte[]> toStoredValues(ConfigEntry entry)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		for (ConfigElement el : entry.getConfigElements())
		{
			// Re-encodes each value as the key bytes, '=' and the raw value, the inverse of
			// toConfigEntry. An untouched entry therefore compares equal to what was read, as long
			// as elements and values keep their order.
			byte[] key = (el.getKey() + "=").getBytes(StandardCharsets.UTF_8);
			for (byte[] v : el.getRawValues())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(key, 0, key.length);
				out.write(v, 0, v.length);
				list.add(out.toByteArray());
			}
		}
		return list;
	}

	private static boolean sameValues(List<byte[]> a, List<byte[]> b)
	{
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (!Arrays.equals(a.get(i), b.get(i)))
				return false;
		return true;
	}

	private static void collectEntries(ConfigNode node, List<ConfigEntry> list)
	{
		list.addAll(Arrays.asList(node.getConfigEntries()));
		for (ConfigNode child : node.getChildNodes())
			collectEntries(child, list);
	}

	private static String rdnValue(SearchResultEntry e)
	{
		try
		{
			// Uses the first value of the entry's own RDN, e.g. 3 for cn=3,ou=General,...; if the
			// DN cannot be parsed, the full DN string serves as the name.
			return e.getParsedDN().getRDN().getAttributeValues()[0];
		} catch (LDAPException ex)
		{
			return e.getDN();
		}
	}

	/** entry names are numbers ("0", "1", "10"): numeric order; other names after them in text order */
	private static int compareNames(String a, String b)
	{
		// At most 18 digits always fits in a long, so parseLong cannot overflow; longer digit
		// strings sort as text among the other names. Example: 2, 10 and x sort as 2 < 10 < x,
		// where text order would put 10 first. "007" and "7" compare equal, and the stable sort
		// keeps them in search order.
		boolean na = a.matches("\\d{1,18}"), nb = b.matches("\\d{1,18}");
		if (na && nb)
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		if (na != nb)
			return na ? -1 : 1;
		return a.compareTo(b);
	}

	private static int indexOf(byte[] b, byte c)
	{
		// Returns the index of the first match, or -1 if the byte is absent.
		for (int i = 0; i < b.length; i++)
			if (b[i] == c)
				return i;
		return -1;
	}
}
