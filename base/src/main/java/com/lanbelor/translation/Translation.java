/*
 * Maps locale strings to a lowercase language code, then loads that language's label properties on
 * first use and caches them. A language without labels falls back to the default language's set.
 * translate returns the label itself when no text exists. The cache is a static concurrent map
 * shared by all callers until reloadLanguageProperties empties it.
 */
package com.lanbelor.translation;

import com.lanbelor.configuration.jboss.JBossConfigDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Label texts per language, for renderings of documents (e.g. the CDA stylesheets' headings). The
 * labels of a language are the properties file <code>labels_&lt;lang&gt;.properties</code> (UTF-8) in
 * <code>&lt;configdir&gt;/translation/</code>, else the copy on the class path under
 * <code>translation/</code>. They are read on first use and again after
 * {@link #reloadLanguageProperties()}.
 */
public class Translation
{
	public static final String DEFAULT_LANGUAGE = "en";
	public static final String FOLDER = "translation";

	private static final Logger log = Logger.getLogger(Translation.class);
	private static final Map<String, Properties> labels = new ConcurrentHashMap<String, Properties>();

	/**
	 * @param strLocale a locale or language code, e.g. "de-AT", "de_AT", "DE"
	 * @return its language in lower case, e.g. "de"; {@value #DEFAULT_LANGUAGE} for none
	 */
	public static String getLanguageFromLocale(String strLocale)
	{
		if (strLocale == null || strLocale.trim().length() == 0)
			return DEFAULT_LANGUAGE;
		String s = strLocale.trim();
		// A hyphen is preferred and an underscore is tried only if there is none, so "de_AT" gives
		// "de". A separator at index 0 is kept, so "-x" stays "-x".
		int i = s.indexOf('-');
		if (i < 0)
			i = s.indexOf('_');
		if (i > 0)
			s = s.substring(0, i);
		return s.toLowerCase();
	}

	/**
	 * @return the labels of the language (of the default language when the language has none); an
	 *         empty set if there are none at all
	 */
	public static Properties getLabels(String strLanguage)
	{
		String lang = getLanguageFromLocale(strLanguage);
		Properties p = labels.get(lang);
		if (p == null)
		{
			p = _read(lang);
			// A language with no file, or an unreadable one, shares the default language's
			// Properties object. The recursion ends because the default language is never retried.
			if (p.isEmpty() && !lang.equals(DEFAULT_LANGUAGE))
				p = getLabels(DEFAULT_LANGUAGE);
			// Empty sets are cached too, so a missing file is not searched again until a reload.
			// The get and put are not atomic: two threads may both read a language, and the last
			// put wins.
			labels.put(lang, p);
		}
		return p;
	}

	/**
	 * @return the text of the label in the language, the label itself if there is none
	 */
	public static String translate(String strLabel, String strLanguage)
	{
		return getLabels(strLanguage).getProperty(strLabel, strLabel);
	}

	/**
	 * Forgets the labels read; the next use reads them again.
	 */
	public static void reloadLanguageProperties()
	{
		labels.clear();
	}

	private static Properties _read(String lang)
	{
		Properties p = new Properties();
		String name = "labels_" + lang + ".properties";
		try
		{
			InputStream in = null;
			File dir = JBossConfigDir.getJBossConfigDir();
			// A copy in the config directory wins over the class path copy; without a config
			// directory only the class path is tried.
			if (dir != null && new File(new File(dir, FOLDER), name).isFile())
				in = new FileInputStream(new File(new File(dir, FOLDER), name));
			else
				in = Translation.class.getClassLoader().getResourceAsStream(FOLDER + "/" + name);
			// When neither copy is found, the result is an empty set, which getLabels then treats
			// as missing.
			if (in == null)
				return p;
			try
			{
				// Reads through a UTF-8 reader rather than the default stream encoding of
				// Properties, so non-Latin labels load as written.
				p.load(new InputStreamReader(in, "UTF-8"));
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			// Read errors are only logged; whatever p holds at that point is returned.
			log.warn("unable to read the labels " + name + ": " + e, e);
		}
		return p;
	}
}
