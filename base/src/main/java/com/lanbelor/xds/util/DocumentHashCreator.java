package com.lanbelor.xds.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash of an XDS document (XDSDocumentEntry.hash): SHA-1 of the content as lowercase hex.
 */
public class DocumentHashCreator
{
	/**
	 * Reads the stream to its end; the stream is not closed.
	 */
	public static String createHash(InputStream in) throws IOException
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("SHA-1 not available", e);
		}
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			md.update(buf, 0, n);
		return toHex(md.digest());
	}

	public static String createHash(byte[] content)
	{
		try
		{
			return toHex(MessageDigest.getInstance("SHA-1").digest(content));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-1 not available", e);
		}
	}

	private static String toHex(byte[] d)
	{
		StringBuilder sb = new StringBuilder(d.length * 2);
		for (byte b : d)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
