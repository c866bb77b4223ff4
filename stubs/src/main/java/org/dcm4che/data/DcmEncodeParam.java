/*
 * Maps a transfer syntax UID to byte order and to VR, deflate and encapsulation flags; null gives
 * IVR_LE and an unlisted UID gives explicit VR little endian.
 */
package org.dcm4che.data;

import java.nio.ByteOrder;

import org.dcm4che.dict.UIDs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmEncodeParam (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: how a data set is written in a transfer syntax. Sequences
 * and items are always written with undefined length.
 */
public class DcmEncodeParam extends DcmDecodeParam {

    public static final DcmEncodeParam IVR_LE = new DcmEncodeParam(UIDs.ImplicitVRLittleEndian,
            ByteOrder.LITTLE_ENDIAN, false, false, false);
    public static final DcmEncodeParam EVR_LE = new DcmEncodeParam(UIDs.ExplicitVRLittleEndian,
            ByteOrder.LITTLE_ENDIAN, true, false, false);

    DcmEncodeParam(String tsuid, ByteOrder byteOrder, boolean explicitVR, boolean deflated,
            boolean encapsulated) {
        super(tsuid, byteOrder, explicitVR, deflated, encapsulated);
    }

    /** Parameters of a transfer syntax (see {@link DcmDecodeParam#valueOf}). */
    public static DcmEncodeParam valueOf(String tsuid) {
        if (tsuid == null || UIDs.ImplicitVRLittleEndian.equals(tsuid))
            return IVR_LE;
        if (UIDs.ExplicitVRLittleEndian.equals(tsuid))
            return EVR_LE;
        if (UIDs.ExplicitVRBigEndian.equals(tsuid))
            return new DcmEncodeParam(tsuid, ByteOrder.BIG_ENDIAN, true, false, false);
        if (UIDs.DeflatedExplicitVRLittleEndian.equals(tsuid))
            return new DcmEncodeParam(tsuid, ByteOrder.LITTLE_ENDIAN, true, true, false);
        return new DcmEncodeParam(tsuid, ByteOrder.LITTLE_ENDIAN, true, false, isEncapsulated(tsuid));
    }
}
