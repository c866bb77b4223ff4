package org.dcm4che.util;

import java.util.UUID;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.util.UIDGenerator (dcm4che is served by no registry):
 * creates new unique UIDs, here as "2.25." + the decimal value of a random UUID (PS3.5 B.2).
 */
public class UIDGenerator {

    private static final UIDGenerator INSTANCE = new UIDGenerator();

    private UIDGenerator() {
    }

    public static UIDGenerator getInstance() {
        return INSTANCE;
    }

    public String createUID() {
        UUID u = UUID.randomUUID();
        java.math.BigInteger b = new java.math.BigInteger(1, java.nio.ByteBuffer.allocate(16)
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
        return "2.25." + b.toString();
    }

    public String createUID(String root) {
        // The root is ignored in this stub, unlike dcm4che, whose createUID(root) returns a UID
        // starting with that root.
        return createUID();
    }
}
