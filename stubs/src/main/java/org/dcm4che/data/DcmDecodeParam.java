package org.dcm4che.data;

import java.nio.ByteOrder;

import org.dcm4che.dict.UIDs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmDecodeParam (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: the properties of a transfer syntax that decide how a data
 * set is read (byte order, explicit VR, deflate, encapsulated pixel data), found with valueOf.
 */
public class DcmDecodeParam {

    public static final DcmDecodeParam IVR_LE = new DcmDecodeParam(UIDs.ImplicitVRLittleEndian,
            ByteOrder.LITTLE_ENDIAN, false, false, false);
    public static final DcmDecodeParam EVR_LE = new DcmDecodeParam(UIDs.ExplicitVRLittleEndian,
            ByteOrder.LITTLE_ENDIAN, true, false, false);

    public final ByteOrder byteOrder;
    public final boolean explicitVR;
    public final boolean deflated;
    public final boolean encapsulated;
    /** The transfer syntax UID this parameter was made for. */
    final String tsuid;

    DcmDecodeParam(String tsuid, ByteOrder byteOrder, boolean explicitVR, boolean deflated,
            boolean encapsulated) {
        this.tsuid = tsuid;
        this.byteOrder = byteOrder;
        this.explicitVR = explicitVR;
        this.deflated = deflated;
        this.encapsulated = encapsulated;
    }

    /** Parameters of a transfer syntax; any syntax not native (or deflated) is taken as encapsulated explicit VR little endian. */
    public static DcmDecodeParam valueOf(String tsuid) {
        return DcmEncodeParam.valueOf(tsuid);
    }

    /** The transfer syntax UID of these parameters. */
    public String getTransferSyntaxUID() {
        return tsuid;
    }

    static boolean isEncapsulated(String tsuid) {
        return !(UIDs.ImplicitVRLittleEndian.equals(tsuid) || UIDs.ExplicitVRLittleEndian.equals(tsuid)
                || UIDs.ExplicitVRBigEndian.equals(tsuid) || UIDs.DeflatedExplicitVRLittleEndian.equals(tsuid));
    }

    public String toString() {
        return "DcmDecodeParam[" + tsuid + (explicitVR ? ",explicitVR" : ",implicitVR") + "," + byteOrder
                + (deflated ? ",deflated" : "") + (encapsulated ? ",encapsulated" : "") + "]";
    }
}
