package com.lanbelor.adapter.config.valuesloader;

import java.util.HashMap;
import java.util.LinkedHashMap;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

/**
 * The configured XDS connections, read from the global code maps:
 * <ul>
 * <li>"&lt;name&gt;_XdsConsumer": <code>url</code> (required), <code>type</code>
 * (<code>Registry</code>, the default, or <code>XcaInitGateway</code>), <code>protocol</code>
 * ("SOAP 1.2 Protocol", the default, or "SOAP 1.1 Protocol");</li>
 * <li>"&lt;name&gt;_XdsSource": <code>url</code> of the repository (required),
 * <code>sourceId</code>.</li>
 * </ul>
 * HL7 client connections are the maps "&lt;name&gt;_HL7Connection" (their names: AdapterHl7ClientConnectValuesLoader).
 * The maps are built again when the global code maps were reloaded or the cache is not wanted.
 */
public class AdapterValuesLoaderFac
{
	public static final String XDS_CONSUMER_MARKER = "_XdsConsumer";
	public static final String XDS_SOURCE_MARKER   = "_XdsSource";

	private static LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> mapXdsConsumer = null;
	private static CodeMapper mapXdsConsumerFrom = null;
	private static HashMap<String, BrineZaConnectionCfg> mapXdsSource = null;
	private static CodeMapper mapXdsSourceFrom = null;

	/**
	 * @return the XDS consumer connections by name, in configuration order
	 * @throws Exception for a map without url or with an unknown type
	 */
	public static synchronized LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> getMapXdsConsumerConnections(boolean useCache) throws Exception
	{
		CodeMapper global = GlobalCodeMapper.getCodeMapper();
		if (useCache && mapXdsConsumer != null && mapXdsConsumerFrom == global)
			return mapXdsConsumer;
		LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase> map = new LinkedHashMap<String, SpiritXdsConsumerConnectionCfgBase>();
		for (CodeMap cm : global.getFilteredCodeMaps(new String[] { ".*" + XDS_CONSUMER_MARKER }).getMapCodes().values())
		{
			String name = cm.getName().substring(0, cm.getName().length() - XDS_CONSUMER_MARKER.length());
			String type = cm.getCIValue("type", "Registry");
			String url = cm.getNotNull("url");
			String protocol = cm.getCIValue("protocol", null);
			if (type.equals("Registry"))
				map.put(name, new SpiritXdsConsumerRegistryConnectionCfg(name, url, protocol));
			else if (type.equals("XcaInitGateway"))
				map.put(name, new SpiritXdsConsumerXcaInitGatewayConnectionCfg(name, url, protocol));
			else
				throw new Exception("AdapterValuesLoaderFac: unknown type '" + type + "' in code map " + cm.getName()
						+ " (Registry or XcaInitGateway)");
		}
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
}
