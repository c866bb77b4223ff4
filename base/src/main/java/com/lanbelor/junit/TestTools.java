/*
 * Static helpers for tests: a scratch folder and the location of test data files.
 */
package com.lanbelor.junit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base of the platform's JUnit tests: temporary folders and test data files.
 */
public abstract class TestTools
{
	/** a new empty temporary folder, removed when the JVM ends */
	public static File createTempDir(String prefix) throws IOException
	{
		File d = Files.createTempDirectory(prefix).toFile();
		// deleteOnExit removes a folder only if it is empty by then, so files left inside keep it
		// on disk.
		d.deleteOnExit();
		return d;
	}

	/** a test data file: relative to the system property test.data.dir, else the working folder */
	public static File testFile(String path)
	{
		String base = System.getProperty("test.data.dir");
		return (base == null) ? new File(path) : new File(base, path);
	}
}
