/*
 * Immutable catalogue entry: all seven values are set once by the protected constructor and only
 * read afterwards. getPrefixedCode and isExternalReturnable derive values from them.
 */
package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * One entry of the exception catalogue: log level, text, group prefix and code, whether the
 * client or the server is at fault, whether the error may be returned to the caller and whether
 * it is specific to the protocol in use.
 */
public abstract class SExceptionInfoBase {

	private final STLLevel level;
	private final String text;
	private final ExceptionPrefix prefix;
	private final String code;
	private final SExceptionInfo.ClientServerFault clientServerFault;
	private final SExceptionInfo.ExternalReturnable externalReturnable;
	private final SExceptionInfo.ProtocolSpecificError protocolSpecificError;

	/**
	 * No argument is checked, so a null code or text is kept and later printed as null.
	 */
	protected SExceptionInfoBase(STLLevel level, String text, ExceptionPrefix prefix, String code,
			SExceptionInfo.ClientServerFault clientServerFault, SExceptionInfo.ExternalReturnable externalReturnable,
			SExceptionInfo.ProtocolSpecificError protocolSpecificError) {
		this.level = level;
		this.text = text;
		this.prefix = prefix;
		this.code = code;
		this.clientServerFault = clientServerFault;
		this.externalReturnable = externalReturnable;
		this.protocolSpecificError = protocolSpecificError;
	}

	public STLLevel getLevel() {
		return level;
	}

	public String getText() {
		return text;
	}

	public ExceptionPrefix getPrefix() {
		return prefix;
	}

	/** @return the code without prefix */
	public String getCode() {
		return code;
	}

	/** @return "prefix:code", or the code alone for the General group */
	public String getPrefixedCode() {
		// Prefix STS with code X gives "STS:X", while General or a null prefix gives just X.
		// SException puts this value in brackets in its message.
		return prefix == null || prefix == ExceptionPrefix.General ? code : prefix + ":" + code;
	}

	public SExceptionInfo.ClientServerFault getClientServerFault() {
		return clientServerFault;
	}

	public SExceptionInfo.ExternalReturnable getExternalReturnable() {
		return externalReturnable;
	}

	public boolean isExternalReturnable() {
		// True only for YES; a null flag counts as not returnable.
		return externalReturnable == SExceptionInfo.ExternalReturnable.YES;
	}

	public SExceptionInfo.ProtocolSpecificError getProtocolSpecificError() {
		return protocolSpecificError;
	}

	@Override
	public String toString() {
		// The level and fault side follow the prefixed code in brackets, and the text comes after
		// a colon. The returnable and protocol flags are not shown.
		return getPrefixedCode() + " (" + level + ", " + clientServerFault + "): " + text;
	}
}
