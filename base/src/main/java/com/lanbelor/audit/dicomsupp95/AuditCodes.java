/*
 * Holds the shared coded values the audit messages write as EventID, EventTypeCode, RoleIDCode and
 * ParticipantObjectIDTypeCode, plus IHE transaction codes. Each DICOM or transaction constant is
 * built once through dcm or iti, which fix its code system name, and Audit and its subclasses pass
 * them to the add methods. The two detail type strings are meant for Audit.addPatients as the type
 * of the message ID detail.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.transition.CodedValueType;

/**
 * The codes the audit messages use: DICOM event IDs, event types and roles (code system "DCM"),
 * the RFC 3881 participant object ID types and the IHE transactions (code system "IHE
 * Transactions").
 */
public final class AuditCodes {

	/**
	 * Code system names passed to every CodedValueType built here and in
	 * Audit.addTransactionParticipants.
	 */
	public static final String DCM = "DCM";
	public static final String RFC_3881 = "RFC-3881";
	public static final String IHE_TRANSACTIONS = "IHE Transactions";

	// event IDs
	public static final CodedValueType EVENT_APPLICATION_ACTIVITY = dcm("110100", "Application Activity");
	public static final CodedValueType EVENT_BEGIN_TRANSFERRING_DICOM_INSTANCES = dcm("110102", "Begin Transferring DICOM Instances");
	public static final CodedValueType EVENT_DICOM_INSTANCES_TRANSFERRED = dcm("110104", "DICOM Instances Transferred");
	public static final CodedValueType EVENT_EXPORT = dcm("110106", "Export");
	public static final CodedValueType EVENT_IMPORT = dcm("110107", "Import");
	public static final CodedValueType EVENT_PATIENT_RECORD = dcm("110110", "Patient Record");
	public static final CodedValueType EVENT_QUERY = dcm("110112", "Query");

	// event types
	public static final CodedValueType TYPE_APPLICATION_START = dcm("110120", "Application Start");
	public static final CodedValueType TYPE_APPLICATION_STOP = dcm("110121", "Application Stop");

	// roles
	public static final CodedValueType ROLE_APPLICATION = dcm("110150", "Application");
	public static final CodedValueType ROLE_APPLICATION_LAUNCHER = dcm("110151", "Application Launcher");
	public static final CodedValueType ROLE_DESTINATION = dcm("110152", "Destination Role ID");
	public static final CodedValueType ROLE_SOURCE = dcm("110153", "Source Role ID");

	// participant object ID types
	public static final CodedValueType ID_PATIENT_NUMBER = new CodedValueType("2", null, RFC_3881, "Patient Number");
	public static final CodedValueType ID_STUDY_INSTANCE_UID = dcm("110180", "Study Instance UID");

	// IHE transactions
	public static final CodedValueType ITI_8 = iti("ITI-8", "Patient Identity Feed");
	public static final CodedValueType ITI_9 = iti("ITI-9", "PIX Query");
	public static final CodedValueType ITI_21 = iti("ITI-21", "Patient Demographics Query");
	public static final CodedValueType ITI_34 = iti("ITI-34", "Retrieve Form");
	public static final CodedValueType ITI_35 = iti("ITI-35", "Submit Form");
	public static final CodedValueType ITI_36 = iti("ITI-36", "Archive Form");
	public static final CodedValueType ITI_44 = iti("ITI-44", "Patient Identity Feed HL7V3");
	public static final CodedValueType ITI_45 = iti("ITI-45", "PIX Query HL7V3");
	public static final CodedValueType ITI_47 = iti("ITI-47", "Patient Demographics Query HL7V3");
	public static final CodedValueType ITI_55 = iti("ITI-55", "Cross Gateway Patient Discovery");

	/** ParticipantObjectDetail type of the HL7 v2 message control ID */
	public static final String DETAIL_MSH_10 = "MSH-10";
	/** ParticipantObjectDetail type of the HL7 v3 message ID */
	public static final String DETAIL_II = "II";

	/**
	 * No instances: the class only holds constants.
	 */
	private AuditCodes() {
	}

	/**
	 * Every DCM code is made here with a null second argument, so all event IDs, event types and
	 * roles share one shape.
	 */
	private static CodedValueType dcm(String code, String name) {
		return new CodedValueType(code, null, DCM, name);
	}

	/**
	 * Same shape as dcm, with the IHE Transactions code system.
	 */
	private static CodedValueType iti(String code, String name) {
		return new CodedValueType(code, null, IHE_TRANSACTIONS, name);
	}
}
