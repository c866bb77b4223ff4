/*
 * processMessage looks up the HL7 forwards configured in DcmDeviceCfg for the receiving connection
 * and message type. It resolves each destination name of each forward to a connection config and
 * hands the message to Hl7FQUtil once per destination, passing the forward's thread group. Nothing
 * is sent directly here; returning null lets the caller send its plain acknowledgement.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.archive.hl7.v2.Hl7AdapterListener;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;

/**
 * The archive's HL7 adapter: a message received on an HL7 connection (or read by an HL7 file
 * importer of that name) is forwarded as configured for the connection and its message type
 * (DcmDeviceCfg HL7 forwards): one forward queue order per destination connection, in the forward
 * group of the forward. It is the listener of the adapter HL7 server as well.
 */
public class Hl7AdapterHandler implements Hl7AdapterListener
{
	private final TMEDDicomService service;

	/**
	 * @param service the archive service the adapter works for
	 */
	public Hl7AdapterHandler(TMEDDicomService service)
	{
		this.service = service;
	}

	/**
	 * @param conName the connection (or importer) name the message came in on
	 * @param msgType the message type, e.g. ADT_A01
	 * @param useECN unused by the forwards
	 * @return null: the message is accepted (the caller answers with a plain ACK)
	 * @throws Exception if no forward is configured for the connection and type, or queueing fails
	 */
	public Message processMessage(Message msg, String conName, String msgType, ArchiveLogMessage log, boolean useECN) throws Exception
	{
		DcmDeviceCfg cfg = DcmDeviceCfg.getInstance();
		ArrayList<?> forwards = cfg.getHl7ForwardMapFor(conName, msgType);
		// A missing or empty forward list throws before anything is queued.
		if (forwards == null || forwards.isEmpty())
			throw new Exception("Hl7AdapterHandler: no HL7 forward configured for connection '" + conName + "' and message type " + msgType);
		log.addInfo("Hl7AdapterHandler " + conName + "/" + msgType + " - " + forwards.size() + " forward(s)"
				+ (service != null && !service.isDeviceRunning() ? " (archive device not running)" : ""));
		for (Object o : forwards)
		{
			SpiritHl7Forward fw = (SpiritHl7Forward) o;
			for (String dest : fw.getDestinations())
			{
				SpiritHL7ConnectionCfg con = cfg.getHl7ConnectCfg(dest);
				// An unknown destination throws only when it is reached, so orders already queued
				// for earlier destinations or forwards stay queued.
				if (con == null)
					throw new Exception("Hl7AdapterHandler: forward " + fw.getName() + " names the unknown HL7 connection '" + dest + "'");
				new Hl7FQUtil().processMessage(con.getHl7Device(), con.getHl7Conn(), msg, msgType, null, null, false, false, log, fw.getThreadGr(), 0);
			}
		}
		return null;
	}
}
