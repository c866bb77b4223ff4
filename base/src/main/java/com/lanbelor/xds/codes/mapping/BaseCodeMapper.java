/*
 * Loads named code maps from the XML files of a per-mapper folder and offers them as one
 * CodeMapper. The maps are read lazily on first use and swapped wholesale on reload. load lists
 * the folder and parses each file with read, going on past bad files so that one broken map never
 * hides the others. The same configuration folder anchors getPropFile and getPropDir, which look
 * paths up in the PropFiles map, so resolving a path forces the first load.
 */
package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanbelor.configuration.jboss.JBossConfigDir;

/**
 * Base of the code mappers (proxy, global, log, archive, HL7, CDA, templates). Each reads its
 * code maps from the folder <code>&lt;configdir&gt;/codemaps/&lt;name&gt;/</code>, one XML file per map,
 * files in the order of their names:
 *
 * <pre>
 * &lt;codeMap name="FQ_DEFAULT_CFG" group="optional group"&gt;
 *   &lt;codeItem key="RunFQInProxy" value="false"/&gt;
 *   &lt;codeItem key="1.2.3" value="Display" codingScheme="..." classification="..." classCode="..."
 *             codeVariable="..." codeSystem="..." codeSystemName="..."/&gt;
 *   &lt;codeItem key="longValue"&gt;the value as element text&lt;/codeItem&gt;
 * &lt;/codeMap&gt;
 * </pre>
 *
 * Without a name attribute the map is named after its file (without ".xml"). &lt;configdir&gt; is
 * {@link JBossConfigDir}; when it is not set, the working directory is used.
 * <p>
 * Files and folders the callers name ({@link #getPropFile}, {@link #getPropDir}) are resolved
 * relative to {@link #getCfgDir()}; the map <code>PropFiles</code> of the mapper may set another
 * path for a key.
 */
public abstract class BaseCodeMapper
{
	private static final Logger log = Logger.getLogger(BaseCodeMapper.class);

	public static final String CODEMAPS_DIR = "codemaps";
	public static final String PROP_FILES   = "PropFiles";

	private final String name;
	private final String cfgSubDir;
	/**
	 * Volatile, so getMapper can read it without locking and still see the fully built mapper that
	 * load or reloadCM assigned.
	 */
	private volatile CodeMapper mapper = null;

	/**
	 * @param name the folder below &lt;configdir&gt;/codemaps
	 * @param cfgSubDir the folder below &lt;configdir&gt; that relative paths resolve against, or
	 *        null for &lt;configdir&gt; itself
	 */
	protected BaseCodeMapper(String name, String cfgSubDir)
	{
		this.name = name;
		this.cfgSubDir = cfgSubDir;
	}

	/**
	 * @return the code maps, read on first use
	 */
	public CodeMapper getMapper()
	{
		CodeMapper m = mapper;
		if (m == null)
		{
			synchronized (this)
			{
				// Second check under the lock: when several threads arrive at once, only the first
				// one loads and the rest take its result.
				if (mapper == null)
					mapper = load();
				m = mapper;
			}
		}
		return m;
	}

	/**
	 * Reads the code maps again; callers of {@link #getMapper()} see the new maps from now on.
	 */
	public void reloadCM()
	{
		// Loading happens outside the lock, so readers keep getting the old maps until the
		// finished new ones are swapped in; when two reloads overlap, whichever assigns last
		// stays.
		CodeMapper m = load();
		synchronized (this)
		{
			mapper = m;
		}
	}

	/**
	 * @return &lt;configdir&gt; (or its sub-folder of this mapper); the working directory when no
	 *         configuration folder is set
	 */
	public File getCfgDir()
	{
		// Looked up on every call, so a configuration folder set later is picked up.
		File dir = JBossConfigDir.getJBossConfigDir();
		if (dir == null)
			dir = new File(".").getAbsoluteFile();
		return cfgSubDir == null ? dir : new File(dir, cfgSubDir);
	}

	/**
	 * @return the folder the code maps are read from
	 */
	public File getCodeMapDir()
	{
		File dir = JBossConfigDir.getJBossConfigDir();
		if (dir == null)
			dir = new File(".").getAbsoluteFile();
		// Unlike getCfgDir, this ignores the sub-folder: maps always live in
		// <configdir>/codemaps/<name>.
		return new File(new File(dir, CODEMAPS_DIR), name);
	}

	/**
	 * Resolves a configured file or folder. The path is the value of <code>key</code> in the map
	 * <code>PropFiles</code>; when there is none, the defaults are tried in turn (each may list
	 * alternatives separated by '|'), and without defaults the key itself is the path. A relative
	 * path is taken relative to {@link #getCfgDir()}. The first path that exists is returned, else
	 * the first one.
	 */
	public File getPropFile(String key, String... defaults)
	{
		List<String> paths = new ArrayList<String>();
		CodeMap props = getMapper().getCodeMap(PROP_FILES);
		String configured = props == null ? null : props.getCIValue(key, null);
		// A configured value replaces all defaults; a blank one counts as not configured.
		if (configured != null && configured.trim().length() > 0)
		{
			paths.add(configured.trim());
		}
		else if (defaults != null)
		{
			for (String def : defaults)
			{
				if (def == null)
					continue;
				// Example: the default "a.xml|conf/a.xml" gives the candidates a.xml and
				// conf/a.xml, tried in that order.
				for (String p : def.split("\\|"))
				{
					if (p.trim().length() > 0)
						paths.add(p.trim());
				}
			}
		}
		if (paths.isEmpty())
			paths.add(key);

		File first = null;
		for (String p : paths)
		{
			File f = new File(p);
			if (!f.isAbsolute())
				f = new File(getCfgDir(), p);
			if (f.exists())
				return f;
			if (first == null)
				first = f;
		}
		// When none exists, the first resolved candidate is returned, so the result is never null
		// but may not exist.
		return first;
	}

	/**
	 * Resolves a folder like {@link #getPropFile(String, String...)}.
	 *
	 * @param create make the folder (and its parents) when it does not exist
	 */
	public File getPropDir(String key, String def, boolean create)
	{
		File dir = getPropFile(key, def);
		// A failed mkdirs is only logged, so the returned folder may still be missing.
		if (create && !dir.exists() && !dir.mkdirs())
			log.warn("CodeMapper " + name + ": unable to create folder " + dir);
		return dir;
	}

	private CodeMapper load()
	{
		CodeMapper m = new CodeMapper();
		File dir = getCodeMapDir();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
		// listFiles gives null when the folder is missing, is not a folder or cannot be listed. An
		// empty mapper is then cached, and only reloadCM tries again.
		if (files == null)
		{
			log.warn("CodeMapper " + name + ": no code map folder " + dir);
			return m;
		}
		// Files sort by pathname, so 10_x.xml comes before 2_y.xml; this order decides the order
		// in which maps are added and which duplicate name triggers the warning.
		Arrays.sort(files);
		DocumentBuilder builder;
		try
		{
			// The factory is left at its defaults and is not namespace-aware, so element names are
			// compared as written, prefixes included.
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (Exception e)
		{
			// Without a parser there is no mapper at all; the exception reaches the caller of
			// getMapper or reloadCM, and a reload then keeps the old maps.
			throw new IllegalStateException("CodeMapper " + name + ": no XML parser", e);
		}
		for (File f : files)
		{
			try
			{
				CodeMap cm = read(builder.parse(f).getDocumentElement(), f);
				if (m.getCodeMap(cm.getName()) != null)
					log.warn("CodeMapper " + name + ": code map " + cm.getName() + " in " + f + " replaces an earlier one");
				m.addCodeMap(cm);
			}
			catch (Exception e)
			{
				// A file that fails to parse or is rejected by read is logged and skipped; the
				// maps from the other files are kept.
				log.error("CodeMapper " + name + ": unable to read code map " + f + " - " + e, e);
			}
		}
		log.info("CodeMapper " + name + ": " + m.size() + " code maps read from " + dir);
		return m;
	}

	private static CodeMap read(Element root, File f) throws Exception
	{
		if (!"codeMap".equals(root.getNodeName()))
			throw new Exception("root element is not <codeMap>");
		CodeMap cm = new CodeMap();
		String n = attr(root, "name");
		// The file filter guarantees the .xml suffix, so e.g. FQ_DEFAULT_CFG.xml names its map
		// FQ_DEFAULT_CFG.
		cm.setName(n != null ? n : f.getName().substring(0, f.getName().length() - ".xml".length()));
		cm.setGroup(attr(root, "group"));
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) node;
			// Any element other than codeItem rejects the whole file, not just that item.
			if (!"codeItem".equals(e.getNodeName()))
				throw new Exception("unknown element <" + e.getNodeName() + ">");
			String key = attr(e, "key");
			if (key == null)
				throw new Exception("<codeItem> without key");
			String value = attr(e, "value");
			// A value attribute wins even when it is empty. The trimmed text is used only when the
			// attribute is absent, and blank text leaves the value null.
			if (value == null && e.getTextContent().trim().length() > 0)
				value = e.getTextContent().trim();
			CodeItem ci = new CodeItem(key, value, attr(e, "codingScheme"), attr(e, "classification"), attr(e, "classCode"));
			ci.setCodeVariable(attr(e, "codeVariable"));
			ci.setCodeSystem(attr(e, "codeSystem"));
			ci.setCodeSystemName(attr(e, "codeSystemName"));
			cm.addCodeItem(ci);
		}
		return cm;
	}

	private static String attr(Element e, String name)
	{
		// Tells an absent attribute (null) apart from an empty one (""), which getAttribute alone
		// would not do.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getCodeMapDir() + "]";
	}
}
