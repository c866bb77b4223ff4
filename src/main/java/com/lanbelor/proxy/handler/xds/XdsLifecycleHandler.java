package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.util.OIDFactory;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class XdsLifecycleHandler extends ProxyRqBaseInjectionHandler
{
	private String eventCodeScheme = null;

	public XdsLifecycleHandler() throws Exception, ClassNotFoundException
	{
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index,  ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap, index, log);
		
		// Required. Init fails without it, so handleRq can call equals on it without a null check.
		this.eventCodeScheme = this.getCfgValueStrNotNull("eventCodeScheme");
		
		log.addInfo("XdsLifecycleHandler init - eventCodeScheme :" + this.eventCodeScheme);
	}

	@Override
	protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction trans, ProxyService service) throws Exception
	{
		// Only actions containing "Register" are handled. Every other action skips this handler.
		if (trans.getAction().getRqAction().indexOf("Register") == -1)
		{
			trans.log().addFine("XdsLifecycleHandler, NO register transaction :" + trans.getAction().getRqAction() + ", skip XdsLifecycleHandler");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception 
	{
    ArchiveLogMessage log = trans.log();
    
    log.addInfo("XdsLifecycleHandler start for request action :" + trans.getAction().getRqAction());
    
    XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
    
    // register transactions have xdsDocs
    XdsDocs docs = parser.getDocs();
    
    if (docs.size() == 0)
    {
    	log.addFine("XdsLifecycleHandler NO Document for action :" + trans.getAction().getRqAction() + ", found - skip XdsLifecycleHandler");
    	
    	// no documents in the submission, immediate return - no elements to change
    	return false;
    }

    // A submission that already carries a replace association is left exactly as sent.
    if (parser.assocRelationTypeExists("RPLC"))
    {
    	log.addFine("XdsLifecycleHandler Relation_Replace already exists - skip XdsLifecycleHandler");
  	
    	return false;
    }
    
    // check if exact ONE document is found
    if (docs.size() > 1)
    {
    	throw new ProxyException("MORE_THAN_ONE_DOC", "more than one document in the submission, unable to handle on XdsLifecycleHandler");
    }

    
    // for the only Doc to handle
    XdsDoc doc = docs.get(0);
    String uid = null;

    // find an eventType with the given eventCodeSchema
    
    log.addInfo("XdsLifecycleHandler use eventCodeScheme '" + this.eventCodeScheme + "'");
    
    // Assumes the event code value is an ArrayList of classifications.
    ArrayList<XdsValueClassification> eventCodes = XdsDoc.T_EventCode.getXValue(doc).value();
    
    for(XdsValueClassification c : eventCodes) 
    {
    	for (String s: c.getSchemas())
    	{
        	if (this.eventCodeScheme.equals(s))
        	{
        		// The configured scheme must identify one code. Two matching codes make the
        		// replacement target ambiguous.
        		if (uid != null)
        		{
        			// already an UID found, should however be the only UID existing for the EventCodeSchema
        			throw new ProxyException("MORE_THAN_ONE_EVENT_CODE", "more than one eventCode found with eventCodeSchema :" + this.eventCodeScheme);
        		}
        		
        		// UID value found in EventCodeList
        		uid = c.getNodeRepresentation();
        	}
    	}
    }
  
    // A first submission without the scheme gets its own uniqueId stored as the event code.
    // Example: a document with uniqueId U1 is sent with event code U1. Resubmitting U1 later finds
    // it through that code.
    if (uid == null)
    {
    	// did not find the EventCodeScheme in the documents --> Document NOT replacing
    	// set UniqueId to EventCodeList
    	
    	
    	uid = XdsDoc.T_UniqueID.getXValue(doc).value();
    	
    	log.addInfo("XdsLifecycleHandler NO eventCodeSchema '" + this.eventCodeScheme + "' found for document in initial submission, add the uniqueID as eventCode with eventCodeScheme :" + this.eventCodeScheme);
    	
    	
  		XdsUtil.createClassification(doc.getXmlRef(), "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", 
  				doc.getId().value(), uid, "uniqueID", this.eventCodeScheme, true);
  	
    }
    
    // use the XdsPatID of the document
    String xdsPatID = XdsDoc.T_PatId.getXValue(doc).value();

    Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(xdsPatID);
    // The registry is chosen by the assigning domain of the document's patient id.
    String reqUrl = ProxyUtil.getRegistryUrl(trans, patID.getDomainId(), this);

    log.addInfo("XdsLifecycleHandler handle doc with uniqueID '" + uid + "' and UUID '" + XdsDoc.T_ID.getXValue(doc).value() + "', query for document from :" + reqUrl);
    
    CodeSchema[] eventCode = {new CodeSchema(uid, this.eventCodeScheme)};

    // send a query to the reg according to patId
    CodeQueryParameter eventCodeQueryParameter = new CodeQueryParameter(eventCode, "or");
    
    // query the registry to see if a document with the given uniqueID of the eventCodeList already exists
    // use the xdsPatID, since it is available
    SOAPMessage queryRspUID = ProxyXdsConsumer.instance().queryDocs(xdsPatID, eventCodeQueryParameter, trans, reqUrl);

    // check if ONE document with this uid exists
    XdsQRspSubRqParser parserQuery = new XdsQRspSubRqParser(queryRspUID.getSOAPBody());
    parserQuery.preParseQueryOrRegister(log);
    
    XdsDocs docsQuery = parserQuery.getDocs();
    
    // More than one registry match cannot be resolved to a single predecessor, so the submission
    // is rejected.
    if (docsQuery.size() > 1)
    {
    	throw new ProxyException("MORE_THAN_ONE_DOC_WITH_UID", "more than one document with uniqueID '" + XdsDoc.T_UniqueID.getXValue(doc).value() + "' found");
    }
    
    if (docsQuery.size() == 0)
    {
    	// NO Doc exists, nothing to replace - no more relations necessary in the initial submission !!!
    	log.addFine("XdsLifecycleHandler DOC with uniqueID '" + uid + "' NOT found, nothing to replace");
    	return false;
    }
    
    // exactly ONE document to replace
    
    log.addInfo("XdsLifecycleHandler handle doc with uniqueID '" + uid + "' O L D - UUID '" + XdsDoc.T_ID.getXValue(docsQuery.get(0)).value() + "'");
    
    String uuidOld = XdsDoc.T_ID.getXValue(docsQuery.get(0)).value();
    String uuidNew = XdsDoc.T_ID.getXValue(doc).value();
    
    log.addInfo("XdsLifecycleHandler found already existing DOC oldUUID '" + uuidOld + "' for oldUniqueID '" + uid + "' and newUUID '" + uuidNew + "', adding RPLC Association");

    // The association goes into the parent of the document element, with the new document as
    // source and the old one as target.
    XdsUtil.createAssoc((Element) doc.getXmlRef().getParentNode(), true, 
    		"urn:ihe:iti:2007:AssociationType:RPLC",
    		uuidNew,
    		uuidOld);

    
    // uniqueID handling for EXISTING document
    if (XdsDoc.T_UniqueID.getXValue(doc).value().equals(XdsDoc.T_UniqueID.getXValue(docsQuery.get(0)).value()))
    {
    	// generate a new UniqueID -> actually REPLACE scenario requires a new UniqueID
    	String newUid = OIDFactory.getInstance().newOID();

    	log.addInfo("XdsLifecycleHandler new uniqueID equals old one '" + XdsDoc.T_UniqueID.getXValue(doc).value() + "' generated a new one :" + newUid);

    	Element uidXml = (Element) XdsDoc.T_UniqueID.getXValue(doc).getXmlRef();
    	// The new id is written into the request XML itself, which is the message that gets
    	// forwarded.
    	uidXml.setAttribute("value", newUid);
    }
    else
    {
    	log.addFine("XdsLifecycleHandler new uniqueID does NOT equal old - do not generate new one");

    }

    return false;
	}
	
	
	
}
