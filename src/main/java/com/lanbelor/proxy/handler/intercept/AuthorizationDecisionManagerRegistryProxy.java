/*
 * Enforces an XACML permit decision on XDS responses that pass through the proxy. handleRsp picks
 * a path from the request action name, and both paths do the same steps: take one policy set from
 * the transaction cache, take the SAML authentication assertion from the transaction token, build
 * an XACML request from the assertion subject and the documents in the response body, and ask the
 * policy repository client for a decision. A decision other than Permit, or any failure on the
 * way, comes out as an IllegalArgumentException. Requests and dispatch are not handled and throw.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.security.PolicyResolverHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.ctx.ActionType;
import org.opensaml.xacml.ctx.AttributeType;
import org.opensaml.xacml.ctx.AttributeValueType;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.SubjectType;
import org.opensaml.xacml.ctx.impl.ActionTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeValueTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.RequestTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.ResourceTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.SubjectTypeImplBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Element;

public class AuthorizationDecisionManagerRegistryProxy extends XdsInterceptHandler {

	/**
	 * Every builder lookup in this class goes through this one factory, taken from OpenSAML's
	 * global Configuration when the handler is created.
	 */
	private XMLObjectBuilderFactory builderFactory = Configuration
			.getBuilderFactory();

	public AuthorizationDecisionManagerRegistryProxy() throws Exception {
	}

	/**
	 * Does nothing and returns false, so no intercepted resource is changed by this handler.
	 */
	@Override
	protected boolean handleOneInterceptedResource(InterceptorResource resource, ArchiveLogMessage log) throws Exception {
		return false;
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		log.addFinest("In HandleRsp, begin processing");
		log.addFinest("SeR AuthzDecManager: hit a response");
		// The action is matched case-insensitively by substring, and "retrieve" is tested first,
		// so an action containing both words goes to enforceRetrieve; for example
		// "urn:ihe:iti:2007:RetrieveDocumentSet" lowercases to a string containing "retrieve".
		if (trans.getAction().getRqAction().toLowerCase().contains("retrieve")) {
			log.addFinest("I hit a retrieve");
			enforceRetrieve(trans);
		} else if (trans.getAction().getRqAction().toLowerCase().contains("query")) {
			log.addFinest("C2SDocumentEnforcement: I hit a query, now calling the enforcequery");
			enforceQuery(trans);
		} else {
			log.addWarn("I have an unsupported action: " + trans.getAction().getRqAction());
		}
		// False is returned on every path, including an unsupported action, which is only logged
		// as a warning.
		return false;
	}
	
	
	private void enforceQuery(ProxyTransaction trans) {
		// The cache group name falls back to "default" when the handler config has no value for
		// it.
		String policyTransCacheGroup = getCfgValueStr("policyTransCacheGroup");
		if (policyTransCacheGroup == null)
			policyTransCacheGroup = "default";
		
		try {
			
			
			Element policySet = PolicyResolverHandler
					.getSinglePolicyFromTransactionCache(trans,
							policyTransCacheGroup);
			
			// A missing policy or assertion is raised as a plain Exception so that the catch below
			// rewraps it like every other failure.
			if (policySet == null)
				throw new Exception("No policy found");
			
			trans.log().addFinest("Obtained a policy");
		
			Element assertion = trans.getMXUAToken().getSamResult().getAuthnAssertion();
			if (assertion == null)
				throw new Exception("The assertion is null");
			
			// The request subject comes from the assertion, and its resources come from the
			// documents in the response held by trans.
			Element request = buildRequest(assertion,trans.log(),trans);
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(policySet, baos);
			trans.log().addFinest(baos.toString());
			new XmlSerializer().serialize(request, baos);
			trans.log().addFinest(baos.toString());
		
			PolicyUtilsClient puc = new PolicyUtilsClient(trans.log(), "SPIRIT_POLICY_REPOSITORY");
			
			DecisionType.DECISION back = puc.requestAuthorization(policySet, request);
			
			// Only Permit lets the response through; Deny, Indeterminate and NotApplicable all
			// throw.
			if (!back.equals(DecisionType.DECISION.Permit))
				throw new IllegalArgumentException("ERROR ON THE VALIDATION OF THE POLIC AUTHORIZATION: PERMISSION DENIED");
			
			
		
		} catch (Exception e) {
			// The denial thrown just above is caught here too, so callers always get an
			// IllegalArgumentException whose cause is the original failure.
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		
	}
	
	/**
	 * Builds an XACML request with one subject, one resource per response document and one action.
	 * The resources are added first, by loopOverDocuments, and the subject and action are attached
	 * afterwards.
	 */
	private Element buildRequest(Element assertion, ArchiveLogMessage log, ProxyTransaction trans) throws Exception {
		
		// The cast requires the element to convert to a SAML 2 Assertion; any other type fails
		// with a ClassCastException.
		Assertion samlAssertion = (Assertion)SAML2Utils.fromElement(assertion);
		
		log.addWarn("Building the query hardcoded, for the connectathon");
		
		RequestTypeImplBuilder rtib = (RequestTypeImplBuilder)builderFactory.getBuilder(RequestType.DEFAULT_ELEMENT_NAME);
		RequestType rt = rtib.buildObject();
	
		SubjectTypeImplBuilder stib = (SubjectTypeImplBuilder)builderFactory.getBuilder(SubjectType.DEFAULT_ELEMENT_NAME);
		SubjectType subject = stib.buildObject();

		// The subject-id attribute carries the text of the assertion subject's NameID, typed as an
		// XML Schema string.
		subject.getAttributes().add(createAttribute(samlAssertion.getSubject().getNameID().getValue(), "urn:oasis:names:tc:xacml:1.0:subject:subject-id", "http://www.w3.org/2001/XMLSchema#string"));
		
		 log.addWarn("Now I am looping over the documents");
        // The parser is taken through the transaction cache from the response SOAP body, so both
        // the query and retrieve paths read their documents from the response message.
        XdsQRspSubRqParser responseParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
        XdsDocs docs = responseParser.getDocs();
        loopOverDocuments(trans,docs, rt);
		
		ActionTypeImplBuilder atib = (ActionTypeImplBuilder)builderFactory.getBuilder(ActionType.DEFAULT_ELEMENT_NAME);
		ActionType action = atib.buildObject();
		
		// The action-id is this one fixed URI on both the query and the retrieve path.
		action.getAttributes().add(createAttribute("urn:ihe:iti:2007:RetrieveDocumentSetResponse", "urn:oasis:names:tc:xacml:1.0:action:action-id", "http://www.w3.org/2001/XMLSchema#anyURI"));
		
		rt.getSubjects().add(subject);
		rt.setAction(action);
		
		// The request is turned back into a DOM element, the form that the serializer and the
		// repository client take.
		return SAML2Utils.toElement(rt);
	}
	
	/**
	 * Adds one Resource to rt for each document, in iteration order; two documents give two
	 * Resource elements, and an empty docs gives a request with no resources.
	 */
	private void loopOverDocuments(ProxyTransaction trans, XdsDocs docs, RequestType rt) throws Exception {
		ResourceTypeImplBuilder retib = (ResourceTypeImplBuilder)builderFactory.getBuilder(ResourceType.DEFAULT_ELEMENT_NAME);
		
		for ( XdsDoc doc : docs) {
			ResourceType ret = retib.buildObject();
			
			// resource-id is the document unique id, and the repository unique id goes in a second
			// attribute of the same Resource.
			String documentUniqueId = XdsDoc.T_UniqueID.getXValue(doc).value();
			String repositoryUniqueId = XdsDoc.T_RepositoryUniqueId.getXValue(doc).value();
			
			ret.getAttributes().add(createAttribute(documentUniqueId, "urn:oasis:names:tc:xacml:1.0:resource:resource-id", "http://www.w3.org/2001/XMLSchema#string"));
			ret.getAttributes().add(createAttribute(repositoryUniqueId, "urn:ihe:iti:xds-b:2007:document-entry:repository-unique-id", "http://www.w3.org/2001/XMLSchema#anyURI"));
			
			rt.getResources().add(ret);
		}
		
	}
	
	/**
	 * Builds one Attribute holding a single AttributeValue; for example ("abc", subject-id URI,
	 * string URI) gives an Attribute with that id and data type whose only value is "abc". It is
	 * synchronized on the handler instance, so concurrent callers on one handler take turns.
	 */
	private synchronized AttributeType createAttribute(String value, String attribute_id, String datatype){
		
		AttributeTypeImplBuilder attributeTypeImplBuilder = (AttributeTypeImplBuilder)builderFactory.getBuilder(AttributeType.DEFAULT_ELEMENT_NAME);
		AttributeType att = attributeTypeImplBuilder.buildObject();
		
		att.setAttributeID(attribute_id);
		att.setDataType(datatype);
		
		AttributeValueTypeImplBuilder avtib = (AttributeValueTypeImplBuilder)builderFactory.getBuilder(AttributeValueType.DEFAULT_ELEMENT_NAME);
		AttributeValueType valueType = avtib.buildObject();
		valueType.setValue(value);
		
		att.getAttributeValues().add(valueType);
		return att;
		
	}
	
	/**
	 * Follows exactly the same steps as enforceQuery, so a change to one path usually has to be
	 * made in the other as well.
	 */
	private void enforceRetrieve(ProxyTransaction trans) {
	String policyTransCacheGroup = getCfgValueStr("policyTransCacheGroup");
		if (policyTransCacheGroup == null)
			policyTransCacheGroup = "default";
		
		try {
			
			
			Element policySet = PolicyResolverHandler
					.getSinglePolicyFromTransactionCache(trans,
							policyTransCacheGroup);
			
			if (policySet == null)
				throw new Exception("No policy found");
			trans.log().addFinest("Obtained a policy");
		
			Element assertion = trans.getMXUAToken().getSamResult().getAuthnAssertion();
			if (assertion == null)
				throw new Exception("The assertion is null");
			

	
			
			Element request = buildRequest(assertion,trans.log(),trans);
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(policySet, baos);
			trans.log().addFinest(baos.toString());
			new XmlSerializer().serialize(request, baos);
			trans.log().addFinest(baos.toString());
		
			PolicyUtilsClient puc = new PolicyUtilsClient(trans.log(), "SPIRIT_POLICY_REPOSITORY");
			
			DecisionType.DECISION back = puc.requestAuthorization(policySet, request);
			
			if (!back.equals(DecisionType.DECISION.Permit))
				throw new IllegalArgumentException("ERROR ON THE VALIDATION OF THE POLIC AUTHORIZATION: PERMISSION DENIED");
			
			
		
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		
	}
		

	/**
	 * This handler acts only on responses; a request routed to it is logged as an error and fails.
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		
		trans.log().addError("Handle Request not implemented");
		throw new Exception("Not implemented");
	}

	/**
	 * Dispatch is not supported either, and it fails the same way as handleRq.
	 */
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		
		trans.log().addError("HandleDispatch not implemented");
		throw new Exception("Not Implemented");
		
	}

}
