/*
 * Maps the first recognised defined term to a Java charset, falling back to ISO-8859-1, and uses
 * that charset for all text decoding and encoding. "ISO 2022 IR" terms are rewritten to the
 * "ISO_IR" form before matching.
 */
package org.dcm4che.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.SpecificCharacterSet (dcm4che is served by no
 * registry): the Java character set of the Specific Character Set (0008,0005) of a data set, used
 * to decode and encode text values. Only the first defined term counts (no ISO 2022 switching).
 */
public class SpecificCharacterSet {

    public static final SpecificCharacterSet DEFAULT = new SpecificCharacterSet(StandardCharsets.ISO_8859_1);

    private final Charset charset;

    private SpecificCharacterSet(Charset charset) {
        this.charset = charset;
    }

    /** The character set of the defined terms of (0008,0005); null or empty gives the default. */
    public static SpecificCharacterSet valueOf(String[] codes) {
        if (codes == null)
            return DEFAULT;
        for (int i = 0; i < codes.length; i++) {
            String c = codes[i] == null ? "" : codes[i].trim().replace("ISO 2022 IR", "ISO_IR");
            if (c.length() == 0)
                continue;
            Charset cs = forTerm(c);
            if (cs != null)
                return new SpecificCharacterSet(cs);
        }
        return DEFAULT;
    }

    private static Charset forTerm(String c) {
        try {
            if (c.equals("ISO_IR 100")) return StandardCharsets.ISO_8859_1;
            if (c.equals("ISO_IR 192")) return StandardCharsets.UTF_8;
            if (c.equals("ISO_IR 101")) return Charset.forName("ISO-8859-2");
            if (c.equals("ISO_IR 109")) return Charset.forName("ISO-8859-3");
            if (c.equals("ISO_IR 110")) return Charset.forName("ISO-8859-4");
            if (c.equals("ISO_IR 144")) return Charset.forName("ISO-8859-5");
            if (c.equals("ISO_IR 127")) return Charset.forName("ISO-8859-6");
            if (c.equals("ISO_IR 126")) return Charset.forName("ISO-8859-7");
            if (c.equals("ISO_IR 138")) return Charset.forName("ISO-8859-8");
            if (c.equals("ISO_IR 148")) return Charset.forName("ISO-8859-9");
            if (c.equals("ISO_IR 13")) return Charset.forName("Shift_JIS");
            if (c.equals("ISO_IR 166")) return Charset.forName("TIS-620");
            if (c.equals("GB18030")) return Charset.forName("GB18030");
            if (c.equals("GBK")) return Charset.forName("GBK");
            if (c.equals("ISO_IR 6")) return StandardCharsets.ISO_8859_1;
        } catch (Exception e) {
            // character set not available in this JVM
        }
        return null;
    }

    public String decode(byte[] b, int off, int len) {
        return new String(b, off, len, charset);
    }

    public byte[] encode(String s) {
        return s.getBytes(charset);
    }

    public Charset getCharset() {
        return charset;
    }

    public String toString() {
        return charset.name();
    }
}
