/*
 * Serves a byte array as a read-only DataSource with a name and a content type that defaults to
 * application/octet-stream.
 */
package com.lanbelor.adapter.forward.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only data source over a byte array, e.g. a stored SOAP message sent on as an attachment.
 */
public class ProxyByteArrayDataHandler implements DataSource
{
	private byte[] data;
	private String name;
	private String contentType = "application/octet-stream";

	public ProxyByteArrayDataHandler(byte[] data, String name)
	{
		this.data = data;
		this.name = name;
	}

	public ProxyByteArrayDataHandler(byte[] data, String name, String contentType)
	{
		this(data, name);
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return contentType;
	}

	public InputStream getInputStream() throws IOException
	{
		// Missing data is an error only when a stream is requested, not at construction.
		if (data == null)
			throw new IOException("ProxyByteArrayDataHandler '" + name + "' has no data");
		// Each call returns a fresh stream over the same array, so the data can be read any number
		// of times from the start, and later changes to the array show through.
		return new ByteArrayInputStream(data);
	}

	public String getName()
	{
		return name;
	}

	public OutputStream getOutputStream() throws IOException
	{
		// Writing is never supported.
		throw new IOException("ProxyByteArrayDataHandler '" + name + "' is read-only");
	}
}
