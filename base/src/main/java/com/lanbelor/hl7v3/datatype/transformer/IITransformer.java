/*
 * Renders an HL7 v3 II as an HL7 v2 CX field: the extension in component 1, the assigning
 * authority as a namespace&root&ISO subcomponent triple in component 4, and an optional type code
 * in component 5.
 */
package com.lanbelor.hl7v3.datatype.transformer;

import com.lanbelor.hl7v3.ws.common.II;

/**
 * Writes HL7 v3 identifiers in HL7 v2 form.
 */
public class IITransformer {

    /**
     * @param id the identifier
     * @param identifierTypeCode CX.5, e.g. "PI", null for none
     * @return CX form extension^^^namespace&root&ISO[^type], e.g. "123^^^&1.2.3&ISO^PI"; null for a
     *         null identifier
     */
    public static String toCXFormat(II id, String identifierTypeCode) {
        if (id == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(id.getExtension() == null ? "" : id.getExtension());
        sb.append("^^^");
        sb.append(id.getAssigningAuthorityName() == null ? "" : id.getAssigningAuthorityName());
        sb.append('&');
        // With no root, only the separator is added. For example, extension "123", authority "X"
        // and no type give "123^^^X&&".
        if (id.getRoot() != null) {
            sb.append(id.getRoot()).append("&ISO");
        } else {
            sb.append('&');
        }
        if (identifierTypeCode != null) {
            sb.append('^').append(identifierTypeCode);
        }
        return sb.toString();
    }
}
