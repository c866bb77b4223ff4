/*
 * Constant table of IHE transaction entries under the scheme "IHE Transactions", each holding a
 * transaction code such as ITI-41 and its display name. The same shared instances serve both as
 * event type codes and as query ID type codes.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * IHE transaction codes (coding scheme "IHE Transactions"). The audit messages use them as the
 * event type code and as the ID type code of the query participant.
 */
public class ParticipantObjectIDType {

	private static final String IHE = "IHE Transactions";

	public static final CodedEntry IHE_TRANSACTION_REGISTRY_STORED_QUERY = new CodedEntry("ITI-18", IHE, "Registry Stored Query");
	public static final CodedEntry IHE_TRANSACTION_PROVIDE_AND_REGISTER_DOCUMENT_SET_B = new CodedEntry("ITI-41", IHE, "Provide and Register Document Set-b");
	public static final CodedEntry IHE_TRANSACTION_REGISTER_DOCUMENT_SET_B = new CodedEntry("ITI-42", IHE, "Register Document Set-b");
	/**
	 * Holds code ITI-43 with the display name Retrieve Document Set, whatever the constant name
	 * suggests.
	 */
	public static final CodedEntry IHE_TRANSACTION_REPORT_REPOSITORY_RETRIEVE_REPORTS = new CodedEntry("ITI-43", IHE, "Retrieve Document Set");

	private ParticipantObjectIDType() {
	}
}
