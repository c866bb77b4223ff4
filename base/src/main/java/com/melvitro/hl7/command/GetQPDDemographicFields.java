/*
 * Reads each QPD-3 repetition as a name and value pair, parses the name into PID field, component
 * and subcomponent numbers, and writes the value there in the PID of a fresh ADT^A01. Parameters
 * that do not name PID are logged as warnings and skipped.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Turns the query parameters (QPD-3) of a patient demographics query into a PID segment, so the
 * demographics can be read like those of a patient: every repetition "@PID.5.1^Doe" sets that
 * field of the PID; every PID.3 parameter goes into its own PID-3 repetition (e.g. "@PID.3.1^4711"
 * and "@PID.3.4.2^1.2.3" give two repetitions, the caller joins them).
 */
public class GetQPDDemographicFields
{
	private final Message in;
	private final ArchiveLogMessage log;

	public GetQPDDemographicFields(Message in, ArchiveLogMessage log)
	{
		this.in = in;
		this.log = log;
	}

	/** @return a message (v2.5 ADT^A01 structure) whose PID holds the query parameters */
	public Message execute() throws Exception
	{
		Segment qpd = (Segment) in.get("QPD");
		ADT_A01 out = new ADT_A01();
		out.initQuickstart("ADT", "A01", "P");
		Segment pid = out.getPID();
		int pid3rep = 0;
		int reps = qpd.getField(3).length;
		for (int i = 0; i < reps; i++)
		{
			String name = Terser.get(qpd, 3, i, 1, 1);
			String value = Terser.get(qpd, 3, i, 2, 1);
			if (name == null || value == null)
				continue;
			// Example: "@PID.3.4.2" gives field 3, component 4, subcomponent 2, and "PID.7" gives
			// field 7, component 1, subcomponent 1. A non-numeric part makes parseInt throw out of
			// execute.
			String n = name.trim();
			if (n.startsWith("@"))
				n = n.substring(1);
			String[] p = n.split("\\.");
			if (p.length < 2 || !p[0].equals("PID"))
			{
				if (log != null)
					log.addWarn("GetQPDDemographicFields ignores query parameter " + name);
				continue;
			}
			int field = Integer.parseInt(p[1]);
			int comp = p.length > 2 ? Integer.parseInt(p[2]) : 1;
			int sub = p.length > 3 ? Integer.parseInt(p[3]) : 1;
			int rep = 0;
			// Only PID-3 advances a repetition counter; every other field uses repetition 0, so a
			// second parameter for the same field overwrites the first.
			if (field == 3)
				rep = pid3rep++;
			Terser.set(pid, field, rep, comp, sub, value);
		}
		if (log != null && log.shouldLogFine())
			log.addFine("GetQPDDemographicFields PID :" + pid.encode());
		return out;
	}
}
