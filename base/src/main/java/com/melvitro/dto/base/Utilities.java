/*
 * Adds to the inherited helpers a memory figure in whole megabytes, a stream-to-buffer copy that
 * hands off to FileSystemUtil, and the step from a GZIP byte array to a parsed DOM Document, with
 * an optional finest-level size log in between.
 */
package com.melvitro.dto.base;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * The archive's general helpers (GUIDs, current time, GZIP, memory figures). They are those of
 * the util part's {@link com.lanbelor.util.base.Utilities}, which this class extends, plus the
 * few the archive and the proxy need beyond them.
 */
public class Utilities extends com.lanbelor.util.base.Utilities {

	/**
	 * @return the memory used by the JVM in MB
	 */
	public static long usedMemoryM() {
		// Both divisions truncate, so 1,572,864 bytes give 1 and anything under 1,048,576 bytes
		// gives 0.
		return usedMemory() / 1024L / 1024L;
	}

	/**
	 * Copies the stream to the buffer; the stream is not closed.
	 */
	public static void copyInOut(InputStream in, ByteArrayOutputStream out) throws IOException {
		FileSystemUtil.copyInOut(in, out);
	}

	/**
	 * Un-GZIPs data written with {@link #CompressByteArray(byte[])} and parses it as XML.
	 */
	public static Document unCompressByteToXml(ArchiveLogMessage log, byte[] compressed) throws Exception {
		byte[] xml = UncompressByteArray(compressed);
		// A null log is allowed and skips the size line; null arrays count as 0 bytes in it.
		if (log != null && log.shouldLogFinest())
			log.addFinest("Utilities.unCompressByteToXml: " + (compressed == null ? 0 : compressed.length) + " -> "
					+ (xml == null ? 0 : xml.length) + " bytes");
		return new XmlReader().read(xml);
	}
}
