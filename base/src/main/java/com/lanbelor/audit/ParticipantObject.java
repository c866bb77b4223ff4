/*
 * Carries one participant object's ID, name, query and detail to Audit.addParticipantObject, which
 * writes the query in place of the name and the detail value base64 encoded.
 */
package com.lanbelor.audit;

/**
 * A participant object of an ATNA audit message (RFC 3881 ParticipantObjectIdentification): a
 * patient, study, document, form or query. The audit message that takes it decides its type code,
 * role and ID type; it is the participant object of the logging layer
 * ({@link com.melvitro.log.base.ParticipantObject}).
 */
public class ParticipantObject extends com.melvitro.log.base.ParticipantObject {

	/**
	 * @param id participant object ID
	 * @param name participant object name, may be null
	 * @param query the query, base64 encoded (written as ParticipantObjectQuery), may be null
	 * @param detailType type of the detail (ParticipantObjectDetail type), may be null
	 * @param detailValue value of the detail (written base64 encoded), may be null
	 */
	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue) {
		// All values go to the superclass unchanged; this class adds no state of its own.
		super(id, name, query, detailType, detailValue);
	}
}
