/*
 * Reads the metadata of XDS document entries and submission sets from a register or query result
 * in a SOAP request or response, turns each one into a cache DTO, and can persist the batch.
 * handleRq and handleRsp both call handle with persistence on and home not required. handle reuses
 * the parser stored in the transaction cache and parses only if that has not happened yet. It then
 * resolves the two configured code maps and runs handleCacheResources for documents and then for
 * submission sets, both appending to one shared list. Dispatch is rejected with an exception.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cache.ProxyCacheDbManag;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.intercept.XdsInterceptHandler;
import com.lanbelor.proxy.parser.XdsRegisterAndQueryRspParser;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * caches the configured attributes of XDS documents and submission sets,
 * can be used as REQUEST and RESPONSE handler
 * 
 *
 */
public class XdsAttributeCacheHandler extends ProxyBaseInjectionHandler {

	
	
	public XdsAttributeCacheHandler() throws Exception, ClassNotFoundException  {
		
	}
	 	
	

	/**
	 * handle Rq
	 * 
	 * - add attributes to cache as implemented by
	 *   documentAttributes and
	 *   subsetAttributes
	 * 
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		// The DTOs are already persisted inside handle, so the returned list is not used here.
		handle(trans,trans.getRqMessage());
		return false;
	}
	
	/** not supported - only Rq & Rsp */
	@Override
	protected void handleDispatch(ProxyTransaction trans,ProxyService service) throws Exception {
		throw new Exception("XdsAttributeCacheHandler unable to handle DISPATCH !!!! only Rq & Rsp supported");
	}
	

	/**
	 * handle Rsp
	 * 
	 * - add attributes to cache as implemented by
	 *   documentAttributes and
	 *   subsetAttributes
	 * 
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction trans,	ProxyService service) throws Exception  {
		 handle(trans,trans.getRspMessage());
		 return false;
	}
	
	
	
	    
	/**
	 * Convenience overload: persists the collected DTOs and accepts resources without a home
	 * attribute.
	 */
	public ArrayList<ProxyCachDto> handle(ProxyTransaction proxyTrans, SOAPMessage msg) throws Exception  {
		return handle(proxyTrans,msg,true,false);
	}
	
	/**
	 * reads the configured attributes of the XDS resources in the message and optionally persists them
	 * 
	 * 
	 * @param proxyTrans
	 * @param msg
	 * @param persistsInfo
	 * @param requireHome - fail if a resource doesnt contain home
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ProxyCachDto> handle(ProxyTransaction proxyTrans, SOAPMessage msg,boolean persistsInfo, boolean requireHome) throws Exception  {

		ArchiveLogMessage log = proxyTrans.log();
		log.addFine("XdsAttributeCacheHandler, start, persistsInfo :"+persistsInfo);
		
		// The parser is shared through the transaction cache, so an earlier handler may already
		// have parsed this transaction's message. In that case msg is not parsed again, and the
		// cached result is used even if msg is a different message.
		XdsRegisterAndQueryRspParser parser = TransactionCache.getXdsRParserQRspSubRq(proxyTrans);
		log.addFine("XdsAttributeCacheHandler, parser.isAlreadyParsed :"+parser.isAlreadyParsed());
		
		if(parser.isAlreadyParsed() == false) {
			parser.parseRegisterOrQueryResult(log,msg);
		}
		
		// Returned empty when no register or query result is found, and nothing is persisted in
		// that case.
		ArrayList<ProxyCachDto> listAllDtos = new ArrayList<ProxyCachDto>();
		
		log.addFine("XdsAttributeCacheHandler, parser.isFoundRegisterOrQueryResult :"+parser.isFoundRegisterOrQueryResult());
		
		//patID from request
		String patIDFromTransaction = XdsUtil.getPatientIDFromSpiritTransaction(proxyTrans);
		
		//log all relevant info of xdsDoc elements
		if(parser.isFoundRegisterOrQueryResult()) {

			TransactionTimer tm = log.addOrCreateTransactionTimer("XdsAttributeCacheHandler.ReadMetadataAndSerializeToXml");
			
			log.addFine("XdsAttributeCacheHandler, foundRegisterOrQueryResult ... start to handle cache .");
			
				//get CodeMaps ...
			// => documentAttributes cfg entry for map of the attributes to be cached for xdsDocs
			String docAttributesStr = getCIValue(getHandlerCfgMap(), "documentAttributes");
			// An absent config entry leaves the map null and skips that resource kind. A
			// configured name that resolves to no code map fails the whole call at once.
			CodeMap docAttributes = null;
			if(docAttributesStr != null) {
				docAttributes = ProxyCodeMapper.getCodeMapper().getCodeMap(docAttributesStr);
				if(docAttributes == null) throw new Exception("XdsAttributeCacheHandler, ProxyCodeMap '"+docAttributesStr+"' for documentAttributes NOT found !");
			}

			// => subsetAttributes cfg entry for map of the attributes to be cached for xdsSubsets
			String subsetAttributesStr = getCIValue(getHandlerCfgMap(), "subsetAttributes");
			CodeMap subsetAttributes = null;
			if(subsetAttributesStr != null) {
				subsetAttributes = ProxyCodeMapper.getCodeMapper().getCodeMap(subsetAttributesStr);
				if(subsetAttributes == null) throw new Exception("XdsAttributeCacheHandler, ProxyCodeMap '"+subsetAttributesStr+"' for subsetAttributes NOT found !");
			}				

			//all empty
			if(docAttributes==null && subsetAttributes==null) {
				// At least one of the two maps must be configured, otherwise nothing could be
				// cached.
				throw new Exception("XdsAttributeCacheHandler, documentAttributes and subsetAttributes are NULL !!!!");
			}
			
			//handle docs
			List<Node> docs = parser.getResultParserObjs().getDocumentsList();
			
			
			if(docs !=null && docs.size() > 0 && docAttributes!=null) {
				// Both calls append to listAllDtos, so documents come before submission sets in
				// the returned and persisted list.
				handleCacheResources(patIDFromTransaction,listAllDtos,parser,docs,docAttributes,log,"XDS_DOC",requireHome);
			}else {
				log.addFine("XdsAttributeCacheHandler, Xds Docs from parser are empty ... or NO docAttributes in cfg....");
			}
			
			//handle subsets + folders - folders are skipped in handleCacheResources
			List<Node> subSetsAndFolders = parser.getResultParserObjs().getSubmissionsAndFoldersList();
			if(subSetsAndFolders != null && subSetsAndFolders.size() > 0 && subsetAttributes!=null) {
				handleCacheResources(patIDFromTransaction,listAllDtos,parser,subSetsAndFolders,subsetAttributes,log,"XDS_SUBSET",requireHome);
			}else {
				log.addFine("XdsAttributeCacheHandler, Xds SubSetsAndFolders from parser are empty ... or NO subsetAttributes in cfg....");
			}
			
			// The timer stops before persisting, so database time is not counted in it.
			tm.stopTimer();
			
			if(persistsInfo) {
				// Runs even when every resource was skipped, in which case the list passed is
				// empty.
				ProxyCacheDbManag.instance().insertOrUpd(listAllDtos,log,true);
			}else {
				log.addFine("XdsAttributeCacheHandler, insertOrUpd is false, do NOT persist");
			}
 			
		}else {
			log.addFine("XdsAttributeCacheHandler, unable to handle, NO registerOrQueryResult found !");
		}

		
		return listAllDtos;
		
		
	}




	/**
	 * 
	 * @param type "XDS_DOC" or "XDS_SUBSET"
	 * @param requireHome - fail if a resource doesnt contain home
	 * @thows Exception  - for invalid id's, home ... using requireHome
	 * @return
	 * @throws Exception
	 */
	private ArrayList<ProxyCachDto> handleCacheResources(String  patientIDSpiritTransaction,ArrayList<ProxyCachDto> list , XdsRegisterAndQueryRspParser parser, List<Node> xdsResources, CodeMap attributes ,ArchiveLogMessage log,String type, boolean requireHome) throws Exception {
		
		// handle each xdsDoc Entry
		if(log.shouldLog(Level.FINE)) log.addFine(attributes.toString());
		log.addInfo("XdsAttributeCacheHandler, handleCacheResources "+type+", start handle xdsResources.size :"+xdsResources.size()+", cfgAttributes.size :"+attributes.size());

		// One owner document is created before the loop and reused to build the serialized element
		// of every resource.
		XmlReader xmlReader = new XmlReader();
		Document doc = xmlReader.newDocument();//create new empty document in advance of usage ...
		
		
		for(int i=0;i<xdsResources.size();i++) {
			Element elem = (Element)xdsResources.get(i);
			
			String patID = null;
			parser.getResultParser().clearParserCaches(); //clear parser caches for each resource
			String resourceID = elem.getAttribute("id");
			
			if(resourceID == null) {
				log.addWarn("XdsAttributeCacheHandler, handleCacheResources resourceID == null, unable to add to cache ....");
				continue;
			}
			// Only ids starting with "urn:" are cached. For example, "urn:uuid:..." passes, while
			// a symbolic id such as "Document01" is logged and skipped instead of failing the
			// batch.
			if(resourceID.startsWith("urn:") == false) {
				log.addWarn("XdsAttributeCacheHandler, handleCacheResources resourceID is NOT a valid UUID (starts not with 'urn:') , unable to add to cache ....");
				continue;
			}
			String uniqueID=null;
			
			// Document entries need both a patient id and a unique id. A missing unique id throws
			// and aborts the whole call, unlike a bad resource id, which only skips the entry.
			if(type.equals("XDS_DOC")) {
				// using tag reader  0 for XDSDocEntry ...
				patID = (String)(parser.getTagReader(0).readTag(
					resourceID, elem, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427" /* XDSDocumentEntry.patientId */, true));
				
				uniqueID = (String)(parser.getTagReader(0).readTag(
					resourceID, elem, "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab" /* XDSDocumentEntry.uniqueId */, true));
				
				if(uniqueID==null || uniqueID.trim().length()==0) throw new Exception ("XdsAttributeCacheHandler, handleCacheResources uniqueID == null");
				
			}else {
				
				// Folders come in the same list as submission sets and are dropped here. For
				// submission sets, uniqueID stays null on the DTO.
				if(parser.getResultParser().isFolder(elem)) { 
					//skip folders,  
					continue;
				}
				
				// using tag reader  0 for XDSSubmissionSet ...
				patID = (String)(parser.getTagReader(0).readTag(
					resourceID, elem, "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446" /* XDSSubmissionSet.patientId */, true));
			}
			
			// A blank patient id aborts the call for either resource kind.
			if(patID == null || patID.trim().length() == 0) throw new Exception ("XdsAttributeCacheHandler, handleCacheResources patID == null");
			
			// Read with tag reader 3 for both kinds. The value is appended to "" below, so a
			// missing class code is stored as the text "null".
			Object classCode = parser.getTagReader(3).readTag(
					resourceID, elem, "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a" /* XDSDocumentEntry.classCode */, true);
			
			
			ProxyXdsCacheResourceDto dto = new ProxyXdsCacheResourceDto();
			dto.setStandard("XDS");
			dto.setDataType(type);   //XDS_DOC or XDS_SUBSET
			dto.setId(resourceID);
			dto.setPatientID(patID);
			dto.setUniqueID(uniqueID);
			dto.setClassCode(classCode+"");
			
			// Per the DOM API, a missing attribute gives an empty string. When requireHome is
			// false, that empty value is stored as the hcID.
			String home = elem.getAttribute("home");
			
			if(requireHome) {
				if(home == null || home.trim().length()==0) throw new Exception ("XdsAttributeCacheHandler requireHome is true but home value is null\n"+ProxyUtil.elemToString(elem));
			}
			
			dto.setHcID(home);
			
			// The patient id from the transaction is attached only when it is non-blank, so it may
			// differ from or be absent next to the id read from the metadata.
			if(patientIDSpiritTransaction != null && patientIDSpiritTransaction.trim().length() >0) {
				dto.setSpiritTransactionPatientID(patientIDSpiritTransaction);
			}
			
			// The configured code map decides which attributes are collected for this resource.
			// The element serialized from them becomes the DTO's data buffer as a string.
			InterceptorResource interceptResource = new InterceptorResource(elem,resourceID,type,XdsInterceptHandler.createAttributeListForRecource(resourceID, parser, attributes, elem, log));
			
			Element e = interceptResource.serializeToXml(doc,false);
			
			dto.setDataBuffer(ProxyUtil.elemToString(e));
			
			// Added to the caller's list, which is also the list returned, so both calls build one
			// combined result.
			list.add(dto);
			if(log.shouldLog(Level.FINE)) {
				log.addFine("XdsAttributeCacheHandler, handleCacheResources converted DTO :"+dto);
				
				// Logged at info level, but only when FINE logging is enabled.
				log.addInfo("XdsAttributeCacheHandler, handleCacheResources converted DataBuffer(XmlElem).CharLen :"+dto.getDataBuffer().length());
				
				if(log.shouldLog(Level.FINEST)) {
					log.addFinest("XdsAttributeCacheHandler, handleCacheResources converted XMLElem :"+ProxyUtil.elemToString(e));
				}
			}
		}
		
		
		return list;
		
		
	}
	


	
}
