/*
 * Base for the query audits. The builder gathers the query participant object, and each concrete
 * audit passes its transaction code and message-ID detail type. The constructor writes the event
 * with action "E" and the transaction, then the transaction participants, then the patients
 * without a detail type. The query object comes last, and its ID type is the same transaction
 * code.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import generated.atna.dicom95.CodedValueType;

import org.w3c.dom.Element;

/**
 * A "Query" audit (DICOM 110112, action "E") of a patient query transaction (e.g. ITI-9, ITI-21,
 * ITI-45, ITI-47, ITI-55): source and destination, the audit source, the patients and the query
 * (type 2 system object, role 24 query, ID type the transaction) with its own detail and the ID of
 * the query message.
 */
public abstract class QueryAudit extends Audit {

	/**
	 * builder of the query audits
	 */
	public abstract static class QueryBuilder<B extends QueryBuilder<B, A>, A extends QueryAudit> extends AbstractAuditBuilder<B, A> {

		ParticipantObject query;

		protected QueryBuilder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** the query: ID, name, query text (base64) and a detail */
		@SuppressWarnings("unchecked")
		public B setQuery(ParticipantObject query) {
			this.query = query;
			return (B) this;
		}
	}

	/**
	 * @param transaction the IHE transaction (event type and ID type of the query)
	 * @param messageIdType the detail type of the message ID ("MSH-10" or "II")
	 */
	protected QueryAudit(QueryBuilder<?, ?> b, CodedValueType transaction, String messageIdType) {
		super(AuditCodes.EVENT_QUERY, "E", b.outcome, transaction, null);
		addTransactionParticipants(b);
		addPatients(b, null);
		// Without a query, nothing is written after the patients. In that case this constructor
		// also records no message ID.
		if (b.query != null) {
			Element po = addParticipantObject(b.query, "2", "24", transaction);
			// The message ID is attached to the query object's element under the subclass's detail
			// type, for example DETAIL_MSH_10 for ITI_21 or DETAIL_II for ITI_47.
			if (b.messageId != null) addDetail(po, messageIdType, b.messageId);
		}
	}
}
