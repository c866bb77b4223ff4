/*
 * Static helpers that build the small v3 data values used by the message creators; none keeps
 * state, and every call returns a new object.
 */
package com.lanbelor.hl7v3.messages;

import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Basic values of HL7 v3 messages: new ids, null ids, codes and time stamps.
 */
public class BasicCreator {

    /**
     * @return an II whose root is a new random UUID (no extension)
     */
    public static II generateUniqueUUID() {
        II ii = new II();
        // Only the root is set, so the random UUID alone identifies the value, as used for message
        // ids.
        ii.setRoot(UUID.randomUUID().toString());
        return ii;
    }

    /**
     * @param nullFlavor e.g. "NA", "UNK", "NI"
     * @return an II without value carrying the null flavor
     */
    public static II createNullID(String nullFlavor) {
        II ii = new II();
        ii.setNullFlavor(nullFlavor);
        return ii;
    }

    /**
     * @return a CS with the code, null for a null code
     */
    public static CS createCS(String code) {
        if (code == null) {
            return null;
        }
        CS cs = new CS();
        cs.setCode(code);
        return cs;
    }

    /**
     * @return a TS of the time in HL7 format (yyyyMMddHHmmss)
     */
    public static TS createTS(Date date) {
        TS ts = new TS();
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The JVM default time zone is used and no offset is written.
        ts.setValue(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
        return ts;
    }
}
