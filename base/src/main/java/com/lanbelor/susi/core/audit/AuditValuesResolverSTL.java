/*
 * Turns audit keys from a fixed set, STL_ID through STL_ACTOR_INSTANCE, into text from one
 * transaction log by calling the matching getter and rendering its result with toString.
 */
package com.lanbelor.susi.core.audit;

import com.lanbelor.KeyValuesResolver;
import com.lanbelor.translog.log.msg.STL;

/**
 * Resolves "STL_..." keys against the transaction log: STL_ID, STL_TYPE, STL_DEVICE, STL_SUBJECT,
 * STL_ACTION, STL_ACTOR, STL_ACTOR_INSTANCE.
 */
public class AuditValuesResolverSTL implements KeyValuesResolver
{
	private final STL stl;

	public AuditValuesResolverSTL(STL stl)
	{
		this.stl = stl;
	}

	public String resolveKey(String key) throws Exception
	{
		if (stl == null)
			throw new Exception("No transaction log to resolve '" + key + "'");
		Object v;
		// Keys are matched exactly and whole, with no prefix stripping, so any key outside the
		// seven listed throws.
		if (key.equals("STL_ID"))
			v = stl.getID();
		else if (key.equals("STL_TYPE"))
			v = stl.getType();
		else if (key.equals("STL_DEVICE"))
			v = stl.getDevice();
		else if (key.equals("STL_SUBJECT"))
			v = stl.getSubject();
		else if (key.equals("STL_ACTION"))
			v = stl.getAction();
		else if (key.equals("STL_ACTOR"))
			v = stl.getActor();
		else if (key.equals("STL_ACTOR_INSTANCE"))
			v = stl.getActorInstance();
		else
			throw new Exception("Unknown STL key '" + key + "'");
		// An unset field, such as a null actor instance, yields null rather than the text "null";
		// any other value is rendered by its own toString.
		return (v == null) ? null : v.toString();
	}
}
