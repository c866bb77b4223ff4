package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.extractor.RecordAddedExtractor;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.AcknowledgementCreator;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordNullifiedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01AssignedEntity;
import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01Organization;
import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03ContactParty;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Custodian;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Person;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDsId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientPatientPerson;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;
import com.lanbelor.hl7v3.ws.common.RoleClassContact;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.validation.xpath.extension.SSNChecker;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * 
 *         PIX Feed Handler, it checks that the feed Message has the necessary linkgroups and
 *         ID's. According to the Handler rules new IDs from the Notification Domain are extracted
 *         from the Message
 * 
 */
public class PIXFeedForward extends ZPIForward {

  /** Contains the supported Actions by this PIX Handler */
  private static List<String> RQ_SUPPORTED_ACTIONS = new ArrayList<String>();
  static {
    // Initialize the array of Supported Actions
    RQ_SUPPORTED_ACTIONS.add("urn:hl7-org:v3:PRPA_IN201301UV02");
    // Each action added here needs a matching branch in forward. Otherwise it reaches the final
    // else and is answered with an error acknowledgement.
    RQ_SUPPORTED_ACTIONS.add("urn:hl7-org:v3:PRPA_IN201302UV02");
    RQ_SUPPORTED_ACTIONS.add("urn:hl7-org:v3:PRPA_IN201303UV02");
    RQ_SUPPORTED_ACTIONS.add("urn:hl7-org:v3:PRPA_IN201304UV02");
  }

  @Override
  public boolean forward(ProxyTransaction trans, ZPIIntegrationConfiguration configuration) throws Exception {
    ArchiveLogMessage t = trans.log();
    // Get the HL7 Proxy Handler
    ProxyBaseInjectionHandler handler = trans.getActualHandler();

    // Processed Message
    Message feed = null;
    MCCIIN000002UV01 zpiAck = null;
    Message zpiFeed = null;

    // Only requests are handled here; responses pass through untouched and the method still
    // reports success.
    if (trans.isRq() == false) {
      // Only requests are forwarded
      return true;
    }

    else {
      // Get the SOAP Action of the Message and check if it supported by the Handler
      String soapAction = trans.getAction().getRqAction();
      // An action outside the supported list is left alone and gets no response from this handler.
      if (RQ_SUPPORTED_ACTIONS.contains(soapAction) == false) {
        return true;
      }

      try {

        // Get Last Processed Message in the Flow
        feed =
            (Message) MarshallerProvider.getPixManagerUnmarshaller().unmarshal(
                trans.getRootElemFromRq());

        // Get The Receiver OID
        II receivingDevice = MessageExtractor.extractReceiverID(feed);
        // A feed addressed to a different receiver device, or with no receiver root, is skipped
        // without setting a response.
        if (receivingDevice.getRoot() == null
            || configuration.getReceiverDeviceOID().equals(receivingDevice.getRoot()) == false) {
          t.addInfo("PIXFeedForward.forward: Receiver Device OID " + receivingDevice.getRoot()
              + " is different from the expected one " + configuration.getReceiverDeviceOID());
          return true;
        }

        // Get the Regional Domain
        String regionalDomain = configuration.getRegionalDomain();

        // Get the Organization Domain
        String organizationDomain = configuration.getOrganizationName();

        // Get the SSN domain
        String SSNDomain = configuration.getSSNDomain();

        // Get the Notification Domains
        List<String> notificationDomains = configuration.getNotificationDomains();

        // Get back the Patient from the feed Message
        Patient patient = HL7V3Util.getV3PatientFromFeedMsg(trans);

        // This prunes the patient in place before the grouped IDs are extracted from it, so the
        // extraction sees only regional and notification domain identifiers.
        filterIdentifiers(patient, regionalDomain, notificationDomains);

        // Get all the Grouped Ids
        List<II> groupedIds = PatientExtractor.extractGroupedIDs(patient);

        // Create a PIX consumer to send the Message
        PixV3Consumer consumer = new PixV3Consumer();
        // Prepare the client
        prepareClient(consumer, configuration, trans);

        // checkLinkgroupIds has three outcomes. It throws when the regional ID count is not
        // exactly one or a notification domain appears twice. It returns false when no
        // notification domain ID is present. Otherwise it returns true. Every exception lands in
        // the catch below.
        if (soapAction.equals("urn:hl7-org:v3:PRPA_IN201301UV02")) {
          // We have a PRPA_IN201301UV02 Message. This corresponds to a new Patient
          // Business rules checking before sending to ZPI
          // check that the Feed Contains the required Linkgroups.
          if (checkLinkgroupIds(groupedIds, regionalDomain, SSNDomain,
              configuration.getNotificationDomains()) == false) {
            // A new patient without any notification domain ID is rejected. The exception is
            // caught below, so the sender still gets an error acknowledgement.
            throw new Exception(
                "PIXFeedForward.forward: The feed doesn't contain the required attributes,  Message NOT forwarded to ZPI.");
          } else {

            t.addInfo("PIXFeedForward.forward: The feed contains the required attributes, forwarding to ZPI.");

            t.addInfo("PIXFeedForward.forward: Sending RECORD ADDED Message to ZPI.");
            // Get the new Message
            zpiFeed =
                getRecordAddedMessage(consumer, (PRPAMT201301UV02Patient) patient,
                    groupedIds, regionalDomain, organizationDomain, notificationDomains);
            // Send the Message
            zpiAck = consumer.recordAddedSend((PRPAIN201301UV02) zpiFeed);
          }

        }
        else if (soapAction.equals("urn:hl7-org:v3:PRPA_IN201302UV02")) {
          // We have a PRPA_IN201302UV02 Message. This corresponds to a Patient Information Update.
          // Checks if the Message has the required information if not it delete the Information
          // from the ZPI
          if (checkLinkgroupIds(groupedIds, regionalDomain, SSNDomain,
              configuration.getNotificationDomains()) == false) {

            // An update that has lost all its notification domain IDs removes the regional ID from
            // the ZPI instead of revising it.
            t.addInfo("PIXFeedForward.forward: The feed doesn't contain the required attributes, deleting from ZPI.");

            t.addInfo("PIXFeedForward.forward: Sending DUPLICATES RESOLVED Message to ZPI.");

            // We should do a 304 and delete the information from the ZPI
            zpiFeed =
                getDeleteMessage(consumer, groupedIds, regionalDomain, organizationDomain,
                    getMergeKnownPatient(configuration));

            // send the Message
            zpiAck = consumer.duplicatesResolvedSend((PRPAIN201304UV02) zpiFeed);
          }

          // We have a Good Patient
          else {

            t.addInfo("PIXFeedForward.forward: The feed contains the required attributes, forwarding to ZPI.");

            t.addInfo("PIXFeedForward.forward: Sending RECORD REVISED Message to ZPI.");

            // Get the New Message
            zpiFeed =
                getRecordRevisedMessage(consumer,
                    (PRPAMT201302UV02Patient) patient, groupedIds, regionalDomain,
                    organizationDomain, notificationDomains);
            // Send the Message
            zpiAck = consumer.recordRevisedSend((PRPAIN201302UV02) zpiFeed);
          }
        }
        else if (soapAction.equals("urn:hl7-org:v3:PRPA_IN201303UV02")) {
          // We have a PRPA_IN201303UV02 Message

          t.addInfo("PIXFeedForward.forward: The feed contains the required attributes, forwarding to ZPI.");

          // This action is not run through checkLinkgroupIds, so getDeleteMessage's own
          // one-regional-ID check is the only guard here.
          t.addInfo("PIXFeedForward.forward: Sending DUPLICATES RESOLVED Message to ZPI.");

          // We should do a 304 and delete the information from the ZPI
          zpiFeed =
              getDeleteMessage(consumer, groupedIds, regionalDomain, organizationDomain,
                  getMergeKnownPatient(configuration));
          // send the Message
          zpiAck = consumer.duplicatesResolvedSend((PRPAIN201304UV02) zpiFeed);
        }
        else if (soapAction.equals("urn:hl7-org:v3:PRPA_IN201304UV02")) {
          // We have a PRPA_IN201304UV02 Message. The survivor stays, the donor (the prior
          // registration) is deleted from the ZPI.

          t.addInfo("PIXFeedForward.forward: Sending DUPLICATES RESOLVED Message for the donor to ZPI.");

          zpiFeed =
              getDeleteMessage(consumer,
                  DuplicatesResolvedExtractor.extractReplacementIDs((PRPAIN201304UV02) feed),
                  regionalDomain, organizationDomain, getMergeKnownPatient(configuration));
          // send the Message
          zpiAck = consumer.duplicatesResolvedSend((PRPAIN201304UV02) zpiFeed);
        } else {
          // Reachable only if RQ_SUPPORTED_ACTIONS holds an action without a branch above.
          throw new Exception("PIXFeedForward.forward: The following action " + soapAction
              + "is NOT supported by the Handler.");
        }
      } catch (Exception e) {
        e.printStackTrace();
        // A null zpiAck means no acknowledgement was obtained, so an error acknowledgement is
        // built in its place.
        if (zpiAck == null) {
          // Inform about the error in the ZPI forwarding
          t.addInfo("PIXFeedForward.forward: The Feed could not be Forwarded to the ZPI "
              + e.getMessage());

          AcknowledgementCreator creator = new AcknowledgementCreator();

          // If unmarshalling failed, feed is null and the acknowledgement carries no referenced
          // message ID.
          creator.addERRORAcknowledgement(
              feed != null ? feed.getId() : null, // Message ID of the Processed Message
              "The Feed could not be Forwarded to the ZPI: " + e.getMessage(), null, null);

          // We can reverse the IDs from the Message
          if (feed != null) {
            // Sender and receiver are swapped from the feed so the acknowledgement goes back to
            // the party that sent it. When feed is null, neither is set.
            creator.setSender(RecordAddedExtractor.extractReceiverID(feed),
                RecordAddedExtractor.extractReceiverOrganizationID(feed));
            creator.addReceiver(RecordAddedExtractor.extractSenderID(feed),
                RecordAddedExtractor.extractSenderOrganizationID(feed));
          }
          zpiAck = (MCCIIN000002UV01) creator.getMessage();
        }
      }

      // update the Message Sent to the ZPI in the LOG
      if (zpiFeed != null) {
        // zpiFeed can be set even when sending it failed, so this log entry does not prove
        // delivery.
        t.addFine("PIXFeedForward.forward: Message forwarded to the ZPI:"
            + toString(zpiFeed, MarshallerProvider.getPixManagerMarshaller()));
      }

      // update the Message Returned From the ZPI in the LOG
      if (zpiAck != null) {
        t.addFine("PIXFeedForward.forward: Message Returned By the ZPI:"
            + toString(zpiAck, MarshallerProvider.getPixManagerMarshaller()));
      }

      // The acknowledgement goes to the sender's address under the response action and carries the
      // sender's message ID.
      SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(),
          "SOAP 1.2 Protocol"), trans.getAction().getRspAction(), // SOAP ACTION
          null,
          trans.getSndMsgID(),
          null,
          null
          );

      // Create the SOAP request from the Acknowledgement Message
      SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter,
          MessageMarshaller.toDocument(zpiAck));

      // Add the Acknowledgement Message to the Transaction
      trans.setRspMessage(soapMsg);

    }
    // Every path that does not throw returns true. Errors are reported through the
    // acknowledgement, not the return value.
    return true;
  }

  /**
   * Function to reply with the Record Added Message
   * 
   * @param consumer
   * @param patient
   * @param newLinkedIdentifiers
   * @param regionalDomain
   * @param organizationName
   * @param notificationDomains
   * @return
   */
  private PRPAIN201301UV02 getRecordAddedMessage(V3Client consumer, PRPAMT201301UV02Patient patient,
      List<II> newLinkedIdentifiers, String regionalDomain, String organizationName,
      List<String> notificationDomains) throws InvalidFieldException {

    // Using the Record Added Creator
    RecordAddedCreator creator = new RecordAddedCreator();

    // Set up the Sender and Receiver
    creator.addReceiver(consumer.getReceiverDevice(), consumer.getReceiverOrganization());
    creator.setSender(consumer.getSenderDevice(), consumer.getSenderOrganization());

    PRPAIN201301UV02 ret = (PRPAIN201301UV02) creator.getMessage();

    PRPAIN201301UV02MFMIMT700701UV01Subject1 subject1 =
        (PRPAIN201301UV02MFMIMT700701UV01Subject1) ret.getControlActProcess().getSubject().get(0);
    // The patient is attached here and then edited further below. The provider organization,
    // custodian and identifiers are all set on this same object afterwards.
    subject1.getRegistrationEvent().getSubject1().setPatient(patient);

    // if a new Organization has been added we try to update the identifier
    if (organizationName != null) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      organization.getId().add(IdentifierCreator.createIdentifier(regionalDomain, null));
      ON name = new ON();
      name.setValue(organizationName);
      organization.getName().add(name);
      patient.setProviderOrganization(organization);
    }

    // The three checks below guarantee a provider organization with at least one ID and one
    // contact party. The ID may be a null ID flavored "NA". This is why get(0) further down cannot
    // fail.
    if (patient.getProviderOrganization() == null) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      patient.setProviderOrganization(organization);
    }
    if (patient.getProviderOrganization().getId().size() == 0) {
      // add a Nil Providing Id MANDATORY
      patient.getProviderOrganization().getId().add(BasicCreator.createNullID("NA"));
    }
    if (patient.getProviderOrganization().getContactParty().size() == 0) {
      COCTMT150003UV03ContactParty contactParty = new COCTMT150003UV03ContactParty();
      contactParty.setClassCode(RoleClassContact.CON);
      patient.getProviderOrganization().getContactParty().add(contactParty);
    }

    MFMIMT700701UV01Custodian custodian = new MFMIMT700701UV01Custodian();
    custodian.getTypeCode().add("CST");
    COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
    assignedEntity.setClassCode("ASSIGNED");
    // The custodian reuses the first provider organization ID, which may be the "NA" null ID.
    assignedEntity.getId().add(patient.getProviderOrganization().getId().get(0));

    // add a name to the organization if defined. This may not be defined.
    if (patient.getProviderOrganization().getName() != null
        && patient.getProviderOrganization().getName().size() > 0) {
      COCTMT090003UV01Organization organization = new COCTMT090003UV01Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      EN en = new EN();
      en.setValue(((ON) patient.getProviderOrganization().getName().get(0)).getValue());
      organization.getName().add(en);

      assignedEntity
          .setAssignedOrganization(ObjectFactories.pixmanagerObjectFactory
              .createCOCTMT090003UV01AssignedEntityAssignedOrganization(organization));
    }

    custodian.setAssignedEntity(assignedEntity);
    subject1.getRegistrationEvent().setCustodian(custodian);

    // Rebuild the identifiers unless the Patient only has one Id in the Regional domain
    if (patient.getId().size() != 1 || !regionalDomain.equals(((II) patient.getId().get(0)).getRoot())) {
      // delete the current Patient Ids.
      patient.getId().clear();
      // delete the current Scoped IDs
      ((PRPAMT201301UV02Person) patient.getPatientPerson().getValue()).getAsOtherIDs().clear();

      // Extract the Id of the regional domain from the List of Ids
      II regionalIdentifier = extractDomainIds(newLinkedIdentifiers, regionalDomain).get(0);

      // Add the Identifier Found to the list of Ids of the Patient
      patient.getId().add(regionalIdentifier);

      // add a Scoped Identifier for every other Notification Domain
      for (String domain : notificationDomains) {
        // extractDomainIds never returns null. A domain with no matching ID is simply skipped.
        // checkLinkgroupIds allows at most one ID per domain, so only the first match is used.
        List<II> ids = extractDomainIds(newLinkedIdentifiers, domain);
        // we can get the correct ID
        if (ids != null && ids.size() > 0) {
          PRPAMT201301UV02OtherIDs parWrapper = new PRPAMT201301UV02OtherIDs();
          parWrapper.getClassCode().add("PAT");

          parWrapper.getId().add(ids.get(0));
          COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
          org.setClassCode("ORG");
          org.setDeterminerCode("INSTANCE");
          II orgIdentifier = new II();
          // The scoping organization is identified by the domain root alone, with no extension.
          orgIdentifier.setRoot(ids.get(0).getRoot());
          org.getId().add(orgIdentifier);
          parWrapper.setScopingOrganization(org);

          ((PRPAMT201301UV02Person) patient.getPatientPerson().getValue()).getAsOtherIDs().add(
              parWrapper);

        }
      }
    }
    // The returned message contains the patient as edited above.
    return ret;
  }

  /**
   * Function to reply with the Record Revised Message
   * 
   * @param consumer
   * @param patient
   * @param newLinkedIdentifiers
   * @param regionalDomain
   * @param organizationName
   * @param notificationDomains
   * @return
   */
  private PRPAIN201302UV02 getRecordRevisedMessage(V3Client consumer,
      PRPAMT201302UV02Patient patient, List<II> newLinkedIdentifiers, String regionalDomain,
      String organizationName, List<String> notificationDomains) throws InvalidFieldException {
    // Using the Record REvised Creator
    RecordRevisedCreator creator = new RecordRevisedCreator();
    // Set up the Sender and Receiver
    creator.addReceiver(consumer.getReceiverDevice(), consumer.getReceiverOrganization());
    creator.setSender(consumer.getSenderDevice(), consumer.getSenderOrganization());

    // This builds the same structure as getRecordAddedMessage, using the 201302 wrapper and ID
    // types.
    PRPAIN201302UV02 ret = (PRPAIN201302UV02) creator.getMessage();

    PRPAIN201302UV02MFMIMT700701UV01Subject1 subject1 =
        (PRPAIN201302UV02MFMIMT700701UV01Subject1) ret.getControlActProcess().getSubject().get(0);
    subject1.getRegistrationEvent().getSubject1().setPatient(patient);

    // if a new Organization has been added we try to update the identifier
    if (organizationName != null) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      organization.getId().add(IdentifierCreator.createIdentifier(regionalDomain, null));
      ON name = new ON();
      name.setValue(organizationName);
      organization.getName().add(name);
      patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory
          .createPRPAMT201302UV02PatientProviderOrganization(organization));
    }

    // Provider Organization is nillable and Mandatory
    if (patient.getProviderOrganization() == null || patient.getProviderOrganization().isNil()) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory
          .createPRPAMT201302UV02PatientProviderOrganization(organization));
    }

    // After this check and the next, the provider organization always has at least one ID and one
    // contact party.
    if (patient.getProviderOrganization().getValue().getId().size() == 0) {
      // add a Nil Providing Id MANDATORY
      patient.getProviderOrganization().getValue().getId().add(BasicCreator.createNullID("NA"));
    }
    if (patient.getProviderOrganization().getValue().getContactParty().size() == 0) {
      COCTMT150003UV03ContactParty contactParty = new COCTMT150003UV03ContactParty();
      contactParty.setClassCode(RoleClassContact.CON);
      patient.getProviderOrganization().getValue().getContactParty().add(contactParty);
    }

    MFMIMT700701UV01Custodian custodian = new MFMIMT700701UV01Custodian();
    custodian.getTypeCode().add("CST");
    COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
    assignedEntity.setClassCode("ASSIGNED");
    // The custodian reuses the first provider organization ID, which may be the "NA" null ID.
    assignedEntity.getId().add(patient.getProviderOrganization().getValue().getId().get(0));

    if (patient.getProviderOrganization().getValue().getName() != null
        && patient.getProviderOrganization().getValue().getName().size() > 0) {
      COCTMT090003UV01Organization organization = new COCTMT090003UV01Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      EN en = new EN();
      en.setValue(((ON) patient.getProviderOrganization().getValue().getName().get(0)).getValue());
      organization.getName().add(en);

      assignedEntity
          .setAssignedOrganization(ObjectFactories.pixmanagerObjectFactory
              .createCOCTMT090003UV01AssignedEntityAssignedOrganization(organization));
    }

    custodian.setAssignedEntity(assignedEntity);
    subject1.getRegistrationEvent().setCustodian(custodian);

    // Rebuild the identifiers unless the Patient only has one Id in the Regional domain
    if (patient.getId().size() != 1
        || !regionalDomain.equals(((PRPAMT201302UV02PatientId) patient.getId().get(0)).getRoot())) {
      // delete the current Patient Ids.
      patient.getId().clear();
      // delete the current Scoped IDs
      ((PRPAMT201302UV02PatientPatientPerson) patient.getPatientPerson().getValue())
          .getAsOtherIDs().clear();

      // Extract the Id of the regional domain from the List of Ids
      II regionalIdentifier = extractDomainIds(newLinkedIdentifiers, regionalDomain).get(0);
      // The 201302 model uses its own ID type. Only the assigning authority name, extension and
      // root are copied from the II.
      PRPAMT201302UV02PatientId patientId = new PRPAMT201302UV02PatientId();
      patientId.setAssigningAuthorityName(regionalIdentifier.getAssigningAuthorityName());
      patientId.setExtension(regionalIdentifier.getExtension());
      patientId.setRoot(regionalIdentifier.getRoot());

      // Add the Identifier Found to the list of Ids of the Patient
      patient.getId().add(patientId);

      // add a Scoped Identifier for every other Notification Domain
      for (String domain : notificationDomains) {
        List<II> ids = extractDomainIds(newLinkedIdentifiers, domain);
        // we can get the correct ID
        if (ids != null && ids.size() > 0) {
          PRPAMT201302UV02OtherIDs parWrapper = new PRPAMT201302UV02OtherIDs();
          parWrapper.getClassCode().add("PAT");

          // Same copy as above, limited to the assigning authority name, extension and root.
          PRPAMT201302UV02OtherIDsId asOtherId = new PRPAMT201302UV02OtherIDsId();
          asOtherId.setAssigningAuthorityName(ids.get(0).getAssigningAuthorityName());
          asOtherId.setExtension(ids.get(0).getExtension());
          asOtherId.setRoot(ids.get(0).getRoot());

          parWrapper.getId().add(asOtherId);

          COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
          org.setClassCode("ORG");
          org.setDeterminerCode("INSTANCE");
          II orgIdentifier = new II();
          // The scoping organization is identified by the domain root alone.
          orgIdentifier.setRoot(ids.get(0).getRoot());
          org.getId().add(orgIdentifier);
          parWrapper.setScopingOrganization(org);

          ((PRPAMT201302UV02PatientPatientPerson) patient.getPatientPerson().getValue())
              .getAsOtherIDs().add(parWrapper);

        }
      }

    }
    return ret;
  }

  /**
   * Function to reply with the Record Nullified Message
   * 
   * @param consumer
   * @param patient
   * @param newLinkedIdentifiers
   * @param regionalDomain
   * @param notificationDomains
   * @return
   */
  private PRPAIN201303UV02 getRecordNullifiedMessage(V3Client consumer,
      PRPAMT201305UV02Patient patient, List<II> newLinkedIdentifiers, String regionalDomain,
      List<String> notificationDomains) throws InvalidFieldException {

    // Using the Record Nullified Creator
    RecordNullifiedCreator creator = new RecordNullifiedCreator();

    // Set up the Sender and Receiver
    creator.addReceiver(consumer.getReceiverDevice(), consumer.getReceiverOrganization());
    creator.setSender(consumer.getSenderDevice(), consumer.getSenderOrganization());

    PRPAIN201303UV02 ret = (PRPAIN201303UV02) creator.getMessage();

    PRPAIN201303UV02MFMIMT700701UV01Subject1 subject1 =
        (PRPAIN201303UV02MFMIMT700701UV01Subject1) ret.getControlActProcess().getSubject().get(0);
    // The patient is attached as given. Only the custodian is added below.
    subject1.getRegistrationEvent().getSubject1().setPatient(patient);

    // if we have an organization ID we add to the custodian structure. If this is NULL we cannot
    // add the custodian
    // structure
    if (patient.getProviderOrganization() != null
        && patient.getProviderOrganization().getValue().getId().size() > 0) {
      MFMIMT700701UV01Custodian custodian = new MFMIMT700701UV01Custodian();
      custodian.getTypeCode().add("CST");
      COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
      assignedEntity.setClassCode("ASSIGNED");
      assignedEntity.getId().add(patient.getProviderOrganization().getValue().getId().get(0));

      custodian.setAssignedEntity(assignedEntity);
      subject1.getRegistrationEvent().setCustodian(custodian);
    }

    return ret;
  }

  /**
   * Function to reply with the Delete Message
   * 
   * @param consumer
   * @param newLinkedIdentifiers
   * @param regionalDomain
   * @param organizationName
   * @param mergeKnownPatient
   * @return
   */
  private PRPAIN201304UV02 getDeleteMessage(V3Client consumer, List<II> newLinkedIdentifiers,
      String regionalDomain, String organizationName, PRPAMT201303UV02Patient mergeKnownPatient)
      throws Exception {

    // We use a Duplicates Resolve CReator
    DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();

    // Set up the Sender and Receiver
    creator.addReceiver(consumer.getReceiverDevice(), consumer.getReceiverOrganization());
    creator.setSender(consumer.getSenderDevice(), consumer.getSenderOrganization());

    // add the Identifiers to be deleted. we only allow one Regional Identifier per Message
    List<II> donorIds = extractDomainIds(newLinkedIdentifiers, regionalDomain);
    if (donorIds.size() != 1) {
      throw new Exception("ONLY one regional ID per PATIENT alloward");
    }

    // Only the extension, root and assigning authority name are carried into the donor ID.
    II donorId = new II();
    donorId.setExtension(donorIds.get(0).getExtension());
    donorId.setRoot(donorIds.get(0).getRoot());
    donorId.setAssigningAuthorityName(donorIds.get(0).getAssigningAuthorityName());

    creator.addMegeId(donorId);

    PRPAIN201304UV02 ret = (PRPAIN201304UV02) creator.getMessage();

    // if a new Organization has been added we try to update the identifier
    if (organizationName != null) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      organization.getId().add(IdentifierCreator.createIdentifier(regionalDomain, null));
      ON name = new ON();
      name.setValue(organizationName);
      organization.getName().add(name);
      mergeKnownPatient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory
          .createPRPAMT201302UV02PatientProviderOrganization(organization));
    }

    // Provider Organization is nillable and Mandatory
    if (mergeKnownPatient.getProviderOrganization() == null
        || mergeKnownPatient.getProviderOrganization().isNil()) {
      COCTMT150003UV03Organization organization = new COCTMT150003UV03Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      mergeKnownPatient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory
          .createPRPAMT201305UV02PatientProviderOrganization(organization));
    }

    // This guarantees at least one provider organization ID, even if it is the "NA" null ID, so
    // get(0) below cannot fail.
    if (mergeKnownPatient.getProviderOrganization().getValue().getId().size() == 0) {
      // add a Nil Providing Id MANDATORY
      mergeKnownPatient.getProviderOrganization().getValue().getId()
          .add(BasicCreator.createNullID("NA"));
    }
    if (mergeKnownPatient.getProviderOrganization().getValue().getContactParty().size() == 0) {
      COCTMT150003UV03ContactParty contactParty = new COCTMT150003UV03ContactParty();
      contactParty.setClassCode(RoleClassContact.CON);
      mergeKnownPatient.getProviderOrganization().getValue().getContactParty().add(contactParty);
    }

    MFMIMT700701UV01Custodian custodian = new MFMIMT700701UV01Custodian();
    custodian.getTypeCode().add("CST");
    COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
    assignedEntity.setClassCode("ASSIGNED");
    // The custodian reuses the first provider organization ID.
    assignedEntity.getId().add(mergeKnownPatient.getProviderOrganization().getValue().getId().get(0));

    if (mergeKnownPatient.getProviderOrganization().getValue().getName() != null
        && mergeKnownPatient.getProviderOrganization().getValue().getName().size() > 0) {
      COCTMT090003UV01Organization organization = new COCTMT090003UV01Organization();
      organization.setClassCode("ORG");
      organization.setDeterminerCode("INSTANCE");
      EN en = new EN();
      en.setValue(((ON) mergeKnownPatient.getProviderOrganization().getValue().getName().get(0))
          .getValue());
      organization.getName().add(en);

      assignedEntity
          .setAssignedOrganization(ObjectFactories.pixmanagerObjectFactory
              .createCOCTMT090003UV01AssignedEntityAssignedOrganization(organization));
    }

    custodian.setAssignedEntity(assignedEntity);
    ((PRPAIN201304UV02MFMIMT700701UV01Subject1) ret.getControlActProcess().getSubject().get(0))
        .getRegistrationEvent().setCustodian(custodian);

    // Add the Patient Data at the end
    ((PRPAIN201304UV02MFMIMT700701UV01Subject1) ret.getControlActProcess().getSubject().get(0))
        .getRegistrationEvent().getSubject1().setPatient(mergeKnownPatient);
    return ret;
  }

  /**
   * Method to check if the incoming link groups are cumpliant with the Handler Rules. Rules: exactly
   * one Regional Identifier, at most one Identifier per Notification Domain and at least one
   * Notification Domain Identifier. If an SSN is present it must have a valid format.
   * 
   * @param Ids
   *          the list of Identifiers
   * @param regionalDomain
   *          the Regional domain
   * @param SSNDomain
   *          the SSN domain, may be null
   * @param notificationDomains
   *          the Notification domains
   * @throws Exception
   *           an exception is thrown if there is not exactly one Identifier in the Regional
   *           Domain, more than one in a Notification Domain, or an invalid SSN
   * @return true if the Linkgroup is compilant false otherwise
   */
  private boolean checkLinkgroupIds(List<II> Ids, String regionalDomain, String SSNDomain,
      List<String> notificationDomains) throws Exception {
    boolean ret = true;

    // Only One domain regional ID is allowed
    if (extractDomainIds(Ids, regionalDomain).size() != 1) {
      // The regional check comes first, so a feed with no regional ID always throws. It never
      // reaches the false result.
      throw new Exception("The Patient has 0 or more than 1 Regional identifier.");
    }

    // at least one notification domains have been added then the Patient is correct
    int count = 0;
    // Example: domains A and B with IDs A:1 and B:0 give count 1 and a true result. A:2 throws.
    for (String domain : notificationDomains) {
      int domainCount = extractDomainIds(Ids, domain).size();
      if (domainCount > 1) {
        throw new Exception("More than One Identifier exists for this Domain: " + domain);
      }
      else if (domainCount == 1) {
        count++;
      }
    }
    // no Notification Ids found
    if (count == 0) {
      // A false result is not an error. Callers decide whether it means rejecting the feed or
      // deleting the patient.
      ret = false;
    }
    // some Notification Ids found, lets check the validity of the SSN
    else {
      // Check this only if the SSN Domain has been defined
      if (SSNDomain != null) {
        // The SSN is checked only when at least one notification ID exists and an SSN domain is
        // configured.
        List<II> SSNIds = extractDomainIds(Ids, SSNDomain);
        // Only check the SSN if found
        if (SSNIds.size() > 0) {
          // Only the first SSN domain ID is validated. Any others are not checked.
          if (SSNChecker.checkSsnNumber(SSNIds.get(0).getExtension()) == false) {
            throw new Exception("The SSN doesn't have the appropriate Format.");
          }
        }
      }
    }

    return ret;
  }

  /**
   * Extracts all the IDs included in the given domain from the list of IDs
   * 
   * @param Ids
   * @param domain
   * @return
   */
  private List<II> extractDomainIds(List<II> Ids, String domain) {
    // Use an array list to simplify the management of the data
    List<II> ret = new ArrayList<II>();
    // Loop and add
    for (II id : Ids) {
      // Add the ID if its root is not null and of the required domain
      if (id.getRoot() != null && domain.equals(id.getRoot())) {
        // Matching is an exact string comparison on the root. The extension is ignored and IDs
        // with a null root never match. Duplicates are kept, so callers can count them.
        ret.add(id);
      }
    }
    // This is always a new list, empty when nothing matches, never null.
    return ret;
  }

  /**
   * This edits the patient in place. The result is always true.
   */
  private boolean filterIdentifiers(Patient pat, String regionalDomain,
      List<String> notificationDomains) {
    boolean ret = true;

    // Keep only the Regional and Notification Domain identifiers
    for (Iterator idIterator = pat.getId().iterator(); idIterator.hasNext();) {
      II id = (II) idIterator.next();
      // Patient IDs are kept if rooted at the regional domain or at a notification domain. IDs
      // with a null root match neither and are removed.
      if (regionalDomain.equals(id.getRoot()) == false) {
        if (notificationDomains.contains(id.getRoot()) == false)
          idIterator.remove();
      }
    }

    if (pat.getPatientPerson() != null
        && ((Person) pat.getPatientPerson().getValue()).getAsOtherIDs() != null) {
      // Iterator removal lets entries be dropped while looping without a concurrent modification
      // error.
      for (Iterator otherIdsIterator = ((Person) pat.getPatientPerson().getValue()).getAsOtherIDs()
          .iterator(); otherIdsIterator.hasNext();) {
        OtherIDs otherIds = (OtherIDs) otherIdsIterator.next();

        for (Iterator idIterator = otherIds.getId().iterator(); idIterator.hasNext();) {
          II id = (II) idIterator.next();
          // Other IDs keep only notification domain roots. A regional ID listed here is removed,
          // unlike in the patient ID list.
          if (notificationDomains.contains(id.getRoot()) == false) {
            idIterator.remove();
          }
        }
        // A wrapper left with no IDs is removed entirely, so no empty scoped identifier is
        // forwarded.
        if (otherIds.getId().size() == 0) {
          otherIdsIterator.remove();
        }

      }
    }
    return ret;
  }

}
