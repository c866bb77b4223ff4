/*
 * Locates configuration files in a fixed fallback order. A plain file in the given folder wins;
 * otherwise the resource under the class path folder is opened, first through the thread's context
 * class loader and then through this class's own loader. loadProperties builds on readFile and
 * always closes the stream it opened.
 */
package com.lanbelor.cda.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a configuration file from its configuration folder, or, when the folder does not have it,
 * the copy shipped on the class path.
 */
public class FileUtilities
{
	/**
	 * @param strDirectory the configuration folder
	 * @param strResourcePath the class path folder of the shipped copy
	 * @param strFileName the file
	 * @return the file's content; the caller closes it
	 * @throws FileNotFoundException neither the folder nor the class path has the file
	 */
	public static InputStream readFile(String strDirectory, String strResourcePath, String strFileName) throws FileNotFoundException
	{
		if (strDirectory != null)
		{
			File f = new File(strDirectory, strFileName);
			// isFile passes over a directory of the same name and falls through to the class path.
			if (f.isFile())
				return new FileInputStream(f);
		}
		// Backslashes become slashes and a leading slash is dropped, because ClassLoader resource
		// names take none; for example \l2templates with a.xsl gives l2templates/a.xsl.
		String res = (strResourcePath == null || strResourcePath.length() == 0) ? strFileName : strResourcePath.replace('\\', '/') + "/" + strFileName;
		if (res.startsWith("/"))
			res = res.substring(1);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(res);
		if (in == null)
			in = FileUtilities.class.getClassLoader().getResourceAsStream(res);
		if (in == null)
			throw new FileNotFoundException(strFileName + " neither in " + strDirectory + " nor on the class path (" + res + ")");
		return in;
	}

	/**
	 * Reads properties with {@link #readFile}: the XML form (java.util.Properties.loadFromXML)
	 * for a name ending with ".xml", the plain form otherwise.
	 */
	public static Properties loadProperties(String strDirectory, String strResourcePath, String strFileName) throws Exception
	{
		Properties p = new Properties();
		InputStream in = readFile(strDirectory, strResourcePath, strFileName);
		try
		{
			// The suffix test ignores case, so "Codes.XML" is also read in the XML form.
			if (strFileName.toLowerCase().endsWith(".xml"))
				p.loadFromXML(in);
			else
				p.load(in);
		}
		finally
		{
			in.close();
		}
		return p;
	}
}
