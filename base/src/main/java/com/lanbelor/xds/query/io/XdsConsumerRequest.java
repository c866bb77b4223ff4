/*
 * Wraps a query document in a SOAP envelope with the stored query action, sends it through an
 * XdsSoapClient to the endpoint and hands back the raw answer. Timeouts and the log stream go
 * straight to the client, so they must be set before storedQuery to take effect. Every call,
 * whether it succeeds or not, ends in the audit step. That step fills in missing audit values
 * (destination, participant object, patient id) from the query itself and then logs it with an
 * outcome code. Transport and SOAP errors are rethrown as SoapRequestException.
 */
package com.lanbelor.xds.query.io;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsSoapClient;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.util.RimUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends a stored query (AdhocQueryRequest, ITI-18 Registry Stored Query) to a registry or
 * initiating gateway and returns the answer unparsed; the query is audited as ITI-18.
 */
public class XdsConsumerRequest
{
	private static final Logger logger = Logger.getLogger(XdsConsumerRequest.class);

	private final XdsSoapClient client;

	public XdsConsumerRequest()
	{
		this(null);
	}

	/**
	 * @param consumer the configured consumer (key stores for https), may be null
	 */
	public XdsConsumerRequest(XdsConsumer consumer)
	{
		// Without a consumer, the client gets the fixed name "XdsConsumer" and a null consumer.
		client = new XdsSoapClient(consumer == null ? "XdsConsumer" : consumer.getName(), consumer);
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		client.setConnectionTimeout(connectionTimeout);
	}

	public void setReadTimeout(int readTimeout)
	{
		client.setReadTimeout(readTimeout);
	}

	/**
	 * @param out receives request and answer as sent, may be null
	 */
	public void setLogOutputStream(OutputStream out)
	{
		client.setLogOutputStream(out);
	}

	/**
	 * @param query the AdhocQueryRequest
	 * @return the answer (AdhocQueryResponse), null if the peer sent none
	 * @throws SoapRequestException if the query could not be sent or the answer is a SOAP fault
	 */
	public SOAPMessage storedQuery(XdsAuditParameter audit, Document query, SoapSecurityEndpoint endpoint) throws SoapRequestException
	{
		// The outcome stays "8" unless an answer arrives whose status is not a failure. The
		// finally block reads it, so a thrown exception or a null answer is audited with "8".
		String outcome = "8";
		try
		{
			SOAPMessage rq = new SoapMessageCreator().createSoap(new SoapParameter(endpoint, Identifier.Action_RegistryStoredQuery), query);
			logger.debug("XdsConsumerRequest.storedQuery to " + endpoint.getEndpoint());
			SOAPMessage rsp = client.send(rq, endpoint.getEndpoint());
			// A registry failure status is returned to the caller as a normal answer, not thrown;
			// it only changes the audited outcome.
			if (rsp != null && !RimUtil.isFailure(RimUtil.getResponseStatus(rsp.getSOAPBody())))
				outcome = "0";
			return rsp;
		}
		catch (SoapFaultException e)
		{
			throw new SoapRequestException("stored query to " + endpoint.getEndpoint() + " answered with SOAP fault :" + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new SoapRequestException("stored query to " + endpoint.getEndpoint() + " failed :" + e.getMessage(), e);
		}
		catch (SOAPException e)
		{
			throw new SoapRequestException("stored query to " + endpoint.getEndpoint() + " failed :" + e.getMessage(), e);
		}
		finally
		{
			// Runs on every path, including the three exceptions above, so each attempt is
			// audited.
			audit(audit, query, endpoint, outcome);
		}
	}

	private static void audit(XdsAuditParameter audit, Document query, SoapSecurityEndpoint endpoint, String outcome)
	{
		// Without an audit parameter, nothing is logged.
		if (audit == null)
			return;
		audit.setDestinationUrl(endpoint.getEndpoint());
		Element aq = RimUtil.findElement(query.getDocumentElement(), Identifier.NS_RIM, "AdhocQuery");
		// Values the caller has already set are kept. The participant object is built from the
		// AdhocQuery id, the whole query and the home attribute, if one is present.
		if (audit.getParticipantObject() == null && aq != null)
			audit.setParticipantObject(XdsStoredQuery.createParticipatObject(aq.getAttribute("id"), query, aq.hasAttribute("home") ? aq.getAttribute("home") : null));
		if (audit.getPatientID() == null && aq != null)
		{
			NodeList slots = aq.getElementsByTagNameNS(Identifier.NS_RIM, "Slot");
			for (int i = 0; i < slots.getLength(); i++)
			{
				Element s = (Element) slots.item(i);
				// The first slot whose name ends in PatientId (such as $XDSDocumentEntryPatientId)
				// or equals $patientId supplies the audited patient; later matches are ignored.
				if (s.getAttribute("name").endsWith("PatientId") || s.getAttribute("name").equals("$patientId"))
				{
					String v = s.getTextContent().trim();
					// Strips one pair of enclosing single quotes as AdhocQueryBuilder writes them,
					// so 'P1' becomes P1; a value of length one is kept as it is.
					audit.setPatientID(v.startsWith("'") && v.endsWith("'") && v.length() > 1 ? v.substring(1, v.length() - 1) : v);
					break;
				}
			}
		}
		XdsAudit.logStoredQuery(audit, outcome);
	}
}
