/*
 * Caches, per document, folder and association identifier, which care-relationship folders (ECRs)
 * of a patient cover that object and the access policy each ECR carries, so later requests can
 * look up the ECRs without querying the registry again. A lookup through ecrs4ID that misses
 * resolves the patient ID and queries all of that patient's registry objects. It then has cacheECR
 * fill idCache, with handleChilds walking each ECR folder's children, and finally has
 * retrievePolicies fetch the policy sets. Clear requests go to the clear* methods, which either
 * broadcast one of three cluster message actions to every group member or, without a cluster, call
 * the matching *Int method locally. idCache is shared by all of these and guarded by its own
 * monitor, while patientSyncMap hands out one lock object per patient so that a patient is loaded
 * by one thread at a time.
 */
package com.lanbelor.proxy.handler.intercept.efa;

import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;
import org.w3c.dom.Element;

/**
 * Singleton: the private constructor is only called for the static instance field, and callers use
 * instance().
 */
public class EFAPatientCache 
{
	/**
	 * Tells ecrs4ID which registry query to run when the patient ID must be discovered; PAT
	 * triggers no query and requires the caller to pass patID.
	 */
	enum EfaIDType {PAT, DOC_UID, DOC_UUID, FOLDER_UUID}
	
	/**
	 * Cache marker for an object known to belong to a patient but to no ECR; ecrs4ID returns null
	 * for it, and the patient ID lets clearPatientInt find it.
	 */
	static class NOECRObject
	{
		private String patID;
		public NOECRObject(String patID) {
			this.patID = patID;
		}
	}
	
	/**
	 * One ECR folder: its purpose code, the patient, the referenced policy ID and the retrieved
	 * policy element. A single instance is shared by the folder's entry and every child entry, so
	 * filling in policyID or policy later updates all of them at once.
	 */
	static class ECRCacheObject
	{
		private String purpose;
		/**
		 * Not set by the constructor; handleChilds assigns it from the BPPC event code, and it
		 * stays null when no such code is found.
		 */
		private String policyID;
		private String patID;
		private Element policy;
		
		public ECRCacheObject(String purpose, String patID, Element policy) 
		{
			this.purpose = purpose;
			this.policy = policy;
			this.patID = patID;
		}

		public String patID() {
			return patID;
		}
		public String purpose() {
			return purpose;
		}
		public Element policy() {
			return policy;
		}
		public void policy(Element policy) {
			this.policy = policy;
		}
	}
	
	/**
	 * Eager creation runs the constructor and the MessageAction field initializers during class
	 * initialization, so ProxyDevice and its cluster service must already be available by then.
	 */
	private static final EFAPatientCache instance = new EFAPatientCache();
	/**
	 * Maps a UUID or unique ID either to a NOECRObject or to an ArrayList<ECRCacheObject>, the
	 * list of every ECR that contains the object. A document's UUID and its uniqueID share the
	 * same list instance.
	 */
	private Map<String, Object> idCache = new HashMap<String, Object>();
	/**
	 * Per-patient lock objects used by ecrs4ID; an entry exists only while a load for that patient
	 * is running.
	 */
	private HashMap<String, Object> patientSyncMap = new HashMap<String, Object>();
	
	/**
	 * The default values below are kept whenever the code map has no override.
	 */
	private String bppcSchema = "1.3.6.1.4.1.85438.11.10.1.3.3.8.5";
	private String bppcClassCode = "57016-8";

	private EFAPatientCache() 
	{
		try 
		{
			// Both values come from the "SharedHandlerCfg" code map, with the current field value
			// passed as the default. Any failure is rethrown as IllegalArgumentException, which
			// aborts class initialization.
			bppcSchema = ProxyCodeMapper.getCodeMapper().getCodeMap("SharedHandlerCfg").getCIValue("BPPCCodeSystem", bppcSchema);
			this.bppcClassCode = ProxyCodeMapper.getCodeMapper().getCodeMap("SharedHandlerCfg").getCIValue("BPPC_ClassCode", bppcClassCode);
 		} 
		catch (Exception e) { throw new IllegalArgumentException(e); }
	}

	/**
	 * Drops all cached relations on this member only; nothing is broadcast to the cluster.
	 */
	public void clear()
	{
		this.idCache.clear();
	}
	
	public static EFAPatientCache instance() 
	{
	    return instance;
	}
	
	/**
	 * Cluster handler registered under "EFAPatientCacheClearID"; clearID sends the ID as the
	 * header value and each receiving member runs clearIDInt.
	 */
	private MessageAction clearCacheIDAction = new MessageAction(
			ProxyDevice.instanceNullAble().clusterService().getGroupServiceHandler(), 
			"EFAPatientCacheClearID", 0, new MessageCallBack() {
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			// The log message is written in the finally block, so it is recorded even when the
			// clear throws.
			ArchiveLogMessage log = new ArchiveLogMessage(STLType.Backend.name(), STLDevice.EldaZo.name(), STLActor.CoreService.name(), "", new Action("EFAPatientCacheClearID"), "");
			try
			{
				String id = (String) header.getValue();
				log.info("EFAPatientCache - received cluster clear XDS doc ID '" + id + "' from source :" + msg.getSrc() + ", TO destination :" + msg.getDest());
				// Goes through instance() because the clear must act on the singleton's cache.
				instance().clearIDInt(id, log);
				return new MessageRsp(new MessageHeader(header.getAction()), header.getAction().getActionStr() + " - SUCCESS on member :"+ msg.getDest()); 
			} finally {log.log();}
		}
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
			// Failures while receiving are turned into an error response for the same action
			// instead of being thrown.
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
		}
		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception { return null; }
	});
	
	/**
	 * Same pattern as the ID handler, but the header value is a patient ID passed to
	 * clearPatientInt.
	 */
	private MessageAction clearCachePatientAction = new MessageAction(
			ProxyDevice.instanceNullAble().clusterService().getGroupServiceHandler(), 
			"EFAPatientCacheClearPatient", 0, new MessageCallBack() {
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			ArchiveLogMessage log = new ArchiveLogMessage(STLType.Backend.name(), STLDevice.EldaZo.name(), STLActor.CoreService.name(), "", new Action("EFAPatientCacheClearPatient"), "");
			try
			{
				String id = (String) header.getValue();
				log.info("EFAPatientCache - received cluster clear patient '" + id  + "' from source :" + msg.getSrc() + ", TO destination :" + msg.getDest());
				instance().clearPatientInt(id, log);
				return new MessageRsp(new MessageHeader(header.getAction()), header.getAction().getActionStr() + " - SUCCESS on member :"+ msg.getDest()); 
			} finally {log.log();}
		}
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
		}
		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception { return null; }
	});

	/**
	 * Same pattern as the ID handler, but the header value is a policy ID passed to
	 * clearPolicyInt.
	 */
	private MessageAction clearCachePolicyAction = new MessageAction(
			ProxyDevice.instanceNullAble().clusterService().getGroupServiceHandler(), 
			"EFAPatientCacheClearPolicy", 0, new MessageCallBack() {
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			ArchiveLogMessage log = new ArchiveLogMessage(STLType.Backend.name(), STLDevice.EldaZo.name(), STLActor.CoreService.name(), "", new Action("EFAPatientCacheClearPolicy"), "");
			try
			{
				String id = (String) header.getValue();
				log.info("EFAPatientCache - received cluster clear policy '" + id + "' from source :" + msg.getSrc() + ", TO destination :" + msg.getDest());
				instance().clearPolicyInt(id, log);
				return new MessageRsp(new MessageHeader(header.getAction()), header.getAction().getActionStr() + " - SUCCESS on member :"+ msg.getDest()); 
			} finally {log.log();}
		}
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
		}
		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception { return null; }
	});

	/**
	 * removes all cache entries of the relating patient of a policy
	 * @param id
	 * @param log
	 * @throws Exception
	 */
	public void clearPolicy(final String id, final ArchiveLogMessage log) throws Exception
	{
		BaseServiceMember clusterService = ProxyDevice.instanceNullAble().clusterService();
		// In cluster mode the clear is done only by sending the message to every member from
		// getAllMembers, with a timeout value of 120000; otherwise it runs on the local cache
		// only.
		if(clusterService.isClusterUsed())
		{
			log.fine("EFAPatientRelationCache - clearPolicy :" + id + " via cluster group service");
			clusterService.processMessage(clusterService.getGroup().getAllMembers(), this.clearCachePolicyAction, id, null, 120000);
			log.fine("EFAPatientRelationCache - clearPolicy :" + id + " via cluster group service done");
		}
		else
			clearPolicyInt(id, log);
	}

	/**
	 * removes all cache entries of the relating patient of a policy
	 * @param id
	 * @param log
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void clearPolicyInt(final String id, final ArchiveLogMessage log) throws Exception
	{
		// A null policy ID clears nothing.
		if(id == null)
			return;
		
		// Scans the entries for the first ECR list whose first ECR references the policy, then
		// clears that whole patient.
		synchronized (this.idCache) 
		{
			Iterator<String> it = this.idCache.keySet().iterator();
			while (it.hasNext()) 
			{
				Object obj = this.idCache.get(it.next());
				
				// Entries without an ECR cannot reference a policy.
				if(obj instanceof NOECRObject)continue;
				
				// Only the first ECR of each list is checked against the policy ID.
				if(id.equals(((ArrayList<ECRCacheObject>)obj).get(0).policyID))
				{
					log.info("EFAPatientRelationCache - clearPolicy :" + id + " found ECRCacheObject for patient " + ((ArrayList<ECRCacheObject>)obj).get(0).patID + " - clear patient");
					clearPatientInt(((ArrayList<ECRCacheObject>)obj).get(0).patID, log);
					// clearPatientInt removes entries from the map this iterator is walking, so
					// the loop must stop right after it; calling it.next() again would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * Same cluster-or-local dispatch as clearPolicy, using the clear-ID action.
	 */
	public void clearID(final String id, final ArchiveLogMessage log) throws Exception
	{
		BaseServiceMember clusterService = ProxyDevice.instanceNullAble().clusterService();
		if(clusterService.isClusterUsed())
		{
			log.fine("EFAPatientRelationCache - clearID :" + id + " via cluster group service");
			clusterService.processMessage(clusterService.getGroup().getAllMembers(), this.clearCacheIDAction, id, null, 120000);
			log.fine("EFAPatientRelationCache - clearID :" + id + " via cluster group service done");
		}
		else
			clearIDInt(id, log);
	}
	
	/**
	 * removes all cache entries of the relating patient
	 * @param id
	 * @param log
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void clearIDInt(final String id, final ArchiveLogMessage log) throws Exception
	{
		// clearPatientInt locks idCache again while this lock is held, which works because Java
		// monitors are reentrant.
		synchronized (this.idCache) 
		{
			Object obj = this.idCache.get(id);
			
			// An unknown ID gives no patient to clear, so every entry is dropped. Example:
			// clearID("x") with "x" not cached empties idCache, including the entries of other
			// patients.
			if(obj == null)
			{
				log.info("EFAPatientRelationCache - clearID :" + id + " NOT found - clear complete cache !");
				this.idCache.clear();
				return;
			}

			// A known ID is widened to its patient: every cached object of that patient is
			// removed, not just this ID.
			if(obj instanceof NOECRObject)
			{
				log.info("EFAPatientRelationCache - clearID :" + id + " found NOECRObject for patient " + ((NOECRObject)obj).patID);
				clearPatientInt(((NOECRObject)obj).patID, log);
			}
			else
			{
				// For an ECR list, the patient of its first ECR is used.
				log.info("EFAPatientRelationCache - clearID :" + id + " found ECRCacheObject for patient " + ((ArrayList<ECRCacheObject>)obj).get(0).patID);
				clearPatientInt(((ArrayList<ECRCacheObject>)obj).get(0).patID, log);
			}
		}
	}
	
	/**
	 * removes all cache entries of the specified patient
	 * @param patID
	 * @param log
	 * @throws Exception
	 */
	public void clearPatient(final String patID, final ArchiveLogMessage log) throws Exception
	{
		// Same cluster-or-local dispatch, using the clear-patient action.
		BaseServiceMember clusterService = ProxyDevice.instanceNullAble().clusterService();
		if(clusterService.isClusterUsed())
		{
			log.fine("EFAPatientRelationCache - clearPatient :" + patID + " via cluster group service");
			clusterService.processMessage(clusterService.getGroup().getAllMembers(), this.clearCachePatientAction, patID, null, 120000);
			log.fine("EFAPatientRelationCache - clearPatient :" + patID + " via cluster group service done");
		}
		else
			clearPatientInt(patID, log);
	}
	
	/**
	 * removes all cache entries of the specified patient
	 * @param patID
	 * @param log
	 */
	@SuppressWarnings("unchecked")
	private void clearPatientInt(final String patID, final ArchiveLogMessage log)
	{
		// Removes NOECRObject entries of the patient, deletes that patient's ECRs from every list,
		// and drops keys whose lists end up empty.
		log.info("EFAPatientRelationCache - START clearPatient :"+ patID+", idCache.size :" + this.idCache.size());
		
		synchronized (this.idCache) 
		{
			Iterator<Map.Entry<String, Object>> it = this.idCache.entrySet().iterator();
			while (it.hasNext()) 
			{
				Map.Entry<String, Object> entry = it.next();
				
				if(entry.getValue() instanceof NOECRObject)
				{
					if(((NOECRObject)entry.getValue()).patID.equals(patID))
						it.remove();
					// A NOECRObject entry of another patient is kept unchanged.
					continue;
				}
				
				// The list is changed in place, so other keys that share this list instance see
				// the removal as well.
				ArrayList<ECRCacheObject> cacheObj = (ArrayList<ECRCacheObject>) entry.getValue();
				
				for (int i = 0; i < cacheObj.size(); i++) 
					if(cacheObj.get(i).patID.equals(patID))
					{
						cacheObj.remove(i);
						// Steps the index back so the element shifted into slot i is also checked.
						// Example: in [A(p), B(p)], removing A at i=0 moves B to index 0, and i--
						// makes the next pass test it.
						i--;
					}
				
				// A list emptied here, or by an earlier key sharing the same list, causes its key
				// to be removed.
				if(cacheObj.size() == 0)
					it.remove();
			}
		}
		
		log.info("EFAPatientRelationCache - END clearPatient :"+ patID+", idCache.size :" + this.idCache.size());
	}
	
	/**
	 * Returns the ECRs containing the object, or null when the object belongs to no ECR. On a
	 * cache miss this loads every relation of the patient from the registry first.
	 */
	public ArrayList<ECRCacheObject> ecrs4ID(final String id, final EfaIDType idType, String patID, final ProxyTransaction trans) throws Exception 
	{
		return ecrs4ID(id, idType, patID, trans, false);
	}
	
	/**
	 * reAccess is true only on the inner re-reads made under the patient lock; then a miss returns
	 * null instead of starting another load.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ECRCacheObject> ecrs4ID(final String id, final EfaIDType idType, String patID, final ProxyTransaction trans, boolean reAccess) throws Exception 
	{
		trans.log().info("EFAPatientRelationCache - ecrs4ID :" + id + ", idType :" + idType);
		
		Object obj = null;
		
		// The map is read under the lock, but the lookup result is used afterwards without holding
		// it.
		synchronized (this.idCache) 
		{
			obj = this.idCache.get(id);
		}
		
		if(obj instanceof NOECRObject)
		{
			trans.log().info("EFAPatientRelationCache - ecrs4ID - found cached NOECRObject for :" + id + ", idType :" + idType);
			return null; 
		}
		ArrayList<ECRCacheObject> cacheObj = (ArrayList<ECRCacheObject>) obj;
		
		if(cacheObj == null)
		{
			// A miss after a full load means the registry has no ECR for this ID.
			if(reAccess)return null; // object was just queried but doesn't exist
			
			trans.log().info("EFAPatientRelationCache - NO ECRCacheObject found for ID :"+ id + ", idType :" + idType + ", query for relations");
			
			// With no patient ID given, a document lookup (by uniqueID or by UUID, depending on
			// idType) reads the patient ID from the first document returned.
			if(patID == null && (idType == EfaIDType.DOC_UID || idType == EfaIDType.DOC_UUID))
			{
				// just query for PatID
				trans.log().info("EFAPatientRelationCache - query for document with ID '"+ id + "' to discover patID");
				SOAPMessage soap = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(idType == EfaIDType.DOC_UID ? id : null, idType == EfaIDType.DOC_UUID ? id : null, trans, null);
				XdsQRspSubRqParser parser = new XdsQRspSubRqParser(soap.getSOAPBody());
				parser.preParseQueryOrRegister(trans.log());
				if(parser.getDocs().size() == 0)
					throw new Exception("Document not found in registry :" + id);
				// The patient ID of the first document found is used.
				patID = XdsDoc.T_PatId.getXValue(parser.getDocs().get(0)).value();
			}
			else if(patID == null && idType == EfaIDType.FOLDER_UUID)
			{
				// just query for PatID
				trans.log().info("EFAPatientRelationCache - query for folder with ID '"+ id + "' to discover patID");
				SOAPMessage soap = ProxyXdsConsumer.instance().getFolder4UUID(id, trans, null);
				XdsQRspSubRqParser parser = new XdsQRspSubRqParser(soap.getSOAPBody());
				parser.preParseQueryOrRegister(trans.log());
				if(parser.getFodlers().size() == 0)
					throw new Exception("Folder not found in registry :" + id);
				patID = XdsFolder.T_PatID.getXValue(parser.getFodlers().get(0)).value();
			}
			
			// This is reached with a null patient ID when the type is PAT and no ID was passed, or
			// when the registry object has none.
			if(patID == null)
				throw new Exception("ecr4ID - unable to discover PatID - patID is null");
			
			Object patLock = null;
			
			// Gets or creates the lock object for this patient, so concurrent misses for the same
			// patient wait on one object.
			synchronized (this.patientSyncMap) 
			{
				patLock = this.patientSyncMap.get(patID);
				if(patLock == null)
				{
					patLock = new Object();
					this.patientSyncMap.put(patID, patLock);
				}
			}

			synchronized (patLock) 
			{
				// Checks again after acquiring the lock, since a thread that held it before may
				// already have loaded this patient.
				cacheObj = ecrs4ID(id, idType, patID, trans, true);
				
				if(cacheObj != null)
					return cacheObj;

				trans.log().info("EFAPatientRelationCache - query ALL to cache relations for patient '" + patID + "'");
				// One query fetches all of the patient's objects, and mapRelations must run before
				// cacheECR so the folder children are available.
				XdsQRspSubRqParser parser = new XdsQRspSubRqParser(new ProxyXdsConsumer().queryForDocsWithPatID(patID, trans, null, true).getSOAPBody());
				parser.mapRelations(trans.log());
				TransactionTimer tm = trans.log().addOrCreateTransactionTimer("cacheECR");
				cacheECR(parser, patID, trans);
				tm.stopTimer();

				// Reads back the freshly filled cache; null here means the ID is not part of any
				// ECR or was not in the patient's result.
				cacheObj = ecrs4ID(id, idType, patID, trans, true);
			}
			
			// Drops the lock entry after the load, so later loads for the patient create a new
			// lock object.
			synchronized (this.patientSyncMap) 
			{
				this.patientSyncMap.remove(patID);
				return cacheObj;
			}
		}
		else
			return cacheObj;
	}
	
	/**
	 * Fills idCache from one patient's query result and then fetches the referenced policies. The
	 * policies are fetched after the idCache lock is released, so the remote call does not block
	 * other cache users.
	 */
	private void cacheECR(final XdsQRspSubRqParser parser, final String patID, final ProxyTransaction trans) throws Exception 
	{
		ArrayList<ECRCacheObject> policiesToRetrieve = new ArrayList<ECRCacheObject>();
		synchronized (this.idCache) 
		{
		// Every document and association starts as a NOECRObject; handleChilds later replaces this
		// for objects inside an ECR.
		for (XdsDoc doc : parser.getDocs()) 
			this.idCache.put(doc.getId().value(), new NOECRObject(patID));
		for (XdsAssoc assoc : parser.getAssocs()) 
			this.idCache.put(assoc.getId().value(), new NOECRObject(patID));
		
		XdsFolders folders = parser.getFodlers();
		
		// Approved folders are marked before any ECR is walked, so a folder that an ECR walked
		// earlier in the loop below lists as its child keeps that ECR.
		for (XdsFolder folder : folders) 
			if(XdsFolder.T_Status.getXValue(folder).value().toLowerCase().indexOf("approved") != -1)
				this.idCache.put(folder.getId().value(), new NOECRObject(patID));
		
		// Only approved folders with exactly two codes, one being "ECR" in the cookbook folder
		// class code scheme, count as ECR folders.
		for (XdsFolder folder : folders) 
		{
			if(XdsFolder.T_Status.getXValue(folder).value().toLowerCase().indexOf("approved") == -1)
			{
				trans.log().info("EFAPatientRelationCache - << identify ECR >> found NO approved folder :" + folder.getId());
				continue;
			}
			
			XdsValueClassificationList fCList = XdsFolder.T_CodeList.getXValue(folder);
			
			boolean isECR = false;
			
			if(fCList.value().size() == 2)
			{
				XdsValueClassification lastCla = null;
				for(XdsValueClassification cla : fCList.value())
				{
					// The purpose is the other of the two codes. Example: codes [P, ECR] give
					// lastCla = P as the purpose, while [ECR, Q] leave lastCla null, so index 1
					// (Q) is used.
					if(cla.getNodeRepresentation().equals("ECR") && cla.getSchemas().contains("IHE-D-Cookbook-FolderClassCode"))
					{
						trans.log().info("EFAPatientRelationCache - << identify ECR >> found ECR folder \n" + folder);
						isECR = true;
						XdsValueClassification purposeCla = null;

						if(lastCla != null)
							purposeCla = lastCla;
						else
							purposeCla = fCList.value().get(1);
						
						trans.log().info("EFAPatientRelationCache - identfied purpose \n" + purposeCla);
						// The policy starts as null and is filled in by retrievePolicies.
						ECRCacheObject ecrCache = new ECRCacheObject(purposeCla.getNodeRepresentation(), patID, null);
						ArrayList<XdsChild<XdsObjBase>> childs = folder.getChilds();
						
						ArrayList<ECRCacheObject> folderEcrCache = new ArrayList<ECRCacheObject>();
						folderEcrCache.add(ecrCache);
						
						// Replaces the NOECRObject stored above for this folder.
						this.idCache.put(folder.getId().value(), folderEcrCache);
						
						// Adds this ECR to every object reachable from the folder and collects the
						// ECR for policy retrieval if an approved BPPC with a policy reference is
						// found.
						boolean bppcFound = handleChilds(trans, childs, policiesToRetrieve, ecrCache, purposeCla);
						
						if(!bppcFound)
							trans.log().warn("EFAPatientRelationCache - did not find any BPPC for classCode '"+ bppcClassCode + "' and for ECR :" + purposeCla.getNodeRepresentation());
						
						// Once the ECR code is found, the remaining code of the folder is not
						// examined.
						break;
					}
					
					// Remembers the previous code so that an ECR code in second position can take
					// the first code as its purpose.
					lastCla = cla;
				}
			}
			else
				trans.log().info("EFAPatientRelationCache - << identify ECR >> folder does not have exactly 2 CodeList - is NO eFA/ECR folder");
			
			if(!isECR && trans.log().shouldLogFine())
				trans.log().fine("EFAPatientRelationCache - NO ECR folder \n" + folder);
		}
		}

		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("retrievePolicy");
		retrievePolicies(policiesToRetrieve, trans);
		tm.stopTimer();
	}
	
	/**
	 * recursive method to handle child objects
	 * @param trans
	 * @param childs
	 * @param policiesToRetrieve
	 * @param ecrCache
	 * @param purposeCla
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private boolean handleChilds(final ProxyTransaction trans, ArrayList<XdsChild<XdsObjBase>> childs, ArrayList<ECRCacheObject> policiesToRetrieve, ECRCacheObject ecrCache, XdsValueClassification purposeCla) throws Exception
	{
		// Runs while cacheECR holds the idCache lock and reports whether an approved BPPC was
		// found anywhere below the given children.
		boolean bppcFound = false;
		
		for (XdsChild<XdsObjBase> child : childs) 
		{
			if(trans.log().shouldLogFine())
				trans.log().fine("EFAPatientRelationCache - add object '"+child.getXObj().getClass().getName()+"/"+child.getXObj().getId()+"' to ECR with purpose :" + purposeCla.getNodeRepresentation());

			// An existing list is extended so that an object in several ECRs keeps all of them; a
			// NOECRObject or a missing entry starts a new list.
			Object obj = this.idCache.get(child.getXObj().getId().value());
			
			ArrayList<ECRCacheObject> ecrCaches = null;
			
			if(!(obj instanceof NOECRObject))
				ecrCaches = (ArrayList<ECRCacheObject>) obj;
			
			if(ecrCaches == null)
				ecrCaches = new ArrayList<ECRCacheObject>();
			
			ecrCaches.add(ecrCache);
			
			trans.log().fine("EFAPatientRelationCache - add UUID :" + child.getXObj().getId().value() + ", to :" + ecrCache.purpose());
			// Stores the list under the object's UUID, and below also under its uniqueID, so both
			// IDs resolve to the same shared list.
			this.idCache.put(child.getXObj().getId().value(), ecrCaches);
			
			if(child.getXObj() instanceof XdsFolder)
			{				
				String uid = XdsFolder.T_UniqueID.getXValue(child.getXObj()).value();
				trans.log().fine("EFAPatientRelationCache - add folder uniqueID :" + uid + ", to :" + ecrCache.purpose());
				this.idCache.put(uid, ecrCaches);		
			}
			else if(child.getXObj() instanceof XdsDoc)
			{
				String uid = XdsDoc.T_UniqueID.getXValue(child.getXObj()).value();
				trans.log().fine("EFAPatientRelationCache - add doc uniqueID :" + uid + ", to :" + ecrCache.purpose());
				// Only documents are checked for consent; the class code is compared
				// case-insensitively against the configured BPPC class code.
				this.idCache.put(uid, ecrCaches);
				
				// check if BPPC to apply for policy if it is valid
				if(XdsDoc.T_ClassCode.getXValue(child.getXObj()).getNodeRepresentation().equalsIgnoreCase(this.bppcClassCode))
				{
					// An unapproved consent document sets no policy, but its children are still
					// walked; the continue avoids walking them a second time at the end of the
					// loop.
					if(XdsDoc.T_Status.getXValue(child.getXObj()).value().toLowerCase().indexOf("approved") == -1)
					{
						trans.log().info("EFAPatientRelationCache - BPPC is not approved - ignore this consent document");
						
						// DOC_UUID might also link to another BPPC to apply
						boolean found = handleChilds(trans, child.getXObj().getChilds(), policiesToRetrieve, ecrCache, purposeCla);
						if(!bppcFound) bppcFound = found;
						
						continue;
					}
					
					bppcFound = true;
					
					trans.log().info("EFAPatientRelationCache BPPC is ACTIVE !! for ECR :"+ purposeCla.getNodeRepresentation());
					
					XdsValueClassificationList eventCodes = XdsDoc.T_EventCode.getXValue(child.getXObj());
					boolean isPolicyFound = false;
					// Each event code in the BPPC scheme sets policyID, so with several matches
					// the last one wins.
					for(XdsValueClassification eventCode : eventCodes.value())
						if(eventCode.getSchemas().contains(bppcSchema))
						{
							ecrCache.policyID = eventCode.getNodeRepresentation();
							trans.log().info("EFAPatientRelationCache - found policy reference :" + ecrCache.policyID + ", for ECR :" + purposeCla.getNodeRepresentation());
							
							// The ECR object is added at most once even when several BPPCs or
							// event codes reference it.
							if(!policiesToRetrieve.contains(ecrCache))
							{
								policiesToRetrieve.add(ecrCache);
								isPolicyFound = true;
							}
						}
					if(!isPolicyFound)
						trans.log().warn("EFAPatientRelationCache - did not find any event code linking a policy using schema '"+ bppcSchema + "' for ECR :" + purposeCla.getNodeRepresentation());
				}
			}
			
			// Recurses into every child, whatever its kind; the result is OR-ed, so one BPPC
			// anywhere below marks the whole ECR as found.
			boolean found = handleChilds(trans, child.getXObj().getChilds(), policiesToRetrieve, ecrCache, purposeCla);
			if(!bppcFound) bppcFound = found;
		}
		
		return bppcFound;
	}
	
	/**
	 * ECR might link to several policies - retrieve all
	 * @param policiesToRetrieve
	 * @throws UnableToRetrievePolicyException 
	 * @throws ConversationException 
	 * @throws XACMLUtilsException 
	 */
	private void retrievePolicies(ArrayList<ECRCacheObject> policiesToRetrieve, final ProxyTransaction trans) throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		// A list from which handleChilds removed duplicates, so each ECR contributes its final
		// policyID once.
		ArrayList<String> policyIDs = new ArrayList<String>();
		for (ECRCacheObject ecr : policiesToRetrieve)
			policyIDs.add(ecr.policyID);
		
		trans.log().info("EFAPatientRelationCache - start to retrieve ECR policies :" + policyIDs);
		
		// With no policy IDs, no repository call is made and every ECR keeps a null policy.
		if(policyIDs.size() > 0)
		{
			// All policy sets are requested in a single call to the "SPIRIT_POLICY_REPOSITORY"
			// repository.
			Element[] policies = PolicyUtilsClient.getInstance(trans.log(), "SPIRIT_POLICY_REPOSITORY").retrievePolicySets(
					policyIDs.toArray(new String [policyIDs.size()])
			);
	
			for (ECRCacheObject ecr : policiesToRetrieve)
				for (int i = 0; i < policies.length; i++)
				{
					// The match is on the PolicySetId attribute, and the first matching element is
					// taken; an ECR with no matching element keeps a null policy.
					if(policies[i].getAttribute("PolicySetId").equals(ecr.policyID))
					{
						trans.log().info("EFAPatientRelationCache - found matching policy of ECR :" + ecr.purpose() + ", policyID :" + ecr.policyID);
						// Sets the policy on the shared object, so every idCache entry that holds
						// this ECR sees it right away.
						ecr.policy = policies[i];
						break;
					}
					else
						trans.log().fine("EFAPatientRelationCache - Policy is not matching ECR :" + ecr.purpose() + ", policyID :" + ecr.policyID);
				}
		}
		else
			trans.log().warn("EFAPatientRelationCache - NO single policies found for ALL ECRs");
	}
}
