/*
 * Enforces the obligations of a XACML decision on a single response. It builds a patient
 * identifier from the PolicyId of the first XACML 2.0 Policy in the policy set and collects the
 * first attribute assignment value of each obligation. It then sends the one XML document attached
 * to the response to a DSS endpoint through MassiDSServiceClient, and hands the returned document
 * to the ProxyTransaction as an attachment. ObligationHandler builds it with the four-argument
 * constructor, then calls setHandlerConfigMap, setLog and setProxyTransaction before run, so
 * config, log and trans are null until then.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.utils.MassiDSServiceClient;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.AttributeAssignmentType;
import org.opensaml.xacml.policy.ObligationType;
import org.opensaml.xacml.policy.ObligationsType;
import org.opensaml.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * It is responsible for calls the MASSI DSS and add the attachment to the response
 * <p><table><caption>Configured in a codemap</caption>
 * <tr><td>endpoint</td><td>end point to the DSS server, something like 
 * http://203.0.113.10:8080/BorderGateway/BorderGateway?service=docQuery</td></tr>
 * <tr><td>PurposeOfUse</td><td>if it is equal to the one of the request,
 * the one of the request is used, otherwise TREATMENT is used</td></tr>
 * </table>
 */
public class C2NObligationHandler extends ObligationHandlerBase {

  private Document newDocument;
  /**
   * Handler code map; run reads "endpoint" and "PurposeOfUse" from it with getNotNull.
   */
  private CodeMap config;
  private ArchiveLogMessage log;
  private ProxyTransaction trans;
  private Element obligations;
  private SOAPMessage request;
  private SOAPMessage response;
  private Element policySet;
  /**
   * Instantiate and store the DOM elements and the messages
   * @param obligations, the obligations element of the XACML policy response
   * @throws Exception for any kind of problem
   */
  public C2NObligationHandler(Element obligations, SOAPMessage request, SOAPMessage response, Element policySet) throws Exception {
    // Only stores the references; all parsing and checking happens in run, so a malformed element
    // or message surfaces there.
    this.obligations = obligations;
    this.request = request;
    this.response = response;
    this.policySet = policySet;
  }

  /**
   * Calls the DSS for the documents of the response and sets the returned documents as attachments
   * @throws Exception for any kind of problem
   */
  public void run() throws Exception {
    String endpoint;
    try {
      // A getNotNull failure is rewrapped so the message names the missing endpoint; PurposeOfUse,
      // read later, is not rewrapped.
      endpoint = config.getNotNull("endpoint");
    } catch (Exception e1) {
      throw new Exception("No endpoint set for the DSS call", e1);
    }
    // Serializing the four inputs is costly, so it happens only when finest logging is enabled.
    if (log.shouldLogFinest()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      new XmlSerializer().serialize(obligations, baos);
      log.addFinest("C2NObligationHandler (C2S): obligations: " + baos.toString());
      baos = new ByteArrayOutputStream();
      SoapMessagePrinter.getInstance().printMessage(request, "REQUEST", baos);
      log.addFinest("C2NObligationHandler (C2S): request" + baos.toString());
      baos = new ByteArrayOutputStream();
      SoapMessagePrinter.getInstance().printMessage(response, "RESPONSE", baos);
      log.addFinest("C2NObligationHandler (C2S): response" + baos.toString());
      baos = new ByteArrayOutputStream();      
      new XmlSerializer().serialize(policySet, baos);
      log.addFinest("C2NObligationHandler (C2S): policySet" + baos.toString());
    }

    // Retrieve the SAML assertion from the request
    log.addFinest("Retrieving the patient identifier from the assertion using SoapSecurity");
    // The request is turned into a DOM so SoapSecurity can search it for assertions.
    Document docRequest = SoapSecurity.toDocument(request);
    SoapSecurity sec = new SoapSecurity();
    List<Element> assertions = sec.getSAML2Assertions(docRequest);
    if (assertions == null) {
      throw new Exception("No assertions found");
    }
    // Exactly one assertion is accepted; an empty list also fails here.
    if (assertions.size() != 1) {
      throw new Exception("More than 1 SAML assertion found, and this is illegal for C2S");
    }
    // The assertion is used later only to read the purpose of use.
    Assertion assertion = (Assertion) SAML2Utils.fromElement(assertions.get(0));    
    NodeList nl = policySet.getChildNodes();
    if (nl == null) {
      throw new IllegalStateException("No nodelist has been found. This means that there is no policy to enforce?");
    }
    String policyID = "";
    int size = nl.getLength();
    log.addFinest("Found " + size + " policies");
    // Only element children are checked; the first Policy in the XACML 2.0 policy namespace is
    // taken and the loop stops, so later policies are ignored.
    for (int i = 0; i < size; i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element el = (Element) n;
        if (el.getLocalName().equals("Policy")
            && el.getNamespaceURI().equals("urn:oasis:names:tc:xacml:2.0:policy:schema:os")) {
          policyID = el.getAttribute("PolicyId");
          if (policyID == null) {
            throw new IllegalArgumentException("Unable to get the policy set from the policy");
          }
          log.addFinest("In C2NObligationHandler found the policy id: " + policyID);
          break;
        }
      }
    }    
    // If no Policy child was found, policyID stays empty, split yields one entry and the check
    // below throws. Example: PolicyId "123:ABC" gives entries {"123","ABC"} and patientID
    // "123^^^ABC"; anything after a second colon is dropped.
    String[] entries = policyID.split(":");
    if (entries.length < 2) {
      throw new IllegalStateException("Length of the policy id is wrong: " + entries.length);
    }
    String patientID = entries[0] + "^^^" + entries[1];
    log.addFinest("In C2NObligationHandler. patientId evaluated: " + patientID);
    // Working the obligations
    log.addFinest("Casting to obligations");
    // The obligations DOM is unmarshalled through OpenSAML, and any object other than
    // ObligationsType is rejected.
    XMLObject obligationRaw = SAML2Utils.fromElement(obligations);
    if (!(obligationRaw instanceof ObligationsType)) {
      throw new Exception("The obligation is not of the correct type: " + obligationRaw.getClass().getName());
    }
    ObligationsType obligationsType = (ObligationsType) obligationRaw;
    @SuppressWarnings("unchecked")
    List<ObligationType> obligationsList = (List<ObligationType>) obligationsType.getObligations();
    List<String> obligationsList1 = new LinkedList<String>();
    log.addFinest("Looping over the obligations");
    for (ObligationType oblg : obligationsList) { // They should be 1

      // Only the first attribute assignment of each obligation is used and extras are just logged;
      // an obligation with no assignments makes get(0) throw.
      if (oblg.getAttributeAssignments().size() > 1) {
        log.addWarn("More than 1 attribute assignments found for " + oblg.getObligationId());
      }
      AttributeAssignmentType aa = (AttributeAssignmentType) oblg.getAttributeAssignments().get(0); // Only get the first one
      log.addFinest("Found obligation value: " + aa.getValue() + " of " + aa.getAttributeId() + " datatype " + aa.getDataType());
      // Values keep the obligation order and go to the DSS as the obligation list.
      obligationsList1.add(aa.getValue());
    }
    String purpose_of_use = SAML2Utils.getPurposeOfUse(assertion);
    log.addFinest("Found purpose of use: " + purpose_of_use);
    // Read before the attachment loop, so a missing PurposeOfUse fails before any DSS call.
    String configuredPoU = config.getNotNull("PurposeOfUse");

    // Calling the DSS for each document received in the SoapMessage and collecting the results
    log.addFinest("Looping over");
    Iterator<AttachmentPart> it = response.getAttachments();
    LinkedList<Document> li = new LinkedList<Document>();
    int counter = 0;
    String oldCONTENTID = "";
    while (it.hasNext()) {
      counter++;
      // The count check runs before the next part is read, so a second attachment aborts run after
      // the first DSS call has already been made, and nothing reaches the transaction.
      if (counter > 1) {
        throw new Exception("Wrong count of document returned. It must be 1");
      }
      log.addFinest("Found document");
      AttachmentPart attachmentPart = it.next();
      try {
        InputStream inputStream = attachmentPart.getRawContent();
        // The incoming content id is kept and reused for the attachment built from the DSS result.
        oldCONTENTID = attachmentPart.getContentId();
        log.addFinest("Saved content id: " + oldCONTENTID);
        XmlReader reader = new XmlReader();
        // The raw content is parsed and reserialized so the DSS client receives it as a UTF-8
        // string.
        Document c32xml = reader.read(inputStream);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        (new XmlSerializer()).serialize(c32xml, baos);
        log.addFinest("After serialization, calling DSS");

        MassiDSServiceClient mss = new MassiDSServiceClient(log);
        mss.setc32(baos.toString("UTF-8"));
        mss.setPdpDecision("Permit");
        // A request purpose of use equal to the configured one is passed through; any other value
        // is replaced by TREATMENT.
        if (purpose_of_use.equals(configuredPoU)) {
          mss.setPurposeOfUse(purpose_of_use);
        }
        else {
          log.addFinest("Added a fixed PoU: TREATMENT");
          mss.setPurposeOfUse("TREATMENT");
        }
        // The log's transaction id doubles as the DSS message id.
        mss.setMessageId(log.getTransID());
        mss.setPdpObligationList(obligationsList1);
        mss.setPatiendId(patientID);
        log.addFinest("Calling the client to " + endpoint);
        Document documentXml = mss.send(endpoint);
        li.add(documentXml);
        
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        (new XmlSerializer()).serialize(documentXml, baos1);
        log.addFinest("Returned XML: " + baos1.toString());
      }
      catch (Exception e) {
        // The stack trace is printed and the same exception is rethrown unchanged.
        e.printStackTrace();
        throw e;
      }
    }
    log.addFinest("Come back from the while and DSS request. Instantiating the attachment list");
    // With no attachment nothing was sent to the DSS, and the transaction's attachments are left
    // untouched.
    if (li.size() == 0) {
      log.addFinest("No attachments. I am in a document query");
    }
    else {
      log.addFinest("Adding attachments to the response to be sent to the remote");
      SoapAttachment attachments[] = null;
      attachments = new SoapAttachment[li.size()];
      // The cycle increases by 2, only every second document is attached
      for (int i = 0; i < li.size(); i++, i++) {
        log.addFinest("Adding attachment number: " + i);
        ByteArrayOutputStream baosToAttach = new ByteArrayOutputStream();
        (new XmlSerializer()).serialize(li.get(i), baosToAttach);
        DataHandler dh = new DataHandler(new ByteArrayDataSource(baosToAttach.toByteArray(), "text/xml"));
        AttachmentPart attachPart = response.createAttachmentPart(dh);
        String cid = oldCONTENTID; // already pre calculated
        log.addFinest("Adding attachment number: " + i + " content id " + cid);
        // The SoapAttachment is built from the created part's data handler and content type; the
        // part itself is not added to the response message.
        SoapAttachment attach = new SoapAttachment(attachPart.getDataHandler(), attachPart.getContentType(), cid);
        attachments[i] = attach;
      }
      // The transaction, not the SOAP response, carries the new attachment onward.
      trans.setAttachs(attachments);
    }
  }

  public Document getResult() {    
    return newDocument;
  }

  public void setHandlerConfigMap(CodeMap map) { // config
    this.config = map;
  }

  public void setLog(ArchiveLogMessage log) {
    this.log = log;
  }

  public void setProxyTransaction(ProxyTransaction trans) {
    this.trans = trans;
  }

}
