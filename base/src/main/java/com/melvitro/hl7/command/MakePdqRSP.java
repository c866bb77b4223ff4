/*
 * Copies the addressing from the query into a new RSP_K21-structured message, fills MSA, ERR and
 * QAK from the PDQQueryResult, echoes the query's QPD and adds one PID per patient through
 * HL72DTO. execute wraps any failure in build into an ApplicationException that keeps the cause.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.RSP_K21;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.mapping.HL72DTO;

/**
 * Builds the RSP^K22 (v2.5) answer to a patient demographics query QBP^Q22: MSH with sender and
 * receiver of the query swapped, MSA (AA, or AE with the error text), QAK (query tag of QPD-2,
 * status OK / NF / AE and the hit counters), the QPD of the query and one PID per patient found.
 */
public class MakePdqRSP
{
	private final Message in;
	private final PDQQueryResult result;
	private final ArchiveLogMessage log;

	public MakePdqRSP(Message in, PDQQueryResult result, ArchiveLogMessage log)
	{
		this.in = in;
		this.result = result;
		this.log = log;
	}

	/**
	 * @throws ApplicationException if the response cannot be built
	 */
	public Message execute() throws ApplicationException
	{
		try
		{
			return build();
		} catch (Exception e)
		{
			ApplicationException ae = new ApplicationException("MakePdqRSP: cannot build RSP^K22: " + e.getMessage(), e);
			throw ae;
		}
	}

	private Message build() throws Exception
	{
		Terser tin = new Terser(in);
		RSP_K21 rsp = new RSP_K21();
		// Takes the processing ID from the query's MSH-11 and falls back to "P" when the query has
		// none.
		rsp.initQuickstart("RSP", "K22", tin.get("/MSH-11-1") == null ? "P" : tin.get("/MSH-11-1"));
		Terser t = new Terser(rsp);
		// Sender and receiver swap: the query's receiving application and facility become this
		// message's sending ones, and the other way round.
		t.set("/MSH-3-1", tin.get("/MSH-5-1"));
		t.set("/MSH-4-1", tin.get("/MSH-6-1"));
		t.set("/MSH-5-1", tin.get("/MSH-3-1"));
		t.set("/MSH-6-1", tin.get("/MSH-4-1"));
		t.set("/MSH-9-3", "RSP_K21");
		String msgId = tin.get("/MSH-10");
		t.set("/MSA-2", msgId);

		Segment qpdIn = (Segment) in.get("QPD");
		String tag = Terser.get(qpdIn, 2, 0, 1, 1);
		String error = result.getGenericError();
		if (error != null)
		{
			t.set("/MSA-1", "AE");
			// MSA-3 is cut to its first 80 characters, while ERR-8 below carries the full text;
			// ERR-1-4 uses code 207 from table HL70357 and ERR-4 marks the severity as error.
			t.set("/MSA-3", error.length() > 80 ? error.substring(0, 80) : error);
			t.set("/ERR-1-4-1", "207");
			t.set("/ERR-1-4-2", "Application internal error");
			t.set("/ERR-1-4-3", "HL70357");
			t.set("/ERR-4", "E");
			t.set("/ERR-8", error);
			t.set("/QAK-2", "AE");
		} else
		{
			t.set("/MSA-1", "AA");
			// With no error, an empty patient list answers NF and any patient found answers OK.
			t.set("/QAK-2", result.getPatients().size() > 0 ? "OK" : "NF");
		}
		t.set("/QAK-1", tag);
		// QAK-3 repeats the first two components of QPD-1, the query name.
		t.set("/QAK-3-1", Terser.get(qpdIn, 1, 0, 1, 1));
		t.set("/QAK-3-2", Terser.get(qpdIn, 1, 0, 2, 1));
		t.set("/QAK-4", String.valueOf(result.getHits()));
		t.set("/QAK-5", String.valueOf(result.getPayload()));
		t.set("/QAK-6", String.valueOf(result.getRemaining()));
		// the query parameters are echoed unchanged
		rsp.getQPD().parse(PipeParser.encode(qpdIn, ca.uhn.hl7v2.parser.EncodingCharacters.getInstance(in)));

		for (int i = 0; i < result.getPatients().size(); i++)
		{
			PixPatientDto p = result.getPatients().get(i);
			HL72DTO.mapPixPatient2PID(p, rsp.getQUERY_RESPONSE(i).getPID());
			// Set after the mapping, so the 1-based sequence number replaces anything the mapper
			// wrote to PID-1; getQUERY_RESPONSE(i) supplies the i-th response group.
			rsp.getQUERY_RESPONSE(i).getPID().getSetIDPID().setValue(String.valueOf(i + 1));
		}
		if (log != null)
			log.addInfo("MakePdqRSP for query " + msgId + " tag " + tag + " :" + result);
		return rsp;
	}
}
