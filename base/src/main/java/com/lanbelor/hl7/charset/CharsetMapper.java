/*
 * Translates between Java charset names and HL7 v2 MSH-18 names using one static table. Java names
 * are first canonicalised through java.nio so aliases match; reverse lookup is a direct map get on
 * the trimmed, upper-cased HL7 name. gethl7charsets offers only the table entries the running JVM
 * can encode.
 */
package com.lanbelor.hl7.charset;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps Java character set names to the HL7 v2 character set names of MSH-18 (HL7 table 0211) and
 * back.
 */
public class CharsetMapper {

    /** HL7 name to Java name, in the order of table 0211 */
    private static final Map<String, String> HL7_TO_JAVA = new LinkedHashMap<String, String>();

    static {
        // Insertion order matters: java2hl7 returns the first key whose value matches, so earlier
        // entries win when two HL7 names share a Java name.
        HL7_TO_JAVA.put("ASCII", "US-ASCII");
        HL7_TO_JAVA.put("8859/1", "ISO-8859-1");
        HL7_TO_JAVA.put("8859/2", "ISO-8859-2");
        HL7_TO_JAVA.put("8859/3", "ISO-8859-3");
        HL7_TO_JAVA.put("8859/4", "ISO-8859-4");
        HL7_TO_JAVA.put("8859/5", "ISO-8859-5");
        HL7_TO_JAVA.put("8859/6", "ISO-8859-6");
        HL7_TO_JAVA.put("8859/7", "ISO-8859-7");
        HL7_TO_JAVA.put("8859/8", "ISO-8859-8");
        HL7_TO_JAVA.put("8859/9", "ISO-8859-9");
        HL7_TO_JAVA.put("8859/15", "ISO-8859-15");
        HL7_TO_JAVA.put("ISO IR14", "JIS_X0201");
        HL7_TO_JAVA.put("ISO IR87", "x-JIS0208");
        HL7_TO_JAVA.put("ISO IR159", "JIS_X0212-1990");
        HL7_TO_JAVA.put("GB 18030-2000", "GB18030");
        HL7_TO_JAVA.put("KS X 1001", "EUC-KR");
        HL7_TO_JAVA.put("CNS 11643-1992", "x-EUC-TW");
        HL7_TO_JAVA.put("BIG-5", "Big5");
        HL7_TO_JAVA.put("UNICODE", "UTF-16");
        HL7_TO_JAVA.put("UNICODE UTF-8", "UTF-8");
        HL7_TO_JAVA.put("UNICODE UTF-16", "UTF-16");
        HL7_TO_JAVA.put("UNICODE UTF-32", "UTF-32");
    }

    /**
     * @param javaCharset a Java character set name (any case, aliases allowed), e.g. "UTF-8",
     *            "ISO8859_1"
     * @return the HL7 name, e.g. "UNICODE UTF-8", "8859/1"; the given name if it has none
     */
    public static String java2hl7(String javaCharset) {
        if (javaCharset == null) {
            return null;
        }
        // Resolves aliases, e.g. "ISO8859_1" becomes "ISO-8859-1", which then matches "8859/1".
        String canonical = canonical(javaCharset);
        String ret = null;
        for (Map.Entry<String, String> e : HL7_TO_JAVA.entrySet()) {
            // The ret == null test keeps the first match; the loop still runs over the whole
            // table.
            if (e.getValue().equalsIgnoreCase(canonical) && ret == null) {
                ret = e.getKey();
            }
        }
        // "UNICODE" precedes "UNICODE UTF-16" and both map to UTF-16, so the first match would
        // give "UNICODE"; this forces the explicit name.
        if ("UTF-16".equalsIgnoreCase(canonical)) {
            ret = "UNICODE UTF-16";
        }
        return ret != null ? ret : javaCharset;
    }

    /**
     * @param hl7Charset an HL7 character set name of MSH-18
     * @return the Java name, null for an unknown name
     */
    public static String hl72java(String hl7Charset) {
        // Keys are stored upper-case, so "unicode utf-8 " still finds "UTF-8".
        return hl7Charset == null ? null : HL7_TO_JAVA.get(hl7Charset.trim().toUpperCase());
    }

    /**
     * @return the HL7 names of the character sets this JVM supports
     */
    public static String[] gethl7charsets() {
        java.util.List<String> ret = new java.util.ArrayList<String>();
        for (Map.Entry<String, String> e : HL7_TO_JAVA.entrySet()) {
            // Table order is kept, so the result lists names in table 0211 order.
            if (java.nio.charset.Charset.isSupported(e.getValue())) {
                ret.add(e.getKey());
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    private static String canonical(String name) {
        try {
            // Charset.forName throws runtime exceptions for illegal or unsupported names; those
            // names are returned trimmed and unchanged, so java2hl7 then falls back to its input.
            return java.nio.charset.Charset.forName(name.trim()).name();
        } catch (RuntimeException e) {
            return name.trim();
        }
    }
}
