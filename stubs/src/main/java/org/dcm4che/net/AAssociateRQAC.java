package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.dcm4che.dict.UIDs;

/**
 * The part A-ASSOCIATE-RQ and A-ASSOCIATE-AC share (PS3.8 sections 9.3.2 and 9.3.3): AE titles,
 * application context, presentation contexts and user information (maximum length,
 * implementation class UID and version name, role selections), with their encoding.
 */
public abstract class AAssociateRQAC implements PDU {

    public static final String IMPL_CLASS_UID = "1.2.40.0.13.1.1.99.14";
    public static final String IMPL_VERS_NAME = "DCM4CHE_STANDIN";
    /** Maximum PDU length this implementation receives. */
    public static final int DEF_MAX_PDU_LENGTH = 16384;

    String calledAET = "ANY-SCP";
    String callingAET = "ANY-SCU";
    String appCtxUID = UIDs.DICOMApplicationContextName;
    int maxPDULength = DEF_MAX_PDU_LENGTH;
    String implClassUID = IMPL_CLASS_UID;
    String implVersionName = IMPL_VERS_NAME;
    final LinkedHashMap<Integer, PresContext> presCtxs = new LinkedHashMap<Integer, PresContext>();
    final LinkedHashMap<String, RoleSelection> roleSels = new LinkedHashMap<String, RoleSelection>();

    /**
     * dcm4che 1.4 declares AAssociateRQAC as an interface; here it is an abstract class, and
     * type() gives 1 for request or 2 for answer encoding.
     */
    abstract int type();

    public String getCalledAET() {
        return calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCalledAET(String aet) {
        this.calledAET = aet;
    }

    public void setCallingAET(String aet) {
        this.callingAET = aet;
    }

    public String getApplicationContext() {
        return appCtxUID;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int len) {
        this.maxPDULength = len;
    }

    public String getImplClassUID() {
        return implClassUID;
    }

    public String getImplVersionName() {
        return implVersionName;
    }

    public void addPresContext(PresContext pc) {
        presCtxs.put(Integer.valueOf(pc.pcid()), pc);
    }

    public PresContext getPresContext(int pcid) {
        return presCtxs.get(Integer.valueOf(pcid));
    }

    public Collection<PresContext> listPresContext() {
        return new ArrayList<PresContext>(presCtxs.values());
    }

    public int countPresContext() {
        return presCtxs.size();
    }

    public void addRoleSelection(RoleSelection rs) {
        roleSels.put(rs.getSOPClassUID(), rs);
    }

    public RoleSelection getRoleSelection(String cuid) {
        return roleSels.get(cuid);
    }

    public Collection<RoleSelection> listRoleSelections() {
        return new ArrayList<RoleSelection>(roleSels.values());
    }

    // ------------------------------------------------------------------ encoding

    byte[] encode() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(1); // protocol version
        b.write(0);
        b.write(0);
        writeAET(b, calledAET);
        writeAET(b, callingAET);
        b.write(new byte[32], 0, 32);
        writeItem(b, 0x10, ascii(appCtxUID));
        for (PresContext pc : presCtxs.values()) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(pc.pcid());
            p.write(0);
            p.write(type() == 1 ? 0 : pc.result());
            p.write(0);
            if (type() == 1)
                writeItem(p, 0x30, ascii(pc.getAbstractSyntaxUID()));
            for (String ts : pc.getTransferSyntaxUIDs())
                writeItem(p, 0x40, ascii(ts));
            writeItem(b, type() == 1 ? 0x20 : 0x21, p.toByteArray());
        }
        // User information carries only the maximum length, implementation class UID, role
        // selections and version name. No asynchronous operations window or extended negotiation
        // sub-item is written, though dcm4che 1.4 supports both.
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        writeItem(u, 0x51, new byte[] { (byte) (maxPDULength >>> 24), (byte) (maxPDULength >>> 16),
                (byte) (maxPDULength >>> 8), (byte) maxPDULength });
        writeItem(u, 0x52, ascii(implClassUID));
        for (RoleSelection rs : roleSels.values()) {
            byte[] uid = ascii(rs.getSOPClassUID());
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(uid.length >> 8);
            r.write(uid.length & 0xff);
            r.write(uid, 0, uid.length);
            r.write(rs.scu() ? 1 : 0);
            r.write(rs.scp() ? 1 : 0);
            writeItem(u, 0x54, r.toByteArray());
        }
        if (implVersionName != null)
            writeItem(u, 0x55, ascii(implVersionName));
        writeItem(b, 0x50, u.toByteArray());
        return b.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void writeAET(ByteArrayOutputStream b, String aet) {
        byte[] a = new byte[16];
        java.util.Arrays.fill(a, (byte) ' ');
        byte[] s = ascii(aet == null ? "" : aet);
        System.arraycopy(s, 0, a, 0, Math.min(16, s.length));
        b.write(a, 0, 16);
    }

    private static void writeItem(ByteArrayOutputStream b, int type, byte[] value) {
        b.write(type);
        b.write(0);
        b.write(value.length >> 8);
        b.write(value.length & 0xff);
        b.write(value, 0, value.length);
    }

    /** Reads the body (after the 6 byte PDU header) of an A-ASSOCIATE-RQ or -AC. */
    void decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        in.readUnsignedShort(); // protocol version
        in.readUnsignedShort();
        calledAET = readString(in, 16);
        callingAET = readString(in, 16);
        in.readFully(new byte[32]);
        while (in.available() > 0) {
            int itemType = in.readUnsignedByte();
            in.readUnsignedByte();
            int len = in.readUnsignedShort();
            byte[] v = new byte[len];
            in.readFully(v);
            switch (itemType) {
            case 0x10:
                appCtxUID = uid(v, 0, v.length);
                break;
            case 0x20:
            case 0x21:
                decodePresContext(itemType, v);
                break;
            case 0x50:
                decodeUserInfo(v);
                break;
            default:
                break;
            }
        }
    }

    private void decodePresContext(int itemType, byte[] v) throws IOException {
        int pcid = v[0] & 0xff;
        int result = v[2] & 0xff;
        String as = null;
        List<String> ts = new ArrayList<String>();
        int off = 4;
        while (off + 4 <= v.length) {
            int t = v[off] & 0xff;
            int len = ((v[off + 2] & 0xff) << 8) | (v[off + 3] & 0xff);
            String s = uid(v, off + 4, len);
            if (t == 0x30)
                as = s;
            else if (t == 0x40)
                ts.add(s);
            off += 4 + len;
        }
        presCtxs.put(Integer.valueOf(pcid), new PresContext(pcid, itemType == 0x20 ? 0 : result, as, ts));
    }

    /**
     * Sub-items other than 0x51, 0x52, 0x54 and 0x55 are skipped by their length. A peer's
     * asynchronous operations window (0x53) or SOP class extended negotiation (0x56) is therefore
     * dropped.
     */
    private void decodeUserInfo(byte[] v) {
        int off = 0;
        while (off + 4 <= v.length) {
            int t = v[off] & 0xff;
            int len = ((v[off + 2] & 0xff) << 8) | (v[off + 3] & 0xff);
            int p = off + 4;
            switch (t) {
            case 0x51:
                maxPDULength = ((v[p] & 0xff) << 24) | ((v[p + 1] & 0xff) << 16) | ((v[p + 2] & 0xff) << 8) | (v[p + 3] & 0xff);
                break;
            case 0x52:
                implClassUID = uid(v, p, len);
                break;
            case 0x55:
                implVersionName = new String(v, p, len, StandardCharsets.US_ASCII).trim();
                break;
            case 0x54: {
                int ul = ((v[p] & 0xff) << 8) | (v[p + 1] & 0xff);
                String cuid = uid(v, p + 2, ul);
                roleSels.put(cuid, new RoleSelection(cuid, v[p + 2 + ul] != 0, v[p + 3 + ul] != 0));
                break;
            }
            default:
                break;
            }
            off = p + len;
        }
    }

    private static String uid(byte[] v, int off, int len) {
        while (len > 0 && (v[off + len - 1] == 0 || v[off + len - 1] == ' '))
            len--;
        return new String(v, off, len, StandardCharsets.US_ASCII);
    }

    private static String readString(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII).trim();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("[called=").append(calledAET).append(", calling=")
                .append(callingAET).append(", maxPDULength=").append(maxPDULength);
        for (PresContext pc : presCtxs.values())
            sb.append("\n  ").append(pc);
        for (RoleSelection rs : roleSels.values())
            sb.append("\n  ").append(rs);
        return sb.append(']').toString();
    }
}
