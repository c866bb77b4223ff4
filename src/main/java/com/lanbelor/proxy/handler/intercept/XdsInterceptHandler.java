/*
 * Checks the entries of an XDS message against an XACML policy, patient by patient, and lets a
 * subclass decide what to do with each entry that is denied. One createResourceList overload reads
 * the configured attribute code maps for documents and for subsets, reads each entry's patient ID
 * and tag values, and stores InterceptorResource objects in the XdsInterceptUtil map, keyed by
 * patient ID. interceptResourceList reads that map, so it must run after the map is filled. It
 * enforces one policy per patient, then passes every resource that is not allowed to
 * handleOneInterceptedResource and counts what is removed. clearOneResource lets subclasses put a
 * placeholder element where a denied entry was, and the log's current timer is swapped and
 * restored around each phase.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.security.PolicyResolverHandler;
import com.lanbelor.proxy.parser.XdsRegisterAndQueryRspParser;
import com.lanbelor.proxy.parser.XdsTagReaderBase;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.query.ResultParser;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses implement handleOneInterceptedResource, which changes the message for one denied
 * resource or asks for the whole result to be intercepted.
 */
public abstract class XdsInterceptHandler extends ProxyInterceptBaseHandler
{
	public XdsInterceptHandler() throws Exception
	{
		super();
	}

	/**
	 * handle one intercepted (not allowed) resource
	 * @param resource
	 * @param log
	 * @return true if all resources are to be intercepted
	 * @throws Exception
	 */
	protected abstract boolean handleOneInterceptedResource(InterceptorResource resource,ArchiveLogMessage log)
	throws Exception;
	
    /**
     * create the ResourceList Map for the massi merging process
     * @param trans
     * @param util
     */
	public void createResourceListForMassi(ProxyTransaction trans,XdsInterceptUtil util)
	throws Exception
	{
		// Uses the document list that TransactionCache holds for this transaction, so the
		// list-of-documents overload runs and the util's map is rebuilt from scratch.
		createResourceList(TransactionCache.getXdsRParserQRspSubRq(trans),util, trans.log());
	}

    /**
     * create the ResourceList Map from a direct list of documents
     * @param docResources
     * @param interceptUtil
     * @param log
     */
	protected void createResourceList(List<XdsDoc> docResources,XdsInterceptUtil interceptUtil,ArchiveLogMessage log)
	throws Exception
	{
		// The map is cleared first, so a second call on the same util does not mix resources from
		// an earlier call with the new ones.
		interceptUtil.getMapResourcesForPatIDs().clear();
		TransactionTimer tm=log.addOrCreateTransactionTimer("XdsIntercept.readMetadataAndCreateInterceptorResourceList");

		// A missing "enforcementAttributesDoc" key leaves attributeListDoc null, and the method
		// then returns early with an empty map.
		String attributeRefDoc=getCIValue(getHandlerCfgMap(),"enforcementAttributesDoc");
		CodeMap attributeListDoc=null;
		if (attributeRefDoc!=null)
		{
			attributeListDoc=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(attributeRefDoc);
		}
		if (log.shouldLog(Level.FINEST)==true)
		{
			log.addFinest("attributeListDoc :"+attributeListDoc);
		}

		// With no document attributes configured, the map stays empty and interceptResourceList
		// later finds no patients, so it returns 0 without any enforcement. The timer is stopped
		// before this early return.
		if (attributeListDoc==null)
		{
			log.addFine("XdsInterceptBase, NO docAttributes in cfg....");
			tm.stopTimer();
			return;
		}

		// This parser is used only as a source of tag readers for createAttributeListForRecource;
		// nothing is parsed with it here.
		XdsRegisterAndQueryRspParser parser=new XdsRegisterAndQueryRspParser(false);
		for (XdsDoc doc : docResources)
		{
			Element elem=doc.getXmlRef();
			// The patient ID comes from the document's parsed value rather than from a tag reader
			// on the element, and no blank check is made here.
			String patID=XdsDoc.T_PatId.getXValue(doc).value();
			String resourceID=elem.getAttribute("id");
			log.addFinest("MASSI in the XdsInterceptHandler, adding to the resource list: "+resourceID);
			// Resources are keyed by resourceID inside each patient's list, so two documents with
			// the same id for one patient leave only the later one.
			addToResourceList(patID, new InterceptorResource(elem,resourceID,"XDS_DOC",createAttributeListForRecource(resourceID, parser, attributeListDoc,elem,log)),interceptUtil);
		}
		tm.stopTimer();
	}

    /**
     * create the ResourceList Map from the result of the parser
     * @param parser
     */
	protected void createResourceList(XdsRegisterAndQueryRspParser parser,XdsInterceptUtil interceptUtil,ArchiveLogMessage log)
	throws Exception
	{
		//parse the response and get the doc subsets and folders out of it
		boolean parsed=parser.parseRegisterOrQueryResult(log,interceptUtil.getMsgToIntercept());
        
		//no results to intercept from ???
		if (parsed==false)
		{
			// When parsing fails, this overload returns without touching the util's map; unlike
			// the other overload it never clears the map.
			log.addWarn("XdsInterceptBase, XdsRegisterAndQueryRspParser returned false, NO subSet,doc,folder and assocs found, unable to intercept .....");
			return;
		}
		
		// The timer starts only after a successful parse, so the parse time is not counted in it.
		TransactionTimer tm=log.addOrCreateTransactionTimer("XdsIntercept.readMetadataAndCreateInterceptorResourceList");

		//now create the InterceptObj
		String attributeRefDoc=getCIValue(getHandlerCfgMap(),"enforcementAttributesDoc");
		CodeMap attributeListDoc=null;
		if (attributeRefDoc!=null)
		{
			attributeListDoc=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(attributeRefDoc);
		}

		// Subsets use their own attribute map. Either map can be missing, which turns off
		// enforcement for that kind of resource alone.
		String attributeRefSubSet=getCIValue(getHandlerCfgMap(),"enforcementAttributesSubset");
		CodeMap attributeListSubSet=null;
		if (attributeRefSubSet!=null)
		{
			attributeListSubSet=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(attributeRefSubSet);
		}
		
		log.addInfo("XdsInterceptBase, start to createResourceList with attributeRef for Docs:"+attributeRefDoc+", attributeRef for SubSet :"+attributeRefSubSet);
		if (log.shouldLog(Level.FINEST)==true)
		{
			log.addFinest("attributeListDoc :"+attributeListDoc);
			log.addFinest("attributeListSubSet :"+attributeListSubSet);
		}

	    //Handle Documents
		List<Node> docs=parser.getResultParserObjs().getDocumentsList();		
		// Documents are collected only when the list is non-empty and document attributes are
		// configured; otherwise they are never enforced or removed.
		if (docs!=null && docs.size() > 0 && attributeListDoc!=null)
		{
			handleResources(parser,docs,attributeListDoc,interceptUtil,log,"XDS_DOC");
		}
		else
		{
			log.addFine("XdsInterceptBase, Xds Docs from parser are empty ... or NO docAttributes in cfg....");
		}

		//handle SubSets and Folders
		List<Node> subSetsAndFolders=parser.getResultParserObjs().getSubmissionsAndFoldersList();
		// Submission sets and folders come in one list; handleResources skips the folders.
		if (subSetsAndFolders!=null && subSetsAndFolders.size() > 0 && attributeListSubSet!=null)
		{
			handleResources(parser,subSetsAndFolders,attributeListSubSet,interceptUtil,log,"XDS_SUBSET");
		}
		else
		{
			log.addFine("XdsInterceptBase, Xds SubSetsAndFolders from parser are empty ... or NO subsetAttributes in cfg....");
		}

		tm.stopTimer();
	}

    /**
     * intercept the resources, without additional parameters
     * @param proxyTrans
     * @param interceptUtil
     * @return the number of resources left
     * @throws Exception
     */
	protected int interceptResourceList(ProxyTransaction proxyTrans,XdsInterceptUtil interceptUtil)
	throws Exception
	{
		// A null parameter map makes the main overload call the four-argument enforce.
		return interceptResourceList(proxyTrans,interceptUtil,null);
	}
	
    /**
     * Returns how many resources are still allowed across all patients, or 0 when a subclass asks
     * for everything to be intercepted. For example, 3 resources with 1 denied gives removed=1 and
     * a return of 2.
     */
    protected int interceptResourceList(ProxyTransaction proxyTrans,XdsInterceptUtil interceptUtil,HashMap<String,Object> mapWithParameters)
    throws Exception
    {
    	ArchiveLogMessage log=proxyTrans.log();
    	// The caller's timer is saved here and restored in the outer finally, so it comes back
    	// even on an exception or on the early return of 0.
    	TransactionTimer tmOrg=log.getTransactionTimer();
    	TransactionTimer tm=log.addOrCreateTransactionTimer("XdsInterceptorBase.interceptResourceList");
    	log.setTransactionTimer(tm);
        int removed=0;
        int allResources=0;
        
        //intercepted resource found, DONT return org msg
        boolean oneIntercepted=false;
		String outComes="";
    	try
    	{
	        MXUAToken token=proxyTrans.getMXUAToken();
			// A missing token throws before any policy is enforced, and the map is left untouched.
			if (token==null)
			{
				throw new Exception("XdsInterceptorBase, NO token found !! MXUAToken == NULL unable to handle interceptResourceList ....");
			}
			
	        if (log.shouldLogFine()==true)
	        {    	
	        	log.addFine("XdsInterceptBase, start to interceptResourceList, resListMapPatient.size :"+interceptUtil.getMapResourcesForPatIDs().size() +", validateEnforceSchema :"+validateSchema);
	        }
	            
			//enforce the policy on the list of subsets ....
	        // now a list because of mixedPatient resultSets
	        Iterator<String> it=(interceptUtil.getMapResourcesForPatIDs().keySet()).iterator();
	        while (it.hasNext()==true)
	        {
	        	String patID=it.next();
	        	InterceptorResourceList resList=interceptUtil.getMapResourcesForPatIDs().get(patID);

	        	// The per-patient timer is current only during enforcement; the inner finally puts
	        	// the method's timer back even when enforce throws.
	        	TransactionTimer tmen=log.addOrCreateTransactionTimer("XdsInterceptorBase.EnforcePolicySet("+ProxyDevice.instance(log).getUsedEnforcementImpl()+", resources.len:"+resList.size()+")");
		    	log.setTransactionTimer(tmen);
	        	try
	        	{
		        	log.addInfo("XdsInterceptBase, start to interceptResourceList for patient '"+patID+"' , resList.size :"+resList.size());
		        	// A policy set on the util takes precedence. Otherwise one is looked up per
		        	// patient from the transaction cache under policyTransCacheGroup.
		        	Element policySet = interceptUtil.policy();
		        	if (policySet == null)
		        	{
		        		log.addInfo("XdsInterceptBase - use policy from PolicyFromTransactionCache");
		        		policySet=PolicyResolverHandler.getPolicyFromTransactionCache(proxyTrans,patID,policyTransCacheGroup);
		        	}
		        	else
		        		log.addInfo("XdsInterceptBase - use policy from interceptUtil");
		        	
		        	token.logToken("TokensForEnforcePolicySet, will take AuthnAssertion", log);
		        	// When a parameter map is given, it goes to the five-argument enforce
		        	// overload.
		        	if (mapWithParameters != null) {
		        		log.addFinest("Evaluating WITH PARAMETERS!");
		        		enforce(proxyTrans, policySet, resList, validateSchema,mapWithParameters);
		        	} else {
		        		log.addFinest("Evaluating WITHOUT PARAMETERS!");
		        		enforce(proxyTrans, policySet, resList, validateSchema);
		        	}
		        	log.addFine("XdsInterceptBase, enforcePolicySet end");
	        	}
	        	finally 
	        	{
	        		log.setTransactionTimer(tm);
	        	}
		        // tmen is stopped only when enforcement returned normally.
		        tmen.stopTimer();
		        TransactionTimer tmS=log.addOrCreateTransactionTimer("XdsInterceptorBase.SortOut-InterceptedResourceList");

		        // After enforcement, each resource is read through isAllowed and getOutcome.
		        Iterator<InterceptorResource> itOnePat=resList.values().iterator();
	        	while (itOnePat.hasNext()==true)
	        	{
	        		InterceptorResource resource=itOnePat.next();
	        		if (log.shouldLogFine()==true)
	        			log.addFine("XdsInterceptBase, SortOut interceptedResource :"+resource);
	        		
					//handle intercepted resources, remove as default, may be handled individual !
					if (resource.isAllowed()==false)
					{
						// The response is marked changed before the subclass edits it, so the flag
						// is set even if handleOneInterceptedResource throws.
						oneIntercepted=true;
						// The outcomes of denied resources are joined one per line and become the
						// message of the insufficient-rights error.
						outComes+="outcome for resourceID:"+resource.getResourceID()+"="+ resource.getOutcome()  +"\n";
						proxyTrans.setRspChanged(true);
	
						if (log.shouldLogFinest()==true)
						{
							log.addFinest("XdsInterceptBase, SortOut remove interceptedResource ELEMENT :"+ProxyUtil.elemToString(resource.getResource()));
						}
						// A return of true ends the method with 0 at once. The remaining resources
						// and patients are skipped, and so is the insufficient-rights check.
						boolean interceptAll=handleOneInterceptedResource(resource,log);
						if (interceptAll==true)
						{
							log.addInfo("XdsInterceptBase, handleOneInterceptedResource returned TRUE == interceptAll, resources removed '"+removed+"' resources left '0'");
							return 0;//intercept all resources, return
						}
						else
						{
							removed++;
						}
					}
					// allResources counts both allowed and denied resources, so left =
					// allResources - removed.
					allResources++;
	        	}
	        	tmS.stopTimer();
	        }//while resListMapPatient.next
    	}
    	finally
    	{
    		tm.stopTimer();
    		log.setTransactionTimer(tmOrg);
    	}

        log.addInfo("XdsInterceptBase, finished interceptResourceList, resources removed '"+removed+"' resources left '"+(allResources-removed)+"'");
        // Example: two resources, both denied, with IgnoreInsufficientRightsError false gives
        // left=0 and oneIntercepted=true, so the error is thrown. With the flag true, the method
        // returns 0. With no resources at all, left is 0 but oneIntercepted is false, so 0 is
        // returned with no error.
        int left=allResources-removed;
        boolean ignoreInsufficientRightsError=getCfgValueBool("IgnoreInsufficientRightsError");
        if (left == 0 && oneIntercepted==true && ignoreInsufficientRightsError==false)
        {
        	log.addWarn("XdsInterceptBase, ProxyException.createProxyErrorInsufficientRights (left == 0 && oneIntercepted && !ignoreInsufficientRightsError)");
        	throw ProxyException.createProxyErrorInsufficientRights(outComes);
        }
        return left;
    }
	
	/**
	 * replace one intercepted resource by the configured placeholder element 
	 * @param resource
	 * @param parent
	 * @param log
	 * @throws Exception
	 */
	protected  void clearOneResource(InterceptorResource resource,Element parent,ArchiveLogMessage log)
	throws Exception
	{
		// A denied document becomes a copy of the device's intercepted-document template, imported
		// into the parent's owner document so it can be appended there. The copy carries the
		// original id and status.
		if ("XDS_DOC".equals(resource.getResourceType()))
		{//found an interceptedResource concerning a document to the patient ->add a tag indicating successful access, but the access is not allowed !
			Element elem=(Element)parent.getOwnerDocument().importNode(ProxyDevice.instance(log).getInterceptedDoc(), true);
			elem.setAttribute("id",resource.getResourceID());
			elem.setAttribute("status",resource.getResource().getAttribute("status"));

			// With "allowFurtherRetrieveOnQueryIntercept" set, the placeholder also gets the
			// original home attribute, the repository ID and one external identifier value.
			boolean allowFurtherRetrieve = getCfgValueBool("allowFurtherRetrieveOnQueryIntercept");
			if (allowFurtherRetrieve)
			{
				String home = resource.getResource().getAttribute("home");
				if (home!=null)
					elem.setAttribute("home",home);
					
				String repId=XdsUtil.getRepID(resource.getResource(),log);
			    XdsUtil.setRepID(elem, repId,log); // set to Element elem also
			    
			    ResultParser parser=new ResultParser();
			    String orgUid=parser.getSpecifiedExternalIdentifierValue(resource.getResource(), "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", true);
			    // The identifier value is written only when the template already has that external
			    // identifier and the original has a value; no new identifier element is created.
			    Element e=parser.getSpecifiedExternalIdentifierElem(elem, "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", true);

			    if ((e!= null) && (orgUid !=null))
			    {
			    	e.setAttribute("value",orgUid);
			    }
			    log.addFine("XdsInterceptBase, allowFurtherRetrieveOnQueryIntercept == true, set home :"+home+", repId :"+repId+", UID :"+orgUid);
			}
			
			// The placeholder is appended after the parent's last child, not at the removed
			// entry's position.
			parent.appendChild(elem);
		}
		else if ("XDS_SUBSET".equals(resource.getResourceType()))	
		{//found an interceptedResource concerning a subset ->add a tag indicating successful access, but the access is not allowed !
			// A subset placeholder gets only the original id from the subset template.
			Element elem=(Element)parent.getOwnerDocument().importNode(ProxyDevice.instance(log).getInterceptedSubSet(), true);
			elem.setAttribute("id",resource.getResourceID());
			parent.appendChild(elem);
		}
		else
		{
			// Any resource type other than "XDS_DOC" and "XDS_SUBSET" throws.
			throw new Exception("unknown ResourceType :"+resource.getResourceType());
		}
	}

	
	/**
	 * Turns parsed nodes of one kind ("XDS_DOC" or the subset/folder list) into
	 * InterceptorResources and files each under its patient ID.
	 */
	private void handleResources(XdsRegisterAndQueryRspParser parser,List<Node> xdsResources,CodeMap attributes,XdsInterceptUtil interceptUtil,ArchiveLogMessage log,String type)
	throws Exception
	{
		if (log.shouldLog(Level.FINE)==true)
		{
			log.addFine("XdsInterceptBase, handle "+type+", start handle xdsResources.size :"+xdsResources.size()+", cfgAttributes.size :"+attributes.size());
			log.addFine(attributes.toString());
		}
		for (int i=0;i<xdsResources.size();i++)
		{
			Element elem=(Element)xdsResources.get(i);
			//create the resource
			String patID=null;
			// The parser caches are cleared for every element before any tag is read from it.
			parser.getResultParser().clearParserCaches();//per resource
			String resourceID=elem.getAttribute("id");
			// For non-document types, folders are skipped because they carry no patient ID, and
			// subsets read the patient ID with a different identifier scheme than documents.
			if (type.equals("XDS_DOC")==false )
			{
				if (parser.getResultParser().isFolder(elem)==true)//a Folder does NOT have a PatID -> ignore
				{
					continue;
				}
				patID=(String)parser.getTagReader(0).readTag(resourceID,elem,"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446",true);
			}
			else
			{
				patID=(String)parser.getTagReader(0).readTag(resourceID,elem,"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427",true);
			}
				
			
			// A null or blank patient ID only logs a warning. That resource goes into no list, so
			// it is never enforced and never removed.
			if (patID==null || patID.trim().length()==0)
			{
				log.addWarn("XdsInterceptBase, patID == null for resourceID :"+resourceID+", unable to intercept !!! continue ....");
				continue;
			}

			addToResourceList(patID, new InterceptorResource(elem,resourceID,type,createAttributeListForRecource(resourceID, parser, attributes,elem,log)),interceptUtil);
		}//for
	}

	
	
	/**
	 * Creates each patient's list when first needed, using the util's action. A resource with a
	 * resourceID already in that list replaces the earlier one.
	 */
	protected void addToResourceList(String patID,InterceptorResource interRes,XdsInterceptUtil interceptUtil)
	throws Exception
	{
    	InterceptorResourceList resList=interceptUtil.getMapResourcesForPatIDs().get(patID);
    	if (resList==null)
    	{
    		resList=new InterceptorResourceList(interceptUtil.getAction());
    		interceptUtil.getMapResourcesForPatIDs().put(patID, resList);
    	}
    	resList.put(interRes.getResourceID(), interRes);
	}
	
	/**
	 * Builds the XACML attributes for one resource. For each configured CodeItem, the code is the
	 * tag to read, the coding scheme selects the reader, and the display is the XACML attribute
	 * name. An empty code map gives an empty list.
	 */
	public static ArrayList<XACMLAttribute> createAttributeListForRecource(String resourceID,XdsRegisterAndQueryRspParser parser,CodeMap attributesMap,Element resource,ArchiveLogMessage log)
	throws Exception
	{
		ArrayList<XACMLAttribute> xacmlAttList=new ArrayList<XACMLAttribute>();

		//Iterate through all attributes
		for (Iterator<String> it = attributesMap.keySet().iterator(); it.hasNext();)
		{
		   // Get the configured attribute
		   CodeItem ci = (CodeItem)attributesMap.get(it.next());
	
		   //depends on the reader
	       XdsTagReaderBase<?> reader = parser.getTagReader(ci.getCodingScheme());
	       
	       String readTag=ci.getCode();
	       // Anything from ".REPITITION." onward is cut off before the read, so a code
	       // "X.REPITITION.2" reads tag "X".
	       int rep=readTag.indexOf(".REPITITION.");
	       if (rep!=-1)
	    	   readTag=readTag.substring(0,rep);//cut REPIT
		   //read the value of the tag
		   Object val=reader.readTag(resourceID,resource,readTag,false);
		   if (log.shouldLog(Level.FINE))
			   log.addFine("XdsInterceptBase readTag, XDS-TAG '"+readTag+"' XACML-TAG '"+ci.getDisplay()+"' <"+ reader.getReaderTypeStr()+"> VALUE '"+reader.valueToString(val)+"'");
		   
		   // A null value adds no attribute, so the resource is sent to enforcement without that
		   // attribute at all.
		   if (val==null )//no value, skip the attribute
	            continue;

		   reader.addToAttributesList(readTag, ci.getDisplay(), xacmlAttList, val);
	    }
		return xacmlAttList;
	}
}
