/*
 * Decides whether XDS registry document entries belong to the configured on-demand repository and
 * finds the most recent usable snapshot among query results. isMyEntry is the shared gate:
 * isSnapShot and getLastSnapShot call it after their own object-type check, then ask
 * getMd5FromSnap for a digest taken from event codes or author specialities. getLastSnapShot also
 * reads a version number from the entry name. Helpers build new OIDs and pull user data from a
 * SAML assertion held by the transaction.
 */
package com.lanbelor.proxy.handler.odd.base;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.rep.base.LastSnapShot;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.sorter.XdsObjSorter;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xds.util.OIDFactory;
import com.melvitro.dto.base.DtoOutputListner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.opensaml.saml2.core.Assertion;

public class ODDUtil {
		
	/**
	 * Checks run in a fixed order (object type if chechODDType is set, repository id, unique-id
	 * prefix), and the first failing check returns false. A null docRepUID or docUId throws, but
	 * only once the earlier checks have passed. cfgRepUid and cfgRootForUIds must be non-null
	 * because equals and startsWith are called on them. When chechODDType is false, objType is
	 * never read.
	 */
	public static boolean isMyEntry(final String cfgRepUid, final String docRepUID, final String cfgRootForUIds, final String docUId , final String objType, final boolean chechODDType ,  final DtoOutputListner log) throws Exception {
		// The else belongs to the inner null test, so objType is compared only when it is
		// non-null.
		if(chechODDType)
			if(objType==null)
				throw new Exception("ODDUtil isMyEntry, objType == NULL");
			else{
				if(!"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(objType)){
					log.fine("ODDUtil isMyODDEntryBase, docUId '" + docUId+ "' is NO DocumentOnDemand objType return FALSE");
					return false;
				}
			}
					
		if(docRepUID==null)
			throw new Exception("ODDUtil isMyEntry, RepositoryUniqueId == NULL");
		else{
			if(cfgRepUid.equals(docRepUID)==false){
				log.fine("ODDUtil isMyODDEntryBase, RepUID '" + docRepUID+ "' NOT equals handlerCfg.RepUID '" + cfgRepUid+ "', this is NOT MyODDEntry, return FALSE");
				return false;
			}
		}
		
		if(docUId==null)
			throw new Exception("ODDUtil isMyEntry, DocumentUniqueId == NULL retrieveRQ");
		else{
			if(docUId.startsWith(cfgRootForUIds)==false){
				log.fine("ODDUtil isMyEntry, docUId '" + docUId+ "' NOT startsWith handlerCfg.RootForUIds '" + cfgRootForUIds+ "', this is NOT MyODDEntry, return FALSE");
				return false;
			}
		}
			
		log.info(
					"ODDUtil isMyEntry : \n\t\t\t\t\t"+
					"RepUID '" + docRepUID + "' equals cfgRepUid '"+cfgRepUid + "'\n\t\t\t\t\t"+
					"AND docUId '" +docUId + "' startsWith cfgRootForUIds '" + cfgRootForUIds+ "'  this is MyODDEntry, return T R U E"
				);
	
		return true;
	}
	
	
	public static String newODD_OID(final String rootOID){
		// A null or empty root falls back to the factory's no-argument OID.
		return (rootOID!=null && rootOID.length()>0)?OIDFactory.getInstance().newOID(rootOID):OIDFactory.getInstance().newOID();
	}
		 
	//throws Exception if :
	//T_RepositoryUniqueId is null
	//T_DocumentUniqueId is null
	public static boolean isSnapShot(final XdsDoc doc,
									 final String md5EventCodeSchema,
									 final String  cfgRepUid,
									 final String  cfgRootForUIds,
								     final DtoOutputListner log)throws Exception{
   	 	
		 // Only entries of the fixed snapshot object type go on to the ownership and digest
		 // checks. Every other entry returns false at once.
		 final String type = XdsDoc.T_ObjectType.getXValue(doc).value();
		 if(!"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1".equals(type)){
			 if(log.shouldLogFine())
				 log.fine("ODDUtil.isSnapShot NO stable (urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1) DOC UUID '"+
						  doc.getId()+"' is :"+type+", is NO SnapShot, return false");
			 
			 return false;
		 }else{
			 //Further check 
			 // a) check for my ODD entry
			 // b) check if md5 information is present
			 // if a) and b) true return YES
			 final boolean isMyODDEntry = isMyEntry(
					 cfgRepUid,
					 XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(),
					 cfgRootForUIds,
					 XdsDoc.T_UniqueID.getXValue(doc).value(),
					 XdsDoc.T_ObjectType.getXValue(doc).value(),
					 false,
					 log
					);
			 
			 if(isMyODDEntry){
				 final String md5 = getMd5FromSnap(log, doc, md5EventCodeSchema);
				 if(md5!=null){
					 if(log.shouldLogFine())
						 log.fine("ODDUtil.isSnapShot Found stable SnapShot md5EventCodeSchema <<< M A T C H >>> :"+md5EventCodeSchema + ", doc :" + doc.getId() + " return TRUE");
					 
					 return true;
				 }else{
					 if(log.shouldLogFine())
						 log.fine("ODDUtil.isSnapShot Found stable Doc but MD5 is null for schema :"+md5EventCodeSchema + ", doc :" + doc.getId() + " return false");
					 
					 return false;
				 }				 
			 }else{
				 if(log.shouldLogFine())
					 log.fine("ODDUtil.isSnapShot Found stable Doc but it is not MY ODD DOC return false");
				 
				 return false;
			 }
				 
		 }
	 }
	 
	//throws Exception if :
	//T_RepositoryUniqueId is null
	//T_DocumentUniqueId is null
	public static LastSnapShot getLastSnapShot(final XdsQRspSubRqParser parser,
			 								    final String md5EventCodeSchema, 
			 								    final String cfgRepUid,
			 								    final String cfgRootForUIds,
			 								    final DtoOutputListner log) throws Exception{
		 
		final XdsDocs docs = parser.getDocs();
		log.fine("ODDUtil.getLastSnapShot XdsDocs.size :"+docs.size());
		
		// Sorts the parser's list in place by creation time. The loop returns the first qualifying
		// entry in this order, so the sort direction decides which snapshot counts as last.
		Collections.sort(docs, new XdsObjSorter(XdsDoc.T_CreationTime, true));
		
		 // Builds a print filter keyed by the XdsDoc class name so the console dump shows only a
		 // few fields per document.
		 HashMap<String, HashMap<String,XdsTagBase>> doOnlyPrintMain = new HashMap<String, HashMap<String,XdsTagBase>>();
		 HashMap<String,XdsTagBase> doOnlyPrintDocs = new HashMap<String,XdsTagBase>();
		 doOnlyPrintMain.put(XdsDoc.class.getName(),doOnlyPrintDocs);
		 doOnlyPrintDocs.put(XdsDoc.T_ObjectType.getId(),XdsDoc.T_Description);
		 doOnlyPrintDocs.put(XdsDoc.T_CreationTime.getId(),XdsDoc.T_CreationTime);
		 doOnlyPrintDocs.put(XdsDoc.T_ID.getId(),XdsDoc.T_ID);
		 doOnlyPrintDocs.put(XdsDoc.T_UniqueID.getId(),XdsDoc.T_UniqueID);
		 System.out.println(
			parser.toString(
				new XdsObjToStringCfg(doOnlyPrintMain,true,false,true)
			)	 
		 );
		 
		XdsDoc lastSnap = null;
		// An entry is skipped, not rejected, when it has the wrong type, fails the ownership check
		// or has no digest. Only isMyEntry exceptions stop the search.
		for(int i=0; i<docs.size(); i++){
			final XdsDoc doc = docs.get(i);
			 final String type = XdsDoc.T_ObjectType.getXValue(doc).value();
			 if(!"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1".equals(type)){
				 if(log.shouldLogFine())
					 log.fine("ODDUtil.getLastSnapShot NO stable (urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1) DOC UUID '"+
							  doc.getId()+"' is :"+type+", is NO SnapShot, continue searching ...");
			 }else{
				 //Further check 
				 // a) check for my ODD entry
				 // b) check if md5 information is present
				 // if a) and b) true return YES
				 final boolean isMyODDEntry = isMyEntry(
						 cfgRepUid,
						 XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(),
						 cfgRootForUIds,
						 XdsDoc.T_UniqueID.getXValue(doc).value(),
						 XdsDoc.T_ObjectType.getXValue(doc).value(),
						 false,
						 log
						);
				 
				 if(isMyODDEntry){
					 final String md5Str = getMd5FromSnap(log, doc, md5EventCodeSchema);
					 if(md5Str!=null){
						 if(log.shouldLogFine())
							 log.fine("ODDUtil.getLastSnapShot Found stable SnapShot with UUID ("+doc.getId()+"), creationTime :"+XdsDoc.T_CreationTime.getXValue(doc).value());
						 
						// if found and not deprecated, ignore all others, return this SNAPSHOT
						 final String status = XdsDoc.T_Status.getXValue(doc).value() ;
						 // Deprecated snapshots are passed over, so an older non-deprecated one
						 // found later in the sort order can still be returned.
						 if(!"urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated".equals(status)){
							 log.info("ODDUtil.getLastSnapShot found last SnapShot with status '"+status+" and ' UUID ("+doc.getId()+"), and creationTime :"+XdsDoc.T_CreationTime.getXValue(doc).value());
							 final LastSnapShot snapShot = new LastSnapShot();
							 snapShot.setLastSnapShotUniqueId(XdsDoc.T_UniqueID.getXValue(doc).value());
							 snapShot.setLastSnapShotUUID(doc.getId().value() );
							 snapShot.setLastSnapShotDocMd5String(md5Str);
							 
							 
							 // Appending "" turns a null name into the text "null", which has no
							 // version marker and so gets version 0.
							 final String name =  XdsDoc.T_Name.getXValue(doc).value()+"";
							 final int index = name.indexOf("(Version :");
							 // Example: "Report (Version :3)" gives the substring "(Version :3)",
							 // becomes "3)" once the prefix is removed, then "3", and parses to 3.
							 // If parsing fails, the error is logged and no version is set, but
							 // the snapshot is still returned.
							 if(index!=-1){
								 try{
									 String version = name.substring(index,name.length());
									 version = version.replaceAll("\\(Version :", "");
									 version = version.replaceAll("\\)", "").trim();
									 final int v  = Integer.parseInt(version);
									 log.finest("ODDUtil.getLastSnapShot found Version :"+version+", setNewVersion :"+v);
									 snapShot.setVersion(v);
									 
								 }catch(Exception e){
									 log.error("Error read version string from name :"+e.getMessage(),e);
								 }
							 }else
								 snapShot.setVersion(0);
							 
							 return snapShot;						 
						 }else{
							 if(log.shouldLogFine())
								 log.fine("ODDUtil.getLastSnapShot SnapShot with UUID ("+doc.getId()+"), and creationTime :"+XdsDoc.T_CreationTime.getXValue(doc).value() + " is already Deprecated - continue searching active SnapShot");
						 }
					 }//end if md5Str!=null
				 }
					 
			 }
			 
		}//end for
		log.info("ODDUtil.getLastSnapShot NO SnapShot FOUND");
		// Null means no owned, non-deprecated snapshot with a digest was present.
		return null;
	}
	 

	/**
	 * Returns the digest string, or null when none is found. A configured schema selects event
	 * codes; otherwise author specialities are searched.
	 */
	private static String getMd5FromSnap(final DtoOutputListner log, final XdsDoc doc, final String md5EventCodeSchema) throws Exception{
		String md5Str = null;
		if(md5EventCodeSchema!=null){//prefer using of EventCodes if Schema is set
			log.fine("ODDUtil.getMd5FromSnap md5EventCodeSchema CFG NOT NULL use 'EventCode' to identify SnapShot ......");
			final ArrayList<XdsValueClassification> eventCodes = (ArrayList) XdsDoc.T_EventCode.getXValue(doc).value();
			for(int j=0; eventCodes!=null && j<eventCodes.size(); j++){
				// Only event codes with exactly one schema are compared. Codes with zero or
				// several schemas are ignored.
				if(eventCodes.get(j).getSchemas().size()==1){
					if(log.shouldLogFine())
						log.fine("ODDUtil.getMd5FromSnap (EventCode) Found stable SnapShot md5EventCodeSchema CFG:"+md5EventCodeSchema + ", md5EventCodeSchema DOC :" + eventCodes.get(j).getSchemas().get(0));
					
					if(md5EventCodeSchema.equals(eventCodes.get(j).getSchemas().get(0))){
						if(log.shouldLogFine())
							log.fine("ODDUtil.getMd5FromSnap (EventCode) Found stable SnapShot md5EventCodeSchema <<< M A T C H >>> :"+md5EventCodeSchema + ", doc :" + doc.getId() + " MD5Str : "+eventCodes.get(j).getNodeRepresentation());
						// The loop does not stop at a match, so if several codes match, the last
						// one's node representation is returned.
						md5Str = eventCodes.get(j).getNodeRepresentation();
					}
				}
			}//end for
		}else{
			log.fine("ODDUtil.getMd5FromSnap md5EventCodeSchema CFG IS NULL use 'AuthorSpeciality' to identify SnapShot ......");
			
			final ArrayList<String> autSpec = (ArrayList) XdsDoc.T_AuthorSpeciality.getXValue(doc).value();
			for(int j=0; autSpec!=null && j<autSpec.size(); j++){
				if(log.shouldLogFine())
					log.fine("ODDUtil.getMd5FromSnap Found stable SnapShot, search for authorSpeciality 'SnapShotMD5_', DOC authorSpeciality :" + autSpec.get(j));
				
				if((autSpec.get(j)+ "").startsWith("SnapShotMD5_")){
					// Example: "SnapShotMD5_ab12" yields "ab12". As with event codes, a later
					// matching entry overwrites an earlier one.
					md5Str = autSpec.get(j).replaceAll("SnapShotMD5_","");
					if(log.shouldLogFine())
						log.fine("ODDUtil.getMd5FromSnap Found stable SnapShot authorSpeciality <<< M A T C H >>>, doc :" + doc.getId() + " MD5Str : "+md5Str);
				}
			}//end for
		}
		if(md5Str==null)
			if(log.shouldLogFine())
				log.fine("ODDUtil.getMd5FromSnap this is NO SnapShot for ODD :" + doc.getId() + ", name :"+ XdsDoc.T_Name.getXValue(doc) +", EventCode :"+ XdsDoc.T_EventCode.getXValue(doc) +", AuthorSpeciality :" + XdsDoc.T_AuthorSpeciality.getXValue(doc));
		
		return md5Str;
	}// end getMd5FromSnap
	
	
	/**
	 * Returns a two-element array holding the XSPA subject and the subject value. Both stay null
	 * when there is no token or assertion.
	 */
	public static String[] getUserAndIDFromAssertion(final ProxyTransaction trans){
		String[] usrAndID = new String[2];
		// Any exception is logged as a warning rather than thrown, so callers may get a partly
		// filled array.
		try{
			if(trans.getMXUAToken()!=null && trans.getMXUAToken().hasAssertion()){ 	
				final Assertion ass = trans.getMXUAToken().getSamResult().getAuthnAssertionOpensaml();
				usrAndID[0] = SAML2Utils.getXSPASubject(ass);
				usrAndID[1] = SAML2Utils.getSubjectValue(ass.getSubject());
			}	
		}catch(Exception e){
			trans.log().warn("ODDUtil problems extracting user information from assertion",e);
		}
		
		return usrAndID;
	}
	
	/**
	 * Runs the name-version parsing on a fixed sample and prints the next version. For "(Version
	 * :1)" it prints 2.
	 */
	public static void main(String args[]){
		String name = "Demo XML GetAll Test ODD Entry(Version :1)";
		final int index = name.indexOf("(Version :");
		 if(index!=-1){
			 String version = name.substring(index,name.length());
			 version = version.replaceAll("\\(Version :", "");
			 version = version.replaceAll("\\)", "").trim();
			 final int v  = Integer.parseInt(version) + 1;
			 System.out.println("new verison "+v);
		 }
		
		 
	}

}//END ODDUtil
