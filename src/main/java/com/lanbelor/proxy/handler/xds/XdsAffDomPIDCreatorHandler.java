/*
 * Rewrites the patient identifiers in an XDS register or update request so that they belong to the
 * configured xdsDomain, using a PIX query and, when needed, a PIX feed. handleRq reads the
 * submission set's patient ID from the SOAP body through the transaction cache. If that ID's
 * domain already equals xdsDomain, checkReceivedDomain may verify it in PIX; otherwise switchPatId
 * finds or feeds the domain ID, and switchPatIdsInXdsSubSet writes it into the parsed DOM. The
 * local patient ID that drives lookups comes from the first document's source patient ID, or else
 * from a code mapping of the submission set's source ID. The fields are set only in init and are
 * then only read by the per-transaction methods.
 */
package com.lanbelor.proxy.handler.xds;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.configuration.xds.dataobjects.XdsDomain;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.hl7.util.HL7QueryResult;
import com.melvitro.hl7.util.PdqClient;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * query pix source to check Xds PID
 * 
 *
 */

public class XdsAffDomPIDCreatorHandler extends ProxyRqBaseInjectionHandler
{
	/**
	 * Target domain ID. A received patient ID in this domain is only checked; any other is
	 * replaced by its ID in this domain. It is required, since init reads it with
	 * getCfgValueStrNotNull.
	 */
	private String xdsDomain=null;
	/**
	 * When true, an ID already in xdsDomain must be found in PIX with the same patient ID, and
	 * with the same namespace if useNamespace is set.
	 */
	private boolean checkReceivedXdsPID=false;
	private boolean feedPatientFromCDA=false;
	/**
	 * When true, switchPatId passes xdsDomain to the PIX query and looks up the result under
	 * xdsDomain plus the local namespace. checkReceivedDomain then also requires the namespaces to
	 * match.
	 */
	private boolean useNamespace=false;
	/**
	 * When false, a patient with no xdsDomain ID in PIX fails the request instead of being fed.
	 */
	private boolean allowFeedID=false;
	/**
	 * Selects the local ID instead of the received ID as the key for the PIX query in switchPatId
	 * and for the PDQ query.
	 */
	private boolean useLocalID4PatientIdentification=false;
	
	/**
	 * Name of the HL7 connection used for feeding. Null makes every feed fail; blank or
	 * "UseQueryConnection" reuses the query connection.
	 */
	private String pixFeed=null;
	
	/**
	 * Regular expression matched against whole domain IDs in findSourcePatIDToSwitch. Null or
	 * blank leaves source patient IDs unchanged.
	 */
	private String sourceDomain=null;
	
	/**
	 * Set in init only when pixQueryCfg is configured; otherwise it stays null and each
	 * transaction's service supplies the connection.
	 */
	private SpiritHL7ConnectionCfg pixQConnection=null; 
	/**
	 * Reported in the handleRq log as the query configuration name when the handler-level
	 * connection is used.
	 */
	private String pixQCfg=null;
	/**
	 * Sending application and facility for the PIX and PDQ queries and the ADT feed message; both
	 * default to their own key names.
	 */
	private String hl7SndApp=null;
	private String hl7SndFac=null;
	
	public XdsAffDomPIDCreatorHandler() throws Exception, ClassNotFoundException {}

	/**
	 * Reads the handler settings after the base init. A configured pixQueryCfg name must resolve
	 * in the loaded HL7 connection map, or init throws and lists the available names.
	 */
	@Override
	protected void init(CodeMap handlerCfgMap, int handlerIdx, ArchiveLogMessage log) throws Exception {
		super.init(handlerCfgMap, handlerIdx, log);

		xdsDomain=getCfgValueStrNotNull("xdsDomain");
		checkReceivedXdsPID=getCfgValueBool("checkReceivedXdsPID");
		
		feedPatientFromCDA=getCfgValueBool("feedPatientFromCDA",false);
		allowFeedID=getCfgValueBool("allowFeedID",true);
		
		useNamespace=getCfgValueBool("useNamespace",true);

		pixFeed=getCfgValueStr("pixFeedCfg");
		
		sourceDomain=getCfgValueStr("sourceDomain");
		
		hl7SndApp=getCfgValueStr("hl7SndApp", "hl7SndApp");
		hl7SndFac=getCfgValueStr("hl7SndFac", "hl7SndFac");
		
		useLocalID4PatientIdentification=getCfgValueBool("useLocalID4PatientIdentification", false);
		
		//if a pix Config is set we do not use the query cfg from the service cfg
		String pixQCfg=getCfgValueStr("pixQueryCfg");
		
		// With no handler-level name, the connection is resolved per transaction in handleRq and
		// getPixQConnection.
		if (pixQCfg!=null)
		{
			log.fine("XdsAffDomPIDCreatorHandler use PixQueryCfg from handlerCfg :"+pixQCfg);
			// The connection map holds the connection configurations, so the value is cast; a
			// missing name returns null and is caught on the next line.
			pixQConnection=(SpiritHL7ConnectionCfg) AdapterValuesLoaderFac.getMapHl7Connections(true).get(pixQCfg);
			if (pixQConnection==null)
				throw new Exception("XdsAffDomPIDCreatorHandler PixQueryCfg from handlerCfg not found :"+pixQCfg+"\n available CFGs: "+ AdapterValuesLoaderFac.getMapHl7Connections(true));
		}
		else
		{
			//will be set per transaction
		}
		
		log.addInfo("XdsAffDomPIDCreatorHandler init - xdsDomain '"+xdsDomain+"'"
		+", useNamespace '"+useNamespace+"'"
		+", checkReceivedXdsPID '"+checkReceivedXdsPID+"'"
		+", pixFeed '"+pixFeed+"'"
		);
	}
	
	/**
	 * Returns false on every path that does not throw, both when skipped and after processing; all
	 * failures surface as exceptions.
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans,ProxyService service) throws Exception
	{
		ArchiveLogMessage log=trans.log();

		log.addFine("XdsAffDomPIDCreatorHandler start for action :"+trans.getAction().getRqAction());
		
		// This is a substring test, so any action containing "Register" or "UpdateDocumentSet" is
		// processed and every other action is skipped.
		if (!(trans.getAction().getRqAction().indexOf("Register")!=-1 || trans.getAction().getRqAction().indexOf("UpdateDocumentSet")!=-1))
		{
			log.addFine("XdsAffDomPIDCreatorHandler, NO register or update transaction :"+trans.getAction().getRqAction()+", skip XdsAffDomPIDCreatorHandler");
			return false;
		}

		// When pixQueryCfg is not set, the connection comes from the service of each transaction.
		String pixQCfg=this.pixQCfg;
		SpiritHL7ConnectionCfg pixQConnection=this.pixQConnection;
		// The handler-level connection wins; the service's connection is used only when none was
		// configured in init.
		if (pixQConnection==null)
		{
			pixQCfg=trans.getService().getPixQCfg();
			pixQConnection=trans.getService().getPixQConnection();
		}
		if (pixQConnection==null)
			throw new Exception("XdsAffDomPIDCreatorHandler NO PixQuery configured");
		
		log.addInfo("XdsAffDomPIDCreatorHandler - xdsDomain '"+xdsDomain+"'"
				+", useNamespace '"+useNamespace+"'"
				+", checkReceivedXdsPID '"+checkReceivedXdsPID
				+", allowFeedID :"+allowFeedID+"'"
				+", pixQCfg '"+pixQCfg+"'"
				+", pixFeed '"+pixFeed+"'");

			// This timer is stopped only if parsing and ID extraction succeed; an exception leaves
			// it running.
			TransactionTimer tm=trans.log().addOrCreateTransactionTimer("parseXdsData");
			
			// The parser comes from the transaction cache, so the DOM edits made later act on the
			// same parsed body the transaction holds.
			XdsQRspSubRqParser parser=TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(),trans);
			
			parser.logParserTreeFineOrFinest(log);
	
			XdsSubSets subs=parser.getSubsets();
			if (subs==null || subs.size()<1)
				throw new Exception("XdsAffDomPIDCreatorHandler NO XdsSubSet found");
			
			// Only the first submission set is examined; its patient ID decides the path for the
			// whole request.
			XdsSubSet subset=subs.get(0);
	
			XdsValueString  receivedXdsPatId=XdsSubSet.T_PatId.getXValue(subset);
			if (receivedXdsPatId.value()==null)
				 throw new Exception("XdsAffDomPIDCreatorHandler PatID is null in XdsSubSet");
			else
				log.addInfo("XdsAffDomPIDCreatorHandler - XdsSubSet.patID '"+receivedXdsPatId.value()+"'");

			// The received XDS patient ID string is parsed into ID, domain and namespace parts,
			// and the domain is compared below.
			Hl7PatId xdsPatId=Hl7PatId.createHl7PatIdFromXdsPatID(receivedXdsPatId.value());
			
			tm.stopTimer();
			
			// This is exact string equality of domain IDs. For example, with xdsDomain "D", a
			// received ID in domain "D" goes to checking, and any other domain goes to switching.
			if (xdsPatId.getDomainId().equals(xdsDomain))
				checkReceivedDomain(trans, xdsPatId, parser);
			else
	    	{
				// After the DOM is rewritten, the cached parser is dropped so a later lookup
				// re-parses the body and sees the new IDs instead of stale parsed values.
				switchPatId(trans, xdsPatId, parser);
				
				//clear parser to update after received xdsPatID!!!!
				TransactionCache.clearXdsMParserQRspSubRq(trans);
	    	}
			
			return false;
	}

	/**
	 * Uses the same precedence as handleRq: the handler-level connection first, then the
	 * transaction service's.
	 */
	private SpiritHL7ConnectionCfg getPixQConnection(ProxyTransaction trans)
	{
		return pixQConnection!=null?pixQConnection:trans.getService().getPixQConnection();
	}

	/**
	 * Finds this patient's xdsDomain ID in PIX; if none is found, feeds the patient (from a CDA or
	 * PDQ) to get one, then rewrites the request. The transaction timer is swapped for this step
	 * and restored in finally.
	 */
	private void switchPatId(ProxyTransaction trans, Hl7PatId xdsPatId, XdsQRspSubRqParser parser) throws Exception
	{
		ArchiveLogMessage log=trans.log();
		// The current timer is saved so that the finally block can restore it even when a query or
		// feed throws.
		TransactionTimer tmOrg=log.getTransactionTimer();
		TransactionTimer tm=log.addOrCreateTransactionTimer("switchPatId");
		log.setTransactionTimer(tm);
		SpiritHL7ConnectionCfg pixQConnection=getPixQConnection(trans);
		
		try
		{
			// The local ID is resolved first because its domain and namespace shape both the PIX
			// query and the key looked up in its result.
			Hl7PatId localPatID=getLocalPatID(parser,trans);
			Hl7AdapterUtil adapterUtil=new Hl7AdapterUtil(trans.log());
			
			//query pix
			HashMap<String,Hl7PatId> mapIds=queryPix(trans, useLocalID4PatientIdentification?localPatID:xdsPatId, pixQConnection, localPatID.getDomainId(), useNamespace?xdsDomain:null);
			//check result
			Hl7PatId newXdsPatId=mapIds.get(xdsDomain+(useNamespace?localPatID.getNameSpace():"")) ;
			// The PIX result map is keyed by domain ID, with the local namespace appended when
			// useNamespace is set; for example, xdsDomain "D" with namespace "N" looks up key
			// "DN".
			if (newXdsPatId!=null)
			{
				log.info("XdsAffDomPIDCreatorHandler switchPatId - found newXdsPatId '"+newXdsPatId.toShortString()+"' in PIX for received '"+xdsPatId.toShortString()+"' - start to switch IDs ");
				
				switchPatIdsInXdsSubSet(trans,xdsPatId,newXdsPatId, parser,localPatID,mapIds);
			}
			else
			{
				log.info("XdsAffDomPIDCreatorHandler switchPatId - found NO XdsPatId in PIX for received '"+xdsPatId.toShortString()+"' - feed new one, mapIdsFromPIXQ.size :"+mapIds.size());
				
				// Feeding is the only way to get a missing ID, so with feeding disabled the
				// request fails here.
				if (allowFeedID==false)
					throw new Exception("XdsAffDomPIDCreatorHandler switchPatId - found NO XdsPatId in PIX for received ID and allowFeedID == FALSE");
				
				//feed local patient to xds domain
				PixPatientDto pixPat=null;
				
				boolean isInsert=false;
				// An empty map means PIX knows the patient under no domain at all. Only then is
				// the CDA tried and isInsert set; a non-empty map falls through to PDQ with
				// isInsert false.
				if (mapIds.size()==0)
				{
					if (feedPatientFromCDA)
					{
						isInsert=true;
						log.info("XdsAffDomPIDCreatorHandler switchPatId - patient not found in PIX but feedPatientFromCDA is true - try to extract patient from CDA");
						
						Document cda=XdsUtil.getCdaAttachIfExisting(trans.getRqMessage());
						if (cda!=null)
						{
							pixPat=XdsUtil.extractRecordTargetFromCda(cda.getDocumentElement(), true, log);
						}
						else
							throw new Exception("XdsAffDomPIDCreatorHandler received XdsSubmissionPID '"+xdsPatId.toShortString()+"' NOT found in PIX - feedPatientFromCDA is TRUE but NO CDA found - unable to add AffDomPID");
					}
					else
						throw new Exception("XdsAffDomPIDCreatorHandler received XdsSubmissionPID '"+xdsPatId.toShortString()+"' NOT found in PIX - unable to add AffDomPID");
				}
							
				SpiritHL7ConnectionCfg pixFeedConnection=null;
				// A null pixFeed always throws here, even when a CDA patient was already
				// extracted.
				if (pixFeed==null)
				{
					throw new Exception("XdsAffDomPIDCreatorHandler PixFeedCfg from handlerCfg is NULL");
				}
				else
				{
					// Blank or "UseQueryConnection" (after trimming) reuses the query connection;
					// any other value is looked up as a connection name and may come back null.
					if (!pixFeed.trim().equals("") && !pixFeed.trim().equals("UseQueryConnection"))
						pixFeedConnection=(SpiritHL7ConnectionCfg) AdapterValuesLoaderFac.getMapHl7Connections(true).get(pixFeed);
					else
					{
						log.info("XdsAffDomPIDCreatorHandler switchPatId - found '"+pixFeed+"' PixFeed connection - use PIX Query also as Feed connection");
						pixFeedConnection=pixQConnection;
					}
				}
				// Catches a pixFeed name that did not resolve in the connection map.
				if (pixFeedConnection==null)
					throw new Exception("XdsAffDomPIDCreatorHandler PixFeedCfg from handlerCfg not found :"+pixFeed+"\n available CFGs: "+ AdapterValuesLoaderFac.getMapHl7Connections(true));
				
				
				// PDQ supplies the patient whenever the CDA path did not run or returned nothing.
				if (pixPat==null)
					pixPat=getPatFromPDQ(trans, localPatID,xdsPatId);
				
				TransactionTimer createADTMs=log.addOrCreateTransactionTimer("buildAdtMsg");
					// The receiving facility and application come from the query connection, even
					// when the feed uses a different connection.
					Message msg=AdtMsgBuilder.buildMsg(pixPat,isInsert,hl7SndApp,hl7SndFac, pixQConnection.getRecFac(),pixQConnection.getAppName());
				createADTMs.stopTimer();
				
				TransactionTimer feedXdsId=log.addOrCreateTransactionTimer("feedXdsID");
					//dummy adapter holding the query/feed connections and the target xds domain
					XdsRegistry reg=new XdsRegistry("Reg");
					XdsDomain dom=new XdsDomain("xDomain");
					dom.setXdsDomainUniversalID(xdsDomain);
					dom.setXdsDomainUniversalIDType("ISO");
					reg.setXdsDomainObject(dom);
					SpiritAdapter adapter=new SpiritAdapter("dummyXdsAffDomPIDCreatorHandlerAdapterr",hl7SndApp,hl7SndFac, "",false, pixQConnection, pixFeedConnection, null, new BrineZaConnectionCfg("dummySrc",new XdsSource("dSrc"), new XdsRepository("dRep"), reg), null, 2, null, false, true);
					// The timer swap makes feedXdsId the active timer until stopAndReset restores
					// the previous one.
					TransactionTimerSwap tms=new TransactionTimerSwap(feedXdsId, log);
				
				// Receives the existing PIX map and the received ID along with the ADT message,
				// and returns the patient's ID in the target domain or null.
				newXdsPatId=adapterUtil.feedLocalToPix(msg,adapter,localPatID.getNameSpace(),mapIds,xdsPatId, false,new FQTimeLine(log),"FeedFromXdsAffDomPIDCreatorHandler");
			
				tms.stopAndReset();
					
				if (newXdsPatId==null)
					throw new Exception("NO XdsPatId after feedLocalToPix ?");
				
				//switch ids
				switchPatIdsInXdsSubSet(trans,xdsPatId,newXdsPatId, parser,localPatID,mapIds);
			}
		}
		finally
		{
			// Restores the saved timer whether or not the switch succeeded.
			trans.log().setTransactionTimer(tmOrg);
		}
	}
	
	/**
	 * Writes the new patient ID into the value attribute of the submission set, of each document
	 * and of each folder. When findSourcePatIDToSwitch returns a value, it also replaces each
	 * document's source patient ID text. A missing XML reference throws after the earlier elements
	 * have already been changed.
	 */
	private void switchPatIdsInXdsSubSet(ProxyTransaction trans, Hl7PatId xdsPatId, Hl7PatId newXdsPatId, XdsQRspSubRqParser parser, Hl7PatId localPatID, HashMap<String,Hl7PatId> mapIds) throws Exception
	{
		String receivedXdsPatIdStr=xdsPatId.createXdsPatId();
		String newXdsPatIdStr=newXdsPatId.createXdsPatId();
		// The source ID is chosen before any DOM change, so an exception from it leaves the
		// request untouched.
		String newXdsSrcPatIDStr=findSourcePatIDToSwitch(trans,xdsPatId,newXdsPatId, parser,localPatID,mapIds);
				
		trans.log().info("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsSubSet receivedXdsPatId :"+receivedXdsPatIdStr+", newXdsPatIdStr :"+newXdsPatIdStr+", newXdsSrcPatIDStr :"+newXdsSrcPatIDStr);
		
		TransactionTimer tm=trans.log().addOrCreateTransactionTimer("switchPatIdsInXdsData");
	
		XdsSubSet subSet=parser.getSubsets().get(0);
		
		// The XML reference of the parsed value is the element whose value attribute holds the
		// patient ID; it is edited in place.
		Element n=(Element) XdsSubSet.T_PatId.getXValue(subSet).getXmlRef();
		if (n==null) throw new Exception("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsSubSet '"+subSet.getId()+"'  XdsSubSet.T_PatId XmlRef is NULL");

		trans.log().info("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsSubSet '"+subSet.getId()+"' XdsSubSet.T_PatId OLD :"+n.getAttribute("value")+", NEW :"+newXdsPatIdStr);

		//set the new patId
		n.setAttribute("value", newXdsPatIdStr);

		
		// Every document gets the same new ID, because an XDS submission carries one patient.
		XdsDocs docs=parser.getDocs();
		
		for (int i=0;i<docs.size();i++)
		{	
			XdsDoc doc=docs.get(i);
			
			n=(Element) XdsDoc.T_PatId.getXValue(doc).getXmlRef();
			if (n==null) throw new Exception("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsDoc '"+doc.getId()+"'  XdsDoc.T_PatId XmlRef is NULL");

			trans.log().info("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsDoc '"+doc.getId()+"' XdsDoc.T_PatId OLD :"+n.getAttribute("value")+", NEW :"+newXdsPatIdStr);

			//set the new patId
			n.setAttribute("value", newXdsPatIdStr);

			// Null means the source patient IDs are kept, either because of the sourceDomain rule
			// or because no filter is configured.
			if (newXdsSrcPatIDStr!=null)
			{
				// setTextContent replaces all child content of the node with the new source ID
				// string.
				Node slot=(Node) XdsDoc.T_SourcePatientId.getXValue(doc).getXmlRef();
				if (slot==null) throw new Exception("XdsAffDomPIDCreatorHandler - switchSourcePatIdsInXdsDoc '"+doc.getId()+"'  XdsDoc.T_SourcePatientId XmlRef is NULL");
				
				trans.log().info("XdsAffDomPIDCreatorHandler - switchSourcePatIdsInXdsDoc '"+doc.getId()+"' XdsDoc.T_SourcePatientId OLD :"+slot.getTextContent()+", NEW :"+newXdsSrcPatIDStr);
				
				slot.setTextContent(newXdsSrcPatIDStr);
			}
		}
		
		// Folders carry only the patient ID; no source patient ID is changed for them.
		XdsFolders folders=parser.getFolders();
		
		for (int i=0;i<folders.size();i++)
		{	
			XdsFolder folder=folders.get(i);
			
			n=(Element) XdsFolder.T_PatID.getXValue(folder).getXmlRef();
			if (n==null) throw new Exception("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsFolder '"+folder.getId()+"'  XdsFolder.T_PatID XmlRef is NULL");
			
			trans.log().info("XdsAffDomPIDCreatorHandler - switchPatIdsInXdsFolder '"+folder.getId()+"' XdsFolder.T_PatID OLD :"+n.getAttribute("value")+", NEW :"+newXdsPatIdStr);
			
			//set the new patId
			n.setAttribute("value", newXdsPatIdStr);
		}
			
		tm.stopTimer();
	}

	/**
	 * finds the source patient id whose domain matches the sourceDomain filter;
	 * returns null if the source id is to be kept
	 */
	private String findSourcePatIDToSwitch(ProxyTransaction trans,Hl7PatId xdsPatId, Hl7PatId newXdsPatId, XdsQRspSubRqParser parser, Hl7PatId localPatID, HashMap<String,Hl7PatId> mapIds) throws Exception
	{
		// Checks in a fixed priority order: local domain (keep), new ID, received ID, then PIX
		// results. The +"" turns a null domain into the text "null" before String.matches, which
		// must match the whole string.
		if (sourceDomain!=null && sourceDomain.trim().length()>0)
		{
			// When the local ID is already in the filtered domain, the existing source patient ID
			// stays as it is.
			if ((localPatID.getDomainId()+"").matches(sourceDomain))
			{
				trans.log().fine("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch - sourceDomain filter :"+sourceDomain+" is MATCHING localPatID domain - DO NOT CHANGE");
				
				return null;
			}
			else if ((newXdsPatId.getDomainId()+"").matches(sourceDomain))
			{
				trans.log().fine("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch - sourceDomain filter :"+sourceDomain+" is MATCHING newXdsPatId - CAHNGE SRCID to DOMAIN :"+newXdsPatId.getDomainId());
				
				return newXdsPatId.createXdsSourcePatId();
			}
			else if ((xdsPatId.getDomainId()+"").matches(sourceDomain))
			{
				trans.log().fine("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch - sourceDomain filter :"+sourceDomain+" is MATCHING oldXdsPatId - CAHNGE SRCID to DOMAIN :"+xdsPatId.getDomainId());
				
				return xdsPatId.createXdsSourcePatId();
			}
			else
			{
				// HashMap iteration order is unspecified, so if several PIX entries match, which
				// one is chosen is not defined.
				Iterator<String> it=mapIds.keySet().iterator();
				
				while (it.hasNext())
				{
					Hl7PatId id=mapIds.get(it.next());
					if ((id.getDomainId()+"").matches(sourceDomain))
					{
						trans.log().fine("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch - sourceDomain filter :"+sourceDomain+" is MATCHING PIXqueryResult - CAHNGE SRCID to DOMAIN :"+id.getDomainId());
						
						return id.createXdsSourcePatId();
					}
				}
				
				// With a filter set and no domain matching, the request fails rather than keeping
				// the old source ID.
				throw new Exception("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch NO new SOURCE PAT ID FOUND for searchDomain :"+sourceDomain);
			}
		}
		else
		{
			trans.log().fine("XdsAffDomPIDCreatorHandler - findSourcePatIDToSwitch - sourceDomain is NULL - do not switch sourceID");
		}
		
		return null;
	}

	/**
	 * Builds a query DTO with one identifier (ID and domain) and sends it as a PDQ over the PIX
	 * query connection. Exactly one patient must come back, and that patient is returned for the
	 * ADT feed.
	 */
	private PixPatientDto getPatFromPDQ(ProxyTransaction trans,Hl7PatId localPatId,Hl7PatId xdsPatId) throws Exception
	{
		ArchiveLogMessage log=trans.log();
		
		// Uses the same key choice as the PIX query in switchPatId, so both lookups use the same
		// identity.
		Hl7PatId usedQueryID=useLocalID4PatientIdentification?localPatId:xdsPatId;
		SpiritHL7ConnectionCfg pixQConnection=getPixQConnection(trans);
		
		PixPatientDto patDto=new PixPatientDto();
			PixDto pix=new PixDto();
			pix.setPatientID(usedQueryID.getPatId());
			patDto.addPix(pix);
			
			IdentityDomainDto ident=new IdentityDomainDto();
			ident.setAuthUniversalID(usedQueryID.getDomainId());
			pix.setIdentityDom(ident);
	
		log.addInfo("XdsAffDomPIDCreatorHandler do PDQ with :"+usedQueryID.getPatId()+" / "+usedQueryID.getDomainId()+ " using PDQ_ALGORITHM_QARA");	

		TransactionTimer pdqTimer=log.addOrCreateTransactionTimer("doPDQ");
		
		Connection c=PdqClient.getConnection(pixQConnection.getHl7Device(), pixQConnection.getHl7Conn(), log,false);
		
		// Passes an empty array of identity domains together with the configured sending
		// application and facility.
		HL7QueryResult result=PdqClient.query(c, hl7SndApp, hl7SndFac,patDto,new IdentityDomainDto[]{},PDQuery.PDQ_ALGORITHM_QARA);
		
		pdqTimer.stopTimer();
		
		int resLen=0;
		// A null result array is treated as zero hits, which then fails the single-hit check.
		if (result.getDtos()!=null)
			resLen=result.getDtos().length;
		
		
		log.addFine("XdsAffDomPIDCreatorHandler PDQ.result.len :"+resLen);
		
		// Zero or several hits both throw after dumping every returned DTO to the error log.
		if (resLen==1)
		{		
			if (log.shouldLog(Level.FINEST))
				log.addFinest("XdsAffDomPIDCreatorHandler DtoFromPDQ :"+((PixPatientDto) (Object) result.getDtos()[0]).toStringDto(true,true));
		}
		else
		{
			log.addError("XdsAffDomPIDCreatorHandler Not one pat received from PDQ !!!!!! dump Dtos : >"+resLen);
			for (int i=0;i<resLen;i++)
				log.addError(result.getDtos()[i].toString());
			throw new Exception("XdsAffDomPIDCreatorHandler Not one pat received from PDQ ");
		}

		if (log.shouldLog(Level.FINEST))
			log.addFinest("DtoFromPDQ :"+((PixPatientDto) (Object) result.getDtos()[0]).toStringDto(true,true));

		// The result array's element type is cast through Object to the patient DTO.
		return (PixPatientDto) (Object) result.getDtos()[0];
	}

	/**
	 * we got the xds domain we want -> check the received patID in the xds domain!
	 * @throws Exception 
	 * 
	 */
	private void checkReceivedDomain(ProxyTransaction trans,Hl7PatId xdsPatId,XdsQRspSubRqParser parser) throws Exception
	{
		ArchiveLogMessage log=trans.log();
		TransactionTimer tmOrg=log.getTransactionTimer();
		TransactionTimer tm=log.addOrCreateTransactionTimer("checkReceivedDomain");
		log.setTransactionTimer(tm);
		SpiritHL7ConnectionCfg pixQConnection=getPixQConnection(trans);
		
		try
		{
			// With checking off, the received ID is accepted unchanged.
			if (checkReceivedXdsPID==true)
			{
				log.addInfo("XdsAffDomPIDCreatorHandler - checkReceivedDomain - XdsSubSet.patID '"+xdsPatId.toShortString()+"' domain is matching cfq xdsDomain:"+xdsDomain+", checkReceivedXdsPID == true - start check XdsPID in PIX");
				
				Hl7PatId localPatID=getLocalPatID(parser,trans);
				
				// Unlike switchPatId, this passes no domain filter, and the local ID is resolved
				// here only for the namespace comparison.
				HashMap<String,Hl7PatId> mapIds=queryPix(trans, xdsPatId,pixQConnection, localPatID.getDomainId(), null);				
				
				// The lookup key is the bare domain ID, without any namespace appended.
				Hl7PatId pid=mapIds.get(xdsPatId.getDomainId());
				
				if (log.shouldLogFine())
					log.addFine("XdsAffDomPIDCreatorHandler - checkReceivedDomain - xdsPid from query :"+pid);
				
				if (pid==null)
					throw new Exception("XdsAffDomPIDCreatorHandler - checkReceivedDomain - received XdsPatID '"+xdsPatId+"' from XdsSubSet not found in PIX ");
				
				// The ID string returned by PIX for this domain must equal the received one
				// exactly.
				if (pid.getPatId().equals(xdsPatId.getPatId())==false)
					throw new Exception("XdsAffDomPIDCreatorHandler - checkReceivedDomain - xdsPID mismatch - received XdsPatID '"+xdsPatId.getPatId()+"' from XdsSubSet does not match the one returned by the pixQuery :"+pid.getPatId());	
				
				if (useNamespace)
				{
					// A blank local namespace fails the check, as well as a null one.
					if (localPatID.getNameSpace()==null || localPatID.getNameSpace().trim().length()==0)
						throw new Exception("XdsAffDomPIDCreatorHandler - checkReceivedDomain - localPatID NS from cfg is null '"+localPatID+"'");
					
					if (localPatID.getNameSpace().equals(pid.getNameSpace())==false)
						throw new Exception("XdsAffDomPIDCreatorHandler - checkReceivedDomain - namespace mismatch, received XdsPatID '"+xdsPatId+"' has the wrong namespace\n"+" XdsPid in PIX :"+pid+"\n localPatID cfg :"+localPatID);
				}
				
				//pid in pix, namespace here!!
				
				log.addInfo("XdsAffDomPIDCreatorHandler - checkReceivedDomain - patID '"+xdsDomain+"' is valid, checkedReceivedXdsPID :"+checkReceivedXdsPID+", checkedUseNamespace :"+useNamespace);
			}
			else
				log.addInfo("XdsAffDomPIDCreatorHandler - checkReceivedDomain - XdsSubSet.patID '"+xdsPatId.toShortString()+"' domain is matching cfq xdsDomain:"+xdsDomain+", checkReceivedXdsPID == false - do nothing");
		}
		finally
		{
			// Restores the timer that was active before this check.
			trans.log().setTransactionTimer(tmOrg);
		}
	}
	
	/**
	 * Prefers the first document's source patient ID and looks up its namespace in the ID domain
	 * mapping. With no documents or no source ID, it falls back to mapping the submission set's
	 * source ID, which yields a domain without a patient ID. The timer is stopped in finally.
	 */
	private Hl7PatId getLocalPatID(XdsQRspSubRqParser parser,ProxyTransaction trans) throws Exception
	{
		TransactionTimer tm=trans.log().addOrCreateTransactionTimer("getLocalPatID");
		try
		{
			XdsDocs docs=parser.getDocs();
			
			// Only the first document is consulted; the other documents' source IDs are not
			// compared with it.
			if (docs==null || docs.size()<=0 || XdsDoc.T_SourcePatientId.getXValue(docs.get(0)).value()==null)
			{
				trans.log().fine("XdsAffDomPIDCreatorHandler found NO local patID in sourcePatientID tag of XdsDoc, try to map from institution");
				
				// The source ID of the first submission set is the only remaining hint to the
				// local domain.
				return getLocalDomWithXdsSrc(trans.log(), XdsSubSet.T_SourceID.getXValue(parser.getSubsets().get(0)).value());
			}
			else
			{
				trans.log().fine("XdsAffDomPIDCreatorHandler found local patID '"+XdsDoc.T_SourcePatientId.getXValue(docs.get(0)).value()+"' in sourcePatientID tag of XdsDoc");
				
				// The source patient ID uses the same string format as an XDS patient ID, so the
				// same parser splits it.
				Hl7PatId patID=Hl7PatId.createHl7PatIdFromXdsPatID(XdsDoc.T_SourcePatientId.getXValue(docs.get(0)).value());
				
				// check / use namespace!!!
				CodeItem ci=GlobalCodeMapper.getCodeMapper().getIDDomain(patID.getDomainId());
				// The domain must be mapped. A null classification is allowed only when
				// useNamespace is off, and then it leaves the namespace null.
				if (ci==null)
					throw new Exception("XdsAffDomPIDCreatorHandler.getLocalPatID IDDomain mapping not found >"+patID.getDomainId());
				else if (useNamespace && ci.getClassification()==null)
					throw new Exception("XdsAffDomPIDCreatorHandler.getLocalPatID useNamespace == true but NS of local domain == null in cfg >"+ci);
				
				patID.setNameSpace(ci.getClassification());
				
				return patID;
			}
		}
		finally
		{
			tm.stopTimer();
		}
	}

	/**
	 * Runs the PIX query through Hl7AdapterUtil under its own timer. It passes checkXdsDomIdCfg as
	 * given, which callers set to xdsDomain or null.
	 */
	private HashMap<String,Hl7PatId> queryPix(ProxyTransaction trans,Hl7PatId queryPid, SpiritHL7ConnectionCfg pixQCfg, String localDomain, String checkXdsDomIdCfg) throws Exception
	{
		// Makes the named timer the active one until stopAndReset restores the previous one.
		TransactionTimerSwap tm=new TransactionTimerSwap("PIDCrea.queryPix", trans.log());
		
		Hl7AdapterUtil adapterUtil=new Hl7AdapterUtil(trans.log());
		HashMap<String,Hl7PatId> m=adapterUtil.queryPix(new PixQID(queryPid), pixQCfg, checkXdsDomIdCfg,hl7SndApp,hl7SndFac);
		
		tm.stopAndReset();
		
		return m;
	}

	/**
	 * try to get the local domain (without patient id) from xdsSrc
	 * 
	 * @param log
	 * @param xdsSrc
	 * @return
	 * @throws Exception
	 */
	private Hl7PatId getLocalDomWithXdsSrc(ArchiveLogMessage log,String xdsSrc) throws Exception
	{
		log.addWarn("XdsAffDomPIDCreatorHandler.getLocalDomain... DocItems empty ... try to get localPatID from xdsSrc ..");
		// With neither documents nor a source ID, the local domain cannot be found and the request
		// fails.
		if (xdsSrc==null || xdsSrc.trim().length()==0)
			throw new Exception("XdsAffDomPIDCreatorHandler.getLocalDomain LocalPatID not found in DocItems and xdsSrc == null !!");
		else
		{
			log.addInfo("XdsAffDomPIDCreatorHandler.getLocalDomain for xdsSrc :"+xdsSrc);
			
			// Direct route: the source ID is itself mapped as an ID domain.
			CodeItem itemIDDomain = GlobalCodeMapper.getCodeMapper().getIDDomain(xdsSrc);
			
			if (itemIDDomain==null || itemIDDomain.getClassification()==null)
			{
				log.addInfo("XdsAffDomPIDCreatorHandler.getLocalDomain NO IDDomain CodeItem with xdsSrc > '"+xdsSrc+"' found !!");
				log.addInfo("XdsAffDomPIDCreatorHandler.getLocalDomain try to get Domain CodeItem with xdsSrc > '"+xdsSrc+"' from facility mapping");
				
				// Indirect route: the source ID is treated as a facility, and the mapped item's
				// display is looked up again as an ID domain; for example, source S gives display
				// F, then getIDDomain(F) is used.
				CodeItem itemDomain = GlobalCodeMapper.getCodeMapper().getDomainIDForFacility(xdsSrc);
				if (itemDomain==null || itemDomain.getDisplay()==null)
					throw new Exception("XdsAffDomPIDCreatorHandler.getLocalDomain  Domain CodeItem with xdsSrc > '"+xdsSrc+"' from facility mapping is NULL !!");
				
				itemIDDomain = GlobalCodeMapper.getCodeMapper().getIDDomain(itemDomain.getDisplay());
				if (itemIDDomain==null || itemIDDomain.getClassification()==null)
					throw new Exception("XdsAffDomPIDCreatorHandler.getLocalDomain  IDDomain codeItem from mapped facility domain "+itemDomain.getDisplay()+" == null ");
			}
			else
			{
				log.addInfo("XdsAffDomPIDCreatorHandler.getLocalDomain found IDDomain CodeItem with xdsSrc >"+xdsSrc);
			}

			// The patient ID is null. The domain is the mapped code with type ISO, and the
			// namespace is the mapping's classification.
			return new Hl7PatId(null, itemIDDomain.getCode(), "ISO", itemIDDomain.getClassification(), 0, null);	
		}
	}


}
