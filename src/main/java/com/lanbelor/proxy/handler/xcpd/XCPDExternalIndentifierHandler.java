/*
 * Filters the patient identifiers in a parsed PRPAIN201306UV02 patient discovery response and
 * rebuilds the SOAP response when anything was removed or replaced. init splits the configured
 * comma-separated pattern lists into arrays and reads one boolean, and handleRsp reads those
 * arrays, so init must run first. For each subject, handleRsp walks down to the patient and
 * person. It drops patient IDs that match removePatIds, may promote a matching other ID to be the
 * only patient ID, and then either clears the other IDs or filters them by include and exclude
 * patterns. Every identifier is tested by idMatch as an
 * "AssigningAuthority:..#Root:..#Extension:..#" string.
 */
package com.lanbelor.proxy.handler.xcpd;

import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Filters the patient IDs and
 * PRPAIN201306UV02MFMIMT700711UV01Subject2.PRPAMT201310UV02Patient.PRPAMT201310UV02Person.AsOtherIDs
 * of an XCPD response.
 * Filter results in new SOAPMessage in the transaction for sending
 * 
 * Configuration:
 *   prop.asOtherIDsIncludes:PAT_ID_IncludeRegEx_1,*,PAT_ID_IncludeRegEx_n
 *   prop.asOtherIDsExcludes:PAT_ID_ExcludeRegEx_1,*,PAT_ID_ExcludeRegEx_n
 *   prop.reassignPatIDFromOther, prop.removePatIds, prop.removeAsOtherIDs
 * 
 * where each regEx is matched against
 * 
 * AssigningAuthority:<name>#Root:<root>#Extension:<extension>#
 * 
 * Periods (i.e. in OIDs) have to be escaped to be matched literally by a regEx.
 *  
 **/


public class XCPDExternalIndentifierHandler extends ProxyRspBaseInjectionHandler {
	
	// keep only otherIDs matching one of these
	private String asOtherIDsIncludesStr = null;
	/**
	 * Include patterns. When nothing is configured this is empty, so idMatch finds no match and
	 * the filter pass removes every other-ID entry that holds at least one identifier.
	 */
	private String[] asOtherIDsIncludes = null;
	
	// remove otherIDs matching one of these
	private String asOtherIDsExcludesStr = null;
	/**
	 * Exclude patterns. When this is empty, the exclude test never removes anything.
	 */
	private String[] asOtherIDsExcludes = null;
	
	// use ref-ids as patienteID
	private String reassignPatIDFromOtherStr = null;
	/**
	 * When this is empty, the reassign loop in handleRsp does not run at all, because its
	 * for-condition checks the length.
	 */
	private String[] reassignPatIDFromOther = null;
	
	// remove patient ID's from result
	private String removePatIdsStr = null;
	/**
	 * Patterns for patient IDs to drop. When this is empty, no patient ID is removed.
	 */
	private String[] removePatIds = null;
	
	// remove or use otherIDs from rsp.
	boolean removeAsOtherIDs = false;
	
	/**
	 * Each list is split on commas with no trimming, so spaces next to a comma become part of the
	 * pattern. A comma inside a pattern, as in a{1,3}, splits it into two patterns. A null or
	 * empty value gives an empty array rather than null.
	 */
	@Override
	protected void init(CodeMap handlerCfgMap, int index,
			ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		
		// save cfg-values,
		super.init(handlerCfgMap, index, log);
		this.asOtherIDsIncludesStr = this.getCfgValueStr("asOtherIDsIncludes");
		if (this.asOtherIDsIncludesStr != null && this.asOtherIDsIncludesStr.length() > 0) {
			this.asOtherIDsIncludes = this.asOtherIDsIncludesStr.split(",");
		} else {
			this.asOtherIDsIncludes = new String[0];
		}
		this.asOtherIDsExcludesStr = this.getCfgValueStr("asOtherIDsExcludes");
		if (this.asOtherIDsExcludesStr != null && this.asOtherIDsExcludesStr.length() > 0) {
			this.asOtherIDsExcludes = this.asOtherIDsExcludesStr.split(",");
		} else {
			this.asOtherIDsExcludes = new String[0];
		}
		this.reassignPatIDFromOtherStr = this.getCfgValueStr("reassignPatIDFromOther");
		if (this.reassignPatIDFromOtherStr != null && this.reassignPatIDFromOtherStr.length() > 0) {
			this.reassignPatIDFromOther = this.reassignPatIDFromOtherStr.split(",");
		} else {
			this.reassignPatIDFromOther = new String[0];
		}
		this.removePatIdsStr = this.getCfgValueStr("removePatIds");
		if (this.removePatIdsStr != null && this.removePatIdsStr.length() > 0) {
			this.removePatIds = this.removePatIdsStr.split(",");
		} else {
			this.removePatIds = new String[0];
		}
		this.removeAsOtherIDs = getCfgValueBool("removeAsOtherIDs");
		
		// Logs the parsed configuration once, when the handler is set up.
		log.addInfo(this.toStringCfg());
		
	}
	public XCPDExternalIndentifierHandler() throws Exception, ClassNotFoundException {};

	/**
	 * Returns false on every path that completes; edits reach the caller only through
	 * trans.setRspMessage. Throws MappingException when the response has no control act process.
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service)
			throws Exception {
		
		ArchiveLogMessage log = trans.log();
		log.addInfo("XCPDExternalIndentifierHandler start for action :" + trans.getAction().getRqAction());
		
		// The cached parse of the response is edited in place, and this same object graph is
		// marshalled later when the SOAP message is rebuilt.
		PRPAIN201306UV02 body = TransactionCache.getXCPDParserForRsp(trans);
		// get controlAct
		PRPAIN201306UV02MFMIMT700711UV01ControlActProcess controlAct = body.getControlActProcess();
		if (controlAct == null) {
			throw new MappingException("NO Control Act-Process " +
					"(PRPAIN201306UV02MFMIMT700711UV01ControlActProcess) found in body of PRPAIN201306UV02 (XCPDRsp)!");
		}
		// get subjects - if any
		List<PRPAIN201306UV02MFMIMT700711UV01Subject1> subjects = controlAct.getSubject();
		// With no subjects the original response message is left untouched.
		if (subjects == null || subjects.size() == 0) {
			// NO subjects found, return response unchanged
			log.addInfo("XCPDExternalIndentifierHandler, NO Subject found in XcpdRsp (NO result), nothing to filter");
			return false;
		}
		log.addFine("XCPDExternalIndentifierHandler, found '" + subjects.size() + "' subjects (patients) in XcpdRsp, start to filter");
		
		boolean msgChanged = false;
		// run through all subjects
		for (int i = 0; i < subjects.size(); i++) {
			
			PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = subjects.get(i);
			// get regEvent
			PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent regEvent = subject.getRegistrationEvent();
			// A missing level skips only this subject; the remaining subjects are still processed.
			if (regEvent == null) {
				// NO RegEvent, skip this subject
				log.addFine("XCPDExternalIndentifierHandler, NO RegistrationEvent " +
						"(PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent) found in subject, nothing to filter ....");
				continue;
			}
			// go deeper
			PRPAIN201306UV02MFMIMT700711UV01Subject2 subject1 = regEvent.getSubject1();
			if (subject1 == null) {
				// NO subject, skip this subject
				log.addFine("XCPDExternalIndentifierHandler, NO subject1 " +
						"(PRPAIN201306UV02MFMIMT700711UV01Subject2) found in RegistrationEvent, nothing to filter ....");
				continue;
			}
			// go deeper
			PRPAMT201310UV02Patient pat = subject1.getPatient();
			if (pat == null) {
				// NO pat, skip this subject
				log.addFine("XCPDExternalIndentifierHandler, NO patient " +
						"(PRPAMT201310UV02Patient) found in subject1, nothing to filter ....");
				continue;
			}
			
			// remove patient ids if present
			List<II> pID = pat.getId();
			log.addFine("XCPDExternalIndentifierHandler, (removePatIdsStr) found '" + pID.size() +
					"' PatIds for patient - remove :" + this.removePatIdsStr);
			// remove matching IDs from the result
			for (int j = 0; j < pID.size(); j++) {
				II ii = pID.get(j);
				String filterStr = 
					"AssigningAuthority:" + ii.getAssigningAuthorityName() + 
					"#Root:" + ii.getRoot() +
					"#Extension:" + ii.getExtension() + "#";
				boolean b = this.idMatch(
						filterStr, removePatIds,
						log, "removePatIds");
				if (b) {
					log.addFine("XCPDExternalIndentifierHandler, remove ID :" + filterStr);
					// remove this one
					msgChanged = true;
					pID.remove(j);
					j--;
				}
			}
			
			// go one to the next knot
			JAXBElement<PRPAMT201310UV02Person> personW = pat.getPatientPerson();
			PRPAMT201310UV02Person person;
			if (
				personW == null ||
				personW.getValue() == null
				) {
				// NO person, skip this subject
				log.addFine("XCPDExternalIndentifierHandler, NO person " +
						"(PRPAMT201310UV02Person) found in patient, nothing to filter ....");
				continue;
			}
			person = personW.getValue();
			
			// find patient ID's in asOtherIDs
			List<PRPAMT201310UV02OtherIDs> ids = person.getAsOtherIDs();
			
			// check if we should reassign any of the PatIDs as person-patID
			if (ids != null && ids.size() > 0) {
				log.addFine("XCPDExternalIndentifierHandler, (reassignPatID) found '" + ids.size() +
						"' IDs (PRPAMT201310UV02OtherIDs) for patient :" + (i + 1));
				// replace pat-ID with other-ID
				for (int j = 0; reassignPatIDFromOther.length > 0 && j < ids.size(); j++) {
					List<II> id = ids.get(j).getId(); 
					II ii;
					for (int k = 0; k < id.size(); k++) {
						ii = id.get(k);
						String filterStr = 
							"AssigningAuthority:" + ii.getAssigningAuthorityName() + 
							"#Root:" + ii.getRoot() +
							"#Extension:" + ii.getExtension() + "#";
						boolean b = this.idMatch(
								filterStr, reassignPatIDFromOther,
								log, "asOtherIDsIncludes");
						log.addInfo(
								"XCPDExternalIndentifierHandler, (reassignPatID) filterStr :" + filterStr +
								",reassignPatID :" + this.reassignPatIDFromOtherStr + ", match :" + b);
						if (b) {
							// use this ID as PAT-ID
							log.addInfo("XCPDExternalIndentifierHandler, (reassignPatID) use as PatID :" + filterStr);
							// remove original ID's
							pat.getId().clear();
							// use this as ID
							pat.getId().add(ii);
							// remove from assOtherIDs-list
							ids.remove(j);
							// Steps back over the removed entry so the next entry is not skipped,
							// then break leaves its remaining identifiers unchecked.
							j--;
							msgChanged = true;
							break;
						}
					}
				}
			}
			
			
			// filter ids
			if (removeAsOtherIDs) {
				log.addInfo("XCPDExternalIndentifierHandler, removeAsOtherIDs==true, remove ids.size: '" +
						ids.size() + "' for patient :" + (i + 1) );
				msgChanged = true;
				ids.clear();
			}
			else if (ids != null && ids.size() > 0) {
				log.addFine("XCPDExternalIndentifierHandler, (skipRemoveOtherIds) found '" + ids.size() +
						"' IDs (PRPAMT201310UV02OtherIDs) for patient :" + (i + 1));
				// search for otherIds for this patient
				for (int j = 0; j < ids.size(); j++) {
					List<II> id = ids.get(j).getId(); 
					II ii;
					for (int k = 0; k < id.size() && j >= 0; k++) {
						ii = id.get(k);
						String filterStr = 
							"AssigningAuthority:" + ii.getAssigningAuthorityName() + 
							"#Root:" + ii.getRoot() +
							"#Extension:" + ii.getExtension() + "#";
						
						// first check includeIDs
						boolean b = this.idMatch(
								filterStr, asOtherIDsIncludes,
								log, "asOtherIDsIncludes");
						log.addInfo("XCPDExternalIndentifierHandler, (keep/Remove-OtherIds) filterStr :" + filterStr +
								",asOtherIDsIncludes :" + this.asOtherIDsIncludesStr +
								", match :" + b + ", remove :" + !b);
						if (!b) {
							// not found in include-regEx, remove
							log.addInfo("XCPDExternalIndentifierHandler, (keep/Remove-OtherIds) " +
									"asOtherIDsIncludes remove ID :" + filterStr);
							// After removal j may be -1; the break and the outer j++ bring it back
							// to the entry that moved into this slot.
							ids.remove(j);
							j--;
							msgChanged = true;
							// leave inner loop
							break;
						}
						
						// check excludes if include == true
						b = this.idMatch(
								filterStr, this.asOtherIDsExcludes,
								log, "asOtherIDsExcludes");
						log.addInfo("XCPDExternalIndentifierHandler, (keep/Remove-OtherIds) filterStr :" + filterStr +
								",asOtherIDsExcludes :" + this.asOtherIDsExcludesStr +
								", match :" + b + ", remove :" + b);
						if (b) {
							// found in Exclude-regEx, remove
							log.addInfo("XCPDExternalIndentifierHandler, (keep/Remove-OtherIds) " +
									"asOtherIDsExcludes remove ID :" + filterStr);
							ids.remove(j);
							j--;
							msgChanged = true;
							// leave inner loop
							break;
						}
					}
				}
			} else {
				log.addFine("XCPDExternalIndentifierHandler, NO IDs found (PRPAMT201310UV02OtherIDs) found in person, nothing to filter ....");
			}
		}
		
		// The edited body is marshalled to bytes and parsed back into a DOM Document, because
		// createSoap takes a Document.
		if (msgChanged) {
			log.addInfo("XCPDExternalIndentifierHandler, RpsMsg is changed, create new SOAP");
			// modified message, go on and create new SOAP
			TransactionTimer tm = log.addOrCreateTransactionTimer("XCPDExternalIndentifierHandler.marshalToV3");
			// serializeBody to XmlDocument
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MarshallerProvider.getXcpdGatewayMarshaller().marshal( body, out );
			Document doc = new XmlReader().read(out.toByteArray());
			tm.stopTimer();
			
			tm = log.addOrCreateTransactionTimer("XCPDExternalIndentifierHandler.createNewSoap");
			// and create new SOAP - and set it to the trans for return
			SoapParameter soap_parameter = new SoapParameter(
					new SoapEndpoint(trans.getSndAddress(), "SOAP 1.2 Protocol"), // sndAddress,soap12 
					trans.getAction().getRspAction(), // action 
					null, // AssertionID
					trans.getSndMsgID(), // msgID
					null, // relatedMsgID
					null // PatientID
					);
			SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter,doc);
			// Replaces the transaction's response, so the rebuilt message is what gets sent on.
			trans.setRspMessage(soapMsg);
			tm.stopTimer();
		} else {
			log.addFine("XCPDExternalIndentifierHandler, RpsMsg is NOT changed, do nothing .....");
		}
		
		// always return false
		return false;
	}
	
	/**
	 * Returns true if filterStr matches one of the given regular expressions.
	 */
	private boolean idMatch(String filterStr, String[] excludes, ArchiveLogMessage log, String what) {
		// String.matches must match the whole string, so a pattern needs .* to match only part of
		// it, and an unescaped period matches any character. An empty array returns false. The
		// parameter serves every list, not only exclude lists.
		for (int l = 0; l < excludes.length; l++) {
			String regEx = excludes[l];
			boolean match = filterStr.matches(regEx);
			if (match) {
				return match;
			}
			// A finest-level line is written only for patterns that did not match, since a match
			// returns before this point.
			if (log.shouldLogFinest()) {
				log.addFinest("XCPDExternalIndentifierHandler (" + what + ") filterResult is :" + match +
						", for identifier:\n" +
						" str  :" + filterStr + "\n" +
						" regEx :" + regEx);
			}
		}
		return false;
	}
	
	/**
	 * Builds the text logged by init; the removePatIds setting is not included in it.
	 */
	private String toStringCfg() {
		String s =
			"XCPDExternalIndentifierHandler CFG:\n" +
			"removeAsOtherIDs :" + this.removeAsOtherIDs +
			"\nasOtherIDsIncludes:" + this.asOtherIDsIncludesStr +
			"\nasOtherIDsExcludes:" + this.asOtherIDsExcludesStr +
			"\nreassignPatIDFromOther:" + this.reassignPatIDFromOtherStr;
		return s;
	}

}
