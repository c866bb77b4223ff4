/*
 * Catalogue of token service mapping infos, all with the STS prefix and with ProtocolSpecificError
 * set to NO by the six-argument parent constructor.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Exception infos of the security token service configuration (mapping resources).
 */
public class SExceptionInfoSTS extends SExceptionInfo {

	/**
	 * Failing to access the code item is a server fault and is kept from the caller.
	 */
	public static final SExceptionInfoSTS UnableToAccessCodeItemOfMappingResource = new SExceptionInfoSTS(STLLevel.ERROR,
			"Unable to access the code item of the mapping resource", "UnableToAccessCodeItemOfMappingResource",
			ClientServerFault.SERVER, ExternalReturnable.NO);
	/**
	 * This entry and the next one blame the client and may be returned: a value the mapping
	 * resource does not know, and an assertion value that cannot be read.
	 */
	public static final SExceptionInfoSTS ValueUnknownToMappingResource = new SExceptionInfoSTS(STLLevel.ERROR,
			"The value is unknown to the mapping resource", "ValueUnknownToMappingResource",
			ClientServerFault.CLIENT, ExternalReturnable.YES);
	public static final SExceptionInfoSTS UnableToReadAssertionValue = new SExceptionInfoSTS(STLLevel.ERROR,
			"Unable to read the value from the SAML assertion", "UnableToReadAssertionValue",
			ClientServerFault.CLIENT, ExternalReturnable.YES);

	protected SExceptionInfoSTS(STLLevel level, String text, String code, ClientServerFault clientServer, ExternalReturnable externalReturnable) {
		super(level, text, ExceptionPrefix.STS, code, clientServer, externalReturnable);
	}
}
