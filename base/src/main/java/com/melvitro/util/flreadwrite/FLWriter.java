/*
 * Handles the write of one instance. The constructor derives the three paths by suffix, openFile
 * creates the parent folders and opens the ".write" file, and free either promotes that file to
 * ".flush" or deletes it and throws. The rename to the plain name is done by
 * FLCacheInstanceWriter.removeOneInstance given these suffixes. instanceExists lets a caller spot
 * an instance that is already stored.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes one instance file of a store container in two steps: the data goes to
 * "&lt;file&gt;.write"; when it is complete {@link #free} renames it to "&lt;file&gt;.flush",
 * which the file location cache renames to the final name once the instance is in the database.
 * A ".write" file left behind is an unfinished write, a ".flush" file a stored instance whose
 * database entry may be missing.
 * <p>
 * (The util part's {@link com.lanbelor.util.base.FLWriter} is an earlier form that writes straight
 * into the final file.)
 */
public class FLWriter {

	public static final String WRITE_SUFFIX = ".write";
	public static final String FLUSH_SUFFIX = ".flush";

	private final File origFile;
	private final File writeFile;
	private final File flushFile;
	/**
	 * Set as soon as openFile opens the stream, so it stays true even when free later deletes a
	 * failed write.
	 */
	private boolean origFileCreated = false;

	public FLWriter(File file, ArchiveLogMessage log) {
		this.origFile = file;
		this.writeFile = new File(file.getPath() + WRITE_SUFFIX);
		this.flushFile = flushFileOf(file);
	}

	static File flushFileOf(File file) {
		return new File(file.getPath() + FLUSH_SUFFIX);
	}

	/**
	 * @return true if the instance is stored already (final or ".flush" file present)
	 */
	public boolean instanceExists() {
		// A ".write" file alone does not count, since an unfinished write is not a stored
		// instance.
		return origFile.exists() || flushFile.exists();
	}

	/**
	 * Opens the ".write" file (creating the directory if needed).
	 */
	public OutputStream openFile(ArchiveLogMessage log) throws Exception {
		File dir = writeFile.getAbsoluteFile().getParentFile();
		// The parent is null for a path at the root; an exception is thrown only if mkdirs fails
		// and the folder is still missing.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new Exception("FLWriter.openFile: unable to create directory " + dir.getAbsolutePath());
		// FileOutputStream truncates a ".write" file left by an earlier attempt.
		OutputStream out = new FileOutputStream(writeFile);
		origFileCreated = true;
		if (log != null && log.shouldLogFine())
			log.addFine("FLWriter.openFile: " + writeFile.getAbsolutePath());
		return out;
	}

	/**
	 * Closes the stream and, if the write went well and is not empty, renames the ".write" file to
	 * ".flush". After an error, or for an empty file, the ".write" file is deleted and an exception
	 * thrown.
	 */
	public void free(OutputStream out, ArchiveLogMessage log, boolean error) throws Exception {
		// A null stream means openFile never succeeded, and the ".write" file is left as it is.
		if (out == null)
			throw new Exception("FLWriter.free: can not free file " + writeFile.getAbsolutePath() + ", output stream is null");
		try {
			// The stream is closed first so all data is on disk before the length check and the
			// rename.
			out.close();
		} catch (Exception e) {
			writeFile.delete();
			throw new Exception("FLWriter.free: error closing " + writeFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		if (error) {
			boolean deleted = writeFile.delete();
			// Unlike openFile, free needs a non-null log.
			log.addWarn("FLWriter.free: write error, deleted " + writeFile.getAbsolutePath() + " :" + deleted);
			throw new Exception("FLWriter.free: write error, file deleted " + writeFile.getAbsolutePath());
		}
		// A zero-length file counts as a failure too, e.g. a stream that was opened but never
		// written to.
		if (writeFile.length() == 0) {
			boolean deleted = writeFile.delete();
			throw new Exception("FLWriter.free: file is empty, deleted (" + deleted + ") " + writeFile.getAbsolutePath());
		}
		// An older ".flush" file is replaced, since File.renameTo may not overwrite it.
		if (flushFile.exists())
			flushFile.delete();
		if (!writeFile.renameTo(flushFile))
			throw new Exception("FLWriter.free: unable to rename " + writeFile.getAbsolutePath() + " to " + flushFile.getName());
		if (log.shouldLogFine())
			log.addFine("FLWriter.free: written " + flushFile.getAbsolutePath() + " (" + flushFile.length() + " bytes)");
	}

	/** @return the final file name of the instance */
	public File getOrigFile() {
		return origFile;
	}

	public File getWriteFile() {
		return writeFile;
	}

	public File getFlushFile() {
		return flushFile;
	}

	/** @return true if this writer wrote the instance's files in this session */
	public boolean isOrigFileCreated() {
		return origFileCreated;
	}
}
