/*
 * Constant table of audit source type entries, each pairing an RFC 3881 source type code with a
 * device's display name under the "RFC-3881" scheme. Several devices share code 4 and differ only
 * by display name, so code that tells them apart must compare display names.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Audit source type codes (RFC 3881 / DICOM Supplement 95 AuditSourceTypeCode) of the
 * platform's devices. The code is the RFC 3881 source type, the display name the actor.
 */
public class AuditSourceType {

	private static final String RFC3881 = "RFC-3881";

	/** 4 = application server process */
	public static final CodedEntry IHE_DOCUMENT_REGISTRY = new CodedEntry("4", RFC3881, "IHE Document Registry");
	public static final CodedEntry IHE_DOCUMENT_REPOSITORY = new CodedEntry("4", RFC3881, "IHE Document Repository");
	public static final CodedEntry IHE_IMAGE_MANAGER = new CodedEntry("4", RFC3881, "IHE Image Manager");
	public static final CodedEntry SPIRIT_HL7_ADAPTER = new CodedEntry("4", RFC3881, "HL7 Adapter");
	/** 6 = security server */
	public static final CodedEntry SPIRIT_AUTHENTICATION = new CodedEntry("6", RFC3881, "Authentication Server");

	/**
	 * Private, so the class serves only as a holder of constants.
	 */
	private AuditSourceType() {
	}
}
