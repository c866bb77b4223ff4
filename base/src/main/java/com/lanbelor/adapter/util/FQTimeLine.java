/*
 * Records finished steps in a map from step name to time and info, which isDone checks. With a
 * ForwardDto, the map is taken from the order's FQTimeLine property and written back and saved on
 * every addTimeLineInfo. A retried order built on the same dto therefore starts with the steps
 * done before.
 */
package com.lanbelor.adapter.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;

import java.util.HashMap;

/**
 * The steps of a forward queue order that are done, so a retried order skips them. With an order
 * the steps are kept in its property "FQTimeLine" and written into the order's properties field at
 * every added step (they reach the database with the order's next update); without one they last
 * as long as this object.
 */
public class FQTimeLine
{
	public static final String PROP = "FQTimeLine";

	private final ForwardDto dto;
	private final ArchiveLogMessage log;
	private final HashMap<String, String> steps;

	@SuppressWarnings("unchecked")
	public FQTimeLine(ForwardDto dto, ArchiveLogMessage log)
	{
		this.dto = dto;
		this.log = log;
		Object o = dto == null ? null : dto.getProp(PROP);
		// A property value that is missing or is not a HashMap gives an empty timeline, which
		// replaces that value at the first added step.
		steps = o instanceof HashMap ? (HashMap<String, String>) o : new HashMap<String, String>();
	}

	public FQTimeLine(ArchiveLogMessage log)
	{
		this(null, log);
	}

	/** @return true if the step was added before */
	public boolean isDone(String step)
	{
		return steps.containsKey(step);
	}

	/**
	 * marks the step as done
	 * 
	 * @param info a text kept with it, may be null
	 */
	public void addTimeLineInfo(String step, String info) throws Exception
	{
		// The stored value is the current time in milliseconds, then the info after a space.
		// isDone looks only at the key, so adding a step again just refreshes its time and info.
		steps.put(step, System.currentTimeMillis() + (info == null ? "" : " " + info));
		if (log != null)
			log.addInfo("FQTimeLine step done :" + step + (info == null ? "" : " - " + info));
		if (dto != null)
		{
			dto.setProp(PROP, steps);
			dto.saveProps();
		}
	}

	public String toString()
	{
		return "FQTimeLine " + steps.keySet();
	}
}
