/*
 * Verifies stored instance files on disk, both for a storage commitment check and for a file just
 * written by a store. checkFs walks the passed instances of an InstanceConsistencyMap and moves to
 * the failed map each one whose file is missing or whose content digest differs from the recorded
 * hex MD5. checkMd5 rereads one file and compares raw digest bytes. Both use md5Of, which streams
 * the file, and toHex, which formats a digest as lowercase hex.
 */
package com.melvitro.util.consistency;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File system checks of stored instances: the file is there and its content has the recorded
 * MD5.
 */
public class FSCheck {

	/**
	 * Checks every instance that passed the DB check: its file must exist, and if an MD5 is
	 * recorded the file's MD5 must equal it. Instances that fail are moved from the success to the
	 * failed map with status "processing failure" (0x0110) and a fail reason.
	 *
	 * @return the same map
	 */
	public InstanceConsistencyMap checkFs(InstanceConsistencyMap map, ArchiveLogMessage log) throws Exception {
		long start = System.currentTimeMillis();
		int checked = 0;
		// The keys are copied because the loop removes entries from the success map, and iterating
		// its live keySet would throw ConcurrentModificationException.
		for (String iuid : new ArrayList<String>(map.getSuccesInstances().keySet())) {
			InstanceConsistency ic = map.getSuccesInstances().get(iuid);
			String reason = null;
			File f = ic.getFile();
			// A null file and a directory both count as missing; with a null file the reason reads
			// "... system: null".
			if (f == null || !f.isFile()) {
				reason = "file not found on file system: " + f;
			} else if (ic.getMd5() != null && ic.getMd5().length() > 0) {
				String md5 = toHex(md5Of(f));
				// toHex gives lowercase while the recorded value may be uppercase or padded, e.g.
				// stored "AB12... " matches computed "ab12...".
				if (!md5.equalsIgnoreCase(ic.getMd5().trim()))
					reason = "md5 mismatch for " + f.getAbsolutePath() + ": stored " + ic.getMd5() + ", file " + md5;
			}
			checked++;
			if (reason != null) {
				ic.setStatus(InstanceConsistency.STATUS_PROCESSING_FAILURE);
				ic.setFailReason(reason);
				map.getSuccesInstances().remove(iuid);
				map.getFailedInstances().put(iuid, ic);
				log.addWarn("FSCheck: " + reason + " (instance " + iuid + ")");
			}
		}
		// The failed count is the failed map's whole size, so it includes instances that were
		// already failed before this call.
		log.addInfo("FSCheck: checked " + checked + " files in " + (System.currentTimeMillis() - start) + " ms, failed :"
				+ map.getFailedInstances().size());
		return map;
	}

	/**
	 * Reads the written file again and compares its MD5 with the digest computed while writing.
	 *
	 * @throws Exception if they differ or the file cannot be read
	 */
	public void checkMd5(byte[] md5, File file, ArchiveLogMessage log) throws Exception {
		// until the instance is in the database its file still carries the ".flush" suffix (FLWriter)
		if (!file.exists() && new File(file.getPath() + com.melvitro.util.flreadwrite.FLWriter.FLUSH_SUFFIX).exists())
			file = new File(file.getPath() + com.melvitro.util.flreadwrite.FLWriter.FLUSH_SUFFIX);
		// md5Of throws an IOException if the chosen file cannot be opened, so a missing file fails
		// here rather than as a mismatch.
		byte[] actual = md5Of(file);
		if (!Arrays.equals(md5, actual)) {
			String msg = "FSCheck.checkMd5: md5 of written file " + file.getAbsolutePath() + " is " + toHex(actual) + ", expected "
					+ toHex(md5);
			log.addError(msg);
			throw new Exception(msg);
		}
	}

	/**
	 * Reads in 8 KiB blocks, so memory use does not grow with file size; MD5 is present on every
	 * Java platform, so a missing algorithm becomes an unchecked error.
	 */
	private static byte[] md5Of(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		return sb.toString();
	}
}
