/*
 * Builds HL7 v3 coded values by reflection. The requested class picks the concrete CD type, a new
 * instance comes from its no-argument constructor, and then code, code system and display name are
 * set on it in turn.
 */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.CD;

/**
 * Creates coded values (CD and its restrictions CE, CV, CS).
 */
public class CodeCreator {

    /**
     * @param code the code
     * @param clazz CD, CE, CV or CS
     * @return a new code of the class carrying the code
     */
    public static <T extends CD> T createCode(String code, Class<T> clazz) {
        // Delegates with null code system and display name, so those attributes are set to null.
        return createCode(code, null, null, clazz);
    }

    /**
     * @param code the code
     * @param codeSystem its code system (OID), may be null
     * @param displayName its display name, may be null
     * @param clazz CD, CE, CV or CS
     */
    public static <T extends CD> T createCode(String code, String codeSystem, String displayName, Class<T> clazz) {
        T ret;
        try {
            ret = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection failure into an unchecked one, raised for example when
            // the class is abstract or has no accessible no-argument constructor.
            throw new IllegalArgumentException("cannot create code of " + clazz, e);
        }
        ret.setCode(code);
        ret.setCodeSystem(codeSystem);
        ret.setDisplayName(displayName);
        return ret;
    }
}
