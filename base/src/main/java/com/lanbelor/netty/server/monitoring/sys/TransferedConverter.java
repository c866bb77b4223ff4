/*
 * Formats a byte count in binary (1024) steps for the connection log.
 */
package com.lanbelor.netty.server.monitoring.sys;

import java.util.Locale;

/**
 * Shows an amount of transferred bytes in readable units, e.g. 512 -> "512 B",
 * 1536 -> "1.50 KB", 10485760 -> "10.00 MB".
 */
public class TransferedConverter
{
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	public String value(long bytes)
	{
		if (bytes < 1024)
			return bytes + " B";
		double v = bytes;
		int u = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB: 1536 becomes 1.5 after
		// one step and shows as "1.50 KB"; 2^50 bytes stops at "1024.00 TB".
		while (v >= 1024 && u < UNITS.length - 1)
		{
			v /= 1024;
			u++;
		}
		// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
		return String.format(Locale.ROOT, "%.2f %s", v, UNITS[u]);
	}
}
