/*
 * Sends XDS registry stored queries and repository retrieves for a proxy transaction, and returns
 * either the raw SOAP response or a parsed document. Each public method first resolves a target
 * URL, through getRegistryUrl for registry calls or through an inline fallback chain in
 * retrieveDoc. It then creates a fresh XdsConsumer, adds keystore and truststore settings through
 * setSSLToConsumer when the URL is https, and usually applies configured timeouts. The request
 * goes out through a SoapSecurityEndpoint carrying the transaction's assertions for that URL. Only
 * the unique-ID document query caches its result, per transaction, in TransactionCache; the single
 * shared instance holds no request state.
 */
package com.lanbelor.proxy.cache;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapper;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapperClient;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.io.XdsConsumerRequest;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsDocumentEntryQuery;
import com.lanbelor.xds.query.stored.XdsFolderQuery;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ProxyXdsConsumer {

	/**
	 * Created eagerly by the static block below; the class has no other fields, so every method
	 * works only on its arguments and on external configuration.
	 */
	private static ProxyXdsConsumer instance;
	
	static
	{
	    instance = new ProxyXdsConsumer();
	}
	
	/**
	 * Returns the instance built at class initialization, so callers never see null here.
	 */
	public static ProxyXdsConsumer instance()
	{ return instance; };
	
	/**
	 * 
	 * @param idUniqueIdsList id list for "QUERY_MODE"="UNIQUE_ID"
	 */
	public SOAPMessage queryForDocsWithUIDsCached(String idUniqueIdsList, ProxyTransaction proxyTrans, String optXdsRegUrl) throws Exception
	{
		// Delegates with a null UUID list, so the registry is queried by unique IDs alone.
		return queryForDocsWithUIDsCached(idUniqueIdsList, null, proxyTrans, optXdsRegUrl);
	};
	
	/**
	 * Returns a cached response when the same lists and registry were already queried within this
	 * transaction. Otherwise it sends a documents query built from the comma-separated entry UUIDs
	 * and unique IDs, and caches the non-null result under the same key.
	 */
	public SOAPMessage queryForDocsWithUIDsCached(String idUniqueIdsList, String uuidList, ProxyTransaction proxyTrans, String optXdsRegUrl) throws Exception
	{
		ArchiveLogMessage log = proxyTrans.log();
		
		log.addInfo("ProxyXdsConsumer, queryForDocsWithUIDsCached :" + idUniqueIdsList + ", uuidList:" + uuidList + ", optXdsRegUrl :" + optXdsRegUrl);
		
		TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyXdsConsumer.queryForDocsWithUIDsCached");
		
		// The URL is resolved before the key is built, so a null argument and an explicit URL that
		// resolve to the same registry share one cache entry.
		optXdsRegUrl = getRegistryUrl(optXdsRegUrl, log, proxyTrans);
		
		// String concatenation turns a null list into the text "null"; for example, ids "a,b", a
		// null uuidList and registry URL R give the key "a,bnull" followed by R.
		String cacheKey = idUniqueIdsList + uuidList + optXdsRegUrl.toString();
		
		// The lookup is scoped to proxyTrans and to this method's name; the unchecked cast holds
		// because only SOAPMessage elements are stored under that name.
		TransactionCacheElement<SOAPMessage> cache = (TransactionCacheElement<SOAPMessage>)TransactionCache.getCacheElem(proxyTrans, "queryForDocsWithUIDsCached", cacheKey); 
		
		// A hit returns the stored message object itself without any network call.
		if (cache != null)
		{
			log.addInfo("ProxyXdsConsumer, queryForDocsWithUIDsCached: return cache result for key :" + cacheKey);
			return cache.getElem();
		}
		

		XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
		
		setSSLToConsumer(cons, log, optXdsRegUrl);
		
		XdsStoredQuery sq = new XdsStoredQuery(cons);
		
		// The timeout is looked up by URL and by the service's proxy type; null leaves the query's
		// own defaults in place.
		String timeout = ProxyUtil.getTimeout(optXdsRegUrl, proxyTrans.log(),proxyTrans.getService().getProxyServiceType());
		
		//configured timeout "connect,read" sets both separately, a single value is used for both
		if (timeout != null)
		{
			// For example, "5000,30000" sets connect to 5000 and read to 30000, while "5000" sets
			// both to 5000. Integer.parseInt throws NumberFormatException for parts such as "
			// 30000" that carry spaces.
			String[] timeouts = timeout.split(",");
			
			if (timeouts.length > 1 )
			{
				log.fine("set connection timeout to :" + timeouts[0] + " and read timeout to :" + timeouts[1]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			else
			{
				log.fine("set connection and read timeout to :" + timeouts[0]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}
		
		ByteArrayOutputStream out = null;
		
		// The query's wire log is captured in memory only when FINEST is enabled, and it is
		// written to the transaction log after the call returns.
		if (log.shouldLog(Level.FINEST) )
		{
			out = new ByteArrayOutputStream();
			sq.setLogOutputStream(out);
		}
		
		sq.setSoapEndpoint(new SoapSecurityEndpoint(optXdsRegUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(optXdsRegUrl)));
		
		// A null list is passed as null rather than as an empty array, so the query sees only the
		// identifier kind that was supplied.
		SOAPMessage soap = sq.getDocumentsUnparsed(new XdsAuditParameter("ProxyXdsConsumer",null,null,null), (uuidList != null ? uuidList.split(",") : null), (idUniqueIdsList != null ? idUniqueIdsList.split(",") : null), null);
		
		if (out != null)
		{
			log.addFinest("ProxyXdsConsumer.queryForDocsWithUIDsCached.XdsStoredQuery LOG :\n" + (new String(out.toByteArray())));
		}
		
		// Throwing here skips both the timer stop and the cache write, so a failed query is never
		// cached.
		if (soap == null)
			throw new Exception("ProxyXdsConsumer queryForDocsWithUIDsCached RSP SOAPMessage == null");
		
		tm.stopTimer();
		
		// Later calls with the same key in the same transaction receive this same SOAPMessage
		// object.
		TransactionCache.addCacheElem(proxyTrans, "queryForDocsWithUIDsCached", cacheKey, new TransactionCacheElement<SOAPMessage>(soap));
		
		return soap;
	}
	
	/**
	 * Queries the registry for a patient's documents that match the given event codes and have
	 * Approved status. It uses the same URL resolution, SSL, timeout and FINEST logging steps as
	 * the cached query, but has no cache or timer.
	 */
	public SOAPMessage queryDocs(String patientID, CodeQueryParameter eventCodes, ProxyTransaction proxyTrans, String optXdsRegUrl) throws Exception
	{
		XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
		
		optXdsRegUrl = getRegistryUrl(optXdsRegUrl, proxyTrans.log(), proxyTrans);
		
		setSSLToConsumer(cons, proxyTrans.log(), optXdsRegUrl);
		
		XdsStoredQuery sq = new XdsStoredQuery(cons);
		
		String timeout = ProxyUtil.getTimeout(optXdsRegUrl,proxyTrans.log(), proxyTrans.getService().getProxyServiceType());
		
		//configured timeout "connect,read" sets both separately, a single value is used for both
		if (timeout != null)
		{
			String[] timeouts = timeout.split(",");
			
			if (timeouts.length > 1 )
			{
				proxyTrans.log().fine("set connection timeout to :" + timeouts[0] + " and read timeout to :" + timeouts[1]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			else
			{
				proxyTrans.log().fine("set connection and read timeout to :" + timeouts[0]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}
		
		ByteArrayOutputStream out = null;

		if (proxyTrans.log().shouldLog(Level.FINEST))
		{
			out = new ByteArrayOutputStream();
			sq.setLogOutputStream(out);
		}
		
		sq.setSoapEndpoint(new SoapSecurityEndpoint(optXdsRegUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(optXdsRegUrl)));
		
		// Only the patient ID, the event codes and the Approved status array are set; every other
		// filter argument is null, so those filters are not applied.
		SOAPMessage soap = sq.getDocumentsForPatientUnparsed(new XdsAuditParameter("ProxyXdsConsumer",null,null,null), patientID, null, null, null, null, 
				null, null, null, eventCodes, null, null, null, new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, null, null, null);
		
		if (out != null)
			proxyTrans.log().addFinest("ProxyXdsConsumer.queryForDocsWithUIDsCached.XdsStoredQuery LOG :\n" + (new String(out.toByteArray())));
		
		if (soap == null)
			throw new Exception("ProxyXdsConsumer queryForDocsWithUIDsCached RSP SOAPMessage == null");
		
		return soap;
	}
	
	/**
	 * Returns the given URL unchanged when it is not null. Otherwise it takes an identifier from
	 * the transaction's message and maps it to a configured "XdsRegistry" URL. If no mapping
	 * exists, it derives a URL from the transaction's endpoint. It throws when the message yields
	 * no identifier.
	 */
	private String getRegistryUrl(String optXdsRegUrl, ArchiveLogMessage log, ProxyTransaction proxyTrans) throws Exception
	{
		if (optXdsRegUrl == null)
		{
			String ident = XdsUtil.getIdentFromRqMessage(proxyTrans,proxyTrans.isRq());
			
			if (ident == null)
				throw new Exception("ProxyXdsConsumer NO identifier found in message to map to XdsRegistry URL ! orgUrl :" + proxyTrans.getEndPoint().getEndpoint() + ", message :" + ProxyUtil.soapToString(proxyTrans.getSoapForTransactionPointer()) );
				
			optXdsRegUrl = CmCountryAccess.getCfgForIdent(ident, "XdsRegistry");
			
			log.addInfo("ProxyXdsConsumer, queryForDocsWithUIDsCached found ident from message :" + ident + ", usedXdsRegistryUrl :" + optXdsRegUrl + ", for serviceUrl :" + proxyTrans.getEndPoint().getEndpoint());

			if (optXdsRegUrl == null)
			{
				//use orgUrl to build xdsRegistry and cut last part (/xds or XDS3/xds or what ever)
				URL u = new URL(proxyTrans.getEndPoint().getEndpoint());
				
				URL uNew = null;
				
				// Protocol, host and port come from the endpoint, and the whole path and query are
				// replaced by "/XDS3/registry". An endpoint without an explicit port has port -1,
				// and the resulting URL then also has no port.
				uNew = new URL(u.getProtocol(),u.getHost(),u.getPort(),"/XDS3/registry");
				
				optXdsRegUrl = uNew.toString();
				
				log.addInfo("ProxyXdsConsumer, queryForDocsWithUIDsCached: xdsRegUrl from getCfgForIdent == NULL, use 'XDS3/registry' converted orgUrl :" + u.toString() + ", XdsRegUrl :" + optXdsRegUrl);
			}
		}
		
		return optXdsRegUrl;
	}
	
	/**
	 * Delegates with no class-code filter and with Identifier.Status_All as the status filter.
	 */
	public SOAPMessage queryForDocsWithPatID(String PatID, ProxyTransaction proxyTrans, String xdsRegUrl, boolean getAll) throws Exception
	{
		return queryForDocsWithPatID(PatID, proxyTrans, xdsRegUrl, getAll, null, Identifier.Status_All);
	};
	
    /**
     * Runs either a FindDocuments or a GetAll stored query for the patient, as chosen by getAll,
     * through XdsConsumerRequest. Unlike the other registry queries here, it does not check the
     * response for null and returns it to the caller unchanged.
     */
    public SOAPMessage queryForDocsWithPatID(String PatID, ProxyTransaction proxyTrans, String xdsRegUrl, boolean getAll, CodeQueryParameter classCodes, String[] docStatus) throws Exception
    {
		ArchiveLogMessage log = proxyTrans.log();

		xdsRegUrl = getRegistryUrl(xdsRegUrl, proxyTrans.log(), proxyTrans);
		
		log.addInfo("ProxyXdsConsumer, queryForDocsWithPatID :" + PatID + ", xdsRegUrl :" + xdsRegUrl);
		
    	TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyXdsConsumer.queryForDocsWithPatID (" + xdsRegUrl + ")");
    	
    	ByteArrayOutputStream out = null;

    	// out stays null below FINEST and is handed to the request at the setLogOutputStream call
    	// either way.
    	if (log.shouldLog(Level.FINEST))
		{
			out = new ByteArrayOutputStream();
		}

       	XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
       	   
    	setSSLToConsumer(cons, log, xdsRegUrl);
    	
        XdsConsumerRequest consumer_request = new XdsConsumerRequest(cons);

		String timeout = ProxyUtil.getTimeout(xdsRegUrl, proxyTrans.log(), proxyTrans.getService().getProxyServiceType());
		
		//configured timeout "connect,read" sets both separately, a single value is used for both
		if (timeout != null)
		{
			String[] timeouts = timeout.split(",");
			
			if (timeouts.length > 1 )
			{
				log.fine("set connection timeout to :" + timeouts[0] + " and read timeout to :" + timeouts[1]);
				consumer_request.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				consumer_request.setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			else
			{
				log.fine("set connection and read timeout to :" + timeouts[0]);
				consumer_request.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				consumer_request.setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}

        consumer_request.setLogOutputStream(out);

        XdsDocumentEntryQuery deq = XdsDocumentEntryQuery.getInstance();

        Document query = null;
        
        ParticipantObject partObj = null;

        // Each branch records the query XML in a ParticipantObject under that stored query's id
        // and name, which is later attached to the audit parameter.
        if (!getAll)
		{
		    // Filters by class codes and document status, and covers all document types.
		    query = deq.findDocuments(PatID, classCodes, null, null, null, null, null, null, null, null, null, null, docStatus, null, null,Identifier.DocumentTypeAll);

		    partObj = new ParticipantObject(
				    "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d",
				    "Find Documents",
				    ProxyUtil.xmlToString(query),
				    null, null);
		}
		else
		{
		    // The same docStatus array fills all four status arguments of the GetAll query.
		    query = deq.getAll(PatID,docStatus,docStatus,docStatus,docStatus,null,null,null,Identifier.DocumentTypeAll);

            partObj = new ParticipantObject(
				    "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3", 
				    "Get All",
				    ProxyUtil.xmlToString(query),
				    null, null);
		}

        XdsAuditParameter audit_parameter = new XdsAuditParameter("ProxyXdsConsumer", null, null, null);

        audit_parameter.setParticipantObject(partObj);
  
        SOAPMessage docs = consumer_request.storedQuery(
			audit_parameter,
			query,
			new SoapSecurityEndpoint(xdsRegUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(xdsRegUrl)));
      
        if (out != null)
			log.addFinest("ProxyXdsConsumer.queryForDocsWithPatID.XdsStoredQuery LOG :\n" + (new String(out.toByteArray())));

        tm.stopTimer();

        return docs;
    }

	/**
	 * Resolves the repository URL in order: an explicit xdsRepUrl, then the configured
	 * "XdsRepository" entry for repID, then the default RepositoryUrlMapper. It then retrieves one
	 * document identified by its unique ID, repository ID and home community ID.
	 */
	public DocumentResponse retrieveDoc(ProxyTransaction proxyTrans, String xdsRepUrl, String hcID, String repID, String docUid)throws Exception
	{
		ArchiveLogMessage log = proxyTrans.log();
		
		log.addInfo("ProxyXdsConsumer, retrieveDoc :" + docUid + ", repID :" + repID + ", hcID :" + hcID + ", xdsRepUrl :" + xdsRepUrl);
		
		XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
		
		if (xdsRepUrl == null)
		{
			xdsRepUrl = CmCountryAccess.getCfgForIdent(repID, "XdsRepository");
			
			if (xdsRepUrl == null)
			{
				// The code treats urls[0] as the plain URL and urls[1] as the https URL; a null
				// array from the mapper stops the call with an exception.
				String[] urls = RepositoryUrlMapperClient.getInstance().getRepositoryUrlMapper().getRepositoryURLForRepositoryUniqueID(repID);
			
				if (urls == null)
					throw new Exception("ProxyXdsConsumer URL == NULL from default RepositoryURLMapper for repID :" + repID);
	
				// The scheme follows the proxy's own endpoint: an https endpoint prefers urls[1]
				// and falls back to urls[0] when urls[1] is null, and any other endpoint uses
				// urls[0].
				if (proxyTrans.getEndPoint().getEndpoint().startsWith("https"))
				{
					if (urls[1] == null)
					{
						xdsRepUrl = urls[0];
						log.addInfo("ProxyXdsConsumer, retrieveDoc default RepositoryURLMapper, requested ProxyEndPoint is https -> but https for retrieve is null, use plain url : " + xdsRepUrl);
					}
					else
					{
						xdsRepUrl = urls[1];
						log.addInfo("ProxyXdsConsumer, retrieveDoc default RepositoryURLMapper, requested ProxyEndPoint is https -> use https for retrieve :" + xdsRepUrl);
					}
				}
				else
				{
					xdsRepUrl = urls[0];
					log.addInfo("ProxyXdsConsumer, retrieveDoc default RepositoryURLMapper, requested ProxyEndPoint is http -> use http for retrieve :" + xdsRepUrl);
				}
				
				// If the mapper points back at the URL this request arrived on, forwarding there
				// would return to this proxy, so the configured endpoint is used instead.
				if (xdsRepUrl.equals(proxyTrans.getRqUrl()))
				{
					log.addInfo("ProxyXdsConsumer, retrieveDoc - own EldaZo url found '" + proxyTrans.getRqUrl() + "', use configured endPoint '" + proxyTrans.getEndPoint().getEndpoint() + "' to avoid loop ");
					xdsRepUrl = proxyTrans.getEndPoint().getEndpoint();
				}
			}
			else
				log.addInfo("ProxyXdsConsumer, retrieveDoc use CmCountryAccess XdsRepository, used URL :" + xdsRepUrl);
		}
		else
			log.addInfo("ProxyXdsConsumer, retrieveDoc use own RepositoryURLMapper, used URL :" + xdsRepUrl);
		
		if (xdsRepUrl == null)
			throw new Exception("unable to resolve URL for repID :" + repID);
		
		setSSLToConsumer(cons, log, xdsRepUrl);
		
		XdsStoredQuery sq = new XdsStoredQuery(cons);	
		
		// A final copy is needed because xdsRepUrl is reassigned above and the anonymous mapper
		// below must capture the resolved value.
		final String url = xdsRepUrl;
		
		String timeout = ProxyUtil.getTimeout(url, proxyTrans.log(), proxyTrans.getService().getProxyServiceType());
		
		//configured timeout "connect,read" sets both separately, a single value is used for both
		if (timeout != null)
		{
			String[] timeouts = timeout.split(",");
			
			if (timeouts.length > 1 )
			{
				proxyTrans.log().fine("set connection timeout to :" + timeouts[0] + " and read timeout to :" + timeouts[1]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			else
			{
				proxyTrans.log().fine("set connection and read timeout to :" + timeouts[0]);
				sq.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				sq.setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}
		
		// every repository id maps to the resolved url
		sq.setRepositoryUrlMapper(new RepositoryUrlMapper() {
			@Override
			public String[] getRepositoryURLForRepositoryUniqueID(String repositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException {
				
				// Both slots hold the same URL, so the retrieve reaches the resolved URL whichever
				// index, plain or https, it reads.
				return new String[]{url,url};
			}});
		
		sq.setSoapEndpoint(new SoapSecurityEndpoint(xdsRepUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(xdsRepUrl)));
		
		DocumentItem doc = new DocumentItem("");
		
		// Only the three identifiers that a retrieve needs are set on the item.
		doc.setUniqueID(docUid);
		doc.setRepositoryUniqueID(repID);
		doc.setHomeCommunityID(hcID);
		
		return sq.retrieveDocument(new XdsAuditParameter("ProxyXdsConsumer",null,null,null), doc);
	}
	
	/**
	 * Throws for a null URL, so every caller fails before any request when no URL was resolved.
	 * For URLs that start with the lowercase prefix "https", it copies the keystore, truststore
	 * and both passwords from the device SSL configuration; other URLs leave the consumer
	 * unchanged.
	 */
	private void setSSLToConsumer(XdsConsumer consumer, DtoOutputListner log, String url) throws Exception
	{
		if (url == null)
			throw new Exception("ProxyXdsConsumer URL == NULL");
		
		if (url.startsWith("https"))
		{
			log.fine("ODDQueryHandlerBase submitODDEntry, https URL found -> setKeyStore & TrustStore and passwords from proxxDevice ");

			consumer.setXdsPrivateKeystore(ProxyDevice.instanceNullAble().getDeviceSslCfg().getKeystore());
			consumer.setXdsPrivateKeystorePassword(ProxyDevice.instanceNullAble().getDeviceSslCfg().getKeystore_pass());

			consumer.setXdsTrustedKeystore(ProxyDevice.instanceNullAble().getDeviceSslCfg().getTruststore());
			consumer.setXdsTrustedKeystorePassword(ProxyDevice.instanceNullAble().getDeviceSslCfg().getTruststore_pass());
		}
	}
	
	/**
	 * Sends a FindFolders query for the patient, filtered by the code list and limited to Approved
	 * status, through XdsConsumerRequest. No configured timeout is applied here, and the audit
	 * record carries the patient ID.
	 */
	public SOAPMessage getFolder(String patientID, CodeQueryParameter codeList, ProxyTransaction proxyTrans, String optXdsRegUrl) throws Exception
	{
		ArchiveLogMessage log = proxyTrans.log();
    	
		log.addInfo("ProxyXdsConsumer, getFolder :" + patientID + ", optXdsRegUrl :" + optXdsRegUrl);

		TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyXdsConsumer.getFolder");
		
		optXdsRegUrl = getRegistryUrl(optXdsRegUrl, log, proxyTrans);

		XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
		   
		setSSLToConsumer(cons, log, optXdsRegUrl);
		
	   	XdsAuditParameter auditParams = new XdsAuditParameter("ProxyXdsConsumer",null,null,null);
	    
        XdsConsumerRequest consumer_request = new XdsConsumerRequest(cons);
        
        XdsFolderQuery fq = XdsFolderQuery.getInstance();
        
        Document query = fq.findFolders(patientID, null, codeList, new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, null);
        
    	// The request XML is serialized only at FINEST, which avoids the conversion cost
    	// otherwise.
    	if (log.shouldLogFinest())
    	    log.addFinest("ProxyXdsConsumer.getFolder.RQ :\n" + XmlDumpUtil.xmlToString(query));
            
        // The audit participant object is built from the query document under this stored query's
        // id.
        auditParams.setParticipantObject(XdsStoredQuery.createParticipatObject("urn:uuid:958f3006-baad-4929-a4de-ff1114824431",
        												query, null));
        
        auditParams.setPatientID(patientID);

        SOAPMessage soap = consumer_request.storedQuery(auditParams, query,
			new SoapSecurityEndpoint(optXdsRegUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(optXdsRegUrl)));
            
		// A null response throws before the timer stops; a non-null response is dumped only at
		// FINEST.
		if (soap == null)
	    	throw new Exception("ProxyXdsConsumer getFolder RSP SOAPMessage == null");
		else
			if (log.shouldLogFinest())
				log.addFinest("ProxyXdsConsumer.getFolder.RSP :\n" + ProxyUtil.soapToString(soap));

		tm.stopTimer();

		return soap;
	}
	
	/**
	 * Sends a GetFolders query for the given folder UUIDs through XdsConsumerRequest, with the
	 * same URL resolution, SSL and logging steps as getFolder. No configured timeout is applied,
	 * and uuid must not be null because it is split directly.
	 */
	public SOAPMessage getFolder4UUID(String uuid, ProxyTransaction proxyTrans, String optXdsRegUrl) throws Exception
	{
		ArchiveLogMessage log = proxyTrans.log();
    	
		log.addInfo("ProxyXdsConsumer, getFolder4UUID :" + uuid + ", optXdsRegUrl :" + optXdsRegUrl);

		TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyXdsConsumer.getFolder4UUID");
		
		optXdsRegUrl = getRegistryUrl(optXdsRegUrl, log, proxyTrans);

		XdsConsumer cons = new XdsConsumer("ProxyXdsConsumer");
		   
		setSSLToConsumer(cons, log, optXdsRegUrl);
		
	   	XdsAuditParameter auditParams = new XdsAuditParameter("ProxyXdsConsumer",null,null,null);
	    
        XdsConsumerRequest consumer_request = new XdsConsumerRequest(cons);
        
        XdsFolderQuery fq = XdsFolderQuery.getInstance();
        
        // The UUID string is split on commas, so "a,b" requests two folders.
        Document query = fq.getFolders(uuid.split(","),null, null, null, null);
        
    	if (log.shouldLogFinest())
    	    log.addFinest("ProxyXdsConsumer.getFolder4UUID.RQ :\n" + XmlDumpUtil.xmlToString(query));
            
        auditParams.setParticipantObject(XdsStoredQuery.createParticipatObject("urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4",
        												query, null));
        
        auditParams.setPatientID("");

        SOAPMessage soap = consumer_request.storedQuery(auditParams, query,
			new SoapSecurityEndpoint(optXdsRegUrl,"SOAP 1.2 Protocol", proxyTrans.getAssertionsFor(optXdsRegUrl)));
            
		if (soap == null)
	    	throw new Exception("ProxyXdsConsumer getFolder4UUID RSP SOAPMessage == null");
		else
			if (log.shouldLogFinest())
				log.addFinest("ProxyXdsConsumer.getFolder4UUID.RSP :\n" + ProxyUtil.soapToString(soap));

		// The timer stops only on the success path, after the null check above.
		tm.stopTimer();

		return soap;
	}
}
