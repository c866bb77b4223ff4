/*
 * Forwards patient feeds that the local PIX has already accepted to a remote index (the ZPI),
 * keeping the community identifier consistent on both sides. forward handles three request
 * actions. Record added and record revised messages (PRPA_IN201301UV02 and PRPA_IN201302UV02) go
 * through PDQ queries against the local PIX and the ZPI, then PIX record added or revised
 * messages. Merge messages (PRPA_IN201304UV02) are handled through the same queries and updates or
 * a duplicates resolved delete. The configuration is kept in an instance field that every helper
 * reads, so forward must set it first. Once processing succeeds, the transaction's response is an
 * acknowledgement built from the original feed message.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.FeedAcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.FeedMessageCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.MessageCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MarshallingUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xml.validation.xpath.extension.SSNChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

public class PIXFeedIntegrationForward extends ZPIForward{

	/**
	 * Acknowledgement type codes that make insertPatient, updatePatient and deletePatient treat
	 * the ZPI or local PIX answer as a failure.
	 */
	protected static List<String> ERROR_CODES = Arrays.asList("AE","AR","CE","CR");
	
	/**
	 * Info of the ZPIIntegrationExceptions thrown here; their text ends with the patient's ids in
	 * HL7 form.
	 */
	private static final SExceptionInfo ZPI_FEED_FORWARD_INFO = new SExceptionInfo(STLLevel.ERROR, "Forwarding the patient feed to the ZPI failed",
			ExceptionPrefix.ZPISync, "ZPI-FEED-FORWARD", SExceptionInfo.ClientServerFault.CLIENT, SExceptionInfo.ExternalReturnable.YES, SExceptionInfo.ProtocolSpecificError.NO);

	/**
	 * Set at the start of each forward call and read by queryById, updatePatient, insertPatient
	 * and deletePatient when they prepare their clients, so those methods depend on forward having
	 * run first on this instance.
	 */
	private ZPIIntegrationConfiguration configuration;

	/**
	 * Request SOAP actions this handler processes; for any other action forward returns false and
	 * leaves the transaction's response untouched.
	 */
	private static List<String> RQ_SUPPORTED_ACTIONS = Arrays.asList("urn:hl7-org:v3:PRPA_IN201301UV02","urn:hl7-org:v3:PRPA_IN201302UV02","urn:hl7-org:v3:PRPA_IN201304UV02");
	
	/**
	 * Forward The Patient Feed to the ZPI
	 */
	@Override
	public boolean forward(ProxyTransaction trans, ZPIIntegrationConfiguration configuration) throws Exception {
		// Stored before anything else so the helper methods called below see this call's
		// configuration.
		this.configuration = configuration;
		String rqSoapAction = trans.getAction().getRqAction();
		String regionalDomain = configuration.getRegionalDomain();
		String communityDomain = configuration.getCommunityDomain();
		// The community and SSN domains are checked before the action test, so a missing value
		// fails the call even for requests this handler would otherwise skip.
		if(communityDomain == null) throw new Exception("Community Domain is NULL!");
		String ssnDomain =configuration.getSSNDomain();
		if(ssnDomain == null) throw new Exception("SSN Domain is NULL!");
		// Only requests with a supported action are handled; everything else falls through to
		// return false.
		if(trans.isRq() && RQ_SUPPORTED_ACTIONS.contains(rqSoapAction)) {
			trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Feed Successfully Processed in the LOCAL PIX: Preparing the ZPI Notification.");
			String domainOfInterest = configuration.getDomainOfInterest();
			// The domain of interest is required only once the action is known to be handled.
			if(domainOfInterest == null) throw new Exception("Domain Of Interest is NULL!");
			String organizationName = configuration.getOrganizationName();
			// Add and revise feeds share one path: the patient's current local record decides
			// whether the ZPI gets a new record, an update, or nothing.
			if(rqSoapAction.equals("urn:hl7-org:v3:PRPA_IN201301UV02") || rqSoapAction.equals("urn:hl7-org:v3:PRPA_IN201302UV02") ) {
				// Extract the Patient from the Feed Message
				Patient patient = HL7V3Util.getV3PatientFromFeedMsg(trans);
				// -- Send the Patient to the ZPI.
				// Query the LOCAL PIX
				trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the LOCAL PIX to get latest version of the patient data.");
				// Both flags are true, so the call throws when the local PIX returns no patient or
				// more than one for the feed's ids; the rest of this branch can assume
				// updatedPatient is not null.
				PRPAMT201310UV02Patient updatedPatient = queryById(patient.getId(), true, trans, true, true);
				// Remove the regional ID if needed
				if(regionalDomain != null) 
					updatedPatient.getId().removeIf(ii -> regionalDomain.equals(ii.getRoot()));
				
				// Extract the Different IDs
				List<II> updatedPatientIDs = PatientExtractor.extractGroupedIDs(updatedPatient);
				// HL7-formatted copies of all the patient's ids, kept only to be appended to the
				// exception texts thrown further down.
				List<String> patientsIds = new ArrayList<>();
				// Extract All Ids.
				updatedPatientIDs.forEach(x -> patientsIds.add(toHL7Format(x)));
				//		- Community Id
				II communityId = extractId(updatedPatientIDs, communityDomain, "CommunityId", false, true);
				//		- SSN
				II ssn = extractId(updatedPatientIDs, ssnDomain, "SSN", false, true);
				
				trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient CommunityId: "+toHL7Format(communityId));
				trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient SSN: "+toHL7Format(ssn));
				
				// A present SSN must pass the format check, or the whole forward fails before any
				// ZPI call is made.
				if(ssn != null) {
					if(!SSNChecker.checkSsnNumber(ssn.getExtension()))
						throw new Exception("The SSN doesn't have the appropriate Format.");
				}
				// if the Community ID is NULL
				if(communityId == null) {
					// With neither a community id nor an SSN there is nothing to match against the
					// ZPI, so the patient is not forwarded and the normal response is still built.
					if(ssn == null) {
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: CommunityId and SSN are NULL, do nothing.");
					}else {
						// Check the Identifier Of Interest.
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the ZPI for the Identifier Ofn Interest");
						// The ZPI is queried by the SSN alone, and errorIfNotFound is true, so an
						// SSN unknown to the ZPI throws here and nothing is inserted or updated.
						PRPAMT201310UV02Patient remotePatient = queryById(Arrays.asList(IdentifierCreator.createIdentifier(ssn.getRoot(), ssn.getExtension())), false, trans, true, true);
						List<II> remotePatientPatientIDs = PatientExtractor.extractGroupedIDs(remotePatient);
						II identifierOnInterest = extractId(remotePatientPatientIDs, domainOfInterest, "Identifier Of Interest", true, true); 
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient identifierOnInterest = "+toHL7Format(identifierOnInterest));
						// - Send the Patient
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Forwarding a Record Added Message to the ZPI");
						// The new community id takes the configured community domain as its root
						// and the ZPI's identifier of interest as its extension; for an interest
						// extension X it becomes communityDomain with extension X.
						communityId = IdentifierCreator.createIdentifier(communityDomain, identifierOnInterest.getExtension());
						// The ZPI record is added first, with the community id as patient id and
						// the SSN as an other id. The local PIX is changed only after that
						// succeeds, so a ZPI failure leaves the local record without a community
						// id.
						insertPatient(Arrays.asList(communityId), Arrays.asList(ssn), updatedPatient, organizationName, communityDomain, false, trans);
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient was successfully Forwarded to the ZPI.");
						// Update the LOCAL PIX by adding the Community Id
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Updating the LOCAL PIX with the new Patient CommunityId.");
						// The new community id is placed ahead of the patient's existing ids, and
						// the overlay revise carries the full list back to the local PIX.
						List<II> ids = new ArrayList<>();
						ids.add(communityId);
						ids.addAll(updatedPatient.getId());
						updatePatient(ids, null, updatedPatient, "OVERLAY", organizationName, communityDomain, true, trans);
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient was successfully Updated in the LOCAL PIX.");
					}
				}else {
					// Check if we don't have an Issuer of Identifier Change
					trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient has already a CommunityId.");
					// Check the SSN
					PRPAMT201310UV02Patient identifierOnInterestPatient = null;
					if(ssn != null) {
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient SSN is NOT NULL. Check if the Identifier Of Interest still matchs.");
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the ZPI for the Identifier Of Interest");
						// errorIfNotFound is false here, so an SSN unknown to the ZPI yields null
						// and leads into the removal branch below instead of an exception.
						identifierOnInterestPatient = queryById(Arrays.asList(IdentifierCreator.createIdentifier(ssn.getRoot(), ssn.getExtension())), false, trans, false, true);
					}
					// Reached when the patient has no SSN or the ZPI has no patient for it; in
					// both cases the local community id is dropped.
					if(identifierOnInterestPatient == null) {
						// Remove the Community Id From the LOCAL PIX
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient SSN is NULL. Removing the CommunityId, locally, from the Patient data.");
						// The query result is converted into the PIX manager's patient type so
						// that updatePatient can place it whole into the revise message, keeping
						// every remaining id and attribute.
						PRPAMT201302UV02Patient localPatient = (PRPAMT201302UV02Patient)MarshallingUtils.convert(updatedPatient, MarshallerProvider.getPdqSupplierMarshaller(), MarshallerProvider.getPixManagerUnmarshaller(), PRPAMT201302UV02Patient.class);
						// All ids in the community domain are removed before the local UPDATE
						// revise is sent.
						localPatient.getId().removeIf(ii -> communityDomain.equals(ii.getRoot()));
						updatePatient(null, null, localPatient, "UPDATE", organizationName, communityDomain, true, trans);
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient CommunityId was successfully Removed in the LOCAL PIX.");
						// The exception comes after the local update has succeeded, so it reports
						// the change to the caller and does not undo it.
						throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Patient Identifier Of Interest Changed From "+communityId.getExtension()+" TO NULL"+" "+patientsIds);
					}else {
						II identifierOnInterest = extractId(PatientExtractor.extractGroupedIDs(identifierOnInterestPatient), domainOfInterest, "Identifier Of Interest", true, true); 
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient Identifier Of Interest From ZPI : "+toHL7Format(identifierOnInterest));
						// The extensions are compared exactly here, while the merge path below
						// compares them case-insensitively.
						if(!identifierOnInterest.getExtension().equals(communityId.getExtension())) {
							// New CommunityId
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient Identifier Of Interest Changed. Updating the ZPI with the new CommunityId.");
							// Update the ZPI
							updatePatient(Arrays.asList(IdentifierCreator.createIdentifier(communityDomain, identifierOnInterest.getExtension())), Arrays.asList(ssn), updatedPatient, null, organizationName, communityDomain, false, trans);
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient was successfully Updated in the ZPI.");
							// Update the LOCAL PIX
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient Identifier Of Interest Changed. Updating the LOCAL PIX with the new CommunityId.");
							// The old extension is kept for the exception text, and then the
							// extracted identifier object is changed in place before the local
							// overlay. For a local extension A and a ZPI extension B, the text
							// reads "Changed From A TO B" followed by the ids.
							String previousCommunityId = communityId.getExtension();
							communityId.setExtension(identifierOnInterest.getExtension());
							// The local overlay sends updatedPatient's own id list. Any
							// regional-domain ids were already removed from that list above.
							updatePatient(updatedPatient.getId(), null, updatedPatient, "OVERLAY", organizationName, communityDomain, true, trans);
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient was successfully Updated in the LOCAL PIX.");
							// This exception is thrown even though both systems were updated
							// successfully; it carries the old and new extensions.
							throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Patient Identifier Of Interest Changed From "+previousCommunityId+" TO "+identifierOnInterest.getExtension()+" "+patientsIds);
						}else {
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Patient Identifier Of Interest remained the same. Updating the ZPI with the new Patient Data.");
							// Update the ZPI
							updatePatient(Arrays.asList(communityId), Arrays.asList(ssn), updatedPatient, null, organizationName, communityDomain, false, trans);
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Patient was successfully Updated in the ZPI.");
						}
					}
				}
			}
			// Merge path: the donor's ids come from the merge message, and the ZPI is changed only
			// if the local PIX no longer holds the donor.
			if(rqSoapAction.equals("urn:hl7-org:v3:PRPA_IN201304UV02")) {
				// Extract the Message
				PRPAIN201304UV02 mergeMessage = ((PRPAIN201304UV02)HL7V3Util.getUnmarshaledFeedMsg(trans));
				List<II> donorIds = DuplicatesResolvedExtractor.extractReplacementIDs(mergeMessage);
				Patient survivorPatient = DuplicatesResolvedExtractor.extractPatient(mergeMessage);
				// Query the LOCAL PIX
				trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the LOCAL PIX to get latest version of the Donor patient data.");
				// Neither flag makes a missing donor an error; a null result means the local merge
				// removed the donor. A donor that is still found leaves the ZPI unchanged, and
				// only the response is sent.
				PRPAMT201310UV02Patient donorPatient = queryById(donorIds, true, trans, false, true);
				// Check if the Donor Exists
				if(donorPatient == null) {
					trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor Patient was Deleted from LOCAL PIX. Frowarding Detail to the ZPI.");
					trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the LOCAL PIX to get latest version of the Survivor patient data.");
					// The survivor must still exist locally as exactly one patient, otherwise
					// queryById throws.
					survivorPatient = queryById(survivorPatient.getId(), true, trans, true, true);
					// Remove the regional ID if needed
					if(regionalDomain != null) 
						survivorPatient.getId().removeIf(ii -> ii.getRoot() != null && regionalDomain.equals(ii.getRoot()));
					// Extract the Different IDs
					List<II> survivorPatientIds = PatientExtractor.extractGroupedIDs(survivorPatient);
					// - DONNOR Community Id
					II donorCommunityId = extractId(donorIds, communityDomain, "Donor CommunityId", false, true);
					// The donor's community id comes from the ids listed in the merge message,
					// while the survivor's comes from its current local record.
					II survivorCommunityId = extractId(survivorPatientIds, communityDomain, "Survivor CommunityId", false, true);
					trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Donor Community Id : "+toHL7Format(donorCommunityId));
					trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Survivor Community Id : "+toHL7Format(survivorCommunityId));
					// Four cases follow. If both ids exist and are equal, the ZPI gets an update;
					// if both exist and differ, the donor is deleted. With only the survivor's id,
					// the ZPI gets an update. With only the donor's id, the ZPI is checked, and
					// the donor is either kept updated or deleted. With neither, nothing is sent.
					if(survivorCommunityId != null) {
						if(donorCommunityId != null) {
							// Extensions are compared case-insensitively, so "ab12" and "AB12"
							// count as the same community id.
							if(donorCommunityId.getExtension().equalsIgnoreCase(survivorCommunityId.getExtension())) {	
								// Update the ZPI
								II ssn = extractId(survivorPatientIds, ssnDomain, "SSN", true, true);
								trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Survivor Community Id is the same as Donor Community Id. Updating the ZPI with the new Survivor Data.");
								updatePatient(Arrays.asList(survivorCommunityId), Arrays.asList(ssn), survivorPatient, null, organizationName, communityDomain, false, trans);
								trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Survivor Patient was successfully Updated in the ZPI.");
							}else {
								// Delete the Donor From the ZPI
								trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Survivor Community Id is different from the Donor Community Id. Removing the Donor from ZPI.");
								// The survivor already has its own ZPI record under a different
								// community id, so only the donor's record is removed.
								deletePatient(donorCommunityId, organizationName, communityDomain, trans);
								trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor Patient was successfully Deleted from the ZPI.");
							}
						}else {
							// Update the ZPI
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Survivor CommunityId NOT NULL AND Donor CommunityId is NULL. Updating the ZPI with the new Survivor Data.");
							II ssn = extractId(survivorPatientIds, ssnDomain, "SSN", true, true);
							updatePatient(Arrays.asList(survivorCommunityId), Arrays.asList(ssn), survivorPatient, null, organizationName, communityDomain, false, trans);
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Survivor Patient was successfully Updated in the ZPI.");
						}
					}else if(donorCommunityId != null) {
						// Check the ZPI Identifier Of Interest
						II donorSSN = extractId(donorIds, ssnDomain, "Donor SSN", false, true);
						trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor SSN : "+toHL7Format(donorSSN));
						// The donor is deleted from the ZPI unless the check below finds that the
						// ZPI still ties the donor's SSN to the donor's community id.
						boolean deleteDonor = true;
						if(donorSSN != null) {
							// Query the ZPI for the Identifier Of Interest.
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Query the ZPI for the donor Identifier Of Interest");
							// The lookup uses the donor SSN taken from the merge message, and a
							// missing ZPI patient is not an error; deleteDonor then stays true.
							PRPAMT201310UV02Patient remotePatient = queryById(Arrays.asList(donorSSN), false, trans, false, true);
							if(remotePatient != null) {
								II identifierOnInterest = extractId(PatientExtractor.extractGroupedIDs(remotePatient), domainOfInterest, "Identifier Of Interest", true, true); 
								trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor Identifier Of Interest : "+toHL7Format(identifierOnInterest));
								if(identifierOnInterest.getExtension().equalsIgnoreCase(donorCommunityId.getExtension())) {
									// Update the ZPI for the Donor with the new Patient Data
									trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor CommunityId and the Identifier Of Interest matchs. Updating the Donor with the Survivor Data in the ZPI.");
									// The ZPI record under the donor's community id is kept and
									// filled with the survivor's data and the donor's SSN, instead
									// of being deleted.
									updatePatient(Arrays.asList(IdentifierCreator.createIdentifier(communityDomain, identifierOnInterest.getExtension())), Arrays.asList(donorSSN), survivorPatient, null, organizationName, communityDomain, false, trans);
									trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor Patient was successfully Updated in the ZPI.");
									deleteDonor = false;
									// The survivor is converted to the PIX manager patient type so
									// it can be revised locally as a whole message subject with
									// one extra id.
									PRPAMT201302UV02Patient localPatient = (PRPAMT201302UV02Patient)MarshallingUtils.convert(survivorPatient, MarshallerProvider.getPdqSupplierMarshaller(), MarshallerProvider.getPixManagerUnmarshaller(), PRPAMT201302UV02Patient.class);
									// The donor's community id (community domain plus the interest
									// extension) is appended to the survivor's ids, so the
									// survivor takes over the community id.
									localPatient.getId().add(IdentifierCreator.createIdentifier(communityDomain, identifierOnInterest.getExtension(), null, PRPAMT201302UV02PatientId.class));
									// Update the LOCAL PIX for the Survivor to reflect the new commuity Id
									trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Updating the Survivor Patient with the Donor CommunityId in the LOCAL PIX.");
									// ids is null because a PRPAMT201302UV02Patient is placed into
									// the message directly; the OVERLAY reason code marks the
									// local revise.
									updatePatient(null, null, localPatient, "OVERLAY", organizationName, communityDomain, true,trans);
									trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Survivor Patient was successfully Updated in the LOCAL PIX.");							
								}
							}
						}
						// Also reached when the donor SSN is missing, when the ZPI has no patient
						// for it, or when the identifier of interest differs from the donor's
						// community id.
						if(deleteDonor) {
							// Delete the Donor From the ZPI
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: Deleting the Donor Patient from the ZPI.");
							deletePatient(donorCommunityId, organizationName, communityDomain, trans);
							trans.log().addInfo(PIXFeedIntegrationForward.class.getSimpleName()+".forward: The Donor Patient was successfully Deleted from the ZPI.");
						}
					}
				}
			}
			// Finally create the Response
			SoapParameter soap_parameter = new SoapParameter(
                    new SoapEndpoint(trans.getSndAddress(), "SOAP 1.2 Protocol"),
                    trans.getAction().getRspAction(),
                    null,
                    trans.getSndMsgID(),
                    null,
                    null);		
			// The acknowledgement is built from the original feed message in the transaction, not
			// from any ZPI answer, and wrapped in a SOAP message that uses the response action and
			// the sender's address and message id.
			SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, MessageMarshaller.toDocument(ResponseMessageCreator.createResponseMessage((Message)HL7V3Util.getUnmarshaledFeedMsg(trans), null)));
			trans.setRspMessage(soapMsg);
			// Reached only after every ZPI and local call in the chosen branch succeeded; any
			// failure above leaves as an exception before a response is set.
			return true;
		}
		// The action is not handled here, and the transaction is returned unchanged.
		return false;
	}
	
	/**
	 * Copies ids and patient data into an add or revise creator. Each entry in ids becomes a
	 * patient id. Each entry in asOtherIds becomes a person other id, scoped by an identifier that
	 * has only that id's root. Gender, birth time, names and addresses are copied only when the
	 * patient has a person value.
	 */
	private static void setPatientAttributes(FeedMessageCreator<?,?> creator, List<II> ids, List<II> asOtherIds, Patient patient) throws InstantiationException, IllegalAccessException, InvalidFieldException {
		// A null creator or patient makes this a no-op, with no exception.
		if(creator != null && patient != null) {
			if(ids != null) {
				for(II ii : ids) {
					creator.addPatientId(ii);
				}
			}
			if(asOtherIds != null) {
				for(II ii : asOtherIds) {
					creator.addPersonOtherIDs(ii, IdentifierCreator.createIdentifier(ii.getRoot(), null), null, null);
				}
			}
			// Without a person value the message carries ids only, and no demographics.
			if(patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null) {
				creator.setPersonAdministrativeGender(PatientExtractor.extractAdministrativeGenderCode(patient));
				creator.setPersonBirthTime(PatientExtractor.extractHL7BirthTime(patient));
				// Each name is cast to PN before being added, so this relies on the person's names
				// being PN instances.
				for(EN name : ((Person<?>)patient.getPatientPerson().getValue()).getName()) {
					((FeedMessageCreator)creator).addPersonName((PN)name);
				}
				for(AD address : ((Person<?>)patient.getPatientPerson().getValue()).getAddr()) {
					creator.addPersonAddress(address);
				}
			}
		}
	}
	
	/**
	 * Fills the message's sender and receiver from the client's configured devices and
	 * organizations, so it must run after prepareClient has set up the client.
	 */
	private static void setMessageHeader(V3Client client, MessageCreator<?> creator) throws InvalidFieldException {
		creator.setSender(client.getSenderDevice(), client.getSenderOrganization());
		creator.addReceiver(client.getReceiverDevice(), client.getReceiverOrganization());
	}
	
	/**
	 * This is done using the PDQ V3 Initiated Transaction. The returned PRPAMT201310UV02Patient will be used to find the list of IDs associated with this patient by extracting the PRPAMT201310UV02PatientId List.
	 * @return the Retrieved Patient
	 */
	public PRPAMT201310UV02Patient queryById(List<? extends II> ids, boolean local, ProxyTransaction trans, boolean errorIfNotFound, boolean errorIfManyFound) throws Exception{
		PRPAMT201310UV02Patient ret = null;
		// With null or empty ids no query is sent, and the result is null; errorIfNotFound then
		// decides whether that becomes an exception.
		if(ids != null && ids.size() > 0) {
			// Create The PDQV3 Consumer
			PdqV3Consumer consumer = new PdqV3Consumer();
			// prepare the Consumer
			prepareClient(consumer, configuration, trans, local);
			// Add the Ids to the client
			ids.stream().forEach(ii -> consumer.addId(ii));
			// local selects the local PDQ match algorithm from the configuration, and remote
			// selects the ZPI one, matching the target chosen by prepareClient above.
			consumer.setMatchAlgorithm(local ? configuration.getLocalPdsMatchAlgorithm() : configuration.getPdsMatchAlgorithm());
			// Create the Query
			PRPAIN201305UV02 query = consumer.findCandidatesQueryParse();
			// Send the Query
			PRPAIN201306UV02 response = consumer.findCandidatesQuerySend(query);
			int count = FindCandidatesResponseExtractor.countPatient(response);
			// When errorIfManyFound is false and several candidates come back, the first one
			// (index 0) is returned without notice.
			if(errorIfManyFound && count > 1) throw new Exception("More Than 1 Patient Found!");
			ret = FindCandidatesResponseExtractor.extractPatient(response, 0);
		}
		// This covers both an empty id list and a response with no patient.
		if(errorIfNotFound && ret == null) throw new Exception("NO Patient Found!");
		return ret;
	}
		
	/**
	 * update the patient
	 */
	@SuppressWarnings("unchecked")
	private void updatePatient(List<II> ids, List<II> asOtherIds, Patient patient, String updateMode, String organizationName, String communityDomain, boolean local, ProxyTransaction trans) throws Exception {
		List<String> patientGroupedIds = new ArrayList<>();
		// HL7 forms of all ids sent are collected up front so that every failure message names the
		// patient.
		if(ids != null) ids.forEach(x -> patientGroupedIds.add(toHL7Format(x)));
		if(asOtherIds != null) asOtherIds.forEach(x -> patientGroupedIds.add(toHL7Format(x)));
		// Every exception inside the try, including the one thrown for an error acknowledgement,
		// is caught and rethrown as the generic failure with the original as its cause.
		try {
			PixV3Consumer pixConsumer = new PixV3Consumer();
			this.prepareClient(pixConsumer, configuration, trans, local);
			
			// Create The RecordRevise Message
			RecordRevisedCreator recordRevisedCreator = new RecordRevisedCreator();
			setMessageHeader(pixConsumer, recordRevisedCreator);
			// A PRPAMT201302UV02Patient is set into the message's first subject as it is, and ids
			// and asOtherIds are then ignored. Any other patient type is copied field by field
			// through setPatientAttributes.
			if(patient instanceof PRPAMT201302UV02Patient)
				((PRPAIN201302UV02MFMIMT700701UV01Subject1)((PRPAIN201302UV02)recordRevisedCreator.getMessage()).getControlActProcess().getSubject().get(0)).getRegistrationEvent().getSubject1().setPatient((PRPAMT201302UV02Patient)patient);
			else
				setPatientAttributes(recordRevisedCreator, ids, asOtherIds, patient);
			// Local revises carry updateMode as the control act reason code, and no code when
			// updateMode is null. ZPI revises ignore updateMode and carry provider organization
			// and custodian instead.
			if(local) { // Record Revised LOCAL.
				if(updateMode != null)
					recordRevisedCreator.addControlActProcessReasonCode((CE)CodeCreator.createCode(updateMode, CE.class));
			}else { // Record Revised ZPI.
				// -- Retrieve if The addProviderOrganization and addCustodian work without setting the HomeCommunityId.
				II communityId = IdentifierCreator.createIdentifier(communityDomain, null);
				// The provider organization and custodian share one identifier that has the
				// community domain as root and no extension.
				recordRevisedCreator.addProviderOrganization(communityId, organizationName, null);
				recordRevisedCreator.addCustodian(communityId, organizationName);
			}
			// Send The Message
			MCCIIN000002UV01 ack = pixConsumer.recordRevisedSend((PRPAIN201302UV02)recordRevisedCreator.getMessage());
			// An acknowledgement whose type code is in ERROR_CODES becomes an exception with the
			// extracted error details; other codes count as success.
			if(ERROR_CODES.contains(FeedAcknowledgementExtractor.extractAcknowledgementTypeCode(ack)))
				throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed with Error:"+FeedAcknowledgementExtractor.extractErrorDetails(ack)+" "+patientGroupedIds);
		} catch (Exception e) {
			throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed."+" "+patientGroupedIds, e);
		}
	}
	
	/**
	 * Forward a Record Added message for the patient
	 */
	private void insertPatient(List<II> ids, List<II> asOtherIds, Patient patient, String organizationName, String communityDomain, boolean local, ProxyTransaction trans) throws ZPIIntegrationException {
		List<String> patientGroupedIds = new ArrayList<>();
		if(ids != null) ids.forEach(x -> patientGroupedIds.add(toHL7Format(x)));
		if(asOtherIds != null) asOtherIds.forEach(x -> patientGroupedIds.add(toHL7Format(x)));
		try {
			PixV3Consumer pixConsumer = new PixV3Consumer();
			prepareClient(pixConsumer, configuration, trans, local);
			RecordAddedCreator messageCreator = new RecordAddedCreator();
			setMessageHeader(pixConsumer, messageCreator);
			setPatientAttributes(messageCreator, ids, asOtherIds, patient);
			// Only the ZPI variant carries provider organization and custodian, built from the
			// community domain with no extension.
			if(!local) { // Record Added ZPI.
				// -- Retrieve if The addProviderOrganization and addCustodian work without setting the HomeCommunityId.
				II communityId = IdentifierCreator.createIdentifier(communityDomain, null);
				messageCreator.addProviderOrganization(communityId, organizationName, null);
				messageCreator.addCustodian(communityId, organizationName);
			}
			// Send The Message
			MCCIIN000002UV01 ack = pixConsumer.recordAddedSend((PRPAIN201301UV02)messageCreator.getMessage());
			// Error acknowledgements are handled as in updatePatient, and the try-catch wraps them
			// the same way.
			if(ERROR_CODES.contains(FeedAcknowledgementExtractor.extractAcknowledgementTypeCode(ack)))
				throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed with Error:"+FeedAcknowledgementExtractor.extractErrorDetails(ack)+" "+patientGroupedIds);
		} catch (Exception e) {
			throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed."+" "+patientGroupedIds, e);
		}
	}
	
	
	
	/**
	 * Delete a Patient from The ZPI using the Duplicates Resolved Service
	 */
	private void deletePatient(II donorId, String organizationName, String communityDomain, ProxyTransaction trans) throws Exception {
		try {
			PixV3Consumer pixConsumer = new PixV3Consumer();
			// local is fixed to false, so this message always goes to the ZPI and never to the
			// local PIX.
			prepareClient(pixConsumer, configuration, trans, false); // Always Remote.
			DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();
			setMessageHeader(pixConsumer, creator);
			// Only the single community id passed in is sent as the merge id.
			creator.addMegeId(donorId);
			// Add Provider Organization
			II communityId = IdentifierCreator.createIdentifier(communityDomain, null);
			creator.addProviderOrganization(communityId, organizationName, null);
			creator.addCustodian(communityId, organizationName);
			// Adding the Known Patient
			PRPAIN201304UV02 msg = (PRPAIN201304UV02)creator.getMessage();
			// The message's subject patient is replaced with the configured merge-known patient,
			// and it must be set before the message is sent.
			PRPAMT201303UV02Patient mergeKnownPatient = getMergeKnownPatient(configuration);
			((PRPAIN201304UV02MFMIMT700701UV01Subject1)msg.getControlActProcess().getSubject().get(0)).getRegistrationEvent().getSubject1().setPatient(mergeKnownPatient);
			// Send The Message
			MCCIIN000002UV01 ack = pixConsumer.duplicatesResolvedSend(msg);
			// The failure text lists only the donor's id in HL7 form.
			if(ERROR_CODES.contains(FeedAcknowledgementExtractor.extractAcknowledgementTypeCode(ack)))
				throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed with Error:"+FeedAcknowledgementExtractor.extractErrorDetails(ack)+" "+Arrays.asList(toHL7Format(donorId)));
		} catch (Exception e) {
			// Any failure, including the error acknowledgement above, reaches callers as a
			// ZPIIntegrationException with the donor id in its text.
			throw new ZPIIntegrationException(ZPI_FEED_FORWARD_INFO, "Forwarding The Patient to the ZPI failed."+" "+Arrays.asList(toHL7Format(donorId)), e);
		}
	}
	
}
