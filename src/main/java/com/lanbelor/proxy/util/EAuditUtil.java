/*
 * Gathers audit data for one proxied XDS transaction: the home and remote countries, the
 * direction, node identifiers, certificate names and user attributes from the SAML assertion. The
 * constructor resolves all of this once into fields, and logAuditData prints those fields together
 * with live transaction state. The per-call helpers take a transaction and choose where to look
 * for the patient ID, class code, document IDs or consent policy by matching substrings of the
 * request SOAP action. Parsed XDS metadata and retrieved CDA documents are shared through
 * TransactionCache, so repeated lookups in one transaction reuse earlier parses.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.w3c.dom.Document;

public class EAuditUtil
{
  /**
   * Resolved from the country mapping; if it still equals the literal "$HOME_COUNTRY", the
   * constructor stops early and the identifier fields keep their defaults.
   */
  private String homeCountryIso = null;
  
  /**
   * Falls back to homeCountryIso when the region variable is not mapped.
   */
  private String homeCountryIsoRegion = null;
  
  /**
   * Message ID of the response SOAP message, or null when the transaction has no response yet.
   */
  private String rspMsgId = null;
  
  private String sndCountryIso = null;
  
  /**
   * True when the sending country is the home country, so a request that starts locally counts as
   * outgoing.
   */
  private boolean isOutGoing = false;
  
  private String transDirection = null;
  
  /**
   * NCP_OID of the home country, or its HCID when no NCP_OID is configured.
   */
  private String homeNCPOid = null;
  
  private String sndNCPOid = null;
  
  private String homeHCID = null;
  
  private String sndHCID = null;
  
  /**
   * Set only when the transaction names a receiving country; stays null otherwise.
   */
  private String receivingNCPOid = null;
  
  private String triggerCert = null;
  
  private String proxyCert = null;
  
  private String clientCallCert = null;
  
  /**
   * Eight assertion-derived values in a fixed order that the index-based getters and logAuditData
   * rely on; reordering the array built in getValuesFromToken silently shifts every one of them.
   */
  private String[] assertionValues = null;
  
  /**
   * Both audit flags stay false when no CodeMap is passed to the constructor.
   */
  private boolean auditIncomingOnOutGoing = false;
  
  private boolean auditOutGoingOnIncoming = false;
  
  private ProxyTransaction trans = null;
  
  private boolean saveSecurityHeaderToFile = false;
  
  private String logHeaderDir = null;
  
  /**
   * Filled as a side effect of getValuesFromToken, and only when the facility-type attribute
   * carries exactly one value.
   */
  private String epSOSHcFacility = null;
  
  /**
   * Order matters here: direction and assertion values are computed before the home-country check,
   * so even an early return leaves getHumanRequestor and the related getters usable, while NCP
   * OIDs, HCIDs, audit flags, rspMsgId and certificate DNs stay null or false.
   */
  public EAuditUtil(CodeMap cmHandler, ProxyTransaction trans, boolean saveSecurityHeaderToFile, String logHeaderDir) throws Exception
  {
    this.trans = trans;
    this.saveSecurityHeaderToFile = saveSecurityHeaderToFile;
    this.logHeaderDir = logHeaderDir;
    this.homeCountryIso = CmCountryAccess.getHomeCountry();
    // rplc hands the placeholder back unchanged when the variable is not configured, which the
    // equality test below uses to detect a missing region.
    this.homeCountryIsoRegion = CfgMapper.rplc("$HOME_COUNTRY_REGION");
    if (this.homeCountryIsoRegion.equals("$HOME_COUNTRY_REGION"))
    {
      trans.log().addWarn("EAuditUtil '$HOME_COUNTRY_REGION' variable NOT found, use homeCountryIso :" + this.homeCountryIso);
      this.homeCountryIsoRegion = this.homeCountryIso;
    }
    this.sndCountryIso = ProxyUtil.getSndCountryIsoCode(trans);
    // Example: home "AT" and sender "AT" give OutGoing; home "AT" and sender "DE" give Incoming.
    this.isOutGoing = this.homeCountryIso.equals(this.sndCountryIso);
    this.transDirection = this.isOutGoing ? "OutGoing" : "Incoming";
    this.assertionValues = getValuesFromToken();
    if (this.homeCountryIso.equals("$HOME_COUNTRY"))
    {
      trans.log().fine("EAuditUtil homeCountryIso is $HOME_COUNTRY after mapping, unable to use EAuditUtil, return");
      return;
    }
    this.homeNCPOid = CmCountryAccess.getIdentForCountry(this.homeCountryIso, "NCP_OID");
    this.sndNCPOid = CmCountryAccess.getIdentForCountry(this.sndCountryIso, "NCP_OID");
    
    this.homeHCID = CmCountryAccess.getIdentForCountry(this.homeCountryIso, "HCID");
    // HCID is read before the null check so it can stand in for a missing NCP_OID; the same
    // fallback applies to the sender below.
    if (this.homeNCPOid == null) {
      this.homeNCPOid = this.homeHCID;
    }
    this.sndHCID = CmCountryAccess.getIdentForCountry(this.sndCountryIso, "HCID");
    if (this.sndNCPOid == null) {
      this.sndNCPOid = this.sndHCID;
    }
    if (trans.getReceivingCountry() != null)
    {
      // The receiving country gets the same NCP_OID-then-HCID fallback, but it is not kept as a
      // separate HCID field.
      this.receivingNCPOid = CmCountryAccess.getIdentForCountry(trans.getReceivingCountry(), "NCP_OID");
      if (this.receivingNCPOid == null) {
        this.receivingNCPOid = CmCountryAccess.getIdentForCountry(trans.getReceivingCountry(), "HCID");
      }
    }
    if (cmHandler != null)
    {
      this.auditIncomingOnOutGoing = ProxyBaseInjectionHandler.getCIValueBool(cmHandler, "auditIncomingOnOutGoing");
      this.auditOutGoingOnIncoming = ProxyBaseInjectionHandler.getCIValueBool(cmHandler, "auditOutGoingOnIncoming");
    }
    // Captured once at construction, so a response attached after this point is not reflected in
    // getRspMsgId.
    this.rspMsgId = (trans.getRspMessage() != null ? ProxyUtil.getMessageIDFromSoap(trans.getRspMessage()) : null);
    trans.log().addInfo("EAuditUtil, homeCountry :" + getHomeCountryIso() + ", remoteCountry :" + getSndCountryIso() + ", transDirection :" + 
    
      getTransDirection() + ", auditIncomingOnOutGoing :" + isAuditIncomingOnOutGoing() + ", auditOutGoingOnIncoming :" + isAuditOutGoingOnIncoming() + 
      ", saveSecurityHeaderToFile :" + saveSecurityHeaderToFile + ", logHeaderDir :" + logHeaderDir);
    
    this.triggerCert = ProxyUtil.getReceivedCertDn(trans);
    this.proxyCert = ProxyUtil.getProxyCertDn(trans);
    this.clientCallCert = ProxyUtil.getClientCallCertDn(trans);
  }
  
  /**
   * Returns the eight audit values as {XSPA subject, subject value, organization, organization ID,
   * role, authn context class ref, speciality, audit user}. When the token, its assertions, the
   * SAML result or the AuthnAssertion is missing, it returns placeholder text in the first three
   * slots and empty strings in the other five instead of throwing.
   */
  public String[] getValuesFromToken()
    throws GeneralSAMLException, Exception
  {
    MXUAToken tokens = this.trans.getMXUAToken();
    if (tokens == null)
    {
      this.trans.log().warn("MXUAToken == NULL, unable to audit data from assertion");
      return new String[] { "NULL(NO Assertions found)", "NULL(NO Assertions found)", "NULL(NO Assertions found)", "", "", "", "", "" };
    }
    if (!tokens.hasAssertion())
    {
      this.trans.log().warn("MXUAToken has NO assertions, unable to audit data from assertion");
      return new String[] { "NULL(NO Assertions found)", "NULL(NO Assertions found)", "NULL(NO Assertions found)", "", "", "", "", "" };
    }
    if (tokens.getSamResult() == null)
    {
      this.trans.log().warn("MXUAToken has NO SamlResultCountainer, unable to audit data from assertion");
      return new String[] { "NULL(NO SamlResultCountainer found)", "NULL(NO SamlResultCountainer found)", "NULL(NO Assertions found)", "", "", "", "", "" };
    }
    if (tokens.getSamResult().getAuthnAssertion() == null)
    {
      this.trans.log().warn("MXUAToken has NO AuthnAssertion, unable to audit data from assertion");
      return new String[] { "NULL(NO AuthnAssertion found)", "NULL(NO AuthnAssertion found)", "NULL(NO Assertions found)", "", "", "", "", "" };
    }
    // Speciality failures are logged and turned into error text, so one bad attribute does not
    // stop the whole audit.
    String spec = "";
    try
    {
      spec = SAML2Utils.getSPECIALITY(tokens.getSamResult().getAuthnAssertionOpensaml());
    }
    catch (Exception e)
    {
      spec = "Error SAML2Utils.getSPECIALITY :" + e.getMessage();
      this.trans.log().addWarn(spec);
    }
    // Defaults stand in for any part the subject does not supply, so the audit user string always
    // keeps the prov<name@issuer> shape.
    String provID = "NOSPProvidedID";
    String nameID = "NONameID";
    String issuerID = "NOIssuer";
    
    String auditUser = provID + "<" + nameID + "@" + issuerID + ">";
    try
    {
      Subject subject = tokens.getSamResult().getAuthnAssertionOpensaml().getSubject();
      // The issuer is read only when a NameID exists; with no subject the default issuer text is
      // kept. Example: NameID value "u1" with issuer "iss" and no SPProvidedID gives
      // "NOSPProvidedID<u1@iss>".
      if ((subject != null) && (subject.getNameID() != null))
      {
        if (subject.getNameID().getSPProvidedID() != null) {
          provID = subject.getNameID().getSPProvidedID();
        }
        if (subject.getNameID().getValue() != null) {
          nameID = subject.getNameID().getValue();
        }
        if (tokens.getSamResult().getAuthnAssertionOpensaml().getIssuer() != null) {
          issuerID = tokens.getSamResult().getAuthnAssertionOpensaml().getIssuer().getValue();
        }
      }
      auditUser = provID + "<" + nameID + "@" + issuerID + ">";
    }
    catch (Exception e)
    {
      // This catch and the facility catch below both overwrite spec, so slot 6 then holds the most
      // recent error text rather than the speciality.
      spec = "Error SAML2Utils.getSPProvidedID :" + e.getMessage();
      this.trans.log().addWarn(spec);
    }
    try
    {
      Attribute att = SAML2Utils.getAttribute("urn:epsos:names:wp3.4:subject:healthcare-facility-type", tokens.getSamResult().getAuthnAssertionOpensaml());
      List<XMLObject> values = att.getAttributeValues();
      // A single value is required; zero or several values leave epSOSHcFacility unchanged. The
      // cast assumes that value is an XSString, and any failure falls into the catch below.
      if ((values != null) && (values.size() == 1)) {
        this.epSOSHcFacility = ((XSString)values.get(0)).getValue();
      }
    }
    catch (Exception e)
    {
      spec = "Error SAML2Utils.getEpSOSHcFacility :" + e.getMessage();
      this.trans.log().addWarn(spec);
    }
    // These calls sit outside any try, so an exception from one of them propagates to the
    // constructor.
    return new String[] { SAML2Utils.getXSPASubject(tokens.getSamResult().getAuthnAssertionOpensaml()), 
    
      SAML2Utils.getSubjectValue(tokens.getSamResult().getAuthnAssertionOpensaml().getSubject()), 
      SAML2Utils.getOrganization(tokens.getSamResult().getAuthnAssertionOpensaml()), 
      SAML2Utils.getOrganizationID(tokens.getSamResult().getAuthnAssertionOpensaml()), 
      SAML2Utils.getRole(tokens.getSamResult().getAuthnAssertionOpensaml()), 
      SAML2Utils.getAuthnContextClassRef(tokens.getSamResult().getAuthnAssertionOpensaml()), spec, auditUser };
  }
  
  /**
   * Writes one fine-level line per audit field and does nothing at coarser log levels; transName
   * and patIdent come from the caller rather than from this object.
   */
  public void logAuditData(String transName, String patIdent)
    throws Exception
  {
    ArchiveLogMessage log = this.trans.log();
    if (log.shouldLogFine())
    {
      log.addFine("Direction       :" + this.transDirection);
      log.addFine("TransName       :" + transName);
      log.addFine("PatIdent        :" + patIdent);
      // A proxy exception takes priority: any exception gives TEMPORAL_FAILURE, otherwise a
      // partial error gives PARTIAL_DELIVERY, otherwise FULL_SUCCESS.
      log.addFine("Outcome         :" + (this.trans.getProxyException() == null ? this.trans.hasPartialError() ? "PARTIAL_DELIVERY" : "FULL_SUCCESS" : "TEMPORAL_FAILURE"));
      
      log.addFine("HomeISO         :" + this.homeCountryIso);
      log.addFine("HomeISORegion   :" + this.homeCountryIsoRegion);
      log.addFine("HomeNcpOID      :" + this.homeNCPOid);
      // ProxyDevice is fetched through its null-able accessor, and its result is dereferenced
      // directly here.
      log.addFine("HomeHost        :" + ProxyDevice.instanceNullAble().getProxyHost());
      log.addFine("HomeAddr        :" + ProxyDevice.instanceNullAble().getProxyAddr());
      
      log.addFine("SndISO          :" + this.sndCountryIso);
      log.addFine("SndNCPOid       :" + this.sndNCPOid);
      log.addFine("SndAddress      :" + this.trans.getSndAddress());
      log.addFine("SndHost         :" + this.trans.getSndHost());
      log.addFine("SndMsgID        :" + this.trans.getSndMsgID());
      
      log.addFine("RecevingISO     :" + this.trans.getReceivingCountry());
      log.addFine("RecevingNCPOID  :" + this.receivingNCPOid);
      log.addFine("RecevingHost    :" + this.trans.getReceivingHost());
      log.addFine("ReceivingAddr   :" + this.trans.getReceivingAddress());
      log.addFine("ReceivingMsgID  :" + this.trans.getReceivingMsgID());
      
      log.addFine("RspMsgId        :" + this.rspMsgId);
      log.addFine("TransCnt        :" + this.trans.getTransCounter());
      
      // Slots 0 to 7 follow the layout built in getValuesFromToken.
      log.addFine("HumanReq        :" + this.assertionValues[0]);
      log.addFine("UserId          :" + this.assertionValues[1]);
      log.addFine("POC             :" + this.assertionValues[2]);
      log.addFine("POCID           :" + this.assertionValues[3]);
      log.addFine("ROLE            :" + this.assertionValues[4]);
      log.addFine("AuthnContREf    :" + this.assertionValues[5]);
      
      log.addFine("SPECIALITY      :" + this.assertionValues[6]);
      log.addFine("AuditUser       :" + this.assertionValues[7]);
      log.addFine("epSOSHcFacility :" + this.epSOSHcFacility);
      
      log.addFine("triggerCert     :" + this.triggerCert);
      log.addFine("proxyCert       :" + this.proxyCert);
      log.addFine("clientCallCert  :" + this.clientCallCert);
      
      log.addFine("ErrorCode       :" + this.trans.getProxyExceptionCode());
      // Null is printed when there is no exception, so the line still appears on successful
      // transactions.
      log.addFine("ErrorTxt        :" + (this.trans.getProxyException() == null ? null : this.trans.getProxyException().getMessage()));
    }
  }
  
  public String getHomeCountryIso()
  {
    return this.homeCountryIso;
  }
  
  public String getSndCountryIso()
  {
    return this.sndCountryIso;
  }
  
  public boolean isOutGoing()
  {
    return this.isOutGoing;
  }
  
  public String getTransDirection()
  {
    return this.transDirection;
  }
  
  public String getHomeNCPOid()
  {
    return this.homeNCPOid;
  }
  
  /**
   * Slot 0 of the assertion values; like the getters below, it returns placeholder text when no
   * usable assertion was found.
   */
  public String getHumanRequestor()
  {
    return this.assertionValues[0];
  }
  
  public String getUsrId()
  {
    return this.assertionValues[1];
  }
  
  public String getPoc()
  {
    return this.assertionValues[2];
  }
  
  public String getPocId()
  {
    return this.assertionValues[3];
  }
  
  public String getRole()
  {
    return this.assertionValues[4];
  }
  
  public String getAuthnContextClassRef()
  {
    return this.assertionValues[5];
  }
  
  public String getSpeciality()
  {
    return this.assertionValues[6];
  }
  
  public String getAuditUser()
  {
    return this.assertionValues[7];
  }
  
  public boolean isAuditIncomingOnOutGoing()
  {
    return this.auditIncomingOnOutGoing;
  }
  
  public boolean isAuditOutGoingOnIncoming()
  {
    return this.auditOutGoingOnIncoming;
  }
  
  public ProxyTransaction getTrans()
  {
    return this.trans;
  }
  
  public String getSndNCPOid()
  {
    return this.sndNCPOid;
  }
  
  public String getRspMsgId()
  {
    return this.rspMsgId;
  }
  
  public String getReceivingNCPOid()
  {
    return this.receivingNCPOid;
  }
  
  public String getHomeHCID()
  {
    return this.homeHCID;
  }
  
  public String getSndHCID()
  {
    return this.sndHCID;
  }
  
  /**
   * Returns {request header, response header}; a slot stays null when that message is absent. With
   * file saving on, each slot holds whatever saveSoapHeaderToFile returns for that message;
   * otherwise it holds the header element serialized and Base64-encoded.
   */
  private String[] extractHeaderForAudit()
    throws Exception
  {
    String[] headerArr = new String[2];
    if (this.saveSecurityHeaderToFile)
    {
      if (this.trans.getRqMessage() != null) {
        headerArr[0] = ProxyUtil.saveSoapHeaderToFile(this.trans.getRqMessage(), this.trans, this.trans.getAction().getRqAction(), "SoapHeaderRq", this.logHeaderDir);
      }
      if (this.trans.getRspMessage() != null) {
        headerArr[1] = ProxyUtil.saveSoapHeaderToFile(this.trans.getRspMessage(), this.trans, this.trans.getAction().getRspAction(), "SoapHeaderRsp", this.logHeaderDir);
      }
    }
    else
    {
      if (this.trans.getRqMessage() != null) {
        headerArr[0] = Base64Util.encodeB64(ProxyUtil.elemToString(this.trans.getRqMessage().getSOAPHeader()));
      }
      if (this.trans.getRspMessage() != null) {
        headerArr[1] = Base64Util.encodeB64(ProxyUtil.elemToString(this.trans.getRspMessage().getSOAPHeader()));
      }
    }
    return headerArr;
  }
  
  /**
   * Decides from the first document in the request whether its event codes contain the configured
   * opt-out policy. Empty documents, missing event codes or missing config entries all throw
   * instead of returning false.
   */
  public boolean isConsentDiscard(ProxyTransaction trans)
    throws Exception
  {
    XdsQRspSubRqParser qRspParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
    XdsDocs docs = qRspParser.getDocs();
    if (docs.size() == 0) {
      throw new Exception("EXdsAuditHandler.isConsentDiscard NO XdsDocs found :" + qRspParser.toString());
    }
    ArrayList<XdsValueClassification> classificationList = (ArrayList)XdsDoc.T_EventCode.getXValue(docs.get(0)).value();
    if ((classificationList != null) && (classificationList.size() != 0))
    {
      // Both config items are checked for a non-null key, but their values are the parts used as
      // regular expressions in the loop.
      CodeItem objBPPCCodeSystemItem = (CodeItem)ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPCCodeSystem");
      if ((objBPPCCodeSystemItem == null) || (objBPPCCodeSystemItem.getKey() == null)) {
        throw new Exception("EXdsAuditHandler.isConsentDiscard There is no CodeSystem set in Cfg for Key 'BPPCCodeSystem' in SharedHandlerCfg.");
      }
      CodeItem bPPCOptOutPolicy = (CodeItem)ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPCOptOutPolicy");
      if ((bPPCOptOutPolicy == null) || (bPPCOptOutPolicy.getKey() == null)) {
        throw new Exception("EXdsAuditHandler.isConsentDiscard There is no value set in Cfg for Key 'BPPCOptOutPolicy' in SharedHandlerCfg.");
      }
      boolean policyFound = false;
      // Only classifications whose first schema matches the BPPC code system regex count as
      // policies; others are logged and skipped. The first policy code that matches the opt-out
      // regex returns true at once.
      for (int i = 0; i < classificationList.size(); i++)
      {
        ArrayList<String> schemas = classificationList.get(i).getSchemas();
        if ((schemas == null) || (schemas.size() <= 0) || (!schemas.get(0).matches(objBPPCCodeSystemItem.getValue())))
        {
          trans.log().addFine("EXdsAuditHandler.isConsentDiscard NO BPPCCodeSystem :" + ((schemas != null) && (schemas.size() > 0) ? schemas.get(0) : null) + ", code :" + 
            classificationList.get(i).getNodeRepresentation() + ", value :" + classificationList.get(i).getValue()); continue;
        }
        if (trans.log().shouldLogFine()) {
          trans.log().addFine("EXdsAuditHandler.isConsentDiscard found  policyID  :" + 
            classificationList.get(i).getNodeRepresentation() + ", value :" + classificationList.get(i).getValue() + ", for BPPC");
        }
        policyFound = true;
        if (classificationList.get(i).getNodeRepresentation().matches(bPPCOptOutPolicy.getValue())) {
          return true;
        }
      }
      // When policies were found but none matched opt-out, the result is false; when none matched
      // the code system at all, an exception is thrown.
      if (!policyFound) {
        throw new Exception("EXdsAuditHandler.isConsentDiscard There is no value set in Cfg for Key 'BPPCOptOutPolicy' in SharedHandlerCfg.");
      }
      return false;
    }
    throw new Exception("EXdsAuditHandler.isConsentDiscard NO EventCode found in Document :" + qRspParser.toString());
  }
  
  /**
   * Chooses a patient-ID source by request action, and the order of the checks decides the result:
   * an action containing both "Query" and "Retrieve" takes the Query branch. Null is returned
   * rather than thrown when nothing is found.
   */
  public String getPatID(ProxyTransaction trans)
    throws SOAPException, Exception
  {
    if (trans.getAction().getRqAction().indexOf("RegisterDocumentSet") != -1)
    {
      String patID = getPatIdFromXdsQRspOrFromSubmit(trans, trans.getRqMessage());
      if (patID == null) {
        trans.log().addWarn("EXdsAuditHandler getPatID NO patID found in submitRQ for RegisterDocumentSet, audit NULL patID");
      }
      return patID;
    }
    if (trans.getAction().getRqAction().indexOf("Query") != -1)
    {
      // Query requests are tried first, and the response is consulted only when it exists.
      String patID = getPatIdFromXdsQRq(trans);
      if (patID == null)
      {
        trans.log().addWarn("EXdsAuditHandler getPatID NO patID found in queryRq, try to find in queryRsp");
        
        patID = (trans.getRspMessage() != null ? getPatIdFromXdsQRspOrFromSubmit(trans, trans.getRspMessage()) : null);
        if (patID == null) {
          trans.log().addWarn("EXdsAuditHandler getPatID NO patID found in queryRSP, audit NULL patID");
        }
      }
      return patID;
    }
    if (trans.getAction().getRqAction().indexOf("Retrieve") != -1)
    {
      String patID = null;
      String[] stra = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), true);
      // The metadata cache is consulted only when the retrieve request names exactly one unique
      // ID; several IDs skip straight to parsing the response document.
      if ((stra != null) && (stra.length == 1))
      {
        TransactionCacheElement<ProxyCachDto> cacheElem = (TransactionCacheElement<ProxyCachDto>)TransactionCache.getCacheElem(trans, "RetrieveCachMetadata", stra[0]);
        if (cacheElem != null)
        {
          // In RetrieveCachMetadata entries index value 1 is read as the patient ID, while
          // getClassCode reads index value 3 from the same entry.
          patID = cacheElem.getElem().getIndexValue1();
          trans.log().addInfo("EXdsAuditHandler getPatID, found in TransactionCache :" + patID);
        }
      }
      if (patID == null)
      {
        trans.log().addWarn("EXdsAuditHandler getPatID NOT found in TransactionCache, try to find in retrieveRsp");
        patID = getDataFromRetrieveRsp(trans, true);
        if (patID == null) {
          trans.log().addWarn("EXdsAuditHandler getPatID NO patID found in cda doc, audit NULL patID");
        }
      }
      return patID;
    }
    trans.log().addWarn("EXdsAuditHandler unknown SoapAction :" + trans.getAction().getRqAction() + ", audit NULL patID");
    return null;
  }
  
  /**
   * Retrieve actions return the unique IDs from the request, or "0" when none can be read; other
   * actions return "0" without a response, or else the IDs of every document in the parsed
   * response.
   */
  public String getUUIDs(ProxyTransaction trans, boolean isOutgoing)
    throws SOAPException, Exception
  {
    if (trans.getAction().getRqAction().indexOf("Retrieve") != -1)
    {
      String[] stra = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), false);
      String ss = "0";
      if (stra != null) {
        ss = ProxyUtil.stringArrToString(stra);
      } else {
        trans.log().addFine("EXdsAuditHandler getUUIDs XdsUtil.getUniqueIdsFromRetrieveRq == NULL, return :" + ss);
      }
      trans.log().addFine("EXdsAuditHandler getUUIDs uniqueIDs from retrieveRq :" + ss);
      return ss;
    }
    if (trans.getRspMessage() == null)
    {
      trans.log().addWarn("EXdsAuditHandler getUUIDs RspMsg == NULL, return 0");
      return "0";
    }
    XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
    
    XdsDocs docs = parser.getDocs();
    String docUUIds = "";
    // Document IDs are appended with no separator, so ids "a" and "b" produce "ab"; no documents
    // produce an empty string rather than "0".
    for (int i = 0; i < docs.size(); i++) {
      docUUIds = docUUIds + docs.get(i).getId();
    }
    trans.log().addWarn("EXdsAuditHandler getUUIDs return :" + docUUIds);
    return docUUIds;
  }
  
  /**
   * Follows the same action dispatch and fallback order as getPatID, reading class codes from the
   * submit request, the query request or response, or the retrieve cache and document.
   */
  public String getClassCode(ProxyTransaction trans)
    throws SOAPException, Exception
  {
    if (trans.getAction().getRqAction().indexOf("RegisterDocumentSet") != -1)
    {
      String classCode = getClassCodeFromXdsQRspOrFromSubmit(trans, trans.getRqMessage());
      if (classCode == null) {
        trans.log().addWarn("EXdsAuditHandler getClassCode NO code found in submitRQ for RegisterDocumentSet, audit NULL classCode");
      }
      return classCode;
    }
    if (trans.getAction().getRqAction().indexOf("Query") != -1)
    {
      String classCode = getClassCodeFromXdsQRq(trans);
      if (classCode == null)
      {
        trans.log().addWarn("EXdsAuditHandler getClassCode NO code found in queryRq, try to find in queryRsp");
        
        // A response-side class code is the node representation of the first document's class code
        // only, not a list.
        classCode = (trans.getRspMessage() != null ? getClassCodeFromXdsQRspOrFromSubmit(trans, trans.getRspMessage()) : null);
        if (classCode == null) {
          trans.log().addWarn("EXdsAuditHandler getClassCode NO code found in queryRSP, audit NULL classCode");
        }
      }
      return classCode;
    }
    if (trans.getAction().getRqAction().indexOf("Retrieve") != -1)
    {
      String classCode = null;
      String[] stra = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), true);
      if ((stra != null) && (stra.length == 1))
      {
        TransactionCacheElement<ProxyCachDto> cacheElem = (TransactionCacheElement<ProxyCachDto>)TransactionCache.getCacheElem(trans, "RetrieveCachMetadata", stra[0]);
        if (cacheElem != null)
        {
          // Index value 3 of the cached retrieve metadata serves as the class code.
          classCode = cacheElem.getElem().getIndexValue3();
          trans.log().addInfo("EXdsAuditHandler getClassCode, found in TransactionCache :" + classCode);
        }
      }
      if (classCode == null)
      {
        trans.log().addWarn("EXdsAuditHandler getClassCode NOT found in TransactionCache, try to find in retrieveRsp");
        classCode = getDataFromRetrieveRsp(trans, false);
        if (classCode == null) {
          trans.log().addWarn("EXdsAuditHandler getClassCode NO code found in cda, audit NULL classCode");
        }
      }
      return classCode;
    }
    trans.log().addWarn("EXdsAuditHandler unknown SoapAction :" + trans.getAction().getRqAction() + ", audit NULL patID");
    return null;
  }
  
  /**
   * Shared by submit requests and query responses, since both are parsed by the same parser type;
   * only the first document's patient ID is used.
   */
  public String getPatIdFromXdsQRspOrFromSubmit(ProxyTransaction trans, SOAPMessage soap)
    throws SOAPException, Exception
  {
    // The parser comes from TransactionCache, so a body already parsed earlier in the transaction
    // is not parsed again.
    XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(soap.getSOAPBody(), trans);
    
    XdsDocs docs = parser.getDocs();
    if (docs.size() > 0) {
      return XdsDoc.T_PatId.getXValue(docs.get(0)).value();
    }
    trans.log().addWarn("EXdsAuditHandler getPatIdFromXdsQRspOrFromSubmit NO patID found");
    return null;
  }
  
  /**
   * Returns the node representation of the first document's class code, or null when the message
   * holds no documents.
   */
  public String getClassCodeFromXdsQRspOrFromSubmit(ProxyTransaction trans, SOAPMessage soap)
    throws SOAPException, Exception
  {
    XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(soap.getSOAPBody(), trans);
    
    XdsDocs docs = parser.getDocs();
    if (docs.size() > 0) {
      return XdsDoc.T_ClassCode.getXValue(docs.get(0)).getNodeRepresentation();
    }
    trans.log().addWarn("EXdsAuditHandler getClassCodeFromXdsQRspOrFromSubmit NO classCode found");
    return null;
  }
  
  /**
   * Delegates to XdsUtil on the request body; the result may be null and the caller then tries the
   * response.
   */
  public String getPatIdFromXdsQRq(ProxyTransaction trans)
    throws SOAPException, Exception
  {
    String patID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), trans.log());
    if (patID == null) {
      trans.log().addWarn("EXdsAuditHandler getPatIdFromXdsQRq NO classCode found");
    }
    return patID;
  }
  
  /**
   * Parses the message returned by getSoapForTransactionPointer rather than getRqMessage, and
   * returns null when no stored query is present.
   */
  public String getClassCodeFromXdsQRq(ProxyTransaction trans)
    throws SOAPException, Exception
  {
    XdsQRqParser parser = TransactionCache.getXdsMParserQRq(trans.getSoapForTransactionPointer().getSOAPBody(), 
      trans);
    if ((parser.getXdsQRq() == null) || (parser.getXdsQRq().getqRq() == null)) {
      return null;
    }
    // only the FindDocuments stored query carries class codes
    if (!parser.getXdsQRq().getqRq().getId().equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"))
    {
      trans.log().addWarn("EXdsAuditHandler getClassCodeFromXdsQRq NO FindDocuments -> NO classCode found");
      return null;
    }
    // A stored query with any other id has already returned null, so class codes are read only
    // from this query type.
    XdsValueClassificationList value = XdsQFindDocs.T_ClassCode.getXValue(parser
      .getXdsQRq().getqRq());
    ArrayList<XdsValueClassification> classCodes = (ArrayList)value.value();
    if ((classCodes != null) && (classCodes.size() != 0))
    {
      String cc = "";
      // Codes are joined with commas in list order; for example A, B and C give "A,B,C".
      for (int i = 0; i < classCodes.size(); i++) {
        if (i == 0) {
          cc = classCodes.get(i).getNodeRepresentation();
        } else {
          cc = cc + "," + classCodes.get(i).getNodeRepresentation();
        }
      }
      return cc;
    }
    trans.log().addWarn("EXdsAuditHandler getClassCodeFromXdsQRq NO classCode found");
    return null;
  }
  
  /**
   * Reads the first attachment of the response as XML and returns either the patient ID or the
   * class code attribute "code", depending on the flag. Any further attachments are ignored.
   */
  public String getDataFromRetrieveRsp(ProxyTransaction trans, boolean patID)
    throws Exception
  {
    String data;
    if (trans.getRspMessage() == null)
    {
      trans.log().addError("EXdsAuditHandler.getDataFromRetrieveRsp getRspMessage() == null, return null");
      return null;
    }
    SOAPMessage soap = trans.getRspMessage();
    Iterator it = soap.getAttachments();
    if (it.hasNext())
    {
      AttachmentPart part = (AttachmentPart)it.next();
      // Integer division truncates, so a 1500-byte part is logged as 1 kb and anything under 1024
      // bytes as 0 kb.
      int kb = part.getSize() / 1024;
      if (trans.log().shouldLogFine()) {
        trans.log().addFine("EXdsAuditHandler getPatIdFromRetrieveRsp, found Attachment : contType :" + part.getContentType() + ", contID :" + part.getContentId() + ", size :" + kb + ".kb");
      }
      // Parsed documents are cached under FilterXmlCache by content ID, so patient-ID and
      // class-code lookups in one transaction parse the attachment only once.
      TransactionCacheElement<Document> elem = (TransactionCacheElement<Document>)TransactionCache.getCacheElem(trans, "FilterXmlCache", part.getContentId());
      
      Document doc = null;
      if (elem == null) {
        try
        {
          // A parse failure is logged and returns null without caching anything, so the next call
          // tries to parse again.
          doc = new XmlReader().read(part.getDataHandler().getInputStream());
          TransactionCache.addCacheElem(trans, "FilterXmlCache", part.getContentId(), new TransactionCacheElement(doc));
        }
        catch (Exception e)
        {
          trans.log().addError("Error parsing xml :" + e.getMessage(), e);
          return null;
        }
      } else {
        doc = elem.getElem();
      }
      if (patID) {
        data = XdsMetadata.getPatientId(doc);
      } else {
        data = XdsMetadata.getClassCodeFromAttribute(doc, "code");
      }
      return data;
    }
    // Reached only when the response has no attachments at all.
    trans.log().addWarn("EXdsAuditHandler NO data found in retrieved CDA");
    return null;
  }
}
