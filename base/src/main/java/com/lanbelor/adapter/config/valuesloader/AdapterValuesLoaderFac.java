/*
 * Builds and caches the configured XDS consumer, XDS source and HL7 client connections from the
 * global code maps. Each getter fetches the current global CodeMapper. If the caller wants the
 * cache and that same mapper built it, the cached map is returned. Otherwise the map is rebuilt,
 * stored together with the mapper it came from, and returned. All three getters are static
 * synchronized, so the cache fields change only under the class lock.
 */
package com.lanbelor.adapter.config.valuesloader;

import java.util.HashMap;
import java.util.LinkedHashMap;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * The configured XDS connections, read from the global code maps:
 * <ul>
 * <li>"&lt;name&gt;_XdsConsumer": <code>url</code> (required), <code>type</code>
 * (<code>Registry</code>, the default, or <code>XcaInitGateway</code>), <code>protocol</code>
 * ("SOAP 1.2 Protocol", the default, or "SOAP 1.1 Protocol");</li>
 * <li>"&lt;name&gt;_XdsSource": <code>url</code> of the repository (required),
 * <code>sourceId</code>.</li>
 * <li>"&lt;name&gt;_HL7Connection": <code>host</code> and <code>port</code> (required),
 * <code>recApp</code>, <code>recFac</code> (MSH-5 / MSH-6), <code>secure</code> (TLS, default
 * false), <code>cipherSuites</code> (comma separated), <code>device</code> (name of the local HL7
 * device, default SpiritHL7Client).</li>
 * </ul>
 * The names of the HL7 client connections are also listed by AdapterHl7ClientConnectValuesLoader.
 * The maps are built again when the global code maps were reloaded or the cache is not wanted.
 */
public class AdapterValuesLoaderFac
{
	public static final String XDS_CONSUMER_MARKER = "_XdsConsumer";
	public static final String XDS_SOURCE_MARKER   = "_XdsSource";

	/**
	 * Each cache is paired with the CodeMapper instance it was built from; a different instance
	 * from GlobalCodeMapper makes that cache stale.
	 */
	private static LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> mapXdsConsumer = null;
	private static CodeMapper mapXdsConsumerFrom = null;
	private static HashMap<String, BrineZaConnectionCfg> mapXdsSource = null;
	private static CodeMapper mapXdsSourceFrom = null;
	private static HashMap<String, SpiritHL7ConnectionCfg> mapHl7 = null;
	private static CodeMapper mapHl7From = null;

	/**
	 * @return the XDS consumer connections by name, in configuration order
	 * @throws Exception for a map without url or with an unknown type
	 */
	public static synchronized LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> getMapXdsConsumerConnections(boolean useCache) throws Exception
	{
		CodeMapper global = GlobalCodeMapper.getCodeMapper();
		// The mapper is compared by identity, not content, so a reload that returns a new mapper
		// object forces a rebuild even when nothing changed.
		if (useCache && mapXdsConsumer != null && mapXdsConsumerFrom == global)
			return mapXdsConsumer;
		LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> map = new LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase>();
		for (CodeMap cm : global.getFilteredCodeMaps(new String[] { ".*" + XDS_CONSUMER_MARKER }).getMapCodes().values())
		{
			// The name is the map name minus the marker, so "Main_XdsConsumer" gives "Main".
			String name = cm.getName().substring(0, cm.getName().length() - XDS_CONSUMER_MARKER.length());
			String type = cm.getCIValue("type", "Registry");
			String url = cm.getNotNull("url");
			String protocol = cm.getCIValue("protocol", null);
			// The type is compared case-sensitively, so "registry" is rejected as unknown.
			if (type.equals("Registry"))
				map.put(name, new SpiritXdsConsumerRegistryConnectionCfg(name, url, protocol));
			else if (type.equals("XcaInitGateway"))
				map.put(name, new SpiritXdsConsumerXcaInitGatewayConnectionCfg(name, url, protocol));
			else
				throw new Exception("AdapterValuesLoaderFac: unknown type '" + type + "' in code map " + cm.getName()
						+ " (Registry or XcaInitGateway)");
		}
		// Reached only when every map was read; an exception above leaves the previous cache and
		// its mapper untouched.
		mapXdsConsumer = map;
		mapXdsConsumerFrom = global;
		return map;
	}

	/**
	 * @return the XDS source connections by name
	 * @throws Exception for a map without url
	 */
	public static synchronized HashMap<String, BrineZaConnectionCfg> getMapXdsSourceConnections(boolean useCache) throws Exception
	{
		CodeMapper global = GlobalCodeMapper.getCodeMapper();
		if (useCache && mapXdsSource != null && mapXdsSourceFrom == global)
			return mapXdsSource;
		// The map is a LinkedHashMap behind the HashMap type, so iteration follows the order in
		// which the code maps were returned.
		HashMap<String, BrineZaConnectionCfg> map = new LinkedHashMap<String, BrineZaConnectionCfg>();
		for (CodeMap cm : global.getFilteredCodeMaps(new String[] { ".*" + XDS_SOURCE_MARKER }).getMapCodes().values())
		{
			String name = cm.getName().substring(0, cm.getName().length() - XDS_SOURCE_MARKER.length());
			map.put(name, new BrineZaConnectionCfg(name, cm.getCIValue("sourceId", null), cm.getNotNull("url")));
		}
		mapXdsSource = map;
		mapXdsSourceFrom = global;
		return map;
	}

	/**
	 * @return the HL7 client connections by name
	 * @throws Exception for a map without host or port
	 */
	public static synchronized HashMap<String, SpiritHL7ConnectionCfg> getMapHl7Connections(boolean useCache) throws Exception
	{
		CodeMapper global = GlobalCodeMapper.getCodeMapper();
		if (useCache && mapHl7 != null && mapHl7From == global)
			return mapHl7;
		String marker = AdapterHl7ClientConnectValuesLoader.HL7_CONNECTION_MARKER;
		HashMap<String, SpiritHL7ConnectionCfg> map = new LinkedHashMap<String, SpiritHL7ConnectionCfg>();
		for (CodeMap cm : global.getFilteredCodeMaps(new String[] { ".*" + marker }).getMapCodes().values())
		{
			String name = cm.getName().substring(0, cm.getName().length() - marker.length());
			// A port that is not a number throws NumberFormatException, which also leaves the
			// cache unchanged.
			HL7NetworkConnection con = new HL7NetworkConnection(name, cm.getNotNull("host"), Integer.parseInt(cm.getNotNull("port").trim()));
			con.setHL7Encrypted(cm.getCIValueBool("secure", false));
			String ciphers = cm.getCIValue("cipherSuites", null);
			if (ciphers != null && ciphers.trim().length() > 0)
				con.setHL7CipherSuite(ciphers.trim().split("\\s*,\\s*"));
			String dev = cm.getCIValue("device", "SpiritHL7Client");
			// Every connection gets its own device object, even when several maps name the same
			// device.
			HL7Device device = new HL7Device(dev, dev);
			device.addNetworkConnection(con);
			map.put(name, new SpiritHL7ConnectionCfg(device, con, cm.getCIValue("recApp", null), cm.getCIValue("recFac", null)));
		}
		mapHl7 = map;
		mapHl7From = global;
		return map;
	}
}
