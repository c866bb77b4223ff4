package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Writing of element headers and values in a transfer syntax (DICOM PS3.5 section 7), shared by
 * the data set, command and file meta information of this dcm4che stand-in. Little endian only.
 */
final class DcmCodec {

    private DcmCodec() {
    }

    /**
     * Any big endian or deflated syntax throws an IOException here. dcm4che 1.4 itself writes
     * explicit VR big endian and deflated data sets.
     */
    static void checkSupported(DcmDecodeParam p) throws IOException {
        if (p.byteOrder != ByteOrder.LITTLE_ENDIAN || p.deflated)
            throw new IOException("Transfer syntax not supported by this DICOM stand-in: " + p.tsuid);
    }

    static void write16(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    static void write32(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 24) & 0xff);
    }

    /** Writes the header of an element; len -1 is undefined length, vr NONE an item or delimiter. */
    static void writeHeader(OutputStream out, DcmDecodeParam p, int tag, int vr, int len) throws IOException {
        checkSupported(p);
        write16(out, tag >>> 16);
        write16(out, tag & 0xffff);
        if ((tag >>> 16) == 0xFFFE || vr == VRs.NONE || !p.explicitVR) {
            write32(out, len);
            return;
        }
        out.write(vr >> 8);
        out.write(vr & 0xff);
        if (VRs.isLengthField32Bit(vr)) {
            write16(out, 0);
            write32(out, len);
        } else {
            write16(out, len);
        }
    }

    /** Writes all elements; group length elements of data sets (not group 0000/0002) are left out. */
    static void writeElements(OutputStream out, DcmDecodeParam p, Iterable<DcmElement> els) throws IOException {
        for (DcmElement e : els) {
            if ((e.tag & 0xffff) == 0 && (e.tag >>> 16) > 2)
                continue;
            writeElement(out, p, e);
        }
    }

    static void writeElement(OutputStream out, DcmDecodeParam p, DcmElement e) throws IOException {
        if (e.items != null) {
            int vr = (e.vr == VRs.UN) ? VRs.SQ : e.vr;
            writeHeader(out, p, e.tag, vr, -1);
            for (Dataset item : e.items) {
                writeHeader(out, p, Tags.Item, VRs.NONE, -1);
                writeElements(out, p, item.elements.values());
                writeHeader(out, p, Tags.ItemDelimitationItem, VRs.NONE, 0);
            }
            writeHeader(out, p, Tags.SeqDelimitationItem, VRs.NONE, 0);
            return;
        }
        if (e.fragments != null) {
            writeHeader(out, p, e.tag, VRs.OB, -1);
            for (byte[] f : e.fragments) {
                int len = (f.length + 1) & ~1;
                writeHeader(out, p, Tags.Item, VRs.NONE, len);
                out.write(f);
                if (len != f.length)
                    out.write(0);
            }
            writeHeader(out, p, Tags.SeqDelimitationItem, VRs.NONE, 0);
            return;
        }
        int len = (e.value.length + 1) & ~1;
        writeHeader(out, p, e.tag, e.vr, len);
        out.write(e.value);
        if (len != e.value.length)
            out.write(VRs.padding(e.vr));
    }

    /** Length in bytes of elements written without sequences in explicit or implicit VR. */
    static int lengthOf(DcmDecodeParam p, Iterable<DcmElement> els) {
        int n = 0;
        for (DcmElement e : els) {
            if ((e.tag & 0xffff) == 0)
                continue;
            int len = (e.value.length + 1) & ~1;
            n += len + (!p.explicitVR ? 8 : VRs.isLengthField32Bit(e.vr) ? 12 : 8);
        }
        return n;
    }
}
