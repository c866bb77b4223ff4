/*
 * Serves an XDS retrieve request for an on-demand document by building its content in place of
 * forwarding it, or hands the request back to normal dispatch when the requested document is not
 * one of these. handleRq drives a fixed order of abstract steps that subclasses implement: create
 * the entry from the request, check ownership, locate the patient, retrieve the data, optionally
 * reconcile with a stored snapshot, then build the SOAP response. The entry object of type A
 * carries all state between the steps. Settings such as registry and repository identifiers come
 * from a paired query handler, resolved by name after proxy init.
 */
package com.lanbelor.proxy.handler.odd.rep.base;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrRsp;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.odd.base.CodeMap2XdsMetadata;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.handler.odd.rep.ODDGetAllSnapShotEntry;
import com.lanbelor.proxy.handler.odd.src.base.AfterMetadataCreation;
import com.lanbelor.proxy.handler.odd.src.base.ODDQueryHandlerBase;
import com.lanbelor.proxy.handler.odd.src.base.ODDSrcRq;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.sws.mapper.RetrieveResponseCreator;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.DtoOutputListner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses fix A to their entry type and implement the step methods; the *Base helpers give
 * shared default behaviour they can call.
 */
public abstract class ODDRepositoryHandlerBase <A extends ODDRepEntryBase> extends ProxyBaseInjectionHandler {
	/**
	 * Summary of the loaded settings, built once in init and repeated in each handleRq log.
	 */
	private String cfgInfoStr =null;
	
	/**
	 * Handler name from configuration; afterProxyInit resolves it into oddQueryHandlerRef.
	 */
	private String oddQueryHandlerRefStr =null;
	/**
	 * Source of the metadata code map, repository UID, registry URL and root for ODD UIDs;
	 * handleRq refuses to run while this is null.
	 */
	private ODDQueryHandlerBase oddQueryHandlerRef =null;
	
	private boolean useXOP =false;
	/**
	 * When true, every entry must be an ODDRepSnapShotEntry, and repeated requests can reuse a
	 * stored snapshot whose MD5 matches.
	 */
	private boolean useSnapShots =false;
	private boolean useGetAll = false;
	/**
	 * When true and a previous snapshot exists, the submission adds an RPLC association from the
	 * new snapshot to the previous one.
	 */
	private boolean rplcLastSnapShot =false;
	/**
	 * Optional; when null, getSnapShotXdsRepUID falls back to the query handler's repository UID.
	 */
	private String snapShotXdsRepUID =null;
	private String snapShotXdsRepUrl =null;
	/**
	 * Optional; when null, getXdsRegUrlForODDDoc falls back to the query handler's registry URL.
	 */
	private String xdsRegUrlForODDDoc =null;
	/**
	 * When set and non-empty, the snapshot MD5 is stored as an event code under this scheme;
	 * otherwise it is stored as an author speciality.
	 */
	private String snapShotMD5EventCodeSchema =null;
	/**
	 * Root under which ODDUtil.newODD_OID creates new document unique ids.
	 */
	private String rootForUIDs =null;
	
	/**
	 * Set by subclasses; without snapshots, true keeps the requested unique id as the new id
	 * instead of minting one.
	 */
	protected boolean isDDA = false;
	
	//default is true, but can be set according to config !!
	private boolean addHCIDToRetrieveRsp = true;

	public ODDRepositoryHandlerBase() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
		
		// Loads all settings from the handler's code map; the boolean keys are read with
		// getCfgValueBool.
		oddQueryHandlerRefStr = getCfgValueStrNotNull("oddQueryHandlerRef");
		
		useXOP = getCfgValueBool("useXOP");
		useSnapShots = getCfgValueBool("useSnapShots");
		useGetAll = getCfgValueBool("useGetAll");
		xdsRegUrlForODDDoc = getCfgValueStr("xdsRegUrlForODDDoc");
		snapShotXdsRepUID = getCfgValueStr("snapShotXdsRepUID");
		rplcLastSnapShot = getCfgValueBool("rplcLastSnapShot");
		snapShotXdsRepUrl = getCfgValueStrNotNull("snapShotXdsRepUrl");
		
		snapShotMD5EventCodeSchema = getCfgValueStr("snapShotMD5EventCodeSchema");
		
		rootForUIDs = getCfgValueStrNotNull("rootForUIDs");
		addHCIDToRetrieveRsp = getCfgValueBool("addHCIDToRetrieveRsp", true);
		
		// Only for logging; the values are not read back from this string.
		cfgInfoStr = "\n          oddQueryHandlerRefStr :"+this.oddQueryHandlerRefStr
				+ "\n          useSnapShots :"+this.useSnapShots
				+ "\n          rplcLastSnapShot :"+this.rplcLastSnapShot
				+ "\n          useXOP :"+this.useXOP
				+ "\n          useGetAll :"+this.useGetAll
				+ "\n          snapShotXdsRepUID :"+this.snapShotXdsRepUID
				+ "\n          snapShotXdsRepUrl :"+this.snapShotXdsRepUrl
				+ "\n          rootForUIDs :"+this.rootForUIDs
				+ "\n          snapShotMD5EventCodeSchema :"+this.snapShotMD5EventCodeSchema;
		
		log.addInfo("new ODDQueryHandlerBase created "+cfgInfoStr);
	}
	
	@Override
	protected void afterProxyInit(ArchiveLogMessage log) throws Exception {
		log.addInfo("afterInitHandlers called, load oddQueryHandlerRef :"+this.oddQueryHandlerRefStr);
		// Looks the handler up by name in the proxy device's injections and casts it, so the
		// configured handler must be an ODDQueryHandlerBase or this throws ClassCastException.
		this.oddQueryHandlerRef = (ODDQueryHandlerBase) ProxyDevice.instanceNullAble().getHandlernjections().getHandlerInjectionNotNull(this.oddQueryHandlerRefStr).getNotNullHandler();
	}
	
	@Override
	protected boolean handleRq(final ProxyTransaction trans, final ProxyService service) throws Exception {
		// afterProxyInit must have run before any request reaches this handler.
		if (this.oddQueryHandlerRef == null) {
			throw new Exception("oddQueryHandlerRef '"+this.oddQueryHandlerRefStr+"' is NULL");
		}
		// Kept so each step can hang a child timer under it and the finally block can restore it
		// for later handlers.
		TransactionTimer orgTimer = trans.log().getTransactionTimer();
		// Captured before any step runs so the fallback dispatch in the callback below can send to
		// the endpoint the request arrived with.
		SoapSecurityEndpoint orgEndpoint = trans.getEndPoint();
		try {
			// The first step uses addOrCreateTransactionTimer; each later step adds a child of
			// orgTimer, so each step is timed separately.
			TransactionTimer tm =trans.log().addOrCreateTransactionTimer("preCreateODDEntry");
			trans.log().setTransactionTimer(tm);
			trans.log().info("ODDRepositoryHandlerBase handleRq start, cfgInfoStr :"+this.cfgInfoStr
					+ "\nOddQueryHandlerRef.cfgInfoStr :"+this.oddQueryHandlerRef.getCfgInfoStr());
			
			trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< preCreateODDEntry >>>>>");
			A entryBase = preCreateODDEntry(trans);
			
			// The snapshot branch below casts the entry to ODDRepSnapShotEntry, so a wrong type is
			// rejected here, before any registry or repository call.
			if (useSnapShots && !(entryBase instanceof ODDRepSnapShotEntry)) {
				throw new Exception("ODDQueryHandlerBase handleRq useSnapShots == TRUE but entryBase returned from preCreateODDEntry is NOT instanceof ODDRepSnapShotEntry! entryBase.class :"+entryBase.getClass().getName());
			}
			
			tm.stopTimer();
			tm =orgTimer.addChild("isMyODDEntry");
			trans.log().setTransactionTimer(tm);
			
			trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< isMyODDEntry >>>>>");
			boolean isMyOddEntry = isMyODDEntry(trans, entryBase);
			tm.stopTimer();
			
			// Only entries this handler owns get a locally built response; other entries are left
			// to normal dispatch through the callback in the else branch.
			if (isMyOddEntry) {
				trans.log().info("ODDRepositoryHandlerBase handleRq **** isMyODDEntry == TRUE **** start to handle ODD flow .....");
				
				tm = orgTimer.addChild("locatePatIdForODDEntry");
				trans.log().setTransactionTimer(tm);
				trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< locatePatIdForODDEntry >>>>>");
				locatePatIdForODDEntry(trans, entryBase);
				tm.stopTimer();
				
				tm = orgTimer.addChild("retrieveDataForODDEntry");
				trans.log().setTransactionTimer(tm);
				trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< retrieveDataForODDEntry >>>>>, useSnapShots :"+this.useSnapShots);
				retrieveDataForODDEntry(trans, entryBase);
				tm.stopTimer();
				
				// With snapshots, either a new snapshot is stored or the last one is reused;
				// without them, a fresh id is set on each call.
				if (this.useSnapShots) {
					tm = orgTimer.addChild("locateLastODDSnapShotMd5");
					trans.log().setTransactionTimer(tm);
					trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< locateLastODDSnapShot >>>>>");
					locateLastODDSnapShot(trans, entryBase);
					tm.stopTimer();

					tm = orgTimer.addChild("isODDSnapShotNeeded");
					trans.log().setTransactionTimer(tm);
					trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< isODDSnapShotNeeded >>>>>");
					boolean snapNeeded = isODDSnapShotNeeded(trans, entryBase);
					tm.stopTimer();
					
					// Set before the branch because both outcomes point the client at the snapshot
					// repository: a newly submitted snapshot or a reused one.
					trans.log().fine("ODDRepositoryHandlerBase handleRq, **** useSnapShots == TRUE -> setNewRepositoryUniqueId '"+this.getSnapShotXdsRepUID(trans.log())+"' ****");
					((ODDRepSnapShotEntry)entryBase).setNewRepositoryUniqueId(this.getSnapShotXdsRepUID(trans.log()));
					
					if (snapNeeded) {
						// Must be set before submitODDSnapShot, because submitODDSnapShotBase
						// writes getNewDocumentUniqueId into the submitted metadata.
						entryBase.setNewDocumentUniqueId(ODDUtil.newODD_OID(this.getRootForUIDs()));
						trans.log().fine("ODDRepositoryHandlerBase handleRq, **** isODDSnapShotNeeded returned TRUE -> setNewDocumentUniqueId :"+entryBase.getNewDocumentUniqueId()
								+", do not reuse LastSnapShotUniqueId :"+(((ODDRepSnapShotEntry)entryBase).getLastSnapShot() !=null?((ODDRepSnapShotEntry)entryBase).getLastSnapShot().getLastSnapShotUniqueId():null)+" ****");
						
						tm = orgTimer.addChild("submitODDSnapShot");
						trans.log().setTransactionTimer(tm);
						trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< submitODDSnapShot >>>>>, snapNeeded :"+snapNeeded);
						submitODDSnapShot(trans, entryBase);
						tm.stopTimer();
					} else {
						// When isODDSnapShotNeededBase is used, false means a last snapshot exists
						// and its MD5 equals the current one, so getLastSnapShot is non-null here.
						trans.log().fine("ODDRepositoryHandlerBase handleRq, **** isODDSnapShotNeeded returned FALSE -> reuse LastSnapShotUniqueId :"+((ODDRepSnapShotEntry)entryBase).getLastSnapShot().getLastSnapShotUniqueId()+", use binary of LastSnapShot ***");
						tm = orgTimer.addChild("retrieveLastODDSnapShot");
						trans.log().setTransactionTimer(tm);
						trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< retrieveLastODDSnapShot >>>>>, snapNeeded :"+snapNeeded);
						retrieveLastODDSnapShot(trans, entryBase);
						tm.stopTimer();
						
						// retrieveLastODDSnapShot must already have filled the last snapshot's
						// binary; the response then returns that stored content under its stored
						// unique id.
						entryBase.setNewDocumentUniqueId(((ODDRepSnapShotEntry)entryBase).getLastSnapShot().getLastSnapShotUniqueId());
						entryBase.setBinaryDoc(((ODDRepSnapShotEntry)entryBase).getLastSnapShot().getLastSnapShotBinaryDoc());
					}
					
				} else {
					// No snapshot is stored here, so the response's new repository UID is cleared
					// below.
					String oddQueryUID = entryBase.getDocumentUniqueId();
					if (isDDA ) {
						entryBase.setNewDocumentUniqueId(oddQueryUID);
						trans.log().info("ODDRepositoryHandlerBase handleRq **** useSnapShots == FALSE, is DDA - useOLDDocumentUniqueId '"+entryBase.getNewDocumentUniqueId()+"' set for OddQueryUID '"+oddQueryUID+"', clear NewRepositoryUniqueId ***");
					} else {
						entryBase.setNewDocumentUniqueId(ODDUtil.newODD_OID(this.getRootForUIDs()));
						trans.log().info("ODDRepositoryHandlerBase handleRq **** useSnapShots == FALSE, setNewDocumentUniqueId '"+entryBase.getNewDocumentUniqueId()+"' set for OddQueryUID '"+oddQueryUID+"', clear NewRepositoryUniqueId ***");
					}
					((ODDRepSnapShotEntry)entryBase).setNewRepositoryUniqueId(null);
				}
				
				// Runs on every owned path, after the new unique id and binary are set on the
				// entry.
				tm =orgTimer.addChild("setODDRsp");
				trans.log().setTransactionTimer(tm);
				trans.log().info("\nODDRepositoryHandlerBase handleRq, call <<<<<< setODDRsp >>>>>");
				setODDRsp(trans, entryBase);
				tm.stopTimer();
			} else {
				trans.log().info("ODDRepositoryHandlerBase handleRq **** isMyODDEntry == FALSE ");
				
				// The callback runs around the normal dispatch; handleDispatch of this class does
				// nothing, so this is how requests for foreign entries still reach a repository.
				trans.addDispatchCallBack(new ProxyDispatchCallBack() {
					
					@Override
					public String getName() {
						return "ODDRepositoryHandlerBase";
					}
					
					// False, so afterDispatch is not called when dispatch fails.
					@Override
					public boolean callAfterDispatchOnError() {
						return false;
					}

					@Override
					public boolean beforeDispatch(ProxyTransaction proxyTrans)
							throws Exception {
						//just to get called before dispatch, nothing to do here.
						return false;
					}

					// Dispatches only when no response exists yet, so a response that is already
					// set is not overwritten.
					@Override
					public void afterDispatch(ProxyTransaction trans)
							throws Exception {
						if (trans.getRspMessage() == null) {
							trans.log().info("ODDRepositoryHandlerBase handleRq **** isMyODDEntry == FALSE and TRANS.RspMessage==NULL ****, call normal ProxyDispatcher.dispatchRq, use orgEndpoint :"+orgEndpoint);
							// The endpoint captured at the start of handleRq is restored before
							// the normal dispatch sends the request.
							trans.setUsedSoapEndPoint(orgEndpoint);
							ProxyDispatcher.dispatchRq(trans.getService(), trans, trans.log());
						} else {
							trans.log().info("ODDRepositoryHandlerBase handleRq **** isMyODDEntry == FALSE BUT TRANS.RspMessage NOT NULL ****, do nothing ...");
						}
					}
				});
				
			}
		}finally {
			//reset org timer
			trans.log().setTransactionTimer(orgTimer);
		}
		// Both the owned path and the fallback path return false.
		return false;
	}
	
	/**
	 * Subclasses create their own entry type and normally fill it through preCreateODDEntryBase.
	 */
	protected abstract A preCreateODDEntry(ProxyTransaction trans) throws Exception;
	/**
	 * Fills the entry from the retrieve request: home community id (only if addHCIDToRetrieveRsp),
	 * repository UID, the single document unique id, and the mime type mapped from the query
	 * handler's "dm.MimeType" code map value.
	 */
	protected A preCreateODDEntryBase(ProxyTransaction trans, A oddEntryBase) throws Exception {
		
		if (trans.log().shouldLogFine()) {
			trans.log().fine("ODDRepositoryHandlerBase preCreateODDEntryBase called - addHCIDToRetrieveRsp :"+this.addHCIDToRetrieveRsp);
		}
		SOAPBody body = trans.getRqMessage().getSOAPBody();
		if (this.addHCIDToRetrieveRsp) {
			oddEntryBase.setHcId(XdsUtil.getHCID(body, trans.log()));
		}
		oddEntryBase.setRepositoryUniqueId(XdsUtil.getRepID(body, trans.log()));
		// A retrieve request naming zero or several documents is rejected, since one entry
		// describes exactly one on-demand document.
		String[] uIds = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), false);
		if (uIds.length != 1) {
			throw new Exception("ODDRepositoryHandlerBase preCreateODDEntryBase NOT exact ONE UniqueId found in retrieve RQ, retrieveRQ :\n"+ProxyUtil.soapToString(trans.getRqMessage()));
		}
		oddEntryBase.setDocumentUniqueId(uIds[0]);
		// mime type
		oddEntryBase.setMimeType(CodeMap2XdsMetadata.getMimeTypeFromStr(ProxyBaseInjectionHandler.getCIValueNotNull(this.oddQueryHandlerRef.getCmMetadata(), "dm.MimeType")).getMimeType());
		
		trans.log().info("ODDRepositoryHandlerBase preCreateODDEntryBase "+oddEntryBase);
		return oddEntryBase;
	}
	
	protected abstract boolean isMyODDEntry(ProxyTransaction trans, A oddEntryBase) throws Exception;
	/**
	 * Delegates to ODDUtil.isMyEntry with the query handler's repository UID and UID root, the
	 * entry's repository and document unique ids, a fixed urn:uuid value and true.
	 */
	protected boolean isMyODDEntryBase(ProxyTransaction trans, A oddEntryBase) throws Exception {
		return ODDUtil.isMyEntry(this.oddQueryHandlerRef.getXdsRepUID(), 
				oddEntryBase.getRepositoryUniqueId(), 
				this.oddQueryHandlerRef.getRootForODDUIDs(), 
				oddEntryBase.getDocumentUniqueId(), 
				"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248", true, trans.log());
	}
	
	protected abstract A locatePatIdForODDEntry(ProxyTransaction trans, A oddEntryBase) throws Exception;
	/**
	 * getAllUrl, when non-null, replaces the query handler's registry URL as the registry that is
	 * queried.
	 */
	protected A locatePatIdForODDEntryBase(ProxyTransaction trans, A oddEntryBase, String getAllUrl) throws Exception {
		final String xdsRegUrl = getAllUrl ==null?this.getOddQueryHandlerRef().getXdsRegistryUrl():getAllUrl;
		// The cached query returns registry metadata for documents with the requested unique id.
		SOAPMessage queryRspUID =ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(oddEntryBase.getDocumentUniqueId(), trans, xdsRegUrl);
		trans.log().info("ODDRepositoryHandlerBase locatePatIdForODDEntryBase, queryForDocsWithUIDsCached finished.......");
		
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("parseQueryRspAndLocatePatID");
		final XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRspUID.getSOAPBody());
		parser.preParseQueryOrRegister(trans.log());
		// An empty result is an error, because the patient and document UUID are read from the
		// first document.
		if (parser.getDocs().size()==0) {
			throw new Exception("ODDRepositoryHandlerBase.locatePatIdForODDEntryBase NO document found with UID '"+oddEntryBase.getDocumentUniqueId()+"' in XdsReg '"+xdsRegUrl+"' with queryForDocsWithUIDs");
		}
		// The parsed query response is kept on the entry so later steps can read its metadata.
		oddEntryBase.setRequestedDoc(parser);
		
		// With several matches, only the first document's values are used.
		String patID =XdsDoc.T_PatId.getXValue(parser.getDocs().get(0)).value();
		oddEntryBase.setDocumentUUID(parser.getDocs().get(0).getId().value());
		oddEntryBase.setPatID(patID);
		// Source patient id and info are needed only by snapshot submission, which copies them
		// into the snapshot metadata.
		if (this.useSnapShots) {
			((ODDRepSnapShotEntry)oddEntryBase).setSrcPatID(XdsDoc.T_SourcePatientId.getXValue(parser.getDocs().get(0)).value());
			@SuppressWarnings("unchecked")
			ArrayList<String> sri = XdsDoc.T_SourcePatientInfo.getXValue(parser.getDocs().get(0)).value();
			((ODDRepSnapShotEntry)oddEntryBase).setSrcRecordTargetInfo(sri);
		}
		trans.log().addInfo("ODDRepositoryHandlerBase locatePatIdForODDEntryBase found patID '"+patID+"' in queryRSP of queryForDocsWithUID :"+oddEntryBase.getDocumentUniqueId()+", UUID :"+oddEntryBase.getDocumentUUID());
		// The values are already set on the entry and logged before this check; a blank or null
		// patient id then aborts the request.
		if (patID == null || patID.trim().length()==0) {
			throw new Exception("ODDRepositoryHandlerBase.locatePatIdForODDEntryBase NO PatID found with UID '"+oddEntryBase.getDocumentUniqueId()+"' in XdsReg '"+xdsRegUrl+"' with queryForDocsWithUIDs");
		}
		tm.stopTimer();
		return oddEntryBase;
	}

	protected abstract A retrieveDataForODDEntry(ProxyTransaction trans, A oddEntryBase) throws Exception;
	
	/**
	 * Expected to fill the entry's last snapshot, or leave it null when none exists.
	 */
	protected abstract void locateLastODDSnapShot(ProxyTransaction trans, final A oddEntryBase) throws Exception;
	protected abstract void retrieveLastODDSnapShot(ProxyTransaction trans, final A oddEntryBase) throws Exception;
	protected abstract boolean isODDSnapShotNeeded(ProxyTransaction trans, final A oddEntryBase) throws Exception;
	/**
	 * Returns true when there is no last snapshot or the MD5 of the current document differs from
	 * it; equal strings such as "abc" and "abc" give false, so the last snapshot is reused.
	 */
	protected boolean isODDSnapShotNeededBase(ProxyTransaction trans, final ODDRepSnapShotEntry oddEntryBase) throws Exception {
		if (oddEntryBase.getLastSnapShot() == null) {
			trans.log().info("ODDRepositoryHandlerBase isODDSnapShotNeededBase LastSnapShot == NULL, return true");
			return true;
		}
		
		// A last snapshot exists but the current MD5 is missing, so no comparison is possible.
		if (oddEntryBase.getActDocMd5String() == null) {
			throw new Exception("ODDRepositoryHandlerBase.isODDSnapShotNeededBase oddEntryBase.getActDocMd5String == NULL");
		}
		
		String md51 =oddEntryBase.getActDocMd5String();
		String md52 =oddEntryBase.getLastSnapShot().getLastSnapShotDocMd5String();
		boolean match =md51.equals(md52);
		trans.log().info("ODDRepositoryHandlerBase isODDSnapShotNeededBase LastSnapShot NOT NULL\n"
				+"\t\t\t\t\tNewDoc Md5 '"+md51+"'\n"
				+"\t\t\t\t\tLastSnapShot Md5 '"+md52+"' \n"
				+"\t\t\t\t\tMD5 match :"+(match));
		return !match;
	}
	
	protected abstract void submitODDSnapShot(ProxyTransaction trans, final A oddEntryBase) throws Exception;
	/**
	 * Builds XDS submission-set and document metadata from the query handler's code map and
	 * submits the entry's binary as a new snapshot to the snapshot repository.
	 */
	protected void submitODDSnapShotBase(final ProxyTransaction trans, final ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		trans.log().addInfo("ODDRepositoryHandlerBase submitODDSnapShotBase for :"+oddEntryBase+"\n isRplcLastSnapShot :"+this.isRplcLastSnapShot());
		
		SubmissionSetMetadata ssm = CodeMap2XdsMetadata.mapSubSet(
				this.getOddQueryHandlerRef().getCmMetadata(), 
				oddEntryBase.getPatID(), this.getRootForUIDs());
	
		DocumentMetadataIntegrated dm = CodeMap2XdsMetadata.mapDoc(
				this.getOddQueryHandlerRef().getCmMetadata(), 
				oddEntryBase.getPatID(), oddEntryBase.getSrcPatID(), oddEntryBase.getSrcRecordTargetInfo(),
				this.getRootForUIDs(),
				this.getSnapShotXdsRepUID(trans.log()));
		
		// Creation time is the time of this submission.
		dm.setCreationTime(Calendar.getInstance());
		dm.setSourceRecordTargetID(oddEntryBase.getSrcPatID());
		dm.setSourceRecordTargetInfo(oddEntryBase.getSrcRecordTargetInfo());
		
		// Uses the id handleRq set just before the call, and the snapshot repository UID, so the
		// retrieve response and the registry entry agree.
		dm.setUniqueID(oddEntryBase.getNewDocumentUniqueId());
		dm.setRepositoryUniqueID(this.getSnapShotXdsRepUID(trans.log()));
		
		// The parent is the on-demand document's registry UUID found by
		// locatePatIdForODDEntryBase; with the IsSnapshotOf type set below, this links the
		// snapshot to it.
		dm.setParentDocumentID(oddEntryBase.getDocumentUUID());
	
		// The MD5 tag stored here lets a later snapshot lookup find this snapshot again.
		if (this.snapShotMD5EventCodeSchema !=null && this.snapShotMD5EventCodeSchema.length()>0) {
			trans.log().fine("ODDRepositoryHandlerBase submitODDSnapShotBase use 'EVENT CODE' to identify snapShot, eventCodeSchema :"+this.snapShotMD5EventCodeSchema+", md5Value :"+oddEntryBase.getActDocMd5String());
			dm.addEventCode(new IHEClassification(oddEntryBase.getActDocMd5String(), "SnapShotMD5", this.snapShotMD5EventCodeSchema));
		}
		else {
			// Specialities of every author from the mapped metadata are kept, the MD5 tag is
			// appended, and all are put on one author built with null arguments that replaces the
			// author list.
			trans.log().fine("ODDRepositoryHandlerBase submitODDSnapShotBase use 'AUTHOR SPECIALITY' to identify snapShot, md5Value :"+oddEntryBase.getActDocMd5String());
			//add authorSpeciality to identify snapshot in same ODD
			// add all allready existing as well
			List<AuthorMetadata> authors =dm.getAuthor();
			List<String> authorSpeciality =new ArrayList<String>();
			if (authors !=null) {
				for (AuthorMetadata author:authors) {
					for (String speciality:author.getAuthorSpeciality()) {
						authorSpeciality.add(speciality);
					}
				}
			}
			// For an MD5 string m the added entry is "SnapShotMD5_" followed by m.
			authorSpeciality.add("SnapShotMD5_"+oddEntryBase.getActDocMd5String());
			authors = new ArrayList<AuthorMetadata>();
			
			AuthorMetadata author = new AuthorMetadata(null, null, null);
			author.setAuthorSpeciality(authorSpeciality);
			authors.add(author);
			dm.setAuthor(authors);
		}
		dm.setParentDocumentRelationship("urn:ihe:iti:2010:AssociationType:IsSnapshotOf");
	
		// Versions start at 1; with a last snapshot at version 2 the new one is 3, and a mapped
		// name "Report" becomes "Report(Version :3)".
		int version =1;
		if (oddEntryBase.getLastSnapShot() !=null) {
			version =oddEntryBase.getLastSnapShot().getVersion()+1;
			trans.log().fine("ODDRepositoryHandlerBase submitODDSnapShotBase setNewVersion "+version+", oldVersion :"+oddEntryBase.getLastSnapShot().getVersion());
		}
		dm.setName(dm.getName() +"(Version :"+version+")");

		// Index 0 and index 1 are passed as separate values to the audit parameter below.
		String[] usrAndID = ODDUtil.getUserAndIDFromAssertion(trans);

		// Local copy so the anonymous callback below can reach the entry's last snapshot.
		ODDGetAllSnapShotEntry myOddEntryBase =oddEntryBase;

		SourceDocument srcDoc=new SourceDocument(oddEntryBase.getBinaryDoc(), dm);
		// The submission goes to the snapshot repository URL with the transaction's assertions for
		// that URL.
		ODDSubmitEntry submitEntry =new ODDSubmitEntry(ssm, dm, this.getSnapShotXdsRepUrl(), trans.getAssertionsFor(this.getSnapShotXdsRepUrl()));
		submitEntry.setSrcItem(srcDoc);

		AfterMetadataCreation afterMetadataCreation =null;
		// RPLC is added only when configured and when there is a previous snapshot to replace.
		if (this.isRplcLastSnapShot() && oddEntryBase.getLastSnapShot() !=null) {
			trans.log().addInfo("ODDRepositoryHandlerBase submitODDSnapShotBase isRplcLastSnapShot && LastSnapShot NOT NULL");
			afterMetadataCreation =new AfterMetadataCreation() {

				@Override
				public void afterMetadataCreation(ODDSubmitEntry submitEntry, Document doc, ArchiveLogMessage log) throws Exception {
					// Parses the generated registry metadata so its first association can serve as
					// a template.
					XdsQRspSubRqParser parser =new XdsQRspSubRqParser(doc.getDocumentElement());
					parser.preParseQueryOrRegister(log);
					Element assoc =parser.getAssocs().get(0).getXmlRef();
					// A deep copy of that association; its id gets the suffix ".6" so it does not
					// repeat the original id.
					Element assocSnapRplc = (Element) doc.getDocumentElement().getOwnerDocument().importNode(assoc, true);
					
					log.addInfo("ODDQueryHandlerBase afterMetadataCreation called, add Assoc 'RPLC', sourceObject :"+myOddEntryBase.getLastSnapShot().getLastSnapShotUUID()+", targetObject :"+submitEntry.getDoc().getUUID());
					
					// The new snapshot document is the source and the previous snapshot UUID is
					// the target of the RPLC association.
					assocSnapRplc.setAttribute("id", assocSnapRplc.getAttribute("id")+".6");
					assocSnapRplc.setAttribute("associationType", "urn:ihe:iti:2007:AssociationType:RPLC");
					assocSnapRplc.setAttribute("sourceObject", submitEntry.getDoc().getUUID());
					assocSnapRplc.setAttribute("targetObject", myOddEntryBase.getLastSnapShot().getLastSnapShotUUID());
					// Appended beside the template association, under the same parent.
					assoc.getParentNode().appendChild(assocSnapRplc);
				}
			};
		}
		else {
			trans.log().addInfo("ODDRepositoryHandlerBase submitODDSnapShotBase isRplcLastSnapShot : && LastSnapShot NOT NULL");
		}
		// afterMetadataCreation is null unless RPLC applies.
		ODDSrcRq srcRq =new ODDSrcRq(afterMetadataCreation);
		// The audit entry uses the patient id of the submitted document metadata.
		srcRq.processSubmit(trans.log(), submitEntry, new XdsAuditParameter("SubmitODDSnapShotEntry", usrAndID[1], usrAndID[0], submitEntry.getDoc().getPatientID()));
	}
	
	protected abstract void setODDRsp(ProxyTransaction trans, A oddEntryBase) throws Exception;
	/**
	 * Builds the retrieve response from the entry: the requested unique id and repository UID,
	 * plus the new unique id; the new repository UID is added only with snapshots.
	 */
	protected void setODDRspBase(ProxyTransaction trans, A oddEntryBase) throws Exception {
		if (trans.log().shouldLogFine()) {
			trans.log().fine("ODDQueryHandlerBase createSoapRsp with "+oddEntryBase);
		}
		// useXOP is passed to RetrieveResponseCreator for the response encoding.
		RetrieveResponseCreator rspCreator =new RetrieveResponseCreator(this.useXOP);
		EhrXdsRetrRsp rsp =new EhrXdsRetrRsp();
		rsp.setDocument(oddEntryBase.getBinaryDoc());
		rsp.setDocumentUniqueId(oddEntryBase.getDocumentUniqueId());
		rsp.setMimeType(oddEntryBase.getMimeType());
		rsp.setRepositoryUniqueId(oddEntryBase.getRepositoryUniqueId());
		rsp.setNewDocumentUniqueId(oddEntryBase.getNewDocumentUniqueId());
		if (this.useSnapShots) {
			rsp.setNewRepositoryUniqueId(((ODDRepSnapShotEntry)oddEntryBase).getNewRepositoryUniqueId());
		}
		// The response action comes from the transaction's action and is addressed to the sender
		// with "SOAP 1.2 Protocol".
		String rspAction =trans.getAction().getRspAction();
		SoapParameter param = new SoapParameter(new SoapEndpoint(trans.getSndAddress(),"SOAP 1.2 Protocol"), rspAction );
		trans.setRspMessage(rspCreator.createRetrieveRsp(rsp, param));
	}

	/**
	 * Intentionally empty: owned entries get their response in handleRq, and the callback from
	 * handleRq dispatches the others.
	 */
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service)	throws Exception {
		trans.log().info("ODDQueryHandlerBase handleDispatch, skipping dispatch!! RSP already created in the handleRQ if ODDRepositoryHandlerBase is used ...");
	}
	
	/**
	 * Reads the last snapshot's content from the snapshot repository into memory and stores it on
	 * the last snapshot; the entry's last snapshot must be non-null.
	 */
	protected void retrieveLastSnapShot(ProxyTransaction trans, final ODDRepSnapShotEntry entry) throws Exception {
		TransactionTimer tm =trans.log().addOrCreateTransactionTimer("retrieveDocLastStableSnap");
		// The entry's home community id is sent with the snapshot repository UID and the last
		// snapshot's unique id.
		DocumentResponse rsp =ProxyXdsConsumer.instance().retrieveDoc(trans, this.getSnapShotXdsRepUrl(), entry.getHcId(), this.getSnapShotXdsRepUID(trans.log()), entry.getLastSnapShot().getLastSnapShotUniqueId());
		ByteArrayOutputStream out =new ByteArrayOutputStream();
		FileSystemUtil.copyInOut(rsp.getDocumentStream(), out);
		entry.getLastSnapShot().setLastSnapShotBinaryDoc(out.toByteArray());
		tm.stopTimer();
	}
	
	/**
	 * Retrieves a document described by registry metadata and returns its full content as bytes.
	 */
	protected byte[] retrieveXdsDoc(ProxyTransaction trans, XdsDoc doc) throws Exception {
		TransactionTimer tm =trans.log().addOrCreateTransactionTimer("retrieveXdsDoc :"+doc.getId());
		
		String strRepUUID = XdsDoc.T_RepositoryUniqueId.getXValue(doc).value();
		// The repository URL is the "XdsRepository" setting that CmCountryAccess keeps for that
		// repository UID.
		String strRepositoryURL = CmCountryAccess.getCfgForIdent(strRepUUID, "XdsRepository");
		DocumentResponse rsp = ProxyXdsConsumer.instance().retrieveDoc(trans, strRepositoryURL, XdsDoc.T_Home.getXValue(doc).value(), strRepUUID, XdsDoc.T_UniqueID.getXValue(doc).value());
		ByteArrayOutputStream out =new ByteArrayOutputStream();
		FileSystemUtil.copyInOut(rsp.getDocumentStream(), out);
		tm.stopTimer();
		return out.toByteArray();
	}
	
	/**
	 * Always throws, since this handler works on requests and dispatch, not on responses.
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction dspInfo,ProxyService service) throws Exception {
		throw new Exception("ODDQueryHandlerBase is a RQ & DISPATCH handler but handleRsp was called ProxyService :"+dspInfo+"\n service:"+service);
	}
	
	/**
	 * Falls back to the query handler's repository UID when none is configured, and logs the
	 * fallback.
	 */
	public String getSnapShotXdsRepUID(DtoOutputListner log) {
		if (snapShotXdsRepUID == null) {
			log.info("ODDQueryHandlerBase getSnapShotXdsRepUID snapShotXdsRepUID == null, use getOddQueryHandlerRef().getXdsRepUID() "+this.getOddQueryHandlerRef().getXdsRepUID());
			return getOddQueryHandlerRef().getXdsRepUID();
		}
		return snapShotXdsRepUID;
	}

	public String getSnapShotXdsRepUrl() {
		return snapShotXdsRepUrl;
	}

	/**
	 * Falls back to the query handler's registry URL when none is configured, and logs the
	 * fallback.
	 */
	public String getXdsRegUrlForODDDoc(DtoOutputListner log) {
		if (this.xdsRegUrlForODDDoc == null) {
			log.info("ODDQueryHandlerBase getXdsRegUrlForODDDoc xdsRegUrlForODDDoc == null, use OddQueryHandlerRef().getXdsRegistryUrl "+this.getOddQueryHandlerRef().getXdsRegistryUrl());
			return this.getOddQueryHandlerRef().getXdsRegistryUrl();
		}
		return xdsRegUrlForODDDoc;
	}

	public boolean isUseSnapShots() {
		return useSnapShots;
	}

	public boolean isRplcLastSnapShot() {
		return rplcLastSnapShot;
	}
	
	public ODDQueryHandlerBase getOddQueryHandlerRef() {
		return oddQueryHandlerRef;
	}

	public boolean isUseGetAll() {
		return useGetAll;
	}

	/**
	 * Changes the setting loaded in init; cfgInfoStr still shows the value read from
	 * configuration.
	 */
	public void setUseGetAll(boolean useGetAll) {
		this.useGetAll = useGetAll;
	}

	public String getSnapShotMD5EventCodeSchema() {
		return snapShotMD5EventCodeSchema;
	}

	public String getRootForUIDs() {
		return rootForUIDs;
	}

}
