/*
 * Keeps every attribute as raw bytes in a TreeMap sorted by unsigned tag. Typed getters and
 * putters convert values through the element and the character set, taken from this object or from
 * the data set a sequence item belongs to. In dcm4che 1.4, DcmObject is an interface implemented
 * in another package; here it is an abstract class that holds the elements itself.
 */
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Stand-in for the element container dcm4che 1.4 data sets and commands share (dcm4che is served
 * by no registry). Written from the calls com.melvitro makes on Dataset and Command: get and put of
 * attributes by tag, text, numbers, dates and sequences, and the dump.
 */
public abstract class DcmObject {

    /** Elements by tag, in ascending (unsigned) tag order. */
    final TreeMap<Integer, DcmElement> elements = new TreeMap<Integer, DcmElement>(
            (a, b) -> Integer.compareUnsigned(a.intValue(), b.intValue()));

    /** The data set a sequence item belongs to (for the character set), or null. */
    DcmObject parent;

    // ------------------------------------------------------------------ access

    public DcmElement get(int tag) {
        return elements.get(Integer.valueOf(tag));
    }

    public boolean contains(int tag) {
        return elements.containsKey(Integer.valueOf(tag));
    }

    /** Number of values of an attribute, -1 if the attribute is not contained. */
    public int vm(int tag) {
        DcmElement e = get(tag);
        return e == null ? -1 : e.vm();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public Iterator<DcmElement> iterator() {
        return new ArrayList<DcmElement>(elements.values()).iterator();
    }

    public Collection<DcmElement> elements() {
        return elements.values();
    }

    public DcmElement remove(int tag) {
        return elements.remove(Integer.valueOf(tag));
    }

    public void clear() {
        elements.clear();
    }

    /** Character set of (0008,0005) of this object or of the data set it is an item of. */
    public SpecificCharacterSet getSpecificCharacterSet() {
        DcmElement e = get(Tags.SpecificCharacterSet);
        if (e != null)
            return SpecificCharacterSet.valueOf(e.getStrings(SpecificCharacterSet.DEFAULT));
        return parent != null ? parent.getSpecificCharacterSet() : SpecificCharacterSet.DEFAULT;
    }

    // ------------------------------------------------------------------ getters

    public String getString(int tag) {
        return getString(tag, 0);
    }

    public String getString(int tag, String defVal) {
        String s = getString(tag, 0);
        return s != null ? s : defVal;
    }

    public String getString(int tag, int index) {
        DcmElement e = get(tag);
        return e == null ? null : e.getString(index, getSpecificCharacterSet());
    }

    public String[] getStrings(int tag) {
        DcmElement e = get(tag);
        return e == null ? null : e.getStrings(getSpecificCharacterSet());
    }

    /** The first value as Integer, or null if absent or empty. */
    public Integer getInteger(int tag) {
        DcmElement e = get(tag);
        if (e == null || e.vm() <= 0)
            return null;
        return Integer.valueOf(e.getInt(0));
    }

    public int getInt(int tag, int defVal) {
        Integer i = getInteger(tag);
        return i == null ? defVal : i.intValue();
    }

    public Date getDate(int tag) {
        DcmElement e = get(tag);
        return e == null ? null : e.getDate(0);
    }

    /** Date and time of a pair of DA and TM attributes; null without the date. */
    public Date getDateTime(int dateTag, int timeTag) {
        Date d = getDate(dateTag);
        if (d == null)
            return null;
        String t = getString(timeTag);
        if (t == null || t.trim().length() == 0)
            return d;
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        DcmElement.setTime(c, t.trim());
        return c.getTime();
    }

    /**
     * A range query value "from-to" of a DA, TM or DT attribute as two dates; an open end is null.
     * A single value gives the same date twice. Null if absent or empty.
     */
    public Date[] getDateRange(int tag) {
        DcmElement e = get(tag);
        if (e == null)
            return null;
        String s = e.getString(0, getSpecificCharacterSet());
        if (s == null || s.trim().length() == 0)
            return null;
        s = s.trim();
        int vr = e.vr() == VRs.UN ? Tags.vrOf(tag) : e.vr();
        int dash = s.indexOf('-');
        if (dash < 0) {
            Date d = DcmElement.parseDate(vr, s);
            return new Date[] { d, d };
        }
        String a = s.substring(0, dash).trim(), b = s.substring(dash + 1).trim();
        return new Date[] { a.length() == 0 ? null : DcmElement.parseDate(vr, a),
                b.length() == 0 ? null : DcmElement.parseDate(vr, b) };
    }

    public Dataset getItem(int tag) {
        return getItem(tag, 0);
    }

    public Dataset getItem(int tag, int index) {
        DcmElement e = get(tag);
        return e == null ? null : e.getItem(index);
    }

    // ------------------------------------------------------------------ putters

    DcmElement put(DcmElement e) {
        e.owner = this;
        if (e.items != null)
            for (Dataset d : e.items)
                d.parent = this;
        elements.put(Integer.valueOf(e.tag), e);
        return e;
    }

    DcmElement putBytes(int tag, int vr, byte[] value) {
        DcmElement e = new DcmElement(tag, vr);
        e.value = value == null ? new byte[0] : value;
        return put(e);
    }

    DcmElement putText(int tag, int vr, String[] values) {
        if (values == null)
            return putBytes(tag, vr, null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append('\\');
            if (values[i] != null)
                sb.append(values[i]);
        }
        byte[] b = getSpecificCharacterSet().encode(sb.toString());
        return putBytes(tag, vr, b);
    }

    /** Puts text with the VR of the dictionary (numbers for binary VRs are parsed). */
    DcmElement putValues(int tag, int vr, String[] values) {
        if (vr == VRs.SQ) {
            return putSQ(tag);
        }
        if (values == null || VRs.isStringValue(vr) || vr == VRs.UN || vr == VRs.OB)
            return putText(tag, vr, values);
        int size = (vr == VRs.US || vr == VRs.SS || vr == VRs.OW) ? 2 : (vr == VRs.FD) ? 8 : 4;
        byte[] b = new byte[values.length * size];
        for (int i = 0; i < values.length; i++) {
            String v = values[i].trim();
            long bits;
            if (vr == VRs.FL)
                bits = Float.floatToIntBits(Float.parseFloat(v));
            else if (vr == VRs.FD)
                bits = Double.doubleToLongBits(Double.parseDouble(v));
            else if (vr == VRs.AT)
                bits = Tags.forName(v);
            else
                bits = Long.parseLong(v);
            if (vr == VRs.AT)
                bits = ((bits >>> 16) & 0xffff) | ((bits & 0xffff) << 16);
            for (int k = 0; k < size; k++)
                b[i * size + k] = (byte) (bits >>> (8 * k));
        }
        return putBytes(tag, vr, b);
    }

    private static String[] one(String s) {
        return s == null ? null : new String[] { s };
    }

    private DcmElement putInts(int tag, int vr, int[] v) {
        int size = (vr == VRs.US || vr == VRs.SS) ? 2 : 4;
        byte[] b = new byte[v.length * size];
        for (int i = 0; i < v.length; i++)
            for (int k = 0; k < size; k++)
                b[i * size + k] = (byte) (v[i] >>> (8 * k));
        return putBytes(tag, vr, b);
    }

    public DcmElement putUS(int tag, int value) {
        return putInts(tag, VRs.US, new int[] { value });
    }

    public DcmElement putUS(int tag, int[] values) {
        return putInts(tag, VRs.US, values);
    }

    public DcmElement putUS(int tag) {
        return putBytes(tag, VRs.US, null);
    }

    public DcmElement putUL(int tag, int value) {
        return putInts(tag, VRs.UL, new int[] { value });
    }

    public DcmElement putSS(int tag, int value) {
        return putInts(tag, VRs.SS, new int[] { value });
    }

    public DcmElement putSL(int tag, int value) {
        return putInts(tag, VRs.SL, new int[] { value });
    }

    public DcmElement putAE(int tag, String value) { return putText(tag, VRs.AE, one(value)); }
    public DcmElement putAE(int tag, String[] values) { return putText(tag, VRs.AE, values); }
    public DcmElement putAS(int tag, String value) { return putText(tag, VRs.AS, one(value)); }
    public DcmElement putCS(int tag, String value) { return putText(tag, VRs.CS, one(value)); }
    public DcmElement putCS(int tag, String[] values) { return putText(tag, VRs.CS, values); }
    public DcmElement putDS(int tag, String value) { return putText(tag, VRs.DS, one(value)); }
    public DcmElement putDS(int tag, String[] values) { return putText(tag, VRs.DS, values); }
    public DcmElement putDS(int tag, float value) { return putText(tag, VRs.DS, one(Float.toString(value))); }
    public DcmElement putIS(int tag, String value) { return putText(tag, VRs.IS, one(value)); }
    public DcmElement putIS(int tag, int value) { return putText(tag, VRs.IS, one(Integer.toString(value))); }
    public DcmElement putLO(int tag, String value) { return putText(tag, VRs.LO, one(value)); }
    public DcmElement putLO(int tag, String[] values) { return putText(tag, VRs.LO, values); }
    public DcmElement putLT(int tag, String value) { return putText(tag, VRs.LT, one(value)); }
    public DcmElement putPN(int tag, String value) { return putText(tag, VRs.PN, one(value)); }
    public DcmElement putPN(int tag, String[] values) { return putText(tag, VRs.PN, values); }
    public DcmElement putSH(int tag, String value) { return putText(tag, VRs.SH, one(value)); }
    public DcmElement putSH(int tag, String[] values) { return putText(tag, VRs.SH, values); }
    public DcmElement putST(int tag, String value) { return putText(tag, VRs.ST, one(value)); }
    public DcmElement putUI(int tag, String value) { return putText(tag, VRs.UI, one(value)); }
    public DcmElement putUI(int tag, String[] values) { return putText(tag, VRs.UI, values); }
    public DcmElement putUT(int tag, String value) { return putText(tag, VRs.UT, one(value)); }
    public DcmElement putDA(int tag, String value) { return putText(tag, VRs.DA, one(value)); }
    public DcmElement putTM(int tag, String value) { return putText(tag, VRs.TM, one(value)); }
    public DcmElement putDT(int tag, String value) { return putText(tag, VRs.DT, one(value)); }

    public DcmElement putDA(int tag, Date value) {
        return putText(tag, VRs.DA, one(value == null ? null : new SimpleDateFormat("yyyyMMdd").format(value)));
    }

    public DcmElement putTM(int tag, Date value) {
        return putText(tag, VRs.TM, one(value == null ? null : new SimpleDateFormat("HHmmss.SSS").format(value)));
    }

    public DcmElement putDT(int tag, Date value) {
        return putText(tag, VRs.DT, one(value == null ? null : new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(value)));
    }

    public DcmElement putOB(int tag, byte[] value) {
        return putBytes(tag, VRs.OB, value);
    }

    public DcmElement putOW(int tag, byte[] value) {
        return putBytes(tag, VRs.OW, value);
    }

    /** Puts a new, empty sequence and returns it. */
    public DcmElement putSQ(int tag) {
        return put(new DcmElement(tag, VRs.SQ));
    }

    /** Puts an attribute without value, with the VR of the dictionary. */
    public DcmElement putXX(int tag) {
        int vr = Tags.vrOf(tag);
        return vr == VRs.SQ ? putSQ(tag) : putBytes(tag, vr, null);
    }

    /** Puts a value given as text, with the VR of the dictionary. */
    public DcmElement putXX(int tag, String value) {
        return putValues(tag, Tags.vrOf(tag), one(value));
    }

    public DcmElement putXX(int tag, String[] values) {
        return putValues(tag, Tags.vrOf(tag), values);
    }

    /** Puts a value given as text with the given VR. */
    public DcmElement putXX(int tag, int vr, String value) {
        return putValues(tag, vr, one(value));
    }

    /** Copies all elements of another object (sequences deeply) into this one. */
    public void putAll(DcmObject other) {
        if (other == null)
            return;
        for (DcmElement e : other.elements.values())
            put(e.copy(this));
    }

    // ------------------------------------------------------------------ dump

    public void dumpDataset(OutputStream out, Map param) throws IOException {
        dumpDataset(out, param, 64);
    }

    public void dumpDataset(OutputStream out, Map param, int maxlen) throws IOException {
        PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(out));
        dump(w, "", maxlen);
        w.flush();
    }

    public void dumpDataset(Writer out, Map param) throws IOException {
        dumpDataset(out, param, 64);
    }

    /** Writes one line per attribute (items indented with '>'), values cut at maxlen characters. */
    public void dumpDataset(Writer out, Map param, int maxlen) throws IOException {
        PrintWriter w = out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out);
        dump(w, "", maxlen);
        w.flush();
    }

    void dump(PrintWriter w, String prefix, int maxlen) {
        for (DcmElement e : elements.values()) {
            String line = prefix + e.toString();
            if (maxlen > 0 && line.length() > maxlen + prefix.length() + 40)
                line = line.substring(0, maxlen + prefix.length() + 40) + "..";
            w.println(line);
            if (e.items != null) {
                for (int i = 0; i < e.items.size(); i++) {
                    w.println(prefix + ">item #" + (i + 1));
                    e.items.get(i).dump(w, prefix + ">", maxlen);
                }
            }
        }
    }

    public String toString() {
        java.io.StringWriter sw = new java.io.StringWriter();
        PrintWriter w = new PrintWriter(sw);
        dump(w, "", 64);
        w.flush();
        return getClass().getSimpleName() + "[" + size() + " elements]\n" + sw;
    }
}
