package com.lanbelor.hl7v3.audit.creator;

/**
 * The IHE actors an HL7 v3 audit is written for.
 */
public enum IHE_ACTOR {
    /** Patient Identity Source (sends ITI-44 feeds) */
    PAT_IDENTITY_SRC,
    /** Patient Identifier Cross-reference Manager (receives ITI-44 feeds, answers ITI-45) */
    PAT_IDENTITY_X_REF_MGR,
    /** Patient Identifier Cross-reference Consumer (sends ITI-45) */
    PAT_IDENTITY_CONSUMER,
    /** Patient Demographics Supplier (answers ITI-47) */
    PDS,
    /** Patient Demographics Consumer (sends ITI-47) */
    PDC,
    /** XCPD Responding Gateway (answers ITI-55) */
    RESP_GATEWAY,
    /** XCPD Initiating Gateway (sends ITI-55) */
    INIT_GATEWAY
}
