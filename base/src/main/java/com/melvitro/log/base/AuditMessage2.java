/*
 * Collects the parts of an ATNA audit message in a subclass constructor and renders them to XML on
 * demand. The constructor takes the event ID, action and outcome; subclasses then call
 * setEventTypeCode, setAuditSource and the add methods. Participants and objects keep their
 * insertion order, which becomes the element order. getXML builds a DOM document, and toXmlString
 * serializes it. The two send methods deliver it either through log4j and the configured
 * AuditTrail client, or as one syslog UDP datagram.
 */
package com.melvitro.log.base;

import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.melvitro.log.audittrail.AuditTrailException;

import generated.atna.dicom95.CodedValueType;

import java.io.IOException;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the ATNA audit messages (RFC 3881 in the DICOM Supplement 95 form). A message has an
 * event identification, active participants, the audit source and participant objects;
 * {@link #getXML()} builds the AuditMessage document.
 * <p>
 * {@link #send(String)} writes the message through the log4j logger "ATNA.&lt;device&gt;" and sends it
 * to the configured audit repository ({@link AuditTrail}); {@link #send(String, String, String, int)}
 * sends it as a syslog message (RFC 5424 over UDP, RFC 5426) to the given audit repository.
 */
public abstract class AuditMessage2 {

	/**
	 * The device name is appended to form the logger name, e.g. device "PACS1" logs to
	 * "ATNA.PACS1".
	 */
	public static final String LOG4J_PREFIX = "ATNA.";

	/** RFC 3881 event outcome: success */
	public static final String OUTCOME_SUCCESS = "0";

	protected static final CodedEntry ROLE_SOURCE = new CodedEntry("110153", "DCM", "Source Role ID");
	protected static final CodedEntry ROLE_DESTINATION = new CodedEntry("110152", "DCM", "Destination Role ID");
	/**
	 * ID type codes of participant objects: patients use the patient number, while documents and
	 * transaction reports use the report number; the submission set code is used by
	 * DocumentSetImport.
	 */
	protected static final CodedEntry ID_PATIENT_NUMBER = new CodedEntry("2", "RFC-3881", "Patient Number");
	protected static final CodedEntry ID_REPORT_NUMBER = new CodedEntry("9", "RFC-3881", "Report Number");
	protected static final CodedEntry ID_SUBMISSION_SET = new CodedEntry("urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd",
			"IHE XDS Metadata", "submission set classificationNode");

	private final CodedEntry eventID;
	private final String eventActionCode;
	private final String eventOutcomeIndicator;
	/**
	 * Set once when the message object is created, so every call to getXML or send reports the
	 * same event time.
	 */
	private final Date eventDateTime = new Date();
	private CodedValueType eventTypeCode;

	private String auditSourceID;
	private String auditEnterpriseSiteID;
	private CodedValueType auditSourceType;

	/**
	 * getXML walks both lists in insertion order, so the sequence of add calls in a subclass is
	 * the XML order.
	 */
	private final List<Participant> participants = new ArrayList<Participant>();
	private final List<PObject> objects = new ArrayList<PObject>();

	/**
	 * Pairs a participant with the requestor flag and role given when it was added, so the same
	 * ActiveParticipant can appear twice with different roles.
	 */
	private static class Participant {
		ActiveParticipant ap;
		boolean requestor;
		CodedValueType role;
	}

	private static class PObject {
		ParticipantObject po;
		String typeCode;
		String typeCodeRole;
		CodedValueType idTypeCode;
	}

	protected AuditMessage2(CodedEntry eventID, String eventActionCode, String eventOutcomeIndicator) {
		this.eventID = eventID;
		this.eventActionCode = eventActionCode;
		this.eventOutcomeIndicator = eventOutcomeIndicator;
	}

	protected void setEventTypeCode(CodedValueType eventTypeCode) {
		this.eventTypeCode = eventTypeCode;
	}

	protected void setAuditSource(String auditSourceID, String auditEnterpriseSiteID, CodedValueType auditSourceType) {
		this.auditSourceID = auditSourceID;
		this.auditEnterpriseSiteID = auditEnterpriseSiteID;
		this.auditSourceType = auditSourceType;
	}

	/**
	 * adds an active participant; null is ignored
	 */
	protected void addActiveParticipant(ActiveParticipant ap, boolean userIsRequestor, CodedValueType role) {
		if (ap == null) return;
		Participant p = new Participant();
		p.ap = ap;
		p.requestor = userIsRequestor;
		p.role = role;
		participants.add(p);
	}

	/**
	 * adds a participant object; null is ignored
	 * @param typeCode RFC 3881 type code ("1" person, "2" system object)
	 * @param typeCodeRole RFC 3881 role ("1" patient, "3" report, "20" job, "24" query)
	 */
	protected void addParticipantObject(ParticipantObject po, String typeCode, String typeCodeRole, CodedValueType idTypeCode) {
		if (po == null) return;
		PObject o = new PObject();
		o.po = po;
		o.typeCode = typeCode;
		o.typeCodeRole = typeCodeRole;
		o.idTypeCode = idTypeCode;
		objects.add(o);
	}

	/**
	 * Each document is added as a system object ("2") with role "3" and the report number ID type.
	 * A null array adds nothing, and addParticipantObject skips null entries.
	 */
	protected void addDocuments(ParticipantObject[] docs) {
		if (docs == null) return;
		for (ParticipantObject doc : docs) {
			addParticipantObject(doc, "2", "3", ID_REPORT_NUMBER);
		}
	}

	/**
	 * @return the AuditMessage document
	 */
	public Document getXML() throws AuditTrailException {
		try {
			// A new document is built on every call, so toXmlString and send each get their own
			// copy.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) doc.appendChild(doc.createElement("AuditMessage"));

			Element ev = (Element) root.appendChild(doc.createElement("EventIdentification"));
			ev.setAttribute("EventActionCode", eventActionCode);
			// A new formatter per call, written in UTC with a literal Z, e.g. 14:05:09.120 local
			// time in UTC+2 appears as 12:05:09.120Z.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			ev.setAttribute("EventDateTime", f.format(eventDateTime));
			// A null outcome is written as "0" (success), so the attribute is never missing.
			ev.setAttribute("EventOutcomeIndicator", eventOutcomeIndicator == null ? OUTCOME_SUCCESS : eventOutcomeIndicator);
			addCode(ev, "EventID", eventID);
			addCode(ev, "EventTypeCode", eventTypeCode);

			for (Participant p : participants) {
				Element e = (Element) root.appendChild(doc.createElement("ActiveParticipant"));
				// UserID is always written, as an empty string when null; the other participant
				// attributes are left out when null.
				setAttr(e, "UserID", p.ap.getId() == null ? "" : p.ap.getId());
				setAttr(e, "AlternativeUserID", p.ap.getAlternativeId());
				setAttr(e, "UserName", p.ap.getUserName());
				e.setAttribute("UserIsRequestor", String.valueOf(p.requestor));
				setAttr(e, "NetworkAccessPointID", p.ap.getNetworkAccessPointID());
				// The type code is written only together with an access point ID, so a type code
				// never appears alone.
				if (p.ap.getNetworkAccessPointID() != null) setAttr(e, "NetworkAccessPointTypeCode", p.ap.getNetworkAccessPointTypeCode());
				addCode(e, "RoleIDCode", p.role);
			}

			Element src = (Element) root.appendChild(doc.createElement("AuditSourceIdentification"));
			setAttr(src, "AuditEnterpriseSiteID", auditEnterpriseSiteID);
			// AuditSourceID is always present (empty when null), while the enterprise site ID is
			// optional.
			src.setAttribute("AuditSourceID", auditSourceID == null ? "" : auditSourceID);
			addCode(src, "AuditSourceTypeCode", auditSourceType);

			for (PObject o : objects) {
				Element e = (Element) root.appendChild(doc.createElement("ParticipantObjectIdentification"));
				e.setAttribute("ParticipantObjectID", o.po.getId() == null ? "" : o.po.getId());
				setAttr(e, "ParticipantObjectTypeCode", o.typeCode);
				setAttr(e, "ParticipantObjectTypeCodeRole", o.typeCodeRole);
				addCode(e, "ParticipantObjectIDTypeCode", o.idTypeCode);
				if (o.po.getName() != null) {
					e.appendChild(doc.createElement("ParticipantObjectName")).setTextContent(o.po.getName());
				}
				if (o.po.getQuery() != null) {
					e.appendChild(doc.createElement("ParticipantObjectQuery")).setTextContent(o.po.getQuery());
				}
				// A detail element is written when either part is set; the missing part becomes an
				// empty attribute, and the value bytes are Base64-encoded.
				if (o.po.getDetailType() != null || o.po.getDetailValue() != null) {
					Element d = (Element) e.appendChild(doc.createElement("ParticipantObjectDetail"));
					d.setAttribute("type", o.po.getDetailType() == null ? "" : o.po.getDetailType());
					d.setAttribute("value", o.po.getDetailValue() == null ? "" : Base64.getEncoder().encodeToString(o.po.getDetailValue()));
				}
			}
			return doc;
		} catch (Exception e) {
			// Any failure is wrapped with the subclass's simple name, e.g. "unable to build audit
			// message UserLogin :…".
			throw new AuditTrailException("unable to build audit message " + getClass().getSimpleName() + " :" + e.getMessage(), e);
		}
	}

	/**
	 * @return the AuditMessage as XML text
	 */
	public String toXmlString() throws AuditTrailException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Without the declaration, the text starts with the AuditMessage element, both in the
			// log and after the syslog header.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(getXML()), new StreamResult(w));
			return w.toString();
		} catch (AuditTrailException e) {
			throw e;
		} catch (Exception e) {
			throw new AuditTrailException("unable to serialize audit message :" + e.getMessage(), e);
		}
	}

	/**
	 * writes the message through the log4j logger "ATNA.&lt;device&gt;" and sends it to the default
	 * destination, the audit repository of {@link AuditRepositoryClientConfiguration} (unless disabled there)
	 */
	public void send(String device) throws AuditTrailException {
		// The message is logged before the send attempt, so it appears in the log even when
		// sending fails; getXML then builds a second document for the client.
		Logger.getLogger(LOG4J_PREFIX + device).info(toXmlString());
		try {
			// Only an IOException is wrapped here; other exceptions from the client propagate as
			// they are.
			AuditTrail.getInstance().send(getXML(), AuditRepositoryClientConfiguration.getInstance());
		} catch (IOException e) {
			throw new AuditTrailException("unable to send audit message to " + AuditRepositoryClientConfiguration.getInstance() + " :" + e.getMessage(), e);
		}
	}

	/**
	 * sends the message as syslog message (RFC 5424, UDP) to host:port
	 * @param device the sending device (syslog HOSTNAME field)
	 * @param appName syslog APP-NAME
	 * @param host audit repository host, 127.0.0.1 if null
	 * @param port audit repository port, 514 if not positive
	 */
	public void send(String device, String appName, String host, int port) throws AuditTrailException {
		// Serialization errors surface before the socket is opened, so nothing is sent for a
		// message that cannot be built.
		String xml = toXmlString();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// PRI 85 = facility 10 (security/authorization) * 8 + severity 5 (notice)
		String header = "<85>1 " + f.format(new Date()) + " " + syslogField(device) + " " + syslogField(appName) + " - IHE+RFC-3881 - ";
		// The header and the XML go out as one UTF-8 byte array, so the whole message must fit in
		// one datagram.
		byte[] msg = (header + xml).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress addr = InetAddress.getByName(host == null ? "127.0.0.1" : host);
			// A port of 0 or below falls back to 514, e.g. port 0 sends to 514.
			socket.send(new DatagramPacket(msg, msg.length, addr, port > 0 ? port : 514));
		} catch (Exception e) {
			// Any failure, including an unknown host, becomes an AuditTrailException naming host
			// and port as passed.
			throw new AuditTrailException("unable to send audit message to " + host + ":" + port + " :" + e.getMessage(), e);
		}
		// Logged at debug level only after the datagram was handed to the socket.
		Logger.getLogger(LOG4J_PREFIX + device).debug("audit message sent to " + host + ":" + port + "\n" + xml);
	}

	private static String syslogField(String s) {
		// Null or empty becomes the syslog nil value "-", and every whitespace character becomes
		// "_", e.g. "Archive Node" gives "Archive_Node", because spaces separate the header
		// fields.
		if (s == null || s.length() == 0) return "-";
		return s.replaceAll("\\s", "_");
	}

	private static void setAttr(Element e, String name, String value) {
		if (value != null) e.setAttribute(name, value);
	}

	private static void addCode(Element parent, String name, CodedValueType code) {
		// A null code adds no element; otherwise csd-code is always written (empty when null), and
		// the other three attributes only when set.
		if (code == null) return;
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
		e.setAttribute("csd-code", code.getCode() == null ? "" : code.getCode());
		setAttr(e, "codeSystemName", code.getCodeSystemName());
		setAttr(e, "displayName", code.getDisplayName());
		setAttr(e, "originalText", code.getOriginalText());
	}
}
