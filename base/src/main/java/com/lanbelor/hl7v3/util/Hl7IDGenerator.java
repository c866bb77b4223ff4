/*
 * Builds identifier strings from an optional prefix, optionally followed by the current time and a
 * JVM-wide counter in radix 36. The result is then padded to a minimum length and cut to a maximum
 * length. Subclasses choose the prefix and the limits.
 */
package com.lanbelor.hl7v3.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds unique identifiers (message ids, nonces) from a prefix, the current time and a counter of
 * this JVM, written in radix 36.
 */
public class Hl7IDGenerator {

    /**
     * Shared by all instances and subclasses; incrementAndGet gives each caller a distinct value
     * even under concurrent calls within one millisecond.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    /**
     * @return value written in the given radix (2 to 36), upper case, e.g. 35 in radix 36 is "Z"
     */
    protected String toHarryHEX(int radix, long value) {
        // Long.toString falls back to radix 10 outside 2 to 36; negative values keep a leading
        // "-".
        return Long.toString(value, radix).toUpperCase();
    }

    /**
     * @param prefix the start of the id, may be null
     * @param minLength a shorter id is filled with '0' on the left
     * @param maxLength a longer id is cut to this length
     * @param addTimeAndCounter append the current time (ms) and the JVM counter, both in radix 36
     * @param keepEnd when cutting keep the last maxLength characters (else the first)
     */
    protected String generateNewID(String prefix, int minLength, int maxLength, boolean addTimeAndCounter, boolean keepEnd) {
        // Example without time: prefix "X" with minLength 4 pads to "000X". With maxLength 3 that
        // becomes "00X" when keepEnd is set, else "000". Padding happens before cutting.
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        if (addTimeAndCounter) {
            sb.append(toHarryHEX(36, System.currentTimeMillis()));
            sb.append(toHarryHEX(36, COUNTER.incrementAndGet()));
        }
        while (sb.length() < minLength) {
            sb.insert(0, '0');
        }
        // A maxLength of zero or less means no limit.
        if (maxLength > 0 && sb.length() > maxLength) {
            return keepEnd ? sb.substring(sb.length() - maxLength) : sb.substring(0, maxLength);
        }
        return sb.toString();
    }
}
