/*
 * Adds overloads that pick which file to open, then hand it to the inherited openInput(File) and
 * openFileImageInput(File). usedFile falls back to the ".flush" name from FLWriter.flushFileOf
 * only when asked to and when the final file is missing. Otherwise f is returned unchanged even if
 * it does not exist, and goes on to the inherited open.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.InputStream;

import javax.imageio.stream.FileImageInputStream;

/**
 * Opens stored instance files for reading; the util part's
 * {@link com.lanbelor.util.base.FLReader} with the archive's signatures. An instance that was
 * written but not yet flushed to the database is still named "&lt;file&gt;.flush" (see
 * {@link FLWriter}); with bolUseFlushFile such a file is read when the final one is not there
 * yet.
 */
public class FLReader extends com.lanbelor.util.base.FLReader {

	public InputStream openInput(File f, ArchiveLogMessage log, boolean bolUseFlushFile) throws Exception {
		return openInput(usedFile(f, log, bolUseFlushFile));
	}

	public FileImageInputStream openFileImageInput(File f, ArchiveLogMessage log) throws Exception {
		// This variant never falls back to the ".flush" file.
		return openFileImageInput(f, log, false);
	}

	public FileImageInputStream openFileImageInput(File f, ArchiveLogMessage log, boolean bolUseFlushFile) throws Exception {
		return openFileImageInput(usedFile(f, log, bolUseFlushFile));
	}

	private static File usedFile(File f, ArchiveLogMessage log, boolean bolUseFlushFile) {
		// When both files exist the final one is preferred, as it is the state after the database
		// step.
		if (bolUseFlushFile && !f.exists()) {
			File flush = FLWriter.flushFileOf(f);
			if (flush.exists()) {
				if (log != null && log.shouldLogFine())
					log.addFine("FLReader: " + f.getName() + " not flushed yet, reading " + flush.getName());
				return flush;
			}
		}
		return f;
	}
}
