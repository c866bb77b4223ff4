/*
 * Answers an XCPD patient discovery request by turning it into an HL7 v2 PDQ query to a configured
 * HL7 endpoint, then mapping the reply back into an HL7 v3 response. The six-argument handleRq
 * first unmarshals the V3 query and strips identifiers whose root matches an author or performer
 * device id. It then maps the query to V2 and sends it over an Hl7Send connection. The V2 reply is
 * mapped to V3 with a fresh id and the request's echoed id, stamped with a home community id when
 * one is known, and marshalled into a DOM document. Each stage is timed by a child of one main
 * timer, which is set as the log's current timer and restored on exit.
 */
package com.lanbelor.proxy.handler.xcpd;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryResponseMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryMapper;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.COCTMT090300UV01AssignedDevice;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.QUQIMT021001UV01AuthorOrPerformer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.SpiritCallBackEndpoint;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.hl7.util.forwardQ.Hl7Send;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Callback endpoint whose connection configuration is the HL7 connection used for the V2 query;
 * the request and the optional SOAP response travel on the ProxyTransaction passed in.
 */
public class V2PDQCallBack extends SpiritCallBackEndpoint<SpiritHL7ConnectionCfg>
{

	/**
	 * @param connectionCfg
	 * @param log
	 */
	public V2PDQCallBack(SpiritHL7ConnectionCfg connectionCfg, ArchiveLogMessage log) throws Exception
	{
		super(connectionCfg, log);
	}

	/**
	 * @see com.lanbelor.proxy.cfg.SpiritCallBackEndpoint#handleRq(com.lanbelor.proxy.cfg.ProxyService, com.lanbelor.proxy.cfg.ProxyTransaction, com.melvitro.archive.log.ArchiveLogMessage)
	 */
	@Override
	public void handleRq(ProxyService service, ProxyTransaction proxyTrans, ArchiveLogMessage log) throws Exception
	{
		// Uses the request already held by the transaction, always builds the SOAP response on it
		// and leaves the community id to be derived from the service type.
		handleRq(service, proxyTrans, null, true, null, log);
	}

	/**
	 * Handler code: maps the XCPD request to a V2 PDQ query, sends it and maps the V2 response back to V3.
	 * 
	 * @param service
	 * @param proxyTrans
	 * @param rootElemRq
	 * @param setProxyRsp
	 * @param usedHCID
	 * @param log
	 * @return the marshalled V3 response document
	 */
	public Document handleRq(ProxyService service, ProxyTransaction proxyTrans, Element rootElemRq, boolean setProxyRsp, String usedHCID, ArchiveLogMessage log) throws Exception
	{
		log.addInfo("V2PDQCallBack.V2PDQ start unmarshal XCPD to PRPAIN201305UV02 .....");
		// The log's current timer is kept in tmRoot and put back in the finally block, so the
		// caller's timer is in place again even when mapping or sending throws.
		TransactionTimer tmMain = log.addOrCreateTransactionTimer("V2PDQCallBack.V2PDQ");
		TransactionTimer tmRoot = log.getTransactionTimer();
		try
		{
			log.setTransactionTimer(tmMain);
			PRPAIN201305UV02 body = null;
			// Without an explicit element, the transaction's request element is cleaned and the
			// parsed body comes from the transaction cache; with one, that element is cleaned and
			// parsed directly.
			if (rootElemRq == null)
			{
				HL7V3Util.removeAssignedDeviceRootFromLivingSubject(proxyTrans.getRootElemFromRq(), log);
				body = TransactionCache.getXCPDParserForRq(proxyTrans);
			}
			else
			{
				HL7V3Util.removeAssignedDeviceRootFromLivingSubject(rootElemRq, log);
				body = HL7V3Util.getXCPDParserForRq(rootElemRq);
			}
			// remove assignedDevice from LivingsubjectId
			removeAssignedDeviceFromLivingSubjectId(body, log);
			TransactionTimer tm = tmMain.addChild("V2PDQCallBack.V2PDQ.map.V3Rq.TO.V2Rq");
			log.addInfo("V2PDQCallBack.V2PDQ start to map from V3 to V2 ....");
			// The V2 query is built from the body after device identifiers were removed, so those
			// ids are not sent to the HL7 endpoint.
			Message v2Rq = new FindCandidatesQueryMapper().map_v3v2(body);
			tm.stopTimer();
			if (log.shouldLogFine())
			{
				log.addFine("V2_RQ_MSG:\n" + new GenericParser().encode(v2Rq));
			}

			TransactionTimerSwap tms = new TransactionTimerSwap("V2PDQCallBack.V2PDQ.process.V2.RQ", log);
			log.addInfo("V2PDQCallBack.V2PDQ start to process V2 request ....");
			Message v2Rsp = null;
			Hl7Send send = new Hl7Send();

			try
			{
				// Both the receiving address and the receiving host on the transaction record the
				// translated HL7 host name; the finally block closes the connection even if
				// connect or send throws.
				send.connect(getConnectionObj(), log, null, null);
				proxyTrans.setReceivingAddress(getConnectionObj().getHl7Conn().getHL7HostnameTranslated());
				proxyTrans.setReceivingHost(getConnectionObj().getHl7Conn().getHL7HostnameTranslated());

				// The two name arguments are the proxy service name with .App and .Fac appended,
				// e.g. a service named X yields X.App and X.Fac.
				v2Rsp = send.sendHl7(log, getConnectionObj(), v2Rq, false, false, service.getProxyServiceName() + ".App", service.getProxyServiceName() + ".Fac");
				proxyTrans.setReceivingMsgID(send.getLastMsgID());
			}
			finally
			{
				send.closeConnection();
			}
			tms.stopAndReset();
			tm = tmMain.addChild("V2PDQCallBack.V2PDQ.map.V2Rsp.TO.V3Rsp");
			List<Pair<String, String>> updatableFields = new ArrayList<Pair<String, String>>();
			// The response gets a newly generated id, while acknowledgement/targetMessage repeats
			// the request body's id so the reply points back to the query; each pair holds a path
			// into the response and the value for it.
			II ii = BasicCreator.generateUniqueUUID();
			updatableFields.add(new Pair<String, String>("/*/id/@root", ii.getRoot()));
			updatableFields.add(new Pair<String, String>("/*/id/@extension", ii.getExtension()));
			updatableFields.add(new Pair<String, String>("/*/acknowledgement/targetMessage/id/@root", body.getId().getRoot()));
			updatableFields.add(new Pair<String, String>("/*/acknowledgement/targetMessage/id/@extension", body.getId().getExtension()));
			log.addInfo("V2PDQCallBack.V2PDQ start to map_v2v3 ....");
			PRPAIN201306UV02 v3Rsp = (PRPAIN201306UV02) new FindCandidatesQueryResponseMapper().map_v2v3(v2Rsp, updatableFields);
			log.addInfo("V2PDQCallBack.V2PDQ map_v2v3 done - subject size is :" + HL7V3Util.getSubjectSize(v3Rsp));
			// get hcid
			if (usedHCID == null)
			{
				// A caller-supplied HCID wins; otherwise only the XcpdRspGwProxy service type
				// looks up the home country's HCID, and other types continue without one.
				if (service.getProxyServiceType().equals("XcpdRspGwProxy"))
					usedHCID = CmCountryAccess.getIdentForCountry(CmCountryAccess.getHomeCountry(), "HCID");
			}

			if (log.shouldLogFine())
				log.addFine("V2PDQCallBack.handleRq: homeComunityId= " + usedHCID);
			// add our hcid if exist
			if (usedHCID != null)
			{
				HL7V3Util.setHCID(v3Rsp, usedHCID);
			}

			tm.stopTimer();
			tm = tmMain.addChild("V2PDQCallBack.V2PDQ.marshal.V3.XCPD-RSP");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Marshalling to bytes and reading them back yields the DOM Document that is returned
			// and, when setProxyRsp is true, wrapped in SOAP.
			MarshallerProvider.getXcpdGatewayMarshaller().marshal(v3Rsp, out);
			Document doc = new XmlReader().read(out.toByteArray());
			tm.stopTimer();
			if (setProxyRsp)
			{
				tm = tmMain.addChild("V2PDQCallBack.createSoapRSP");
				// The SOAP 1.2 response is addressed to the sender's address, uses the response
				// action of the transaction's action and carries the sender's message id.
				SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(proxyTrans.getSndAddress(), "SOAP 1.2 Protocol"), proxyTrans.getAction().getRspAction(), null, proxyTrans.getSndMsgID(), null, null);
				SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
				proxyTrans.setRspMessage(soapMsg);
				tm.stopTimer();
			}
			tmMain.stopTimer();
			return doc;
		}
		finally
		{
			// Restores the timer saved at the start on every exit path.
			log.setTransactionTimer(tmRoot);
		}
	}

	/**
	 * Removes from each living subject id the identifiers whose root equals the root of any
	 * assigned device id of any author or performer; does nothing when the control act process,
	 * author list or device value is null.
	 */
	public void removeAssignedDeviceFromLivingSubjectId(PRPAIN201305UV02 body, ArchiveLogMessage log)
	{
		if (body.getControlActProcess() != null)
		{
			List<QUQIMT021001UV01AuthorOrPerformer> authorOrPerformer = body.getControlActProcess().getAuthorOrPerformer();
			if (authorOrPerformer != null)
			{
				for (int i = 0; i < authorOrPerformer.size(); i++)
				{
					if (authorOrPerformer.get(i).getAssignedDevice() != null && authorOrPerformer.get(i).getAssignedDevice().getValue() != null)
					{
						List<II> ss = ((COCTMT090300UV01AssignedDevice) authorOrPerformer.get(i).getAssignedDevice().getValue()).getId();
						for (int a = 0; a < ss.size(); a++)
						{
							// The query parameter list and its living subject ids are checked
							// again for each device id, so a missing list skips the inner loops.
							if (body.getControlActProcess().getQueryByParameter() != null && body.getControlActProcess().getQueryByParameter().getValue() != null && (((PRPAMT201306UV02QueryByParameter) body.getControlActProcess().getQueryByParameter().getValue()).getParameterList() != null)
									&& (((PRPAMT201306UV02QueryByParameter) body.getControlActProcess().getQueryByParameter().getValue()).getParameterList().getLivingSubjectId() != null))
							{

								List<PRPAMT201306UV02LivingSubjectId> s = ((PRPAMT201306UV02QueryByParameter) body.getControlActProcess().getQueryByParameter().getValue()).getParameterList().getLivingSubjectId();
								for (int x = 0; x < s.size(); x++)
								{
									List<II> ii = s.get(x).getValue();
									for (int y = 0; y < ii.size(); y++)
									{
										// Indices step back after each removal so the element
										// shifted into the freed slot is still checked; a living
										// subject left with no identifiers is dropped, e.g. device
										// root A against subject ids A and B leaves only B, while
										// against A alone it removes the whole subject.
										if (ss.get(a).getRoot().equals(ii.get(y).getRoot()))
										{
											log.info("V2PDQCallBack removeAssignedDeviceFromLivingSubjectId - remove II:" + ii.get(y).getRoot());
											ii.remove(y);
											y--;
											if (ii.size() == 0)
											{
												log.info("V2PDQCallBack removeAssignedDeviceFromLivingSubjectId - remove complete LivingSubjectId(no II left)..");
												s.remove(x);
												x--;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
