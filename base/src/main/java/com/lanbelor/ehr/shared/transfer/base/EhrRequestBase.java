/*
 * Serializable base of plug-in requests that gives subclasses a common heading for their text
 * form.
 */
package com.lanbelor.ehr.shared.transfer.base;

import java.io.Serializable;

/**
 * Base of the requests to the EHR plug-ins.
 */
public abstract class EhrRequestBase implements Serializable
{
	private static final long serialVersionUID = 3407263570913460531L;

	/**
	 * @return the heading of a request's text form: its class name framed by dashes, one line
	 */
	protected StringBuffer toStringBaseRequest(Class<?> cls)
	{
		StringBuffer sb = new StringBuffer();
		// A null class leaves the name empty, so the heading shows two spaces between REQUEST and
		// the dashes. The buffer is returned so the subclass can append its fields.
		sb.append("-------- REQUEST ").append(cls == null ? "" : cls.getSimpleName()).append(" --------\n");
		return sb;
	}
}
