/*
 * Builds one merged CDA document for a patient on demand. init turns the configuration into a
 * class-code filter, a status list and an optional response filter. retrieveDataForODDEntry
 * queries the registry for the patient's documents and passes the parsed result to
 * createCdaFromXdsQResult, which retrieves each document that is neither the entry's own nor a
 * snapshot, merges them and records an MD5 of the merge. The parsed query result is kept on the
 * entry only when it came from the ODD query handler's own registry, so locateLastODDSnapShot can
 * reuse it instead of querying again; the remaining lifecycle methods delegate to the base class.
 */
package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.handler.odd.rep.base.LastSnapShot;
import com.lanbelor.proxy.handler.odd.rep.base.ODDRepositoryHandlerBase;
import com.lanbelor.proxy.handler.xds.XdsQueryRspFilterHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ODDXdsCdaRepositoryHandler extends ODDRepositoryHandlerBase<ODDGetAllSnapShotEntry> 
{
	
	private String getAllQueryUrl = null;
	/**
	 * Class codes from the classCodes setting, combined with "or", so a document matching any one
	 * of them is returned by the query.
	 */
	private CodeQueryParameter classCodeQueryParameter = null;
	private String[] docStatus = null;
	/**
	 * Stays null when rspFilterConfig is not configured, and retrieveDataForODDEntry then skips
	 * response filtering.
	 */
	private CodeMap queryRspFilter = null;
	
	public ODDXdsCdaRepositoryHandler() throws Exception, ClassNotFoundException 
	{
		super();
	}
	
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
	{
		super.init(handlerCfgMap, index, log);
		getAllQueryUrl = getCfgValueStr("getAllQueryUrl");
		// isUseGetAll() is later passed to queryForDocsWithPatID in retrieveDataForODDEntry, so
		// this setting decides which query form is used there.
		setUseGetAll(false);
		// The comma list is split without trimming, so "a, b" yields "a" and " b"; a missing
		// setting is not allowed here.
		docStatus = getCfgValueStrNotNull("docStatus").split(",");
		
		String strClassCodes = getCfgValueStrNotNull("classCodes");
		String[] strClassCodeArray = strClassCodes.split(",");
		ArrayList<CodeSchema> list = new ArrayList<CodeSchema>();

		for (int i = 0; i < strClassCodeArray.length; i++)
		{
			// ALL_CDA expands into one class code per formatCode mapping classified IS_CDA, e.g.
			// "ALL_CDA,X" gives those codes followed by X; duplicates are not removed.
			if (strClassCodeArray[i].equals("ALL_CDA")) //CDA Merge
			{
				log.addFine("ODDXdsCdaRepositoryHandler - add ALL_CDA AS ClassCodeFilter ");
				CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("formatCode");
				Iterator<String> it = cm.keySet().iterator();
				while(it.hasNext())
				{
					CodeItem ci = (CodeItem) cm.get(it.next());
					if (ci.getClassification().equals("IS_CDA"))	
					{
						log.addFine("ODDXdsCdaRepositoryHandler - classCode IS_CDA - add ClassCodeFilter :"+strClassCodeArray[i]);
						list.add(XdsUtil.getClassCode(ci.getCode()));
					}
				}
			}
			else
			{
				log.addFine("ODDXdsCdaRepositoryHandler - add ClassCodeFilter :"+strClassCodeArray[i]);
				list.add(XdsUtil.getClassCode(strClassCodeArray[i]));
			}
		}
		
		CodeSchema[] classCodes = (CodeSchema[]) list.toArray(new CodeSchema[list.size()]);
		classCodeQueryParameter = new CodeQueryParameter(classCodes,
															"or");
		// getCfgValueStr is read twice, once to test for null and once to load the code map.
		if (getCfgValueStr("rspFilterConfig")!=null)
			queryRspFilter = getCodeMap(getCfgValueStr("rspFilterConfig"),true);
	}
	
	protected ODDGetAllSnapShotEntry preCreateODDEntry(ProxyTransaction trans) throws Exception
	{
		return super.preCreateODDEntryBase(trans,new ODDGetAllSnapShotEntry());
	}

	protected boolean isMyODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		return super.isMyODDEntryBase(trans, oddEntryBase);
	}

	protected ODDGetAllSnapShotEntry locatePatIdForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		trans.log().info("ODDXdsCdaRepositoryHandler locatePatIdForODDEntry getAllQueryUrl :"+getAllQueryUrl);
		// getAllQueryUrl may be null if the setting is absent; it is handed to the base class
		// unchanged.
		return super.locatePatIdForODDEntryBase(trans, oddEntryBase,getAllQueryUrl);
	}

	protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans,ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		String xdsRegUrl = getXdsRegUrlForODDDoc(trans.log());
		trans.log().addInfo("ODDXdsCdaRepositoryHandler retrieveDataForODDEntry "+oddEntryBase+"\n\t\t\t\t "+
							"go on with queryForDocsWithPatID to XdsReg '"+xdsRegUrl+"', useGetAll :"+isUseGetAll());
		// Unlike the query in locateLastODDSnapShot, this one applies the configured class codes
		// and document statuses.
		SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, xdsRegUrl, isUseGetAll(),classCodeQueryParameter,docStatus);
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("parseQueryRsp");
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
		// The response is pre-parsed before the optional filter runs, so the filter works on
		// parsed objects.
		parser.preParseQueryOrRegister(trans.log());
		if (queryRspFilter!=null)
		{
			trans.log().info("ODDXdsCdaRepositoryHandler retrieveDataForODDEntry found queryRspFitler - start filtering query result ..");
			new XdsQueryRspFilterHandler().handleCmFilter(queryRspFilter, parser,trans.log()); 
		}
		// The parser is cached only when the registry matches the query handler's registry;
		// otherwise it stays null and locateLastODDSnapShot runs its own query.
		if (xdsRegUrl.equals(getOddQueryHandlerRef().getXdsRegistryUrl()))
			oddEntryBase.setGetAllResultParser(parser);
		tm.stopTimer();
		trans.log().info("ODDXdsCdaRepositoryHandler queryForDocsWithPatID result :"+parser.toString(new XdsObjToStringCfg(false, false, true)));
		
		//CREATE MERGED XML
		tm = trans.log().addOrCreateTransactionTimer("createHistoryXmlFromXdsQResult");
		// Timers created during the merge are attached to createHistoryXmlFromXdsQResult by
		// swapping the current timer; the finally block restores the original even if the merge
		// throws.
		TransactionTimer tmOrg = trans.log().getTransactionTimer();
		trans.log().setTransactionTimer(tm);
		try 
		{
			// The MD5 stored on the entry is computed inside createCdaFromXdsQResult, before
			// setEffectiveTime and setId run, so those stamps are not part of it.
			CdaMerge objCdaMerge = createCdaFromXdsQResult(trans, parser, oddEntryBase);
			Document doc = objCdaMerge.getMergedDocument();
			//set effective time to current date/time
			objCdaMerge.setEffectiveTime();
			//set unique id for history
			objCdaMerge.setId();
			//set merged document as DocumentEntry
			oddEntryBase.setBinaryDoc(ProxyUtil.xmlToByteA(doc));
			// Reached only on success; on an exception this timer is left running.
			tm.stopTimer();
		}
		finally
		{
			trans.log().setTransactionTimer(tmOrg);
		}
		return oddEntryBase;
	}
	
	protected void locateLastODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		// Null means retrieveDataForODDEntry queried a registry other than the ODD one, so the ODD
		// registry must be queried here.
		if (oddEntryBase.getGetAllResultParser()==null) //SnapShot in different XDSREG
		{	
			trans.log().addInfo("ODDXdsCdaRepositoryHandler locateLastODDSnapShot, oddEntryBase.getGetAllResultParser == NULL (OddRegURL != GetAllRegUrl), queryForDocsWithPatID");
			// This query passes false for get-all and no class-code or status filter, and no
			// response filter is applied afterwards.
			SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, getXdsRegUrlForODDDoc(trans.log()), false);
			XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
			parser.preParseQueryOrRegister(trans.log());
			oddEntryBase.setGetAllResultParser(parser);
		}
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("searchLastStableSnapShotFromQResult");
		LastSnapShot lastSnapShot = ODDUtil.getLastSnapShot(oddEntryBase.getGetAllResultParser(),
                                                            getSnapShotMD5EventCodeSchema(), 
                                                            getSnapShotXdsRepUID(trans.log()), 
                                                            getRootForUIDs(), 
                                                            trans.log());
		// When no snapshot is found the entry keeps no last snapshot, and retrieveLastODDSnapShot
		// then only logs.
		if (lastSnapShot!=null)
			oddEntryBase.setLastSnapShot(lastSnapShot);
		tm.stopTimer();
	}

	protected void retrieveLastODDSnapShot(ProxyTransaction trans,ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		if ((oddEntryBase.getLastSnapShot()!=null))
		{
			if (trans.log().shouldLogFinest())	
				trans.log().finest("ODDXdsCdaRepositoryHandler start retrieveDataForODDEntry :"+oddEntryBase.getLastSnapShot());
			super.retrieveLastSnapShot(trans, oddEntryBase);
		}
		else
			trans.log().finest("ODDXdsCdaRepositoryHandler retrieveDataForODDEntry LastSnapShot == NULL");
	}
	
	protected boolean isODDSnapShotNeeded(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		return super.isODDSnapShotNeededBase(trans, oddEntryBase);
	}

	protected void submitODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		super.submitODDSnapShotBase(trans, oddEntryBase);
	}

	protected void setODDRsp(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		super.setODDRspBase(trans, oddEntryBase);
	}
	
	
	
	/**
	 * Any document that cannot be retrieved aborts the whole merge with an exception, so a partial
	 * merge is never returned.
	 */
	protected CdaMerge createCdaFromXdsQResult(ProxyTransaction trans, XdsQRspSubRqParser parser, ODDGetAllSnapShotEntry entry) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		XdsDocs docs = parser.getRootDocs(log);
		ArrayList<Document> objDocumentList = new ArrayList<Document>();
		for (int i = 0; i < docs.size(); i++)
		{
			XdsDoc doc = docs.get(i);
			String uid = XdsDoc.T_UniqueID.getXValue(doc).value();
			//if it is the own doc, ignore
			if (entry.getDocumentUniqueId().equals(uid))
			{
				trans.log().fine("ODDXdsCdaRepositoryHandler found own UID '"+uid+"' in queryRSP, ignore ...");
				continue;
			}
			//OR IF IT IS ANOTHER SNAPSHOT, ignore it
			if (ODDUtil.isSnapShot(doc, getSnapShotMD5EventCodeSchema(), getSnapShotXdsRepUID(trans.log()),getRootForUIDs(), trans.log()))
				continue;
			byte[] objRetrievedDoc = retrieveXdsDoc(trans, doc);
			if (objRetrievedDoc == null)
			{
				throw new Exception("Retrieving XdsDoc '"+XdsDoc.T_UniqueID.getXValue(doc).value()+"' was not successful.");
			}
			objDocumentList.add(XmlCreator.createDocument(objRetrievedDoc));
		}
		//create CDAMerge
		String strMergeConfig = (String) this.getCfgValueStr("mergeConfiguration"); 
		String strLanguageCode = (String) this.getCfgValueStr("languageCode");
		trans.log().fine("ODDXdsCdaRepositoryHandler: Merge Configuration: " + strMergeConfig + " LanguageCode: " +strLanguageCode);
		TransactionTimer tmMerge = trans.log().addOrCreateTransactionTimer("mergeCdaDocuments");
		CdaMerge objCdaMerge = new CdaMerge();
		objCdaMerge.mergeCdaDocuments(objDocumentList, strMergeConfig, strLanguageCode); 
		tmMerge.stopTimer();
		// The merged document is serialized once more here, only when finest logging is on.
		if (log.shouldLogFinest())	
			log.addFinest("ODDXdsCdaRepositoryHandler createCdaFromXdsQResult (calculateOnlyMd5) XML FOR MD5 :\n"+new String(ProxyUtil.xmlToByteA(objCdaMerge.getMergedDocument())));
		
		// The hash covers the serialized merged document and is stored as the entry's current MD5
		// string.
		entry.setActDocMd5String(FileSystemUtil.getMd5String(FileSystemUtil.getMd5For(ProxyUtil.xmlToByteA(objCdaMerge.getMergedDocument()))));
		return objCdaMerge;
	}
}
