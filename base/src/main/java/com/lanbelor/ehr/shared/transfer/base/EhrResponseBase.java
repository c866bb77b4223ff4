/*
 * Serializable base of plug-in responses that gives subclasses a common heading for their text
 * form.
 */
package com.lanbelor.ehr.shared.transfer.base;

import java.io.Serializable;

/**
 * Base of the responses of the EHR plug-ins.
 */
public abstract class EhrResponseBase implements Serializable
{
	private static final long serialVersionUID = -6271529183702733106L;

	/**
	 * @return the heading of a response's text form: its class name framed by dashes, one line
	 */
	protected StringBuffer toStringBaseResponse(Class<?> cls)
	{
		StringBuffer sb = new StringBuffer();
		// A null class leaves the name empty, so the heading shows two spaces between RESPONSE and
		// the dashes. The buffer is returned so the subclass can append its fields.
		sb.append("-------- RESPONSE ").append(cls == null ? "" : cls.getSimpleName()).append(" --------\n");
		return sb;
	}
}
