/*
 * Holds a parsed XML document and a SOAP attachment part together in one mutable object; each
 * starts as passed to the constructor and can be read or replaced later.
 */
package com.lanbelor.proxy.handler.cda;

import javax.xml.soap.AttachmentPart;

import org.w3c.dom.Document;

public class MAttachment {

    private Document inputCda = null;
    private AttachmentPart attachPart = null;
    
    /**
     * Stores both references as given, without checks, so either may be null.
     */
    public MAttachment( Document inputCda, AttachmentPart attachPart)
    {
    this.inputCda = inputCda;
    this.attachPart = attachPart;
    }

    public Document getInputCda() {
        return inputCda;
    }

    public void setInputCda(Document inputCda) {
        this.inputCda = inputCda;
    }

    public AttachmentPart getAttachPart() {
        return attachPart;
    }

    public void setAttachPart(AttachmentPart attachPart) {
        this.attachPart = attachPart;
    }
}
