/*
 * Carries the values of one audit participant object (an ID and an optional name, query and detail
 * type and value) as fields set once in the constructor. It holds no type code or role, so the
 * message that consumes it must supply them.
 */
package com.melvitro.log.base;

/**
 * A participant object of an audit message (RFC 3881 ParticipantObjectIdentification): a
 * patient, document, submission set or query. The message that takes it decides its type code,
 * role and ID type.
 */
public class ParticipantObject {

	private String id;
	private String name;
	private String query;
	private String detailType;
	private byte[] detailValue;

	/**
	 * @param id participant object ID
	 * @param name participant object name, may be null
	 * @param query the query, base64 encoded (written as ParticipantObjectQuery), may be null
	 * @param detailType type of the detail, may be null
	 * @param detailValue value of the detail (written base64 encoded), may be null
	 */
	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.detailType = detailType;
		// The array is kept by reference, and getDetailValue returns that same array, so later
		// writes to it by the caller or a reader change what is audited.
		this.detailValue = detailValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public String getDetailType() {
		return detailType;
	}

	public byte[] getDetailValue() {
		return detailValue;
	}
}
