/*
 * Builds the {label, value} list of template files for a configuration-editor value loader. It
 * seeds the folder from the class path only when it holds no file of any listed extension. It then
 * lists each extension, trims the labels and sorts them. copyResourceFolder reads from plain
 * directories or jar files and never overwrites an existing file.
 */
package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Value loader of the configuration editor that offers the template files of a folder (report
 * templates, stylesheets ...). A folder that holds none of the templates yet is first filled with
 * the templates shipped on the class path under the resource folder of the same kind (e.g.
 * "reporttemplates/", "styles/"). Each pair is {label, value}: the label is the file name without
 * extension (and without the locale prefix, see {@link #strgLocale}), the value the name as
 * {@link FileSystemUtil#listFiles(File, String, boolean, boolean)} gives it.
 */
public abstract class EhrBaseTemplateValuesLoader extends MultiValueClass
{
	private static final Logger log = Logger.getLogger(EhrBaseTemplateValuesLoader.class);

	/**
	 * Prefix of the file names offered, e.g. "de_" for German templates; null offers all files.
	 */
	protected String strgLocale = null;

	/**
	 * The parameter is not used.
	 */
	public String[][] getLabeledMultiValues(String parameter)
	{
		return getLabeledMultiValues();
	}

	/**
	 * @param strDir the template folder
	 * @param strResourcePath the class path folder of the shipped templates
	 * @param extensions the template file extensions (without dot)
	 * @param bolWithExtension values keep the extension
	 * @param bolWithPath values are absolute paths
	 * @return the templates, sorted by label
	 */
	public String[][] getLabeledMultiValues(String strDir, String strResourcePath, String[] extensions, boolean bolWithExtension, boolean bolWithPath)
	{
		File dir = new File(strDir);
		// Seeding happens only when the folder has no template of any listed extension. A folder
		// with even one template is left as it is, and shipped templates added later are not
		// copied.
		if (!_hasTemplates(dir, extensions))
			copyResourceFolder(strResourcePath, dir);

		List<String[]> list = new ArrayList<String[]>();
		for (String ext : extensions)
		{
			String[] names = FileSystemUtil.listFiles(dir, ext, bolWithExtension, bolWithPath);
			if (names == null)
				continue;
			for (String value : names)
			{
				String label = new File(value).getName();
				if (label.endsWith("." + ext))
					label = label.substring(0, label.length() - ext.length() - 1);
				// With strgLocale "de_" and extension "xsl", "de_report.xsl" gives the label
				// "report", while "en_report.xsl" is skipped.
				if (strgLocale != null)
				{
					if (!label.startsWith(strgLocale))
						continue;
					label = label.substring(strgLocale.length());
				}
				list.add(new String[] { label, value });
			}
		}
		String[][] values = list.toArray(new String[list.size()][]);
		// Labels are compared case-sensitively, so uppercase labels sort before lowercase ones.
		// Equal labels, such as one name under two extensions, keep their listing order.
		Arrays.sort(values, new Comparator<String[]>() {
			public int compare(String[] a, String[] b)
			{
				return a[0].compareTo(b[0]);
			}
		});
		return values;
	}

	private static boolean _hasTemplates(File dir, String[] extensions)
	{
		for (String ext : extensions)
		{
			String[] names = FileSystemUtil.listFiles(dir, ext, true, false);
			if (names != null && names.length > 0)
				return true;
		}
		return false;
	}

	/**
	 * Copies the files of a class path folder (not its sub folders) into the folder; files already
	 * there are kept.
	 *
	 * @return the number of files copied
	 */
	public static int copyResourceFolder(String strResourcePath, File dir)
	{
		int n = 0;
		if (strResourcePath == null || strResourcePath.length() == 0)
			return 0;
		// The path is made relative with a trailing slash, so "/styles" and "styles" both become
		// "styles/", since class loader resource names have no leading slash.
		String res = strResourcePath.replace('\\', '/');
		if (res.startsWith("/"))
			res = res.substring(1);
		if (!res.endsWith("/"))
			res = res + "/";
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
				cl = EhrBaseTemplateValuesLoader.class.getClassLoader();
			// Every class path entry that holds the folder is visited, so templates from several
			// jars are merged.
			Enumeration<URL> urls = cl.getResources(res);
			while (urls.hasMoreElements())
			{
				URL url = urls.nextElement();
				List<String> names = new ArrayList<String>();
				if ("file".equals(url.getProtocol()))
				{
					// The URL path is decoded so that a folder name with escaped characters such
					// as %20 resolves; sub folders are skipped.
					File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
					if (files != null)
						for (File f : files)
							if (f.isFile())
								names.add(f.getName());
				}
				else if ("jar".equals(url.getProtocol()))
				{
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();)
					{
						String e = en.nextElement().getName();
						// Only entries directly below the folder count. With "styles/", the entry
						// "styles/a.xsl" is taken as "a.xsl", while "styles/" itself and
						// "styles/sub/b.xsl" are not.
						if (e.startsWith(res) && e.length() > res.length() && e.indexOf('/', res.length()) < 0)
							names.add(e.substring(res.length()));
					}
				}
				for (String name : names)
				{
					File target = new File(dir, name);
					// Existing files are never overwritten, so a name found in several class path
					// entries is copied only once.
					if (target.exists())
						continue;
					// The folder is created only when there is a file to copy.
					dir.mkdirs();
					InputStream in = cl.getResourceAsStream(res + name);
					if (in == null)
						continue;
					try
					{
						OutputStream out = new FileOutputStream(target);
						try
						{
							FileSystemUtil.copyInOut(in, out);
						}
						finally
						{
							out.close();
						}
					}
					finally
					{
						in.close();
					}
					n++;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure ends the copying and is only logged, and the method still returns the
			// count of files copied so far.
			log.warn("unable to copy the templates of " + res + " to " + dir + ": " + e, e);
		}
		if (n > 0)
			log.info(n + " templates of " + res + " copied to " + dir);
		return n;
	}
}
