/*
 * Catalogue of SOAP handling infos, prefixed Soap and not protocol specific.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Exception infos of SOAP message handling.
 */
public class SExceptionInfoSoap extends SExceptionInfo {

	/**
	 * Although it is a server fault, it is marked returnable, so it may be passed back to the
	 * caller.
	 */
	public static final SExceptionInfoSoap UnableToGetSoapRootElementFromRspBody = new SExceptionInfoSoap(STLLevel.ERROR,
			"Unable to get the root element from the SOAP response body", "UnableToGetSoapRootElementFromRspBody",
			ClientServerFault.SERVER, ExternalReturnable.YES);

	protected SExceptionInfoSoap(STLLevel level, String text, String code, ClientServerFault clientServer, ExternalReturnable externalReturnable) {
		super(level, text, ExceptionPrefix.Soap, code, clientServer, externalReturnable);
	}
}
