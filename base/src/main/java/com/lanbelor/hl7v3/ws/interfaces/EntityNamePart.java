/*
 * Gives a common view of a name part's text, part type and qualifiers.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import java.util.List;

/**
 * A part of an entity name (family, given, prefix, suffix, delimiter).
 */
public interface EntityNamePart {

    String getValue();

    void setValue(String value);

    String getPartType();

    List<String> getQualifier();
}
