/*
 * Serves RFD form retrieval over SOAP 1.2, plus a companion plain HTTP GET. A RetrieveForm request
 * is parsed and its form ID is checked against the service configuration. Its prepop and context
 * payloads are stored as cache entries, and a form URL is built from the configured endpoint, with
 * the entry IDs folded into callback URLs that point back at this service. The response carries
 * either that bare URL or a configured template file with the URL substituted in, and an audit
 * record may be sent. A later HTTP GET with prepopURL or contextURL returns the stored payload
 * once and then deletes it.
 */
package com.lanbelor.proxy.server.rfd;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.forms.FormManagerAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.ehr.base.plugin.forms.converter.XmlConverter;
import com.lanbelor.ehr.base.plugin.forms.data.RetrieveFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.RetrieveFormRsp;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cache.FormManagerCacheDto;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.server.SProxyBaseSoapServer;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.pix.PixPatientDto;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registered under the name FormManagerProxy; the SOAP response is built locally by the
 * beforeDispatch callback that beforeHandlerExecution installs.
 */
public class SFormManagerService extends SProxyBaseSoapServer {
    
    // === Constants ===================================================================================================
	public static final String serviceName = "FormManagerProxy";
    /**
     * Resolved once when the class loads, with true as the last argument. All instances share it,
     * and it holds the template file that is read when an encoded response is requested.
     */
    public static final File   FormManagerDirectory             = ProxyCodeMapper.instance().getPropDir("formmanager","formmanager",true);
    
 

    // === Constructor =================================================================================================
    public SFormManagerService() {
      // Binds the service name, WSDL and target namespace in the base server; the maps filled
      // below are inherited fields.
      super(serviceName,"RFDFormManager.wsdl", "urn:ihe:iti:rfd:2007");
      
      // SOAP12 binding and path
      mapPortContextPath.put("RFDSupplier_Port_Soap12", "/EldaZo/FormManager");
      
      // map actions
      mapRequestResponseActions.put("urn:ihe:iti:2007:RetrieveForm"        ,"urn:ihe:iti:2007:RetrieveFormResponse");
      // Each request action is paired with the action its reply carries.
      mapRequestResponseActions.put("urn:ihe:iti:2007:RetrieveClarification"    ,"urn:ihe:iti:2007:RetrieveClarificationResponse");
      
      // HTTP() 
      wsdlHttpExcludeParams = new String[] {
          "formID", "instanceID", "archiveURL", "prepopURL", "contextURL",
          "prepopURL", "contextURL"
      };
      
      // create working directory
      try {
        // A failure here is only printed, so the service still starts; a missing directory then
        // shows up later, when the template lookup in retrieveForm fails.
        if (!FormManagerDirectory.exists()) FormManagerDirectory.mkdirs();
      } catch (Exception e) {
        e.printStackTrace();
      }
      
    }

    // === HTTP() Request ==============================================================================================
    protected void httpRequest(
       HttpServletRequest  httpRequest,
       HttpServletResponse httpResponse)
    throws IOException {
      
      // Check params for prepopURL or contextURL
      String ID = httpRequest.getParameter("prepopURL");
      // prepopURL wins when both are present; each URL built by addURLParameter carries only one
      // of them, so either one names a single cache entry.
      if (ID==null) ID = httpRequest.getParameter("contextURL");
      // Thrown before the try block, so no status is set here and no log is written for this case.
      if (ID==null) throw new IOException("Illegal http request with missing params");

      // Load DTO
      ArchiveLogMessage log = createLog("executeHttp - load :"+ID);
      try {
        // A null result means no entry exists under this ID, for example one that was already
        // served and deleted.
        FormManagerCacheDto dto = FormManagerCacheDto.getFormManagerDto(ID,log);
        if (dto==null) throw new Exception("FormManagerCacheDto with ID '"+ID+"' NOT found");
        httpResponse.setStatus(200);
        // Writes the stored buffer as it is, without setting a content type.
        httpResponse.getOutputStream().write(dto.getDataBuffer().getBytes());
        httpResponse.getOutputStream().close();
        // Deleted only after the body is written, so each cache entry can be fetched once; a
        // second GET with the same ID reaches the not-found path and gets status 500.
        dto.delete(log); 
      } catch (Exception e) {
        // Every failure, including not-found, ends in status 500; the exception is logged, not
        // rethrown.
        httpResponse.setStatus(500);
        log.addError("Error loading DTO :"+e.getMessage(), e);
      } finally {
        // Flushed in finally, so both success and failure are recorded.
        log.log();
      }
    }
    
    // === SOAP Request ================================================================================================
    protected javax.xml.soap.SOAPMessage soap12Request(
       javax.xml.soap.SOAPMessage requestMessage, 
       javax.servlet.http.HttpServletRequest httpRequest,
       String requestAction)
    throws java.io.IOException {
      
      // All SOAP 1.2 requests go to the inherited handleMessage with their action unchanged.
      return handleMessage(requestMessage, httpRequest, requestAction);
    }    
    
    // === Dispatch Handler ============================================================================================
    public void beforeHandlerExecution(ProxyTransaction proxyTrans)  {
      // The response is created locally before dispatching
      proxyTrans.addDispatchCallBack(new ProxyDispatchCallBack() {
        public String getName() {
          return "SFormManagerService";
        }
        public boolean callAfterDispatchOnError() {
          return false;
        }
        // Builds the complete response before dispatch and stores it on the transaction; any
        // exception from retrieveForm is rethrown unchanged.
        public boolean beforeDispatch(ProxyTransaction proxyTrans) throws Exception {
          try {
            proxyTrans.setRspMessage(retrieveForm(proxyTrans));
            return true;
          } catch (Exception e) {
            throw e;
          }
        }
        public void afterDispatch(ProxyTransaction proxyTrans) throws Exception {
        }
      });
    }

    // === Handle Specific Error (Exceptions during Forwarding/Transformation)? ========================================
    protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
      // Any call ends in an exception, so no fallback SOAPMessage is ever produced here.
      throw new Exception("handleSpecificError NOT implemented for SFormsManager");
    }
    
    // === Translate actions to readable names for logging =============================================================
    protected String getReadableRqAction(String fullRequestAction, javax.xml.soap.SOAPMessage requestMessage) {
      // Maps the two known actions to short names for log lines; any other action is logged
      // exactly as received.
      if ("urn:ihe:iti:2007:RetrieveForm".equals(fullRequestAction         )) return "RetrieveForm"; else
      if ("urn:ihe:iti:2007:RetrieveClarification".equals(fullRequestAction     )) return  "RetrieveClarification";  else
      return fullRequestAction;
    }
  
    
    // === Retrieve Form ===============================================================================================
    private SOAPMessage retrieveForm(ProxyTransaction objProxyTransaction) throws Exception {
    	
      final String cnstMethod = "FormManager.retrieveForm: "; 	
      ArchiveLogMessage log = objProxyTransaction.log();
      
      // Extract the RetrieveFormRq from the SOAPMessage
      SOAPMessage objSoapRq = objProxyTransaction.getRqMessage();
      // Each stage gets its own timer in the transaction log, started here and stopped right after
      // the step.
      TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormManager.ReadSoapMsg");
      // Reads the form ID, instance ID, archive URL, prepop data, context and encoding flag from
      // the SOAP body.
      RetrieveFormRq objRetrieveFormRq = new XmlConverter().createRetrieveFormRq(objSoapRq.getSOAPBody());
      objTrans.stopTimer();
      log.info(cnstMethod+"RetrieveFormRq="+objRetrieveFormRq);

      // Check if the form is known
      RetrieveFormRsp objRetrieveFormRsp = null;
      String strFormID = objRetrieveFormRq.getFormID();
      
      CodeMap objServiceCfg = objProxyTransaction.getService().getServiceCfg();
      // The form ID itself is the configuration key. A form counts as known only if its entry is
      // true, and an absent entry defaults to false.
      boolean bolFormKnown = objServiceCfg.getCIValueBool(strFormID, false);
      if (!bolFormKnown) {
        objRetrieveFormRsp = new RetrieveFormRsp();
        // An unknown form gets a response carrying only code 400: no cache entries, no URL and no
        // audit.
        objRetrieveFormRsp.setResponseCode("400");
        log.info("FormManager.retrieveForm: FormID '"+strFormID+"' is unknown.");
        
      } else {

        // == Form is known ==
        // Store the Prepop and Context Data
        objTrans = log.addOrCreateTransactionTimer("FormManager.storePrepop&Context");
        // Both payloads are stored before the URL is built, because their generated IDs become
        // query values; a null DTO simply leaves that parameter out.
        FormManagerCacheDto dtoPrepop = FormManagerCacheDto.storeDto(FormManagerCacheDto.FormManagerCacheDataTypes.Prepop,objRetrieveFormRq.getPrepopData(),log);
        FormManagerCacheDto dtoContext = FormManagerCacheDto.storeDto(FormManagerCacheDto.FormManagerCacheDataTypes.Context,objRetrieveFormRq.getContext(),log);
        objTrans.stopTimer();
        
        // Define the URL 
        String strURL = objProxyTransaction.getEndPoint().getEndpoint();
        log.info("FormManager.retrieveForm: URL="+strURL);
        strURL = addURLParameter(strURL,objProxyTransaction.getRqUrl(),
                                strFormID,objRetrieveFormRq.getInstanceID(),objRetrieveFormRq.getArchiverURL(), 
                                dtoPrepop!=null ? dtoPrepop.getID() : null, dtoContext!=null ? dtoContext.getID() : null);
        log.info("FormManager.retrieveForm: URL with parameter="+strURL);
        log.info("FormManager.retrieveForm: EncodedResponse="+objRetrieveFormRq.isEncodedResponse());
        
        // The encoded flag chooses between embedding the URL in a template document and returning
        // the bare URL.
        if (objRetrieveFormRq.isEncodedResponse()) {
          
          // url encoded
          
          // Read the "SpiritForms" file
          String strSpiritFormsFilename = objServiceCfg.getCIValue("SpiritFormsFile","SpiritForms.xml");
          log.info("FormManager.retrieveForm: SpiritForms Filename="+strSpiritFormsFilename);
          // The file name comes from the configuration key SpiritFormsFile, defaulting to
          // SpiritForms.xml, and is resolved inside FormManagerDirectory.
          File objSpiritFormsFile = new File(FormManagerDirectory.getPath()+File.separator+strSpiritFormsFilename);
          if (!objSpiritFormsFile.exists()) {
            // A missing or unreadable template fails the whole request; there is no fallback to
            // the bare URL.
            throw new Exception("FormManager.retrieveForm: No file '"+ objSpiritFormsFile.getPath()+"' found for further processing.");
          }
          byte[] byteSpiritFormsContent = FileSystemUtil.readFromFile(objSpiritFormsFile);
          if (byteSpiritFormsContent==null) {
            throw new Exception("FormManager.retrieveForm: No file content '"+objSpiritFormsFile.getPath()+"' found for further processing.");
          }
          
          // Fill the SpiritForms file with the URL
          final String strURLEscaped = strURL.replaceAll("&", "&amp;");   // xml requires escaped & (f.e. &amp;)
          log.info("FormManager.retrieveForm: URL escaped="+strURLEscaped);
          String strSpiritFormsContent = new String(byteSpiritFormsContent);
          // Replaces every occurrence of the literal marker [|[|URL|]|] in the template. A URL
          // such as "a?x=1&y=2" goes in as "a?x=1&amp;y=2". The template bytes are decoded with
          // the platform default charset.
          strSpiritFormsContent = strSpiritFormsContent.replaceAll("\\[\\|\\[\\|URL\\|\\]\\|\\]", strURLEscaped);
          log.info("FormManager.retrieveForm: === SpiritForms ===\n"+strSpiritFormsContent);
          
          // Create the RetrieveFormRsp Object 
          // note: the url is embedded in the file.
          String strContentType = objServiceCfg.getCIValue("ContentType","text/html");
          // Base64 encoding defaults to on and the content type to text/html; both are passed
          // along with the filled template bytes.
          boolean bolIsB46Encoded = objServiceCfg.getCIValueBool("B64Encoding",true);
          log.info("FormManager.retrieveForm: ContentType="+strContentType+", IsB46Encoded="+bolIsB46Encoded);
          objRetrieveFormRsp = new RetrieveFormRsp(strSpiritFormsContent.getBytes(),strContentType,bolIsB46Encoded);
          
        } else {
          
          // url naked
          
          // Create the RetrieveFormRsp Object
          objRetrieveFormRsp = new  RetrieveFormRsp(strURL);
          
        }
        
        // Check if audit is enabled
        boolean bolWriteAudit = objServiceCfg.getCIValueBool("writeAudit",false);
        log.addInfo("FormManager.retrieveForm: WriteAudit="+bolWriteAudit);
        // An audit is written only for known forms, and only when writeAudit is true; an exception
        // here fails the request even though the form response was already built.
        if (bolWriteAudit) createAudit(objProxyTransaction,objServiceCfg, objRetrieveFormRq.getPrepopData());

      }
      
      // Create the soap response
      objTrans = log.addOrCreateTransactionTimer("FormManager.CreateSoapRsp");
      // The reply is addressed to the sender's address, with the response action and the sender's
      // message ID; the same path serves both known and unknown forms.
      SoapParameter objSoapParameter = new SoapParameter(new SoapEndpoint(objProxyTransaction.getSndAddress(),"SOAP 1.2 Protocol"),
          objProxyTransaction.getAction().getRspAction(), null, objProxyTransaction.getSndMsgID(), null, null);
      // The RetrieveFormRsp, whether it holds code 400, a template or a URL, is converted to XML
      // and wrapped in a SOAP envelope.
      SOAPMessage objSoapRsp = new SoapMessageCreator().createSoap(objSoapParameter,new XmlConverter().createRetrieveFormRsp(objRetrieveFormRsp));
      objTrans.stopTimer();
      
      return objSoapRsp;

    }
    
    // === Create Audit ================================================================================================
    private void createAudit(ProxyTransaction objProxyTransaction, CodeMap objServiceCfg, byte[] bytePrepopData) throws Exception {
      ArchiveLogMessage log = objProxyTransaction.log();
      
      // PatientID and PrepopID
      String strPatientId = null;
      String strPrepopID = null;
      // Without prepop data, or when that data is not a CDA document, the audit is sent with null
      // patient and prepop IDs.
      if (bytePrepopData!=null) {
        TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.convertPrepopBytes");
        Document xmlDocument = XmlCreator.createDocument(bytePrepopData);
        objTrans.stopTimer();
        if ((xmlDocument!=null) && ClinicalDocument.isCda(xmlDocument)==true) {
          objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.extractPatient");
          // Extracts the record target from the CDA root element, and the patient ID is then taken
          // from that record target.
          PixPatientDto objPatient = XdsUtil.extractRecordTargetFromCda(
              xmlDocument.getDocumentElement(), true, log);
          strPatientId = XdsUtil.getSourceRecordTargetId(objPatient);
          log.addInfo("createAudit: PatientID="+strPatientId);
          objTrans.stopTimer();
          
          // extract the prepopID
          objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.extractDocumentUniqueID");
          // The CDA document's unique ID identifies the prepop data in the audit.
          strPrepopID = XdsMetadata.getUniqueId(xmlDocument.getDocumentElement());
          log.addInfo("createAudit: PrepopID="+strPrepopID);
          objTrans.stopTimer();
        }
      }
      
      // Source 
      //  URL: url of the request
      //  InetAddress: ip of the server
      String strFormManagerURL = objProxyTransaction.getRqUrl();
      // The source participant uses this host's IP address, which is looked up again on every
      // audit.
      String strHostAddress = InetAddress.getLocalHost().getHostAddress();
      // Destination 
      //  URL: url of the replyTo
      //  InetAddress: ip of the original sender
      String strDestinationURL = objProxyTransaction.getReplyTo();
      // The current thread ID is recorded on the destination participant.
      String strThreadID = Long.toString(Thread.currentThread().getId());
      String DestinationHostName = objProxyTransaction.getSndHost();
      log.addInfo("createAudit: \n::Source:: URL="+strFormManagerURL+", HostAddress="+strHostAddress+"\n"+
          ":: Destination:: URL="+strDestinationURL+", HostName="+DestinationHostName+", ThreadID="+strThreadID);
      
      // extract additional information
      String strAuditSourceID = objServiceCfg.getCIValue("AuditSourceID","Spirit Form Manager");
      // These three values come from the service configuration, with fixed defaults, and fill the
      // audit source fields.
      String strAuditSourceType = objServiceCfg.getCIValue("AuditSourceType","1.3.6.1.4.1.21367.13.50.300140");
      String strSourceIDCode = objServiceCfg.getCIValue("SourceIDCode","SFormManager");
      log.addInfo("craeteAudit: AuditSourceID="+strAuditSourceID+
                    ", AuditSourceType="+strAuditSourceType+
                    ", SourceIDCode="+strSourceIDCode);
      
      // The source is this service (request URL and local IP); the destination is the requester
      // (replyTo URL, thread ID and sender host).
      ActiveParticipant objSource = new ActiveParticipant(strFormManagerURL,null,null,strHostAddress,"2");
      ActiveParticipant objDestination = new ActiveParticipant(strDestinationURL,null,strThreadID, DestinationHostName,"1");
      
      // Build the audit and log
      TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.buildAudit");
        // The outcome is always NOMINAL_SUCCESS, because this method runs only after a form
        // response has been built.
        FormManagerAudit audit = new FormManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,objDestination,objSource)
          .setAuditSourceID(strAuditSourceID)
          .setAuditSourceType(strAuditSourceType)
          .setPatient(strPatientId)
          .setSourceIdCode(strSourceIDCode)
          .setPrepopID(strPrepopID)
          .build();
      objTrans.stopTimer();
      
      objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.convertdAudit");
        Element elemAudit = audit.getXML();
        // The audit element is wrapped in its own Document before it is sent.
        Document xmlAudit = XmlCreator.convertDocument(elemAudit);
      objTrans.stopTimer();
      objTrans = log.addOrCreateTransactionTimer("FormManager.createAudit.senddAudit");
        AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance();
        // Sent through the shared audit trail using the global repository configuration.
        AuditTrail.getInstance().send(xmlAudit, conf);
      objTrans.stopTimer();
    }
    
    /**
     * Appends query parameters to the endpoint URL and returns null when the endpoint is null or
     * empty.
     */
    private String addURLParameter(String strURL, String requestedURL, String strFormID, String strInstanceID, String strArchiverURL, String prePopID, String contextID) throws Exception {
      if (strURL==null || strURL.equals("")) return null;
      
      // evaluate seperator 
      String strSeparator = "?";
      if (strURL.indexOf('?')>-1) strSeparator = "&";
      
      // add formid
      strURL += strSeparator;
      strURL += "formID";
      strURL += "=";
      // formID is always added, so every later parameter uses & as its separator. Form encoding
      // applies here, so "A B" becomes "A+B".
      strURL += URLEncoder.encode(strFormID);
      
      // add instanceid
      strSeparator = "&";
      // A null or empty instance ID or archive URL is left out.
      if (strInstanceID!=null && !strInstanceID.equals("")) {
        strURL += strSeparator;
        strURL += "instanceID";
        strURL += "=";
        strURL += URLEncoder.encode(strInstanceID);
      }
      
      // add archiverurl
      if (strArchiverURL!=null && !strArchiverURL.equals("")) {
        strURL += strSeparator;
        strURL += "archiveURL";
        strURL += "=";
        strURL += URLEncoder.encode(strArchiverURL);
      }
      
      // add prepopurl
      if (prePopID!=null) {
        strURL += strSeparator;
        strURL += "prepopURL";
        strURL += "=";
        // The value is itself a URL back to this service, whose single prepopURL parameter is the
        // cache ID; the whole URL is encoded so that its ? and = survive as part of one parameter
        // value.
        strURL += URLEncoder.encode(requestedURL+"?"+"prepopURL"+"="+prePopID);
      }
      
      // add contexturl
      if (contextID!=null) {
        strURL += strSeparator;
        strURL += "contextURL";
        strURL += "=";
        // Works the same way for the context: fetching this URL reaches httpRequest, which falls
        // back to contextURL when prepopURL is absent.
        strURL += URLEncoder.encode(requestedURL+"?"+"contextURL"+"="+contextID);
      }
      
      // Returns the endpoint with formID and whichever optional parameters were present.
      return strURL;
    }
    
}
