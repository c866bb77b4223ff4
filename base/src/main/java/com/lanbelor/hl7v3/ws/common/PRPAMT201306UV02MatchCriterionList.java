/*
 * Groups the matching options of a patient query: an II id, the match algorithm and the minimum
 * degree of match. The last two are wrapped in JAXBElement, so each can be absent, present or
 * explicitly nil in the XML, and JAXB writes them in the order id, matchAlgorithm,
 * minimumDegreeMatch.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201306UV02.MatchCriterionList</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.MatchCriterionList", propOrder = {
    "id",
    "matchAlgorithm",
    "minimumDegreeMatch"
})
public class PRPAMT201306UV02MatchCriterionList {

    protected II id;
    // A null field means no matchAlgorithm element is written; a JAXBElement marks the element as
    // present and carries its own name, namespace and nil state.
    @XmlElementRef(name = "matchAlgorithm", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201306UV02MatchAlgorithm> matchAlgorithm;
    @XmlElementRef(name = "minimumDegreeMatch", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201306UV02MinimumDegreeMatch> minimumDegreeMatch;

    public II getId() {
        return id;
    }

    public void setId(II value) {
        this.id = value;
    }

    public JAXBElement<PRPAMT201306UV02MatchAlgorithm> getMatchAlgorithm() {
        return matchAlgorithm;
    }

    public void setMatchAlgorithm(JAXBElement<PRPAMT201306UV02MatchAlgorithm> value) {
        this.matchAlgorithm = value;
    }

    // Returns null when the element was absent; for a nil element it returns a JAXBElement whose
    // getValue may be null, so callers check both levels.
    public JAXBElement<PRPAMT201306UV02MinimumDegreeMatch> getMinimumDegreeMatch() {
        return minimumDegreeMatch;
    }

    public void setMinimumDegreeMatch(JAXBElement<PRPAMT201306UV02MinimumDegreeMatch> value) {
        this.minimumDegreeMatch = value;
    }
}
