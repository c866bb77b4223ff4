/*
 * Sends a patient demographics query and maps the answer. query builds a QBP from the non-blank
 * values of a PixPatientDto and sends it over a connection from getConnection. It then checks
 * MSA-1 and QAK-2, collects every non-empty PID of the response with segments, and maps each one
 * through HL72DTO.mapPID2PixPatient. PixClient also uses segments to find PID and ERR segments.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.model.v25.message.QBP_Q21;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.mapping.DateConverter;
import com.melvitro.hl7.mapping.HL72DTO;

import java.util.ArrayList;

/**
 * Patient demographics consumer (IHE ITI-21, v2.5): sends QBP^Q22 built from a patient's IDs and
 * demographics and reads the patients of the RSP^K22.
 */
public class PdqClient
{
	/**
	 * @param secure TLS even if the connection is not marked encrypted
	 * @return an open connection to the demographics supplier; the caller closes it
	 */
	public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log, boolean secure) throws Exception
	{
		// TLS is used when either the caller asks for it or the connection is configured as
		// encrypted.
		boolean tls = secure || conn.isHL7Encrypted();
		if (log != null)
			log.addInfo("PdqClient connect " + conn.getHL7Hostname() + ":" + conn.getHL7Port() + (tls ? " (TLS)" : ""));
		return ConfigUtils.openConnection(device, conn.getHL7Hostname(), conn.getHL7Port(), tls, conn.getHL7CipherSuite());
	}

	/**
	 * Queries with every value the patient holds: PID.3 (first ID with its domain), PID.5.1/5.2
	 * (name), PID.7 (birth date), PID.8 (sex), PID.11 (address).
	 * 
	 * @param domains the domains whose IDs are wanted (QPD-8), empty for all
	 * @param algorithm matching algorithm name (QPD-5), may be null
	 * @return the patients found (PixPatientDto)
	 * @throws Exception if the query is answered with an error
	 */
	public static HL7QueryResult query(Connection c, String sndApp, String sndFac, PixPatientDto pat, IdentityDomainDto[] domains, String algorithm)
			throws Exception
	{
		QBP_Q21 q = new QBP_Q21();
		q.initQuickstart("QBP", "Q22", "P");
		Terser t = new Terser(q);
		t.set("/MSH-9-3", "QBP_Q21");
		if (sndApp != null)
			t.set("/MSH-3-1", sndApp);
		if (sndFac != null)
			t.set("/MSH-4-1", sndFac);
		t.set("/QPD-1-1", PDQuery.PDQ_QUERY_NAME);
		// The query tag is derived from the message control ID, so each query gets its own tag.
		t.set("/QPD-2", "Q" + t.get("/MSH-10"));
		Segment qpd = q.getQPD();
		// n is the next free QPD-3 repetition, and param returns it advanced only when it wrote a
		// pair. For example, ID "123" with namespace "HOSP" and family name "Doe" fills
		// repetitions 0 to 2 and leaves n at 3.
		int n = 0;
		if (pat.getPix().size() > 0)
		{
			// Only the first ID of the patient is sent, even if it holds several.
			PixDto pix = pat.getPix().get(0);
			n = param(qpd, n, "@PID.3.1", pix.getPatientID());
			IdentityDomainDto dom = pix.getIdentityDom();
			if (dom != null)
			{
				n = param(qpd, n, "@PID.3.4.1", dom.getAuthNamespaceID());
				n = param(qpd, n, "@PID.3.4.2", dom.getAuthUniversalID());
				n = param(qpd, n, "@PID.3.4.3", dom.getAuthUniversalIDType());
			}
		}
		n = param(qpd, n, "@PID.5.1", pat.getFamilyName());
		n = param(qpd, n, "@PID.5.2", pat.getGivenName());
		n = param(qpd, n, "@PID.7", DateConverter.date2Hl7Date(pat.getBirthdate()));
		n = param(qpd, n, "@PID.8", pat.getSex());
		n = param(qpd, n, "@PID.11.1", pat.getStreetAddress());
		n = param(qpd, n, "@PID.11.3", pat.getCity());
		n = param(qpd, n, "@PID.11.5", pat.getZip());
		if (algorithm != null)
			Terser.set(qpd, 5, 0, 1, 1, algorithm);
		if (domains != null)
			for (int i = 0; i < domains.length; i++)
			{
				// Each domain takes one QPD-8 repetition with only its non-null CX.4 parts set.
				if (domains[i].getAuthNamespaceID() != null)
					Terser.set(qpd, 8, i, 4, 1, domains[i].getAuthNamespaceID());
				if (domains[i].getAuthUniversalID() != null)
					Terser.set(qpd, 8, i, 4, 2, domains[i].getAuthUniversalID());
				if (domains[i].getAuthUniversalIDType() != null)
					Terser.set(qpd, 8, i, 4, 3, domains[i].getAuthUniversalIDType());
			}
		// RCP-1 "I" asks for an immediate response.
		t.set("/RCP-1", "I");

		Message rsp = c.getInitiator().sendAndReceive(q);
		Terser tr = new Terser(rsp);
		String ack = tr.get("/MSA-1");
		String status = tr.get("/QAK-2");
		// Anything but AA or CA in MSA-1 throws, with MSA-3 in the exception message.
		if (!"AA".equals(ack) && !"CA".equals(ack))
			throw new HL7Exception("PDQ query failed: MSA-1 " + ack + " " + tr.get("/MSA-3"));
		// A missing QAK-2 is accepted; an explicit status other than OK or NF throws.
		if (status != null && !"OK".equals(status) && !"NF".equals(status))
			throw new HL7Exception("PDQ query failed: QAK-2 " + status);
		ArrayList<Segment> pids = new ArrayList<Segment>();
		segments(rsp, "PID", pids);
		DtoBase[] pats = new DtoBase[pids.size()];
		for (int i = 0; i < pats.length; i++)
			pats[i] = HL72DTO.mapPID2PixPatient(null, pids.get(i));
		return new HL7QueryResult(rsp, pats, status);
	}

	/** collects every segment of that name in the message tree, in message order */
	static void segments(Group g, String name, ArrayList<Segment> out) throws HL7Exception
	{
		String[] names = g.getNames();
		for (int i = 0; i < names.length; i++)
		{
			Structure[] reps = g.getAll(names[i]);
			for (int j = 0; j < reps.length; j++)
			{
				// Groups are walked depth-first, so segments are added in message order. Segments
				// with no content are skipped, so placeholders in the tree do not become results.
				if (reps[j] instanceof Group)
					segments((Group) reps[j], name, out);
				else if (reps[j].getName().equals(name) && !((Segment) reps[j]).isEmpty())
					out.add((Segment) reps[j]);
			}
		}
	}

	private static int param(Segment qpd, int rep, String name, String value) throws HL7Exception
	{
		// A blank value adds no pair and leaves the repetition count unchanged.
		if (value == null || value.trim().length() == 0)
			return rep;
		// Component 1 holds the field path, such as "@PID.5.1", and component 2 holds the value.
		Terser.set(qpd, 3, rep, 1, 1, name);
		Terser.set(qpd, 3, rep, 2, 1, value);
		return rep + 1;
	}
}
