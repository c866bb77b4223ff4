/*
 * Writes one ATNA audit record per XDS transaction. Each public method fixes the DICOM event, the
 * action code and the IHE transaction, then hands them to log. log builds a Message from an
 * XdsAuditParameter and sends it under the parameter's device name. Message adds the participants
 * in a fixed order: this process as source, then destination, user, patient, query, submission set
 * and documents, each only when the parameter holds it. Failures are caught and written as
 * warnings, so callers never see an exception from auditing.
 */
package com.lanbelor.xds.audit;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * ATNA audit records of the XDS actors on the sending side (IHE ITI TF-2: source of ITI-41/42/57/61
 * "Export", consumer of ITI-18 "Query" and ITI-43 "Import"). A record goes through
 * AuditMessage2.send(device), i.e. the log4j logger "ATNA.&lt;device&gt;". Auditing never fails the
 * transaction: errors are logged.
 */
public class XdsAudit
{
	private static final Logger logger = Logger.getLogger(XdsAudit.class);

	/**
	 * One event id is shared by all transactions of a kind; the transaction itself goes into the
	 * event type code.
	 */
	private static final CodedEntry EVENT_EXPORT = new CodedEntry("110106", "DCM", "Export");
	private static final CodedEntry EVENT_IMPORT = new CodedEntry("110107", "DCM", "Import");
	private static final CodedEntry EVENT_QUERY = new CodedEntry("110112", "DCM", "Query");

	/** ITI-42 Register Document Set-b */
	public static void logRegisterDocumentSetB(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_EXPORT, "R", eventOutcome, "ITI-42", "Register Document Set-b", p);
	}

	/** ITI-41 Provide and Register Document Set-b */
	public static void logProvideAndRegisterDocumentSetB(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_EXPORT, "R", eventOutcome, "ITI-41", "Provide and Register Document Set-b", p);
	}

	/** ITI-57 Update Document Set */
	public static void logUpdateDocumentSet(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_EXPORT, "R", eventOutcome, "ITI-57", "Update Document Set", p);
	}

	/** ITI-61 Register On-Demand Document Entry */
	public static void logRegisterOnDemandDocumentEntry(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_EXPORT, "R", eventOutcome, "ITI-61", "Register On-Demand Document Entry", p);
	}

	/** ITI-32 Distribute Document Set on Media */
	public static void logDistributeDocumentSetOnMedia(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_EXPORT, "R", eventOutcome, "ITI-32", "Distribute Document Set on Media", p);
	}

	/** ITI-18 Registry Stored Query */
	public static void logStoredQuery(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_QUERY, "E", eventOutcome, "ITI-18", "Registry Stored Query", p);
	}

	/** ITI-43 Retrieve Document Set */
	public static void logRetrieveDocumentSet(XdsAuditParameter p, String eventOutcome)
	{
		log(EVENT_IMPORT, "C", eventOutcome, "ITI-43", "Retrieve Document Set", p);
	}

	private static void log(CodedEntry event, String action, String outcome, String transaction, String transactionName, XdsAuditParameter p)
	{
		// A null parameter means nothing is audited, and no warning is logged.
		if (p == null)
			return;
		try
		{
			// The transaction code is built per call from its id and name, e.g. ITI-41 with
			// "Provide and Register Document Set-b" under the "IHE Transactions" scheme.
			new Message(event, action, outcome, new CodedEntry(transaction, "IHE Transactions", transactionName), p).send(p.getDevice());
		}
		catch (AuditTrailException e)
		{
			logger.warn("XdsAudit " + transaction + " not written for " + p + " :" + e.getMessage(), e);
		}
		catch (RuntimeException e)
		{
			logger.warn("XdsAudit " + transaction + " not written for " + p + " :" + e, e);
		}
	}

	/**
	 * Supplies the host name for the source participant; any lookup failure yields "localhost"
	 * instead of an exception.
	 */
	private static String host()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	/**
	 * One audit record: this system as requesting source, the destination URL, the user, the
	 * patient, the query or submission set and the documents.
	 */
	private static class Message extends AuditMessage2
	{
		Message(CodedEntry event, String action, String outcome, CodedEntry transaction, XdsAuditParameter p)
		{
			// A null outcome is recorded as success.
			super(event, action, outcome == null ? OUTCOME_SUCCESS : outcome);
			setEventTypeCode(transaction);
			// The JVM runtime name identifies this process in the source participant.
			String process = ManagementFactory.getRuntimeMXBean().getName();
			addActiveParticipant(new ActiveParticipant(p.getDevice(), process, null, host(), "1"), true, ROLE_SOURCE);
			if (p.getDestinationUrl() != null)
				addActiveParticipant(new ActiveParticipant(p.getDestinationUrl(), null), false, ROLE_DESTINATION);
			if (p.getUserID() != null)
				addActiveParticipant(new ActiveParticipant(p.getUserID(), null, p.getUserName(), null, null), true, null);
			setAuditSource(p.getDevice(), null, null);
			// Patient, query, submission set and documents are added in this order, each only when
			// set; the query object is typed with the transaction code itself.
			if (p.getPatientID() != null)
				addParticipantObject(new ParticipantObject(p.getPatientID(), null, null, null, null), "1", "1", ID_PATIENT_NUMBER);
			if (p.getParticipantObject() != null)
				addParticipantObject(p.getParticipantObject(), "2", "24", transaction);
			if (p.getSubmissionSetUID() != null)
				addParticipantObject(new ParticipantObject(p.getSubmissionSetUID(), null, null, null, null), "2", "20", ID_SUBMISSION_SET);
			// Every document UID becomes a participant object that carries only its id; an empty
			// array still calls addDocuments, with no entries.
			if (p.getDocumentUIDs() != null)
			{
				ParticipantObject[] docs = new ParticipantObject[p.getDocumentUIDs().length];
				for (int i = 0; i < docs.length; i++)
					docs[i] = new ParticipantObject(p.getDocumentUIDs()[i], null, null, null, null);
				addDocuments(docs);
			}
		}
	}
}
