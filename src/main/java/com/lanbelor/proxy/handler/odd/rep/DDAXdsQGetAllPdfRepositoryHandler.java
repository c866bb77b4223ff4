/*
 * Delayed document assembly variant that returns a PDF of the patient history instead of XML,
 * cached as "<documentUniqueId>.pdf" in the patient's ODD store directory. On a cache miss the
 * parent class builds the XML, createPDF renders it through a report template, and updSizeHash
 * submits an update of the requested document's metadata with the PDF's size and hash before the
 * file is written. A stored file is returned as it is, with no metadata update. Snapshots are
 * rejected in init.
 */
package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.ehr.base.plugin.reporting.worker.ReportGenerator;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.base.CodeMap2XdsMetadata;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.handler.odd.src.base.ODDSrcRq;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.ResultParsedObjects;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.util.DocumentHashCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DDAXdsQGetAllPdfRepositoryHandler extends ODDXdsQGetAllXmlRepositoryHandler
{

	public DDAXdsQGetAllPdfRepositoryHandler() throws Exception, ClassNotFoundException {
		super();
		// Set after super() returns, so code in the parent constructor sees the default value.
		isDDA = true;
	}
	private String ddaUpdXdsUrl = null;
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
	{
		super.init(handlerCfgMap, index, log);
		// Failing here stops a snapshot-enabled configuration from being used with this handler.
		if (isUseSnapShots())
			throw new Exception("DDAXdsQGetAllPdfRepositoryHandler isUseSnapShots == true but SnapShots NOT supported for Delayed Document Assembly");
		// Optional; when null, updSizeHash sends the update to the ODD registry URL instead.
		ddaUpdXdsUrl = getCfgValueStr("ddaUpdXdsUrl");
	}

	
    protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
	{
		// For unique id 1.2.3 the cache file is 1.2.3.pdf in the store directory for the entry's
		// patient ID.
		File f = new File(getOddQueryHandlerRef().getODDStoreDir(oddEntryBase.getPatID()),oddEntryBase.getDocumentUniqueId()+".pdf");
		if (f.exists())
		{
			trans.log().info("DDAXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry, found stored file :"+f.getAbsolutePath()+", use it !!!!!");
			oddEntryBase.setBinaryDoc(FileSystemUtil.readFromFile(f));
		}
		else
		{
			trans.log().info("DDAXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry, file not found in store :"+f.getAbsolutePath()+", create new DDA content !!!!!");
			super.retrieveDataForODDEntry(trans, oddEntryBase);
			TransactionTimer tm =  trans.log().addOrCreateTransactionTimer("retrieveDataForODDEntry.create.PDF");
			if (trans.log().shouldLogFinest())	
				trans.log().addFinest("DDAXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry XML for PDF generation :\n"+new String(oddEntryBase.getBinaryDoc()));
			// The XML built by the parent is replaced by the PDF bytes, so everything after this
			// works on the PDF.
			oddEntryBase.setBinaryDoc(createPDF(oddEntryBase.getBinaryDoc(),trans.log()));
			trans.log().info("DDAXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry, done and PDF created in memeory");
			f.getParentFile().mkdirs();
			tm.stopTimer();
			trans.log().info("DDAXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry, update size and hash");
			// Runs before the file is written, so if the update throws, no file is stored and the
			// next request generates the PDF again.
			updSizeHash(trans, oddEntryBase);
			trans.log().info("DDAXdsQGetAllPdfRepositoryHandler, write PDF to store, file :"+f.getAbsolutePath());
			FileSystemUtil.writeBytesToFile(f, oddEntryBase.getBinaryDoc());
		}
		return oddEntryBase;
	}
	
	
    /**
     * Resolved when the handler is constructed, and reused by every createPDF call.
     */
    private File reportTemplatePdf = ProxyCodeMapper.instance().getPropFile("oddReportTemplatePdf","odd"+File.separatorChar+"GetAllPDF");
    private byte[] createPDF(byte[] b, ArchiveLogMessage log) throws Exception
    {
    	// ReportGenerator takes a Transaction, so one is built around the caller's log.
    	Transaction t = new Transaction(new Action("TestReportCreator"), "TestReportCreator", "TestReportCreator");
		t.setLog(log);
		ReportGenerator rg = new ReportGenerator(reportTemplatePdf.getAbsolutePath(),"PatientHistoryMain.jrxml",null,"yyyy-MM-dd","yyyy-MM-dd HH:mm:ss",false,t);
		rg.setDataSource(new XmlReader().read(b));
    	return rg.generatePdfBytes();
    }
    
    protected void setODDRsp(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
    {
    	super.setODDRsp(trans, oddEntryBase);
    }
   
    private void updSizeHash(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception
    {
    	TransactionTimer tm =  trans.log().addOrCreateTransactionTimer("retrieveDataForDDAEntry.updSizeHash.createDocItem");
    	
    	
		// Uses the first document of the requested entry; an empty list makes get(0) throw.
		XdsDoc doc = oddEntryBase.getRequestedDoc().getDocs().get(0);
		
		//To CREATE METADATA from doc
		ResultParser p = new ResultParser(); 
		ResultParsedObjects pobj = new ResultParsedObjects();
		pobj.addDocument(doc.getXmlRef());
		// Re-parses the document's XML into a DocumentItem so its metadata can be changed and
		// resubmitted.
		DocumentItem docItem = (DocumentItem)p.parseDocuments(null,pobj).get(0);
		
		// Size and hash come from the PDF bytes, not from the XML they were rendered from.
		docItem.setSize(oddEntryBase.getBinaryDoc().length);
		docItem.setHash(DocumentHashCreator.createHash(new ByteArrayInputStream(oddEntryBase.getBinaryDoc())));
		trans.log().info("DDAXdsQGetAllPdfRepositoryHandler updSizeHash, newSize :"+docItem.getSize()+ ", newHash :"+docItem.getHash());

		SubmissionSetMetadata
			ssm = CodeMap2XdsMetadata.mapSubSet(getOddQueryHandlerRef().getCmMetadata(), 
					oddEntryBase.getPatID() ,	//PAT ID
					getRootForUIDs());
		
		String url = ddaUpdXdsUrl;
		if (url==null)
			url = getXdsRegUrlForODDDoc(trans.log());
		
		// The returned array is used with index 1 before index 0 in the audit parameter below.
		String[] usrAndID = ODDUtil.getUserAndIDFromAssertion(trans);
		tm.stopTimer();
		//SUBMIT
		new ODDSrcRq().processUpd(trans.log(), new ODDSubmitEntry(ssm, docItem, url,trans.getAssertionsFor(url)), new XdsAuditParameter("SubmitUpdDDAEntry", usrAndID[1], usrAndID[0], docItem.getPatientID()));
    }

}
