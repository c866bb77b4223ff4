/*
 * Validates and holds an HL7 time stamp string of variable precision, or formats one from a Date.
 * The text constructor matches the regex, then checks each present part against its range,
 * including the real length of the month. Accessors cut the stored text: the offset is stripped by
 * finding its sign, and the date part is the first eight characters of what remains.
 */
package com.lanbelor.hl7.datetime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HL7 time stamp (HL7 v2 TS / DTM, HL7 v3 TS): YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ].
 * The value is checked when it is set.
 */
public class CommonTS {

    /**
     * Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction with dot, 8 signed
     * offset; each optional part may only appear after the one before it.
     */
    private static final Pattern TS = Pattern.compile("(\\d{4})(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\.\\d{1,4})?([+-]\\d{4})?");

    private final String value;

    /**
     * @param value an HL7 time stamp, e.g. "19630804", "20240101123000+0100"
     * @throws DataTypeException if the value is null or no valid time stamp
     */
    public CommonTS(String value) throws DataTypeException {
        if (value == null) {
            throw new DataTypeException("time stamp is null");
        }
        String v = value.trim();
        Matcher m = TS.matcher(v);
        if (!m.matches()) {
            throw new DataTypeException("not an HL7 time stamp: '" + value + "'");
        }
        // fractions of a second only after the seconds
        if (m.group(7) != null && m.group(6) == null) {
            throw new DataTypeException("not an HL7 time stamp: '" + value + "'");
        }
        int year = Integer.parseInt(m.group(1));
        if (m.group(2) != null) {
            int month = Integer.parseInt(m.group(2));
            if (month < 1 || month > 12) {
                throw new DataTypeException("month out of range in '" + value + "'");
            }
            if (m.group(3) != null) {
                int day = Integer.parseInt(m.group(3));
                // Uses the actual month length of that year: "20240229" passes, "20230229" fails
                // as February 2023 has 28 days.
                int max = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
                if (day < 1 || day > max) {
                    throw new DataTypeException("day out of range in '" + value + "'");
                }
            }
        }
        // Only the upper bound needs checking since the digits cannot be negative: hour "24"
        // fails, "23" passes.
        check(m.group(4), 23, value, "hour");
        check(m.group(5), 59, value, "minute");
        check(m.group(6), 59, value, "second");
        if (m.group(8) != null) {
            // The offset is sign plus HHMM, so characters 1–2 are hours and 3–4 minutes, e.g.
            // "+0130" gives 1 and 30.
            int hh = Integer.parseInt(m.group(8).substring(1, 3));
            int mm = Integer.parseInt(m.group(8).substring(3, 5));
            if (hh > 13 || mm > 59) {
                throw new DataTypeException("time zone offset out of range in '" + value + "'");
            }
        }
        // The trimmed text is stored, so getValue returns it without surrounding blanks.
        this.value = v;
    }

    /**
     * @param date a point in time, written in the local time zone with seconds and offset
     */
    public CommonTS(Date date) {
        // The Z pattern writes the offset as +HHMM, giving e.g. "20240101123000+0100".
        this.value = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
    }

    private static void check(String part, int max, String value, String name) throws DataTypeException {
        if (part != null && Integer.parseInt(part) > max) {
            throw new DataTypeException(name + " out of range in '" + value + "'");
        }
    }

    /**
     * @return the time stamp as given
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the date part YYYY[MM[DD]] (as precise as the value)
     */
    public String getDateValue() {
        String v = getDateTimeValueNoOffset();
        // "20240101123000+0100" gives "20240101"; "202401" stays "202401".
        return v.length() > 8 ? v.substring(0, 8) : v;
    }

    /**
     * @return the value without time zone offset, e.g. "20240101123000" for "20240101123000+0100"
     */
    public String getDateTimeValueNoOffset() {
        // Only one sign can be present, the other indexOf gives -1; i > 0 holds because the four
        // year digits come first.
        int i = Math.max(value.indexOf('+'), value.indexOf('-'));
        return i > 0 ? value.substring(0, i) : value;
    }

    @Override
    public String toString() {
        return value;
    }
}
