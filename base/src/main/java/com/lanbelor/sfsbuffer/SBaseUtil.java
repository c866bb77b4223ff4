/*
 * Compresses a whole byte array into zlib-wrapped deflate data and restores it. Both directions
 * loop over a 4 KB buffer until the stream ends and always release the native Deflater or Inflater
 * in finally.
 */
package com.lanbelor.sfsbuffer;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Byte buffer helpers: zlib (deflate) compression of a whole buffer and its reverse.
 */
public class SBaseUtil {

	/**
	 * Compresses data with the given deflate level (0 = none ... 9 = best).
	 */
	public static byte[] compress(byte[] data, int level) {
		Deflater deflater = new Deflater(level);
		try {
			deflater.setInput(data);
			// Calling finish before the loop tells the deflater that all input is present, which
			// is what lets finished() become true.
			deflater.finish();
			// The capacity is only a first guess (half the input plus 16); the stream grows as
			// needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				out.write(buf, 0, deflater.deflate(buf));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Restores data compressed by {@link #compress(byte[], int)}.
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// A zero-byte step that still wants input or a dictionary means the data ended
				// early or needs a preset dictionary; without this check the loop would never end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("incomplete deflate data");
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
