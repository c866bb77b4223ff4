/*
 * Subclass of the JavaMail ByteArrayDataSource that only forwards its constructors, so callers can
 * use this package's type for in-memory attachments.
 */
package com.lanbelor.xds.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A data source (for a DataHandler of a SOAP attachment) over a document in memory.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource
{
	public ByteArrayDataSource(byte[] data, String type)
	{
		super(data, type);
	}

	/**
	 * Reads the stream to its end.
	 */
	public ByteArrayDataSource(InputStream in, String type) throws IOException
	{
		super(in, type);
	}
}
