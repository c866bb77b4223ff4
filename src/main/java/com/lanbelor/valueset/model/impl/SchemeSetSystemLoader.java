/*
 * Loads and caches the value set configuration for each code system definition and language.
 * getSchemeSetSystem normalizes the language and looks its key up in a shared concurrent map. On a
 * miss it calls _load, which prefers a file in the configuration directory over a class path
 * resource and checks that the root element is a scheme set system. A language without a file
 * falls back, through a recursive call, to the default language, and that result is also cached
 * under the requested key. reload empties the map.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The scheme set systems by code system and language, each read once from
 * <code>&lt;configdir&gt;/valueset/&lt;CodeSystemDef&gt;_&lt;lang&gt;.xml</code>, else from the class path
 * <code>valueset/&lt;CodeSystemDef&gt;_&lt;lang&gt;.xml</code> (format: {@link COBClassModelValueSet}). A
 * language without its own file uses that of {@value #DEFAULT_LANGUAGE}.
 */
public final class SchemeSetSystemLoader {

	public static final String FOLDER = "valueset";
	public static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Keyed by CodeSystemDef name, an underscore and the lower-case language, e.g. "<name>_de".
	 * After a fallback, several keys may hold the same object.
	 */
	private static final Map<String, SchemeSetSystem> systems = new ConcurrentHashMap<String, SchemeSetSystem>();

	/**
	 * @param lang language code, e.g. "de"; null for the default language
	 * @throws CodeSystemException neither the language nor the default language has a file, or it
	 *             cannot be read
	 */
	public static SchemeSetSystem getSchemeSetSystem(CodeSystemDef def, String lang) throws CodeSystemException {
		// Example: " DE " becomes "de", and null, "" or blanks become "en".
		String l = (lang == null || lang.trim().length() == 0) ? DEFAULT_LANGUAGE : lang.trim().toLowerCase();
		String key = def.name() + "_" + l;
		SchemeSetSystem s = systems.get(key);
		if (s == null) {
			// Two threads may both miss and both load, and the later put replaces the earlier
			// result.
			s = _load(key);
			if (s == null) {
				if (l.equals(DEFAULT_LANGUAGE))
					throw new CodeSystemException("no value set configuration " + key + ".xml");
				// The recursion stops after one step, because with the default language a missing
				// file throws above instead of recursing.
				s = getSchemeSetSystem(def, DEFAULT_LANGUAGE);
			}
			systems.put(key, s);
		}
		return s;
	}

	/**
	 * Forgets the systems read; the next use reads them again.
	 */
	public static void reload() {
		systems.clear();
	}

	private static SchemeSetSystem _load(String key) throws CodeSystemException {
		COBClassModelValueSet.init();
		String name = key + ".xml";
		File dir = JBossConfigDir.getJBossConfigDir();
		COB cob;
		if (dir != null && new File(new File(dir, FOLDER), name).isFile()) {
			cob = COBClassModel.instance().load(new File(new File(dir, FOLDER), name));
		} else {
			InputStream in = SchemeSetSystemLoader.class.getClassLoader().getResourceAsStream(FOLDER + "/" + name);
			if (in == null)
				return null;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				cob = COBClassModel.instance().load(f.newDocumentBuilder().parse(in).getDocumentElement());
			} catch (CodeSystemException e) {
				throw e;
			} catch (Exception e) {
				throw new CodeSystemException("unable to read value set configuration " + name, e);
			} finally {
				try {
					in.close();
				} catch (Exception e) {
					// read already
				}
			}
		}
		if (!(cob instanceof SchemeSetSystem))
			throw new CodeSystemException(name + " is no <schemeSetSystem>");
		return (SchemeSetSystem) cob;
	}
}
