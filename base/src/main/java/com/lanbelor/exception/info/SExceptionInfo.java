/*
 * Catalogue entry type for the General group and base of the group catalogues. It adds the three
 * flag enums, a few General constants and two constructors that fill in defaults, and it carries
 * one mutable link to a COB. Subclasses fix their prefix and reach SExceptionInfoBase through
 * these constructors. The constants are created when the class initialises and are shared by every
 * thrower.
 */
package com.lanbelor.exception.info;

import com.lanbelor.codesystem.model.COB;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Exception info of the general group, and the base of the group catalogues
 * ({@link SExceptionInfoSoap}, {@link SExceptionInfoXDS}, {@link SExceptionInfoSTS},
 * {@link SExceptionInfoEnforce}, and the ZPISync one of the customer part).
 */
public class SExceptionInfo extends SExceptionInfoBase {

	/** whether the caller (CLIENT) or this side or a system behind it (SERVER) is at fault */
	public enum ClientServerFault {
		CLIENT, SERVER
	}

	/** whether the error may be returned to the caller */
	public enum ExternalReturnable {
		YES, NO
	}

	/** whether the error is one of the protocol in use (e.g. an XDS registry error) */
	public enum ProtocolSpecificError {
		YES, NO
	}

	public static final SExceptionInfo ListItemToMapIsNotInstanceOfString = new SExceptionInfo(STLLevel.ERROR,
			"A list item to map is not a String", ExceptionPrefix.General, "ListItemToMapIsNotInstanceOfString",
			ClientServerFault.SERVER, ExternalReturnable.NO);
	public static final SExceptionInfo ObjectToMapIsNotInstanceOfStringOrList = new SExceptionInfo(STLLevel.ERROR,
			"The object to map is neither a String nor a List", ExceptionPrefix.General, "ObjectToMapIsNotInstanceOfStringOrList",
			ClientServerFault.SERVER, ExternalReturnable.NO);
	public static final SExceptionInfo MandatoryValueToResolveIsNull = new SExceptionInfo(STLLevel.ERROR,
			"A mandatory value to resolve is null", ExceptionPrefix.General, "MandatoryValueToResolveIsNull",
			ClientServerFault.CLIENT, ExternalReturnable.YES);

	/**
	 * Defaults ProtocolSpecificError to NO. Protocol groups such as the XDS catalogue call the
	 * seven-argument constructor instead.
	 */
	protected SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServer,
			ExternalReturnable externalReturnable) {
		this(level, text, prefix, code, clientServer, externalReturnable, ProtocolSpecificError.NO);
	}

	public SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServer,
			ExternalReturnable externalReturnable, ProtocolSpecificError protocolSpecificError) {
		super(level, text, prefix, code, clientServer, externalReturnable, protocolSpecificError);
	}

	/**
	 * An info for an error a remote system reported with its own code (e.g. an XDS RegistryError):
	 * a server fault of the protocol, which may be returned to the caller.
	 */
	public SExceptionInfo(STLLevel level, String text, String code) {
		// With prefix General, getPrefixedCode returns the remote code as given, and
		// SException.getFaultCode yields "Server" for it.
		this(level, text, ExceptionPrefix.General, code, ClientServerFault.SERVER, ExternalReturnable.YES, ProtocolSpecificError.YES);
	}

	/** the configuration object that configures this info (e.g. switches of its group); null when none */
	private COB cob;

	/**
	 * The only mutable part of an otherwise fixed info. Because the constants are shared, setting
	 * a COB on one affects every exception built from that constant.
	 */
	public COB cob() {
		return cob;
	}

	public void setCob(COB cob) {
		this.cob = cob;
	}
}
