package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.VRs (dcm4che is served by no registry).
 * Written from its callers in com.melvitro (NONE, OB, OW): a value representation is coded as the int
 * of its two ASCII letters (e.g. OB = 0x4F42); NONE (0) marks item and delimiter headers.
 */
public class VRs {

    private VRs() {
    }

    public static final int NONE = 0x0000;
    public static final int AE = 0x4145, AS = 0x4153, AT = 0x4154, CS = 0x4353, DA = 0x4441, DS = 0x4453,
            DT = 0x4454, FD = 0x4644, FL = 0x464C, IS = 0x4953, LO = 0x4C4F, LT = 0x4C54, OB = 0x4F42,
            OD = 0x4F44, OF = 0x4F46, OL = 0x4F4C, OV = 0x4F56, OW = 0x4F57, PN = 0x504E, SH = 0x5348,
            SL = 0x534C, SQ = 0x5351, SS = 0x5353, ST = 0x5354, SV = 0x5356, TM = 0x544D, UC = 0x5543,
            UI = 0x5549, UL = 0x554C, UN = 0x554E, UR = 0x5552, US = 0x5553, UT = 0x5554, UV = 0x5556;

    /** The two letters of a VR code ("NONE" for NONE). */
    public static String toString(int vr) {
        if (vr == NONE)
            return "NONE";
        return new String(new char[] { (char) (vr >> 8), (char) (vr & 0xff) });
    }

    /** The code of a VR given by its two letters ("NONE" gives NONE). */
    public static int valueOf(String s) {
        if ("NONE".equals(s))
            return NONE;
        if (s == null || s.length() != 2)
            throw new IllegalArgumentException("VR: " + s);
        return (s.charAt(0) << 8) | s.charAt(1);
    }

    /** True for VRs written with a 4-byte length in explicit VR encoding. */
    public static boolean isLengthField32Bit(int vr) {
        switch (vr) {
        case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV: case UC: case UN: case UR:
        case UT: case UV:
            return true;
        default:
            return false;
        }
    }

    /** True for VRs whose value is text (backslash separated values). */
    public static boolean isStringValue(int vr) {
        switch (vr) {
        case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN: case SH:
        case ST: case TM: case UC: case UI: case UR: case UT:
            return true;
        default:
            return false;
        }
    }

    /** Padding byte of a VR: space for text, NUL for UI and binary values. */
    public static int padding(int vr) {
        return (isStringValue(vr) && vr != UI) ? ' ' : 0;
    }
}
