/*
 * Builds one RFC 3881 AuditMessage as a DOM tree, starting with EventIdentification in the
 * constructor and growing as subclasses call the add and set methods. Each element is inserted at
 * its schema position rather than at the end: active participants go before the audit source and
 * participant objects, the single audit source goes before the participant objects, and
 * participant objects are appended last. addTransactionParticipants and addPatients turn an
 * AbstractAuditBuilder into those elements, and getXML hands out the live root for sending or
 * further editing.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import generated.atna.dicom95.CodedValueType;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

/**
 * An ATNA audit message in the DICOM Supplement 95 (PS3.15 A.5) / RFC 3881 form. The message
 * classes fill it in their constructors; {@link #getXML()} returns the AuditMessage element, always
 * the same one, so a caller may change it before sending (the element is the root of its own
 * document, e.g. for {@link com.lanbelor.audit.client.AuditTrail#send}).
 * <p>
 * The parts are kept in the order of the schema: EventIdentification, ActiveParticipant,
 * AuditSourceIdentification, ParticipantObjectIdentification.
 */
public class Audit {

	private final Document doc;
	private final Element root;
	private final Element event;
	/**
	 * The current AuditSourceIdentification, kept so that setAuditSource replaces it rather than
	 * adding a second one.
	 */
	private Element auditSource;

	/**
	 * @param eventID the event (e.g. 110110 "Patient Record")
	 * @param eventActionCode "C", "R", "U", "D", "E" or null
	 * @param outcome the event outcome
	 * @param eventTypeCode the event type (e.g. the IHE transaction), may be null
	 * @param eventDateTime the time of the event, null for now
	 */
	protected Audit(CodedValueType eventID, String eventActionCode, EventOutcomeIndicatorCodes outcome,
			CodedValueType eventTypeCode, Date eventDateTime) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// The root is appended as the document element and EventIdentification becomes its first
		// child, ahead of everything the later inserts place.
		root = (Element) doc.appendChild(doc.createElement("AuditMessage"));
		event = (Element) root.appendChild(doc.createElement("EventIdentification"));
		setAttr(event, "EventActionCode", eventActionCode);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatted in UTC with milliseconds and a literal Z, whatever the JVM's default time
		// zone.
		event.setAttribute("EventDateTime", df.format(eventDateTime == null ? new Date() : eventDateTime));
		// A null outcome is written as nominal success.
		event.setAttribute("EventOutcomeIndicator", (outcome == null ? EventOutcomeIndicatorCodes.NOMINAL_SUCCESS : outcome).getCode());
		addCode(event, "EventID", eventID);
		if (eventTypeCode != null) addCode(event, "EventTypeCode", eventTypeCode);
	}

	/**
	 * an audit of a transaction: outcome from the builder, event at the time of the call
	 */
	protected Audit(CodedValueType eventID, String eventActionCode, AbstractAuditBuilder<?, ?> b, CodedValueType eventTypeCode) {
		// The builder's outcome is used, and the null time makes the event time the moment the
		// subclass constructor runs.
		this(eventID, eventActionCode, b.outcome, eventTypeCode, null);
	}

	/**
	 * adds an active participant; null is ignored
	 * @param roleIDCodes its roles (RoleIDCode), null entries are skipped
	 */
	protected void addActiveParticipant(ActiveParticipant ap, boolean userIsRequestor, CodedValueType... roleIDCodes) {
		if (ap == null) return;
		Element e = doc.createElement("ActiveParticipant");
		// UserID is required by the schema, so a null ID is written as an empty attribute rather
		// than left out.
		e.setAttribute("UserID", ap.getId() == null ? "" : ap.getId());
		setAttr(e, "AlternativeUserID", ap.getAlternativeId());
		setAttr(e, "UserName", ap.getUserName());
		e.setAttribute("UserIsRequestor", String.valueOf(userIsRequestor));
		setAttr(e, "NetworkAccessPointID", ap.getNetworkAccessPointID());
		// The type code is written only together with a network access point ID, even if the
		// participant carries one.
		if (ap.getNetworkAccessPointID() != null) setAttr(e, "NetworkAccessPointTypeCode", ap.getNetworkAccessPointTypeCode());
		for (CodedValueType role : roleIDCodes) {
			if (role != null) addCode(e, "RoleIDCode", role);
		}
		// Inserted before the first audit source or participant object, or appended when neither
		// exists yet, so participants stay in call order and always precede those elements.
		root.insertBefore(e, firstOf("AuditSourceIdentification", "ParticipantObjectIdentification"));
	}

	/**
	 * sets the audit source
	 * @param auditSourceID ID of the audit source (required by the schema)
	 * @param auditEnterpriseSiteID may be null
	 * @param auditSourceType may be null
	 */
	protected void setAuditSource(String auditSourceID, String auditEnterpriseSiteID, CodedValueType auditSourceType) {
		// A second call removes the earlier element, so the message holds at most one audit
		// source.
		if (auditSource != null) root.removeChild(auditSource);
		auditSource = doc.createElement("AuditSourceIdentification");
		setAttr(auditSource, "AuditEnterpriseSiteID", auditEnterpriseSiteID);
		auditSource.setAttribute("AuditSourceID", auditSourceID == null ? "" : auditSourceID);
		if (auditSourceType != null) addCode(auditSource, "AuditSourceTypeCode", auditSourceType);
		// firstOf returns null when no participant object exists yet, and insertBefore with null
		// appends.
		root.insertBefore(auditSource, firstOf("ParticipantObjectIdentification"));
	}

	/**
	 * adds a participant object
	 * @param id ParticipantObjectID
	 * @param typeCode "1" person, "2" system object, "3" organization, "4" other
	 * @param typeCodeRole e.g. "1" patient, "3" report, "20" job, "24" query
	 * @param idTypeCode the ID type (ParticipantObjectIDTypeCode)
	 * @param name ParticipantObjectName, may be null
	 * @param query ParticipantObjectQuery (base64 text), may be null; it is written instead of the name
	 * @return the element, for {@link #addDetail}
	 */
	protected Element addParticipantObject(String id, String typeCode, String typeCodeRole, CodedValueType idTypeCode,
			String name, String query) {
		Element e = (Element) root.appendChild(doc.createElement("ParticipantObjectIdentification"));
		e.setAttribute("ParticipantObjectID", id == null ? "" : id);
		setAttr(e, "ParticipantObjectTypeCode", typeCode);
		setAttr(e, "ParticipantObjectTypeCodeRole", typeCodeRole);
		// ParticipantObjectIDTypeCode is always written, so idTypeCode must not be null.
		addCode(e, "ParticipantObjectIDTypeCode", idTypeCode);
		if (query != null) {
			e.appendChild(doc.createElement("ParticipantObjectQuery")).setTextContent(query);
		} else if (name != null) {
			e.appendChild(doc.createElement("ParticipantObjectName")).setTextContent(name);
		}
		return e;
	}

	/**
	 * adds the participant object with its own name, query and detail
	 */
	protected Element addParticipantObject(ParticipantObject po, String typeCode, String typeCodeRole, CodedValueType idTypeCode) {
		Element e = addParticipantObject(po.getId(), typeCode, typeCodeRole, idTypeCode, po.getName(), po.getQuery());
		// The detail is added only when the object has a detail type; a type with a null value
		// gives an empty value attribute.
		if (po.getDetailType() != null) addDetail(e, po.getDetailType(), po.getDetailValue());
		return e;
	}

	/**
	 * adds a ParticipantObjectDetail (value written base64 encoded)
	 */
	protected void addDetail(Element participantObject, String type, byte[] value) {
		Element d = doc.createElement("ParticipantObjectDetail");
		d.setAttribute("type", type);
		// Example: the bytes 0x01 0x02 0x03 are written as "AQID".
		d.setAttribute("value", value == null ? "" : Base64.getEncoder().encodeToString(value));
		participantObject.appendChild(d);
	}

	/**
	 * adds what every transaction audit has: the source (role 110153, requestor), the human
	 * requestor, the destination (role 110152), the other known participants and the audit source
	 */
	protected void addTransactionParticipants(AbstractAuditBuilder<?, ?> b) {
		// Source first with role 110153 as requestor, then the human requestor with no role, then
		// the destination with 110152, then the others, each inserted after the previous one.
		addActiveParticipant(b.source, true, AuditCodes.ROLE_SOURCE);
		addActiveParticipant(b.humanRequestor, true);
		addActiveParticipant(b.destination, false, AuditCodes.ROLE_DESTINATION);
		for (ActiveParticipant ap : b.otherKnownParticipants) {
			addActiveParticipant(ap, false);
		}
		// Audit source ID is the builder's value, else the source node's UserID, else null, which
		// setAuditSource writes as an empty attribute.
		String id = b.auditSourceID != null ? b.auditSourceID : b.source != null ? b.source.getId() : null;
		CodedValueType type = null;
		if (b.auditSourceType != null) {
			// A type is set only when auditSourceType is; it gets code system RFC-3881 and, as
			// display name, sourceIdCode or else the type itself, so setAuditSourceType("4") alone
			// gives display name "4".
			type = new com.lanbelor.audit.transition.CodedValueType(b.auditSourceType, null, AuditCodes.RFC_3881,
					b.sourceIdCode != null ? b.sourceIdCode : b.auditSourceType);
		}
		setAuditSource(id, null, type);
	}

	/**
	 * adds the builder's patients (type 1 person, role 1 patient, ID type 2 patient number), each
	 * with the message ID as detail of the given type if the builder has one
	 */
	protected void addPatients(AbstractAuditBuilder<?, ?> b, String messageIdType) {
		for (String patient : b.patients) {
			// Each patient becomes its own participant object with no name, appended in list
			// order.
			Element po = addParticipantObject(patient, "1", "1", AuditCodes.ID_PATIENT_NUMBER, null, null);
			if (b.messageId != null && messageIdType != null) addDetail(po, messageIdType, b.messageId);
		}
	}

	/**
	 * @return the AuditMessage element (root of its own document)
	 */
	public Element getXML() {
		// The live element, not a copy: changes made through it show in toString and in any later
		// serialization.
		return root;
	}

	public String toString() {
		return AuditLib.toString(root);
	}

	private Node firstOf(String... names) {
		// Scans only the root's direct children in document order and returns the first whose name
		// is any of the given names.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			for (String name : names) {
				if (name.equals(n.getNodeName())) return n;
			}
		}
		return null;
	}

	private static void setAttr(Element e, String name, String value) {
		if (value != null) e.setAttribute(name, value);
	}

	private void addCode(Element parent, String name, CodedValueType code) {
		Element e = (Element) parent.appendChild(doc.createElement(name));
		// csd-code is required, so a null code becomes an empty attribute.
		e.setAttribute("csd-code", code.getCode() == null ? "" : code.getCode());
		// Only the transition subclass carries a code system, so other CodedValueType objects get
		// no codeSystem attribute.
		if (code instanceof com.lanbelor.audit.transition.CodedValueType)
			setAttr(e, "codeSystem", ((com.lanbelor.audit.transition.CodedValueType) code).getCodeSystem());
		setAttr(e, "codeSystemName", code.getCodeSystemName());
		setAttr(e, "displayName", code.getDisplayName());
		// originalText falls back to displayName, so a code with only a display name writes it in
		// both attributes.
		setAttr(e, "originalText", code.getOriginalText() != null ? code.getOriginalText() : code.getDisplayName());
	}
}
