/*
 * Catalogue of XDS response handling infos; unlike the other groups, every entry is marked
 * protocol specific.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Exception infos of XDS message handling.
 */
public class SExceptionInfoXDS extends SExceptionInfo {

	/**
	 * Both entries are server faults that may be returned to the caller. They describe a response
	 * with several RegistryResponse elements and one whose element lacks a status.
	 */
	public static final SExceptionInfoXDS FoundMultipleRegistryResponseElements = new SExceptionInfoXDS(STLLevel.ERROR,
			"Found more than one RegistryResponse element in the response body", "FoundMultipleRegistryResponseElements",
			ClientServerFault.SERVER, ExternalReturnable.YES);
	public static final SExceptionInfoXDS NORegistryResponseStatusAttributeFound = new SExceptionInfoXDS(STLLevel.ERROR,
			"The RegistryResponse element has no status attribute", "NORegistryResponseStatusAttributeFound",
			ClientServerFault.SERVER, ExternalReturnable.YES);

	protected SExceptionInfoXDS(STLLevel level, String text, String code, ClientServerFault clientServer, ExternalReturnable externalReturnable) {
		// Calls the public seven-argument parent constructor, because the protected six-argument
		// one would set ProtocolSpecificError to NO.
		super(level, text, ExceptionPrefix.XDS, code, clientServer, externalReturnable, ProtocolSpecificError.YES);
	}
}
