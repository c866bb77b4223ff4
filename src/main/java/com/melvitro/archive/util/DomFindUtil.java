/*
 * Resolves a domain by trying the sources named in a comma-separated ordering, in turn, and
 * returns the first non-null result. "called" and "calling" look the title up in the AE data map,
 * while "issuer" takes the issuer as it is. A null ordering or "no_dom_find" gives null, and
 * running out of entries throws.
 */
package com.melvitro.archive.util;

import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;
import config.AeDataMap;

public class DomFindUtil {

    public static String findDomain(String called, String calling, String issuer, String ordering, ArchiveLogMessage log) throws Exception {
        log.addInfo("DomFindUtil try to find Dom for called >" +
            called + ", calling >" + calling + ", issuer >" + issuer +
            ", ordering >" + ordering);
        // The opt-out word is compared ignoring case, but the entries below must match exactly.
        if (ordering == null || ordering.equalsIgnoreCase("no_dom_find")) {
            log.addInfo(
                "DomFindUtil ordering is NULL ... return null domain ..."
            );
            return null;
        }

        // Entries are not trimmed, so " issuer" or "Calling" match nothing and give null for that
        // step. For example, with "calling,issuer" and an unknown calling title, the issuer is
        // returned if it is not null.
        String[] stra = ordering.split(",");
        for (int i = 0; i < stra.length; i ++){
            String s = stra[i];
            String dom = null;
            if (s.equals("called")) {
                log.addInfo(
                    "DomFindUtil called in ordering ...(" + called + ")"
                );
                dom = getDomFromAet(called, log);
            } else if (s.equals("calling")) {
                log.addInfo(
                    "DomFindUtil calling in ordering ...(" + calling + ")"
                );
                dom = getDomFromAet(calling, log);
            } else if (s.equals("issuer")) {
                log.addInfo("DomFindUtil issuer in ordering ...(" + issuer + ")");
                dom = issuer;
            }
            log.addInfo("DomFindUtil found DOM >" + dom);
            if (dom != null) return dom;
            // A null result on the last entry throws, so the code after the loop runs only when
            // the split gives no entries, as with an ordering of ",".
            if (dom == null && (i + 1) == stra.length) {
                log.addWarn(
                    "DomFindUtil no dom found for called >" +
                    called + ", calling >" + calling + ", issuer >" + issuer +
                    ", ordering >" + ordering
                );
                throw new Exception(
                    "DomFindUtil no dom found for called >" +
                    called + ", calling >" + calling + ", issuer >" + issuer +
                    ", ordering >" + ordering
                );
            }
        }
        log.addWarn(
            "DomFindUtil no dom found for called >" +
            called + ", calling >" + calling + ", issuer >" + issuer +
            ", ordering >" + ordering
        );
        throw new Exception(
            "DomFindUtil no dom found for called >" +
            called + ", calling >" + calling + ", issuer >" + issuer +
            ", ordering >" + ordering
        );
    }

    /**
     * Any failure in the lookup, including a title with no AE data, is logged as a warning and
     * gives null, so the caller goes on to the next entry.
     */
    private static String getDomFromAet(String aet, ArchiveLogMessage log) {
        try {
            AEData aeData = AeDataMap.getAeData(aet);
            return aeData.getDomain();
        } catch (Exception e) {
            log.addWarn(e.getMessage(), e);
        }
        return null;
    }
}
