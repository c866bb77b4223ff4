package org.dcm4che.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmElement (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: one attribute of a data set. A value is kept as its
 * little endian bytes; a sequence (SQ) keeps its items, encapsulated pixel data its fragments.
 */
public class DcmElement {

    final int tag;
    int vr;
    /** Value bytes (little endian), never null for a non-sequence element. */
    byte[] value = new byte[0];
    /** Items of a sequence, or null. */
    List<Dataset> items;
    /** Fragments of encapsulated pixel data (the first is the offset table), or null. */
    List<byte[]> fragments;
    /** The data set holding this element (gives the character set). */
    DcmObject owner;

    /**
     * A concrete class here. In dcm4che 1.4, DcmElement is an interface whose instances are made
     * by the data set's put methods.
     */
    DcmElement(int tag, int vr) {
        this.tag = tag;
        this.vr = vr;
        if (vr == VRs.SQ)
            items = new ArrayList<Dataset>();
    }

    public int tag() {
        return tag;
    }

    public int vr() {
        return vr;
    }

    public boolean isSequence() {
        return items != null;
    }

    public boolean hasDataFragments() {
        return fragments != null;
    }

    /** Length of the value in bytes (-1 for sequences and fragments, which are written with undefined length). */
    public int length() {
        return (items != null || fragments != null) ? -1 : value.length;
    }

    SpecificCharacterSet charset() {
        return owner != null ? owner.getSpecificCharacterSet() : SpecificCharacterSet.DEFAULT;
    }

    // ------------------------------------------------------------------ multiplicity

    public int vm() {
        return vm(charset());
    }

    /** Number of values: items of a sequence, values of a text or binary number value, 1 for other bytes. */
    public int vm(SpecificCharacterSet cs) {
        if (items != null)
            return items.size();
        if (fragments != null)
            return fragments.size();
        if (value.length == 0)
            return 0;
        switch (vr) {
        case VRs.US: case VRs.SS: case VRs.OW:
            return vr == VRs.OW ? 1 : value.length / 2;
        case VRs.UL: case VRs.SL: case VRs.FL: case VRs.AT:
            return value.length / 4;
        case VRs.FD:
            return value.length / 8;
        default:
            if (VRs.isStringValue(vr))
                return getStrings(cs).length;
            return 1;
        }
    }

    public int countItems() {
        return items != null ? items.size() : fragments != null ? fragments.size() : 0;
    }

    // ------------------------------------------------------------------ items

    public Dataset getItem() {
        return getItem(0);
    }

    public Dataset getItem(int index) {
        if (items == null || index < 0 || index >= items.size())
            return null;
        return items.get(index);
    }

    public Dataset addNewItem() {
        Dataset ds = new Dataset();
        addItem(ds);
        return ds;
    }

    public void addItem(Dataset item) {
        if (items == null)
            throw new UnsupportedOperationException("not a sequence: " + Tags.toString(tag));
        item.parent = owner;
        items.add(item);
    }

    public byte[] getDataFragment(int index) {
        return fragments == null ? null : fragments.get(index);
    }

    // ------------------------------------------------------------------ text values

    public String getString(SpecificCharacterSet cs) {
        return getString(0, cs);
    }

    /** The value at index as text (numbers in decimal), or null. */
    public String getString(int index, SpecificCharacterSet cs) {
        String[] s = getStrings(cs);
        return index < s.length ? s[index] : null;
    }

    /** All values as text. */
    public String[] getStrings(SpecificCharacterSet cs) {
        if (cs == null)
            cs = charset();
        if (items != null || fragments != null || value.length == 0)
            return new String[0];
        switch (vr) {
        case VRs.US: {
            String[] r = new String[value.length / 2];
            for (int i = 0; i < r.length; i++)
                r[i] = Integer.toString(u16(i * 2));
            return r;
        }
        case VRs.SS: {
            String[] r = new String[value.length / 2];
            for (int i = 0; i < r.length; i++)
                r[i] = Integer.toString((short) u16(i * 2));
            return r;
        }
        case VRs.UL: {
            String[] r = new String[value.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = Long.toString(i32(i * 4) & 0xffffffffL);
            return r;
        }
        case VRs.SL: {
            String[] r = new String[value.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = Integer.toString(i32(i * 4));
            return r;
        }
        case VRs.FL: {
            String[] r = new String[value.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = Float.toString(Float.intBitsToFloat(i32(i * 4)));
            return r;
        }
        case VRs.FD: {
            String[] r = new String[value.length / 8];
            for (int i = 0; i < r.length; i++)
                r[i] = Double.toString(Double.longBitsToDouble((i32(i * 8) & 0xffffffffL) | ((long) i32(i * 8 + 4) << 32)));
            return r;
        }
        case VRs.AT: {
            String[] r = new String[value.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = Tags.toString((u16(i * 4) << 16) | u16(i * 4 + 2));
            return r;
        }
        case VRs.OB: case VRs.OW: case VRs.OF: case VRs.OD: case VRs.OL: case VRs.OV:
            return new String[0];
        default:
            break;
        }
        int len = value.length;
        while (len > 0 && (value[len - 1] == 0 || value[len - 1] == ' '))
            len--;
        String s = (vr == VRs.UI || vr == VRs.AE || vr == VRs.CS || vr == VRs.DA || vr == VRs.TM || vr == VRs.DT
                || vr == VRs.IS || vr == VRs.DS || vr == VRs.AS)
                ? new String(value, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1)
                : cs.decode(value, 0, len);
        if (vr == VRs.ST || vr == VRs.LT || vr == VRs.UT || vr == VRs.UR)
            return new String[] { s };
        String[] parts = s.split("\\\\", -1);
        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].trim();
        return parts;
    }

    // ------------------------------------------------------------------ numbers and dates

    public int getInt() {
        return getInt(0);
    }

    /** The value at index as int; text values (IS, DS) are parsed. */
    public int getInt(int index) {
        switch (vr) {
        case VRs.US: case VRs.OW:
            return u16(index * 2);
        case VRs.SS:
            return (short) u16(index * 2);
        case VRs.UL: case VRs.SL: case VRs.AT:
            return i32(index * 4);
        default:
            String s = getString(index, null);
            if (s == null)
                throw new IndexOutOfBoundsException("no value " + index + " in " + Tags.toString(tag));
            s = s.trim();
            int dot = s.indexOf('.');
            return dot >= 0 ? (int) Double.parseDouble(s) : Integer.parseInt(s);
        }
    }

    public Date getDate() {
        return getDate(0);
    }

    /** The value at index of a DA, TM or DT element as date, or null. */
    public Date getDate(int index) {
        String s = getString(index, null);
        if (s == null || s.trim().length() == 0)
            return null;
        return parseDate(vr, s.trim());
    }

    static Date parseDate(int vr, String s) {
        Calendar c = new GregorianCalendar();
        c.clear();
        if (vr == VRs.TM) {
            setTime(c, s);
        } else {
            String d = s.replace(".", "").replace("-", "");
            String t = null;
            if (vr == VRs.DT && d.length() > 8) {
                t = d.substring(8);
                d = d.substring(0, 8);
            }
            c.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4)));
            c.set(Calendar.MONTH, d.length() >= 6 ? Integer.parseInt(d.substring(4, 6)) - 1 : 0);
            c.set(Calendar.DAY_OF_MONTH, d.length() >= 8 ? Integer.parseInt(d.substring(6, 8)) : 1);
            if (t != null)
                setTime(c, t);
        }
        return c.getTime();
    }

    /** Sets hour, minute, second and millisecond of "HHMMSS.FFFFFF" (also "HH:MM:SS", parts may be left out). */
    static void setTime(Calendar c, String s) {
        int plus = Math.max(s.indexOf('+'), s.indexOf('-'));
        if (plus > 0)
            s = s.substring(0, plus);
        s = s.replace(":", "");
        String frac = null;
        int dot = s.indexOf('.');
        if (dot >= 0) {
            frac = s.substring(dot + 1);
            s = s.substring(0, dot);
        }
        c.set(Calendar.HOUR_OF_DAY, s.length() >= 2 ? Integer.parseInt(s.substring(0, 2)) : 0);
        c.set(Calendar.MINUTE, s.length() >= 4 ? Integer.parseInt(s.substring(2, 4)) : 0);
        c.set(Calendar.SECOND, s.length() >= 6 ? Integer.parseInt(s.substring(4, 6)) : 0);
        if (frac != null && frac.length() > 0) {
            String ms = (frac + "000").substring(0, 3);
            c.set(Calendar.MILLISECOND, Integer.parseInt(ms));
        }
    }

    int u16(int off) {
        return (value[off] & 0xff) | ((value[off + 1] & 0xff) << 8);
    }

    int i32(int off) {
        return (value[off] & 0xff) | ((value[off + 1] & 0xff) << 8) | ((value[off + 2] & 0xff) << 16)
                | ((value[off + 3] & 0xff) << 24);
    }

    /** The value bytes (little endian), or null for sequences and fragments. */
    public byte[] getByteBuffer() {
        // Returns the stored array itself, so writing into it changes the element. In dcm4che 1.4,
        // getByteBuffer returns a java.nio.ByteBuffer rather than a byte array.
        return (items != null || fragments != null) ? null : value;
    }

    DcmElement copy(DcmObject newOwner) {
        DcmElement e = new DcmElement(tag, vr);
        e.owner = newOwner;
        e.value = value;
        if (fragments != null)
            e.fragments = new ArrayList<byte[]>(fragments);
        if (items != null) {
            e.items = new ArrayList<Dataset>();
            for (Dataset d : items) {
                Dataset c = new Dataset();
                c.putAll(d);
                c.parent = newOwner;
                e.items.add(c);
            }
        }
        return e;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Tags.toString(tag)).append(' ').append(VRs.toString(vr));
        if (items != null)
            sb.append(" #").append(items.size()).append(" items");
        else if (fragments != null)
            sb.append(" #").append(fragments.size()).append(" fragments");
        else {
            sb.append(" #").append(value.length).append(" [");
            String[] s = getStrings(null);
            for (int i = 0; i < s.length; i++)
                sb.append(i > 0 ? "\\" : "").append(s[i]);
            sb.append(']');
        }
        String n = Tags.nameOf(tag);
        if (n != null)
            sb.append(' ').append(n);
        return sb.toString();
    }
}
