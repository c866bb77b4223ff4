package com.melvitro.forward.handler.proxy;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.send.FQSoapSender;
import com.melvitro.hl7.util.forwardQ.Hl7Send;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.log.base.Action;

/**
 * Forward handler that sends HL7 v2 messages to a destination, queued via the forward queue or processed directly.
 */

public class ProxyHl7V2FwHandler extends BaseFwHandle<ForwardDto, Message> {

	/**
	 * add an entry to the forward queue (byte[] data) or process it directly (parsed Message)
	 * 
	 * @param log
	 * @param destinationCfg
	 * @param msg
	 * @param sndFac
	 * @param sndApp
	 * @param useProxyAppInfo
	 * @param localDomain
	 * @return
	 * @throws Exception
	 */
	public Message queueOrProcessMessage(ArchiveLogMessage log, CodeMap destinationCfg, Object msg, String sndFac, String sndApp, boolean useProxyAppInfo, String localDomain) throws Exception {
		ForwardDto dto = ForwardDto.createFreshInstance();// create new fresh instance
		// Each missing setting gets its default: host "localhost", port "2360", isSecure "false".
		dto.setProp("recFac", destinationCfg.getCIValue("recFac", "recFac"));
		dto.setProp("recApp", destinationCfg.getCIValue("recApp", "recApp"));
		dto.setProp("host", destinationCfg.getCIValue("host", "localhost"));
		dto.setProp("port", destinationCfg.getCIValue("port", "2360"));
		dto.setProp("isSecure", destinationCfg.getCIValue("isSecure", "false"));
		dto.setProp("useProxyAppInfo", useProxyAppInfo + "");

		dto.setProp("sndFac", sndFac);
		dto.setProp("sndApp", sndApp);
		dto.setProp("localDomain", localDomain);

		// Raw bytes go through the forward queue under the configured thread group. A parsed
		// Message is kept in memory and processed directly.
		if (msg instanceof byte[]) {
			dto.setForwardGroup(destinationCfg.getNotNull("threadGroup"));
			dto.setDataFile((byte[]) msg);
			return addEntry(new BaseFwEntry<ForwardDto>(dto, log), true);
		} else if (msg instanceof Message) {
			dto.setProp("CachedMessage", msg);
			return addEntry(new BaseFwEntry<ForwardDto>(dto, log), false);
		} else
			throw new Exception("ProxyHl7V2FwHandler unsupported Object Type :" + msg.getClass().getName() + " - only byte[] or Message is supported");
	}// queueOrProcessMessage

	@Override
	protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
		// The queue entry is the ForwardDto itself, with no copy made.
		return data.getData();
	}

	/**
	 * here the entry is forwarded
	 **/
	@Override
	public Message processEntry(DtoOutputListner l, ForwardDto dto, FQTimeLine timeline) throws Exception {
		// This is the start time of the method, and every elapsed time logged below is measured
		// from it.
		long stop = System.currentTimeMillis();
		ArchiveLogMessage log = (ArchiveLogMessage) l;
		Object msg = dto.getDataFile();// the message
		// A data file takes precedence. The in-memory message set by queueOrProcessMessage is used
		// only when no data file exists.
		if (msg == null) {
			msg = dto.getProp("CachedMessage");// no data file - use the in-memory message
		}// !if data was null
		String recFac = dto.getPropStr("recFac");
		String recApp = dto.getPropStr("recApp");

		String sndFac = dto.getPropStr("sndFac");
		String sndApp = dto.getPropStr("sndApp");

		String host = dto.getPropStr("host");
		String localDomain = dto.getPropStr("localDomain");

		// The default of 2360 matches the one used in queueOrProcessMessage.
		int port = dto.getPropInt("port", 2360);
		boolean isSecure = dto.getPropBool("isSecure", false);
		boolean useProxyAppInfo = dto.getPropBool("useProxyAppInfo", false);

		boolean isAsynch = false;
		Hl7Send snd = new Hl7Send();
		ca.uhn.hl7v2.model.Message message = null;

		if (msg instanceof byte[]) {
			// Only messages that arrive as bytes are sent with the asynchronous flag set.
			isAsynch = true;
			String mes = snd.readMessage((byte[]) msg);
			mes = mes.trim();// strip surrounding whitespace and line terminators before parsing
			message = snd.getParser().parse(mes);
		} else
			message = (ca.uhn.hl7v2.model.Message) msg;

		HL7NetworkConnection connection = new HL7NetworkConnection("", host, port);
		connection.setHL7Encrypted(isSecure);
		// The device is shared by the whole class and built only on the first call. The keystores
		// are set on the first call that uses isSecure.
		setupDevice(l, isSecure);
		connection.setHL7CipherSuite(FQSoapSender.getCiphers());
		SpiritHL7ConnectionCfg connectCfg = new SpiritHL7ConnectionCfg(device, connection, recApp, recFac);

		Exception error = null;
		try {
			if (log.shouldLogFine())
				log.fine("<ProxyHl7V2FwHandler> finished preparation for destination <" + host + ":" + port + ">, done in :" + (System.currentTimeMillis() - stop) + ".ms");
			snd.connect(connectCfg, log);
			return snd.sendHl7(log, connectCfg, message, isAsynch, useProxyAppInfo, sndApp, sndFac, localDomain);
		} catch (Exception e) {
			// The exception is kept so that the finally block can choose between the info log and
			// the error log.
			error = e;
			throw e;
		} finally {
			// The connection is closed whether the send succeeded or failed.
			snd.closeConnection();
			if (error == null)
				log.info("<ProxyHl7V2FwHandler> finished destination <" + host + ":" + port + ">, done in :" + (System.currentTimeMillis() - stop) + ".ms");
			else
				log.error("<ProxyHl7V2FwHandler> ERROR for destination <" + host + ":" + port + ">, done in :" + (System.currentTimeMillis() - stop) + ".ms, ERROR :" + error.getMessage());
		}
	}// processEntry

	public static final String name = "ProxyHl7V2";

	@Override
	public String getName() {
		return name;
	}

	private static HL7Device device;
	private static boolean deviceSecured;

	public static HL7Device setupDevice(DtoOutputListner l, boolean isSecure) throws Exception {
		// Later calls return the existing device, setting its keystores once if isSecure is used.
		if (device == null || (isSecure && !deviceSecured)) {
			if (device == null)
				device = new HL7Device("SpiritProxyHl7", "SpiritProxyHl7");
			if (isSecure) {
				l.info("<ProxyHl7V2FwHandler> HL7Device is null - init new HL7Device and setup trust and key stores ..");
				ArchiveLogMessage log = new ArchiveLogMessage(new Action("INIT_HL7ProxyDevice"), "setupDevice For ProxyHl7V2FwHandler", "EldaZo");
				try {
					FQSoapSender snd = new FQSoapSender(log);
					snd.setupSSL("https:");
				} catch (Exception e) {
					// An SSL setup failure is only logged. The keystores are still read from
					// FQSoapSender afterwards.
					log.addError("error INIT_HL7ProxyDevice :" + e.getMessage(), e);
				}
				log.log();
				device.setHL7TrustedKeystore(FQSoapSender.getTruststore());
				device.setHL7TrustedKeystorePassword(FQSoapSender.getTruststore_pass());
				device.setHL7PrivateKeystore(FQSoapSender.getKeystore());
				device.setHL7PrivateKeystorePassword(FQSoapSender.getKeystore_pass());
				deviceSecured = true;
			} else {
				l.info("<ProxyHl7V2FwHandler> HL7Device is null - init new HL7Device NO ssl used");
			}
		}// !if -- init device once
		return device;
	}

}// ProxyHl7V2FwHandler
