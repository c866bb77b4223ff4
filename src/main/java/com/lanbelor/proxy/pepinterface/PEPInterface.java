/*
 * Decides access to each resource in a per-patient resource list by building an XACML request from
 * a SAML assertion and then marking each resource as allowed or not, with an outcome and any
 * obligations. Both public Herasaf and SunXACML entry points turn DOM elements into OpenSAML
 * objects and hand off to enforcePolicySet, which runs a local PEP once per resource. The remote
 * entry point instead sends each request to a policy repository client. The field
 * policySetToEnforce is set by every enforcement call before any request is built, because
 * createSubject reads it, and mapWithParameters, set beforehand, switches how the subject is
 * built. Most methods are synchronized on the instance, so concurrent enforcement calls on one
 * object run one at a time over these shared fields.
 */
package com.lanbelor.proxy.pepinterface;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xacml.pep.EnforcePolicy;
import com.lanbelor.xacml.pep.EnforcePolicyHerasaf;
import com.lanbelor.xacml.pep.EnforcePolicySunXACML;
import com.lanbelor.xacml.pep.PEP;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.SunXACMLUtils;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xacml.ctx.Attribute;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimerMap;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.xacml.ctx.ActionType;
import org.opensaml.xacml.ctx.AttributeType;
import org.opensaml.xacml.ctx.AttributeValueType;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.EnvironmentType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.SubjectType;
import org.opensaml.xacml.ctx.impl.ActionTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeValueTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.EnvironmentTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.RequestTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.SubjectTypeImplBuilder;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PEPInterface {


    /**
     * Log given to the constructor; every method uses it for messages and transaction timers, and
     * the constructor rejects null, so it is never null afterwards.
     */
    public ArchiveLogMessage l;
    /**
     * Global OpenSAML builder factory; the create* methods look up builders from it by element
     * name and cast them to the concrete builder classes.
     */
    private XMLObjectBuilderFactory builderFactory;

    // Herasaf wrapper
    private volatile EnforcePolicyHerasaf herasafEnforcer;

    /**
     * Optional settings supplied through setMapWithParameters; createSubject reads the keys
     * "usingOnlySAMLAttributesForXACMLRequest" and "intermediaryNPI", and null means both features
     * are off.
     */
    private HashMap<String, Object> mapWithParameters;
    /**
     * Policy set of the call in progress; it is stored before requests are built so createSubject
     * can take the intermediary NPI from the first policy's id.
     */
    private PolicySetType policySetToEnforce;
    
     /**
      * Chooses how a decision maps to the allowed flag: when true (the default) only Permit
      * allows, so NotApplicable or Indeterminate block; when false only Deny blocks, so those same
      * results allow.
      */
     public void setPermitBiased(boolean b) {
     	this.permit_biased = b ;
     }private boolean permit_biased = true ;
    
    /**
     * Requires a log, times its own setup, and creates one Herasaf enforcer that every later
     * enforcePolicySetHerasaf call reuses.
     */
    public PEPInterface(ArchiveLogMessage log) throws PEPInterfaceEnforcementException {
        super();

        // Checked first because the field l is dereferenced by every method, starting with the
        // timer on the next lines.
        if(log == null)
        {
            throw new PEPInterfaceEnforcementException("No log passed");
        }
        this.l = log ;
        TransactionTimer tm = log.addOrCreateTransactionTimer("PEPInterface constructor");
        builderFactory = Configuration.getBuilderFactory();
        this.herasafEnforcer = new EnforcePolicyHerasaf();
        tm.stopTimer();

    }


    /**
     * Runs one repository request per resource: each resource gets a request built the Herasaf
     * way, the raw policySet element and that request go to the client, and the returned decision
     * sets the resource's allowed flag and outcome.
     */
    public synchronized void enforcePolicySetRemote(Element assertion, Element policySet, InterceptorResourceList resourceListForOnePatient, String countryCode, String purposeOfUse, boolean schemaCheck) throws GeneralSAMLException, PEPInterfaceEnforcementException 
    {
    	// Ask the policy repository for a decision on each resource
    	 //check input params
        TransactionTimer tm = l.addOrCreateTransactionTimer("PEPInterface enforce policy set remote");
    	// These checks throw GeneralSAMLException directly and are outside the try block, so they
    	// are not wrapped in PEPInterfaceEnforcementException.
    	if (assertion==null) throw new GeneralSAMLException("No asseriton found");
        if (policySet==null) throw new GeneralSAMLException("No policySet found");
        if(resourceListForOnePatient == null) throw new GeneralSAMLException("No resourceList found");

        try {
            // Empty document that serves only as the owner document into which each resource
            // serializes its XML before that XML is re-read.
            Document main_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("urn:oasis:names:tc:xacml:2.0:context:schema:os", "Resource", null);
            // Stored before the loop so that createSubject, reached through createRequestHerasaf,
            // can read the policy ids of this set.
            this.policySetToEnforce = (PolicySetType) SAML2Utils.fromElement(policySet);

        // Resources are handled in the key order of the list's key set, and each resource object
        // is updated in place.
        Iterator<String> it = resourceListForOnePatient.keySet().iterator();

            while (it.hasNext()) {
                String resID = it.next();
                if(l.shouldLogFinest()) l.addFinest("Found resource id: " + resID);
                InterceptorResource ress = (InterceptorResource) resourceListForOnePatient.get(resID);
                Element requestCtx = null;
                // The assertion element is converted to an OpenSAML Assertion again on every pass
                // through the loop.
                requestCtx = createRequestHerasaf((Assertion) SAML2Utils.fromElement(assertion), purposeOfUse, resourceListForOnePatient, ress, countryCode, main_document);

                // The client is fetched by name on each iteration; requestAuthorization returns
                // the decision as the OpenSAML DecisionType enum.
                PolicyUtilsClient pu = PolicyUtilsClient.getInstance(l, "SPIRIT_POLICY_REPOSITORY");
                TransactionTimer tm2 = tm.addChild("PEPInterface requesting decision");
                DecisionType.DECISION value = pu.requestAuthorization(policySet,requestCtx);
                // With permit bias, for example, a NotApplicable result sets allowed to false and
                // the outcome to "NotApplicable"; without it the same result sets allowed to true
                // and leaves the outcome unchanged.
                if(this.permit_biased){
                     if(l.shouldLogFinest()) l.addFinest("Decision obtained: " + value);
                   if(value.equals(DecisionType.DECISION.Permit)){
                       ress.setAllowed(true);
                   }else{
                        ress.setAllowed(false);
                        ress.setOutcome(value.name());
                  }
                        
               }else{
                    if(value.equals(DecisionType.DECISION.Deny)){
                       ress.setAllowed(false);
                       ress.setOutcome(value.name());
                    }else{
                        ress.setAllowed(true);
                    }
               }
               // Child timer for the repository call; it is stopped only after the decision has
               // been mapped onto the resource.
               tm2.stopTimer();
                
            }

        tm.stopTimer();
         // we are finished
        } catch (Throwable ex) {
            // Any Throwable, errors included, is logged with its message and rethrown wrapped, so
            // callers see only PEPInterfaceEnforcementException from inside the loop.
            l.addError(ex.getMessage(), ex);
            throw new PEPInterfaceEnforcementException(ex);
        }
    }
    
    //Method which use Herasaf
    public synchronized void enforcePolicySetHerasaf(Element authnAssertion, Element policySet, InterceptorResourceList resourceListForOnePatient, String countryCode, String purposeOfUse, boolean schemaCheck) throws PEPInterfaceEnforcementException {

        // A missing argument fails before any timer is created or the log's current timer is
        // replaced.
        if (authnAssertion==null || policySet==null || resourceListForOnePatient == null)
            throw new PEPInterfaceEnforcementException("Parameter mismatch");
        // The caller's current timer is saved and this call's timer is installed so timers created
        // deeper in the call attach under it; the saved one is put back afterwards.
        TransactionTimer tmTimerOrg = l.getTransactionTimer();
        TransactionTimer tm = l.addOrCreateTransactionTimer("PEPInterface: enforcePolicySetHerasaf");
        l.setTransactionTimer(tm);
        
        try {
            // Elements are converted to OpenSAML objects and passed with the shared Herasaf
            // enforcer; a GeneralSAMLException from conversion or the checks is wrapped, while
            // PEPInterfaceEnforcementException passes straight through.
            enforcePolicySet((Assertion) SAML2Utils.fromElement(authnAssertion), (PolicySetType) SAML2Utils.fromElement(policySet), resourceListForOnePatient, this.herasafEnforcer, countryCode, purposeOfUse, schemaCheck);
            tm.stopTimer();
        } catch (GeneralSAMLException ex) {
            throw new PEPInterfaceEnforcementException(ex);
        }
        l.setTransactionTimer(tmTimerOrg);
    }
    
    /**
     * Same flow as enforcePolicySetHerasaf, except that the enforcer is SunXACML, which makes
     * enforcePolicySet build requests as plain DOM.
     */
    public synchronized void enforcePolicySetSunXACML(Element authnAssertion, Element policySet, InterceptorResourceList resourceListForOnePatient, String countryCode, String purposeOfUse, boolean schemaCheck) throws PEPInterfaceEnforcementException {

        if (authnAssertion==null || policySet==null || resourceListForOnePatient == null) throw new PEPInterfaceEnforcementException("Parameter mismatch");
        
        TransactionTimer tmTimerOrg = l.getTransactionTimer();
        TransactionTimer tm = l.addOrCreateTransactionTimer("PEPInterface: enforcePolicySetSunXACML");
        l.setTransactionTimer(tm);        
        
        // A new SunXACML enforcer is made for each call, unlike the Herasaf one, which is made
        // once in the constructor.
        EnforcePolicySunXACML enforcer = new EnforcePolicySunXACML();
        
        try {
            enforcePolicySet((Assertion) SAML2Utils.fromElement(authnAssertion), (PolicySetType) SAML2Utils.fromElement(policySet), resourceListForOnePatient, enforcer, countryCode, purposeOfUse, schemaCheck);
            tm.stopTimer();
        } catch (GeneralSAMLException ex) {
            throw new PEPInterfaceEnforcementException(ex);
        }
        l.setTransactionTimer(tmTimerOrg);
    }

    /**
     * Core loop: for each resource it builds a request in the enforcer's style, runs a fresh PEP
     * against the policy set, copies any Obligations element onto the resource, and maps the
     * decision string to the allowed flag and outcome.
     */
    private synchronized void enforcePolicySet(Assertion assertion, PolicySetType policySet, InterceptorResourceList resourceListForOnePatient, EnforcePolicy enforcer, String countryCode, String purposeOfUse, boolean schemaCheck) throws GeneralSAMLException, PEPInterfaceEnforcementException {

        //check input params
        if (assertion==null) throw new GeneralSAMLException("No asseriton found");
        if (policySet==null) throw new GeneralSAMLException("No policySet found");
        // Assigned before the remaining checks so createSubject sees this call's policy set.
        this.policySetToEnforce = policySet;
        if(resourceListForOnePatient == null) throw new GeneralSAMLException("No resourceList found");
        if(enforcer == null) throw new GeneralSAMLException("No implementation found for enforcing the policy");

        TransactionTimer tm = l.addOrCreateTransactionTimer("PEPInterface enforce policy set");
        // Adds up two named phases, request creation and decision, over all resources; the totals
        // are attached to tm only after the loop finishes.
        NanoTimerMap ntm = new NanoTimerMap();
        try {
            // Shared owner document for the resources' own XML serialization; each request builder
            // re-reads that XML into a document of its own.
            Document main_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("urn:oasis:names:tc:xacml:2.0:context:schema:os", "Resource", null);

        Iterator<String> it = resourceListForOnePatient.keySet().iterator();

            while (it.hasNext()) {

                String resID = it.next();

                if(l.shouldLogFinest()) l.addFinest("Found resource id: " + resID);
                InterceptorResource ress = (InterceptorResource) resourceListForOnePatient.get(resID);
                ntm.startTimer("createXACMLRequest");
                Element requestCtx = null;
                // The request form depends on the enforcer type: the Herasaf enforcer gets an
                // OpenSAML-built request, and any other enforcer gets one assembled as DOM.
                if (enforcer instanceof EnforcePolicyHerasaf) {
                    requestCtx = createRequestHerasaf(assertion, purposeOfUse, resourceListForOnePatient, ress, countryCode, main_document);
                } else {
                    requestCtx = createRequestSunXACML(assertion, purposeOfUse, resourceListForOnePatient, ress, countryCode, main_document);
                }
                ntm.stopTimer("createXACMLRequest");

                ntm.startTimer("EnforcePolicyAndGetDecision");
                // A new PEP per resource; its permit-biased flag is fixed to true here, while this
                // object's permit_biased only affects the mapping further down.
                PEP pep = new PEP(l);
                pep.setPermitBiased(true);
                pep.setRequest(requestCtx, schemaCheck);
                // The PEP is given the assertion's subject value, the label "PEPInterface" and the
                // resource id along with the request.
                pep.setStringSubject(SAML2Utils.getSubjectValue(assertion.getSubject()), "PEPInterface", resID);
                // The policy set is marshalled back to a DOM element for the PEP, which evaluates
                // it with the given enforcer.
                pep.decide(SAML2Utils.toElement(policySet), enforcer, schemaCheck, true);
                String decision = pep.getDecision();

                //get the decision element
                Element decisionEl = pep.getResponse();
                Element obligationsEl = null;
                // The response's child elements (the results) are scanned one level deeper for an
                // element with local name Obligations; if several results carry one, the last one
                // found is kept.
                NodeList resultNs = decisionEl.getChildNodes();


                l.addFinest("Obtaining the obligation element");
                 for(int i=0; i< resultNs.getLength(); i++){
                   Node n = resultNs.item(i);
                   l.addFinest("Obtained element localname: " + n.getLocalName());
                   if (n.getNodeType() == Node.ELEMENT_NODE) {

                   Element el = (Element) n;
                   NodeList resultChildNs = el.getChildNodes();

                   for(int j=0; j<resultChildNs.getLength(); j++){
                    Node n1 = resultChildNs.item(j);

                    l.addFinest("Obtained element localname: " + n1.getLocalName());
                   if (n1.getNodeType() == Node.ELEMENT_NODE) {
                   if(n1.getLocalName().equals("Obligations")){
                        l.addFinest("Found obligation element: ");
                        obligationsEl = (Element) n1;
                   }
                  }// end if
                  } // end for
                 } // end if
                } //end for

                // The obligations are serialized only to be logged; the element itself is what
                // gets stored on the resource.
                if(obligationsEl == null){
                   l.addFinest("No obligation element found");
                }else{
                   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                   XmlSerializer xs = new XmlSerializer();
                   xs.serialize(obligationsEl,baos);
                   l.addFinest("Setting obligation document: " + baos.toString());
                   ress.setObligationElement(obligationsEl);
                  }

                ntm.stopTimer("EnforcePolicyAndGetDecision");
                // The decision is a string and is compared in both upper-case and mixed-case
                // forms, so "PERMIT" and "Permit" both allow, while any other text such as
                // "NotApplicable" blocks under permit bias and stores the response element and
                // decision text.
                if(this.permit_biased){
                    if(l.shouldLogFinest()) l.addFinest("Decision obtained: " + decision);
                 if(decision.equals("PERMIT") || decision.equals("Permit")){
                        ress.setAllowed(true);
                 }else{
                     ress.setAllowed(false);
                     ress.setOutcomeElem(decisionEl);
                     ress.setOutcome(decision);
               }

              }else{
                    // Without permit bias only "DENY" or "Deny" blocks; every other string,
                    // Indeterminate included, sets allowed to true with no outcome.
                    if(decision.equals("DENY") || decision.equals("Deny")){
                       ress.setAllowed(false);
                       ress.setOutcomeElem(decisionEl);
                       ress.setOutcome(decision);
                    }else{
                        ress.setAllowed(true);
                    }
               }

            }

        tm.stopTimer();
         // we are finished
        } catch (Throwable ex) {
            l.addError(ex.getMessage(), ex);
            throw new PEPInterfaceEnforcementException(ex);
        }
            // Reached only after the try block completes, because the catch block always throws.
            ntm.setNanoTimerMapToTransactionTimer(tm);
    }

    /**
     * Environment with a single current-dateTime attribute, its value being Joda's
     * DateTime.toString(), an ISO 8601 timestamp with offset.
     */
    private synchronized EnvironmentType createEnviron() {

            EnvironmentTypeImplBuilder etib = (EnvironmentTypeImplBuilder) (Object) builderFactory.getBuilder(EnvironmentType.DEFAULT_ELEMENT_NAME);
            EnvironmentType env = etib.buildObject();
            DateTime dtNow = new DateTime();
            env.getAttributes().add(createAttribute(dtNow.toString(), "urn:oasis:names:tc:xacml:1.0:environment:current-dateTime", "http://www.w3.org/2001/XMLSchema#dateTime"));

        return env;
    }

    /**
     * The action comes from the list's Sun XACML Attribute: its encoded value, id URI and type URI
     * become a one-value XACML attribute.
     */
    private synchronized ActionType createAction(InterceptorResourceList resourceListForOnePatient) {
        // create action

         Attribute action =  resourceListForOnePatient.getAction();
         ActionTypeImplBuilder atib = (ActionTypeImplBuilder) (Object) builderFactory.getBuilder(ActionType.DEFAULT_ELEMENT_NAME);
         ActionType actionT = atib.buildObject();
         actionT.getAttributes().add(createAttribute(action.getValue().encode(), action.getId().toString(), action.getType().toString()));

        return actionT;
    }

    /**
     * Builds the request subject in one of two modes, chosen by mapWithParameters: a fixed set of
     * XSPA attributes taken from the assertion (the default), or every attribute in its first
     * attribute statement.
     */
    private synchronized SubjectType createSubject(Assertion authnAssertion, String countryCode, String purposeOfUse) throws GeneralSAMLException {
        // create subject
        
        TransactionTimer tm = this.l.addOrCreateTransactionTimer("PEPInterface create subject");
        SubjectTypeImplBuilder stib = (SubjectTypeImplBuilder) (Object) builderFactory.getBuilder(SubjectType.DEFAULT_ELEMENT_NAME);
        SubjectType subject = stib.buildObject();
        
        //If we find the parameter in the map, use onlySAMLAttributes
        boolean useSamlAttributesForXACMLRequest = false;
        // The value must be a String, or the cast throws ClassCastException; new Boolean(s) yields
        // true only for "true" in any letter case, so "yes" keeps the default mode.
        if(this.mapWithParameters != null){
            Object v = this.mapWithParameters.get("usingOnlySAMLAttributesForXACMLRequest");
            if(v != null){
                //This is the extraction of a string from another object
                String s = (String) v;
                Boolean b = new Boolean(s);
                useSamlAttributesForXACMLRequest = b.booleanValue();
            }
        }
        
        //TODO quick-fix. This should be made with a closed enumeration
         l.addFinest("Jordan, usingSAMLAttributes is: " + useSamlAttributesForXACMLRequest);
        if(!useSamlAttributesForXACMLRequest){
        
        //default: build the subject from fixed attributes

        l.addFinest("Creating the subject with fixed values, NOT only with the SAML attributes");
        // Every lookup falls back to a placeholder text and a warning, so a missing SAML attribute
        // still produces a subject with all fixed attributes present.
        String subject_id = "";
        try { subject_id = SAML2Utils.getXSPASubject(authnAssertion);}
            catch(GeneralSAMLException e){
               subject_id = "SUBJECT_ID_NOT_FOUND";
               l.addWarn(e.getMessage());
            }

        String organization = "";
        try{ organization = SAML2Utils.getOrganization(authnAssertion); }
            catch(GeneralSAMLException e){
               organization = "organization_not_found";
               l.addWarn(e.getMessage());
            }

        String organization_id ="";
        try{ organization_id = SAML2Utils.getOrganizationID(authnAssertion); }
            catch(GeneralSAMLException e){
               organization_id = "organization_id_not_found";
               l.addWarn(e.getMessage());
            }

        String role = "";
        try{ role = SAML2Utils.getRole(authnAssertion);}
          catch(GeneralSAMLException e){
               role = "role not found";
               l.addWarn(e.getMessage());
          }

        // A purposeOfUse argument takes precedence; the assertion is consulted only when the
        // argument is null.
        if(purposeOfUse == null){
            String value = SAML2Utils.getPurposeOfUse(authnAssertion);
            purposeOfUse = value;
        }


        // The HL7 permission attribute is optional; when the lookup fails it is logged at info
        // level and the attribute is left out of the subject.
        org.opensaml.saml2.core.Attribute hl7Perm = null;
        try { hl7Perm=SAML2Utils.getAttribute("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", authnAssertion); }
            catch(GeneralSAMLException e) { l.addInfo(e.getMessage());	}


        // The country code attribute is added only when a code is given.
        if(countryCode!=null){
            subject.getAttributes().add(createAttribute(countryCode, "urn:epsos:ncp-b:countrycode", "http://www.w3.org/2001/XMLSchema#string"));
        }
        subject.getAttributes().add(createAttribute(subject_id, "urn:oasis:names:tc:xacml:1.0:subject:subject-id", "http://www.w3.org/2001/XMLSchema#string"));
        subject.getAttributes().add(createAttribute(organization, "urn:oasis:names:tc:xspa:1.0:subject:organization", "http://www.w3.org/2001/XMLSchema#string"));
        subject.getAttributes().add(createAttribute(organization_id, "urn:oasis:names:tc:xspa:1.0:subject:organization-id", "http://www.w3.org/2001/XMLSchema#anyURI"));
        subject.getAttributes().add(createAttribute(role, "urn:oasis:names:tc:xacml:2.0:subject:role", "http://www.w3.org/2001/XMLSchema#string"));
        subject.getAttributes().add(createAttribute(purposeOfUse, "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", "http://www.w3.org/2001/XMLSchema#string"));

        //epsos stuffs
        DateTime dtNow = new DateTime();

        // Start and end time carry the same number, milliseconds since the epoch, typed as XML
        // Schema integer.
        String starttime = Long.toString(dtNow.toDate().getTime());
        String endtime = starttime;

        subject.getAttributes().add(createAttribute(starttime, "urn:oasis:names:tc:xacml:1.0:subject:starttime", "http://www.w3.org/2001/XMLSchema#integer"));
        subject.getAttributes().add(createAttribute(endtime, "urn:oasis:names:tc:xacml:1.0:subject:endtime", "http://www.w3.org/2001/XMLSchema#integer"));


        if(hl7Perm!=null)
        {
            List<XMLObject> values = hl7Perm.getAttributeValues();
            // Every value of the multi-valued SAML attribute goes into one XACML attribute, using
            // the list overload of createAttribute.
            subject.getAttributes().add(createAttribute(values, "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", "http://www.w3.org/2001/XMLSchema#string"));
        }
        }else{
            l.addFinest("XACML request: Adding the SAML attributes. The subject of the request contains ONLY all the SAML attributes");
            // Only the first attribute statement is read, and get(0) throws if the assertion has
            // none; every attribute is copied under its SAML Name and typed as string, whatever
            // its SAML type.
            AttributeStatement attstat=authnAssertion.getAttributeStatements().get(0);
            List<org.opensaml.saml2.core.Attribute> listatt=attstat.getAttributes();
            for(int i=0; i<listatt.size(); i++){
                org.opensaml.saml2.core.Attribute att=listatt.get(i);
                subject.getAttributes().add(createAttribute(att.getAttributeValues(),att.getName(), "http://www.w3.org/2001/XMLSchema#string"));
                l.addFinest("XACML request: Adding the other attributes. Added" + att.getName() + ":" + att.getFriendlyName());
            }
          
            if(this.mapWithParameters != null){
            //Try if we need to add some information from the map
                 l.addFinest("MapWithParameters is not null. Trying to add additional parameters");
                 // Only the presence of a String under this key matters; its content is not read,
                 // as the NPI itself comes from the policy id.
                 Object back = this.mapWithParameters.get("intermediaryNPI");
                 if (back != null){
                    if(back instanceof String){
                       l.addFinest("Trying to get the Intermediary NPI from the policy id");
                       l.addFinest("Getting the policy list");
                       // Only policies directly under the policy set are listed; get(0) throws
                       // IndexOutOfBoundsException when that list is empty, and extra policies are
                       // ignored after a warning.
                       List<PolicyType> policies = this.policySetToEnforce.getPolicies();
                       int size = policies.size();
                       l.addFinest("Obtained " + size + " policies. The policy identifier will be obtained from the first policy.");
                       if(size != 1){
                         l.addWarn("More than 1 policy found: " + size + ". The intermediary NPI will be obtained form the first policy ");
                       }
                       String policyID = policies.get(0).getPolicyId();
                       if(policyID == null){
                           l.addWarn("No policy identifier found. I was trying to obtain the intermediary NPI");
                       }else{
                           l.addFinest("Policy Id is " + policyID);
                           // Example: the id "a:b:c:d:e" splits into five parts, so "d" (index 3)
                           // is added as the intermediary subject; an id with four or six parts
                           // adds nothing.
                           String[] entries=policyID.split(":");
                           if(entries.length == 5){
                               String intermediaryNPI = entries[3];
                               l.addFinest("Adding the intermediaryNPI to the XACML request: " + intermediaryNPI);
                               subject.getAttributes().add(createAttribute(intermediaryNPI, "urn:oasis:names:tc:xacml:1.0:subject-category:intermediary-subject", "http://www.w3.org/2001/XMLSchema#string"));
                             }else{
                               l.addFinest("Not adding the IntermediaryNPI, the length of the policy id splitted by : is not 5: " + entries.length);
                             } 
                         }//End is policyID is not null
                       }// end instanceof
                 } //end if ! back = null
              } // end if map >null
        } // end else

        tm.stopTimer();
        return subject;
    }

    /**
     * Builds one XACML attribute holding a single text value with the given id and data type.
     */
    private synchronized AttributeType createAttribute(String value, String attribute_id, String datatype) {
        AttributeTypeImplBuilder attributeTypeImplBuilder = (AttributeTypeImplBuilder) (Object) builderFactory.getBuilder(AttributeType.DEFAULT_ELEMENT_NAME);
        AttributeType att = attributeTypeImplBuilder.buildObject();
        att.setAttributeID(attribute_id);
        att.setDataType(datatype);
        AttributeValueTypeImplBuilder avtib = (AttributeValueTypeImplBuilder) (Object) builderFactory.getBuilder(AttributeValueType.DEFAULT_ELEMENT_NAME);
        AttributeValueType valueType = avtib.buildObject();
        valueType.setValue(value);
        att.getAttributeValues().add(valueType);
        return att;
    }

    /**
     * Copies each SAML value into its own AttributeValue; only XSString and XSURI values are
     * supported, and any other type throws IllegalArgumentException, which enforcePolicySet wraps.
     * An empty list gives an attribute with no values.
     */
    private synchronized AttributeType createAttribute(List<XMLObject> values, String attribute_id, String datatype) {
        AttributeTypeImplBuilder attributeTypeImplBuilder = (AttributeTypeImplBuilder) (Object) builderFactory.getBuilder(AttributeType.DEFAULT_ELEMENT_NAME);
        AttributeType att = attributeTypeImplBuilder.buildObject();
        att.setAttributeID(attribute_id);
        att.setDataType(datatype);
        // One value builder is looked up once and then builds a new value object for each list
        // entry.
        AttributeValueTypeImplBuilder avtib = (AttributeValueTypeImplBuilder) (Object) builderFactory.getBuilder(AttributeValueType.DEFAULT_ELEMENT_NAME);

        l.addFinest("SAML asssertion attribute have a value of size: "  + values.size());
        
        for (int i = 0; i < values.size(); i++) {
            AttributeValueType valueType = avtib.buildObject();

            XMLObject tValue = values.get(i);
            l.addFinest("Jordan in PEPInterface: adding a value of class: "  + tValue.getClass().getName());

            if(tValue instanceof XSString){
               XSString sValue = (XSString) tValue;
               l.addFinest("The value is (String): " + sValue.getValue());
               valueType.setValue(sValue.getValue());
            }else{
                if(tValue instanceof XSURI){
                  
                   XSURI uValue = (XSURI) tValue;
                   valueType.setValue(uValue.getValue());
                   l.addFinest("The value is (URI): " + uValue.getValue());
              }else{
                    throw new IllegalArgumentException("Value of type: " + tValue.getClass().getName() + " not implemented");
              }
            }
            att.getAttributeValues().add(valueType);
        }
        return att;
    }

    
    //Method which use Herasaf
    private synchronized Element createRequestHerasaf(Assertion assertion, String purposeOfUse, InterceptorResourceList resourceListForOnePatient, InterceptorResource ress, String countryCode, Document main_document) throws Exception {
     // Create the XACML request
        RequestTypeImplBuilder rtib = (RequestTypeImplBuilder) (Object) builderFactory.getBuilder(RequestType.DEFAULT_ELEMENT_NAME);
        // The request gets the subject, the resource, the action and the environment; the resource
        // alone takes a DOM round trip before it becomes an OpenSAML object.
        RequestType rt = rtib.buildObject();

        //create subject
        SubjectType subject = createSubject(assertion, countryCode, purposeOfUse);

        //create action
        ActionType action = createAction(resourceListForOnePatient);

        //Create environment
        EnvironmentType environ = createEnviron();

        //create resource
        Element resXml = ress.serializeToXml(main_document,false,true);
        // The resource XML is read into a document of its own and passed through
        // PolicyUtils.workaround before unmarshalling it as a ResourceType.
        Document doctemp = new XmlReader().read(resXml);
        Document doc = PolicyUtils.workaround(doctemp);
        ResourceType resource = (ResourceType) SAML2Utils.fromElement(doc.getDocumentElement());


     rt.getSubjects().add(subject);
     rt.getResources().add(resource);
     rt.setAction(action);
     rt.setEnvironment(environ);


        // Marshalled to a DOM element because both the PEP and the repository client take the
        // request as an Element.
        Element request = SAML2Utils.toElement(rt);

    return request;
    }

    /**
     * Subject for the SunXACML request, built as DOM inside the given document by SunXACMLUtils
     * from the assertion, purpose and country code.
     */
    private synchronized Element createSubjectNoOpenSAML(Assertion authnAssertion, String purposeOfUse, Document creator, String countryCode) throws Exception
    {
        return SunXACMLUtils.createSubjectFromToken(authnAssertion, purposeOfUse, creator,countryCode);
    }
    
    /**
     * Action as DOM from the list's action attribute, using the same encoded value, id and type as
     * createAction.
     */
    private synchronized Element createActionNoOpenSAML(InterceptorResourceList r, Document creator)
    {
        return SunXACMLUtils.createAction(r.getAction().getValue().encode(), r.getAction().getId().toString(), r.getAction().getType().toString(), creator);
    }
    
    /**
     * Environment as DOM, made in the given document by SunXACMLUtils.
     */
    private synchronized Element createEnvironNoOpenSAML(Document creator)
    {
        return SunXACMLUtils.createEnv(creator);
    }
    
    /**
     * Builds the request as DOM in a new document, appending Subject, Resource, Action and
     * Environment under the Request root in that order.
     */
    private synchronized Element createRequestSunXACML(Assertion assertion, String purposeOfUse, InterceptorResourceList resourceListForOnePatient, InterceptorResource ress, String countryCode, Document main_document) throws Exception {
   
    //Instantiate a document factory
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	//Instantiate a document builder
	DocumentBuilder db = null;

	// A parser configuration failure is rethrown as GeneralSAMLException, which enforcePolicySet
	// wraps again.
	try
	{
		//Instantiate a document builder from the document factory
		db = dbf.newDocumentBuilder();
	}
	catch(ParserConfigurationException e)
	{
		throw new GeneralSAMLException(e);
	}

	//Create a document
	Document requestTypeDoc = db.newDocument();
        // The default and xsi namespace declarations are written as plain attributes as well, so
        // the serialized request carries them.
        Element xacml_req_el = requestTypeDoc.createElementNS("urn:oasis:names:tc:xacml:2.0:context:schema:os", "Request");
        xacml_req_el.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", "urn:oasis:names:tc:xacml:2.0:context:schema:os http://docs.oasis-open.org/xacml/access_control-xacml-2.0-context-schema-os.xsd");
        xacml_req_el.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xacml_req_el.setAttribute("xmlns", "urn:oasis:names:tc:xacml:2.0:context:schema:os");
        requestTypeDoc.appendChild(xacml_req_el); 
	Element requestType = requestTypeDoc.getDocumentElement();
        
        // importNode makes a deep copy owned by requestTypeDoc, and that copy, not the helper's
        // element, is what gets appended.
        Node t1 = requestTypeDoc.importNode(createSubjectNoOpenSAML(assertion, purposeOfUse, requestTypeDoc,countryCode), true);
        requestType.appendChild((Element) t1);
        
        // The resource XML goes through the same read and workaround steps as on the Herasaf path,
        // but stays DOM.
        Element resXml = ress.serializeToXml(main_document,false,true);
	Document doctemp = new XmlReader().read(resXml);
	Document doc = PolicyUtils.workaround(doctemp);
        // The resource root belongs to another document, so it must be imported before appendChild
        // or DOM throws WRONG_DOCUMENT_ERR.
        Node t4 = requestTypeDoc.importNode(doc.getDocumentElement(),true);

        
        requestType.appendChild(t4);
	Node t2 = requestTypeDoc.importNode(createActionNoOpenSAML(resourceListForOnePatient, requestTypeDoc),true);
	requestType.appendChild(t2);
        
        Node t3 = requestTypeDoc.importNode(createEnvironNoOpenSAML(requestTypeDoc), true);
        requestType.appendChild(t3);

        // The root element is returned; its owner document is the one created at the start of this
        // method.
        return requestType;
    }

    /**
     * Keeps the caller's map by reference; it takes effect for subjects built in later enforcement
     * calls, and null turns both optional features back off.
     */
    public void setMapWithParameters(HashMap<String, Object> mapWithParameters) {
        this.mapWithParameters = mapWithParameters;
    }

}
