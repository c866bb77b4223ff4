/*
 * Loads the PAP configuration once into a lazily created singleton, seeding the folder from the
 * class path when its main file is missing. _load reads the groups and legal texts from the main
 * file, then each active policy file in name order, adding its preset or template to its group's
 * sorted lists. Presets also keep their XACML PolicySet element by id for later lookup. The
 * getters read this state without copying it, except for getGroupListClone and the schema streams.
 */
package com.lanbelor.ehr.base.plugin.pap;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;
import com.lanbelor.ehr.base.plugin.pap.converter.XMLTemplateToPolicySetConverter;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyTemplate;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.utilities.ConfigUtilities;
import com.lanbelor.ehr.base.plugin.pap.utilities.SortingUtilities;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The PAP configuration, read from the folder <code>&lt;configdir&gt;/pap</code> (filled with the
 * shipped configuration of the class path folder "pap/" when it has no {@value #CONFIG_FILE}):
 * <ul>
 * <li>{@value #CONFIG_FILE}: &lt;papConfiguration&gt; with the policy groups (&lt;group code display
 * codingScheme/&gt;, display may be "CodeMapper.&lt;global code map&gt;") and the legal texts of the
 * consent (&lt;legalText lang=".."&gt;)</li>
 * <li>one &lt;name&gt;.cfg.xml per policy: &lt;policy isActive isTemplate [fileRef] [codeSystem]
 * [codeSystemName]&gt; with &lt;group code=".."/&gt; and &lt;notCombinableWith id=".."/&gt;; the
 * policy itself is the file fileRef, else &lt;name&gt;.xml: a XACML 2.0 PolicySet (a policy preset),
 * or a policy set template (see XMLTemplateToPolicySetConverter)</li>
 * <li>{@value #XACML_SCHEMA}: the schema the created XACML policy sets are checked against</li>
 * </ul>
 */
public class PapConfiguration
{
	public static final String FOLDER = "pap";
	public static final String CONFIG_FILE = "PapConfiguration.xml";
	public static final String XACML_SCHEMA = "xacml-2.0-policy-schema.xsd";

	private static final Logger sysLog = Logger.getLogger(PapConfiguration.class);

	/**
	 * getInstance and reload are synchronized on the class, so two threads cannot both build an
	 * instance.
	 */
	private static PapConfiguration instance = null;

	private final File dir;
	private final ArrayList<PolicyGroup> groupList = new ArrayList<PolicyGroup>();
	/**
	 * A later policy file with the same PolicySetId replaces the earlier element here, while both
	 * presets stay in their group lists.
	 */
	private final HashMap<String, Element> presetXml = new HashMap<String, Element>();
	private final HashMap<String, String> legalTexts = new HashMap<String, String>();

	private PapConfiguration(File dir) throws Exception
	{
		this.dir = dir;
		// The shipped folder is copied only when the main file is missing, so a folder that
		// already has one is left as it is.
		if (!new File(dir, CONFIG_FILE).isFile())
			EhrBaseTemplateValuesLoader.copyResourceFolder(FOLDER, dir);
		_load();
	}

	/**
	 * @return the configuration, read on first use
	 */
	public static synchronized PapConfiguration getInstance() throws Exception
	{
		if (instance == null)
			instance = new PapConfiguration(getConfigDirectory());
		return instance;
	}

	/**
	 * Reads the configuration again.
	 */
	public static synchronized PapConfiguration reload() throws Exception
	{
		// If loading fails, instance stays null and the next getInstance tries again. Callers
		// still holding the old object keep using it.
		instance = null;
		return getInstance();
	}

	/**
	 * @return &lt;configdir&gt;/pap (the working directory's pap without a configuration folder)
	 */
	public static File getConfigDirectory()
	{
		File cfg = JBossConfigDir.getJBossConfigDir();
		// Without a server configuration directory, the absolute working directory is used as the
		// base.
		return new File(cfg == null ? new File(".").getAbsoluteFile() : cfg, FOLDER);
	}

	private void _load() throws Exception
	{
		XmlReader reader = new XmlReader();
		Document cfg = reader.read(new File(dir, CONFIG_FILE));
		NodeList nl = cfg.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// A DOM built without namespaces has a null local name, so the node name is used
			// instead.
			String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			if ("group".equals(name))
				ConfigUtilities.createGroup(n, groupList, true);
			else if ("legalText".equals(name))
				legalTexts.put(((Element) n).getAttribute("lang"), n.getTextContent().trim());
		}
		// Only the *.cfg.xml files are matched; the policy XML files they refer to are not.
		// listFiles returns null when the folder cannot be read, which is treated as no files.
		File[] files = dir.listFiles((d, f) -> f.endsWith(".cfg.xml"));
		if (files == null)
			files = new File[0];
		// Sorting gives a fixed load order, so the sorted-list inserts and any same-id
		// replacements come out the same on every load.
		Arrays.sort(files);
		for (File f : files)
		{
			// A broken policy file is logged and skipped, and the rest still load.
			try
			{
				_loadPolicy(reader, f);
			}
			catch (Exception e)
			{
				sysLog.error("PapConfiguration: policy configuration " + f + " not read: " + e, e);
			}
		}
		sysLog.info("PapConfiguration: " + groupList.size() + " groups, " + presetXml.size() + " policy presets read from " + dir);
	}

	private void _loadPolicy(XmlReader reader, File cfgFile) throws Exception
	{
		Element policy = reader.read(cfgFile).getDocumentElement();
		// Inactive policies return before their policy XML is read, so a missing file for them
		// causes no error.
		if (!ConfigUtilities.isActive(policy, cfgFile.getName()))
			return;
		String fileRef = ConfigUtilities.getFileRef(dir.getPath(), policy, cfgFile.getPath());
		Element xml = reader.read(new File(fileRef)).getDocumentElement();
		Element groupNode = XmlInspector.getSpecificElementByName(policy, "group");
		// A policy without a group element is filed under the unknown group.
		PolicyGroup group = groupNode != null ? ConfigUtilities.createGroup(groupNode, groupList, false) : ConfigUtilities.getUnknownGroup(groupList);
		String cs = policy.getAttribute("codeSystem");
		String csn = policy.getAttribute("codeSystemName");
		if (ConfigUtilities.isTemplate(policy, cfgFile.getName()))
		{
			PolicySet tmpl = XMLTemplateToPolicySetConverter.createPolicySetFromTemplate(xml);
			SortingUtilities.addPolicyTemplateToSortedList(group.getPolicyTemplateList(), new PolicyTemplate(tmpl, cs, csn));
		}
		else
		{
			String id = xml.getAttribute("PolicySetId");
			Element descr = XmlInspector.getSpecificElementByName(xml, "Description");
			// When the PolicySet has no Description, its id is used as the display text.
			PolicyPreset preset = new PolicyPreset(id, descr == null ? id : descr.getTextContent().trim(), cs, csn, ConfigUtilities.getNotCombinableWith(policy));
			SortingUtilities.addPolicyPresetToSortedList(group.getPolicyPresetList(), preset);
			presetXml.put(id, xml);
		}
	}

	/**
	 * @return the configured groups with their presets and templates (callers that change them
	 *         work on clones)
	 */
	public ArrayList<PolicyGroup> getGroupList()
	{
		// The live list is returned and shared by every caller, so any change made to it is
		// visible to all of them.
		return groupList;
	}

	/**
	 * @return a copy of the groups
	 */
	public ArrayList<PolicyGroup> getGroupListClone()
	{
		ArrayList<PolicyGroup> l = new ArrayList<PolicyGroup>();
		for (PolicyGroup g : groupList)
			l.add(g.clone());
		return l;
	}

	/**
	 * @return the XACML PolicySet of the configured preset, null if there is none with that id
	 */
	public Element getPolicySetXml(String strPolicySetId)
	{
		return presetXml.get(strPolicySetId);
	}

	/**
	 * @return the ids of the configured presets
	 */
	public String[] getPolicySetIds()
	{
		// The order follows the HashMap keys and is not defined.
		return presetXml.keySet().toArray(new String[presetXml.size()]);
	}

	/**
	 * @return the legal text of the consent in the language (else the English one), "" if none
	 */
	public String getLegalText(String strLanguage)
	{
		// A null language goes straight to "en". For example, "fr" with no French text also falls
		// back to the English text, and to "" when there is none.
		String t = strLanguage == null ? null : legalTexts.get(strLanguage);
		if (t == null)
			t = legalTexts.get("en");
		return t == null ? "" : t;
	}

	/**
	 * @return the XACML 2.0 policy schema (a new stream on each call)
	 */
	public InputStream[] getXacmlPolicySchema() throws Exception
	{
		// A file in the folder takes precedence over the class path copy. The caller closes the
		// returned stream.
		File f = new File(dir, XACML_SCHEMA);
		if (f.isFile())
			return new InputStream[] { new FileInputStream(f) };
		InputStream in = PapConfiguration.class.getClassLoader().getResourceAsStream(FOLDER + "/" + XACML_SCHEMA);
		if (in == null)
			throw new Exception("no " + XACML_SCHEMA + " in " + dir + " or on the class path");
		return new InputStream[] { in };
	}

	public File getDirectory()
	{
		return dir;
	}
}
