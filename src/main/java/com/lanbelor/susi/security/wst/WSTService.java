/*
 * Groups security transactions under one WS-Trust service and routes a request type to the child
 * that answers it. Loading fails unless at least one such child exists.
 */
package com.lanbelor.susi.security.wst;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;

/**
 * Configured WS-Trust 1.3 service (element "WSTService", e.g. a security token service): its
 * SoapSecurityTransaction children are the request types it serves.
 */
public class WSTService extends CI
{
	private static final long serialVersionUID = 1L;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		// Returns on the first SusiSoapSecurityTransaction child; other children are allowed and
		// ignored.
		for (CodeObject c : getChilds())
			if (c instanceof SusiSoapSecurityTransaction)
				return;
		throw new CodeSystemException("WSTService without SoapSecurityTransaction at " + buildCfgHierarchyInfo());
	}

	/**
	 * @param requestType the RequestType of a RequestSecurityToken (e.g.
	 *            http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue)
	 * @return the transaction serving it, null if the service does not serve it
	 */
	public SusiSoapSecurityTransaction transactionFor(String requestType)
	{
		for (CodeObject c : getChilds())
			if (c instanceof SusiSoapSecurityTransaction && ((SusiSoapSecurityTransaction) c).requestType().equals(requestType))
				return (SusiSoapSecurityTransaction) c;
		return null;
	}
}
