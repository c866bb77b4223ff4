/*
 * Reads the settings of a named cluster group from the global code map and builds its JGroups
 * channel. Each setting falls back to a default when the group has no code map or the key is
 * absent. createChannel looks for the stack first as a file, then as a class path resource, so a
 * stack file placed on disk takes precedence over one bundled with the same relative name.
 */
package com.lanbelor.groups.util;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jgroups.JChannel;

/**
 * Configuration of the cluster groups. A group configuration is named (e.g. "FQ_SpiritGroup") and
 * may be given by the global code map of that name:
 * <ul>
 * <li><code>clusterName</code>: the JGroups cluster joined (default: the configuration name)</li>
 * <li><code>jgroupsCfg</code>: the JGroups XML stack, a file (relative paths below the
 * configuration folder) or a class path resource (default {@link #DEFAULT_STACK}, TCP on
 * 127.0.0.1)</li>
 * <li><code>useCluster</code>: false keeps the member out of this group (default true)</li>
 * </ul>
 */
public class GroupCfgUtil
{
	private static final Logger log = Logger.getLogger(GroupCfgUtil.class);

	/** group of the forward queue members */
	public static final String DefaultGroupCfg_FQ = "FQ_SpiritGroup";
	/** group of the backend services (archive, proxy) */
	public static final String DefaultGroupCfg_Backend = "Backend_SpiritGroup";

	/** JGroups stack used when the configuration names none */
	public static final String DEFAULT_STACK = "jgroups/spirit-loopback-tcp.xml";

	/**
	 * @return the code map of the group configuration, or null
	 */
	public static CodeMap getGroupCfg(String groupCfg)
	{
		return GlobalCodeMapper.getCodeMapper().getCodeMap(groupCfg);
	}

	public static String getClusterName(String groupCfg)
	{
		CodeMap cm = getGroupCfg(groupCfg);
		// Without a code map, or without a clusterName entry, the configuration name itself is the
		// cluster name.
		return cm == null ? groupCfg : cm.getCIValue("clusterName", groupCfg);
	}

	public static boolean isClusterUsed(String groupCfg)
	{
		CodeMap cm = getGroupCfg(groupCfg);
		// A missing code map counts as "use the cluster", so groups are on unless explicitly
		// switched off.
		return cm == null || cm.getCIValueBool("useCluster", true);
	}

	/**
	 * @return a new, unconnected channel with the stack of the group configuration
	 */
	public static JChannel createChannel(String groupCfg) throws Exception
	{
		CodeMap cm = getGroupCfg(groupCfg);
		// The default stack is a relative name, so it too goes through the file lookup before the
		// class path.
		String stack = cm == null ? DEFAULT_STACK : cm.getCIValue("jgroupsCfg", DEFAULT_STACK);
		File f = new File(stack);
		// Absolute paths are used as given; relative ones are resolved by
		// GlobalCodeMapper.getPropFile under the key jgroupsCfg_<group>, with the stack name as
		// fallback.
		if (!f.isAbsolute())
			f = GlobalCodeMapper.instance().getPropFile("jgroupsCfg_" + groupCfg, stack);
		if (f.isFile())
		{
			log.info("group " + groupCfg + ": JGroups stack " + f);
			return new JChannel(f);
		}
		// The class path lookup uses the stack name as configured, not the resolved file path.
		InputStream in = GroupCfgUtil.class.getClassLoader().getResourceAsStream(stack);
		if (in == null)
			throw new Exception("JGroups stack '" + stack + "' of group " + groupCfg + " found neither as file nor on the class path");
		try
		{
			log.info("group " + groupCfg + ": JGroups stack " + stack + " (class path)");
			return new JChannel(in);
		}
		finally
		{
			// The stream is closed only after JChannel has read the stack from it.
			in.close();
		}
	}
}
