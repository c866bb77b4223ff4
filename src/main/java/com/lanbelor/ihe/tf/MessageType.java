package com.lanbelor.ihe.tf;

/**
 * V2 names join message code and trigger event with an underscore. ACK_A31 has no MessageProfile
 * entry, so it gets no validator.
 */
public enum MessageType {
	// V2
	ACK_A01, // acknowledge a add patient message
	ACK_A04, // acknowledge a add patient message
	ACK_A05, // acknowledge a add pre-patient message
	ACK_A08, // acknowledge a update patient message
	ACK_A31, // acknowledge a update Person info
	ACK_A40, // acknowledge for merging two previous patients
	ADT_A01, // signify an in-patient admission
	ADT_A04, // an out-patient visit
	ADT_A05, // pre-admit of a patient
	ADT_A08, // an update personal info
	ADT_A31, // an update person info
	ADT_A40, // merge patient info
	QBP_Q21, // get a person
	QBP_Q23, // find a patient identifier
	QBP_ZV1, // request patient demographics and visit information
	RSP_K21, // Response to QBP-Q21
	RSP_K23, // Response to QBP-Q23
	RSP_ZV1, // Response to QPB-ZV1
	// V3
	PRPA_IN201301UV02, // Patient Registry Record Added
	PRPA_IN201302UV02, // Patient Registry Record Revised
	PRPA_IN201304UV02, // Patient Registry Duplicates Resolved
	PRPA_IN201305UV02, // Patient Registry Find Candidates Query
	PRPA_IN201306UV02, // Patient Registry Find Candidates Query Response
	PRPA_IN201309UV02, // Patient Registry Get Identifiers Query
	PRPA_IN201310UV02, // Patient Registry Get Identifiers Query Response
	QUQI_IN000003UV01, // PDC send as a continuation
	MCCI_IN000002UV01, // PIX Response
}
