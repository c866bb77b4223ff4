/*
 * Enforces stored access policies on XDS traffic for the requester named in the SAML
 * authentication assertion. For register, update or delete requests it clears cached patient data
 * through EFAXdsCacheClearHandler and lets the request continue. For query responses it looks up,
 * in EFAPatientCache, the ECRs linked to each returned document and folder. Any object whose ECRs
 * give no permit for the assertion's organization and user is removed from the response XML.
 * Policy decisions are stored for one response in a map keyed by purpose and policy text, which
 * documents and folders share.
 */
package com.lanbelor.proxy.handler.intercept.efa;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.intercept.ProxyInterceptBaseHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EFAXdsAccessInterceptHandler
extends ProxyInterceptBaseHandler
{

	public EFAXdsAccessInterceptHandler()
		throws Exception
	{
		super();
	}
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		throw new Exception("EFAXdsAccessInterceptHandler - handleDispatch is not support - this handler can only be used for RESPONSE");
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		// on Register - clear cache
		if(trans.getAction().getRqAction().indexOf("Register") != -1 || trans.getAction().getRqAction().indexOf("Update") != -1 || trans.getAction().getRqAction().indexOf("Delete") != -1){	
			// The checks above are case-sensitive substring tests, so any action name containing
			// Register, Update or Delete triggers the cache clear.
			trans.log().info("EFAXdsAccessIntercept - handle :" + trans.getAction().getRqAction());
			
			// clear cache for register, update, delete request
			EFAXdsCacheClearHandler.clearCache4(trans, service);
		}
		
		// The request is always allowed to continue, whether or not the cache was cleared.
		return false;
	}
	
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		// only Query is handled
		if(trans.getAction().getRqAction().indexOf("Query") == -1){
			trans.log().fine("EFAXdsAccessIntercept - do not handle this RSP transaction, is NO query response");
			
			return false;
		}
		
		// get SAML SubjectID / ValueTag
		MXUAToken token = trans.getMXUAToken();
		// Without a token, an assertion or an authentication assertion the method throws, so a
		// query response is never passed through unfiltered for an unidentified caller.
		if(token != null && token.hasAssertion()){
			String orgID = null;
			String user = null;
			if(token.getSamResult().getAuthnAssertionOpensaml() != null){
				// These two values are later compared by exact string equality with the policy's
				// organization-id and user-id values.
				orgID = SAML2Utils.getOrganizationID(token.getSamResult().getAuthnAssertionOpensaml());
				user = SAML2Utils.getSubjectValue(token.getSamResult().getAuthnAssertionOpensaml().getSubject());
			}else throw new Exception("MXUAToken NO authn assertion found");
			
			trans.log().info("EFAXdsAccessIntercept for orgID :" + orgID + ", and user :" + user);
			
			// The response body is pre-parsed before resultFound, getDocs and getFodlers are read.
			XdsQRspSubRqParser parser = new XdsQRspSubRqParser(trans.getRspMessage().getSOAPBody());
			parser.preParseQueryOrRegister(trans.log());
			
			if(!parser.resultFound()){
				trans.log().fine("EFAXdsAccessIntercept - did NOT find any objects to enforce");
				
				return false;
			}
			
			// Keyed by ECR purpose and policy and shared by documents and folders of this one
			// response. Two ECRs with the same purpose and policy therefore reuse the first result.
			Map<String, Boolean> ecrEnforceMap = new HashMap<String, Boolean>(); // temporay cache to cache enforcement results for objects witch are linked to the same ECR
			ArrayList<EFAPatientCache.ECRCacheObject> ecrs;
			
			// enforce docs
			for(XdsDoc d : parser.getDocs()){
				// find all ECRs for this object
				ecrs = EFAPatientCache.instance().ecrs4ID(XdsDoc.T_UniqueID.getXValue(d).value(), EFAPatientCache.EfaIDType.DOC_UID, XdsDoc.T_PatId.getXValue(d).value(), trans);
				// Documents are looked up by their unique ID under DOC_UID, scoped by the
				// document's patient ID.
				enforceOneResource(ecrs, d, trans, ecrEnforceMap, orgID, user);
			}
			// enforce folders
			for(XdsFolder f : parser.getFodlers()){
				// find all ECRs for this object
				ecrs = EFAPatientCache.instance().ecrs4ID(f.getId().value(), EFAPatientCache.EfaIDType.FOLDER_UUID, XdsFolder.T_PatID.getXValue(f).value(), trans);
				// Folders are looked up by their entry id under FOLDER_UUID rather than by a
				// unique ID.
				enforceOneResource(ecrs, f, trans, ecrEnforceMap, orgID, user);
			}			
			
			return false;
		}else throw new Exception("MXUAToken is NULL or NO assertion found");
	}
	
	/**
	 * permit starts false, so an object with a null ECR list, or an empty one, is removed. Several
	 * ECRs combine as OR: the loop stops at the first one that permits. Removal detaches the
	 * object's XML node from its parent, which edits the response in place.
	 */
	private void enforceOneResource(ArrayList<EFAPatientCache.ECRCacheObject> ecrs, XdsObjBase xdsObj, ProxyTransaction trans, Map<String, Boolean> ecrEnforceMap, String orgID, String user)
			throws Exception{
		// no policies found - remove resource
		boolean permit = false;
		// check all ECRs
		if(ecrs != null)for(EFAPatientCache.ECRCacheObject ecr : ecrs){
			permit = enforceECR(ecr, ecrEnforceMap, trans, orgID, user);
			
			trans.log().info("EFAXdsAccessIntercept enforce - result for '" + xdsObj.getClass().getName() + "' resousource '" + xdsObj.getId() + "' <<" + permit + ">> ");
			
			if(permit) break; // if one enforces resource good
		} else trans.log().fine("EFAXdsAccessIntercept enforce - object '" + xdsObj.getClass().getName() + "' - '" + xdsObj.getId() + "' << is not linked to any ECR - deny >> ");

		if(!permit){
			trans.log().info("EFAXdsAccessIntercept enforce - remove  '" + xdsObj.getClass().getName() + "' - '" + xdsObj.getId() + "' <<" + permit + ">> ");

			xdsObj.getXmlRef().getParentNode().removeChild(xdsObj.getXmlRef());
		}else trans.log().info("EFAXdsAccessIntercept enforce - keep  '" + xdsObj.getClass().getName() + "' - '" + xdsObj.getId() + "' <<" + permit + ">> ");
	}

	/**
	 * The outcome is cached per purpose and policy. A missing policy denies. Subjects combine as OR across
	 * Subject elements and AND across the matches inside one. Every environment match must then
	 * also hold.
	 */
	private boolean enforceECR(EFAPatientCache.ECRCacheObject ecr, Map<String, Boolean> ecrEnforceMap, ProxyTransaction trans, String orgID, String user) throws Exception{
		String key = ecrKey(ecr);
		Boolean b = ecrEnforceMap.get(key);
		// A stored decision returns before any logging or evaluation, so a repeated purpose and
		// policy is judged once per response.
		if(b != null) return b.booleanValue();
		
		if(ecr.policy() == null){
			trans.log().info("EFAXdsAccessIntercept enforce - NO policy found for ECR :" + ecr.purpose() + ", deny access");
			
			ecrEnforceMap.put(key, Boolean.FALSE);
			
			return false;
		}
		
		trans.log().info("EFAXdsAccessIntercept enforce - FOUND policy for ECR :" + ecr.purpose() + ", check access");
		if(trans.log().shouldLogFinest())trans.log().finest("EFAXdsAccessIntercept enforce - policy :\n" + XmlDumpUtil.elemToString(ecr.policy()));
		
		boolean outcome = false;
				
		// check subjects
		NodeList subjects = ecr.policy().getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subject");
		int len = subjects.getLength();
		for(int i=0;i<len;++i){
			trans.log().info("EFAXdsAccessIntercept enforce XACML - start to handle ********* SUBJECT '" + i + "' *********");
			// check matches - if yes return true
			boolean subjectMatching = true;
			NodeList subjectsMatches = ((Element)subjects.item(i)).getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "SubjectMatch");
			int lenSM = subjectsMatches.getLength();
			for(int a=0;a<lenSM;++a){
				Element subjectMatch = (Element) subjectsMatches.item(a);
				// Only the first designator and the first AttributeValue inside each SubjectMatch
				// are read.
				String tag= ((Element)subjectMatch.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "SubjectAttributeDesignator").item(0)).getAttribute("AttributeId");
				String value= ((Element)subjectMatch.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue").item(0)).getTextContent();
				if(trans.log().shouldLogFine())trans.log().fine("EFAXdsAccessIntercept enforce XACML - tag :" + tag + ", value :" + value);
				// Only the user-id and organization-id attributes are understood; any other
				// AttributeId throws, which aborts the whole response handling.
				if(tag.equals("urn:oasis:names:tc:xacml:2.0:subject:user-id")){
					// If the assertion gave no user, user is null and equals returns false, so a
					// user-id match can never hold.
					if(value.equals(user)){
						trans.log().info("EFAXdsAccessIntercept enforce XACML - 'subject:user-id' +++ DOES +++ match - value :" + value + ", SAMLUser :" + user);
					}else{
						trans.log().info("EFAXdsAccessIntercept enforce XACML - 'subject:user-id' does - NOT - match - value :" + value + ", SAMLUser :" + user);
						
						subjectMatching = false;
						break;
					}
				}else if(tag.equals("urn:oasis:names:tc:xacml:1.0:subject:organization-id")){
					if(value.equals(orgID)){
						trans.log().info("EFAXdsAccessIntercept enforce XACML - 'subject:organization-id' +++ DOES +++ match - value :" + value + ", SAMLOrg :" + orgID);
					}else{
						trans.log().info("EFAXdsAccessIntercept enforce XACML - 'subject:organization-id' does - NOT - match - value :" + value + ", SAMLOrg :" + orgID);
						
						subjectMatching = false;
						break;
					}
				}else throw new Exception("Unknown subject tag :" + tag);
			}
			
			// if all matches are matching return true
			if(subjectMatching){
				trans.log().info("EFAXdsAccessIntercept enforce XACML - subject did match - return +++ T R U E +++");
				// The first Subject whose matches all hold ends the search, and evaluation moves
				// on to the environment conditions.
				outcome = true; break;
			}else trans.log().info("EFAXdsAccessIntercept enforce XACML - SUBJECT :" + i + ", does not match");
		}
		
		if(!outcome){
			trans.log().info("EFAXdsAccessIntercept enforce XACML - NO subject did match - return +++ F A L S E +++");
			
			ecrEnforceMap.put(key, Boolean.FALSE);
			
			return false;
		}
		
		// check environment conditions - if one fails false will be returned
		NodeList environments = ecr.policy().getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Environment");
		int lene = environments.getLength();
		for(int i=0;i<lene;++i){
			trans.log().info("EFAXdsAccessIntercept enforce XACML - start to handle ********* environment '" + i + "' *********");
			NodeList environmentMatch = ((Element) environments.item(i)).getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "EnvironmentMatch");
			int lenEM = environmentMatch.getLength();
			for(int a=0;a<lenEM;++a){
				Element envMatch = (Element) environmentMatch.item(a);
				String matcher = envMatch.getAttribute("MatchId");
				String tag = ((Element)envMatch.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "EnvironmentAttributeDesignator").item(0)).getAttribute("AttributeId");
				String value = ((Element)envMatch.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue").item(0)).getTextContent();
				String type = ((Element)envMatch.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue").item(0)).getAttribute("DataType");
				// Only the XML Schema dateTime data type is handled; any other DataType throws
				// instead of denying.
				if(type.equals("http://www.w3.org/2001/XMLSchema#dateTime")){
					// The value is parsed as an ISO dateTime and compared with the current time in
					// epoch milliseconds. Because results are cached per purpose and policy, each response
					// checks the time only once.
					DateTime dt = new DateTime(value); 
					Date now = new Date();
					
					trans.log().fine("EFAXdsAccessIntercept enforce XACML - environment " + tag + " / " + matcher + " / " + value + " / now:" + now );
					
					// With the greater-than-or-equal rule, access needs now ≥ the value. For
					// example, a value of 10:00 and a time of 09:59 gives now.getTime() <
					// dt.getMillis(), which denies and stores FALSE.
					if(matcher.equals("urn:oasis:names:tc:xacml:1.0:function:dateTime-greater-than-or-equal")){
						if(now.getTime() < dt.getMillis()){
							trans.log().info("EFAXdsAccessIntercept enforce XACML - " + now + " <IS NOT greater than or equals> " + dt + " return +++ F A L S E +++");
							
							ecrEnforceMap.put(key, Boolean.FALSE);
							
							return false;
						}else trans.log().info("EFAXdsAccessIntercept enforce XACML - " + dt + " <IS greater than or equals> " + now + "");
					}else if(matcher.equals("urn:oasis:names:tc:xacml:1.0:function:dateTime-less-than-or-equal")){
						// With the less-than-or-equal rule, access needs now ≤ the value, so a
						// time after it denies. Equal milliseconds pass under both rules.
						if(now.getTime() > dt.getMillis()){
							trans.log().info("EFAXdsAccessIntercept enforce XACML - " + now + " <IS NOT less than or equals> " + dt + " return +++ F A L S E +++");
							
							ecrEnforceMap.put(key, Boolean.FALSE);
							
							return false;
						}else trans.log().info("EFAXdsAccessIntercept enforce XACML - " + dt + " <IS less than or equals> " + now + "");
					}else throw new Exception("Unable to enforce MatchId :" + matcher); 
				}else throw new Exception("Unable to enforce data type :" + type);
			}
		}
		
		trans.log().info("EFAXdsAccessIntercept enforce XACML - subhects and environment are matching - return +++ T R U E +++");
		
		// insert into cache
		ecrEnforceMap.put(key, Boolean.TRUE);
		
		return true;
	}

	/**
	 * The key is the purpose, a "|" separator, then the full serialized policy, with nothing after
	 * the separator when there is no policy. The same policy under another purpose therefore gets
	 * its own entry, and the key grows with the policy's size.
	 */
	private static String ecrKey(EFAPatientCache.ECRCacheObject ecr) throws Exception{
		return ecr.purpose() + "|" + (ecr.policy() == null ? "" : XmlDumpUtil.elemToString(ecr.policy()));
	}

	
}
