/*
 * Delivers a batch of files to a receiving service in three steps: zip them into one file, post
 * that zip with a key header, then optionally post a short status text. All settings come from the
 * constructor and are final, so one instance can serve repeated calls. Each call builds its own
 * uniquely named zip, and post opens a fresh connection per request.
 */
package com.lanbelor.exchange.out.unifiedpatient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Hands stored DICOM datasets to a "unified patient" receiver over HTTP: the files are zipped
 * into zipDir, the zip is posted (application/zip) to the receiver URL with the receiver key
 * (header X-Receiver-Key) and the decryption flag (query parameter datasetDecryption), and, when
 * statusInformation is "1", a status line is posted to the status URL with the status key
 * (header X-Status-Key). A copy of the zip stays in uploadDir when one is given; a zip that could
 * not be delivered is moved to errorDir, a delivered one is deleted from zipDir.
 */
public class UnifiedPatientImport
{
	private static final Logger logger = Logger.getLogger(UnifiedPatientImport.class);

	private final String receiverUrl;
	private final String receiverKey;
	private final String statusUrl;
	private final String statusKey;
	private final String statusInformation;
	private final String datasetDecryption;
	private final String zipDir;
	private final String errorDir;
	private final String uploadDir;

	public UnifiedPatientImport(String receiverUrl, String receiverKey, String statusUrl, String statusKey, String statusInformation, String datasetDecryption,
			String zipDir, String errorDir, String uploadDir)
	{
		this.receiverUrl = receiverUrl;
		this.receiverKey = receiverKey;
		this.statusUrl = statusUrl;
		this.statusKey = statusKey;
		this.statusInformation = statusInformation;
		this.datasetDecryption = datasetDecryption;
		this.zipDir = zipDir;
		this.errorDir = errorDir;
		this.uploadDir = uploadDir;
	}

	/**
	 * @param datasets the DICOM files to deliver; an empty array delivers nothing
	 */
	public void importToUnifiedPatient(File[] datasets) throws MalformedURLException, IOException
	{
		// Null or empty input returns before any directory or file is touched.
		if (datasets == null || datasets.length == 0)
			return;
		if (receiverUrl == null)
			throw new MalformedURLException("UnifiedPatientImport without receiver URL");
		// Without zipDir the zip goes to the JVM temp directory; the directory is created if it is
		// missing.
		File dir = zipDir != null ? new File(zipDir) : new File(System.getProperty("java.io.tmpdir"));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("unable to create " + dir);
		// Milliseconds plus nanoTime keep apart the names of zips created in the same instant.
		File zip = new File(dir, "unifiedPatient_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())))
		{
			for (File f : datasets)
			{
				// Entries use only the file name, so two datasets with the same name from
				// different directories make putNextEntry throw a ZipException.
				out.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
		// The upload copy is made before delivery and stays whatever the outcome. An IOException
		// while zipping or copying here happens outside the try below, so no move to errorDir
		// takes place.
		if (uploadDir != null)
		{
			File up = new File(uploadDir);
			up.mkdirs();
			Files.copy(zip.toPath(), new File(up, zip.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try
		{
			String url = receiverUrl + (receiverUrl.indexOf('?') == -1 ? "?" : "&") + "datasetDecryption="
					+ URLEncoder.encode(datasetDecryption == null ? "0" : datasetDecryption, "UTF-8");
			post(url, "X-Receiver-Key", receiverKey, "application/zip", zip);
			logger.info("UnifiedPatientImport " + datasets.length + " datasets delivered to " + receiverUrl);
			// The status is sent only after the zip was accepted, and only when statusInformation
			// is exactly "1". A failed status post is logged, not thrown, so the zip still counts
			// as delivered and is deleted.
			if ("1".equals(statusInformation) && statusUrl != null)
			{
				File status = null;
				try
				{
					status = File.createTempFile("unifiedPatientStatus", ".txt");
					Files.write(status.toPath(), ("imported " + datasets.length + " datasets as " + zip.getName() + "\n").getBytes(StandardCharsets.UTF_8));
					post(statusUrl, "X-Status-Key", statusKey, "text/plain; charset=UTF-8", status);
				}
				catch (IOException statusError)
				{
					logger.warn("UnifiedPatientImport status for " + zip.getName() + " not posted to " + statusUrl, statusError);
				}
				finally
				{
					if (status != null)
						status.delete();
				}
			}
			zip.delete();
		}
		catch (IOException e)
		{
			// Without errorDir the undelivered zip stays in zipDir. Either way the original
			// exception is rethrown to the caller.
			if (errorDir != null)
			{
				File err = new File(errorDir);
				err.mkdirs();
				Files.move(zip.toPath(), new File(err, zip.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			throw e;
		}
	}

	private static void post(String url, String keyHeader, String key, String contentType, File content) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		if (key != null)
			con.setRequestProperty(keyHeader, key);
		// Fixed-length streaming sends the file length as Content-Length instead of buffering the
		// whole body in memory.
		con.setFixedLengthStreamingMode(content.length());
		try (OutputStream out = con.getOutputStream(); InputStream in = new FileInputStream(content))
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		int code = con.getResponseCode();
		// Any code outside 200–299, redirects included, counts as failure and reaches the caller's
		// errorDir handling as an IOException.
		if (code < 200 || code >= 300)
			throw new IOException("HTTP " + code + " " + con.getResponseMessage() + " from " + url);
	}
}
