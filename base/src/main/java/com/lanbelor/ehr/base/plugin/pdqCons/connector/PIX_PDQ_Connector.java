/*
 * Static helpers with no shared state; every call builds or configures its own client.
 * setToConsumer configures any V3Client from a SpiritHL7ConnectionCfg. Each feed sender creates a
 * PixV3Consumer through _feedClient, which configures the client and then copies its sender and
 * receiver ids into the message creator before adding the patient. The sender then sends the
 * creator's message and passes the acknowledgement to _check. v3ErrorHandling stands apart: it
 * writes a PdqResponse's query response code and error into the caller's qRsp and throws when the
 * query failed.
 */
package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.ehr.base.common.patient.AcknowledgementDetail;
import com.lanbelor.ehr.base.common.patient.QueryError;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.messages.creators.AbstractFeedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordNullifiedCreator;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Connects the patient (PDQ / PIX) side of the EHR to HL7 v3 web services: sets up the v3 clients
 * from a configured connection (the web service URL stands in the host name of the connection, see
 * ProxyBPPCPatientPublishFQHandler.createConnectionCfg), sends patient feeds (record added,
 * record nullified) and judges PDQ answers.
 * <p>
 * Sender device and organization of the messages are the sending application and facility, the
 * receiver device and organization the receiving application and facility of the connection (each
 * as instance identifier root).
 */
public class PIX_PDQ_Connector
{
	/**
	 * Sets endpoint, TLS (key stores of the connection's device and its cipher suites, for an
	 * encrypted connection), sender and receiver, security assertion and message log of a v3
	 * client.
	 *
	 * @param assertion the SAML assertion of the WS-Security header, null for none
	 * @param msgLog receives each request and answer, null for none
	 */
	public static void setToConsumer(V3Client client, SpiritHL7ConnectionCfg cfg, String sndApp, String sndFac, Element assertion, ArchiveLogMessage log,
			OutputStream msgLog) throws Exception
	{
		HL7NetworkConnection con = cfg.getHl7Conn();
		// new URL throws when the configured host name is not a complete URL, so that setting has
		// to hold the web service address.
		client.setEndpoint(new URL(con.getHL7Hostname()));
		// TLS settings are built only for an encrypted connection; otherwise no SSLConfiguration
		// is given to the client.
		if (con.isHL7Encrypted())
		{
			HL7Device dev = cfg.getHl7Device();
			SSLConfiguration ssl = new SSLConfiguration();
			// Without a device the SSLConfiguration is set with no key stores.
			if (dev != null)
			{
				ssl.setPrivateCertificate(dev.getHL7PrivateKeystore());
				ssl.setPrivateCertificatePassword(dev.getHL7PrivateKeystorePassword());
				ssl.setTrustedCertificate(dev.getHL7TrustedKeystore());
				ssl.setTrustedCertificatePassword(dev.getHL7TrustedKeystorePassword());
			}
			// Cipher suites are set only when at least one is configured; an empty list leaves the
			// SSLConfiguration as constructed.
			if (con.getHL7CipherSuite().length > 0)
				ssl.setCiphersuites(con.getHL7CipherSuite());
			client.setSSLConfiguration(ssl);
		}
		// _id turns a null or blank application or facility into a null identifier, so these may
		// be set to null.
		client.setSenderDevice(_id(sndApp));
		client.setSenderOrganization(_id(sndFac));
		client.setReceiverDevice(_id(cfg.getAppNameTranslated()));
		client.setReceiverOrganization(_id(cfg.getRecFacTranslated()));
		// Assertion and message log are passed on as given, including null.
		client.setAssertion(assertion);
		client.setLoggerOutputStream(msgLog);
		// The fine entry records client type, endpoint and both identities, so a log shows which
		// service was called and as whom.
		if (log != null)
			log.addFine("PIX_PDQ_Connector.setToConsumer: " + client.getClass().getSimpleName() + " -> " + client.getEndpoint() + ", sender " + sndApp + "/"
					+ sndFac + ", receiver " + cfg.getAppNameTranslated() + "/" + cfg.getRecFacTranslated());
	}

	/**
	 * Judges the answer of a PDQ v3 query and writes the outcome into qRsp: the query response
	 * code, and for a failed query (no answer, an error acknowledgement, query response code AE or
	 * QE) its error.
	 *
	 * @throws Exception the query failed
	 */
	public static void v3ErrorHandling(PdqResponse rsp, QRsp qRsp, ArchiveLogMessage log) throws Exception
	{
		// Set before the success test, so qRsp carries the query response code whatever the
		// outcome.
		qRsp.setQueryResponseCode(rsp.getQueryResponseCode());
		// On success the method returns without setting a query error and without throwing.
		if (rsp.isSuccess())
		{
			if (log != null)
				log.addInfo("PIX_PDQ_Connector.v3ErrorHandling: PDQ answered " + rsp.getQueryResponseCode() + ", " + rsp.getPatients().size() + " patient(s)");
			return;
		}
		QueryError err = new QueryError();
		err.setQueryResponseCode(rsp.getQueryResponseCode());
		ArrayList<AcknowledgementDetail> details = new ArrayList<AcknowledgementDetail>();
		String text;
		// With no response message at all, the error gets acknowledgement type AE and one detail
		// of type E. The detail text is the throwable, or "no answer" when there is none.
		if (rsp.getResponse() == null)
		{
			err.setAckTypeCode("AE");
			text = rsp.getThrowable() == null ? "no answer" : rsp.getThrowable().toString();
			AcknowledgementDetail d = new AcknowledgementDetail();
			d.setTypeCode("E");
			d.setText(text);
			details.add(d);
		}
		else
		{
			// With a response, the acknowledgement type and details come from the message; each v3
			// detail is copied field by field, and missing parts stay null.
			err.setAckTypeCode(AcknowledgementExtractor.extractAcknowledgementTypeCode(rsp.getResponse()));
			for (com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail v3 : AcknowledgementExtractor.extractAcknowledgementDetails(rsp.getResponse(), null, null))
			{
				AcknowledgementDetail d = new AcknowledgementDetail();
				d.setTypeCode(v3.getTypeCode() == null ? null : v3.getTypeCode().value());
				d.setCode(v3.getCode() == null ? null : v3.getCode().getCode());
				d.setText(v3.getText() == null ? null : v3.getText().getValue());
				details.add(d);
			}
			// Example: acknowledgement AE with query response QE gives "acknowledgement AE, query
			// response QE " followed by the extracted error details.
			text = "acknowledgement " + err.getAckTypeCode() + ", query response " + rsp.getQueryResponseCode() + " "
					+ AcknowledgementExtractor.extractErrorDetails(rsp.getResponse());
		}
		// The error is stored in qRsp before the throw, so a caller that catches the exception
		// still finds it there.
		err.setAcknowledgementDetail(details);
		qRsp.setQueryError(err);
		if (log != null)
			log.addError("PIX_PDQ_Connector.v3ErrorHandling: PDQ query failed: " + text);
		// The response's throwable becomes the cause, and it may be null.
		throw new Exception("PDQ v3 query failed: " + text, rsp.getThrowable());
	}

	/**
	 * Sends a Patient Registry Record Added (PRPA_IN201301UV02) of the patient to the PIX manager
	 * of the connection.
	 *
	 * @param custodianOid the custodian of the registration, null: the domain of the first id
	 * @param throwOnError true: an error acknowledgement throws; false: it is only logged
	 * @return the acknowledgement
	 */
	public static MCCIIN000002UV01 _sendHL7v3_recordAdded(EhrPatientClientDto pat, SpiritHL7ConnectionCfg cfg, String sndApp, String sndFac, String custodianOid,
			Element assertion, ArchiveLogMessage log, OutputStream msgLog, boolean throwOnError) throws Exception
	{
		// The creator is filled by _feedClient and sent only after that returns, because the
		// message is complete only then.
		RecordAddedCreator creator = new RecordAddedCreator();
		PixV3Consumer client = _feedClient(creator, pat, cfg, sndApp, sndFac, custodianOid, assertion, log, msgLog);
		// _check decides, according to throwOnError, whether a rejection throws or is only logged.
		return _check("recordAdded", client.recordAddedSend(creator.getMessage()), pat, log, throwOnError);
	}

	/**
	 * Sends a Patient Registry Record Nullified (PRPA_IN201303UV02) of the patient to the PIX
	 * manager of the connection.
	 *
	 * @see #_sendHL7v3_recordAdded
	 */
	public static MCCIIN000002UV01 _sendHL7v3_recordNullified(EhrPatientClientDto pat, SpiritHL7ConnectionCfg cfg, String sndApp, String sndFac,
			String custodianOid, Element assertion, ArchiveLogMessage log, OutputStream msgLog, boolean throwOnError) throws Exception
	{
		// Same flow as the record added feed, with a nullify message and the nullify send call.
		RecordNullifiedCreator creator = new RecordNullifiedCreator();
		PixV3Consumer client = _feedClient(creator, pat, cfg, sndApp, sndFac, custodianOid, assertion, log, msgLog);
		return _check("recordNullified", client.recordNullifiedSend(creator.getMessage()), pat, log, throwOnError);
	}

	private static PixV3Consumer _feedClient(AbstractFeedCreator<?, ?> creator, EhrPatientClientDto pat, SpiritHL7ConnectionCfg cfg, String sndApp, String sndFac,
			String custodianOid, Element assertion, ArchiveLogMessage log, OutputStream msgLog) throws Exception
	{
		// A new client per call, so no configuration carries over from one send to the next.
		PixV3Consumer client = new PixV3Consumer();
		// Must run before the creator reads the client's sender and receiver; the creator would
		// otherwise get unset identities, and blank names already give null ones.
		setToConsumer(client, cfg, sndApp, sndFac, assertion, log, msgLog);
		creator.setSender(client.getSenderDevice(), client.getSenderOrganization());
		creator.addReceiver(client.getReceiverDevice(), client.getReceiverOrganization());
		// Holds the first id root that is not null, while every id is still added. For example,
		// ids 123 without a domain and 456 with domain 1.2.3 give 1.2.3.
		String firstDomain = null;
		// A null pid list adds no ids and leads to the exception below.
		if (pat.getPid() != null)
			for (EhrPIDClientDto p : pat.getPid())
			{
				String root = p.getDomain() == null ? null : p.getDomain().getAuthUniversalID();
				creator.addPatientId(p.getPatientID(), root, p.getDomain() == null ? null : p.getDomain().getNamespaceID());
				if (firstDomain == null)
					firstDomain = root;
			}
		// A patient without any id carrying a domain root is refused, even when a custodian OID is
		// given.
		if (firstDomain == null)
			throw new Exception("PIX_PDQ_Connector: patient without id " + pat.getFamilyName() + "^" + pat.getGivenName());
		// Name and address are added only when at least one of their parts is present; sex and
		// birth date are always passed, even when null.
		if (pat.getFamilyName() != null || pat.getGivenName() != null)
			creator.addPersonName(pat.getFamilyName(), pat.getGivenName(), null, null);
		creator.setPersonAdministrativeGender(pat.getSex());
		creator.setPersonBirthTime(pat.getBirthdate());
		if (pat.getStreetAddress() != null || pat.getCity() != null || pat.getZip() != null || pat.getState() != null || pat.getCountry() != null)
			creator.addPersonAddress(pat.getStreetAddress(), pat.getCity(), pat.getState(), pat.getZip(), pat.getCountry());
		// Example: custodianOid null and first domain 1.2.3 give a custodian id with root 1.2.3
		// and no extension.
		creator.addCustodian(IdentifierCreator.createIdentifier(custodianOid != null ? custodianOid : firstDomain, null), null);
		return client;
	}

	private static MCCIIN000002UV01 _check(String what, MCCIIN000002UV01 ack, EhrPatientClientDto pat, ArchiveLogMessage log, boolean throwOnError)
			throws Exception
	{
		// The acknowledgement is cast to ResponseMessage for the success test.
		if (AcknowledgementExtractor.isSuccess((ResponseMessage) ack))
		{
			if (log != null)
				log.addInfo("PIX_PDQ_Connector." + what + ": accepted for " + pat.getPid());
			return ack;
		}
		// The same text, naming the patient ids, the acknowledgement type code and the error
		// details, serves both the exception and the warning.
		String msg = "PIX_PDQ_Connector." + what + ": not accepted for " + pat.getPid() + ", acknowledgement "
				+ AcknowledgementExtractor.extractAcknowledgementTypeCode(ack) + " " + AcknowledgementExtractor.extractErrorDetails(ack);
		// With throwOnError false a rejected acknowledgement is logged as a warning and still
		// returned, so the caller has to inspect it.
		if (throwOnError)
			throw new Exception(msg);
		if (log != null)
			log.addWarn(msg);
		return ack;
	}

	private static II _id(String root)
	{
		// Null or blank roots give null instead of an identifier with an empty root; any other
		// root gets an identifier without an extension.
		return root == null || root.trim().length() == 0 ? null : IdentifierCreator.createIdentifier(root, null);
	}
}
