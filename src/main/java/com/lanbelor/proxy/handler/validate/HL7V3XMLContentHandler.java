/*
 * Rewrites HL7 v3 requests and responses with XMLContentManager rule files. init loads eleven
 * managers from files under the xmlTool directory. Each manager is keyed by the full SOAP action
 * string. handleRq and handleRsp take the body's root element and choose a manager by the request
 * or response action. The processed document is wrapped into a new SOAP message with the
 * transaction's endpoint and attachments, and that message replaces the transaction's request or
 * response. Both methods return false.
 */
package com.lanbelor.proxy.handler.validate;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.tools.XMLContentManager;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.Hashtable;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class HL7V3XMLContentHandler extends ProxyRqRspBaseInjectionHandler {

	private static final String XML_TOOL_DOC_DIR="xmlTool";
	/**
	 * The keys are action URNs, not element names. The two XCPD keys add
	 * ":CrossGatewayPatientDiscovery" to an interaction ID that also has a plain key, so the same
	 * message type gets different rules depending on the action.
	 */
	protected Hashtable<String, XMLContentManager> xmlToolManipulators = new Hashtable<String, XMLContentManager>();

	protected void init(CodeMap handlerCfgMap,int xmlCfgID, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
	{
		super.init(handlerCfgMap,xmlCfgID, log);
		// Cleared before reloading so a repeated init starts from only the entries below.
		xmlToolManipulators.clear();
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201301UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("RecordAddedUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"RecordAddedUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201302UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("RecordRevisedUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"RecordRevisedUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201304UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("DuplicatesResolvedUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"DuplicatesResolvedUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:MCCI_IN000002UV01",getContentManager(ProxyCodeMapper.instance().getPropFile("PIXFeedResponseUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"PIXFeedResponseUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201305UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("FindCandidatesUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"FindCandidatesUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201306UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("FindCandidatesResponseUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"FindCandidatesResponseUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201309UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("GetIdentifiersUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"GetIdentifiersUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201310UV02",getContentManager(ProxyCodeMapper.instance().getPropFile("GetIdentifiersResponseUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"GetIdentifiersResponseUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:QUQI_IN000003UV01",getContentManager(ProxyCodeMapper.instance().getPropFile("QueryContinuation-CancellationUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"QueryContinuation-CancellationUpdater.xml")));
		
		// XCPD related filters	
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery",getContentManager(ProxyCodeMapper.instance().getPropFile("XCPDQueryUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"XCPDQueryUpdater.xml")));
		xmlToolManipulators.put("urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery",getContentManager(ProxyCodeMapper.instance().getPropFile("XCPDResponseUpdater",XML_TOOL_DOC_DIR+File.separatorChar+"XCPDResponseUpdater.xml")));

	}
	
	public HL7V3XMLContentHandler() throws Exception, ClassNotFoundException {		
	}

	public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		Document msg = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(),trans.getAction(),true));
		// Lookup uses the configured action, unlike the validator handler, which keys on the root
		// element's name.
		String rqAction = trans.getAction().getRqAction();

		XMLContentManager updater = xmlToolManipulators.get(rqAction);
		// With no manager for the action, the request message is not rebuilt and passes on as
		// received.
		if (updater == null) {
			trans.log().addInfo("NO MANIPULATOR FOUND FOR REQUEST ACTION: "+rqAction);
		}
		else {
			
			// The returned document is the one used from here on, so the manager may return a new
			// document or the same one changed.
			msg = updater.process(msg);
			// The whole SOAP message is rebuilt from the processed body, reusing the transaction's
			// endpoint and attachments.
			SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(),trans, msg, trans.getAttachs());
			trans.setRqMessage(soapMsg);
		}
		return false;
	}

	/**
	 * Called only from init, so each rule file is parsed once per init rather than once per
	 * message.
	 */
	private XMLContentManager getContentManager(File doc) throws Exception {
		XMLContentManager contentManager = new XMLContentManager();
		contentManager.parseConfigFile(doc);
		return contentManager;
	}

	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		// Mirrors handleRq but reads the response body and keys on the response action.
		Document msg = new XmlReader().read(ProxyUtil.getRootElemFromSoapRsp(trans.getRspMessage(),trans.getAction(),true));
		String rspAction = trans.getAction().getRspAction();

		XMLContentManager updater = xmlToolManipulators.get(rspAction);
		if (updater == null) {
			trans.log().addInfo("NO MANIPULATOR FOUND FOR RESPONSE ACTION: "+ rspAction);
		}
		else {
			msg = updater.process(msg);
			SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, msg, trans.getAttachs());
			// Replacing the response here means handlers that run later see the rewritten message.
			trans.setRspMessage(soapMsg);
		}
		return false;
	}

}
