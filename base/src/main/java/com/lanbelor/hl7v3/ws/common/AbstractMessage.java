/*
 * Holds the header properties that every HL7 v3 message carries and exposes them through plain
 * getters and setters. The class is marked transient for JAXB and uses field access, so each
 * concrete message subclass marshals these fields as its own child elements and attributes, with
 * no wrapper element. Single-valued parts are set with setters. Repeating parts have only a getter
 * that creates the backing list on demand, so callers fill them by adding to the returned list. A
 * null single field or an empty list produces no XML.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Transmission wrapper (MCCI_MT000100UV01 / MCCI_MT000300UV01 header) shared by all HL7 v3 messages.
 * Not an XML type of its own: its properties are written as part of each message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class AbstractMessage implements com.lanbelor.hl7v3.ws.interfaces.Message {

    /**
     * Repeating header parts stay null until their getter first runs or unmarshalling fills them.
     * JAXB writes the field directly, so there is no setter, and replacing a list means clearing
     * and refilling the live one.
     */
    protected List<CS> realmCode;
    protected II typeId;
    protected List<II> templateId;
    protected II id;
    protected TS creationTime;
    protected ST securityText;
    protected CS versionCode;
    protected II interactionId;
    protected List<II> profileId;
    protected CS processingCode;
    protected CS processingModeCode;
    protected CS acceptAckCode;
    protected INT sequenceNumber;
    protected List<ED> attachmentText;
    protected List<MCCIMT000100UV01Receiver> receiver;
    protected List<MCCIMT000100UV01RespondTo> respondTo;
    /**
     * Unlike receiver, this holds a single sender, so setSender replaces any earlier value rather
     * than adding one.
     */
    protected MCCIMT000100UV01Sender sender;
    protected List<MCCIMT000100UV01AttentionLine> attentionLine;
    /**
     * Written as the ITSVersion attribute on the message element and omitted while null. The field
     * name keeps the attribute's capitalisation, so its accessors are getITSVersion and
     * setITSVersion.
     */
    @XmlAttribute(name = "ITSVersion")
    protected String ITSVersion;

    /**
     * Creates an empty list on the first call and returns that same instance afterwards, so
     * changes made to the result are what gets marshalled. Calling it on an unmarshalled message
     * with no realmCode elements leaves an empty, non-null list behind.
     */
    public List<CS> getRealmCode() {
        if (realmCode == null) {
            realmCode = new ArrayList<CS>();
        }
        return this.realmCode;
    }

    public II getTypeId() {
        return typeId;
    }

    public void setTypeId(II value) {
        this.typeId = value;
    }

    public List<II> getTemplateId() {
        if (templateId == null) {
            templateId = new ArrayList<II>();
        }
        return this.templateId;
    }

    public II getId() {
        return id;
    }

    public void setId(II value) {
        this.id = value;
    }

    public TS getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(TS value) {
        this.creationTime = value;
    }

    public ST getSecurityText() {
        return securityText;
    }

    public void setSecurityText(ST value) {
        this.securityText = value;
    }

    public CS getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(CS value) {
        this.versionCode = value;
    }

    public II getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(II value) {
        this.interactionId = value;
    }

    public List<II> getProfileId() {
        if (profileId == null) {
            profileId = new ArrayList<II>();
        }
        return this.profileId;
    }

    public CS getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(CS value) {
        this.processingCode = value;
    }

    public CS getProcessingModeCode() {
        return processingModeCode;
    }

    public void setProcessingModeCode(CS value) {
        this.processingModeCode = value;
    }

    public CS getAcceptAckCode() {
        return acceptAckCode;
    }

    public void setAcceptAckCode(CS value) {
        this.acceptAckCode = value;
    }

    public INT getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(INT value) {
        this.sequenceNumber = value;
    }

    public List<ED> getAttachmentText() {
        if (attachmentText == null) {
            attachmentText = new ArrayList<ED>();
        }
        return this.attachmentText;
    }

    public List<MCCIMT000100UV01Receiver> getReceiver() {
        if (receiver == null) {
            receiver = new ArrayList<MCCIMT000100UV01Receiver>();
        }
        return this.receiver;
    }

    public List<MCCIMT000100UV01RespondTo> getRespondTo() {
        if (respondTo == null) {
            respondTo = new ArrayList<MCCIMT000100UV01RespondTo>();
        }
        return this.respondTo;
    }

    public MCCIMT000100UV01Sender getSender() {
        return sender;
    }

    public void setSender(MCCIMT000100UV01Sender value) {
        this.sender = value;
    }

    public List<MCCIMT000100UV01AttentionLine> getAttentionLine() {
        if (attentionLine == null) {
            attentionLine = new ArrayList<MCCIMT000100UV01AttentionLine>();
        }
        return this.attentionLine;
    }

    public String getITSVersion() {
        return ITSVersion;
    }

    public void setITSVersion(String value) {
        this.ITSVersion = value;
    }
}
