/*
 * Holds three mutable settings for the mappings, each with a default: universal id type ISO, no
 * identifier type code, and HL7 v2 version 2.5. The instance that
 * AbstractMapper.getDefaultMapperConfiguration returns is shared, so its setters change these
 * settings for everyone who uses it.
 */
package com.lanbelor.hl7v3.mapping;

/**
 * Settings of the HL7 v2 / v3 mappings.
 */
public class MapperConfiguration {

    private String universalIdType = "ISO";
    private String identifierTypeCode;
    private String version = "2.5";

    /**
     * @return the universal id type written to HD.3 of assigning authorities (default "ISO")
     */
    public String getUniversalIdType() {
        return universalIdType;
    }

    public void setUniversalIdType(String universalIdType) {
        this.universalIdType = universalIdType;
    }

    /**
     * @return the identifier type code written to CX.5 of patient ids, null for none (default)
     */
    public String getIdentifierTypeCode() {
        return identifierTypeCode;
    }

    public void setIdentifierTypeCode(String identifierTypeCode) {
        this.identifierTypeCode = identifierTypeCode;
    }

    /**
     * @return the HL7 v2 version of the messages made (default "2.5")
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
