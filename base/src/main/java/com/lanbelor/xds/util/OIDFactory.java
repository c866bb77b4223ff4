package com.lanbelor.xds.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Makes new OIDs for XDS unique ids and checks OID syntax. Without a root an OID is derived from a
 * random UUID ("2.25.&lt;UUID as integer&gt;", ISO/IEC 9834-8); below a root the new arc is the
 * current time in milliseconds followed by a counter.
 */
public class OIDFactory
{
	/** XDS unique ids (OIDs) may have at most 64 characters */
	public static final int MAX_OID_LENGTH = 64;

	private static final OIDFactory instance = new OIDFactory();

	private long lastTime = 0;
	private int counter = 0;

	private OIDFactory()
	{
	}

	public static OIDFactory getInstance()
	{
		return instance;
	}

	/**
	 * @return a new OID below 2.25
	 */
	public String newOID()
	{
		UUID u = UUID.randomUUID();
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(u.getMostSignificantBits());
		b.putLong(u.getLeastSignificantBits());
		return "2.25." + new BigInteger(1, b.array()).toString();
	}

	/**
	 * @param root the OID below which the new one is made
	 * @return root + "." + milliseconds + "." + counter, unique within this JVM
	 */
	public synchronized String newOID(String root)
	{
		long now = System.currentTimeMillis();
		if (now != lastTime)
		{
			lastTime = now;
			counter = 0;
		}
		counter++;
		String r = root.endsWith(".") ? root.substring(0, root.length() - 1) : root;
		return r + "." + now + "." + counter;
	}

	/**
	 * @return true if the value is an OID (arcs of digits without leading zeros, separated by
	 *         dots, first arc 0, 1 or 2) of at most 64 characters, also in its URN form
	 *         "urn:oid:&lt;OID&gt;" (e.g. a home community ID)
	 */
	public boolean isValidOID(String oid)
	{
		if (oid != null && oid.startsWith("urn:oid:"))
			oid = oid.substring("urn:oid:".length());
		return oid != null && oid.length() <= MAX_OID_LENGTH && oid.matches("[0-2](\\.(0|[1-9][0-9]*))+");
	}
}
