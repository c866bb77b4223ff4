package com.lanbelor.ehr.base.plugin.pap.utilities;

import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginCreator;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers for building PolicySetIds and PolicySets, for exchanging policies with the
 * "SPIRIT_POLICY_REPOSITORY" repository, and for keeping PolicySets in the session data store.
 */
public class PapUtilities {

	/**
	 * Create patient PolicySetId  
	 *  
	 * @param strPrefix
	 * @param strUsedPatientID 
	 * @param strUsedDelimiter
	 * @param bolUseOrgID
	 * @param bolIsB64Encoded
	 * 
	 * @return String
	 * @throws Exception
	 */
	public static String createPolicySetId(Transaction objTrans, EhrPatientClientDto objPatient, EhrSessionBase objSession, String strPrefix, String strUsedPatientID, String strUsedDelimiter, boolean bolUseOrgID , boolean bolIsB64Encoded) throws Exception {
		
		// This value is always replaced by one of the branches below, or an exception is thrown
		// first.
		String strPolicySetId = "";
			
		// objTrans must be non-null, because the log call comes before any argument check.
		objTrans.addInfo("createPolicySetId: Prefix=" + strPrefix + ", UsedPatientID=" + strUsedPatientID + ", UsedDelimiter=" + strUsedDelimiter + ", UseOrgID=" + bolUseOrgID + ", IsB64Encoded=" + bolIsB64Encoded);

		//Check patient
		if (objPatient == null) {
			// The patient is checked before strUsedPatientID is evaluated, so a missing patient
			// always produces this message.
			throw new Exception("Patient is null, cannot create patient's PolicySetId.");
		}

		// strUsedPatientID must not be null, because equals is called on it. Only
		// "Local_PatientID" and "XDS_PatientID" are accepted; any other value throws in the else
		// branch.
		if(strUsedPatientID.equals("Local_PatientID")) {
			
			//Check PatientID
			if (objPatient.getLocalPIPID() == null) {
				// Only the local PID object is checked. Its domain is dereferenced below without a
				// separate check.
				throw new Exception("Local PatientID is null, cannot create patient's PolicySetId.");
			}
		
			// Create PolicySetId
			strPolicySetId = objPatient.getLocalPIPID().getPatientID() + strUsedDelimiter + objPatient.getLocalPIPID().getDomain().getAuthUniversalID();
		} else {
			
			// PatientID from XDS
			if(strUsedPatientID.equals("XDS_PatientID")) {

				//Check PatientID
				if (objPatient.getlocalXDSPIDs() == null) {
					throw new Exception("Local XDS PatientID is null, cannot create patient's PolicySetId.");
				}
				
				// null and empty lists are rejected separately, so the log shows which case
				// occurred.
				if (objPatient.getlocalXDSPIDs().isEmpty()) {
					throw new Exception("No local XDS PatientID is given, cannot create patient's PolicySetId.");
				}

				// Exactly one XDS PatientID is allowed
				if (objPatient.getlocalXDSPIDs().size() > 1) {
					// The id must be unambiguous, so a list with two or more XDS PatientIDs is
					// rejected instead of picking one of them.
					throw new Exception("There is more than one local XDS PatientID available, cannot create patient's PolicySetId.");
				}
				
				// Create PolicySetId
				strPolicySetId = ((EhrPIDClientDto) objPatient.getlocalXDSPIDs().get(0)).getPatientID() + strUsedDelimiter + ((EhrPIDClientDto) objPatient.getlocalXDSPIDs().get(0)).getDomain().getAuthUniversalID();

			} else {
				// No correct PatientID setting given 
				throw new Exception("UsedPatientID '" + strUsedPatientID + "' is not set correctly.");
			}
						
		}
		
		// Check if OrganisationOID should be included
		if(bolUseOrgID) {
			// Add OrganisationOID to PolicySetId
    		strPolicySetId = strPolicySetId + strUsedDelimiter + objSession.getUsr().getLoginOrganisationOID();
		}		
		
		//Check if PolicySetId should be encodes
		if(bolIsB64Encoded) {
			
			String strOriginalPolicySetId = strPolicySetId;
			// The encoded value has every '\n' removed, so the PolicySetId stays on a single line
			// even if the Base64 encoder wraps its output.
			strPolicySetId = Base64Util.encodeB64(strPolicySetId).replace("\n", "");
			objTrans.addInfo("createPolicySetId: B64Encoded PolicySetId '" + strOriginalPolicySetId + "'=" + strPolicySetId);
		}

		// Check is prefix should be included in PolicySetId
		if(strPrefix != null && !strPrefix.equals("")) {
			// The prefix is added after Base64 encoding, so it stays readable and is never
			// encoded. Example: patient "123", delimiter "^", domain "1.2.3", org "9.9", prefix
			// "pat:", no encoding gives "pat:123^1.2.3^9.9". With encoding on, only
			// "123^1.2.3^9.9" is encoded and "pat:" is put in front of the result.
			strPolicySetId= strPrefix + strPolicySetId;
		}

    	// Return created PolicySetId
		return strPolicySetId;
	}
	
	/**
	 * Create a PolicySet
	 * 
	 * @param objTrans
	 * @param elemPolicySetArray
	 * @param strPolicySetId
	 * @param strPolicyCombiningAlgorithm
	 * @param strDescription
	 * 
	 * @throws Exception
	 */
    public static Document createPolicySet(Transaction objTrans, Element[] elemPolicySetArray , String strPolicySetId , String strPolicyCombiningAlgorithm , String strDescription) throws Exception {
    	
    	// -1 in the log stands for a null array, as distinct from an empty one.
    	objTrans.addInfo("Create PolicySet '" + strPolicySetId + "' with " + (elemPolicySetArray!= null ? elemPolicySetArray.length  : "-1") + " PolicySets to include, PolicyCombiningAlgorithm '" + strPolicyCombiningAlgorithm + "' and Description '" + strDescription + "'.");

        //Initialise PolicyUtils
        PolicyUtils objPolicyUtils = new PolicyUtils(objTrans.getLog());
        Document xmlPolicySet  = objPolicyUtils.createPolicySet(elemPolicySetArray, strPolicySetId , strDescription , strPolicyCombiningAlgorithm);
    	
        // A null result from PolicyUtils is turned into an exception, so this method never returns
        // null.
        if(xmlPolicySet  == null) {
        	throw new Exception("Creating  PolicySet '" + strPolicySetId + "' with " + (elemPolicySetArray!= null ? elemPolicySetArray.length  : "-1") + " PolicySets to include, PolicyCombiningAlgorithm '" + strPolicyCombiningAlgorithm + "' and Description '" + strDescription + "' was NOT successful.");
        }
        
        return xmlPolicySet;
    }
    
    /**
     * Retrieve a list of policies by policyIds from the repository
     * 
     * @param strPolicyIds		Id of retrieving policies
     * @param objTrans			Transaction obj
     * 
     * @return					Array of policies
     * @throws Exception		If any error occurs when try to retrieve policies or no policyIds are given.
     */
    public static Element[] retrievePolicies(String[] strPolicyIds, Transaction objTrans) throws Exception {
    	
    	// check if any policy ID was been set
    	if (strPolicyIds != null && strPolicyIds.length > 0) {
    		
    	    objTrans.addFine("Retrieve policies with the following Ids:" + Arrays.toString(strPolicyIds));
    
    		// Get a new instance of PolicyUtilClient
    		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

    		// Retrieve policies for requested policyIds
    		Element[] elemPolicyArray = null;

    		// A "No policies found with the given id" error is treated as an empty result. In that
    		// case null is returned, not an empty array, so callers must check for null.
    		try {
    			elemPolicyArray = objPolicyUtilsClient.retrievePolicies(strPolicyIds);
    		}
    		catch(Exception e) {
    			
    			// check if info message or error message
    			if (e.getMessage().indexOf("No policies found with the given id") != -1) {
    				// No policy exists for the requested policyIds
        			objTrans.addInfo("No Policy is available for PolicyIds '" + Arrays.toString(strPolicyIds) + "'. (No policies found with the given id)");
    			} else {
        			// Throw a exception here.
    				throw e;
    			}
    		}
    		
    		// return found policies	
    		return elemPolicyArray;
    		
    	} else {
    		// A null or empty id array is rejected before any repository client is obtained.
    		throw new Exception("Error when try to retrieve policies. No policyIds are given.");
    	}
    }
    
    /**
     * Retrieve a policy by id from the repository
     * 
     * @param strPolicyId		Id of retrieving policy
     * @param objTrans			Transaction obj
     * 
     * @return					Element of policy
     * @throws Exception		If any error occurs when try to retrieve policy or no policyId is given.
     */
    public static Element retrievePolicy(String strPolicyId, Transaction objTrans) throws Exception {
    	
    	// Retrieve a list of policies with size of one (hold policyId)
    	Element[] elemPolicyArray = retrievePolicies(new String[]{strPolicyId}, objTrans);
    	
    	// check if policy was available
    	if(elemPolicyArray != null && elemPolicyArray.length >= 1) {
    		
    		// return the policy
    		return elemPolicyArray[0];
    	} else {
    		// null means the repository had no policy for this id. Any other repository error
    		// propagates as an exception.
    		return null;
    	}
    }
    
    /**
     * Retrieve a list of policySets by policySetIds from the repository
     * 
     * @param strPolicySetIds	Ids of retrieving policySets
     * @param objTrans			Transaction obj
     * 
     * @return					Array of policySets
     * @throws Exception		If any error occurs when try to retrieve policySets or no policySetIds are given.
     */
    public static Element[] retrievePolicySets(String[] strPolicySetIds, Transaction objTrans) throws Exception {
    	
    	// check if any policy ID was been set
    	if (strPolicySetIds != null && strPolicySetIds.length > 0) {
    		
    	    objTrans.addFine("Retrieve PolicySets with the following Ids:" + Arrays.toString(strPolicySetIds));
    
    		// Get a new instance of PolicyUtilClient
    		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

    		// Retrieve policySets for requested policySetIds
    		Element[] elemPolicySetArray = null;

    		// As with policies, a "No policies found with the given id" error leads to a null
    		// return. Every other error is rethrown unchanged.
    		try {
    			elemPolicySetArray = objPolicyUtilsClient.retrievePolicySets(strPolicySetIds);
    		}
    		catch(Exception e) {
    			
    			// check if info message or error message
    			if (e.getMessage().indexOf("No policies found with the given id") != -1) {
    				// No policySet exists for the requested policySetIds
        			objTrans.addInfo("No PolicySets are available for Ids '" + Arrays.toString(strPolicySetIds) + "'. (No policies found with the given id)");
    			} else {
        			// Throw a exception here.
    				throw e;
    			}
    		}
    		
    		// return found policySets	
    		return elemPolicySetArray;
    		
    	} else {
    		// A null or empty id array is rejected before any repository client is obtained.
    		throw new Exception("Error when try to retrieve policySets. No policySetIds are given.");
    	}
    }
    
    /**
     * Retrieve a policySet by id from the repository
     * 
     * @param strPolicySetId	Id of retrieving policySet
     * @param objTrans			Transaction obj
     * 
     * @return					Element of policySet
     * @throws Exception		If any error occurs when try to retrieve policySet or no policySetId is given.
     */
    public static Element retrievePolicySet(String strPolicySetId, Transaction objTrans) throws Exception {
    	
    	// Retrieve a list of policySets with size of one (hold policySetId)
    	Element[] elemPolicySetArray = retrievePolicySets(new String[]{strPolicySetId}, objTrans);
    	
    	// check if policySet was available
    	if(elemPolicySetArray != null && elemPolicySetArray.length >= 1) {
    		
    		// return the policySet
    		return elemPolicySetArray[0];
    	} else {
    		// null means no PolicySet was found. Other errors are thrown by retrievePolicySets.
    		return null;
    	}
    }
    
    /**
     * Submit a list of policies to the repository
     * 
     * @param objTrans			Transaction object
     * @param elemToken			Assertion token
     * @param elemPolicyArray	Policies to submit
     * 
     * @throws Exception
     */
    public static void submitPolicies(Transaction objTrans,Element elemToken, Element[] elemPolicyArray) throws Exception {
    	
    	// The assertion token is checked before the array, so a missing token is reported first.
    	if (elemToken == null) {
    		throw new Exception("Error when try to submit policies. Assertion must not be NULL.");
    	}
    	
    	// Only null is rejected here. An empty array is still passed on to the repository client.
    	if (elemPolicyArray == null) {
    		throw new Exception("Error when try to submit policies. No policies for submit given.");
    	}

	    objTrans.addFine("Count of policies to submit :" + elemPolicyArray.length);

		// Get a new instance of PolicyUtilClient
		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

		// submit provided policies
		objPolicyUtilsClient.submitPolicies(elemPolicyArray,elemToken);
    }
    
    /**
     * Submit a Policie to the repository
     * 
     * @param objTrans			Transaction object
     * @param elemToken			Assertion token
     * @param xmlPolicy			Policies to submit
     * 
     * @throws Exception
     */
    public static Document submitPolicy(Transaction objTrans,Element elemToken, Document xmlPolicy) throws Exception {

	    // The token is checked before the policy document.
	    if (elemToken == null) {
    		throw new Exception("Error when try to submit a policy. Assertion must not be NULL.");
    	}
    	
    	if (xmlPolicy == null) {
    		throw new Exception("Error when try to submit policy. No policy for submit given.");
    	}

	    // The policy is serialized and parsed again, and the submitted element comes from this
	    // freshly parsed Document. The caller gets that reparsed Document back, not the one passed
	    // in.
	    ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		new com.lanbelor.xml.writer.XmlSerializer().serialize(xmlPolicy, objOutStream);
		
		// Reparse serialized xml Policy XML
		Document xmlSerializedPolicy = new XmlReader().read(objOutStream.toByteArray());
		
		// Guards against the reader returning null for the serialized bytes.
		if (xmlSerializedPolicy == null) {
    		throw new Exception("Error when try to submit policy. Serialized policy must not be NULL.");
    	}
		// This message is written through the log object directly, not through the transaction's
		// addInfo.
		objTrans.getLog().addInfo("submitPolicy using PolicyUtilsClient");
		// Get a new instance of PolicyUtilClient
		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

		// submit provided policy
		objPolicyUtilsClient.submitPolicy(xmlSerializedPolicy.getDocumentElement(), elemToken);

		return xmlSerializedPolicy;
    }
    
    /**
     * Update a list of policies in the repository
     * 
     * @param objTrans			Transaction object
     * @param elemToken			Assertion token
     * @param elemPolicyArray	Policies to update
     * 
     * @throws Exception
     */
    public static void updatePolicies(Transaction objTrans,Element elemToken, Element[] elemPolicyArray) throws Exception {
    	
    	if (elemToken == null) {
    		throw new Exception("Error when try to update policies. Assertion must not be NULL.");
    	}
    	
    	// Only null is rejected. An empty array reaches the client, as in submitPolicies.
    	if (elemPolicyArray == null) {
    		throw new Exception("Error when try to update policies. No policies for update given.");
    	}

	    objTrans.addFine("Count of policies to update :" + elemPolicyArray.length);

		// Get a new instance of PolicyUtilClient
		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

		// update provided policies
		
		objPolicyUtilsClient.updatePolicies(elemPolicyArray,elemToken);
    }
    
    /**
     * Update a Policy in the repository
     * 
     * @param objTrans			Transaction object
     * @param elemToken			Assertion token
     * @param xmlPolicy			Policy to update
     * 
     * @throws Exception
     */
    public static Document updatePolicy(Transaction objTrans,Element elemToken, Document xmlPolicy) throws Exception {

	    if (elemToken == null) {
    		throw new Exception("Error when try to update a policy. Assertion must not be NULL.");
    	}
    	
    	if (xmlPolicy == null) {
    		throw new Exception("Error when try to update policy. No policy for submit given.");
    	}

	    // The update works like submitPolicy: serialize, reparse, send the reparsed document
	    // element, then return the reparsed Document.
	    ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		new com.lanbelor.xml.writer.XmlSerializer().serialize(xmlPolicy, objOutStream);
		
		// Reparse serialized xml Policy XML
		Document xmlSerializedPolicy = new XmlReader().read(objOutStream.toByteArray());
		
		// A null reparse result stops the update before any client call.
		if (xmlSerializedPolicy == null) {
    		throw new Exception("Error when try to update PolicySet. Serialized PolicySet must not be NULL.");
    	}
		
		// Get a new instance of PolicyUtilClient
		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

		// update provided policy
		objPolicyUtilsClient.updatePolicy(xmlSerializedPolicy.getDocumentElement(),elemToken);
		
		return xmlSerializedPolicy;
    }

    /**
     * Discard a list of policies from the repository
     * 
     * @param objTrans			Transaction object
     * @param elemToken			Assertion token
     * @param elemPolicyArray	Policies to supress
     * 
     * @throws Exception
     */
    public static void discardPolicies(Transaction objTrans,Element elemToken, Element[] elemPolicyArray) throws Exception {
    	
    	// The token is checked first. The message text is the same as the one used for updates.
    	if (elemToken == null) {
    		throw new Exception("Error when try to update a policy. Assertion must not be NULL.");
    	}
    	
    	// check if any policy was given
    	if (elemPolicyArray != null && elemPolicyArray.length > 0) {
    		
    		// Get a new instance of PolicyUtilClient
    		PolicyUtilsClient objPolicyUtilsClient  = PolicyUtilsClient.getInstance(objTrans.getLog() ,  "SPIRIT_POLICY_REPOSITORY");

			// delete provided policy
			objPolicyUtilsClient.discardPolicies(elemPolicyArray,elemToken);
    		
    	} else {
    		// Reached for a null or empty policy array.
    		throw new Exception("Error when try to discard policySets. No policySetIds are given.");
    	}
    }
    
    /**
     * Store a PolicySet to the session data area section of store object manager for a specific EhrSession.
     * 
     * @param objEhrSession		EhrSession to store the PolicySet for.
     * @param objEhrTrans		Transaction obj.
     * @param strPolicySetId	PolicySet Id.
     * @param xmlPolicySet		PolicySet to store on the session data area.
     * 
     * @throws EhrException
     */
    public static void storePolicySetToSession(EhrSessionBase objEhrSession, Transaction objEhrTrans, String strPolicySetId, Document xmlPolicySet) throws EhrException {

    	// Store PolicySet in SDS
    	objEhrTrans.addInfo("Store PolicySet with PolicySetId '" + strPolicySetId + "' on EhrSession '" + objEhrSession.getSessionId() + "'.");
		// The PolicySet is stored in the session area under strPolicySetId as key.
		// getPolicySetFromSession and removePolicySetToSession look it up by that same key.
		DataStorePluginAccess objPluginAccess = DataStorePluginCreator.getSDSPluginAccess(objEhrSession);
		// Lifetime behaviour code 2 for the stored object
		objPluginAccess.storeData(new SDSStoreRq(objPluginAccess.getSessionArea(), xmlPolicySet, new SDSFsBehavior(new int[]{2}), strPolicySetId, true), objEhrTrans);
    }
    
    /**
     * Remove a PolicySet from the session data area section of store object manager for a specific EhrSession.
     * 
     * @param objEhrSession		EhrSession to remove the PolicySet from.
     * @param objEhrTrans		Transaction obj.
     * @param strPolicySetId	Key of PolicySet to remove from the session data area.
     * 
     * @throws EhrException If an error occurs while try to remove PolicySet from session data area.
     */
    public static boolean removePolicySetToSession(EhrSessionBase objEhrSession, Transaction objEhrTrans, String strPolicySetId) throws EhrException {

    	// Remove PolicySet from SDS
    	objEhrTrans.addInfo("Remove PolicySet with PolicySetId '" + strPolicySetId + "' from EhrSession '" + objEhrSession.getSessionId() + "'.");
		DataStorePluginAccess objPluginAccess = DataStorePluginCreator.getSDSPluginAccess(objEhrSession);
		// The result reports whether an entry was actually removed. A missing key gives false
		// rather than an exception, as far as this method is concerned.
		SDSRemoveRsp objRemoveRsp = objPluginAccess.removeData(new SDSRemoveRq(objPluginAccess.getSessionArea(), strPolicySetId), objEhrTrans);
        
        // Return if PolicySet object was removed
        return objRemoveRsp.isRemoved();
    }
    
    /**
     * Get PolicySet from the session data area section of data store object manager for a specific EhrSession
     * and remove it from there.
     * 
     * @param objEhrSession		EhrSession to read the PolicySet from.
     * @param objEhrTrans		Transaction obj.
     * @param strPolicySetId	Key of PolicySet to retrieve from the session data area.
     * 
     * @return PolicySet
     * 
     * @throws EhrException If an error occurs while try to get PolicySet from session data area.
     */
    public static Document getPolicySetFromSession(EhrSessionBase objEhrSession, Transaction objEhrTrans, String strPolicySetId) throws EhrException {

    	// Retrieve result from SDS
    	objEhrTrans.addInfo("Read PolicySet with PolicySetId '" + strPolicySetId + "' from EhrSession '" + objEhrSession.getSessionId() + "'.");
		// The entry is read first and then removed, so a PolicySet stored under this id is taken
		// out of the session by the same call.
		DataStorePluginAccess objPluginAccess = DataStorePluginCreator.getSDSPluginAccess(objEhrSession);
		// The stored object is cast to Document, so anything else stored under this id makes the
		// cast fail. The read does not take the transaction, unlike the remove that follows.
		Document xmlPolicySet = (Document)objPluginAccess.readData(new SDSReadRq(objPluginAccess.getSessionArea(), strPolicySetId)).getStoreObj();
  
		// Remove xmlPolicySet from SDS
		objPluginAccess.removeData(new SDSRemoveRq(objPluginAccess.getSessionArea(), strPolicySetId), objEhrTrans);
    	
        // Return retrieved PolicySet
		return xmlPolicySet;
    }
    
}
