/*
 * Applies a list of Terser path assignments, read from a text file, to HL7 v2 messages.
 * parseConfiguration fills the list and editMessage replays it in file order on each message; both
 * lock the list, so a reload never swaps edits in the middle of one message.
 */
package com.lanbelor.hl7v2.manipulator;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Edits HL7 v2 messages in place after a configuration file. Each line (UTF-8; empty lines and
 * lines starting with # are skipped) is one edit, applied in file order:
 * <ul>
 * <li><code>/PID-3-4-2=1.2.3</code> sets the field (Terser path) to the text after the first '='</li>
 * <li><code>/PID-19=</code> empties the field</li>
 * <li><code>/MSH-5-1=@/MSH-3-1</code> copies the value of another field (read before this edit)</li>
 * </ul>
 * Without a configuration no message is changed.
 */
public class HL7Editor
{
	/**
	 * Each entry is {Terser path, raw value}; shared between the reload and the editing threads.
	 */
	private final ArrayList<String[]> edits = new ArrayList<String[]>();

	/** reads the edits of the file, replacing those read before */
	public void parseConfiguration(File cfg) throws Exception
	{
		// Collected into a local list first, so a file with a bad line throws and leaves the
		// earlier edits in force.
		ArrayList<String[]> list = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(cfg), "UTF-8"));
		try
		{
			String line;
			int n = 0;
			while ((line = r.readLine()) != null)
			{
				n++;
				String l = line.trim();
				if (l.length() == 0 || l.startsWith("#"))
					continue;
				int eq = l.indexOf('=');
				// eq <= 0 rejects lines with no '=' or with nothing before it; the value is not
				// trimmed, so trailing blanks are written into the field.
				if (eq <= 0 || !l.startsWith("/"))
					throw new Exception("HL7Editor: line " + n + " of " + cfg + " is no edit (/SEG-n[-c[-s]]=value) :" + line);
				// Splits at the first '=', so further '=' characters stay in the value.
				list.add(new String[] { l.substring(0, eq).trim(), l.substring(eq + 1) });
			}
		} finally
		{
			r.close();
		}
		synchronized (edits)
		{
			edits.clear();
			edits.addAll(list);
		}
	}

	/** applies the edits to the message */
	public void editMessage(Message msg) throws Exception
	{
		Terser t = new Terser(msg);
		synchronized (edits)
		{
			for (String[] e : edits)
			{
				String v = e[1];
				if (v.startsWith("@/"))
					v = t.get(v.substring(1));
				// A missing source value (null) empties the target field.
				t.set(e[0], v == null ? "" : v);
			}
		}
	}
}
