package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.handler.odd.rep.base.LastSnapShot;
import com.lanbelor.proxy.handler.odd.rep.base.ODDRepositoryHandlerBase;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.sorter.XdsObjSorter;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a PatientHistory XML from an XDS query over all documents of the patient. It also
 * computes the MD5 that decides whether a new snapshot is needed.
 */
public class ODDXdsQGetAllXmlRepositoryHandler extends ODDRepositoryHandlerBase<ODDGetAllSnapShotEntry> {

	private String getAllQueryUrl = null;
	
	public ODDXdsQGetAllXmlRepositoryHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected void  init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
		// This may stay null. retrieveDataForODDEntry then falls back to the registry URL of the
		// ODD document.
		getAllQueryUrl = getCfgValueStr("getAllQueryUrl");
	}
	
	
	@Override
	protected ODDGetAllSnapShotEntry preCreateODDEntry(ProxyTransaction trans) throws Exception {
		return super.preCreateODDEntryBase(trans, new ODDGetAllSnapShotEntry());
	}
	
	
	@Override
	protected boolean isMyODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		return super.isMyODDEntryBase(trans, oddEntryBase);
	}


	@Override
	protected ODDGetAllSnapShotEntry locatePatIdForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		 
		// in case of ODDXdsQGetAllXmlRepositoryHandler we do NOT fetch the document ID - we keep and search per GetAll on the xdsr
		// this could be optimized where only ODD ws searched with GETALL - and fetch to the Patid for the other services
		trans.log().info("ODDXdsQGetAllXmlRepositoryHandler locatePatIdForODDEntry getAllQueryUrl :"+getAllQueryUrl);
		return super.locatePatIdForODDEntryBase(trans, oddEntryBase, getAllQueryUrl);
	}


	@Override
	protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {

		// in case of ODDXdsQGetAllXmlRepositoryHandler we do NOT fetch the document ID - we do a search per GetAll on the xdsr
		// this could be optimized where only ODD ws searched with GETALL - and fetch to the Patid for the other services
		String xdsRegUrl = getAllQueryUrl; 
		if(xdsRegUrl == null) 
			xdsRegUrl = getXdsRegUrlForODDDoc(trans.log());

		trans.log().addInfo("ODDXdsQGetAllXmlRepositoryHandler retrieveDataForODDEntry "+oddEntryBase+"\n\t\t\t\t go on with queryForDocsWithPatID to XdsReg '"+xdsRegUrl+"', useGetAll :"+isUseGetAll());
		// isUseGetAll is passed through here. locateLastODDSnapShot always queries with false.
		SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, xdsRegUrl, isUseGetAll());
					TransactionTimer tm = trans.log().addOrCreateTransactionTimer("parseQueryRsp");
						XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
						parser.preParseQueryOrRegister(trans.log());
						// we store the getAllResultParser if we fetch with the same XdsReg as the ODDDoc-XdsQuery handler -
						// in other case we are not able to use the list 
						// locateLastStableODDSnapShot and further members - 
						// we are able to use the "common" documents only
						if(xdsRegUrl.equals(this.getOddQueryHandlerRef().getXdsRegistryUrl())) 
							oddEntryBase.setGetAllResultParser(parser);
					tm.stopTimer();
					trans.log().info("ODDXdsQGetAllXmlRepositoryHandler queryForDocsWithPatID result :"+parser.toString(new XdsObjToStringCfg(false, false, true)));
					tm = trans.log().addOrCreateTransactionTimer("createHistoryXmlFromXdsQResult");
						// The first pass only sets the MD5 on the entry. The second pass builds
						// the returned document. The MD5 pass leaves out the time-stamped
						// attributes and any snapshot, so an unchanged document set gives the same
						// hash on every run.
						createHistoryXmlFromXdsQResult(trans, parser, oddEntryBase, true);
						Document doc = createHistoryXmlFromXdsQResult(trans, parser, oddEntryBase, false);
						oddEntryBase.setBinaryDoc(ProxyUtil.xmlToByteA(doc));
					tm.stopTimer();
					trans.log().info("ODDXdsQGetAllXmlRepositoryHandler createHistoryXmlFromXdsQResult :\n"+ProxyUtil.xmlToString(doc));
		return oddEntryBase; 
	}

	
	@Override
	protected void locateLastODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception  {
		LastSnapShot lastSnapShot;
		// The parser is stored only when the GetAll registry equals the ODD query registry.
		// Otherwise the ODD registry is queried again here, so snapshots can be searched in the
		// right result.
		if(oddEntryBase.getGetAllResultParser() == null)  {
			trans.log().addInfo("ODDXdsQGetAllXmlRepositoryHandler locateLastODDSnapShot, oddEntryBase.getGetAllResultParser == NULL (OddRegURL != GetAllRegUrl), queryForDocsWithPatID");
			SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, getXdsRegUrlForODDDoc(trans.log()), false);
					XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
					parser.preParseQueryOrRegister(trans.log());
					oddEntryBase.setGetAllResultParser(parser);	
		}
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("searchLastStableSnapShotFromQResult");		
			lastSnapShot = ODDUtil.getLastSnapShot(oddEntryBase.getGetAllResultParser(), getSnapShotMD5EventCodeSchema(), getSnapShotXdsRepUID(trans.log()), getRootForUIDs(), trans.log());
			// If no snapshot is found, any value already on the entry is kept.
			if(lastSnapShot != null)
				oddEntryBase.setLastSnapShot(lastSnapShot);
		tm.stopTimer();
	}
	
	@Override
	protected void retrieveLastODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception  {
		// Retrieval is skipped when locateLastODDSnapShot found nothing.
		if(oddEntryBase.getLastSnapShot() != null) {
			if(trans.log().shouldLogFinest())
				trans.log().finest("ODDXdsQGetAllXmlRepositoryHandler start retrieveDataForODDEntry :"+oddEntryBase.getLastSnapShot());			
			super.retrieveLastSnapShot(trans, oddEntryBase);
		} else
			trans.log().finest("ODDXdsQGetAllXmlRepositoryHandler retrieveDataForODDEntry LastSnapShot == NULL");	
	}
	

	@Override
	protected boolean isODDSnapShotNeeded(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		// here you can check the actual state of the ODD Document and decide what you want to do (e.g. create PDF here)     
		return super.isODDSnapShotNeededBase(trans, oddEntryBase);
	}	


	@Override
	protected void submitODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception  {
		super.submitODDSnapShotBase(trans, oddEntryBase);
	}	


	
	@Override
	protected void setODDRsp(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		super.setODDRspBase(trans, oddEntryBase);
	}


	/**
	 * the main idea is to create Md5 String here, a snapshot shoudl have the old one as well 
	 * - md5 over same objects but with "older" update times 
	 * in a case of MD5 calculation we remove all SNAPSHOTs in order to create paths for calculation - if not an endless loop would be created
	 */
	protected Document createHistoryXmlFromXdsQResult(ProxyTransaction trans, XdsQRspSubRqParser parser, ODDGetAllSnapShotEntry entry, boolean calculateOnlyMd5) throws Exception {
		Document xmlDoc = XmlCreator.createDocument("PatientHistory");
		ArchiveLogMessage log  = trans.log();
		XdsDocs docs = parser.getRootDocs(log);
        // Root documents are sorted by creation time, and children the same way below. This keeps
        // both the XML and its MD5 independent of registry result order.
        Collections.sort(docs, new XdsObjSorter(XdsDoc.T_CreationTime, true));

        log.info("ODDXdsQGetAllXmlRepositoryHandler createHistoryXmlFromXdsQResult, found '"+docs.size()+"' ROOT docs, calculateOnlyMd5 '"+calculateOnlyMd5+"'");
        
        // The title, description and creation time attributes are added only to the returned
        // document. Creation time changes on every call, so it would make every MD5 differ.
        if(!calculateOnlyMd5) {
			// LOCALIZATION CREATION OF THE TITLE ATTRIBUTE WOULD BE HERE!
			xmlDoc.getDocumentElement().setAttribute("Title",  				ProxyBaseInjectionHandler.getCIValue(getOddQueryHandlerRef().getCmMetadata(), "dm.Name")+"");
			xmlDoc.getDocumentElement().setAttribute("Description",  			ProxyBaseInjectionHandler.getCIValue(getOddQueryHandlerRef().getCmMetadata(), "dm.Description")+"");
			xmlDoc.getDocumentElement().setAttribute("ODDEntryCreationTimeMillis",  System.currentTimeMillis()+"");
			xmlDoc.getDocumentElement().setAttribute("ODDEntryCreationTimeDate",  	(new Date())+"");

		}
        
		Element elem = xmlDoc.getDocumentElement();
		Element pat = elem.getOwnerDocument().createElement("Patient");
				
		// A null ID is written as the text "null" because of the string concatenation.
		pat.setAttribute("PatID", 		 	entry.getPatID()+"");
		pat.setAttribute("SrcPatID", 		entry.getSrcPatID()+"");
		
		// Entries have the form "SEG|value". A null list adds no patient details. A repeated PID-5
		// or PID-7 entry overwrites the attribute, so the last one wins.
		List<String> stra = entry.getSrcRecordTargetInfo();
		for(int i=0;stra != null && i<stra.size();i++ ) {
			if(stra.get(i).startsWith("PID-3|")) {
				// PID-3 entries are not added to the patient element
			} else
			if(stra.get(i).startsWith("PID-5|")) {
				pat.setAttribute("Name", stra.get(i).replaceAll("PID-5\\|", ""));
			} else
			if(stra.get(i).startsWith("PID-7|")) {
				pat.setAttribute("BirthDate", stra.get(i).replaceAll("PID-7\\|", ""));
			} else
				log.addWarn("ODDXdsQGetAllXmlRepositoryHandler createHistoryXmlFromXdsQResult, unknown SrcRecordTargetInfo :"+stra.get(i));
		}
		elem.appendChild(pat);
		
		
		
		/*
		<XdsDoc UUID="" UniqueID="Unizad1" Status="APPROVED"  Description="ABC def" Name="Doc ABC" MimeType="" ClassCode="Class Code Name"  FormatCode="" CreationTime='20050102030522' Institution="ABC hosp">
			<XdsDoc UUID="" UniqueID="111" Status="APPROVED" />
			<XdsDoc UUID="" UniqueID="222" Status="APPROVED" />
		</XdsDoc>
		 */
		for(int i=0;i<docs.size();i++) {
			// Top-level documents get no Relation attribute, because the relation is passed as
			// null.
			XdsDoc doc = docs.get(i);
			addDocsToHistoryXml(xmlDoc.getDocumentElement(), doc, null, trans, calculateOnlyMd5, log);
		}		
		if(calculateOnlyMd5) {
			log.addFinest("ODDXdsQGetAllXmlRepositoryHandler createHistoryXmlFromXdsQResult (calculateOnlyMd5) XML FOR MD5 :\n"+new String(ProxyUtil.xmlToByteA(xmlDoc)));		
			// The hash is over the serialized XML bytes. Any change to the attributes or their
			// order above changes it.
			entry.setActDocMd5String(FileSystemUtil.getMd5String(FileSystemUtil.getMd5For(ProxyUtil.xmlToByteA(xmlDoc))));
		}
		return xmlDoc;
	}
	
	/**
	 * Appends one XdsDoc element, then recurses into its associated child documents. Each child
	 * carries the association type as its Relation.
	 */
	private void addDocsToHistoryXml(Element xmlDoc, XdsDoc doc, String relation, ProxyTransaction trans, boolean calculateOnlyMd5, ArchiveLogMessage log) throws Exception {
		Element elem = null;
		// here inserting is the "oposite" to retrieveDataForODDEntry - in this case we explicit *include* snapshots
		// here in "MD5" case the snapshots should be explicit excluded
		if(calculateOnlyMd5 && ODDUtil.isSnapShot(doc, getSnapShotMD5EventCodeSchema(), getSnapShotXdsRepUID(trans.log()), getRootForUIDs(), trans.log()))
			log.info("ODDXdsQGetAllXmlRepositoryHandler createHistoryXmlFromXdsQResult (calculateOnlyMd5), exclude SnapShot from history doc to make Md5Check working :"+doc.getId());
		else {
			elem = xmlDoc.getOwnerDocument().createElement("XdsDoc");
			elem.setAttribute("PatId",  	 	(XdsDoc.T_PatId.getXValue(doc).value())+"");
			elem.setAttribute("UUID", 	 		doc.getId().value());
			elem.setAttribute("UniqueID", 		XdsDoc.T_UniqueID.getXValue(doc).value());
			elem.setAttribute("Status", 		XdsDoc.T_Status.getXValue(doc).value());
			if(relation != null)
				elem.setAttribute("Relation", 	relation);
			elem.setAttribute("Description", 	XdsDoc.T_Description.getXValue(doc).value());
			elem.setAttribute("Name", 			XdsDoc.T_Name.getXValue(doc).value());
			elem.setAttribute("MimeType", 		XdsDoc.T_MimeType.getXValue(doc).value());
			elem.setAttribute("ClassCode", 		XdsDoc.T_ClassCode.getXValue(doc).getValue());
			elem.setAttribute("FormatCode", 	XdsDoc.T_FormatCode.getXValue(doc).getValue());
			// A missing creation time is written as the text "null".
			elem.setAttribute("CreationTime", 	(XdsDoc.T_CreationTime.getXValue(doc).value())+"");
			elem.setAttribute("Institution",    ProxyUtil.arrListToString((List)XdsDoc.T_AuthorInstitution.getXValue(doc).value()));
				String objType = XdsDoc.T_ObjectType.getXValue(doc).value();
				// Only this one object type is labelled ODD. Every other type, including null, is
				// written as STABLE.
				if("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(objType))
					elem.setAttribute("ObjectType", "ODD");
				else
					elem.setAttribute("ObjectType", "STABLE");
			xmlDoc.appendChild(elem);
		}
		
		ArrayList<XdsChild<XdsObjBase>> childs = doc.getChilds();
        // Sorts the list returned by getChilds in place.
        Collections.sort(childs, new XdsObjSorter(XdsDoc.T_CreationTime, true));
		for(int i=0;i<childs.size();i++) {
			XdsChild<XdsObjBase> child = childs.get(i);
			addDocsToHistoryXml(elem != null ? elem : xmlDoc, (XdsDoc)child.getXObj(), child.getAssoc().relationTypeToString(), trans, calculateOnlyMd5, log);
		}

	}
}
