/*
 * Describes one person's access entry: the person's author metadata, an end date for validity and
 * a flag for whether the person is an intended recipient. It is Serializable so it can travel
 * inside the request and response classes that hold lists of it.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;

import java.io.Serializable;
import java.util.Date;

public class EFAPermission implements Serializable {

    private static final long serialVersionUID = -3318714961158063828L;

    private AuthorMetadataClientDto person;
    /**
     * Null means no end date was set; the Date object is stored and returned by reference, so
     * changing it through a getter result changes this entry.
     */
    private Date validityTo;
    private boolean intendedRecipient;

    public EFAPermission() {
        this.person = null;
        this.validityTo = null;
        // The flag is false unless the three-argument constructor or the setter sets it.
        this.intendedRecipient = false;
    }

    public EFAPermission(AuthorMetadataClientDto person, Date validityTo, boolean intendedRecipient) {
        this.person = person;
        this.validityTo = validityTo;
        this.intendedRecipient = intendedRecipient;
    }

    public AuthorMetadataClientDto getPerson() {
        return this.person;
    }

    public void setPerson(AuthorMetadataClientDto person) {
        this.person = person;
    }

    public Date getValidityTo() {
        return this.validityTo;
    }

    public void setValidityTo(Date validityTo) {
        this.validityTo = validityTo;
    }

    public boolean isIntendedRecipient() {
        return this.intendedRecipient;
    }

    public void setIntendedRecipient(boolean intendedRecipient) {
        this.intendedRecipient = intendedRecipient;
    }

    @Override
    public String toString() {
        // Prints the person through its own toString and the date through Date.toString; either
        // prints as null when unset.
        return "EFAPermission [Person=" + this.person + ", ValidityTo=" + this.validityTo
                + ", IsIntendedRecipient=" + this.intendedRecipient + "]";
    }
}
