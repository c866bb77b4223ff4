/*
 * Builds a v2.5 message with the ADT_A05 structure for a PixPatientDto. Quickstart fills the MSH
 * defaults, the optional sender and receiver names overwrite them, EVN carries the event and its
 * time, and HL72DTO.mapPixPatient2PID writes the patient's IDs and demographics into PID.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.message.ADT_A05;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.DateConverter;
import com.melvitro.hl7.mapping.HL72DTO;

import java.util.Date;

/**
 * Builds patient identity feeds (v2.5): ADT^A28 (add person) for a new patient, ADT^A31 (update
 * person) for a known one, with the patient's IDs and demographics in PID.
 */
public class AdtMsgBuilder
{
	/**
	 * @param isInsert true: A28, false: A31
	 * @param recFac receiving facility (MSH-6), may be null
	 * @param recApp receiving application (MSH-5), may be null
	 */
	public static Message buildMsg(PixPatientDto pat, boolean isInsert, String sndApp, String sndFac, String recFac, String recApp) throws Exception
	{
		String event = isInsert ? "A28" : "A31";
		ADT_A05 msg = new ADT_A05();
		msg.initQuickstart("ADT", event, "P");
		Terser t = new Terser(msg);
		// A28 and A31 share the ADT_A05 structure, so MSH-9-3 names it for either event.
		t.set("/MSH-9-3", "ADT_A05");
		set(t, "/MSH-3-1", sndApp);
		set(t, "/MSH-4-1", sndFac);
		set(t, "/MSH-5-1", recApp);
		set(t, "/MSH-6-1", recFac);
		t.set("/EVN-1", event);
		// Without a last-update time, the event time is the moment of building.
		t.set("/EVN-2-1", DateConverter.date2Hl7DateTime(pat.getLastUpdtateTime() == null ? new Date() : pat.getLastUpdtateTime()));
		HL72DTO.mapPixPatient2PID(pat, msg.getPID());
		t.set("/PV1-2", "N");
		return msg;
	}

	private static void set(Terser t, String path, String value) throws Exception
	{
		// A null value skips the field, but an empty string is still written.
		if (value != null)
			t.set(path, value);
	}
}
