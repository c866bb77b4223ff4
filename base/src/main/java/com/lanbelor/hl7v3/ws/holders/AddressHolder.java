/*
 * Wraps one address and answers queries for its parts by element name, returning their texts as
 * strings. Every list method and every single-value method goes through getPartList, which scans
 * the address's mixed content on each call. Results therefore reflect the address as it is at the
 * moment of the call.
 */
package com.lanbelor.hl7v3.ws.holders;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.ADXP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Reads the parts of an address (AD) by kind: the texts of all its city parts, state parts etc.
 */
public class AddressHolder {

    /**
     * May be null; the methods then return empty lists and null values instead of failing.
     */
    private final AD address;

    public AddressHolder(AD address) {
        this.address = address;
    }

    public AD getAddress() {
        return address;
    }

    /**
     * @param partName the element name of the part (city, state, postalCode ...)
     * @return the texts of the parts of this name in document order, an empty list if there are
     *         none
     */
    public List<String> getPartList(String partName) {
        // A fresh list on each call, so changing the result never changes the address.
        List<String> ret = new ArrayList<String>();
        if (address != null) {
            // The content mixes plain text with JAXBElement parts; text items fail the instanceof
            // test and are skipped.
            for (Serializable s : address.getContent()) {
                // Matches on the local part of the element name only and ignores the namespace.
                // partName must not be null, because equals is called on it as soon as a
                // JAXBElement is found. A part whose value is not an ADXP is skipped.
                if (s instanceof JAXBElement && partName.equals(((JAXBElement<?>) s).getName().getLocalPart())
                        && ((JAXBElement<?>) s).getValue() instanceof ADXP) {
                    // Adds the part's text even when that text is null, so the list can hold null
                    // entries.
                    ret.add(((ADXP) ((JAXBElement<?>) s).getValue()).getValue());
                }
            }
        }
        return ret;
    }

    private String first(String partName) {
        List<String> l = getPartList(partName);
        // Example: two city parts A then B give the list [A, B] and the result A. A null result
        // can mean there is no such part, or that the first part has null text.
        return l.isEmpty() ? null : l.get(0);
    }

    public List<String> getCityList() {
        return getPartList("city");
    }

    public List<String> getStateList() {
        return getPartList("state");
    }

    public List<String> getPostalCodeList() {
        return getPartList("postalCode");
    }

    public List<String> getCountryList() {
        return getPartList("country");
    }

    public List<String> getStreetAddressLineList() {
        return getPartList("streetAddressLine");
    }

    public List<String> getStreetNameList() {
        return getPartList("streetName");
    }

    public List<String> getHouseNumberList() {
        return getPartList("houseNumber");
    }

    /** @return the first city, null if none */
    public String getCity() {
        return first("city");
    }

    /** @return the first state, null if none */
    public String getState() {
        return first("state");
    }

    /** @return the first postal code, null if none */
    public String getPostalCode() {
        return first("postalCode");
    }

    /** @return the first country, null if none */
    public String getCountry() {
        return first("country");
    }

    /** @return the first street address line, null if none */
    public String getStreetAddressLine() {
        return first("streetAddressLine");
    }

    /** @return the first street name, null if none */
    public String getStreetName() {
        return first("streetName");
    }

    /** @return the first house number, null if none */
    public String getHouseNumber() {
        return first("houseNumber");
    }
}
