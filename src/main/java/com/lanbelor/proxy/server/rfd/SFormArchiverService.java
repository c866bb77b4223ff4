/*
 * Provides a form archiver SOAP 1.2 endpoint that stores each submitted ArchiveForm document as a
 * file and builds the answer itself. beforeHandlerExecution adds a dispatch callback to the
 * transaction it is given; the callback's beforeDispatch runs archiveForm and puts the resulting
 * SOAP message on the transaction as its response. archiveForm parses the request body, writes the
 * document under a UUID file name in the shared archive directory, and builds the response. When
 * the service configuration enables writeAudit, it then calls createAudit, which builds and sends
 * an audit record with the patient and form taken from a CDA document.
 */
package com.lanbelor.proxy.server.rfd;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.forms.FormArchiverAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.ehr.base.plugin.forms.converter.XmlConverter;
import com.lanbelor.ehr.base.plugin.forms.data.ArchiveFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.ArchiveFormRsp;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.server.SProxyBaseSoapServer;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.pix.PixPatientDto;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SFormArchiverService extends SProxyBaseSoapServer 
{
	public final static String serviceName = "FormArchiverProxy";
	/**
	 * Resolved once when the class is initialized and shared by all instances; the constructor
	 * creates the directory if it does not exist yet.
	 */
	public static final File FormArchiverDirectory = ProxyCodeMapper.instance().getPropDir("formarchiver", "formarchiver", true);
	public SFormArchiverService( )
	{
		super(serviceName, "RFDFormArchiver.wsdl", "urn:ihe:iti:rfd:2007");
		
		this.mapPortContextPath.put("RFDSupplier_Port_Soap12", "/EldaZo/FormArchiver");
		
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:ArchiveForm", "urn:ihe:iti:2007:ArchiveFormResponse");
		
		// A failure to create the directory only prints a stack trace; the service is still
		// constructed.
		try
		{
			if ( !FormArchiverDirectory.exists())
				FormArchiverDirectory.mkdirs();
		}
		catch  (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected SOAPMessage soap12Request(SOAPMessage objSoapRq, HttpServletRequest objHttpRequest, String strRqAction) throws IOException 
	{
		return this.handleMessage(objSoapRq, objHttpRequest, strRqAction);
	}

	
	@Override
	public void beforeHandlerExecution(ProxyTransaction objTransaction)
	{
		objTransaction.addDispatchCallBack(new ProxyDispatchCallBack()
		{
			@Override
			public String getName()
			{
				return serviceName;
			}

			@Override
			public boolean callAfterDispatchOnError()
			{
				return false;
			}

			@Override
			public boolean beforeDispatch(ProxyTransaction objProxyTransaction) throws Exception
			{
				// the form is archived locally and the response is built here
				objProxyTransaction.setRspMessage( archiveForm(objProxyTransaction));
				
				return true;
			}

			@Override
			public void afterDispatch(ProxyTransaction objProxyTransaction) throws Exception
			{
			}
		});
	}


	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String strRqAction, Exception e, SOAPMessage requestMessage, String requestUrl, String replyAddress, ProxyTransaction trans) throws Exception 
	{
		// No service-specific error reply exists: the exception thrown here replaces the original
		// failure and reaches whatever called this method.
		throw new Exception ("handleSpecificError NOT implemented for SFormsArchiver");
	}

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage reMquestMessage) 
	{
		// Only the exact ArchiveForm action gets a short name; any other action, including a 2007
		// one, is returned in full.
		if ("urn:ihe:iti:2007:ArchiveForm".equals(fullRequestAction)) 
			return "ArchiveForm";
		else 
			return fullRequestAction;
	}
	

	private SOAPMessage archiveForm(final ProxyTransaction objProxyTransaction) throws Exception
	{
		final String cnstMethod = "FormArchiver.archiveForm: ";
		ArchiveLogMessage log = objProxyTransaction.log ();
		final SOAPMessage objSoapRq = objProxyTransaction.getRqMessage();
		SOAPMessage objSoapRsp = null;
		// Each phase gets its own transaction timer on the transaction's log, so the time spent
		// parsing, writing the file and building the response is recorded separately.
		TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormArchiver.ReadSoapMsg");
		{
			final ArchiveFormRq objArchiveFormRq = new XmlConverter().createArchiveFormRq(objSoapRq.getSOAPBody());
			objTrans.stopTimer();
			

			if (log.shouldLog(Level.FINEST)) 
				log.addFinest(cnstMethod + "XML Document: \n" + objArchiveFormRq.getDocument().toString());

			// A new UUID is generated per request, so each archived form gets its own file rather
			// than a fixed name.
			String strFilename = UUIDFactory.getInstance().newUUID().toString() + ".xml";
			log.info(cnstMethod + "Archive document, path=" + FormArchiverDirectory.getPath() + ", filename=" + strFilename);
			objTrans = log.addOrCreateTransactionTimer("FormArchiver.ArchiveDocument");
			// The document bytes are written before the response is built, so the form is already
			// on disk if a later step fails.
			FileSystemUtil.writeBytesToFile(FormArchiverDirectory.getPath(), strFilename, objArchiveFormRq.getDocument());
			objTrans.stopTimer();
			objTrans = log.addOrCreateTransactionTimer("FormArchiver.CreateSoapRsp");
			// The response is addressed to the sender's address as a SOAP 1.2 message, carries the
			// response action mapped for the request action, and takes the sender's message ID.
			SoapParameter objSoapParameter = new SoapParameter(
				new SoapEndpoint(
					objProxyTransaction.getSndAddress(), 
					"SOAP 1.2 Protocol"
				),
				objProxyTransaction.getAction().getRspAction(), 
				null,
				objProxyTransaction.getSndMsgID(), 
				null, 
				null
			);
		
			// The response body always reports the status "200" once the file has been written.
			objSoapRsp = new SoapMessageCreator().createSoap(objSoapParameter, new XmlConverter().createArchiveFormRsp(new ArchiveFormRsp("200")));
			objTrans.stopTimer();
	
			CodeMap objServiceCfg = objProxyTransaction.getService().getServiceCfg();
			// Auditing is off unless the service configuration sets writeAudit. An exception
			// thrown by createAudit leaves archiveForm without a return value, so no response is
			// set even though the form was already stored.
			boolean bolWriteAudit = objServiceCfg.getCIValueBool("writeAudit", false);
			log.addInfo("FormArchiver.submitForm: WriteAudit=" + bolWriteAudit);
			if (bolWriteAudit) 
				createAudit(objProxyTransaction, objServiceCfg, objArchiveFormRq.getDocument());
			

		}
		return objSoapRsp;
	}

	private void createAudit(ProxyTransaction objProxyTransaction, CodeMap objServiceCfg, byte[] byteDocument) throws Exception
	{
		ArchiveLogMessage log = objProxyTransaction.log ();
		String strPatientId = null;
		String strFormID = null;

		// Patient and form IDs are only extracted from a document that parses and is recognised as
		// CDA. For a null or non-CDA document both stay null, and the audit is still built and
		// sent without them.
		if (byteDocument != null) 
		{
			TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.convertDocumentBytes");
			Document xmlDocument = XmlCreator.createDocument(byteDocument);
			objTrans.stopTimer();
			if (xmlDocument != null && ClinicalDocument.isCda(xmlDocument)) 
			{
				objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.extractPatient");
				PixPatientDto objPatient = XdsUtil.extractRecordTargetFromCda(xmlDocument.getDocumentElement(), true, log);
				strPatientId = XdsUtil.getSourceRecordTargetId(objPatient);
				log.addInfo("createAudit: PatientID=" + strPatientId);
				objTrans.stopTimer();

				objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.extractDocumentUniqueID");
				strFormID = XdsMetadata.getUniqueId(xmlDocument.getDocumentElement());
				log.addInfo("createAudit: FormID=" + strFormID);
				objTrans.stopTimer();
			}
		}

		String strFormArchiverURL = objProxyTransaction.getRqUrl();
		// The local host address identifies this archiver as the audit source; if it cannot be
		// resolved, the exception ends createAudit before anything is sent.
		String strHostAddress = InetAddress.getLocalHost().getHostAddress();

		String strDestinationURL = objProxyTransaction.getReplyTo();
		String strThreadID = Long.toString(Thread.currentThread().getId());
		String DestinationHostName = objProxyTransaction.getSndHost();
		log.addInfo
		( 
				"createAudit: \n" + 
				"::Source:: URL=" + strFormArchiverURL + ", HostAddress=" + strHostAddress + "\n" + 
				":: Destination:: URL=" + strDestinationURL + ", HostName=" + DestinationHostName + ", ThreadID=" + strThreadID
		);
		
		// Each audit source value falls back to a fixed default when the service configuration
		// lacks the key.
		String strAuditSourceID = objServiceCfg.getCIValue("AuditSourceID", "Spirit Form Archiver");
		String strAuditSourceType = objServiceCfg.getCIValue("AuditSourceType", "1.3.6.1.4.1.21367.13.50.300142");
		String strSourceIDCode = objServiceCfg.getCIValue("SourceIDCode", "SFormArchiver");
		log.addInfo("craeteAudit: AuditSourceID=" + strAuditSourceID + ", AuditSourceType=" + strAuditSourceType + ", SourceIDCode=" + strSourceIDCode);

		// The archiver is described by its request URL and local address, and the destination by
		// the reply-to address, the current thread ID and the sender host.
		ActiveParticipant objSource = new ActiveParticipant(strFormArchiverURL, null, null, strHostAddress, "2");
		ActiveParticipant objDestination = new ActiveParticipant(strDestinationURL, null, strThreadID, DestinationHostName, "1");

		TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.buildAudit");
		FormArchiverAudit.Builder objAuditBuilder = new FormArchiverAudit.Builder(
				EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				objDestination, 
				objSource);
		objAuditBuilder.setAuditSourceID(strAuditSourceID);
		objAuditBuilder.setAuditSourceType(strAuditSourceType);
		objAuditBuilder.setPatient(strPatientId);
		objAuditBuilder.setSourceIdCode(strSourceIDCode);
		objAuditBuilder.setFormID(strFormID);
		FormArchiverAudit audit = objAuditBuilder.build();
		objTrans.stopTimer();

		objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.convertdAudit");
		Element elemAudit = audit.getXML();
		Document xmlAudit = XmlCreator.convertDocument(elemAudit);
		objTrans.stopTimer();

		objTrans = log.addOrCreateTransactionTimer("FormArchiver.createAudit.senddAudit");
		// The audit XML is sent with the globally shared audit repository client configuration,
		// not with anything from the service configuration.
		AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance();
		AuditTrail.getInstance().send(xmlAudit, conf);		
		objTrans.stopTimer();
	}
}
