/*
 * Decides per calling AE title whether a rule applies. In IF mode only listed AEs pass; with
 * "IF_NOT" only unlisted ones pass. For example, ("IF_NOT","A,B") makes shouldDo("A") false and
 * shouldDo("C") true. A blank list lets every caller pass.
 */
package com.melvitro.archive.config.forward;

import java.util.HashMap;

/**
 * This class looks or stores calling aets for Rules
 * 
 *
 */
public class OnlyIfNotForward
{
	private static final String ONLY_IF = "IF";
	private static final String ONLY_IF_NOT = "IF_NOT";

	private HashMap<String,Boolean> map = new HashMap<String,Boolean>();
	private Boolean b = null;

	public OnlyIfNotForward(String ifOrIfNot, String calling)
	{
		if (calling.trim().length() == 0)
		{
			return;
		}
		String [] aets = calling.split(",");
		b = new Boolean(true);
		
		if (ONLY_IF_NOT.equals(ifOrIfNot))
		{
			b = new Boolean(false);
		}
		
		for (int i = 0; i < aets.length; i++)
		{
			map.put(aets[i], b);
		}
	}

	public boolean shouldDo(String calling)
	{

		// This check must come first. For a blank list, b stays null, and the unboxing of b below
		// would throw NullPointerException.
		if (map.size() == 0)
		{
			return true;
		}

		Object val = map.get(calling);

		if (val == null && ! b)
		{
			return true;
		}

		if (val != null && b)
		{
			return true;
		}
			return false;
	}

}
