/*
 * MLLP for the HAPI lower layer protocol: creates the reader and writer that frame messages with
 * the constants below. The charset is fixed when the object is built and passed, together with the
 * current log, to each reader and writer created.
 */
package com.lanbelor.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Minimal lower layer protocol (MLLP) for HL7 v2: every message is framed as
 * &lt;VT&gt;message&lt;FS&gt;&lt;CR&gt;. Text is read and written in the platform's HL7 encoding
 * (ssyscfg.properties hl7Encoding, UTF-8 if none is set). Readers and writers log into the
 * ArchiveLogMessage set with setLog, if any.
 */
public class TmedLowerLayerProtocol extends LowerLayerProtocol
{
	/** start of a message: vertical tab */
	public static final int START = 0x0B;
	/** end of a message: file separator, followed by END2 */
	public static final int END1 = 0x1C;
	/** carriage return after END1 */
	public static final int END2 = 0x0D;

	/**
	 * Read only when a reader or writer is created, so setLog must be called before
	 * getReader/getWriter for them to log.
	 */
	private ArchiveLogMessage log = null;

	public TmedLowerLayerProtocol()
	{
		String enc = null;
		try
		{
			// A RuntimeException from the platform settings leaves enc null, so UTF-8 is used.
			enc = SSysCfgImpl.instance().getHL7Encoding();
		} catch (RuntimeException e)
		{
			// no platform settings: keep the default below
		}
		// charset is the field inherited from LowerLayerProtocol.
		setCharset(Charset.forName(enc == null ? "UTF-8" : enc));
	}

	public void setLog(ArchiveLogMessage log)
	{
		this.log = log;
	}

	public ArchiveLogMessage getLog()
	{
		return log;
	}

	public Charset getCharset()
	{
		return charset;
	}

	@Override
	public HL7Reader getReader(InputStream in) throws LLPException
	{
		return new TmedLLPReader(in, charset, log);
	}

	@Override
	public HL7Writer getWriter(OutputStream out) throws LLPException
	{
		return new TmedLLPWriter(out, charset, log);
	}
}
