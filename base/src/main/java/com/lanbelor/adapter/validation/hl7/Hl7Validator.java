/*
 * Checks a parsed HL7 v2 message field by field against an Hl7ValidationCfg, collecting every
 * mismatch before failing once.
 */
package com.lanbelor.adapter.validation.hl7;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Map;

/**
 * Checks a message against the rules of an Hl7ValidationCfg.
 */
public class Hl7Validator
{
	private final Hl7ValidationCfg cfg;
	private final ArchiveLogMessage log;

	public Hl7Validator(Hl7ValidationCfg cfg, ArchiveLogMessage log)
	{
		this.cfg = cfg;
		this.log = log;
	}

	/**
	 * @throws Exception naming every field whose value does not match its rule
	 */
	public void validate(Message msg, String logPrefix) throws Exception
	{
		Terser t = new Terser(msg);
		StringBuilder errors = new StringBuilder();
		for (Map.Entry<String, String> r : cfg.getRules().entrySet())
		{
			String v;
			try
			{
				// Any Terser failure, such as a malformed path or a missing segment, counts as an
				// empty value. With ".+" that field then fails; with "(|[MFOU])" it passes.
				v = t.get(r.getKey());
			} catch (Exception e)
			{
				v = null;
			}
			if (v == null)
				v = "";
			// String.matches needs the whole value to match, and an invalid expression throws
			// PatternSyntaxException out of validate.
			if (!v.matches(r.getValue()))
				errors.append(r.getKey()).append("='").append(v).append("' does not match '").append(r.getValue()).append("'; ");
		}
		if (errors.length() > 0)
		{
			// log is used without a null check, so a validator needs a non-null log.
			log.error(logPrefix + "Hl7Validator " + cfg.getName() + " failed: " + errors);
			throw new Exception("HL7 validation " + cfg.getName() + " failed: " + errors);
		}
		log.info(logPrefix + "Hl7Validator " + cfg.getName() + " passed (" + cfg.getRules().size() + " rules)");
	}
}
