/*
 * Builds a forward order for one HL7 v2 message and hands it to the ProxyHl7V2 forward handler,
 * which either sends it now in the calling thread or queues it. Everything the handler needs
 * travels inside the ForwardDto: the peer's host, port and TLS flag, the sender application
 * settings as string properties, and the encoded message as the data file.
 */
package com.melvitro.hl7.util.forwardQ;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.proxy.ProxyHl7V2FwHandler;
import com.melvitro.hl7.util.ConfigUtils;

/**
 * Puts an HL7 v2 message into the forward queue (handler ProxyHl7V2), which sends it to the
 * network connection and retries on failure.
 */
public class Hl7FQUtil
{
	/**
	 * @param device unused for the send itself (the queue handler has its own device); kept for
	 *            the log
	 * @param msgType e.g. "ADT_A28", shown as the order's called value
	 * @param useProxyAppInfo MSH-3/4 are replaced by sndApp/sndFac when sent
	 * @param synch send now in this thread instead of queueing
	 * @param threadGroup the forward group of the order
	 * @param retry the retry count the order starts with
	 * @return the response when sent synchronously, null when queued
	 */
	public Message processMessage(HL7Device device, HL7NetworkConnection conn, Message msg, String msgType, String sndFac, String sndApp,
			boolean useProxyAppInfo, boolean synch, ArchiveLogMessage log, String threadGroup, int retry) throws Exception
	{
		ForwardDto dto = ForwardDto.createFreshInstance();
		// All properties are stored as strings, so the port, TLS flag and useProxyAppInfo are
		// converted with String.valueOf, e.g. port 2575 becomes "2575" and true becomes "true".
		dto.setProp("host", conn.getHL7Hostname());
		dto.setProp("port", String.valueOf(conn.getHL7Port()));
		dto.setProp("isSecure", String.valueOf(conn.isHL7Encrypted()));
		dto.setProp("sndFac", sndFac);
		dto.setProp("sndApp", sndApp);
		dto.setProp("useProxyAppInfo", String.valueOf(useProxyAppInfo));
		dto.setCalled(msgType);
		// The destination is the plain "host:port" pair, e.g. host "ris" and port 2575 give
		// "ris:2575".
		dto.setDestination(conn.getHL7Hostname() + ":" + conn.getHL7Port());
		dto.setForwardGroup(threadGroup);
		dto.setRetry(retry);
		// The configured parser encodes the message to text, and the text becomes bytes in the
		// charset the lower layer protocol reports rather than the platform default.
		dto.setDataFile(ConfigUtils.newParser().encode(msg).getBytes(new com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol().getCharset()));
		log.addInfo("Hl7FQUtil " + (synch ? "send " : "queue ") + msgType + " for " + conn.getHL7Hostname() + ":" + conn.getHL7Port() + " in group "
				+ threadGroup + " (device " + (device == null ? null : device.getName()) + ")");
		// The second argument is the inverse of synch: false sends now and returns the peer's
		// response, true leaves the order in the queue.
		return new ProxyHl7V2FwHandler().addEntry(new BaseFwEntry<ForwardDto>(dto, log), !synch);
	}
}
