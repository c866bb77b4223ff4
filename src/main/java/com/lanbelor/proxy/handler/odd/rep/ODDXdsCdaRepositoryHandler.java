/*
 * Builds an on-demand document for a patient and tracks its snapshots. It queries the XDS registry
 * for the patient's documents, limited by configured class codes and status values. It retrieves
 * every result that is neither the entry's own document nor a snapshot, merges them into one CDA,
 * and stores the merged bytes and their MD5 in the entry. When the queried registry equals the
 * query handler's registry, the parsed query result stays on the entry. locateLastODDSnapShot then
 * reuses it to find the latest snapshot instead of querying again.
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

public class ODDXdsCdaRepositoryHandler extends ODDRepositoryHandlerBase<ODDGetAllSnapShotEntry> {
	/**
	 * Passed to the base patient-id lookup; getCfgValueStr may leave it null.
	 */
	protected String getAllQueryUrl = null;

	/**
	 * Built once in init and sent with every document query, including the subclass's.
	 */
	protected CodeQueryParameter classCodeQueryParameter = null;
	protected String[] docStatus = null;
	protected CodeMap queryRspFilter = null;

	public ODDXdsCdaRepositoryHandler() throws Exception, ClassNotFoundException {
	}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
		getAllQueryUrl = this.getCfgValueStr("getAllQueryUrl");
		// Get-all is switched off whatever the configuration says, so isUseGetAll() sends false to
		// queryForDocsWithPatID.
		setUseGetAll(false);

		// docStatus
		docStatus = this.getCfgValueStrNotNull("docStatus").split(",");
		String strClassCodes = this.getCfgValueStrNotNull("classCodes");
		String[] strClassCodeArray = strClassCodes.split(",");
		ArrayList<CodeSchema> list = new ArrayList<CodeSchema>();
		for (int i = 0; i < strClassCodeArray.length; i++) {
			// Exact match only: ALL_CDA expands to the class code of every formatCode entry
			// classified IS_CDA. Codes are added in order and duplicates are kept, so "ALL_CDA,X"
			// adds the expansion and then X.
			if (strClassCodeArray[i].equals("ALL_CDA")) {
				log.addFine("ODDXdsCdaRepositoryHandler - add ALL_CDA AS ClassCodeFilter ");
				CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("formatCode");
				Iterator<String> it = cm.keySet().iterator();
				while (it.hasNext()) {
					CodeItem ci = (CodeItem) cm.get(it.next());
					if (ci.getClassification().equals("IS_CDA")) {
						log.addFine("ODDXdsCdaRepositoryHandler - classCode IS_CDA - add ClassCodeFilter :" + ci.getClassCode());
						list.add(XdsUtil.getClassCode(ci.getClassCode()));
					}
				}
			} else {
				log.addFine("ODDXdsCdaRepositoryHandler - add ClassCodeFilter :" + strClassCodeArray[i]);
				list.add(XdsUtil.getClassCode(strClassCodeArray[i]));
			}
		}
		CodeSchema[] classCodes = list.toArray(new CodeSchema[list.size()]);

		// "or" makes a document qualify if it matches any one of the collected class codes.
		this.classCodeQueryParameter = new CodeQueryParameter(classCodes, "or");

		// The response filter is optional; a null queryRspFilter means query results are used
		// unfiltered.
		if (this.getCfgValueStr("rspFilterConfig") != null) {
			queryRspFilter = this.getCodeMap(this.getCfgValueStr("rspFilterConfig"), true);
		}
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
	protected ODDGetAllSnapShotEntry locatePatIdForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)
			throws Exception {
		trans.log().info("ODDXdsCdaRepositoryHandler locatePatIdForODDEntry getAllQueryUrl :" + getAllQueryUrl);
		return super.locatePatIdForODDEntryBase(trans, oddEntryBase, getAllQueryUrl);
	}

	@Override
	protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)
			throws Exception {
		String xdsRegUrl = getXdsRegUrlForODDDoc(trans.log());
		trans.log().addInfo("ODDXdsCdaRepositoryHandler retrieveDataForODDEntry " + oddEntryBase
				+ "\n\t\t\t\t go on with queryForDocsWithPatID to XdsReg '" + xdsRegUrl + "', useGetAll :" + isUseGetAll());

		SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, xdsRegUrl,
				isUseGetAll(), classCodeQueryParameter, docStatus);
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("parseQueryRsp");
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
		parser.preParseQueryOrRegister(trans.log());
		// The filter runs on the parser before the parser is cached or merged, so both see only
		// the filtered documents.
		if (queryRspFilter != null) {
			trans.log().info(
					"ODDXdsCdaRepositoryHandler retrieveDataForODDEntry found queryRspFitler - start filtering query result ..");
			new XdsQueryRspFilterHandler().handleCmFilter(queryRspFilter, parser, trans.log());
		}
		// The parser is cached only for the query handler's own registry. Otherwise
		// getGetAllResultParser stays null and locateLastODDSnapShot runs its own query.
		if (xdsRegUrl.equals(getOddQueryHandlerRef().getXdsRegistryUrl())) {
			oddEntryBase.setGetAllResultParser(parser);
		}
		tm.stopTimer();
		trans.log().info(
				"ODDXdsCdaRepositoryHandler queryForDocsWithPatID result :"
						+ parser.toString(new XdsObjToStringCfg(false, false, true)));

		tm = trans.log().addOrCreateTransactionTimer("createHistoryXmlFromXdsQResult");
		// CAREFUL! SIDE EFFECT WHILE CALLING createCdaFromXdsQResult
		TransactionTimer tmOrg = trans.log().getTransactionTimer();
		trans.log().setTransactionTimer(tm);
		try {
			CdaMerge objCdaMerge = createCdaFromXdsQResult(trans, parser, oddEntryBase);

			Document doc = objCdaMerge.getMergedDocument();
			// The MD5 was already computed inside createCdaFromXdsQResult, before effective time
			// and id are set; doc is serialized only after both calls.
			objCdaMerge.setEffectiveTime();
			objCdaMerge.setId();

			oddEntryBase.setBinaryDoc(ProxyUtil.xmlToByteA(doc));
			// Stopped only on success; on an exception the timer is left running.
			tm.stopTimer();
		} finally {
			trans.log().setTransactionTimer(tmOrg);
		}
		return oddEntryBase;
	}

	@Override
	protected void locateLastODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)
			throws Exception {
		// This query has no class-code filter, no status list and no response filter, so it can
		// return more documents than the merge used.
		if (oddEntryBase.getGetAllResultParser() == null) {
			trans.log()
					.addInfo(
							"ODDXdsCdaRepositoryHandler locateLastODDSnapShot, oddEntryBase.getGetAllResultParser == NULL (OddRegURL != GetAllRegUrl), queryForDocsWithPatID");
			SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans,
					getXdsRegUrlForODDDoc(trans.log()), false);
			XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
			parser.preParseQueryOrRegister(trans.log());
			oddEntryBase.setGetAllResultParser(parser);
		}
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer(
				"searchLastStableSnapShotFromQResult");
		// A null result leaves whatever snapshot the entry already held.
		LastSnapShot lastSnapShot = ODDUtil.getLastSnapShot(oddEntryBase.getGetAllResultParser(), getSnapShotMD5EventCodeSchema(),
				getSnapShotXdsRepUID(trans.log()), getRootForUIDs(), trans.log());
		if (lastSnapShot != null) {
			oddEntryBase.setLastSnapShot(lastSnapShot);
		}
		tm.stopTimer();
	}

	@Override
	protected void retrieveLastODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)	throws Exception {
		// Retrieval is attempted only when locateLastODDSnapShot found a snapshot; otherwise the
		// entry is left without one.
		if (oddEntryBase.getLastSnapShot() != null) {
			if (trans.log().shouldLogFinest()) {
				trans.log().finest(
						"ODDXdsCdaRepositoryHandler start retrieveDataForODDEntry :"
								+ oddEntryBase.getLastSnapShot());
			}
			super.retrieveLastSnapShot(trans, oddEntryBase);
		} else {
			trans.log().finest("ODDXdsCdaRepositoryHandler retrieveDataForODDEntry LastSnapShot == NULL");
		}
	}

	@Override
	protected boolean isODDSnapShotNeeded(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		return super.isODDSnapShotNeededBase(trans, oddEntryBase);
	}

	@Override
	protected void submitODDSnapShot(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		super.submitODDSnapShotBase(trans, oddEntryBase);
	}

	@Override
	protected void setODDRsp(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		super.setODDRspBase(trans, oddEntryBase);
	}

	/**
	 * Retrieves all non-snapshot documents of the query result, merges them into one CDA
	 * and stores the MD5 of the merged document in the entry.
	 *
	 * @param tran
	 * @param parser
	 * @param entry
	 * @return the merged CDA
	 * @throws Exception
	 */
	protected CdaMerge createCdaFromXdsQResult(ProxyTransaction tran, XdsQRspSubRqParser parser,
			ODDGetAllSnapShotEntry entry) throws Exception {
		ArchiveLogMessage log = tran.log();
		// Only root documents of the query result are considered for the merge.
		XdsDocs docs = parser.getRootDocs(log);
		ArrayList<Document> objDocumentList = new ArrayList<Document>();
		byte[] objRetrievedDoc;
		for (int i = 0; i < docs.size(); i++) {
			XdsDoc doc = docs.get(i);
			String uid = XdsDoc.T_UniqueID.getXValue(doc).value();

			// The entry's own document unique id is skipped so that the on-demand document is
			// never merged into itself.
			if (entry.getDocumentUniqueId().equals(uid)) {
				tran.log().fine("ODDXdsCdaRepositoryHandler found own UID '" + uid + "' in queryRSP, ignore ...");
			} else if (ODDUtil.isSnapShot(doc, getSnapShotMD5EventCodeSchema(), getSnapShotXdsRepUID(tran.log()),
					getRootForUIDs(), tran.log())) {
				// No snapshot to snapshot
			} else {
				// A single failed retrieval aborts the whole merge with an exception; no partial
				// merge is produced.
				objRetrievedDoc = retrieveXdsDoc(tran, doc);
				if (objRetrievedDoc != null) {
					objDocumentList.add(XmlCreator.createDocument(objRetrievedDoc));
				} else {
					throw new Exception("Retrieving XdsDoc '" + XdsDoc.T_UniqueID.getXValue(doc).value()
							+ "' was not successful.");
				}
			}
		}
		// Either value may be null if not configured; both are passed to the merge unchanged.
		final String strMergeConfig = this.getCfgValueStr("mergeConfiguration");
		final String strLanguageCode = this.getCfgValueStr("languageCode");
		tran.log().fine(
				"ODDXdsCdaRepositoryHandler: Merge Configuration: " + strMergeConfig + " LanguageCode: " + strLanguageCode);

		TransactionTimer tmMerge = tran.log().addOrCreateTransactionTimer("mergeCdaDocuments");
		final CdaMerge objCdaMerge = new CdaMerge();
		// The list can be empty when every result was the own document or a snapshot.
		objCdaMerge.mergeCdaDocuments(objDocumentList, strMergeConfig, strLanguageCode);
		tmMerge.stopTimer();
		if (log.shouldLogFinest()) {
			log.addFinest("ODDXdsCdaRepositoryHandler createCdaFromXdsQResult (calculateOnlyMd5) XML FOR MD5 :\n"
					+ new String(ProxyUtil.xmlToByteA(objCdaMerge.getMergedDocument())));
		}
		// MD5 of the serialized merged document, taken before the caller sets effective time and
		// id.
		entry.setActDocMd5String(FileSystemUtil.getMd5String(FileSystemUtil.getMd5For(ProxyUtil.xmlToByteA(objCdaMerge
				.getMergedDocument()))));

		return objCdaMerge;
	}	
}
