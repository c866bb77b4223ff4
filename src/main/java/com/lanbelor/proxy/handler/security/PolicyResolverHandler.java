/*
 * Resolves XACML access policies for the patients named in a proxied SOAP transaction and stores
 * them in the per-transaction cache so that later handlers can read them. handleRq and handleRsp
 * both call handle. handle first calls getPatID, which takes patient IDs from a transaction
 * header, the query request, the submit or query response, or the proxy cache and registry
 * metadata. For each ID, resolvePolicies runs the configured comma-separated strategies in order;
 * the sources are the SAML authorization assertion, policy files, a policy repository (by explicit
 * ID, by PIX-mapped patient IDs or by BPPC documents from an XDS registry) and templates whose
 * references are resolved recursively. When a patient gets several policies they are merged into
 * one PolicySet. When none is found, the handler either throws or uses the device default policy.
 * The static getters read the results back from the cache group "PolicyResolver_" plus
 * policyTransCacheGroup.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.proxy.cache.PolicyFsCache;
import com.lanbelor.proxy.cache.ProxyCacheDbManag;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.SpiritWSSecurityEndpoint;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.xds.XdsAttributeCacheHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.exception.QueryFailedException;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsDocumentEntryQuery;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each instance holds its own settings, read in init. The only state shared by all instances is
 * the static lock used to serialise policy repository calls.
 */
public class PolicyResolverHandler extends ProxyBaseInjectionHandler
{
	/**
	 * Serves two purposes. It is the cache key of the policy resolved without a patient. It is
	 * also the single entry stored in the PAT_IDS list when no patient ID was found, so that both
	 * static getters fall back to the patient-less policy.
	 */
	public static final String POLICY_NO_PAT_ID = "POLICY_NO_PAT_ID";
	/**
	 * Cache key for the list of patient IDs used to resolve policies. getPatID writes it on every
	 * call, and getSinglePolicyFromTransactionCache reads it.
	 */
	public static final String PAT_IDS = "PAT_IDS";
	/**
	 * Cache key for the patient IDs of the transaction itself. It differs from PAT_IDS only when
	 * useSpiritTransactionPatID produced a header or cache ID and a second, transactional lookup
	 * was made; otherwise it holds the same list as PAT_IDS.
	 */
	public static final String PAT_IDS_TRANS = "PAT_IDS_TRANS";


	
	public PolicyResolverHandler() throws Exception, ClassNotFoundException
	{
	}

	/**
	 * When no patient ID is found, this lets handle resolve one policy and cache it under
	 * POLICY_NO_PAT_ID; without it, nothing but the ID lists is cached.
	 */
	private boolean allowNullPatID = false;
	/**
	 * When resolution yields no policy, this makes handle fall back to the device default policy
	 * instead of throwing.
	 */
	private boolean useDefaultPolicy = false;
	/**
	 * When set, getPatID searches no message, header or cache, so every transaction takes the
	 * patient-less path.
	 */
	private boolean skipPatIdSearch = false;
	/**
	 * Gates the proxy cache database lookup in getPatIdFromCache. The value is also passed on to
	 * the XDS attribute cache handler.
	 */
	private boolean allowCacheRq = false;
	/**
	 * Lets getPatIdFromCache query registry metadata by document unique ID when the cache lookup
	 * finds nothing.
	 */
	private boolean allowQueryMetadata = false;
	/**
	 * When set, getPolicySetFromPolRep serves policies from PolicyFsCache first and stores the
	 * ones it fetches from the repository.
	 */
	private boolean cachePolicies = false;
	/**
	 * When set, each repository ID is rewritten to policyIdPrefix followed by the Base64 of the ID
	 * before lookup (see createValidPolicyID).
	 */
	private boolean makePolicyIdValid = false;
	/**
	 * When set, repository calls run under syncPolRepRequestObj, so only one runs at a time across
	 * all handler instances.
	 */
	private boolean syncPolRepRequest = false;
	/**
	 * Holds comma-separated suffixes for PIX-derived policy IDs. An entry equal to TOKEN_ORG is
	 * replaced by the token organisation. An empty entry gives an ID with no suffix, and init
	 * turns an unset value into "" so that by default each ID has exactly one form.
	 */
	private String policyIdExt = null;
	/**
	 * Names the handler injection used to parse and cache the registry response in
	 * getPatIdFromCache. When it is null, the patient ID is read directly from that response.
	 */
	private String usedXdsAttributeCacheHandler = null;
	/**
	 * Suffix of the transaction cache group, so that several resolver instances in one chain can
	 * keep separate results. It defaults to "default".
	 */
	private String policyTransCacheGroup = null;
	private String policyIdPrefix = null;
	/**
	 * When set, a BPPC policy ID becomes the value of this document tag, a colon, and the event
	 * code.
	 */
	private String policyIdBPPCTagPrefix = null;
	/**
	 * When set, the text ":" plus this suffix, after variable replacement, is appended to each
	 * BPPC event code. Example: code P1 with suffix {TOKEN_ORG} and organisation O gives P1:O.
	 */
	private String policyIdTokenSuffix = null;
	/**
	 * Upper bound on the number of BPPC documents used, keeping the newest. Values of -1 and 0
	 * both mean no limit.
	 */
	private int maxBPPCCount = -1;
	/**
	 * Optional code map that translates BPPC policy IDs and filter tag values. It is loaded in
	 * init only when configured.
	 */
	private CodeMap bppcPolicyIDMapping = null;
	/**
	 * Optional "tag=regex" filter applied to queried BPPC documents; see queryXdsBPPC.
	 */
	private String xdsBPPCFilterTag = null;
	/**
	 * Static, so a single lock covers the repository calls of every instance when
	 * syncPolRepRequest is set.
	 */
	private static Object syncPolRepRequestObj = new Object();
	

	
	/**
	 * Must run before any request is handled, because every handler path reads these fields.
	 * Missing settings keep their defaults, and the two strings with fallbacks (policyIdExt and
	 * policyTransCacheGroup) are never null afterwards.
	 */
	@Override
	protected void init(CodeMap handlerCfgMap, int count, ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap, count, log);
		allowNullPatID = getCfgValueBool("allowNullPatID");
		useDefaultPolicy = getCfgValueBool("useDefaultPolicy");
		skipPatIdSearch = getCfgValueBool("skipPatIdSearch");
		allowCacheRq = getCfgValueBool("allowCacheRq");
		cachePolicies = getCfgValueBool("cachePolicies");
		maxBPPCCount = getCfgValueInt("maxBPPCCount");
		allowQueryMetadata = getCfgValueBool("allowQueryMetadata");
		syncPolRepRequest = getCfgValueBool("syncPolRepRequest");
		policyIdExt = getCfgValueStr("policyIdExt");
		// An empty string still splits into one empty entry, which getPolicyIDsForPatIDs turns
		// into an ID without a suffix.
		if (policyIdExt == null)
			policyIdExt = "";
		usedXdsAttributeCacheHandler = getCfgValueStr("usedXdsAttributeCacheHandler");
		policyTransCacheGroup = getCfgValueStr("policyTransCacheGroup");
		if (policyTransCacheGroup == null){
			policyTransCacheGroup = "default";
		}
		makePolicyIdValid = getCfgValueBool("makePolicyIdValid");
		policyIdPrefix = getCfgValueStr("policyIdPrefix");
	
		policyIdBPPCTagPrefix = getCfgValueStr("policyIdBPPCTagPrefix", null);
		policyIdTokenSuffix = getCfgValueStr("policyIdTokenSuffix", null);
		xdsBPPCFilterTag = getCfgValueStr("xdsBPPCFilterTag", null);
		
		// The code map is looked up only when the setting exists; otherwise bppcPolicyIDMapping
		// stays null and BPPC IDs pass through unmapped.
		if (getCfgValueStr("bppcPolicyIDMapping", null) != null)
			bppcPolicyIDMapping = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(getCfgValueStr("bppcPolicyIDMapping", null));
		log.addInfo("PolicyResolverHandler init, CFG :" + cfgToString());
	}

	/**
	 * Requests and responses run the same resolution. Only the message body that getPatID inspects
	 * differs, chosen by trans.isRq().
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		handle(trans);
		return false;
	}

	/**
	 * Patient IDs are read only from request or response bodies, so the dispatch stage is refused
	 * outright.
	 */
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
	{
		throw new Exception("PolicyResolverHandler unable to handle DISPATCH !!!! only Rq & Rsp supported");
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{
		handle(trans);
		return false;
	}
	
	
	
	
	/**
	 * Must call getPatID first, because it returns the IDs and also writes PAT_IDS and
	 * PAT_IDS_TRANS. Organisation, role and purpose of use come from the SAML token only when it
	 * carries an assertion; otherwise all three stay null. A null organisation later makes the
	 * ID-mapping strategies throw unless a DOMAIN_ID pattern matches.
	 */
	private void handle(ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		ArrayList<String> patIds = getPatID(trans, getCfgValueBool("useSpiritTransactionPatID"), log);
		MXUAToken token = trans.getMXUAToken();
		String orgId = null;
		String role = null;
		String purposeOfUse = null;
		
		if (token != null && token.hasAssertion())
		{
			Assertion a = trans.getMXUAToken().getSamResult().getAuthnAssertionOpensaml();
			try
			{
				// A token without a readable organisation is not fatal: the organisation is left
				// null, while role and purpose of use are still read.
				orgId = SAML2Utils.getOrganizationID(a);
			}
			catch (GeneralSAMLException e)
			{
				orgId = null;
			}
			role = SAML2Utils.getRole(a);
			purposeOfUse = ProxyUtil.getPoU(trans);
		}
		log.addInfo("PolicyResolverHandler found '" + patIds.size() + "' PatIDs, orgID '" + orgId + "', allowNullPatID '" + allowNullPatID + "', purposeOfUse '" + purposeOfUse + "', useDefaultPolicy '" + useDefaultPolicy +  "', skipPatIdSearch '" + skipPatIdSearch + "', start to resolvePolicies .......");
		// Each patient is resolved separately and gets its own cache entry, so one request about
		// two patients can carry two different policy sets.
		if (patIds.size() > 0)
		{
			for (int i = 0; i < patIds.size(); i++)
			{
				Element polSet = resolvePolicies(trans, patIds.get(i), orgId, role, purposeOfUse);
				if (polSet == null)
				{
					if (useDefaultPolicy == false)
					{
						// Without a default policy, a single patient with no policy aborts the
						// whole transaction, even if the other patients resolved.
						throw ProxyException.createProxyErrotNoPolForPat(patIds.get(i));
					}
					else
					{
						log.addInfo("PolicyResolverHandler NO policies found for Pat '" + patIds.get(i) + "', <<<<< USE DEFAULT POLICY >>>>> allowNullPatID '" + allowNullPatID + "', skipPatIdSearch '" + skipPatIdSearch + "', useDefaultPolicy is :" + useDefaultPolicy);
						polSet = ProxyDevice.instanceNullAble().getDefaultPolicy(log);
					}
				}
				log.addFine("PolicyResolverHandler add XACML policy for patient '" + patIds.get(i) + "' to transactionCache");
				// Keyed by the same patient ID string that getPolicyFromTransactionCache receives
				// later, so the ID must not be altered between the two.
				TransactionCache.addCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, patIds.get(i), false, new TransactionCacheElement(polSet));
			}
		}
		else if (allowNullPatID)
		{
			log.addInfo("PolicyResolverHandler NO PatId found <<<<< try to handle without PatID (limited functionality) >>>>>");
			Element polSet = resolvePolicies(trans, null, orgId, role, purposeOfUse);
			if (polSet == null)
			{
				if (useDefaultPolicy == false)
				{
					throw ProxyException.createProxyErroNoPolFound();
				}
				else
				{
					log.addInfo("PolicyResolverHandler NO policies found <<<<< USE DEFAULT POLICY >>>>>");
					polSet = ProxyDevice.instanceNullAble().getDefaultPolicy(log);
				}
			}
			log.addFine("PolicyResolverHandler add XACML policy for 'POLICY_NO_PAT_ID' to transactionCache");
			TransactionCache.addCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, POLICY_NO_PAT_ID, false, new TransactionCacheElement(polSet));
		}
		else
		{
			// No policy is cached here. Readers find only the PAT_IDS list holding
			// POLICY_NO_PAT_ID and get null back.
			log.addInfo("PolicyResolverHandler NO PatId found and AllowNullPatID flag :" + allowNullPatID);
		}
	}

	
	
		
	/**
	 * The sources are tried in fixed order, and the first that yields an ID wins: the transaction
	 * header (when the flag is set), the query request, the submit or query response, and then the
	 * cache or registry lookup. When the header supplies an ID, a recursive call with the flag off
	 * computes the transactional IDs separately. Example: the header gives A and the query request
	 * names B, so the result is ids [A] and transIDs [B].
	 */
	public ArrayList<String> getPatID(ProxyTransaction trans, boolean useSpiritTransactionPatID, ArchiveLogMessage log) throws Exception
	{
		// Reads the body of the message the transaction is currently at, so requests and responses
		// are searched in different documents.
		Element elem = trans.isRq() ? trans.getRqMessage().getSOAPBody() : trans.getRspMessage().getSOAPBody(); 
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> transIDs = null;
		
		if (skipPatIdSearch == false)
		{

			if (useSpiritTransactionPatID)
			{
				String patID = XdsUtil.getPatientIDFromSpiritTransaction(trans);
				log.fine("PolicyResolverHandler useSpiritTransactionPatID is true - SpiritTransaction header PAT_ID :" + patID);
				if (patID != null)
				{
					ids.add(patID);
					log.info("PolicyResolverHandler found PAT_ID :" + patID + ", in SpiritTransaction - search also for transactional PAT_ID");
					// The recursive call also writes PAT_IDS and PAT_IDS_TRANS, but the writes at
					// the end of this call come later and replace them.
					transIDs = getPatID(trans, false, log);
				}
			}

			if (ids.size() == 0)
			{
				String patID = XdsUtil.getPatientIDFromQueryRequest(elem, false, log);
				log.fine("PolicyResolverHandler NO PatID found with submitRqOrQueryRsp reader, XdsQueryRq PAT_ID :" + patID);
				if (patID != null)
					ids.add(patID);
			}
			if (ids.size() == 0)
			{
				// Replaces the list rather than appending, and this source may return several IDs,
				// one per patient found in the body.
				ids = XdsUtil.getPatientIDFromSubmitRqOrQueryRsp(elem, false, log);
				log.fine("PolicyResolverHandler NO PatID found in queryRequest, SubmitRqOrQueryRsp PAT_ID :" + ids);
			}

			if (ids.size() == 0)
			{
				String patID = getPatIdFromCache(trans, trans.getService(), useSpiritTransactionPatID, log);
				// The marker means the request held no document unique IDs. It is turned into null
				// so that it is never used as a patient ID.
				if (patID != null && patID.equals("NOTHING-FOUND-STOP-1-1-1-STOP"))
					patID = null;
				log.fine("PolicyResolverHandler NO PatID found with submitRqOrQueryRsp reader, PatID from cache PAT_ID :" + patID);
				if (patID != null)
					ids.add(patID);
				// With useSpiritTransactionPatID, the transaction list gets its own ID from the
				// cache.
				if (patID != null && useSpiritTransactionPatID)
				{
					log.info("PolicyResolverHandler found PAT_ID :" + patID + ", in cache useSpiritTransactionPatID == true - search also for transactional PAT_ID");
					String patIDTrans = getPatIdFromCache(trans, trans.getService(), false, log);
					if (transIDs == null)
						transIDs = new ArrayList<String>();
					transIDs.add(patIDTrans);				
				}
			}	
		}
		else
		{
			if (log.shouldLogFine())
				log.addFine("PolicyResolverHandler skipPatIdSearch == TRUE -> do NOT search for patientID's in message");
		}
		// When no IDs were found, PAT_IDS holds [POLICY_NO_PAT_ID] while the list returned to
		// handle stays empty. This sends handle into the allowNullPatID branch, and
		// getSinglePolicyFromTransactionCache then finds the patient-less policy.
		if (ids.size() == 0)
		{
			ArrayList<String> NOPatIDList = new ArrayList<String>();
			NOPatIDList.add(POLICY_NO_PAT_ID);
			TransactionCache.addCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, PAT_IDS, false, new TransactionCacheElement(NOPatIDList));
		}
		else
			TransactionCache.addCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, PAT_IDS, false, new TransactionCacheElement(ids));
		// Without a separate transactional lookup, both cache entries hold the same list object as
		// the returned IDs.
		if (transIDs == null)
			transIDs = ids;
		TransactionCache.addCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, PAT_IDS_TRANS, false, new TransactionCacheElement(transIDs));
		log.info("PAT_IDS for policy :" + ids + " --- PAT_IDS for transaction :" + transIDs);
		return ids;
	}

	/**
	 * The handler's timer is swapped in for the duration and restored in the finally block, even
	 * on failure. The result is null when nothing was found, the element itself when exactly one
	 * policy was found, and otherwise a new PolicySet with a random UUID as its ID.
	 */
	private Element resolvePolicies(ProxyTransaction trans, String patID, String orgID, String role, String purposeOfUse) throws GeneralSAMLException, IOException, Exception
	{
		ArchiveLogMessage log = trans.log();
		TransactionTimer tm = log.addOrCreateTransactionTimer("resolvePolicies");
		TransactionTimer tmOrg = log.getTransactionTimer();
		try
		{
			log.setTransactionTimer(tm);
			ArrayList<Element> listPolicies = resolvePoliciesInt(trans, patID, orgID, role, purposeOfUse, null);
			
			Element elem = null;
			if (listPolicies.size() == 1)
			{
				elem = listPolicies.get(0);
			}
			else if (listPolicies.size() > 1)
			{
				// The handler's own setting takes precedence over the device-wide algorithm. A
				// short name gets the XACML 1.0 prefix; for example deny-overrides becomes
				// urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides, while a
				// full urn is kept unchanged.
				String policyCombiningAlgorithm = getCIValue(getHandlerCfgMap(), "policyCombiningAlgorithm");
				if (policyCombiningAlgorithm == null)
					policyCombiningAlgorithm = ProxyDevice.instanceNullAble().getUsedPolicyCombiningAlgorithm();
				if (policyCombiningAlgorithm.startsWith("urn:") == false)
					policyCombiningAlgorithm = "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:" + policyCombiningAlgorithm;

				log.addFine("PolicyResolverHandler resolvePolicies, more than one policy found, use 'PEP.createPolicySet', usedPolicyCombiningAlgorithm :" + policyCombiningAlgorithm);
				PolicyUtils pu = new PolicyUtils(log);
				elem = pu.createPolicySet(listPolicies, UUID.randomUUID().toString(), policyCombiningAlgorithm).getDocumentElement();
				if (log.shouldLog(Level.FINEST))
				{
					log.addFinest("new createPolicySet :");
					log.addFinest(ProxyUtil.elemToString(elem));
				}
			}
			return elem;
		}
		finally
		{
			tm.stopTimer();
			log.setTransactionTimer(tmOrg);
		}
	}

	/**
	 * Strategies run in list order, and each appends zero or more policies to one shared list. A
	 * strategy ending in =ONLY_IF_PREVIOUS_NULL is skipped once earlier ones found anything.
	 * Example: TOKEN_POLICY,FS_POLICY:default.xml=ONLY_IF_PREVIOUS_NULL loads the file only when
	 * the token held no policy. forcedStrategy is non-null only for template references, and it
	 * bypasses both the configured list and the emergency override.
	 */
	private ArrayList<Element> resolvePoliciesInt(ProxyTransaction trans, String patID, String orgID, String role, String purposeOfUse, String forcedStrategy) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		ProxyService service = trans.getService();
		String usedStrategyStr = forcedStrategy;
		if (forcedStrategy == null){
			usedStrategyStr = getCIValueNotNull(getHandlerCfgMap(), "loadPolicyStrategy");
		}
		String[] loadPolicyStrategy = usedStrategyStr.split(",");
		
		// The emergency strategy replaces the normal list only when it is configured; otherwise
		// the normal list is used and a warning is logged.
		if (forcedStrategy==null && purposeOfUse != null && purposeOfUse.equalsIgnoreCase("emergency"))
		{
			String s = getCfgValueStr("emergencyPolicyStrategy");
			if (s != null){
				usedStrategyStr = s;
				log.addWarn("PolicyResolverHandler resolvePolicies -> is an emergency access, use emergencyStrategy :" + usedStrategyStr);
				loadPolicyStrategy = usedStrategyStr.split(",");
			}
			else{
				log.addWarn("PolicyResolverHandler resolvePolicies -> is an emergency access, but NO emergendyStrategy found !!! use default strategy :" + usedStrategyStr);
			}
		}
	
		
		if (log.shouldLogFine())
			log.addFine("PolicyResolverHandler resolvePolicies usedLoadPolicyStrategies :" + usedStrategyStr + " for PoU :" + purposeOfUse);
		ArrayList<Element> listPolicies = new ArrayList<Element>();
		for (int i = 0; i < loadPolicyStrategy.length; i++)
		{
			// Matching is by prefix, so each strategy may carry a colon argument or the
			// ONLY_IF_PREVIOUS_NULL suffix after its name.
			if (loadPolicyStrategy[i].startsWith("TOKEN_POLICY"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy from :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
				{
					// The token is read from the transaction cache group "assertions" rather than
					// from trans.getMXUAToken(), and only its authorization assertion is searched
					// for an embedded policy.
					TransactionCacheElement<MXUAToken> tokenC = (TransactionCacheElement<MXUAToken>) TransactionCache.getCacheElem(trans, "assertions", "MXUAToken", false);
					if (tokenC != null && tokenC.getElem().getSamResult().getAuthzAssertion() != null)
					{
						Element polFromToken = XACMLPolicyStatement.getPolicy(tokenC.getElem().getSamResult().getAuthzAssertion());
						if (polFromToken != null)
						{
							if (log.shouldLogFine())
								log.addFine("PolicyResolverHandler resolvePolicies, policy from token is NOT NULL, use it !!!");
							listPolicies.add(polFromToken);
						}
						else
						{
							log.addInfo("PolicyResolverHandler resolvePolicies, policy from token is NULL");
						}
						if (log.shouldLog(Level.FINEST))
						{
							log.addFinest("policyFromToken :");
							log.addFinest(ProxyUtil.elemToString(polFromToken));
						}
					}
					else
					{
						log.addInfo("PolicyResolverHandler resolvePolicies AuthzAssertion == null, unable to load policy from token !");
					}
				}
			}
			else if (loadPolicyStrategy[i].startsWith("TOKEN_ORG"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy load for :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
					getPolicySetForToken(patID, orgID, orgID, role, purposeOfUse, trans, service, "TOKEN_ORG", listPolicies);
			}
			else if (loadPolicyStrategy[i].startsWith("BPPC"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy ( BPPC ) load for :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
					getPolicySetForToken(patID, orgID, orgID, role, purposeOfUse, trans, service, loadPolicyStrategy[i], listPolicies);
			}
			else if (loadPolicyStrategy[i].startsWith("FS_POLICY"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy ( FS_POLICY ) load for :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
				{
					String ss = loadPolicyStrategy[i];
					ss = rplcVariables(ss, orgID, role, purposeOfUse, log);
					addFsPolicies(ss, listPolicies, log);
				}
			}
			else if (loadPolicyStrategy[i].startsWith("POLREP_POLICY_IDS"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy ( POLREP_POLICY_IDS ) load for :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
				{
					String ss = loadPolicyStrategy[i];
					ss = rplcVariables(ss, orgID, role, purposeOfUse, log);
					addPolRepIDPolicies(ss, listPolicies, service, log);
				}
			}
			else if (loadPolicyStrategy[i].startsWith("DOMAIN_ID"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy ( DOMAIN_ID ) load for :" + loadPolicyStrategy[i]);
				if (useStrategy(loadPolicyStrategy[i], listPolicies, log))
					getPolicySetForToken(patID, orgID, orgID, role, purposeOfUse, trans, service, loadPolicyStrategy[i], listPolicies);
			}
			else if (loadPolicyStrategy[i].startsWith("DOMAIN_LINK"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy load for ( DOMAIN_LINK ) :" + loadPolicyStrategy[i]);
				String strategy = loadPolicyStrategy[i];
				if (useStrategy(strategy, listPolicies, log))
				{
					if (strategy.endsWith("=ONLY_IF_PREVIOUS_NULL"))
						strategy = strategy.replaceAll("=ONLY_IF_PREVIOUS_NULL", "");
					getPolicySetForToken(patID, strategy, orgID, role, purposeOfUse, trans, service, strategy, listPolicies);
				}
			}
			else if (loadPolicyStrategy[i].startsWith("TEMPLATE_POLICY"))
			{
				log.addInfo("PolicyResolverHandler resolvePolicies with strategy load for ( TEMPLATE_POLICY ) :" + loadPolicyStrategy[i]);
				String strategy = loadPolicyStrategy[i];
				if (useStrategy(strategy, listPolicies, log))
				{
					strategy = rplcVariables(strategy, orgID, role, purposeOfUse, log);
					listPolicies.add(resolveTemplatePolicy(strategy, trans, patID, orgID, role, purposeOfUse));
				}					
			}
			else
				throw new ProxyException("I010", "unknown load policy strategy '" + loadPolicyStrategy[i] + "' for PolicyResolver");
		}
		log.addInfo("PolicyResolverHandler resolvePolicies, resolved policies size :" + listPolicies.size());
		return listPolicies;
	}
	
	/**
	 * Loads a template file from policyDir. The text of each XACML 2.0 PolicySetIdReference or
	 * PolicyIdReference is treated as a strategy string; it is resolved through
	 * resolvePoliciesInt, and its one resulting policy is inserted in place of the reference.
	 * Example: a reference with text FS_POLICY:base.xml is replaced by the content of base.xml.
	 * Only these two element names in the XACML 2.0 namespace are expanded.
	 */
	private Element resolveTemplatePolicy(String strategy, ProxyTransaction trans, String patID, String orgID, String role, String purposeOfUse) throws Exception
	{
		strategy = strategy.replaceAll("=ONLY_IF_PREVIOUS_NULL", "");
		strategy = strategy.replaceAll("TEMPLATE_POLICY:", "");
		File f = getPolicyFile(strategy);
		ArchiveLogMessage log = trans.log();
		log.addInfo("PolicyResolverHandler resolveTemplatePolicy :" +  f.getAbsolutePath());
		//read policy
		Element policy = new XmlReader().read(f).getDocumentElement();
		List<Element> toBeDeleted = new ArrayList<Element>();
		NodeList nlPs = policy.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "PolicySetIdReference");
		int lenPs = 0;
		NodeList nlP = policy.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "PolicyIdReference");
		int lenP = 0;
		if (nlPs != null)
			lenPs = nlPs.getLength();
		if (nlP != null)
			lenP = nlP.getLength();
		if (lenPs != 0 || lenP != 0)
		{
			// Handle PolicySetIdReference
			for (int i = 0; i < lenPs; i++)
				setReferencedPolicy((Element) nlPs.item(i), toBeDeleted, trans, patID, orgID, role, purposeOfUse);
			// Handle PolicyIdReference
			for (int i = 0; i < lenP; i++)
				setReferencedPolicy((Element) nlP.item(i), toBeDeleted, trans, patID, orgID, role, purposeOfUse);
		}
		else{
			if (log.shouldLogFinest()){
				log.finest("found NO referenced policies");
			}
		}
		
		// References are removed only after both loops finish. getElementsByTagNameNS returns live
		// lists, so removing a reference inside a loop would shift the indexes and skip the next
		// one.
		for (Element e : toBeDeleted)
			e.getParentNode().removeChild(e);
		
		return policy;
	}
		
	/**
	 * Requires exactly one policy per reference: none or several throw. Because resolution goes
	 * back through resolvePoliciesInt, a referenced template can itself contain references.
	 */
	private void setReferencedPolicy(Element elemRef, List<Element> toBeDeleted, ProxyTransaction trans, String patID, String orgID, String role, String purposeOfUse) throws Exception
	{
		String ref = elemRef.getTextContent();
		trans.log().info("found referenced policy with strategy :" + ref);
		List<Element> referencedPolicy = resolvePoliciesInt(trans, patID, orgID, role, purposeOfUse, ref);
		if (referencedPolicy.size() == 0)
			throw new Exception("referenced policy with strategy '" + ref + "' NOT found");
		else if (referencedPolicy.size()>1)
			throw new Exception("multiple referenced policy with strategy '" + ref + "' found - only support oneF");
		else{
			// The policy belongs to another DOM document, so it is deep-imported into the
			// template's document before insertion; inserting the foreign node directly would
			// fail.
			elemRef.getParentNode().insertBefore(
					elemRef.getOwnerDocument().importNode(referencedPolicy.get(0), true),
					elemRef);
			toBeDeleted.add(elemRef);
		}
	}
	
	/**
	 * Resolved once per instance when the handler is constructed, from the policyDir property with
	 * policies as the fallback.
	 */
	private File policyDir = ProxyCodeMapper.instance().getPropFile("policyDir", "policies");

	/**
	 * Rejects any name whose canonical path leaves policyDir; for example ../other/x.xml throws.
	 * The separator is appended to the base so that a sibling directory sharing the prefix, such
	 * as policies-old, does not pass the startsWith test.
	 */
	private File getPolicyFile(String name) throws IOException
	{
		File f = new File(policyDir, name);
		String base = (policyDir != null ? policyDir : new File("")).getCanonicalPath();
		if (base.endsWith(File.separator) == false)
			base = base + File.separator;
		if (f.getCanonicalPath().startsWith(base) == false)
			throw new IOException("PolicyResolverHandler policy file is not located in policyDir :" + name);
		return f;
	}

	
	/**
	 * Both markers are stripped and the remaining text is split on "|". Blank entries are skipped,
	 * which absorbs the trailing pipe that getPolicySetForToken adds. Each file is checked with
	 * getPolicyFile, and a missing file throws instead of being ignored.
	 */
	private void addFsPolicies(String fsPolicies, ArrayList<Element> listPolicies, ArchiveLogMessage log) throws Exception
	{
		fsPolicies = fsPolicies.replaceAll("=ONLY_IF_PREVIOUS_NULL", "");
		fsPolicies = fsPolicies.replaceAll("FS_POLICY:", "");
		String[] policies = fsPolicies.split("\\|");
		log.addInfo("PolicyResolverHandler addFsPolicies :" + fsPolicies);
		
		for (int i = 0; i < policies.length; i++)
		{
			if (policies[i] != null && policies[i].trim().length() != 0)
			{
				File f = getPolicyFile(policies[i]);
				System.out.println("PolicyResolverHandler addFsPolicy :" +  f.getAbsolutePath());
				if (f.exists() == false)
					throw new Exception("PolicyResolverHandler addFsPolicy: policy NOT found :" + f.getAbsolutePath());
	    		Element pol = new XmlReader().read(f).getDocumentElement();
	    		listPolicies.add(pol);			
			}
		}
	}
	
	/**
	 * The result is added only when the repository returned a PolicySet containing at least one
	 * Policy; an empty result leaves room for later ONLY_IF_PREVIOUS_NULL strategies.
	 */
	private void addPolRepIDPolicies(String policyIDs, ArrayList<Element> listPolicies, ProxyService service, ArchiveLogMessage log) throws Exception
	{
		policyIDs = policyIDs.replaceAll("=ONLY_IF_PREVIOUS_NULL", "");
		policyIDs = policyIDs.replaceAll("POLREP_POLICY_IDS:", "");
		String[] policies = policyIDs.split("\\|");
		Element elem = getPolicySetFromPolRep(policies, log, service, "addPolRepIDPolicies");
		if (elem != null)
			listPolicies.add(elem);
	}

	/**
	 * Replaces {TOKEN_ORG}, {TOKEN_ROLE} and {TOKEN_PURPOSE} wherever they occur. A null value
	 * leaves its placeholder in the text unchanged. Example: FS_POLICY:{TOKEN_ROLE}.xml with role
	 * doctor becomes FS_POLICY:doctor.xml.
	 */
	private String rplcVariables(String polIds, String tokenOrg, String tokenRole, String purposeOfUse, ArchiveLogMessage log)
	{
		String newS = polIds;
		log.addInfo("PolicyResolverHandler rplcVariables tokenOrg :" + tokenOrg + ", tokenRole :" + tokenRole + ", purposeOfUse :" + purposeOfUse + ", polIds :" + polIds);
		if (tokenOrg != null)
			newS = newS.replaceAll("\\{TOKEN_ORG\\}", tokenOrg);
		if (tokenRole != null)
			newS = newS.replaceAll("\\{TOKEN_ROLE\\}", tokenRole);
		if (purposeOfUse != null)
			newS = newS.replaceAll("\\{TOKEN_PURPOSE\\}", purposeOfUse);
		if (newS.equals(polIds) == false){
			log.addFine("PolicyResolverHandler rplcVariables, new Value :" + polIds + ", newPolIds :" + newS);
		}
		return newS;
	}
		
	/**
	 * Policy IDs come from BPPC documents for strategies starting with BPPC and from PIX-mapped
	 * patient IDs otherwise. A null or empty ID list adds nothing. A strategy ending in FS_POLICY
	 * loads the file "<id>.xml" for each ID; for example IDs [123-dom] become 123-dom.xml|. Any
	 * other strategy fetches one combined PolicySet from the repository.
	 */
	private void getPolicySetForToken(String patID,  String mappingOrg, String tokenOrg, String role, String purposeOfUse, ProxyTransaction trans, ProxyService service, String strategy, ArrayList<Element> listPolicies) throws Exception
	{
		trans.log().addFine("PolicyResolverHandler getPolicySet, used strategy :" + strategy);
		ArchiveLogMessage log = trans.log();
		
		String[] polIDs = null;
		if (strategy.startsWith("BPPC"))
			polIDs = getPolicyIDsForPatWithBPPC(patID, tokenOrg, role, purposeOfUse, trans, service, log, strategy);
		else
			polIDs = getPolicyIDsForPatIDs(patID, mappingOrg, tokenOrg, trans, service, strategy, log);
		if (polIDs == null || polIDs.length == 0){
			log.addFine("PolicyResolverHandler getPolicySetForToken, NO policyIDs found ....");
			return;
		}
		if (strategy.endsWith("FS_POLICY")){
			String s = "";
			for (int i = 0; i < polIDs.length; i++)
				s = s + polIDs[i]+ ".xml" + "|";
			log.addFine("PolicyResolverHandler getPolicySetForToken, load from 'FileSys' policies :" + s);
			addFsPolicies(s, listPolicies, log);
		}
		else{
			log.addFine("PolicyResolverHandler getPolicySetForToken, load from 'PolRep'");
			// The request action is used only as the timer name suffix inside
			// getPolicySetFromPolRep.
			Element policy = getPolicySetFromPolRep(polIDs, log, service, trans.getAction().getRqAction());
			if (policy != null){
				listPolicies.add(policy);
			}
			else{
				log.addInfo("PolicyResolverHandler resolvePolicies, getPolicySetForToken policyElment is NULL do NOT add");
			}
		}
	}
	
	
	

		
	/**
	 * Queries approved BPPC documents for the patient and turns the event codes of documents
	 * active today into policy IDs. Returns null when no document is found. Returns an empty array
	 * when documents exist but none is active or none has a matching code. Throws when there is no
	 * patient ID or when the BPPC class code or code system is missing from SharedHandlerCfg.
	 */
	private String[] getPolicyIDsForPatWithBPPC(String patID,  String tokenOrg, String role, String purposeOfUse, ProxyTransaction trans, ProxyService service, ArchiveLogMessage log, String strategy) throws Exception
	{
		if (log.shouldLogFine())
			log.addFine("PolicyResolverHandler getPolicyIDsForPatWithBPPC, passed patID :" + patID);
	
		if (patID==null){
			throw new ProxyException("I011","NO patientID found to query BPPC document");
		}
		TransactionTimerSwap tm = new TransactionTimerSwap("getPolicyIDsForPatWithBPPC.queryBPPC", log);
		String strDomain = null;


		Hl7PatId hl7PatId = Hl7PatId.createHl7PatIdFromXdsPatID(patID);
		strDomain = hl7PatId.getDomainId();

		CodeQueryParameter healthcareFacilityTypeCodeQueryParameter = null;
		
		// Only BPPC_MS strategies add a healthcare facility type filter. Its code is the country
		// code, taken either from the patient's domain or from the sending side.
		if (strategy.startsWith("BPPC_MS"))
		{
			String countryCode = null;
			log.addFine("PolicyResolverHandler.getPolicyIDsForPatWithBPPC (" + strategy + ") try to get country ISO code");
			
			if (getCfgValueBool("useReceivingDomainToMapBPPC_HealthFacCode", false))
			{
				trans.log().addFine("PolicyResolverHandler.getPolicyIDsForPatWithBPPC useReceivingDomainToMapBPPC_HealthFacCode - try to map strDomain :" + strDomain + " - to country ISO");
				countryCode = CmCountryAccess.getGroupForIdent(strDomain);
			}
			else
				countryCode = ProxyUtil.getSndCountryIsoCode(trans);
			CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode").getCodeItem(countryCode);
			// A country code absent from the countryCode map stops resolution, because the filter
			// cannot be built without its coding scheme.
			if (ci == null)
				throw new Exception("PolicyResolverHandler.getPolicyIDsForPatWithBPPC CodeItem is NULL for codeMap 'countryCode' and countryCode " + countryCode + "");
			CodeSchema healthCode[] = {new CodeSchema(countryCode, ci.getCodingScheme())};
			healthcareFacilityTypeCodeQueryParameter = new CodeQueryParameter(healthCode, "or");
			log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC (" + strategy + ") country ISO code '" + countryCode + "', CodeSchema IS :" + healthCode[0]);
		}

		CodeItem objClassCodeItem = (CodeItem) ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPC_ClassCode");
		if (objClassCodeItem != null && objClassCodeItem.getKey() != null)
		{
			String classCodeStr = objClassCodeItem.getValue();

			CodeSchema classCodeA[] = {XdsUtil.getClassCode(classCodeStr)};
			CodeQueryParameter classCodeQueryParameter = new CodeQueryParameter(classCodeA, "or");
			List<DocumentItem> objQueriedDocItemArray = queryXdsBPPC(patID, tokenOrg, trans, service, healthcareFacilityTypeCodeQueryParameter, strDomain, strategy, classCodeQueryParameter, role, purposeOfUse, log);
			tm.stopAndReset();

			if (objQueriedDocItemArray == null || objQueriedDocItemArray.size() == 0)
			{
				log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC NO approved BPPC documents found for patient:" + patID + ", and classCode (" + classCodeA[0] + ") and healthcareFacilityTypeCode (" + ((healthcareFacilityTypeCodeQueryParameter == null) ? "null" : healthcareFacilityTypeCodeQueryParameter.getCodeSchema()[0]) + ")");
				return null;
			}
			else 
			{
				log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC found '" + objQueriedDocItemArray.size() + "' approved BPPC documents for patient:" + patID + ", with classCode (" + classCodeStr + " ) and healthcareFacilityTypeCode (" + ((healthcareFacilityTypeCodeQueryParameter == null) ? "null" : healthcareFacilityTypeCodeQueryParameter.getCodeSchema()[0]) + ")");
			}
			
			CodeItem objBPPCCodeSystemItem = (CodeItem) ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPCCodeSystem");
			if (objBPPCCodeSystemItem != null && objBPPCCodeSystemItem.getKey() != null)
			{
				ArrayList<String> polIds = new ArrayList<String>();

				
				
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
				// Formatting and reparsing with yyyyMMdd truncates each time to local midnight, so
				// the active check compares whole days only.
				Date dtNow = new Date(sdFormat.parse(sdFormat.format(Calendar.getInstance().getTime())).getTime()); 
				
				for (DocumentItem document : objQueriedDocItemArray)
				{

					Date serviceStart = null;
					if (document.getServiceStartTimeCalendar() != null)
						serviceStart = new Date(sdFormat.parse(sdFormat.format(document.getServiceStartTimeCalendar().getTime())).getTime());
					Date serviceStop = null;
					if (document.getServiceStopTimeCalendar() != null)
						serviceStop = new Date(sdFormat.parse(sdFormat.format(document.getServiceStopTimeCalendar().getTime())).getTime());

					log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC check if BPPC is active, serviceStart :" + ((serviceStart != null) ? serviceStart + "(" + serviceStart.getTime() + ")" : "null") + ", serviceStop :" +  ((serviceStop != null) ? serviceStop + "(" + serviceStop.getTime() + ")" : "null") + ", dtNow :" + dtNow + "(" + dtNow.getTime() + ")");
					// Both bounds are inclusive. A document is active on its start day and on its
					// stop day, and a missing bound is treated as open.
					if (serviceStart != null && dtNow.compareTo(serviceStart) < 0)
					{
						log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC DO NOT use BPPC, is not active (Now '" + dtNow + "' NOT < serviceStart '" + serviceStart + "') '");
					}
					else if (serviceStop != null && dtNow.compareTo(serviceStop) > 0)
					{
						log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC DO NOT use BPPC, is not active (Now '" + dtNow + "' NOT > serviceStop '" + serviceStop + "') '");
					}
					else
					{
						log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC BPPC is ACTIVE !!");
						List<IHEClassification> eventCodes = document.getEventCode();
					
						for (IHEClassification eventCode : eventCodes)
						{
							if (log.shouldLogFine())
								log.addFine("PolicyResolverHandler getPolicyIDsForPatWithBPPC EventCode: Schema (policyIDs): " + eventCode.getSchema() + " Code: " + eventCode.getNodeRepresentation());
							// Only codes whose first scheme matches the configured code system as
							// a regex are used. A code already collected, including one from
							// another document, is skipped.
							if (eventCode.getSchema() != null && eventCode.getSchema().size() > 0 && eventCode.getSchema().get(0).matches(objBPPCCodeSystemItem.getValue()) && polIds.contains(eventCode.getNodeRepresentation()) == false)
							{
								if (log.shouldLogFine())
									log.addFine("PolicyResolverHandler getPolicyIDsForPatWithBPPC add policyID :" + eventCode.getNodeRepresentation() + ", value :" + eventCode.getValue());
								String policyID = eventCode.getNodeRepresentation();
								if (policyIdTokenSuffix != null){
									policyID = rplcVariables(policyID + ":" + policyIdTokenSuffix, tokenOrg, role, purposeOfUse, log);
									log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC policyIdTokenSuffix is NOT null, newPolicyID :" + policyID + ", oldPolicyID : " + eventCode.getNodeRepresentation()); 
								}
								// The tag-prefix form is built from the raw event code, so when
								// both options are set it replaces the token-suffixed ID.
								if (policyIdBPPCTagPrefix != null){
									policyID = getTagFromDocItem(policyIdBPPCTagPrefix, document) + ":" + eventCode.getNodeRepresentation();
									log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC policyIdBPPCTagPrefix is NOT null, newPolicyID :" + policyID + ", oldPolicyID : " + eventCode.getNodeRepresentation());
								}
								policyID = getMappedBPPCPolicyID(policyID, log);
								polIds.add(policyID);
							}
						}
						// The warning tests the total collected so far, so it only fires while no
						// earlier document has contributed an ID.
						if (polIds.size() < 1)
						{
							log.addWarn("No EventCode with CodeSystem '" + objBPPCCodeSystemItem.getValue() + "' in BPPC document meta-data :" + document);
						}
					}
				}
				
				log.addInfo("PolicyResolverHandler getPolicyIDsForPatWithBPPC found '" + polIds.size() + "' policyIDs");
				return polIds.toArray(new String[polIds.size()]);
			}
			else
			{
				throw new Exception("PolicyResolverHandler.getPolicyIDsForPatWithBPPC There is no CodeSystem set in Cfg for Key 'BPPCCodeSystem' in SharedHandlerCfg.");
			}
		}
		else
		{
			throw new ProxyException("I012","No ClassCode for BPPC found in Proxy Cfg.");
		}
	}

	/**
	 * Two query paths exist. An endpoint of type SpiritWSSecurityEndpoint receives a stored query
	 * through the proxy's own RegistryStoredQuery callback. Otherwise the registry is queried
	 * directly. The part of the strategy after its first colon selects the patient ID source:
	 * received, or no argument, queries the patient's own domain, and any other value queries once
	 * per PIX-mapped ID and concatenates the results. The tag filter and the count limit then
	 * apply to either path.
	 */
	private List<DocumentItem> queryXdsBPPC(String patID, String tokenOrg, ProxyTransaction trans, ProxyService service, CodeQueryParameter healthCode, String strDomain, String strategy, CodeQueryParameter classCodeA, String tokenRole, String purposeOfUse, ArchiveLogMessage log) throws DOMException, MissingQueryArgumentException, ParserConfigurationException, SOAPException, ResultParserException, QueryCreationException, SoapRequestException, QueryFailedException, Exception
	{
		List<DocumentItem> objQueriedDocItemArray = null;
		if ((trans.getEndPoint() instanceof SpiritWSSecurityEndpoint))
		{
			log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC, found SpiritEhrWs-Endpoint, use SpiritEhrWsClientInt to perform findDocuments request to :" + trans.getEndPoint().getEndpoint());
			XdsDocumentEntryQuery deq = XdsDocumentEntryQuery.getInstance();
			Document query = deq.findDocuments(patID, classCodeA, null, null, null, null, null, healthCode, null,null,null,null, new String[] {"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});
			trans.getEndPoint().setSecurityTokens(trans.getAssertionsFor(trans.getEndPoint().getEndpoint()));
			SoapParameter soap_parameter = new SoapParameter(trans.getEndPoint(), "urn:ihe:iti:2007:RegistryStoredQuery", null, null, null, null);
			SOAPMessage findDocRq = new SoapMessageCreator().createSoap(soap_parameter, query);
			
			SOAPMessage orgRq = trans.getRqMessage();
			SOAPMessage orgRsp = trans.getRspMessage();
			try
			{
				// The transaction's messages are swapped so the callback sends the stored query.
				// The finally block restores both originals even if the call throws, so the caller
				// still sees its own request and response.
				trans.setRqMessage(findDocRq);
				ProxyUtil.getAction("urn:ihe:iti:2007:RegistryStoredQuery").getSwsCallBack().handleRq(service, trans, trans.getEndPoint(), log);
				SOAPMessage findDocResult = trans.getRspMessage();
				objQueriedDocItemArray = new ResultParser().parseDocument(findDocResult);
			}
			finally
			{
				trans.setRspMessage(orgRsp);
				trans.setRqMessage(orgRq);
			}
		}
		else
		{
			TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyUtil.getRegistryUrl");
			String BPPC_PID_RESOLVE_STRATEGY = null;
			if (strategy.indexOf(":") != -1)
				BPPC_PID_RESOLVE_STRATEGY = strategy.substring(strategy.indexOf(":")+1);
			if (BPPC_PID_RESOLVE_STRATEGY != null && !BPPC_PID_RESOLVE_STRATEGY.equals("received"))
			{
				tm=log.addOrCreateTransactionTimer("getPIDForBppcQuery");			
				Hl7PatId pixQId = Hl7PatId.createHl7PatIdFromXdsPatID(patID);
				// Each mapped ID may live in a different domain, so the registry URL is looked up
				// per ID. A domain without a registry aborts the whole query.
				ArrayList<Hl7PatId> list = ProxyPixQ.getPIDsForPolicySet(service, pixQId, tokenOrg, trans);
				tm.stopTimer();
				log.info("PolicyResolverHandler.getPolicyIDsForPatWithBPPC - used PIX for determining BPPC IDs - found '" + list + "' PIDs for BPPC query");
				ArrayList<DocumentItem> bppcs = new ArrayList<DocumentItem>();
				tm=log.addOrCreateTransactionTimer("queryBPPCsForPIDs." + list.size());
				for(int i = 0;i < list.size(); i++)
				{
					patID = list.get(i).createXdsPatId();
					log.info("PolicyResolverHandler.getPolicyIDsForPatWithBPPC with PID :" + patID);

					XdsStoredQuery objStoredQuery = new XdsStoredQuery();
					String strRegistryURL = ProxyUtil.getRegistryUrl(trans,list.get(i).getDomainId(), this);
					tm.stopTimer();

					if (strRegistryURL == null)
						throw new Exception("PolicyResolverHandler.getPolicyIDsForPatWithBPPC NO XdsRegistry URL found  for domain '" + list.get(i).getDomainId());
					objStoredQuery.setSoapEndpoint(new XdsB12Endpoint(strRegistryURL, trans.getAssertionsFor(strRegistryURL)));
					objQueriedDocItemArray = objStoredQuery.getDocumentsForPatient(new XdsAuditParameter("PolicyResolverHandler.queryBPPC",null,null,null), patID, classCodeA, null, null, null, null, null, healthCode, null,null,null,null,new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});
					for (DocumentItem document : objQueriedDocItemArray)
						bppcs.add(document);
				}
				tm.stopTimer();
				objQueriedDocItemArray = bppcs;
			}
			else
			{
				tm=log.addOrCreateTransactionTimer("queryBPPCsForPID");			
				String strRegistryURL = ProxyUtil.getRegistryUrl(trans,strDomain, this);
				tm.stopTimer();
				if (strRegistryURL == null)
					throw new Exception("PolicyResolverHandler.getPolicyIDsForPatWithBPPC NO XdsRegistry URL found  for domain '" + strDomain);
				XdsStoredQuery objStoredQuery = new XdsStoredQuery();
				objStoredQuery.setSoapEndpoint(new XdsB12Endpoint(strRegistryURL, trans.getAssertionsFor(strRegistryURL)));
				objQueriedDocItemArray = objStoredQuery.getDocumentsForPatient(new XdsAuditParameter("PolicyResolverHandler.queryBPPC",null,null,null), patID, classCodeA, null, null, null, null, null, healthCode, null,null,null,null,new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});
				tm.stopTimer();				
			}
		}
		
		if (xdsBPPCFilterTag != null)
		{
			TransactionTimer tm = log.addOrCreateTransactionTimer("handleXdsBPPCFilterTag");				
			log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC, xdsBPPCFilterTag is :" + xdsBPPCFilterTag);
			// The filter is copied before variable replacement, so the configured template keeps
			// its placeholders for the next request.
			String cpXdsBPPCFilterTag = xdsBPPCFilterTag;
			cpXdsBPPCFilterTag = rplcVariables(cpXdsBPPCFilterTag, tokenOrg, tokenRole, purposeOfUse, log);
			// The filter is split on "=" into exactly two parts, so the regex itself cannot
			// contain "=". Example: AuthorInstitutionID={TOKEN_ORG} keeps the documents whose
			// first author institution ID equals the token organisation.
			String args[] = cpXdsBPPCFilterTag.split("\\=");
			if (args.length != 2)
				throw new Exception("xdsBPPCFilterTag found with wrong format - need 'tag=regExValue' - found :" + cpXdsBPPCFilterTag);

			ArrayList<DocumentItem> list = new ArrayList<DocumentItem>();
			for (DocumentItem document : objQueriedDocItemArray)
			{
				String value = getTagFromDocItem(args[0], document);
				value = getMappedBPPCPolicyID(value, log);
				String matchingVal = args[1]; 
				// String.matches requires the whole value to match, and the value is mapped
				// through bppcPolicyIDMapping before the test.
				if (value.matches(matchingVal))
				{
					log.addFine("BPPC tag '" + args[0] + "/" + value + "' is matching regEx :" + matchingVal + " - use this BPPC");
					list.add(document);
				}
				else
				{
					log.addFine("BPPC tag '" + args[0] + "/" + value + "' is NOT matching regEx :" + matchingVal + " - do NOT use this BPPC");
				}
			}
			objQueriedDocItemArray = list;
			tm.stopTimer();				
		}
			
		// The documents are copied before sorting, so the list returned by the query is not
		// reordered.
		if (maxBPPCCount != -1 && maxBPPCCount > 0 && objQueriedDocItemArray.size() > maxBPPCCount)
		{
			TransactionTimer tm = log.addOrCreateTransactionTimer("handleBPPCMaxCount");				
			log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC, max configured BPPCCount is :" + maxBPPCCount + " but :" + objQueriedDocItemArray.size() + " BPPCs found - start to sort-out");
			ArrayList<DocumentItem> list = new ArrayList<DocumentItem>();
			for (DocumentItem document : objQueriedDocItemArray)
				list.add(document);
		
			// newest creation time first
			Collections.sort(list, new Comparator<DocumentItem>(){
				@Override
				public int compare(DocumentItem v1, DocumentItem v2) {
					Long o1 = new Long(0);
					Long o2 = new Long(0);
					if (v1.getCreationTimeCalendar() != null)
						o1 = v1.getCreationTimeCalendar().getTimeInMillis();
					if (v2.getCreationTimeCalendar() != null)
						o2 = v2.getCreationTimeCalendar().getTimeInMillis();
					return o1.compareTo(o2) * -1;
				}});
		
			// Example: with 5 documents and a limit of 2, the two newest stay and the other three
			// are removed.
			int realCnt = 0;
			for (int i = 0; i < list.size(); i++)
			{
				realCnt++;
				if (i < maxBPPCCount)
					log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC, keep BPPC with date '" + list.get(i).getCreationTime() + "' - act cnt :" + realCnt + ", maxCfgBPPCCount :" + maxBPPCCount);
				else
				{
					log.addInfo("PolicyResolverHandler.getPolicyIDsForPatWithBPPC, remove BPPC with date '" + list.get(i).getCreationTime() + "' - act cnt :" + realCnt + ", maxCfgBPPCCount :" + maxBPPCCount);
					// Stepping the index back after the removal makes the next iteration examine
					// the element that moved into this slot.
					list.remove(i);
					i--;
				}
			}
			objQueriedDocItemArray = list;
			tm.stopTimer();
		}
		return objQueriedDocItemArray;
	}


	
	/**
	 * Rewrites the caller's ID array in place with createValidPolicyID before lookup. With caching
	 * on, each ID is looked up in PolicyFsCache first. The misses are fetched in one repository
	 * call and must come back in the same number, or an exception is thrown; a call returning none
	 * is logged, and the policies already found are used. A repository miss reported by
	 * UnableToRetrievePolicyException yields null. Returns null whenever the result has no XACML
	 * 2.0 Policy element, so that later strategies still run.
	 */
	private Element getPolicySetFromPolRep(String polIDs[], ArchiveLogMessage log, ProxyService service, String ident) throws Exception
	{
		for (int i = 0; i < polIDs.length; i++)
			polIDs[i] = createValidPolicyID(polIDs[i], log);
		String pIDsStr = ProxyUtil.stringArrToString(polIDs);
		TransactionTimer tm = log.addOrCreateTransactionTimer("getPolicySetFromPolRep" + ident);
		Element policySet = null;
		try
		{
			String policyCombiningAlgorithm = getCIValue(getHandlerCfgMap(), "policyCombiningAlgorithm");
			if (policyCombiningAlgorithm == null)
			{
				if (log.shouldLogFine())
				{
					log.addFine("PolicyResolverHandler getPolicySetFromPolRep USE policyCombiningAlgorithm from ProxyDevice (policyCombiningAlgorithm of handler == null) ");
				}
				policyCombiningAlgorithm = ProxyDevice.instanceNullAble().getUsedPolicyCombiningAlgorithm();
			}
			if (policyCombiningAlgorithm.startsWith("urn:") == false){
				policyCombiningAlgorithm = "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:" + policyCombiningAlgorithm;
			}
			log.addInfo("PolicyResolverHandler getPolicySetFromPolRep for ID's :" + pIDsStr + " -> with policyCombiningAlgorithm :" + policyCombiningAlgorithm + ", cachePolicies :" + cachePolicies);
			if (cachePolicies)
			{
				TransactionTimer tmFromCache = tm.addChild("getPolicySetFromPolRep.getFromCache");				
				ArrayList<Element> policies = new ArrayList<Element>();
				// Misses are collected as a comma-terminated string. split drops the trailing
				// empty entry, so a,b, becomes [a, b].
				String policiesNotFoundInCacheStr = "";
				for (int i = 0; i < polIDs.length; i++)
				{
					Element elem = PolicyFsCache.instance().getPolicy(polIDs[i], log);
					if (elem == null)
						policiesNotFoundInCacheStr = policiesNotFoundInCacheStr + polIDs[i] + ",";
					else
						policies.add(elem);
				}
				tmFromCache.stopTimer();
				if (policiesNotFoundInCacheStr.trim().length() > 0)
				{
					log.addFine("PolicyResolverHandler getPolicySetFromPolRep NOT all policies found in cache :" + policiesNotFoundInCacheStr);
					String[] policiesNotFoundInCache = policiesNotFoundInCacheStr.split(",");
					tmFromCache = tm.addChild("getPolicySetFromPolRep.getFromPolRep");				
					log.addInfo("PolicyResolverHandler getPolicySetFromPolRep NOT all policies found in cache, allPolicies :" + pIDsStr+ " -> NOT found in cache '" + policiesNotFoundInCacheStr + "', retrieve from PolRep");
					Element[] policiesFromRep = retrievePolicies(log, policiesNotFoundInCache);
					if (policiesFromRep == null || policiesFromRep.length == 0){
						log.addInfo("unable to get policiesNotFoundInCache from polRep - NO policy returned, ignore and conintinue with next startegy");
					}
					else if (policiesFromRep != null && policiesFromRep.length == policiesNotFoundInCache.length)
					{
						for (int i = 0; i < policiesFromRep.length; i++)
							policies.add(policiesFromRep[i]);
						tmFromCache.stopTimer();
						tmFromCache = tm.addChild("getPolicySetFromPolRep.storeToCache");
						// Only the freshly fetched policies are written to the cache; those that
						// came from it are not stored again.
						PolicyFsCache.instance().storePolicies(policiesFromRep, log);
						tmFromCache.stopTimer();
					}
					else{
						if (policiesFromRep.length > 0)
							log.addInfo("policiesFromRep :" + ProxyUtil.elemToString(policiesFromRep[0]));
						throw new Exception("NOT all policies found in PolRep, searched for :" + policiesNotFoundInCache.length + ", found " + (policiesFromRep == null ? "null" : policiesFromRep.length));
					}
				}
				else
				{
					if (log.shouldLogFine())
						log.addFine("PolicyResolverHandler getPolicySetFromPolRep all policies found in cache :" + pIDsStr);
				}
				if (log.shouldLogFine())
					log.addFine("PolicyResolverHandler getPolicySetFromPolRep start to createPolicySet, size policies :" + policies.size());
				tmFromCache = tm.addChild("getPolicySetFromPolRep.createPolicySet");
				PolicyUtils utils = new PolicyUtils(log);
				policySet = utils.createPolicySet(policies, UUID.randomUUID().toString(), policyCombiningAlgorithm).getDocumentElement();
				tmFromCache.stopTimer();
			}
			else
			{
				policySet = retrievePolicySet(log, polIDs, policyCombiningAlgorithm);
			}
		}
		catch(UnableToRetrievePolicyException e)
		{
			log.addInfo("PolicyResolverHandler (UnableToRetrievePolicy) getPolicySetFromPolRep NO policySet found for for ID's :" + pIDsStr);
		}
		if (log.shouldLog(Level.FINEST))
		{
			log.addFinest("PolicyResolverHandler getPolicySetFromPolRep created policySet:\n" + ProxyUtil.elemToString(policySet));
		}
		tm.stopTimer();
		int nlSize = 0;
		if (policySet!= null){
			// A PolicySet that holds only nested PolicySets without any Policy element counts as
			// empty here.
			NodeList policies = policySet.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Policy");
			if (policies != null){
				nlSize = policies.getLength();
			}
		}
		if (nlSize == 0){
			log.addInfo("PolicyResolverHandler getPolicySetFromPolRep SUCCESS but policySet is empty for polIDs :" + pIDsStr + ", continue searching policy with next strategy");
			return null;
		}
		if (log.shouldLogFine()){
			log.addInfo("PolicyResolverHandler SUCCESS getPolicySetFromPolRep polIDs :" + pIDsStr + ", policies size :" + nlSize);
		}
		return policySet;
	}
	
	
	/**
	 * The repository client is selected by polRepCfgInstance, which has a built-in default name.
	 * With syncPolRepRequest set, the call holds the static lock for its whole duration.
	 */
	private Element[] retrievePolicies(ArchiveLogMessage log, String[] policySetsId) throws Exception{
		if (syncPolRepRequest){
			synchronized(syncPolRepRequestObj){
				log.info("PolicyResolverHandler retrievePolicies use syncPolRepRequest ..");
				return  PolicyUtilsClient.getInstance(log, getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY")).retrievePolicySets(policySetsId);
			}
		}
		log.fine("PolicyResolverHandler retrievePolicies use NOT syncPolRepRequest ..");
		return  PolicyUtilsClient.getInstance(log, getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY")).retrievePolicySets(policySetsId);
	}

	/**
	 * Same locking as retrievePolicies, but the repository builds the PolicySet itself with the
	 * given combining algorithm and a random UUID as its ID.
	 */
	private Element retrievePolicySet(ArchiveLogMessage log, String[] policySetsId, String policyCombiningAlgorithm) throws Exception{
		if (syncPolRepRequest){
			synchronized(syncPolRepRequestObj){
				log.info("PolicyResolverHandler retrievePolicySet use syncPolRepRequest ..");
				return  PolicyUtilsClient.getInstance(log, getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY")).retrievePolicySetsAndCreatePolicySet(policySetsId, policyCombiningAlgorithm, UUID.randomUUID().toString()).getDocumentElement();
			}
		}
		log.fine("PolicyResolverHandler retrievePolicySet use NOT syncPolRepRequest ..");
		return  PolicyUtilsClient.getInstance(log, getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY")).retrievePolicySetsAndCreatePolicySet(policySetsId, policyCombiningAlgorithm, UUID.randomUUID().toString()).getDocumentElement();
	}

	/**
	 * Builds repository IDs of the form patId-domainId-ext. For each patient ID, there is one ID
	 * per policyIdExt entry. Example: patient 123 in domain 1.2.3, with policyIdExt TOKEN_ORG,x
	 * and organisation O, gives [123-1.2.3-O, 123-1.2.3-x]; an empty policyIdExt gives
	 * [123-1.2.3]. Returns null when PIX yields no IDs. The timer is restored in the finally
	 * block.
	 */
	@SuppressWarnings({ "unchecked"})
	private String[] getPolicyIDsForPatIDs(String patID, String mappingOrg, String tokenOrg, ProxyTransaction trans, ProxyService service, String strategy, ArchiveLogMessage log) throws Exception
	{
		TransactionTimer tmOrg = log.getTransactionTimer();
		TransactionTimer tm = log.addOrCreateTransactionTimer("getPolicyIDsForPatIDs");
		try
		{
			log.setTransactionTimer(tm);
			if (patID == null)
				throw new Exception("PolicyResolverHandler.getPolicyIDsForPatIDs NO patID found !!!!");
			
			Hl7PatId hl7PatId = Hl7PatId.createHl7PatIdFromXdsPatID(patID);
			
			ArrayList<Hl7PatId> patIds = new ArrayList<Hl7PatId>();
			if (strategy.startsWith("DOMAIN_ID"))
			{
				log.info("PolicyResolverHandler getPolicyIDsForPatIDs - strategy is :" + strategy);
				// For DOMAIN_ID the domain pattern also becomes the mapping organisation, so a
				// non-matching patient is mapped via PIX into that domain.
				String dom = strategy.replaceAll("DOMAIN_ID:", "");
				dom = dom.trim();
				mappingOrg = dom;
				if (hl7PatId.getDomainId().matches(dom))
				{
					log.info("PolicyResolverHandler getPolicyIDsForPatIDs - hl7PatId.getDomainId is matching :" + dom + ", use it for policyID");
					patIds.add(hl7PatId);
				}
			}
			if (patIds.size() == 0)
			{
				if (mappingOrg == null)
					throw new Exception("PolicyResolverHandler getPolicyIDsForPatIDs orgID == null, need orgID to map to localPiDomain !");
				patIds = ProxyPixQ.getPIDsForPolicySet(service, hl7PatId, mappingOrg, trans);
			}
			
			if (patIds == null || patIds.size() == 0)
			{
				log.addWarn("PolicyResolverHandler getPolicyIDsForPatIDs Hl7PatId is null after PixQ !");
			}
			else
			{
				log.addInfo("PolicyResolverHandler" + "getPolicyIDsForPatIDs found patID's for loading policies, size :" + patIds.size() + ", convert to policy id's, policyIdExt :" + policyIdExt);
				
				String[] idsExts = policyIdExt.split(",");
			
				// The array is sized as patients times extensions, and every slot is filled
				// because blank extensions still produce an ID.
				String[] polIDs = new String[patIds.size() * idsExts.length];
				int polCnt = 0;
				for (int i = 0; i < patIds.size(); i++)
				{
					Hl7PatId hl7PId = patIds.get(i);
					if (log.shouldLog(Level.FINE))
						log.addFine("PolicyResolverHandler " + hl7PId);
					for (int j = 0; j < idsExts.length; j++)
					{
						if (idsExts[j].trim().length()>0)
						{
							String ext = idsExts[j];
							if (ext.equals("TOKEN_ORG"))
								ext = tokenOrg;
							polIDs[polCnt] = hl7PId.getPatId() + "-" + hl7PId.getDomainId() + "-" + ext;							
						}
						else
							polIDs[polCnt] = hl7PId.getPatId() + "-" + hl7PId.getDomainId();
						log.addFine("PolicyResolverHandler getPolicyIDsForPatIDs policyID :" + polIDs[polCnt]);
						polCnt++;
					}
				}
				return polIDs;
			}
			return null;
		}
		finally
		{
			tm.stopTimer();
			log.setTransactionTimer(tmOrg);
		}
	}
	
	
	
	/**
	 * Extracts document unique IDs from the retrieve request and returns the marker when there are
	 * none. With allowCacheRq it looks them up in the proxy cache database. On a miss with
	 * allowQueryMetadata, it queries the registry for those documents and either lets the
	 * configured attribute cache handler parse the response or reads the patient ID straight from
	 * it. Only the first cache entry supplies the patient ID. Returns null when every source
	 * fails.
	 */
	private String getPatIdFromCache(ProxyTransaction trans, ProxyService service, boolean useSpiritTransactionPatID, ArchiveLogMessage log) throws Exception
	{
		TransactionTimer tm = log.addOrCreateTransactionTimer("getPatIdFromCache");
		TransactionTimer tmOrg = log.getTransactionTimer();
		log.setTransactionTimer(tm);
		log.addInfo("PolicyResolverHandler getPatIdFromCache found NO patID in MSG, try to get UniqueID from retrieveRQ... ");
		String stra[] = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), log, true);
		if (stra == null || stra.length == 0)
		{
			log.addInfo("PolicyResolverHandler getPatIdFromCache unable to get PatID or UniqueID from MSG !");
			tm.stopTimer();
			log.setTransactionTimer(tmOrg);
			// marker value: no unique IDs in the request
			return "NOTHING-FOUND-STOP-1-1-1-STOP";
		}
			
		
		
		String idOrList = ProxyUtil.stringArrToString(stra);
		ArrayList<ProxyCachDto> listCache = null;
		if (allowCacheRq)
			listCache = ProxyCacheDbManag.instance().getPorxyCacheDtos(3, idOrList, ProxyXdsCacheResourceDto.getDtoCrea(), log);
		String patID = null;
		tm.stopTimer();
		log.setTransactionTimer(tmOrg);
		if (listCache == null || listCache.size() == 0)
		{
			if (allowQueryMetadata)
			{	
				tm = log.addOrCreateTransactionTimer("HandleQueryMetadata");
				tmOrg = log.getTransactionTimer();
				log.setTransactionTimer(tm);
				try
				{
				
					log.addInfo("PolicyResolverHandler getPolicyIDsForPatIDs found NOT all UniqueIds from RQ in ProxyDBCache ! try to query from XDSReg :,\n   " +
							"    IDList :" + idOrList + "\n       " +
									"ProxyDBCacheList :" + listCache + ", allowQueryMetadata == TRUE, usedXdsAttributeCacheHandler '" + usedXdsAttributeCacheHandler + "', query from URL '" + trans.getEndPoint() + "'  \n");
					SOAPMessage soap = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(idOrList, trans, null);	
					if (usedXdsAttributeCacheHandler != null)
					{
						HandlerInjection chacheHandler = ProxyDevice.instance(log).getHandlernjections().getHandlerInjection(usedXdsAttributeCacheHandler);
						if (chacheHandler == null)
							throw new Exception("PolicyResolverHandler usedXdsAttributeCacheHandler NOT found :" + usedXdsAttributeCacheHandler);
						log.addFine("PolicyResolverHandler found xdsAttributeCacheHandler :" + chacheHandler.getHandler().toString() + ", call handleRsp .....");
						// A separate transaction with the RegistryStoredQuery action carries the
						// query response, so the attribute cache handler reads it as a query
						// result and the original transaction is left unchanged.
						ProxyTransaction XdsQTrans = new ProxyTransaction(log, service.getProxyServiceType(), trans.getReadableAction(), trans.getRqMessage(), trans.getHttpRequest(), "urn:ihe:iti:2007:RegistryStoredQuery", trans.getSndMsgID());
						XdsQTrans.setRspMessage(soap);
						listCache = ((XdsAttributeCacheHandler) chacheHandler.getHandler()).handle(XdsQTrans, soap, allowCacheRq, false);
						if (listCache != null && listCache.size() > 0)
						{
							cacheCacheResult(listCache, trans);
							patID = getPatIdFromCacheDto((ProxyXdsCacheResourceDto) listCache.get(0),useSpiritTransactionPatID);
							log.addInfo("PolicyResolverHandler getPatIdFromCache after XDS query :" + patID);
						}
					}
					if (listCache == null || listCache.size() == 0)
					{
						// Also reached when the cache handler is configured but returned no
						// entries, so the raw registry response stays a fallback source.
						patID = XdsUtil.getPatientIDFromSubmitRqOrQueryRsp(ProxyUtil.getRootElemFromSoapRsp(soap, ProxyUtil.getAction("urn:ihe:iti:2007:RegistryStoredQuery"), true), log);
						log.addInfo("PolicyResolverHandler getPatIdFromCache == null and NO cache handler found, read patID from queryRq :" + patID);
					}
					tm.stopTimer();
				}
				finally
				{
					tm.stopTimer();
					log.setTransactionTimer(tmOrg);
				}
			}
			else
			{
				if (log.shouldLogFine())
					log.addFine("PolicyResolverHandler getPatIdFromCache -> allowQueryMetadata == FALSE");
			}
		}
		else
		{
			cacheCacheResult(listCache, trans);
			patID = getPatIdFromCacheDto((ProxyXdsCacheResourceDto) listCache.get(0),useSpiritTransactionPatID);
			log.addInfo("PolicyResolverHandler getPatIdFromCache :" + patID);
		}
		return patID;
	}
	
	
	/**
	 * The header patient ID is preferred only when useSpiritTransactionPatID is set, and the plain
	 * patient ID is used when the header value is null.
	 */
	private String getPatIdFromCacheDto(ProxyXdsCacheResourceDto dto, boolean useSpiritTransactionPatID)
	{
		String patID = null;
		if (useSpiritTransactionPatID)
			patID = dto.getSpiritTransactionPatientID();
		if (patID == null)
			patID = dto.getPatientID();
		return patID;
	}
	
	/**
	 * Only an unambiguous single cache entry is stored, keyed by its second index value. With
	 * several entries nothing is stored.
	 */
	private void cacheCacheResult(ArrayList<ProxyCachDto> listCache, ProxyTransaction trans)
	{
		if (listCache.size() == 1)
			TransactionCache.addCacheElem(trans, "RetrieveCachMetadata", listCache.get(0).getIndexValue2(), new TransactionCacheElement(listCache.get(0)));
	}

	/**
	 * Returns false only for a strategy marked ONLY_IF_PREVIOUS_NULL when policies already exist;
	 * every other strategy always runs.
	 */
	private boolean useStrategy(String strategy, ArrayList listPolicies, ArchiveLogMessage log)
	{
		if (strategy.endsWith("=ONLY_IF_PREVIOUS_NULL") && listPolicies.size() > 0 ){
			log.addInfo("PolicyResolverHandler resolvePolicies ONLY_IF_PREVIOUS_NULL found but have already policies found, do not use " + strategy + " strategy !!");
			return false;
		}
		return true;
	}


	/**
	 * Looks up the policy cached for this patient ID and falls back to the patient-less entry,
	 * returning null when neither exists. polTransCacheGr must equal the policyTransCacheGroup of
	 * the resolver that wrote the entry, or nothing is found.
	 */
	@SuppressWarnings( { "unchecked"})
	public static Element getPolicyFromTransactionCache(ProxyTransaction trans, String id, String polTransCacheGr)
	{
		TransactionCacheElement<Element> tokenC = (TransactionCacheElement<Element>) TransactionCache.getCacheElem(trans, "PolicyResolver_" + polTransCacheGr, id, false);
		if (tokenC == null)
		{
			
			trans.log().addFine("PolicyResolverHandler getPolicyFromTransactionCache with gr 'PolicyResolver_" + polTransCacheGr + "' and id '" + id +  "' NOT found, try to get policy with POLICY_NO_PAT_ID key ....");
			tokenC = (TransactionCacheElement<Element>) TransactionCache.getCacheElem(trans, "PolicyResolver_" + polTransCacheGr, POLICY_NO_PAT_ID, false);
			if (tokenC == null)
			{
				trans.log().addFine("PolicyResolverHandler getPolicyFromTransactionCache with gr 'PolicyResolver_" + polTransCacheGr + "' and id '" + POLICY_NO_PAT_ID +  "' also NOT found, return NULL policy");
				return null;
			}
		}
		return tokenC.getElem();
	}
	
	/**
	 * Intended for transactions about at most one patient: it throws when PAT_IDS holds several
	 * IDs. A PAT_IDS list of [POLICY_NO_PAT_ID] returns the patient-less policy. The result is
	 * null when PAT_IDS is absent or when no policy was cached for that entry.
	 */
	@SuppressWarnings("unchecked")
	public static Element getSinglePolicyFromTransactionCache(ProxyTransaction trans, String polTransCacheGr) throws Exception
	{
		TransactionCacheElement<ArrayList<String>> elem = (TransactionCacheElement<ArrayList<String>>) TransactionCache.getCacheElem(trans, "PolicyResolver_" + polTransCacheGr, PAT_IDS, false);
		Element policy = null;
		if (elem != null)
		{
			trans.log().addInfo("PolicyResolverHandler getSinglePolicyFromTransactionCache with gr 'PolicyResolver_" + polTransCacheGr + "'");
			ArrayList<String> listPatIds = elem.getElem();
			if (listPatIds.size() > 1)
			{
				throw new Exception("PolicyResolverHandler getSinglePolicyFromTransactionCache more than one patID found !!!!!!! :" + listPatIds);
			}
			TransactionCacheElement<Element> pol =  (TransactionCacheElement<Element>) TransactionCache.getCacheElem(trans, "PolicyResolver_" + polTransCacheGr, listPatIds.get(0), false);
			if (pol != null)
				policy = pol.getElem();
		}
		return policy;
	}

	/**
	 * Used by init to log the settings. Only a subset of the fields is included.
	 */
	public String cfgToString(){
		return 
		"\n" +
		"\t\t\t\t------- allowNullPatID '" + allowNullPatID + "', useDefaultPolicy '" + useDefaultPolicy + "'\n" +
		"\t\t\t\t------- skipPatIdSearch '" + skipPatIdSearch + "', allowCacheRq '" + allowCacheRq + "'\n" +
		"\t\t\t\t------- allowQueryMetadata '" + allowQueryMetadata + "', policyIdExt '" + policyIdExt + "'\n" +
		"\t\t\t\t------- usedXdsAttributeCacheHandler '" + usedXdsAttributeCacheHandler + "', policyTransCacheGroup '" + policyTransCacheGroup + "', syncPolRepRequest '" + syncPolRepRequest + "', makePolicyIdValid '" + makePolicyIdValid + "', policyIdPrefix '" + policyIdPrefix + "'\n"; 
	}
	
	
	/**
	 * With makePolicyIdValid set, returns policyIdPrefix followed by the Base64 of the ID, with
	 * line breaks removed so that the encoded form stays a single token. Otherwise the ID is
	 * returned unchanged.
	 */
	private String createValidPolicyID(String orgID, ArchiveLogMessage log) throws Exception{
		if (makePolicyIdValid){
			String newId = policyIdPrefix + Base64Util.encodeB64(orgID).replace("\n", "");
			if (log.shouldLogFine()){
				log.addFine("PolicyResolverHandler createValidPolicyID, old :" + orgID + ", new :" + newId);
			}
			return newId;
		}
		else{
			return orgID;
		}
	}

	/**
	 * Returns the ID unchanged when no mapping is configured; otherwise returns the value
	 * bppcPolicyIDMapping gives for it. The same translation is used for policy IDs and for filter
	 * tag values.
	 */
	private String getMappedBPPCPolicyID(String orgID, ArchiveLogMessage log) throws Exception{
		if (bppcPolicyIDMapping == null){
			return orgID;
		}
		else{
			String newID = bppcPolicyIDMapping.getCIValue(orgID, orgID);
			if (log.shouldLogFine())
				log.fine("PolicyResolverHandler - getMappedBPPCPolicyID - orgID :" + orgID + ", newID :" + newID);
			return newID;
		}
	}

	/**
	 * Supports four tags, matched ignoring case, and reads only the first author and its first
	 * institution or role. Missing data yields a fixed text beginning with "null-" instead of
	 * null, so that a filter regex can still match or reject it; AuthorInstitutionID also yields
	 * null-AuthorInstitution. Any other tag throws.
	 */
	public String getTagFromDocItem(String tag, DocumentItem doc) throws Exception
	{
		if (tag.equalsIgnoreCase("AuthorInstitution"))
		{
			if (doc.getAuthor() == null || doc.getAuthor().size() == 0)
				return "null-AuthorInstitution";
			else if (((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution() != null && ((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution().size() > 0)
				return ((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution().get(0);
			else
				return "null-AuthorInstitution";
		}
		if (tag.equalsIgnoreCase("AuthorInstitutionID"))
		{
			if (doc.getAuthor() == null || doc.getAuthor().size() == 0)
				return "null-AuthorInstitution";
			else if (((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution() != null && ((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution().size() > 0)
				return new XONProx(((AuthorMetadata) doc.getAuthor().get(0)).getAuthorInstitution().get(0)).getXDSCompleteOrgID();
			else
				return "null-AuthorInstitution";
		}
		if (tag.equalsIgnoreCase("SourceRecordTargetID"))
		{
			if (doc.getSourceRecordTargetID() == null)
				return "null-SourceRecordTargetID";
			else
				return doc.getSourceRecordTargetID();
		}
		if (tag.equalsIgnoreCase("AuthorRole"))
		{
			if (doc.getAuthor() == null || doc.getAuthor().size() == 0)
				return "null-AuthorRole";
			else if (((AuthorMetadata) doc.getAuthor().get(0)).getAuthorRole() != null && ((AuthorMetadata) doc.getAuthor().get(0)).getAuthorRole().size() > 0)
				return ((AuthorMetadata) doc.getAuthor().get(0)).getAuthorRole().get(0);
			else 
				return "null-AuthorRole";
		}
		throw new Exception("unsupported met-data tag :" + tag);
	}	

	
	
	public static void main(String[] args)
	{
		
	}
	
}
