/*
 * Encodes HL7 v2 text in a fixed charset and writes it to an output stream, either with the MLLP
 * framing or without it. Both write methods are synchronized, so messages from several threads are
 * not interleaved, and each one flushes immediately.
 */
package com.lanbelor.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes HL7 v2 messages to a stream: writeMessage frames them for MLLP, write puts only the
 * encoded text (the caller adds the framing).
 */
public class TmedLLPWriter implements HL7Writer
{
	/**
	 * Replaceable through setOutputStream, so this is not final.
	 */
	private OutputStream out;
	private final Charset charset;
	private final ArchiveLogMessage log;

	public TmedLLPWriter(OutputStream out, Charset charset, ArchiveLogMessage log)
	{
		this.out = out;
		this.charset = charset;
		this.log = log;
	}

	/** writes the message text in the protocol's charset, without framing */
	public synchronized void write(String message) throws IOException
	{
		out.write(message.getBytes(charset));
		out.flush();
	}

	/** writes VT message FS CR */
	@Override
	public synchronized void writeMessage(String message) throws LLPException, IOException
	{
		byte[] b = message.getBytes(charset);
		// Three framing bytes are added: a 10-byte message gives a 13-byte array with START at 0,
		// the text at 1–10, END1 at 11 and END2 at 12.
		byte[] framed = new byte[b.length + 3];
		framed[0] = TmedLowerLayerProtocol.START;
		System.arraycopy(b, 0, framed, 1, b.length);
		framed[b.length + 1] = TmedLowerLayerProtocol.END1;
		framed[b.length + 2] = TmedLowerLayerProtocol.END2;
		// One write of the whole frame, followed by a flush so the peer receives it at once.
		out.write(framed);
		out.flush();
		if (log != null && log.shouldLogFinest())
			log.finest("TmedLLPWriter wrote message of " + b.length + " bytes");
	}

	@Override
	public void setOutputStream(OutputStream out) throws IOException
	{
		this.out = out;
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
