package com.lanbelor.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.LLPException;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.Charset;

/**
 * Reads MLLP framed HL7 v2 messages from a stream. The start byte (VT) may be missing and bytes
 * before it (e.g. line breaks between two messages) are skipped; a message ends at FS, the CR
 * after it is consumed.
 */
public class TmedLLPReader implements HL7Reader
{
	private InputStream in;
	private final Charset charset;
	private final ArchiveLogMessage log;

	public TmedLLPReader(InputStream in, Charset charset, ArchiveLogMessage log)
	{
		this.in = in;
		this.charset = charset;
		this.log = log;
	}

	/**
	 * @return the next message without its framing, null at the end of the stream
	 */
	@Override
	public synchronized String getMessage() throws LLPException, IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean started = false;
		int b;
		try
		{
			while ((b = in.read()) != -1)
			{
				if (b == TmedLowerLayerProtocol.START)
				{
					if (started && out.size() > 0)
						throw new LLPException("MLLP: start of message (\\u000b) received inside a message");
					started = true;
					continue;
				}
				if (b == TmedLowerLayerProtocol.END1)
				{
					in.mark(1);
					int cr = in.markSupported() ? in.read() : TmedLowerLayerProtocol.END2;
					if (cr != TmedLowerLayerProtocol.END2 && cr != -1 && in.markSupported())
						in.reset();
					String msg = new String(out.toByteArray(), charset);
					if (log != null && log.shouldLogFinest())
						log.finest("TmedLLPReader read message of " + out.size() + " bytes");
					return msg;
				}
				if (!started && (b == '\r' || b == '\n' || b == ' ' || b == '\t'))
					continue;
				started = true;
				out.write(b);
			}
		} catch (SocketException e)
		{
			if (out.size() == 0)
				return null;
			throw e;
		}
		if (out.size() == 0)
			return null;
		// end of stream without end of message: the rest is the message (e.g. a file)
		return new String(out.toByteArray(), charset);
	}

	/**
	 * @return the whole rest of the stream with the MLLP framing bytes (VT, FS) removed
	 */
	public String read() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			if (b != TmedLowerLayerProtocol.START && b != TmedLowerLayerProtocol.END1)
				out.write(b);
		}
		if (log != null)
			log.addInfo("TmedLLPReader read " + out.size() + " bytes");
		return new String(out.toByteArray(), charset);
	}

	@Override
	public void setInputStream(InputStream in) throws IOException
	{
		this.in = in;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
