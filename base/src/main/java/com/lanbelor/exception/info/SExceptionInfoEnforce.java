/*
 * Catalogue of policy enforcement infos. The constructor fixes the Enforce prefix, so codes read
 * as Enforce:code.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Exception infos of policy enforcement.
 */
public class SExceptionInfoEnforce extends SExceptionInfo {

	/**
	 * A server fault that is not returned to the caller. It appears as
	 * "[Enforce:UnableToResolveValue] Unable to resolve a value" in an SException message.
	 */
	public static final SExceptionInfoEnforce UnableToResolveValue = new SExceptionInfoEnforce(STLLevel.ERROR,
			"Unable to resolve a value", "UnableToResolveValue", ClientServerFault.SERVER, ExternalReturnable.NO);

	protected SExceptionInfoEnforce(STLLevel level, String text, String code, ClientServerFault clientServer, ExternalReturnable externalReturnable) {
		super(level, text, ExceptionPrefix.Enforce, code, clientServer, externalReturnable);
	}
}
