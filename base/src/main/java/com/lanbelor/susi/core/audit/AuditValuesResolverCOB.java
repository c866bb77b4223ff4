/*
 * Turns audit keys that start with COB_ into text taken from one configuration object. Three fixed
 * suffixes map to its key, value and location, and any other suffix maps to the attribute of that
 * name.
 */
package com.lanbelor.susi.core.audit;

import com.lanbelor.KeyValuesResolver;
import com.lanbelor.codesystem.model.COB;

/**
 * Resolves "COB_..." keys against a configuration object: COB_KEY its key, COB_VALUE its value,
 * COB_LOCATION its place in the configuration, COB_&lt;name&gt; its attribute &lt;name&gt;.
 */
public class AuditValuesResolverCOB implements KeyValuesResolver
{
	private final COB cob;

	public AuditValuesResolverCOB(COB cob)
	{
		this.cob = cob;
	}

	public String resolveKey(String key) throws Exception
	{
		// A null object, or a key without the prefix, fails with an exception instead of returning
		// null.
		if (cob == null)
			throw new Exception("No configuration object to resolve '" + key + "'");
		if (!key.startsWith("COB_"))
			throw new Exception("Key '" + key + "' is not a COB_ key");
		// Drops the four-character prefix, so "COB_VALUE" gives "VALUE" and "COB_host" gives the
		// attribute name "host".
		String k = key.substring(4);
		if (k.equals("KEY"))
			return cob.getKey();
		if (k.equals("VALUE"))
			return cob.getValue();
		if (k.equals("LOCATION"))
			return cob.buildCfgHierarchyInfo();
		String v = cob.getAttrVal(k);
		// A missing attribute is an error rather than a null result; the message carries the
		// location so the configuration entry can be found.
		if (v == null)
			throw new Exception("No attribute '" + k + "' at " + cob.buildCfgHierarchyInfo());
		return v;
	}
}
