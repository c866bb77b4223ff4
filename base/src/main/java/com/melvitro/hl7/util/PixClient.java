/*
 * Sends a PIX query and reads the cross-referenced IDs. buildQuery writes the patient ID and
 * source domain into QPD-3 and the wanted domains into QPD-4, using setDomain to split each
 * "ns&uid&type" string into CX.4 components. queryforDomain sends the query, checkResponse reduces
 * the response to its first PID (or null for an unknown patient), and matches picks the PID-3
 * repetition of the target domain. PID and ERR segments are located with PdqClient.segments.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.QBP_Q21;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * PIX consumer (IHE ITI-9, v2.5): sends QBP^Q23 with a patient ID and reads the IDs of the other
 * domains from the RSP^K23. A domain is written "namespace", "namespace&amp;universal ID&amp;type" or
 * "&amp;universal ID&amp;type".
 */
public class PixClient
{
	public static final String PIX_QUERY_NAME = "IHE PIX Query";

	/**
	 * @param secure TLS with the JVM default key and trust stores
	 * @return an open connection to the PIX manager host:port; the caller closes it
	 */
	public static Connection getConnection(String deviceName, String host, int port, ArchiveLogMessage log, boolean secure) throws Exception
	{
		if (log != null)
			log.addInfo("PixClient connect " + deviceName + " -> " + host + ":" + port + (secure ? " (TLS)" : ""));
		return ConfigUtils.openConnection(new HL7Device(deviceName, deviceName), host, port, secure, null);
	}

	/**
	 * @return the patient's ID in toDomain, null if the PIX manager knows none
	 * @throws Exception if the query fails or is answered with an error
	 */
	public static String queryforDomain(Connection c, String patId, String fromDomain, String toDomain) throws Exception
	{
		Message q = buildQuery(null, null, null, null, patId, fromDomain, toDomain == null ? null : new String[] { toDomain });
		Message rsp = c.getInitiator().sendAndReceive(q);
		Segment pid = checkResponse(rsp);
		if (pid == null)
			return null;
		// The -1 limit keeps empty parts, so "&1.2.3&ISO" splits into three parts with an empty
		// namespace.
		String[] to = toDomain == null ? null : toDomain.split("&", -1);
		int reps = pid.getField(3).length;
		for (int i = 0; i < reps; i++)
		{
			String id = Terser.get(pid, 3, i, 1, 1);
			// Repetitions without an ID are skipped.
			if (id == null)
				continue;
			// Without a target domain, the first repetition that has an ID is returned.
			if (to == null || matches(to, Terser.get(pid, 3, i, 4, 1), Terser.get(pid, 3, i, 4, 2)))
				return id;
		}
		return null;
	}

	/**
	 * @return a QBP^Q23 for patId of fromDomain; whatDomains (QPD-4) restricts the domains
	 *         returned, null for all
	 */
	public static Message buildQuery(String sndApp, String sndFac, String recApp, String recFac, String patId, String fromDomain, String[] whatDomains)
			throws Exception
	{
		QBP_Q21 q = new QBP_Q21();
		q.initQuickstart("QBP", "Q23", "P");
		Terser t = new Terser(q);
		t.set("/MSH-9-3", "QBP_Q21");
		set(t, "/MSH-3-1", sndApp);
		set(t, "/MSH-4-1", sndFac);
		set(t, "/MSH-5-1", recApp);
		set(t, "/MSH-6-1", recFac);
		t.set("/QPD-1-1", "IHE PIX Query");
		t.set("/QPD-2", "Q" + t.get("/MSH-10"));
		Segment qpd = q.getQPD();
		Terser.set(qpd, 3, 0, 1, 1, patId);
		setDomain(qpd, 3, 0, fromDomain);
		if (whatDomains != null)
			for (int i = 0; i < whatDomains.length; i++)
				setDomain(qpd, 4, i, whatDomains[i]);
		t.set("/RCP-1", "I");
		return q;
	}

	/**
	 * @return the PID of the response, null if the patient was not found (QAK-2 NF, or AE with
	 *         error 204 unknown key identifier)
	 * @throws Exception for a response other than AA / OK / NF
	 */
	public static Segment checkResponse(Message rsp) throws Exception
	{
		Terser t = new Terser(rsp);
		// The 204 test searches the whole encoded first ERR segment for those digits. It runs
		// before the general MSA-1 check, so that AE case returns null instead of throwing.
		String ack = t.get("/MSA-1");
		// an unknown patient ID is answered with AE and error 204 (unknown key identifier)
		if ("AE".equals(ack) && errText(rsp).indexOf("204") >= 0)
			return null;
		// AE without 204, AR and any other code throw, with MSA-3 and the ERR text in the
		// exception message.
		if (!"AA".equals(ack) && !"CA".equals(ack))
			throw new HL7Exception("PIX query failed: MSA-1 " + ack + " " + t.get("/MSA-3") + " " + errText(rsp));
		String status = t.get("/QAK-2");
		if ("NF".equals(status))
			return null;
		if (status != null && !"OK".equals(status))
			throw new HL7Exception("PIX query failed: QAK-2 " + status + " " + errText(rsp));
		java.util.ArrayList<Segment> pids = new java.util.ArrayList<Segment>();
		PdqClient.segments(rsp, "PID", pids);
		// An OK response without any PID is treated like not found.
		return pids.size() == 0 ? null : pids.get(0);
	}

	private static String errText(Message rsp)
	{
		try
		{
			java.util.ArrayList<Segment> err = new java.util.ArrayList<Segment>();
			PdqClient.segments(rsp, "ERR", err);
			// A failing ERR lookup gives "", so building the error message never throws a second
			// exception.
			return err.size() == 0 ? "" : err.get(0).encode();
		} catch (HL7Exception e)
		{
			return "";
		}
	}

	/** domain "ns&uid&type" into CX.4 of field/rep */
	static void setDomain(Segment s, int field, int rep, String domain) throws HL7Exception
	{
		if (domain == null)
			return;
		String[] d = domain.split("&", -1);
		// Only non-empty parts are written: "HOSP&&" sets CX.4.1 alone, and "" sets nothing.
		if (d[0].length() > 0)
			Terser.set(s, field, rep, 4, 1, d[0]);
		if (d.length > 1 && d[1].length() > 0)
			Terser.set(s, field, rep, 4, 2, d[1]);
		if (d.length > 2 && d[2].length() > 0)
			Terser.set(s, field, rep, 4, 3, d[2]);
	}

	private static boolean matches(String[] domain, String ns, String uid)
	{
		// A universal ID in the domain decides on its own: "HOSP&1.2.3&ISO" matches only a CX.4.2
		// of "1.2.3". A namespace-only domain "HOSP" matches when either CX.4.1 or CX.4.2 equals
		// "HOSP".
		if (domain.length > 1 && domain[1].length() > 0)
			return domain[1].equals(uid);
		return domain[0].equals(ns) || domain[0].equals(uid);
	}

	private static void set(Terser t, String path, String value) throws HL7Exception
	{
		if (value != null)
			t.set(path, value);
	}
}
