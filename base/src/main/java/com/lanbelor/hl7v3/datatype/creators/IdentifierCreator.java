/*
 * Creates HL7 v3 instance identifiers by reflection, so one method serves II and every subclass. A
 * copy method converts an identifier into another II class by reusing the creator for root,
 * extension and assigning authority, then copying null flavor and displayable, which the creator
 * does not set.
 */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.II;

/**
 * Creates instance identifiers (II and its restrictions such as PRPAMT201302UV02PatientId).
 */
public class IdentifierCreator {

    /**
     * @param root the domain (OID), may be null
     * @param extension the id within the domain, may be null
     */
    public static II createIdentifier(String root, String extension) {
        // Fixes the class to II and leaves the assigning authority name null.
        return createIdentifier(root, extension, null, II.class);
    }

    /**
     * @param root the domain (OID), may be null
     * @param extension the id within the domain, may be null
     * @param assigningAuthorityName the name of the domain, may be null
     * @param clazz II or a subclass
     */
    public static <T extends II> T createIdentifier(String root, String extension, String assigningAuthorityName, Class<T> clazz) {
        T ret;
        try {
            ret = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create identifier of " + clazz, e);
        }
        ret.setRoot(root);
        ret.setExtension(extension);
        ret.setAssigningAuthorityName(assigningAuthorityName);
        return ret;
    }

    /**
     * @return a copy of the identifier (root, extension, assigning authority, null flavor) as the
     *         given class; null for null
     */
    public static <T extends II> T copyIdentifier(II id, Class<T> clazz) {
        if (id == null) {
            return null;
        }
        // The classes must match exactly: an identifier already of that class is returned as the
        // same object, so later changes to the result also change the input. A subclass instance
        // is rebuilt field by field.
        if (clazz.equals(id.getClass())) {
            return clazz.cast(id);
        }
        T ret = createIdentifier(id.getRoot(), id.getExtension(), id.getAssigningAuthorityName(), clazz);
        // createIdentifier does not touch null flavor or displayable, so these two are carried
        // over here.
        ret.setNullFlavor(id.getNullFlavor());
        ret.setDisplayable(id.isDisplayable());
        return ret;
    }
}
