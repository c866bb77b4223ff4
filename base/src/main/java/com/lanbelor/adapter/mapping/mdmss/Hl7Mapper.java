/*
 * Resolves mapping keys against one HL7 v2 message. The constructor wraps the message in a Terser
 * once. getValueForKey looks up the key's expression in the MdmToXdsMapCfg and evaluates it
 * through that Terser, or through the Terser plus the global facility code map.
 */
package com.lanbelor.adapter.mapping.mdmss;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Reads the values of one HL7 v2 message for the keys of a mapping (MdmToXdsMapCfg).
 */
public class Hl7Mapper
{
	private final ArchiveLogMessage log;
	private final Message msg;
	private final MdmToXdsMapCfg cfg;
	private final Terser terser;

	/**
	 * @param cfg the mapping, may be null (then no key is mapped)
	 */
	public Hl7Mapper(ArchiveLogMessage log, Message msg, MdmToXdsMapCfg cfg) throws Exception
	{
		if (msg == null)
			throw new Exception("Hl7Mapper: message is null");
		this.log = log;
		this.msg = msg;
		this.cfg = cfg;
		this.terser = new Terser(msg);
	}

	/**
	 * @param allowNull true: null for a key that is not mapped or has no value; false: an exception
	 * @return the value of the key in the message
	 */
	public Object getValueForKey(String key, boolean allowNull) throws Exception
	{
		String expr = cfg == null ? null : cfg.getExpression(key);
		String value = null;
		if (expr != null)
		{
			if (expr.startsWith("Terser:"))
				value = terser.get(expr.substring(7));
			else if (expr.startsWith("FacilityDomain:"))
			{
				// The 15-character prefix is cut. The field's value names the facility, and the
				// display of the domain entry found for it becomes the value.
				String fac = terser.get(expr.substring(15));
				CodeItem ci = fac == null ? null : GlobalCodeMapper.getCodeMapper().getDomainIDForFacility(fac);
				value = ci == null ? null : ci.getDisplay();
			} else
				value = expr;
		}
		if (log != null && log.shouldLogFine())
			log.fine("Hl7Mapper " + (cfg == null ? null : cfg.getName()) + " key '" + key + "' (" + expr + ") = " + value);
		// An unmapped key, a missing cfg and an expression that yields null all end here, so
		// allowNull decides between returning null and throwing.
		if (value == null && !allowNull)
			throw new Exception("Hl7Mapper: no value for key '" + key + "' in mapping " + (cfg == null ? null : cfg.getName()));
		return value;
	}

	public Message getMessage()
	{
		return msg;
	}

	public MdmToXdsMapCfg getCfg()
	{
		return cfg;
	}
}
