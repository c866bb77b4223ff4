/*
 * Fills in patient data from an external civil registry when a PDQ v3 patient query has come back
 * empty. During the response phase it takes the NID from the request's living-subject ids and
 * POSTs a GovTalkMessage envelope to the configured destination. It then turns the single person
 * record in the reply into a find-candidates response, which becomes the transaction's response.
 * Control runs handleRsp → queryCivilRegistry → createRqBody → processHttpRequest →
 * handleCivilRegRsp. init must run first, because it sets nidDomain and the two code mappings that
 * the later steps read.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.translog.soap.QuareTecUtil;
import com.lanbelor.translog.soap.contents.STLXmlDocContent;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reuses PDQForwardHandler's accptedActions filter, shouldQueryNext check and configuration
 * getters, and does its work only in the response phase.
 */
public class AlbCivilRegistryQueryHandler extends PDQForwardHandler
{
	// civil registry value -> pdq code, configured as "registryValue:pdqCode|registryValue:pdqCode"
	private Hashtable<String, String> maritalStatusMapping = new Hashtable<String, String>();

	// civil registry value -> pdq code, configured as "registryValue:pdqCode|registryValue:pdqCode"
	private Hashtable<String, String> genderMapping = new Hashtable<String, String>();
	
	/**
	 * Identifier root that marks the NID among the query's patient ids; it is also the root of the
	 * patient id in the built response. It stays null until init runs.
	 */
	private String nidDomain = null;

	public AlbCivilRegistryQueryHandler() throws Exception, ClassNotFoundException
	{
	}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception,ClassNotFoundException
	{
		super.init(handlerCfgMap, index, log);

		handlerName = "AlbCivilRegistryQueryHandler";

		// The mappings are parsed once here, so each response needs only a Hashtable lookup per
		// code.
		nidDomain = getCfgValueStrNotNull("nidDomain");
		maritalStatusMapping = parseMapping(getCfgValueStrNotNull("maritalStatusMapping"));
		genderMapping = parseMapping(getCfgValueStrNotNull("genderMapping"));
	}

	// this handler can only be used in the handleRsp phase
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
	{
		// Every dispatch-phase call fails, so placing this handler in a dispatch chain surfaces as
		// an error instead of doing nothing.
		throw new Exception("handler can only be used in handleRsp phase but is called for handleDispatch");
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{
		// A null accptedActions accepts every action; otherwise the request's SOAP action must be
		// a key in it.
		if (accptedActions != null && !accptedActions.containsKey(trans.getAction().getRqAction()))
		{
			trans.log().fine(handlerName + " handleRsp action not accepted - do nothing");
			return false;
		}

		trans.log().fine(handlerName + " handleRsp start");

		// query the civil registry only if the previous query result is empty
		if (shouldQueryNext(trans) == false)
		{
			trans.log().info(handlerName + " handleRsp - do have NON empty query result - skip query to civil registry");
			return false;
		}

		trans.log().info(handlerName + " handleRsp - do have NO query result - query to civil registry");

		// The part opened here is closed in the finally block, so logging stays balanced when the
		// registry call throws; the exception still propagates.
		trans.log().startPart( getClass(),"queryCivilRegistry");
		try
		{
			queryCivilRegistry(trans);
		}
		finally
		{
			trans.log().stopActPart();
		}

		// Returns false on every path, whether or not a response was built.
		return false;
	}

	private void queryCivilRegistry(ProxyTransaction trans) throws Exception
	{
		// The cast assumes the request root unmarshals to a PRPA_IN201305UV02 query.
		PRPAIN201305UV02 queryMsg = (PRPAIN201305UV02)MarshallerProvider.getPdqSupplierUnmarshaller().unmarshal(trans.getRootElemFromRq());
		List<II> patientIds = FindCandidatesExtractor.extractLivingSubjectId(queryMsg);
		String pid = null;
		// When several ids carry the nidDomain root, the last one wins: with roots A then
		// nidDomain, pid is the second id's extension.
		for (II i: patientIds)
		{
			if (i.getRoot().equals(nidDomain))
			{
				pid = i.getExtension();
			}
		}

		if (pid == null)
		{
			trans.log().info(handlerName + " queryCivilRegistry - no NID found in PDQ v3 query request - do not forward query to civil registry");
			return;
		}

		// Each step returns a DOM document that the next step consumes; an HTTP or parse failure
		// throws before handleCivilRegRsp, so the transaction response stays unchanged.
		Document rq = createRqBody(trans, pid);
		Document rsp = processHttpRequest(trans, rq);
		handleCivilRegRsp(trans, rsp);
	}

	private Document createRqBody(ProxyTransaction trans, String pid) throws Exception
	{
		// Elements down to Body use this namespace; the nested SOAP 1.2 envelope and the
		// GetPersonByNID payload use their own.
		String ns = "http://www.govtalk.gov.uk/CM/envelope";

		Document rq = XmlCreator.createDocumentWithNS("GovTalkMessage", ns);
		//<EnvelopeVersion>2.0</EnvelopeVersion>
		XmlCreator.appendElementNS(rq.getDocumentElement(),ns, "EnvelopeVersion", getCfgValueStr("EnvelopeVersion", "2.0"));
		// <Header>
		Element header = XmlCreator.appendElementNS(rq.getDocumentElement(),ns, "Header");
		// <MessageDetails>
		Element msgDetails = XmlCreator.appendElementNS(header,ns, "MessageDetails");
		// Each envelope value comes from handler configuration with a built-in default, so only
		// overridden keys need configuring.
		XmlCreator.appendElementNS(msgDetails,ns, "Class", getCfgValueStr("Class", "TRA_GETPERSONALDATA"));
		XmlCreator.appendElementNS(msgDetails,ns, "Qualifier", getCfgValueStr("Qualifier", "request"));
		XmlCreator.appendElementNS(msgDetails,ns, "Function", getCfgValueStr("Function", "submit"));
		//</MessageDetails>
		// <SenderDetails>
		Element idAuth = XmlCreator.appendElementNS(XmlCreator.appendElementNS(header,ns, "SenderDetails"),ns,"IDAuthentication");
		XmlCreator.appendElementNS(idAuth,ns,"SenderID", getCfgValueStr("authSenderID", "eHealthUsername"));
		Element auth = XmlCreator.appendElementNS(idAuth,ns,"Authentication");
		XmlCreator.appendElementNS(auth,ns,"Method", getCfgValueStr("authMethod", "MD5"));
		XmlCreator.appendElementNS(auth,ns,"Value", getCfgValueStr("authPwd", "eHealthPassword"));
		//</SenderDetails>
		//</Header>
		//<GovTalkDetails>
		Element details = XmlCreator.appendElementNS(rq.getDocumentElement(),ns, "GovTalkDetails");
		Element keys =XmlCreator.appendElementNS(details,ns, "Keys");
		Element key = XmlCreator.appendElementNS(keys,ns, "Key", getCfgValueStr("KeyValue", "SVC_6_IND"));
		key.setAttribute("Type", getCfgValueStr("KeyType", "SpokeName"));
		// </GovTalkDetails>
		//<Body>
		Element body = XmlCreator.appendElementNS(rq.getDocumentElement(),ns, "Body");
		// This SOAP envelope sits inside the outer Body instead of wrapping the message, and the
		// xsi/xsd prefixes are added as plain attributes.
		Element soapEnv = body.getOwnerDocument().createElementNS("http://www.w3.org/2003/05/soap-envelope", "soap12:Envelope");
		soapEnv.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		soapEnv.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		body.appendChild(soapEnv);
		Element soapBody = XmlCreator.appendElementNS(soapEnv,"http://www.w3.org/2003/05/soap-envelope", "soap12:Body");
		Element getPersonByNID = XmlCreator.appendElementNS(soapBody,"http://eDPGJC.org/", "GetPersonByNID");
		XmlCreator.appendElementNS(getPersonByNID,"http://eDPGJC.org/", "V_NID", pid);

		// mask the authentication value before logging
		Document logDoc = (Document) rq.cloneNode(true);
		NodeList authValues = logDoc.getElementsByTagNameNS(ns, "Value");
		for (int i = 0; i < authValues.getLength(); i++)
		{
			authValues.item(i).setTextContent("***");
		}

		// With STL logging the request is logged only at debug-content level; without STL the
		// masked XML is always dumped at info.
		if(ArchiveLogMessage.useSTL())
		{
			if (trans.log().stl().shouldLog().debugContent())
			{
				trans.log().stl().addRequestContent(new STLXmlDocContent(logDoc, "civilReg.RQ"));
			}
		}
		else
		{
			trans.log().info("\n" + XmlDumpUtil.xmlToString(logDoc));
		}


		return rq;
	}

	private  Document processHttpRequest(ProxyTransaction trans, Document rqBody) throws Exception
	{
		// The destination is read from configuration on each call rather than cached in init.
		String destination = getCfgValueStrNotNull("destinations");
		trans.log().info("query civil registry :" + destination);

		URL url = ProxyCall.getConnectUrl(destination, trans.log());
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		// The body is written and the stream closed before getResponseCode, which sends the
		// request and waits for the reply.
		uc.setDoOutput(true);
		uc.setDoOutput(true);
		uc.setRequestMethod("POST");

		// all data are already marshalled and converted into xml

		OutputStream outx = uc.getOutputStream();
		outx.write(XmlDumpUtil.xmlToByteA(rqBody));
		outx.close();

		// Only 200 and 202 count as success; a 500, for example, is logged and thrown, ending the
		// query without touching the response.
		if (uc.getResponseCode() != 200 && uc.getResponseCode() != 202)
		{
			String rspMsg = "HttpStatus is :" + uc.getResponseCode() + ", txt:" + uc.getResponseMessage();
			trans.log().warn(rspMsg);
			throw new Exception("Civil Registry query failed with error - " + rspMsg);
		}

		// The whole body is buffered so that it can be logged raw if parsing fails.
		byte[] response = FileSystemUtil.readBytesFromStream(uc.getInputStream());

		// create xml
		Document rsp = null;
		try
		{
			rsp = new XmlReader().read(response);
		}
		catch(Exception e)
		{
			trans.log().warn("failed to create respons xml from civil registry resposne :" + e.getMessage());
			// new String decodes with the platform default charset.
			trans.log().warn(new String(response));
			throw e;
		}
		if(ArchiveLogMessage.useSTL())
		{
			if (trans.log().stl().shouldLog().debugContent())
			{
				trans.log().stl().addRequestContent(new STLXmlDocContent(rsp, "civilReg.RSP"));
			}
		}
		else
		{
			trans.log().info("\n" + XmlDumpUtil.xmlToString(rsp));
		}


		return rsp;
	}

	private void handleCivilRegRsp(ProxyTransaction trans, Document rsp) throws Exception
	{
		String ns = "http://eDPGJC.org/";

		// person data is expected in GetPersonByNIDResult/NewDataSet/Table
		NodeList nl = rsp.getElementsByTagNameNS(ns, "Table");
		if (nl.getLength() == 0)
		{
			trans.log().info("NO GetPersonByNIDResult/NewDataSet/Table found in response of civil registry");
			return;
		}
		else if (nl.getLength() > 1)
		{
			trans.log().warn("multiple GetPersonByNIDResult/NewDataSet/Table elemements found for one query PID in response of civil registry");
			return;
		}

		Element table = (Element)nl.item(0);
		// The registry's nid, not the query pid, becomes the response patient id, and fields that
		// come back null are passed to the creator as null.
		String nid = QuareTecUtil.getSingleElemTextContent(ns, "nid",table, true, false);
		String MBIEMRI = QuareTecUtil.getSingleElemTextContent(ns, "MBIEMRI",table, true, false);
		String EMRI = QuareTecUtil.getSingleElemTextContent(ns, "EMRI",table, true, false);
		String ATESIA = QuareTecUtil.getSingleElemTextContent(ns, "ATESIA",table, true, false);
		String GJINIA = QuareTecUtil.getSingleElemTextContent(ns, "GJINIA",table, true, false);
		String datalindja = QuareTecUtil.getSingleElemTextContent(ns, "datalindja",table, true, false);
		String GjCiv = QuareTecUtil.getSingleElemTextContent(ns, "GjCiv",table, true, false);
		String RRUGA = QuareTecUtil.getSingleElemTextContent(ns, "RRUGA",table, true, false);
		String EmQarku = QuareTecUtil.getSingleElemTextContent(ns, "EmQarku",table, true, false);
		String VENDLINDJA = QuareTecUtil.getSingleElemTextContent(ns, "VENDLINDJA",table, true, false);

		// build the PDQ response message and set it as the transaction response
		if (nid != null)
		{
			FindCandidatesResponsePatientCreator patientCreator = new FindCandidatesResponsePatientCreator();

			// The assigning authority name is configurable, with a default.
			patientCreator.addPatientId(nid, nidDomain, getCfgValueStr("assigningAuthorityName", "civil registy"));

			// MBIEMRI and EMRI are passed as the first two name parts, and ATESIA as the second
			// part of the father's name.
			patientCreator.addPersonName(MBIEMRI, EMRI, null, null);
			patientCreator.addPersonFatherName(null, ATESIA, null, null);
			patientCreator.addPersonBirthPlaceCity(VENDLINDJA);
			patientCreator.setPersonBirthTime(datalindja != null ? datalindja.trim() : null);
			patientCreator.addPersonAddress(RRUGA, null, EmQarku, null, null);
			// Codes are trimmed and looked up in the init mappings, and an unmapped code yields
			// null; with genderMapping "1:M|2:F", a GJINIA of " 2 " becomes "2" and then "F".
			patientCreator.setPersonAdministrativeGender(GJINIA != null ? genderMapping.get(GJINIA.trim()) : null);
			patientCreator.setPersonMaritalStatus(GjCiv != null ? maritalStatusMapping.get(GjCiv.trim()) : null);

			FindCandidatesResponseCreator msgCreator = new FindCandidatesResponseCreator();
			msgCreator.addPatient((PRPAMT201310UV02Patient)patientCreator.getPatient());

			// The request is unmarshalled again to copy its query id and query parameters into the
			// acknowledgement.
			PRPAIN201305UV02 queryMsg = (PRPAIN201305UV02)MarshallerProvider.getPdqSupplierUnmarshaller().unmarshal(trans.getRootElemFromRq());

			// The acknowledgement code is the name of QueryResponse.OK, tied to the request's
			// query id.
			msgCreator.setQueryAck((CS)CodeCreator.createCode(QueryResponse.OK.name(), CS.class), FindCandidatesExtractor.extractQueryId(queryMsg), 1, 1,0);


			msgCreator.setqueryByParameter(FindCandidatesExtractor.extractQueryByParameter(queryMsg));

			// swap sender/reveiver
			msgCreator.setSender(FindCandidatesExtractor.extractReceiverID(queryMsg), FindCandidatesExtractor.extractReceiverOrganizationID(queryMsg));
			msgCreator.addReceiver(FindCandidatesExtractor.extractSenderID(queryMsg), FindCandidatesExtractor.extractSenderOrganizationID(queryMsg));

			// create soap with right namesspace/soap version
			SOAPMessage soapMsg = ProxyUtil.createSoap(trans.getEndPoint(), trans, toDocument(msgCreator.getMessage(), MarshallerProvider.getPdqSupplierMarshaller()), trans.getAttachs(), false);
			trans.setRspMessage(soapMsg);


		}
	}

	/**
	 * Returns null when either argument is null; otherwise it marshals into a fresh empty DOM
	 * built from the default DocumentBuilderFactory.
	 */
	private Document toDocument(Object obj, Marshaller marshaller) throws Exception
	{
		Document ret = null;

		if ((obj != null) && (marshaller != null))
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			ret = db.newDocument();
			marshaller.marshal(obj, ret);
		}

		return ret;
	}

	/**
	 * Calls queryCivilRegistry directly with a hand-built transaction and a configuration holding
	 * only destinations; init is not called, so the other fields keep their defaults.
	 */
	public static void main(String[] args) throws Exception
	{
		// log4j.xml is re-read every 60000 ms, which is one minute.
		DOMConfigurator.configureAndWatch("log4j.xml", 60000L);
		ProxyTransaction trans = new ProxyTransaction(new ArchiveLogMessage(new Action("test"), "test"), "123");

		AlbCivilRegistryQueryHandler handler = new AlbCivilRegistryQueryHandler();

		CodeMap cm = new CodeMap();
		cm.put("destinations", new CodeItem("destinations", "http://registry-host.example:8081/EldaZo/status", null, null, null));
		handler.setHandlerCfgMap(cm);

		handler.queryCivilRegistry(trans);
	}

	/**
	 * Splits the string into pairs on "|" and each pair into key and value on ":", so "S:A|M:B"
	 * gives {S→A, M→B}. A later duplicate key overwrites an earlier one, and anything after a
	 * second colon is dropped. Null gives an empty table, but a token with no colon, including an
	 * empty string, makes keys[1] throw.
	 */
	private static Hashtable<String, String> parseMapping(String content)
	{
		Hashtable<String, String> ret = new Hashtable<String, String>();

		if (content != null)
		{
			// The pipe is escaped because split takes a regular expression, in which an unescaped
			// "|" means alternation.
			String[] tokens = content.split("\\|");
			if (tokens != null)
			{
				for (String token: tokens)
				{
					String[] keys = token.split(":");
					ret.put(keys[0], keys[1]);
				}
			}
		}

		return ret;
	}
}
