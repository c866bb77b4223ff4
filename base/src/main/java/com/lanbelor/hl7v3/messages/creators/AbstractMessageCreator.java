/*
 * Base for all message creators. The constructor fills the fixed wrapper fields of the given
 * message at once, and setSender and addReceiver then add device parts built by createDevice.
 * Subclasses call initControlAct to prepare their control act with its trigger event. getMessage
 * returns the same object that was passed in, so every change made through the creator shows in
 * it.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.interfaces.MessageCreator;
import com.lanbelor.hl7v3.ws.common.AbstractControlActProcess;
import com.lanbelor.hl7v3.ws.common.AbstractMessage;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Agent;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Device;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Organization;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Receiver;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Sender;

import java.util.Date;

/**
 * Builds the transmission wrapper of a message: a new id (a UUID), the creation time, the
 * interaction id, processing codes, sender and receivers.
 *
 * @param <M> the message class
 */
public abstract class AbstractMessageCreator<M extends AbstractMessage> implements MessageCreator<M> {

    /** OID of the HL7 interaction ids and trigger event codes */
    public static final String HL7_INTERACTION_OID = "2.16.840.1.113883.1.6";

    /**
     * The message passed to the constructor; all setters change this same object.
     */
    protected final M message;

    /**
     * @param message the new message
     * @param interactionId e.g. "PRPA_IN201301UV02"
     * @param acceptAckCode AL (always) for requests, NE (never) for answers
     */
    protected AbstractMessageCreator(M message, String interactionId, String acceptAckCode) {
        this.message = message;
        message.setITSVersion("XML_1.0");
        // Each creator gives its message a new random UUID as id and the current time as creation
        // time.
        message.setId(BasicCreator.generateUniqueUUID());
        message.setCreationTime(BasicCreator.createTS(new Date()));
        message.setInteractionId(IdentifierCreator.createIdentifier(HL7_INTERACTION_OID, interactionId));
        // Processing code P and processing mode T are fixed; only the acceptAckCode differs
        // between subclasses.
        message.setProcessingCode(CodeCreator.createCode("P", CS.class));
        message.setProcessingModeCode(CodeCreator.createCode("T", CS.class));
        message.setAcceptAckCode(CodeCreator.createCode(acceptAckCode, CS.class));
    }

    /**
     * Initializes a control act: classCode CACT, moodCode EVN and the trigger event code.
     */
    protected static <C extends AbstractControlActProcess> C initControlAct(C controlAct, String triggerEvent) {
        controlAct.setClassCode("CACT");
        controlAct.setMoodCode("EVN");
        // The trigger event code is created together with HL7_INTERACTION_OID. The same control
        // act object is returned, so the call can be chained.
        controlAct.setCode(CodeCreator.createCode(triggerEvent, HL7_INTERACTION_OID, null, CD.class));
        return controlAct;
    }

    /**
     * @return a device (classCode DEV) with the id, acting for the organization if it is not null
     */
    public static MCCIMT000100UV01Device createDevice(II deviceId, II organizationId) {
        MCCIMT000100UV01Device device = new MCCIMT000100UV01Device();
        device.setClassCode("DEV");
        device.setDeterminerCode("INSTANCE");
        // A missing device id becomes an id with null flavor NA, so the device always holds
        // exactly one id.
        device.getId().add(deviceId != null ? deviceId : BasicCreator.createNullID("NA"));
        // Without an organization id, no asAgent part is built.
        if (organizationId != null) {
            MCCIMT000100UV01Organization org = new MCCIMT000100UV01Organization();
            org.setClassCode("ORG");
            org.setDeterminerCode("INSTANCE");
            org.getId().add(organizationId);
            MCCIMT000100UV01Agent agent = new MCCIMT000100UV01Agent();
            agent.setClassCode("AGNT");
            agent.setRepresentedOrganization(ObjectFactories.pixmanagerObjectFactory.createMCCIMT000100UV01AgentRepresentedOrganization(org));
            device.setAsAgent(ObjectFactories.pixmanagerObjectFactory.createMCCIMT000100UV01DeviceAsAgent(agent));
        }
        return device;
    }

    @Override
    public void setSender(II deviceId, II organizationId) {
        // setSender replaces any earlier sender, whereas addReceiver appends, so a message can
        // list several receivers.
        MCCIMT000100UV01Sender sender = new MCCIMT000100UV01Sender();
        sender.setTypeCode("SND");
        sender.setDevice(createDevice(deviceId, organizationId));
        message.setSender(sender);
    }

    @Override
    public void addReceiver(II deviceId, II organizationId) {
        MCCIMT000100UV01Receiver receiver = new MCCIMT000100UV01Receiver();
        receiver.setTypeCode("RCV");
        receiver.setDevice(createDevice(deviceId, organizationId));
        message.getReceiver().add(receiver);
    }

    @Override
    public M getMessage() {
        return message;
    }
}
