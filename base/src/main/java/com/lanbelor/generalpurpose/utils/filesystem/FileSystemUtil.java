/*
 * Stateless static helpers built around copyInOut: readBytesFromStream, streamToFile and
 * decompress all move bytes through it. Reading and writing whole files goes through
 * FileSystemUtilException with the absolute path in the message. The directory helpers walk the
 * tree recursively. decompress detects the compression format from the decoded bytes before
 * inflating.
 */
package com.lanbelor.generalpurpose.utils.filesystem;

import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;
import com.lanbelor.util.base.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * File and stream helpers: copy streams, read and write whole files, list and delete
 * directories, MD5 digests.
 */
public class FileSystemUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies everything from in to out. Neither stream is closed; out is flushed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copyInOut(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KiB chunks until read returns -1; the count is a long, so streams over 2 GB
		// are counted correctly.
		byte[] buf = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	/**
	 * @return a stream over the bytes written so far
	 */
	public static ByteArrayInputStream copyOutIn(ByteArrayOutputStream out) {
		// toByteArray takes a copy, so later writes to out do not show in the returned stream.
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Reads the stream to its end; the stream is not closed.
	 */
	/** writes the stream into the file (replacing it) and closes the stream */
	public static void streamToFile(File file, InputStream in) throws IOException {
		// The try-with-resources closes both the given stream and the file, even when the copy
		// fails; an existing file is truncated.
		try (InputStream i = in; OutputStream out = new FileOutputStream(file)) {
			copyInOut(i, out);
		}
	}

	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyInOut(in, out);
		return out.toByteArray();
	}

	public static byte[] readFromFile(File file) throws FileSystemUtilException {
		// Anything that is not a regular file, such as a directory or a missing path, is rejected
		// before opening.
		if (!file.isFile())
			throw new FileSystemUtilException("FileSystemUtil.readFromFile - file not found: " + file.getAbsolutePath());
		try (InputStream in = new FileInputStream(file)) {
			return readBytesFromStream(in);
		} catch (IOException e) {
			throw new FileSystemUtilException("FileSystemUtil.readFromFile - unable to read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the bytes to the file, replacing its content; missing parent directories are created.
	 */
	public static void writeBytesToFile(File file, byte[] data) throws FileSystemUtilException {
		// The absolute file is used so a bare relative name still has a parent directory to check.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new FileSystemUtilException("FileSystemUtil.writeBytesToFile - unable to create directory " + parent.getAbsolutePath());
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new FileSystemUtilException("FileSystemUtil.writeBytesToFile - unable to write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	public static void writeBytesToFile(String dir, String fileName, byte[] data) throws FileSystemUtilException {
		writeBytesToFile(new File(dir, fileName), data);
	}

	/**
	 * Creates the directory (with its parents) if missing and, if a file name is given, an empty
	 * file of that name in it if missing.
	 *
	 * @return the file, or the directory when fileName is null
	 */
	public static File createDirAndOrFile(String dir, String fileName) throws FileSystemUtilException {
		File d = new File(dir);
		if (!d.isDirectory() && !d.mkdirs())
			throw new FileSystemUtilException("FileSystemUtil.createDirAndOrFile - unable to create directory " + d.getAbsolutePath());
		if (fileName == null)
			return d;
		File f = new File(d, fileName);
		try {
			// createNewFile returns false for an existing file, which is ignored, so an existing
			// file is kept with its content.
			f.createNewFile();
		} catch (IOException e) {
			throw new FileSystemUtilException("FileSystemUtil.createDirAndOrFile - unable to create file " + f.getAbsolutePath(), e);
		}
		return f;
	}

	/**
	 * Lists the files of a directory (not its sub directories) whose name ends with "." + extension.
	 *
	 * @param bolWithExtension keep the extension in the returned names
	 * @param bolWithPath return absolute paths instead of plain names
	 */
	public static String[] listFiles(File dir, String extension, boolean bolWithExtension, boolean bolWithPath) {
		List<String> names = new ArrayList<String>();
		// listFiles returns null for a non-directory or on an I/O error, which gives an empty
		// result. The order follows the file system, not the name.
		File[] files = dir.listFiles();
		if (files != null) {
			String suffix = "." + extension;
			for (File f : files) {
				if (!f.isFile() || !f.getName().endsWith(suffix))
					continue;
				String n = bolWithPath ? f.getAbsolutePath() : f.getName();
				// The suffix is cut after choosing name or path: "a.xml" with extension "xml"
				// gives "a", or "/d/a" with bolWithPath.
				if (!bolWithExtension)
					n = n.substring(0, n.length() - suffix.length());
				names.add(n);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Adds all files below dir (recursively) to the list; a plain file is added itself.
	 *
	 * @param bolAddDirs also add the directories
	 * @return the same list
	 */
	public static ArrayList<File> convertDirToList(File dir, ArrayList<File> list, boolean bolAddDirs) {
		// A plain file passed as dir is added itself, which also ends the recursion at each leaf.
		if (!dir.isDirectory()) {
			list.add(dir);
			return list;
		}
		File[] files = dir.listFiles();
		if (files == null)
			return list;
		for (File f : files) {
			// Depth-first traversal: each directory, when added, comes before its contents.
			if (f.isDirectory()) {
				if (bolAddDirs)
					list.add(f);
				convertDirToList(f, list, bolAddDirs);
			} else {
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Deletes the directory with everything in it (or the file).
	 *
	 * @return true if it is gone
	 */
	public static boolean deleteDir(File dir) {
		// Contents are deleted first, because File.delete fails on a non-empty directory; a plain
		// file has no listing and is deleted directly.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f);
		// Also true when the path never existed; false when something could not be deleted.
		return dir.delete() || !dir.exists();
	}

	public static byte[] getMd5For(byte[] data) {
		try {
			// MD5 is a MessageDigest algorithm every Java platform must provide, so the exception
			// branch only wraps the checked exception.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}
	}

	/**
	 * @return the 16 byte digest as 32 lower case hex digits (the util part's
	 *         {@link Utilities#getMd5String(byte[])})
	 */
	public static String getMd5String(byte[] md5) {
		return Utilities.getMd5String(md5);
	}

	/**
	 * Decodes base64 text and inflates it (GZIP, zlib or raw DEFLATE data), e.g. a compressed ITK
	 * payload.
	 *
	 * @param encoding character set of the uncompressed text
	 * @return the uncompressed text
	 */
	public static String decompress(String base64Content, String encoding) throws IOException {
		// trim and the MIME decoder make surrounding whitespace and line breaks harmless.
		byte[] data = Base64.getMimeDecoder().decode(base64Content.trim());
		InputStream in;
		// The format is chosen from the first two bytes: 0x1f 0x8b is the GZIP magic. A zlib
		// header has compression method 8 in its low nibble and a 16-bit value divisible by 31;
		// for example 0x78 0x9C gives 30876 = 31 × 996. Anything else is treated as raw DEFLATE
		// through a nowrap Inflater.
		if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
			in = new GZIPInputStream(new ByteArrayInputStream(data));
		else if (data.length > 1 && (data[0] & 0x0f) == 8 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0)
			in = new InflaterInputStream(new ByteArrayInputStream(data));
		else
			in = new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true));
		try {
			// The encoding name is resolved by String, so an unknown name throws
			// UnsupportedEncodingException, an IOException. The finally block closes the inflating
			// stream in every case.
			return new String(readBytesFromStream(in), encoding);
		} finally {
			in.close();
		}
	}
}
