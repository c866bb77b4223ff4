/*
 * Reads every plug-in file on the class path once into one Properties object and keeps it until
 * reset. From those properties it creates one shared creator per plug-in name and a new handler
 * instance on every createHandler call. Entries without a dot are plug-in names; entries
 * containing ".handler." name handler classes. All class names need a public no-argument
 * constructor.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Which plug-ins the EHR base knows and which handlers they have, read from the class path file
 * {@value #RESOURCE} (all files of that name, later ones add to earlier ones):
 *
 * <pre>
 * &lt;plug-in name&gt;=&lt;creator class&gt;
 * &lt;plug-in name&gt;.handler.&lt;handler name&gt;=&lt;handler class&gt;
 * </pre>
 */
public class EhrBasePluginRegistry
{
	public static final String RESOURCE = "ehr-plugins.properties";
	private static final String HANDLER = ".handler.";

	private static final Logger log = Logger.getLogger(EhrBasePluginRegistry.class);

	/**
	 * Null means not read yet; props() fills it on first use and after reset.
	 */
	private static Properties props = null;
	/**
	 * Creators are cached per plug-in name, so all sessions share one creator instance.
	 */
	private static final Map<String, EhrBasePluginCreator> creators = new HashMap<String, EhrBasePluginCreator>();

	private static synchronized Properties props()
	{
		if (props == null)
		{
			Properties p = new Properties();
			try
			{
				ClassLoader cl = EhrBasePluginRegistry.class.getClassLoader();
				// Every jar or directory may ship its own file, and all of them are read.
				Enumeration<URL> urls = cl.getResources(RESOURCE);
				while (urls.hasMoreElements())
				{
					URL url = urls.nextElement();
					InputStream in = url.openStream();
					try
					{
						// Loading into the same Properties means a key repeated in a later file
						// replaces the earlier value.
						p.load(in);
					}
					finally
					{
						in.close();
					}
					log.info("EHR plug-ins read from " + url);
				}
			}
			catch (Exception e)
			{
				// A read failure is only logged; what was loaded so far is kept and cached, and
				// nothing is read again until reset.
				log.error("unable to read " + RESOURCE + ": " + e, e);
			}
			props = p;
		}
		return props;
	}

	/**
	 * @return the names of the configured plug-ins
	 */
	public static synchronized String[] getPluginNames()
	{
		List<String> list = new ArrayList<String>();
		for (String k : props().stringPropertyNames())
			if (k.indexOf('.') < 0)
				list.add(k);
		// Sorted so the list comes out in the same order every time, whatever order the class path
		// files were read in.
		java.util.Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return the creator of the plug-in, one instance per name
	 * @throws EhrException no creator configured for the name, or it cannot be created
	 */
	public static synchronized EhrBasePluginCreator getCreator(String pluginName) throws EhrException
	{
		EhrBasePluginCreator c = creators.get(pluginName);
		if (c == null)
		{
			String cls = props().getProperty(pluginName);
			if (cls == null)
				throw new EhrException(EhrExceptionCode.PLUGIN_NOT_FOUND, "no plug-in '" + pluginName + "' in " + RESOURCE);
			try
			{
				// Trimmed because values in a properties file may carry trailing blanks; the class
				// needs a no-argument constructor.
				c = (EhrBasePluginCreator) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new EhrException(EhrExceptionCode.PLUGIN_NOT_FOUND, "unable to create the creator " + cls + " of plug-in '" + pluginName + "': " + e, e);
			}
			// Cached only after successful creation, so a failed name is tried again on the next
			// call.
			creators.put(pluginName, c);
		}
		return c;
	}

	/**
	 * @return a new handler of the plug-in
	 * @throws EhrException no handler of that name configured for the plug-in, or it cannot be
	 *             created
	 */
	public static EhrBasePluginHandler<?> createHandler(String pluginName, String handlerName) throws EhrException
	{
		// Looks up a key such as "Reporting.handler.Main"; unlike getCreator, every call returns a
		// fresh instance, and EhrBasePlugin caches it.
		String cls = props().getProperty(pluginName + HANDLER + handlerName);
		if (cls == null)
			throw new EhrException(EhrExceptionCode.HANDLER_NOT_FOUND, "no handler '" + handlerName + "' of plug-in '" + pluginName + "' in " + RESOURCE);
		try
		{
			return (EhrBasePluginHandler<?>) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new EhrException(EhrExceptionCode.HANDLER_NOT_FOUND, "unable to create the handler " + cls + " of plug-in '" + pluginName + "': " + e, e);
		}
	}

	/**
	 * Forgets the creators and reads the file again on next use.
	 */
	public static synchronized void reset()
	{
		// The next call of any lookup reads the files again, so creators made before reset are no
		// longer handed out.
		props = null;
		creators.clear();
	}
}
