/*
 * Sends HL7 v2 messages over one connection held by the instance and returns the responses.
 * connect must be called first; it closes any earlier connection, and sendHl7 throws while none is
 * open. Before each send, MSH-3 to MSH-6 are filled from the arguments and the configuration, and
 * MSH-10 gets a fresh control ID from the shared counter, which is kept for getLastMsgID. PID-3
 * can also receive an assigning authority. checkResponse runs only for queued sends, and
 * closeConnection ends the session.
 */
package com.melvitro.hl7.util.forwardQ;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.hl7v2.protocol.TmedLLPReader;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.ConfigUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends HL7 v2 messages over one MLLP connection and returns the peer's responses. Each sent
 * message gets a new control ID (MSH-10).
 */
public class Hl7Send
{
	/**
	 * Shared by all instances and changed only inside the synchronized newMsgID; it runs from 1 to
	 * 9999 and then wraps to 0.
	 */
	private static int counter = 0;

	/**
	 * Used only to encode messages for the finest log level.
	 */
	private final GenericParser parser = ConfigUtils.newParser();
	private Connection connection = null;
	private String lastMsgID = null;

	/** opens the connection of the configuration */
	public void connect(SpiritHL7ConnectionCfg cfg, ArchiveLogMessage log) throws Exception
	{
		connect(cfg, log, null, null);
	}

	/**
	 * opens a connection; a non-null device or network connection is used instead of the one of
	 * the configuration
	 */
	public void connect(SpiritHL7ConnectionCfg cfg, ArchiveLogMessage log, HL7Device device, HL7NetworkConnection conn) throws Exception
	{
		// Each argument that is null falls back to the configuration, so a caller can override
		// just the device or just the network connection.
		HL7Device d = device != null ? device : cfg.getHl7Device();
		HL7NetworkConnection c = conn != null ? conn : cfg.getHl7Conn();
		// Closing first means a second connect replaces the old session instead of leaving it
		// open.
		closeConnection();
		long t = System.currentTimeMillis();
		connection = ConfigUtils.openConnection(d, c.getHL7Hostname(), c.getHL7Port(), c.isHL7Encrypted(), c.getHL7CipherSuite());
		if (log != null)
			log.info("Hl7Send connected to " + c.getHL7Hostname() + ":" + c.getHL7Port() + (c.isHL7Encrypted() ? " (TLS)" : "") + " in "
					+ (System.currentTimeMillis() - t) + ".ms");
	}

	public Message sendHl7(ArchiveLogMessage log, SpiritHL7ConnectionCfg cfg, Message msg, boolean isAsynch, boolean useProxyAppInfo, String sndApp,
			String sndFac) throws Exception
	{
		return sendHl7(log, cfg, msg, isAsynch, useProxyAppInfo, sndApp, sndFac, null);
	}

	/**
	 * Sends the message and waits for the response.
	 * 
	 * @param isAsynch the message comes from the forward queue: a response other than AA / CA is
	 *            thrown as an exception (so the queue retries); otherwise it is returned to the caller
	 * @param useProxyAppInfo MSH-3/4 become sndApp/sndFac and MSH-5/6 the receiving application and
	 *            facility of the configuration; otherwise they are only filled where empty
	 * @param localDomain if set, the assigning authority (universal ID, ISO) of a PID-3 without one
	 * @return the response
	 */
	public Message sendHl7(ArchiveLogMessage log, SpiritHL7ConnectionCfg cfg, Message msg, boolean isAsynch, boolean useProxyAppInfo, String sndApp,
			String sndFac, String localDomain) throws Exception
	{
		if (connection == null)
			throw new Exception("Hl7Send: not connected");
		Terser t = new Terser(msg);
		// With useProxyAppInfo false, a field is written only when it is empty, so an application
		// already named in MSH-3 keeps its value; with true it is overwritten. A null value is
		// never written either way.
		setMSH(t, "/MSH-3-1", sndApp, useProxyAppInfo);
		setMSH(t, "/MSH-4-1", sndFac, useProxyAppInfo);
		setMSH(t, "/MSH-5-1", cfg.getAppNameTranslated(), useProxyAppInfo);
		setMSH(t, "/MSH-6-1", cfg.getRecFacTranslated(), useProxyAppInfo);
		// Every call gets a new ID, so a message sent twice carries two different control IDs.
		lastMsgID = newMsgID();
		t.set("/MSH-10", lastMsgID);
		if (localDomain != null)
		{
			try
			{
				// Only a PID-3 that has an ID but neither a namespace ID (PID-3-4-1) nor a
				// universal ID (PID-3-4-2) is completed, so an existing authority is never
				// replaced.
				if (!empty(t.get("/PID-3-1")) && empty(t.get("/PID-3-4-1")) && empty(t.get("/PID-3-4-2")))
				{
					t.set("/PID-3-4-2", localDomain);
					t.set("/PID-3-4-3", "ISO");
				}
			} catch (HL7Exception e)
			{
				// message without PID
			}
		}
		if (log != null)
		{
			log.info("Hl7Send send " + t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2") + " " + lastMsgID + " to " + cfg.getHl7Conn().getHL7Hostname() + ":"
					+ cfg.getHl7Conn().getHL7Port());
			if (log.shouldLogFinest())
				log.finest("Hl7Send message :\n" + parser.encode(msg));
		}
		long start = System.currentTimeMillis();
		// Blocks until the initiator returns the response or fails with its own exception.
		Message rsp = connection.getInitiator().sendAndReceive(msg);
		if (log != null)
		{
			log.info("Hl7Send received response " + new Terser(rsp).get("/MSA-1") + " in " + (System.currentTimeMillis() - start) + ".ms");
			if (log.shouldLogFinest())
				log.finest("Hl7Send response :\n" + parser.encode(rsp));
		}
		// For direct sends, a negative acknowledgement is returned to the caller unchanged; only
		// queued sends turn it into an exception.
		if (isAsynch)
			checkResponse(rsp, log, parser);
		return rsp;
	}

	/** @return the control ID of the message sent last */
	public String getLastMsgID()
	{
		return lastMsgID;
	}

	public void closeConnection()
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

	public Parser getParser()
	{
		return parser;
	}

	/** @return the message in the data (MLLP framing, if any, removed) */
	public String readMessage(byte[] data) throws Exception
	{
		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		return ((TmedLLPReader) llp.getReader(new ByteArrayInputStream(data))).read();
	}

	/**
	 * @throws HL7Exception if the response is no positive acknowledgement (MSA-1 AA or CA)
	 */
	public static void checkResponse(Message rsp, ArchiveLogMessage log, Parser parser) throws Exception
	{
		if (rsp == null)
			throw new HL7Exception("Hl7Send: no response");
		Terser t = new Terser(rsp);
		String ack = t.get("/MSA-1");
		// A null MSA-1 and every code besides AA and CA, such as AE, AR, CE or CR, count as
		// failure.
		if (!"AA".equals(ack) && !"CA".equals(ack))
		{
			String txt = ack + " " + t.get("/MSA-3");
			try
			{
				// Carriage returns become line feeds so each segment shows on its own line in the
				// log; if encoding fails, the text keeps only the code and MSA-3.
				txt = txt + " - " + parser.encode(rsp).replace('\r', '\n');
			} catch (HL7Exception e)
			{
				// text without the encoded response
			}
			if (log != null)
				log.error("Hl7Send.checkResponse NO success response :" + txt);
			throw new HL7Exception("HL7 response is not successful: " + txt);
		}
	}

	private static void setMSH(Terser t, String path, String value, boolean overwrite) throws HL7Exception
	{
		if (value != null && (overwrite || empty(t.get(path))))
			t.set(path, value);
	}

	private static boolean empty(String s)
	{
		// A value of only blanks counts as empty, so such an MSH field is overwritten even when
		// overwrite is false.
		return s == null || s.trim().length() == 0;
	}

	/** @return a new control ID of at most 20 characters */
	static synchronized String newMsgID()
	{
		// The ID is "S", then 15 digits of the local date and time down to milliseconds, then the
		// counter padded to 4 digits: 1 + 15 + 4 = 20 characters. Two IDs from the same
		// millisecond differ by their counter unless 10000 IDs fall in it.
		counter = (counter + 1) % 10000;
		return "S" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()) + String.format("%04d", counter);
	}
}
