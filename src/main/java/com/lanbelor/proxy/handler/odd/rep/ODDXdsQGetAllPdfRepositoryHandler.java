/*
 * Turns the patient-history XML that the parent GetAll handler builds into a PDF report and can
 * wrap that PDF in a CDA Level 1 document. The parent's retrieveDataForODDEntry leaves the history
 * XML in the entry's binary document. When snapshots are off, that XML is converted at once. When
 * snapshots are on, it is converted in isODDSnapShotNeeded, and only if the base check asks for a
 * snapshot. createPDF renders the XML with a report template and, if the useL1CDA setting is on,
 * returns serialized CDA XML instead of raw PDF bytes.
 */
package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.level1.CdaLevel1Document;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportGenerator;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;
import com.melvitro.log.base.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;

public class ODDXdsQGetAllPdfRepositoryHandler extends ODDXdsQGetAllXmlRepositoryHandler {

	public ODDXdsQGetAllPdfRepositoryHandler() throws Exception, ClassNotFoundException {
		super();
	}

	/**
	 * The super call must run first because it fills binaryDoc with the history XML that createPDF
	 * reads. With snapshots on, the bytes are left as XML here.
	 */
	@Override
	protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		// here we get the list of "matching" documets in Binary 
		// well - sorry it is "false" naming - it is a (bytearray) Xdocument which is a Binary for the next processing...
		// in case of pdf it is simply the bytes of Xdocument representation
		super.retrieveDataForODDEntry(trans, oddEntryBase);
		if(!isUseSnapShots()) {
			trans.log().addInfo("ODDXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry isUseSnapShots == FALSE, create PDF");
			// The guard keeps the whole XML from being copied into a String unless finest logging
			// is enabled.
			if(trans.log().shouldLogFinest())
				trans.log().addFinest("ODDXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry XML for PDF generation :\n"+new String(oddEntryBase.getBinaryDoc()));
			TransactionTimer tm = trans.log().addOrCreateTransactionTimer("retrieveDataForODDEntry.PDF");
				// From here on, the entry's binary document holds PDF or CDA bytes instead of XML,
				// so no later step may read it as history XML.
				oddEntryBase.setBinaryDoc(createPDF(oddEntryBase.getBinaryDoc(), oddEntryBase.getPatID(), trans.log()));
			tm.stopTimer();
		} else {
			trans.log().addInfo("ODDXdsQGetAllPdfRepositoryHandler retrieveDataForODDEntry isUseSnapShots == TRUE, create PDF in isODDSnapShotNeeded");
		}
		return oddEntryBase;
	}


	@Override
	protected boolean isODDSnapShotNeeded(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase) throws Exception {
		// The decision is the same base check the parent uses. On false, binaryDoc keeps the XML
		// from retrieveDataForODDEntry and no report is rendered.
		boolean b =  super.isODDSnapShotNeededBase(trans, oddEntryBase);
		if(b) {
			trans.log().addInfo("ODDXdsQGetAllPdfRepositoryHandler isODDSnapShotNeeded == TRUE, start to generate PDF");
			if(trans.log().shouldLogFinest())
				trans.log().addFinest("ODDXdsQGetAllPdfRepositoryHandler isODDSnapShotNeeded XML for PDF generation :\n"+new String(oddEntryBase.getBinaryDoc()));
			TransactionTimer tm = trans.log().addOrCreateTransactionTimer("isODDSnapShotNeeded.create.PDF");
				oddEntryBase.setBinaryDoc(createPDF(oddEntryBase.getBinaryDoc(), oddEntryBase.getPatID(), trans.log()));
			tm.stopTimer();
		} else
			trans.log().addInfo("ODDXdsQGetAllPdfRepositoryHandler isODDSnapShotNeeded == FALSE, DO NOT generate PDF");
		return b;
	}	
	

    /**
     * Resolved once per handler instance when the field is initialized. The setting
     * oddReportTemplatePdf overrides the default relative directory odd/GetAllPDF, which is built
     * with the platform separator. A relative path is made absolute against the process working
     * directory when createPDF uses it.
     */
    private File reportTemplatePdf = ProxyCodeMapper.instance().getPropFile("oddReportTemplatePdf", "odd"+File.separatorChar+"GetAllPDF");

	/**
	 * Takes the history XML bytes in b and returns either the bare PDF or serialized CDA XML that
	 * embeds it. patID is used only in the CDA branch. The report's main template is
	 * PatientHistoryMain.jrxml inside reportTemplatePdf, with dates formatted as yyyy-MM-dd and
	 * timestamps as yyyy-MM-dd HH:mm:ss.
	 */
	private byte[] createPDF(byte[] b, String patID, ArchiveLogMessage log) throws Exception {
		// A local Transaction carries the caller's log into ReportGenerator, so report messages
		// end up in the same log as the handler's.
		Transaction t = new Transaction(new Action("TestReportCreator"), "TestReportCreator", "TestReportCreator");
		t.setLog(log);
		ReportGenerator rg = new ReportGenerator(
			reportTemplatePdf.getAbsolutePath(), 
			"PatientHistoryMain.jrxml", 
			null, 
			"yyyy-MM-dd", 
			"yyyy-MM-dd HH:mm:ss", 
			false, 
			t
		);
		// The XML is parsed into a DOM before rendering, and that DOM is the report's data source.
		// Bytes that do not parse throw here, and nothing is returned.
		rg.setDataSource(new XmlReader().read(b));
		byte[] pdf = rg.generatePdfBytes();
		
		// check if we should store the binary of document as L1 CDA document
		if(getCfgValueBool("useL1CDA", false)){
			log.info("ODDXdsQGetAllPdfRepositoryHandler - USE useL1CDA ");
		    	
			ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
			objTemplateIdList.add(new Identifier("2.16.840.1.113883.3.27.1776"));			
			objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.1"));
		
			// The PDF bytes are embedded as "application/pdf". The author comes from the fixed
			// values of createAuthor21, the patient is the ODD entry's, by its XDS patient ID.
			EhrPatientClientDto patient = new EhrPatientClientDto();
			// The CDA patient carries only this one identifier, derived from the entry's XDS
			// patient ID and marked as local PI and local XDS. No name or birth date from the
			// history XML is copied in.
			EhrPIDClientDto pid = Hl7PatId.createHl7PatIdFromXdsPatID(patID).createPix();
			pid.setFlagLocalPI();
			pid.setFlagLocalXDS();
			patient.addPid(pid);
			// The rendered PDF is passed with the MIME type application/pdf together with the
			// fixed author, language and template identifiers. getCda yields the DOM that is
			// serialized below.
			Document xmlCdaLevel1Document = new CdaLevel1Document(
			    createAuthor21(),
			    patient, 
			    objTemplateIdList, 
			    "US", 
			    "en-US", 
			    "34133-9", 
			    "CDA L1 including ODD PDF", 
			    "N", 
			    pdf, 
			    "application/pdf"
			).getCda();		
			return XmlDumpUtil.xmlToByteA(xmlCdaLevel1Document);
		} else {
			log.info("ODDXdsQGetAllPdfRepositoryHandler - USE plain PDF");
			return pdf;
		}
	}

	/*
	 * for local tests
	 */
	public static void main(String [] args) throws Exception {

			// Builds the same CDA as the useL1CDA branch, but from createPatient and the bytes of
			// the text pdf. This prints the wrapping without running the report generator.
			ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
			objTemplateIdList.add(new Identifier("2.16.840.1.113883.3.27.1776"));			
			objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.1"));

			Document xmlCdaLevel1Document = new CdaLevel1Document(
			    createAuthor21(),
			    createPatient(), 
			    objTemplateIdList, 
			    "US", 
			    "en-US", 
			    "34133-9", 
			    "CDA L1 including ODD PDF", 
			    "N", 
			    "pdf".getBytes(), 
			    "application/pdf"
			).getCda();
			System.out.println(XmlDumpUtil.xmlToString(xmlCdaLevel1Document));
	}
	
    /**
     * function which defines the author for the 2.X CDA document
     * 
     * @throws Exception  in case of fatal error
     */    
    public static SpiritUserClientDto createAuthor21() throws Exception{
        
        // Every user and organisation field is set as a one-element String array. Each call
        // creates new objects, and the MedicalPerson's effective time is taken from the clock at
        // that moment.
        SpiritUserClientDto objUser = new SpiritUserClientDto();
        MedicalPerson objMedicalPerson = new MedicalPerson();
        objMedicalPerson.setPerson(objUser);
        objMedicalPerson.setEffectiveTime(Calendar.getInstance().getTime());
        
        objUser.setTitle(new String[]{"Dr."});
        objUser.setSurname(new String[]{"Sample"});
        objUser.setGivenName(new String[]{"Alex"});
        objUser.setStreet(new String[]{"1 Example Street"});
        objUser.setState(new String[]{"Exampletown"});
        objUser.setLocality(new String[]{"US"});
        objUser.setPostalCode(new String[]{"12345"});
        objUser.setUid(new String[]{"832838347843"});
        objUser.setTelephoneNumber(new String[]{"5550100000001"});
        
        SpiritOrganisationClientDto objOrg = new SpiritOrganisationClientDto();
        objOrg.setOid("2.16.17.710.809.1000.903.1.1.3.3");
        objOrg.setOrganisationName("Example Hospital");
        objOrg.setTelephoneNumber(new String[]{"5550100000"});
        objOrg.setStreet(new String[]{"1 Example Street"});
        objOrg.setState(new String[]{"Exampletown"});
        objOrg.setLocality(new String[]{"US"});
        objOrg.setPostalCode(new String[]{"12345"});
        
        // The organisation is reachable only through the user's login organisation, which is the
        // author object passed to CdaLevel1Document.
        objUser.setLoginOrganisation(objOrg);
        
        return objUser;                
    }	

    /**
     * static helper function for test purposes
     * 
     * @return details of a test patient
     * 
     * @throws Exception in case of fatal error
     */
    public static EhrPatientClientDto createPatient() throws Exception {
                
        // Builds a fixed patient with exactly one PID. That PID has patient ID type PI, is flagged
        // local PI and local XDS, and belongs to a domain whose universal ID type is ISO.
        final EhrPatientClientDto patToInsert = new EhrPatientClientDto();
        
        patToInsert.setFamilyName("Testpatient");                               
        patToInsert.setGivenName("OnDemand");                     
        patToInsert.setBirthdate("19830902011200");
        patToInsert.setAccountNumber("92984343434");      
        patToInsert.setSex("F");
        patToInsert.setSubsetPatIdBehavior(2);                
        patToInsert.setAllowRemoteSubmit(true);
        patToInsert.setStreetAddress("2 Example Street");   
        patToInsert.setCountry("US");
        patToInsert.setState("IL");
        patToInsert.setBirthPlace("US");
        patToInsert.setCitizenship("US");
        patToInsert.setCity("Exampletown");
        patToInsert.setZip("12345");
        
        final ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>(); 
        final EhrPIDClientDto pid = new EhrPIDClientDto();            	              
        pid.setPatientID("887874");	                        

        final EhrDomainClientDto domain = new EhrDomainClientDto();
        domain.setAuthUniversalID("2.16.850.1.113213.2.10.1.99.3.1");      	
        pid.setDomain(domain);
        domain.setAuthUniversalIDType("ISO");
        pid.setFlagLocalPI();
        pid.setPatientIDType("PI");
        pid.setFlagLocalXDS();
        
        pids.add(pid);
	        
        // The PID list replaces the patient's identifiers with this single entry, whereas
        // createPDF adds its PID with addPid.
        patToInsert.setPid(pids);

        return patToInsert;
    }    
	
	
    
}
