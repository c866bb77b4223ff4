/*
 * Maps each supported v3 transaction to its SOAP action string and back. forName scans values() in
 * declaration order and compares the trimmed input exactly.
 */
package com.lanbelor.hl7v3.messages;

/**
 * The HL7 v3 transactions by their SOAP action (wsa:Action of the request).
 */
public enum HL7V3Action {

    /** ITI-44 Patient Registry Record Added */
    PATIENT_INSERT("urn:hl7-org:v3:PRPA_IN201301UV02"),
    /** ITI-44 Patient Registry Record Revised */
    PATIENT_UPDATE("urn:hl7-org:v3:PRPA_IN201302UV02"),
    /** Patient Registry Record Nullified */
    PATIENT_DELETE("urn:hl7-org:v3:PRPA_IN201303UV02"),
    /** ITI-44 Patient Registry Duplicates Resolved */
    PATIENT_MERGE("urn:hl7-org:v3:PRPA_IN201304UV02"),
    /** ITI-47 Patient Registry Find Candidates Query */
    PDQ_QUERY("urn:hl7-org:v3:PRPA_IN201305UV02"),
    /** ITI-47 query continuation */
    PDQ_QUERY_Continue("urn:hl7-org:v3:QUQI_IN000003UV01_Continue"),
    /** ITI-47 query cancel */
    PDQ_QUERY_Cancel("urn:hl7-org:v3:QUQI_IN000003UV01_Cancel"),
    /** ITI-45 Patient Registry Get Identifiers Query */
    PIX_QUERY("urn:hl7-org:v3:PRPA_IN201309UV02"),
    /** ITI-55 Cross Gateway Patient Discovery */
    XCPD_QUERY("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery");

    /**
     * The full action URI, compared case-sensitively by forName.
     */
    private final String action;

    private HL7V3Action(String action) {
        this.action = action;
    }

    /**
     * @return the SOAP action
     */
    public String actionName() {
        return action;
    }

    /**
     * @param action a SOAP action
     * @return the transaction with this action, null for an unknown or null action
     */
    public static HL7V3Action forName(String action) {
        if (action == null) {
            return null;
        }
        for (HL7V3Action a : values()) {
            // Only the argument is trimmed and the comparison is exact. The XCPD action, which
            // extends the PDQ action string, therefore never matches PDQ_QUERY, and the PDQ action
            // never matches XCPD_QUERY.
            if (a.action.equals(action.trim())) {
                return a;
            }
        }
        return null;
    }
}
