/*
 * Configured transaction bound to one WS-Trust request type. The key is required and also serves
 * as the transaction name. The request type is fixed at initialisation, taken from requestType or
 * built from the namespace plus the key.
 */
package com.lanbelor.susi.security.transaction;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;

/**
 * Configured SOAP security transaction (element "SoapSecurityTransaction") of a security service:
 * its key names it (e.g. "Issue", "Validate"), attribute "requestType" gives the WS-Trust 1.3
 * request type it answers (default: http://docs.oasis-open.org/ws-sx/ws-trust/200512/&lt;key&gt;).
 */
public class SusiSoapSecurityTransaction extends CI implements SusiTransaction
{
	private static final long serialVersionUID = 1L;

	public static final String WST_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	private String requestType;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		if (getKey() == null)
			throw new CodeSystemException("SoapSecurityTransaction without key at " + buildCfgHierarchyInfo());
		// E.g. key "Renew" without requestType gives WST_NS + "/Renew"; WSTService matches an
		// incoming RequestType against this exact string.
		requestType = getAttrVal("requestType", WST_NS + "/" + getKey());
	}

	public String transactionName()
	{
		return getKey();
	}

	/** the WS-Trust request type URI this transaction answers */
	public String requestType()
	{
		return requestType;
	}
}
