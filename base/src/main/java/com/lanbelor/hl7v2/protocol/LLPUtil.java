/*
 * Extracts the MSH segment and splits text from raw HL7 v2 bytes without parsing them, for use
 * when a message could not be parsed.
 */
package com.lanbelor.hl7v2.protocol;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Helpers for raw (not parsed) HL7 v2 data, e.g. to answer a message that could not be parsed.
 */
public class LLPUtil
{
	/**
	 * @return the MSH segment of the raw message (from "MSH" to the first segment end, framing
	 *         bytes removed)
	 * @throws Exception if the data holds no MSH segment
	 */
	public static String retrieveMSHFromHL7(byte[] data, ArchiveLogMessage log) throws Exception
	{
		// ISO-8859-1 maps every byte to one character, so string indices equal byte offsets and no
		// byte can fail to decode.
		String s = new String(data, StandardCharsets.ISO_8859_1);
		int start = s.indexOf("MSH");
		if (start < 0)
			throw new Exception("LLPUtil: no MSH segment found in received data (" + data.length + " bytes)");
		int end = start;
		// Stops at the segment end or at the MLLP end byte, e.g. "<VT>MSH|^~\&|A<CR>PID…" gives
		// "MSH|^~\&|A".
		while (end < s.length() && s.charAt(end) != '\r' && s.charAt(end) != '\n' && s.charAt(end) != TmedLowerLayerProtocol.END1)
			end++;
		String msh = s.substring(start, end);
		// "MSH" alone, without the field separator after it, is refused.
		if (msh.length() < 4)
			throw new Exception("LLPUtil: MSH segment too short :" + msh);
		if (log != null && log.shouldLogFine())
			log.fine("LLPUtil retrieved MSH :" + msh);
		return msh;
	}

	/**
	 * Splits at every occurrence of the literal delimiter, keeping empty parts: "a||b" split at "|"
	 * gives "a", "", "b".
	 */
	public static String[] split(String s, String delimiter)
	{
		ArrayList<String> parts = new ArrayList<String>();
		int from = 0;
		int i;
		while ((i = s.indexOf(delimiter, from)) >= 0)
		{
			parts.add(s.substring(from, i));
			from = i + delimiter.length();
		}
		// The part after the last delimiter is always added, so "a|" gives "a" and "".
		parts.add(s.substring(from));
		return parts.toArray(new String[parts.size()]);
	}
}
