/*
 * Parses the Tsx string into a map from SOP class UID to its list of transfer syntaxes and prints
 * that map back in the same format. Duplicate pairs are kept only once.
 */
package com.melvitro.dto.filelocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The SOP classes stored in a file location with their transfer syntaxes, kept in
 * FileLocationDto.Tsx as "cuid=tsx1,tsx2;cuid2=tsx3".
 */
public class FileLocationTsxInfo
{
	private HashMap<String, Vector<String>> mapClassUids = new HashMap<String, Vector<String>>();

	public FileLocationTsxInfo(String tsx)
	{
		if (tsx == null)
			return;
		String[] cl = tsx.split(";");
		for (int i = 0; i < cl.length; i++)
		{
			int p = cl[i].indexOf('=');
			// Skips entries with no '=' or with nothing before it.
			if (p <= 0)
				continue;
			String[] ts = cl[i].substring(p + 1).split(",");
			for (int j = 0; j < ts.length; j++)
			{
				// Blank transfer syntaxes are skipped and both parts are trimmed; e.g. "c= t1,,t2"
				// gives c with [t1, t2].
				if (ts[j].trim().length() > 0)
					add(cl[i].substring(0, p).trim(), ts[j].trim());
			}
		}
	}

	/** @return false if it was already there */
	public boolean add(String cuid, String tsx)
	{
		Vector<String> v = mapClassUids.get(cuid);
		if (v == null)
		{
			v = new Vector<String>();
			mapClassUids.put(cuid, v);
		}
		// The list stays free of duplicates, and the return value tells addTsx whether Tsx must be
		// rewritten.
		if (v.contains(tsx))
			return false;
		v.add(tsx);
		return true;
	}

	/** per SOP class UID the Vector of its transfer syntax UIDs */
	public HashMap getMapClassUids()
	{
		// Returns the internal map itself, so changes to it show in toString.
		return mapClassUids;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Classes come out in HashMap order, which can differ from the parsed order; the transfer
		// syntaxes of a class keep the order in which they were added.
		for (Iterator<String> it = mapClassUids.keySet().iterator(); it.hasNext();)
		{
			String cuid = it.next();
			if (sb.length() > 0)
				sb.append(';');
			sb.append(cuid).append('=');
			Vector<String> v = mapClassUids.get(cuid);
			for (int i = 0; i < v.size(); i++)
				sb.append(i > 0 ? "," : "").append(v.get(i));
		}
		return sb.toString();
	}
}
