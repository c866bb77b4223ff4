/*
 * Produces HL7 v2 control ids from one shared instance through the Hl7IDGenerator template: a
 * random two-character prefix, then the time and the counter.
 */
package com.lanbelor.hl7v3.util;

import java.security.SecureRandom;

/**
 * Message control ids (MSH-10) for HL7 v2 messages: at most 20 characters, unique within the JVM and
 * over time.
 */
public class Hl7V2MsgIDGenerator extends Hl7IDGenerator {

    private static final Hl7V2MsgIDGenerator INSTANCE = new Hl7V2MsgIDGenerator();
    private final SecureRandom random = new SecureRandom();

    public static Hl7V2MsgIDGenerator instance() {
        return INSTANCE;
    }

    /**
     * @return a new id: two random radix-36 characters, the time and the counter (the end is kept
     *         when it is longer than 20)
     */
    public String createNewMsgID() {
        // nextInt(1260)+36 lies in 36..1295, which in radix 36 is always exactly two characters
        // ("10" to "ZZ"). Keeping the end when cutting preserves the counter and drops the random
        // prefix first.
        return generateNewID(toHarryHEX(36, 36 + random.nextInt(36 * 36 - 36)), 10, 20, true, true);
    }
}
