/*
 * Validates audit messages either with a general format check or with named XPath rule sets built
 * once in the static block. validate dispatches on the name. GENERAL checks the serialized message
 * against the schema, sends it through AuditTrail to a local syslog socket with sendAndReceive,
 * and compares what arrives. Every other name is looked up in RULES and each XPath rule is
 * evaluated on a re-parsed copy. The schema and the receiver sockets are created lazily and kept
 * in static fields, and the synchronized methods let parallel tests share them.
 * checkAgainstGazelle turns the failure list into an assertion.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Checks audit messages the way the Gazelle EVS validators of the same names did, with what can be
 * had on this machine:
 * <ul>
 * <li>{@value #GENERAL}: the message must be valid against the audit message schema
 * (DICOM PS3.15 A.5.1 / RFC 3881, {@link AuditLib#SCHEMA_RESOURCE}), and sent through
 * {@link AuditTrail} to a syslog receiver on loopback, what arrives must be an RFC 5424 IHE audit
 * (PRI 85, MSGID IHE+RFC-3881) carrying the same message, valid against the schema;</li>
 * <li>each other validator name is a set of XPath rules of the IHE / DICOM audit message
 * specification of that actor and event; every rule must hold.</li>
 * </ul>
 * An unknown validator name fails, so a check is never skipped.
 */
public class TestHelper {

	/**
	 * The only accepted validator name that is not a key in RULES; validate tests it first.
	 */
	public static final String GENERAL = "IHE - DICOM - General Message Format Conventions [DICOM extension compatible]";

	/**
	 * Every rule starts from this absolute path; because parse is namespace-aware, these
	 * unprefixed names match only an AuditMessage in no namespace.
	 */
	private static final String A = "/AuditMessage/";
	/**
	 * Must be declared before the static block, because static initializers run in text order and
	 * the block writes into this map.
	 */
	private static final Map<String, List<String>> RULES = new LinkedHashMap<String, List<String>>();

	static {
		// DICOM application activity
		rule("IHE - DICOM - Application Entity Start [DICOM extension compatible]", startStop("110120"));
		rule("IHE - DICOM - Application Entity Stop [DICOM extension compatible]", startStop("110121"));
		// DICOM instance transfer
		rule("IHE - DICOM - Begin Transferring DICOM Instances [DICOM extension compatible]",
				join(event("110102", "DCM", "E"), nodes(), studies(), patients(1, null)));
		rule("IHE - DICOM - DICOM Instances Transferred [DICOM extension compatible]",
				join(event("110104", "DCM", "C", "R", "U"), nodes(), studies(), patients(1, null)));
		// ITI-8
		String[] createUpdate = { "C", "U" };
		// Passed as the varargs array, so both ITI-8 create/update rule sets accept C or U.
		rule("IHE - ITI-8 Patient Identity Source Actor audit message (Create or Update) [DICOM extension compatible]",
				patientRecord("ITI-8", "MSH-10", createUpdate));
		rule("IHE - ITI-8 Patient Identifier Cross-reference Manager or Document Registry Actor audit message (Create or Update) [DICOM extension compatible]",
				patientRecord("ITI-8", "MSH-10", createUpdate));
		rule("IHE - ITI-8 Patient Identity Source Actor audit message (Merge Patient ID) [DICOM extension compatible]",
				patientRecord("ITI-8", "MSH-10", "D"));
		rule("IHE - ITI-8 Patient Identity Cross-reference Manager or Document Registry audit message (Merge Patient ID) [DICOM extension compatible]",
				patientRecord("ITI-8", "MSH-10", "D"));
		// ITI-44
		rule("IHE - ITI-44 Patient Identity Source audit message [DICOM extension compatible]",
				patientRecord("ITI-44", "II", "C", "U", "D"));
		rule("IHE - ITI-44 Patient Identity Cross-reference Manager audit message [DICOM extension compatible]",
				patientRecord("ITI-44", "II", "C", "U", "D"));
		// queries
		rule("IHE - ITI-9 Patient Identifier Cross-reference Consumer audit message [DICOM extension compatible]", query("ITI-9", "MSH-10"));
		rule("IHE - ITI-9 Patient Identifier Cross-reference Manager audit message [DICOM extension compatible]", query("ITI-9", "MSH-10"));
		rule("IHE - ITI-21 Patient Demographics Consumer audit message [DICOM extension compatible]", query("ITI-21", "MSH-10"));
		rule("IHE - ITI-21 Patient Demographics Supplier audit message [DICOM extension compatible]", query("ITI-21", "MSH-10"));
		rule("IHE - ITI-45 Patient Identifier Cross-reference Consumer audit message [DICOM extension compatible]", query("ITI-45", "II"));
		rule("IHE - ITI-45 Patient Identifier Cross-reference Manager audit message [DICOM extension compatible]", query("ITI-45", "II"));
		rule("IHE - ITI-47 Patient Demographics Consumer audit message [DICOM extension compatible]", query("ITI-47", "II"));
		rule("IHE - ITI-47 Patient Demographics Supplier audit message [DICOM extension compatible]", query("ITI-47", "II"));
		rule("IHE - ITI-55 Initiating Gateway audit message [DICOM extension compatible]", query("ITI-55", "II"));
		rule("IHE - ITI-55 Responding Gateway audit message [DICOM extension compatible]", query("ITI-55", "II"));
		// RFD
		rule("IHE - ITI-34 Form Manager audit message [DICOM extension compatible]", form("ITI-34"));
		rule("IHE - ITI-35 Form Receiver audit message [DICOM extension compatible]", form("ITI-35"));
		rule("IHE - ITI-36 Form Archiver audit message [DICOM extension compatible]", form("ITI-36"));
		// XDS (received by the registry / repository)
		rule("IHE - ITI-18 Document Registry audit message [DICOM extension compatible]",
				join(event("110112", "DCM", "E"), type("ITI-18"), nodes(), patients(0, 1, null),
						Arrays.asList("count(" + A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='2' and @ParticipantObjectTypeCodeRole='24'"
								+ " and ParticipantObjectIDTypeCode/@csd-code='ITI-18' and ParticipantObjectQuery])=1")));
		rule("IHE - ITI-41 Document Repository audit message [DICOM extension compatible]", xdsImport("ITI-41", "C"));
		rule("IHE - ITI-42 Document Registry audit message [DICOM extension compatible]", xdsImport("ITI-42", "C"));
		rule("IHE - ITI-42 Document Registry audit message (Update) [DICOM extension compatible]", xdsImport("ITI-42", "U"));
		rule("IHE - ITI-43 Document Repository audit message [DICOM extension compatible]",
				join(event("110106", "DCM", "R"), type("ITI-43"), nodes(), patients(0, 1, null),
						Arrays.asList("count(" + A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='2' and @ParticipantObjectTypeCodeRole='3'])>=1")));
		// DICOM user authentication
		rule("IHE - DICOM - User Authentication Login [DICOM extension compatible]", userAuthentication("110122"));
		rule("IHE - DICOM - User Authentication Logout [DICOM extension compatible]", userAuthentication("110123"));
	}

	/**
	 * Created on first use and kept for the life of the JVM, so later sends reuse the same
	 * compiled schema and local ports.
	 */
	private static Schema schema;
	private static DatagramSocket udpReceiver;
	private static ServerSocket tcpReceiver;

	private TestHelper() {
	}

	/**
	 * fails (AssertionError) if the message breaks a rule of the validator
	 */
	public static void checkAgainstGazelle(String validatorName, Element audit) throws Exception {
		// Runs the whole validator before asserting, so one failure message lists every broken
		// rule.
		List<String> failures = validate(validatorName, audit);
		// The message joins the failures with newline-and-indent and appends the serialized audit,
		// so a failing run shows the offending XML.
		Assert.assertTrue(validatorName + " failed:\n  " + String.join("\n  ", failures) + "\n" + AuditLib.toString(audit),
				failures.isEmpty());
	}

	/**
	 * @return what the message breaks, empty if it passes the validator
	 */
	public static List<String> validate(String validatorName, Element audit) throws Exception {
		// The schema is checked first; the round trip runs only when the message is valid, so an
		// invalid message is never sent.
		if (GENERAL.equals(validatorName)) {
			List<String> failures = validateSchema(AuditLib.toString(audit));
			if (failures.isEmpty()) {
				// The general check always uses UDP with RFC 5424 framing; TCP and RFC 3164 are
				// reached only by calling sendAndReceive directly.
				Element received = sendAndReceive(audit, AuditRepositoryClientConfiguration.TRANSPORT_UDP,
						AuditRepositoryClientConfiguration.FORMAT_RFC5424);
				failures.addAll(validateSchema(AuditLib.toString(received)));
				// Both sides are compared as serialized text, so any change the send path makes to
				// the XML counts as a difference.
				if (!AuditLib.toString(received).equals(AuditLib.toString(audit)))
					failures.add("the message received by the audit repository differs from the one sent:\n" + AuditLib.toString(received));
			}
			return failures;
		}
		List<String> rules = RULES.get(validatorName);
		// An unknown name throws, and does not return an empty list, so a misspelt validator can
		// never pass by checking nothing.
		if (rules == null) throw new IllegalArgumentException("unknown validator: " + validatorName);
		XPath xpath = XPathFactory.newInstance().newXPath();
		// The rules are evaluated on a fresh document rooted at the audit; on the given element,
		// the absolute paths would resolve against its owner document's root.
		Document doc = parse(AuditLib.toString(audit));
		List<String> failures = new ArrayList<String>();
		for (String rule : rules) {
			// Under boolean conversion, a path rule holds when it selects at least one node and a
			// count rule holds when its comparison is true.
			if (!(Boolean) xpath.evaluate(rule, doc, XPathConstants.BOOLEAN)) failures.add("rule does not hold: " + rule);
		}
		return failures;
	}

	/**
	 * @return the schema errors of the audit message text, empty if it is valid
	 */
	public static List<String> validateSchema(String xml) throws Exception {
		final List<String> failures = new ArrayList<String>();
		Validator v = getSchema().newValidator();
		// Warnings are dropped; errors and fatal errors are collected, not thrown, so one run
		// reports every error the validator hands to the handler.
		v.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) {
				failures.add("schema: " + e.getMessage());
			}

			public void fatalError(SAXParseException e) {
				failures.add("schema: " + e.getMessage());
			}
		});
		v.validate(new StreamSource(new StringReader(xml)));
		return failures;
	}

	/**
	 * Sends the message through {@link AuditTrail} to a syslog receiver on loopback and checks
	 * the syslog frame and header that arrive.
	 * @param transport "UDP" or "TCP"
	 * @param format "RFC5424" or "RFC3164"
	 * @return the AuditMessage that arrived
	 */
	public static synchronized Element sendAndReceive(Element audit, String transport, String format) throws Exception {
		// appName and hostName are fixed because the header patterns below expect exactly these
		// values.
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("transport", transport);
		p.setProperty("format", format);
		p.setProperty("appName", "AuditActorsTest");
		p.setProperty("hostName", "audit-test-host");
		String text;
		if (AuditRepositoryClientConfiguration.TRANSPORT_TCP.equals(transport)) {
			if (tcpReceiver == null) {
				tcpReceiver = new ServerSocket();
				// Binding to port 0 on loopback picks a free ephemeral port, which is read back
				// for the client configuration.
				tcpReceiver.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				// A 10 second timeout makes accept fail with SocketTimeoutException instead of
				// hanging when nothing connects.
				tcpReceiver.setSoTimeout(10000);
			}
			p.setProperty("port", String.valueOf(tcpReceiver.getLocalPort()));
			AuditTrail.getInstance().send(audit.getOwnerDocument(), new AuditRepositoryClientConfiguration(p));
			// Accept comes after send; a connection made earlier waits in the listen backlog until
			// it is accepted.
			try (Socket s = tcpReceiver.accept(); InputStream in = s.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				// Reads until end of stream, so the whole text is available only after the sender
				// closes the connection.
				for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
				text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
			if (AuditRepositoryClientConfiguration.FORMAT_RFC5424.equals(format)) {
				// octet counting: "LENGTH SP MESSAGE"
				int sp = text.indexOf(' ');
				int length = Integer.parseInt(text.substring(0, sp));
				text = text.substring(sp + 1);
				Assert.assertEquals("octet count of the TCP frame", length, text.getBytes(StandardCharsets.UTF_8).length);
			} else {
				// Non-transparent framing: the one trailing line feed is checked and removed
				// before the header is matched.
				Assert.assertTrue("RFC 3164 over TCP ends with a line feed", text.endsWith("\n"));
				text = text.substring(0, text.length() - 1);
			}
		} else {
			if (udpReceiver == null) {
				// Bound on loopback with an ephemeral port, like the TCP receiver, and kept for
				// later calls.
				udpReceiver = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				udpReceiver.setSoTimeout(10000);
			}
			p.setProperty("port", String.valueOf(udpReceiver.getLocalPort()));
			AuditTrail.getInstance().send(audit.getOwnerDocument(), new AuditRepositoryClientConfiguration(p));
			// 65536 bytes covers the largest UDP payload, so a datagram is never cut short by this
			// buffer.
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			udpReceiver.receive(packet);
			text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		}
		// RFC 5424 expects PRI 85, version 1, a UTC timestamp with optional fraction, the fixed
		// host and app, a numeric process ID, MSGID IHE+RFC-3881 and nil structured data. RFC 3164
		// expects PRI 85, a BSD timestamp, host and "app:". DOTALL lets the XML span lines.
		Pattern header = AuditRepositoryClientConfiguration.FORMAT_RFC5424.equals(format)
				? Pattern.compile("<85>1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z audit-test-host AuditActorsTest \\d+ IHE\\+RFC-3881 - (<.*)", Pattern.DOTALL)
				: Pattern.compile("<85>[A-Z][a-z]{2} [ 1-3]\\d \\d\\d:\\d\\d:\\d\\d audit-test-host AuditActorsTest: (<.*)", Pattern.DOTALL);
		Matcher m = header.matcher(text);
		Assert.assertTrue("syslog message with a " + format + " header expected, got: " + text, m.matches());
		// The last group is the XML body: group 2 in the RFC 5424 pattern, where group 1 is the
		// optional fraction, and group 1 in the RFC 3164 pattern.
		return parse(m.group(m.groupCount())).getDocumentElement();
	}

	/**
	 * Compiled once from the classpath resource and reused; synchronized so parallel first calls
	 * compile it only once.
	 */
	private static synchronized Schema getSchema() throws Exception {
		if (schema == null) {
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
					TestHelper.class.getResource(AuditLib.SCHEMA_RESOURCE));
		}
		return schema;
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// The text is encoded as UTF-8 bytes and parsed from a stream, so the parser decides the
		// encoding from those bytes and any declaration.
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	// ---- rule sets ----

	private static void rule(String name, List<String> rules) {
		RULES.put(name, rules);
	}

	@SafeVarargs
	private static List<String> join(List<String>... parts) {
		List<String> all = new ArrayList<String>();
		for (List<String> part : parts) all.addAll(part);
		return all;
	}

	/** the event ID and one of the event actions */
	private static List<String> event(String id, String system, String... actions) {
		StringBuilder action = new StringBuilder();
		for (String a : actions) action.append(action.length() == 0 ? "" : " or ").append("@EventActionCode='").append(a).append("'");
		return Arrays.asList(
				"count(" + A + "EventIdentification/EventID[@csd-code='" + id + "' and @codeSystemName='" + system + "'])=1",
				A + "EventIdentification[" + action + "]");
	}

	/** the event type (IHE transaction) */
	private static List<String> type(String transaction) {
		// Requires an EventTypeCode whose csd-code is the transaction, such as ITI-45, in the IHE
		// Transactions code system.
		return Arrays.asList(A + "EventIdentification/EventTypeCode[@csd-code='" + transaction + "' and @codeSystemName='IHE Transactions']");
	}

	/** one source (requestor) and one destination (not requestor), both with network access point */
	private static List<String> nodes() {
		// Exactly one participant of each of the two role codes. Each must have a non-empty
		// NetworkAccessPointID and some NetworkAccessPointTypeCode. A requestor with no RoleIDCode
		// must not carry an empty UserID; a missing UserID makes the comparison false and passes.
		String src = A + "ActiveParticipant[RoleIDCode[@csd-code='110153' and @codeSystemName='DCM']]";
		String dst = A + "ActiveParticipant[RoleIDCode[@csd-code='110152' and @codeSystemName='DCM']]";
		return Arrays.asList("count(" + src + ")=1", "count(" + dst + ")=1",
				src + "[@UserIsRequestor='true' and @NetworkAccessPointID!='' and @NetworkAccessPointTypeCode]",
				dst + "[@UserIsRequestor='false' and @NetworkAccessPointID!='' and @NetworkAccessPointTypeCode]",
				"count(" + A + "ActiveParticipant[@UserIsRequestor='true' and not(RoleIDCode)][@UserID='' ])=0",
				A + "AuditSourceIdentification[@AuditSourceID!='']");
	}

	/** count patients (type 1, role 1, ID type 2 patient number, CX ID), each with the message ID detail if given */
	private static List<String> patients(int min, int max, String messageIdType) {
		// With min 0 and max 100, as in query, any number of patients up to 100 passes. Each
		// patient needs RFC-3881 ID type code 2 and an ID containing "^^^", as in
		// 15000^^^&...&ISO.
		String p = A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='1' and @ParticipantObjectTypeCodeRole='1']";
		List<String> r = new ArrayList<String>(Arrays.asList("count(" + p + ")>=" + min, "count(" + p + ")<=" + max,
				"count(" + p + "[not(ParticipantObjectIDTypeCode[@csd-code='2' and @codeSystemName='RFC-3881'])])=0",
				"count(" + p + "[not(contains(@ParticipantObjectID, '^^^'))])=0"));
		if (messageIdType != null) r.add("count(" + p + "[not(ParticipantObjectDetail[@type='" + messageIdType + "' and @value!=''])])=0");
		return r;
	}

	/**
	 * Exact count: patients(1, "II") requires a single patient that has a non-empty "II" detail.
	 */
	private static List<String> patients(int count, String messageIdType) {
		return patients(count, count, messageIdType);
	}

	private static List<String> studies() {
		// At least one object with the ID type code 110180, and every such object must be of type
		// 2 and role 3.
		String s = A + "ParticipantObjectIdentification[ParticipantObjectIDTypeCode[@csd-code='110180' and @codeSystemName='DCM']]";
		return Arrays.asList("count(" + s + ")>=1", "count(" + s + "[@ParticipantObjectTypeCode!='2' or @ParticipantObjectTypeCodeRole!='3'])=0");
	}

	private static List<String> startStop(String type) {
		String app = A + "ActiveParticipant[RoleIDCode[@csd-code='110150' and @codeSystemName='DCM']]";
		String launcher = A + "ActiveParticipant[RoleIDCode[@csd-code='110151' and @codeSystemName='DCM']]";
		// Requires one non-requestor application participant, at most one launcher that is a
		// requestor if present, and no participant objects at all.
		return join(event("110100", "DCM", "E"),
				Arrays.asList(A + "EventIdentification/EventTypeCode[@csd-code='" + type + "' and @codeSystemName='DCM']",
						"count(" + app + ")=1", app + "[@UserIsRequestor='false']",
						"count(" + launcher + ")<=1", "count(" + launcher + "[@UserIsRequestor='false'])=0",
						A + "AuditSourceIdentification[@AuditSourceID!='']",
						"count(" + A + "ParticipantObjectIdentification)=0"));
	}

	private static List<String> patientRecord(String transaction, String messageIdType, String... actions) {
		// Event 110110 with the given actions and transaction, the node rules and exactly one
		// patient with a non-empty message ID detail: "MSH-10" for HL7 v2 and "II" for v3.
		return join(event("110110", "DCM", actions), type(transaction), nodes(), patients(1, messageIdType));
	}

	private static List<String> query(String transaction, String messageIdType) {
		// query("ITI-45", "II") requires exactly one role-24 object with the ITI-45 ID type code
		// and a non-empty "II" detail, next to event 110112 with action E and 0–100 patients.
		String q = A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='2' and @ParticipantObjectTypeCodeRole='24']";
		return join(event("110112", "DCM", "E"), type(transaction), nodes(), patients(0, 100, null),
				Arrays.asList("count(" + q + ")=1",
						q + "/ParticipantObjectIDTypeCode[@csd-code='" + transaction + "' and @codeSystemName='IHE Transactions']",
						q + "/ParticipantObjectDetail[@type='" + messageIdType + "' and @value!='']"));
	}

	private static List<String> form(String transaction) {
		// The form object is optional, but any type 2, role 3 object must carry the transaction as
		// its ID type code.
		String f = A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='2' and @ParticipantObjectTypeCodeRole='3']";
		return join(event("110107", "DCM", "C"), type(transaction), nodes(), patients(0, 1, null),
				Arrays.asList("count(" + f + ")<=1",
						"count(" + f + "[not(ParticipantObjectIDTypeCode[@csd-code='" + transaction + "'])])=0"));
	}

	private static List<String> xdsImport(String transaction, String action) {
		// Event 110107 with the given action, exactly one patient and exactly one role-20 object
		// with the fixed urn:uuid ID type code.
		return join(event("110107", "DCM", action), type(transaction), nodes(), patients(1, null),
				Arrays.asList("count(" + A + "ParticipantObjectIdentification[@ParticipantObjectTypeCode='2' and @ParticipantObjectTypeCodeRole='20'"
						+ " and ParticipantObjectIDTypeCode/@csd-code='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'])=1"));
	}

	private static List<String> userAuthentication(String type) {
		// Exactly one requestor with a non-empty UserID, at most one other participant, event
		// 110114 action E, the login or logout type code, and no participant objects.
		String user = A + "ActiveParticipant[@UserIsRequestor='true']";
		return join(event("110114", "DCM", "E"),
				Arrays.asList(A + "EventIdentification/EventTypeCode[@csd-code='" + type + "' and @codeSystemName='DCM']",
						"count(" + user + ")=1", user + "[@UserID!='']",
						"count(" + A + "ActiveParticipant[@UserIsRequestor='false'])<=1",
						A + "AuditSourceIdentification[@AuditSourceID!='']",
						"count(" + A + "ParticipantObjectIdentification)=0"));
	}
}
