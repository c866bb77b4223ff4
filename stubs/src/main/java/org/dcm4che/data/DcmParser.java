/*
 * Reads headers through In, a counting stream that can push bytes back and switch to inflating. It
 * fills the handler's data set and records the last header read in rTag, rVR and rLen. In dcm4che
 * 1.4, DcmParser is an interface obtained from DcmParserFactory; here it is a concrete class.
 */
package org.dcm4che.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmParser (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: reads a DICOM Part 10 file (parseDcmFile) or a bare data
 * set (parseDataset) in implicit or explicit VR little endian (deflated too) into the data set of
 * its handler. Parsing can stop at the header of one tag (e.g. PixelData): getReadTag, getReadVR
 * and getReadLength then describe that element, getInputStream is positioned at its value, and
 * parseHeader reads the next header (items of encapsulated pixel data) so callers can stream
 * large values themselves.
 */
public class DcmParser {

    private final In in;
    private DcmHandler handler;
    private DcmDecodeParam param = DcmDecodeParam.IVR_LE;
    private int rTag = -1;
    private int rVR = VRs.NONE;
    private int rLen;

    DcmParser(InputStream in) {
        this.in = new In(in);
    }

    public void setDcmHandler(DcmHandler handler) {
        this.handler = handler;
    }

    public DcmHandler getDcmHandler() {
        return handler;
    }

    public DcmDecodeParam getDcmDecodeParam() {
        return param;
    }

    /** The stream, positioned behind the last header or value read. */
    public InputStream getInputStream() {
        return in;
    }

    public long getStreamPosition() {
        return in.pos;
    }

    public int getReadTag() {
        return rTag;
    }

    public int getReadVR() {
        return rVR;
    }

    /** Length of the last header read, -1 for undefined length. */
    public int getReadLength() {
        return rLen;
    }

    // ------------------------------------------------------------------ headers

    /** Reads the next element header in the current transfer syntax; -1 at the end of the stream. */
    public int parseHeader() throws IOException {
        return parseHeader(param);
    }

    private int parseHeader(DcmDecodeParam p) throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            rTag = -1;
            rVR = VRs.NONE;
            rLen = 0;
            return -1;
        }
        int group = b0 | (readByte() << 8);
        int elem = read16();
        rTag = (group << 16) | elem;
        if (group == 0xFFFE) {
            rVR = VRs.NONE;
            rLen = read32();
            return 8;
        }
        if (!p.explicitVR) {
            rVR = Tags.vrOf(rTag);
            rLen = read32();
            return 8;
        }
        rVR = (readByte() << 8) | readByte();
        if (VRs.isLengthField32Bit(rVR) || !isLetter(rVR >> 8) || !isLetter(rVR & 0xff)) {
            read16();
            rLen = read32();
            return 12;
        }
        rLen = read16();
        return 8;
    }

    private static boolean isLetter(int c) {
        return c >= 'A' && c <= 'Z';
    }

    // ------------------------------------------------------------------ data sets and files

    public long parseDataset(String tsuid, int stopTag) throws IOException {
        return parseDataset(DcmDecodeParam.valueOf(tsuid), stopTag);
    }

    /**
     * Reads elements into the handler's data set until the header of stopTag has been read (its
     * value is left unread) or the stream ends; stopTag -1 reads to the end.
     */
    public long parseDataset(DcmDecodeParam p, int stopTag) throws IOException {
        if (p == null)
            p = DcmDecodeParam.IVR_LE;
        // This stub rejects big endian transfer syntaxes, while dcm4che 1.4's parser also reads
        // Explicit VR Big Endian.
        if (p.byteOrder != ByteOrder.LITTLE_ENDIAN)
            throw new IOException("Big endian transfer syntax not supported by this DICOM stand-in");
        if (p.deflated && !in.inflating)
            in.inflate();
        this.param = p;
        long start = in.pos;
        parse(handler.dataset, p, stopTag);
        return in.pos - start;
    }

    void parse(DcmObject target, DcmDecodeParam p, int stopTag) throws IOException {
        this.param = p;
        while (true) {
            if (parseHeader(p) < 0)
                return;
            if (rTag == stopTag)
                return;
            if ((rTag >>> 16) == 0xFFFE) {
                if (rLen > 0)
                    skip(rLen);
                continue;
            }
            readValue(target, p);
        }
    }

    /**
     * Reads a DICOM Part 10 file: preamble and "DICM" (a stream without them is read as a bare
     * data set), the file meta information into the data set's FileMetaInfo, then the data set in
     * the transfer syntax the meta information names, up to stopTag.
     */
    public long parseDcmFile(FileFormat format, int stopTag) throws IOException {
        long start = in.pos;
        DcmDecodeParam p = DcmDecodeParam.IVR_LE;
        if (format == null || format.hasPreamble) {
            byte[] pre = new byte[132];
            int n = readFully(pre);
            if (n == 132 && pre[128] == 'D' && pre[129] == 'I' && pre[130] == 'C' && pre[131] == 'M') {
                FileMetaInfo fmi = parseFileMetaInfo();
                handler.dataset.setFileMetaInfo(fmi);
                String ts = fmi.getTransferSyntaxUID();
                p = DcmDecodeParam.valueOf(ts == null ? org.dcm4che.dict.UIDs.ImplicitVRLittleEndian : ts);
            } else {
                in.unread(pre, n);
                if (n >= 6 && isLetter(pre[4] & 0xff) && isLetter(pre[5] & 0xff))
                    p = DcmDecodeParam.EVR_LE;
                if (n >= 2 && pre[0] == 2 && pre[1] == 0) {
                    FileMetaInfo fmi = parseFileMetaInfo();
                    handler.dataset.setFileMetaInfo(fmi);
                    p = DcmDecodeParam.valueOf(fmi.getTransferSyntaxUID());
                }
            }
        }
        parseDataset(p, stopTag);
        return in.pos - start;
    }

    /** Reads the group 0002 elements (explicit VR little endian) that follow. */
    public FileMetaInfo parseFileMetaInfo() throws IOException {
        FileMetaInfo fmi = new FileMetaInfo();
        while (true) {
            byte[] g = new byte[2];
            int n = readFully(g);
            in.unread(g, n);
            if (n < 2 || g[0] != 2 || g[1] != 0)
                break;
            parseHeader(DcmDecodeParam.EVR_LE);
            readValue(fmi, DcmDecodeParam.EVR_LE);
        }
        return fmi;
    }

    // ------------------------------------------------------------------ values

    private void readValue(DcmObject target, DcmDecodeParam p) throws IOException {
        int tag = rTag, vr = rVR, len = rLen;
        if (vr == VRs.SQ || (len == -1 && tag != Tags.PixelData)) {
            DcmElement sq = target.put(new DcmElement(tag, VRs.SQ));
            readItems(sq, len, (vr == VRs.UN) ? DcmDecodeParam.IVR_LE : p);
            this.param = p;
            return;
        }
        if (len == -1) {
            DcmElement px = new DcmElement(tag, vr == VRs.OW ? VRs.OB : vr);
            px.fragments = new ArrayList<byte[]>();
            while (parseHeader(p) >= 0 && rTag == Tags.Item) {
                byte[] f = new byte[rLen];
                readFullyOrFail(f);
                px.fragments.add(f);
            }
            target.put(px);
            rTag = tag;
            rVR = vr;
            rLen = len;
            return;
        }
        byte[] v = new byte[len];
        readFullyOrFail(v);
        if ((tag & 0xffff) == 0 && (tag >>> 16) > 2)
            return; // group lengths of data sets are computed again when needed
        target.putBytes(tag, vr == VRs.NONE ? VRs.UN : vr, v);
    }

    private void readItems(DcmElement sq, int len, DcmDecodeParam p) throws IOException {
        long end = len == -1 ? Long.MAX_VALUE : in.pos + (len & 0xffffffffL);
        while (in.pos < end) {
            if (parseHeader(p) < 0)
                return;
            if (rTag == Tags.SeqDelimitationItem)
                return;
            if (rTag != Tags.Item)
                throw new IOException("Item expected in " + Tags.toString(sq.tag) + " but found " + Tags.toString(rTag));
            Dataset item = new Dataset();
            sq.addItem(item);
            long itemEnd = rLen == -1 ? Long.MAX_VALUE : in.pos + (rLen & 0xffffffffL);
            while (in.pos < itemEnd) {
                if (parseHeader(p) < 0)
                    return;
                if (rTag == Tags.ItemDelimitationItem)
                    break;
                readValue(item, p);
            }
        }
    }

    // ------------------------------------------------------------------ stream helpers

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    private int read16() throws IOException {
        return readByte() | (readByte() << 8);
    }

    private int read32() throws IOException {
        return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
    }

    private int readFully(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
                break;
            n += r;
        }
        return n;
    }

    private void readFullyOrFail(byte[] b) throws IOException {
        if (readFully(b) != b.length)
            throw new EOFException("Value of " + Tags.toString(rTag) + " cut short");
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    /** Counting input stream with a pushback buffer (and switch to inflating for deflated syntaxes). */
    static final class In extends InputStream {
        private InputStream src;
        private byte[] back = new byte[0];
        private int backPos;
        long pos;
        boolean inflating;

        In(InputStream src) {
            this.src = src;
        }

        void unread(byte[] b, int n) {
            byte[] rest = new byte[back.length - backPos];
            System.arraycopy(back, backPos, rest, 0, rest.length);
            byte[] nb = new byte[n + rest.length];
            System.arraycopy(b, 0, nb, 0, n);
            System.arraycopy(rest, 0, nb, n, rest.length);
            back = nb;
            backPos = 0;
            pos -= n;
        }

        void inflate() {
            InputStream rest = src;
            if (backPos < back.length) {
                byte[] b = new byte[back.length - backPos];
                System.arraycopy(back, backPos, b, 0, b.length);
                rest = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(b), src);
                back = new byte[0];
                backPos = 0;
            }
            src = new InflaterInputStream(rest, new Inflater(true));
            inflating = true;
        }

        public int read() throws IOException {
            if (backPos < back.length) {
                pos++;
                return back[backPos++] & 0xff;
            }
            int b = src.read();
            if (b >= 0)
                pos++;
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            if (backPos < back.length) {
                int n = Math.min(len, back.length - backPos);
                System.arraycopy(back, backPos, b, off, n);
                backPos += n;
                pos += n;
                return n;
            }
            int n = src.read(b, off, len);
            if (n > 0)
                pos += n;
            return n;
        }

        public long skip(long n) throws IOException {
            if (backPos < back.length) {
                int k = (int) Math.min(n, back.length - backPos);
                backPos += k;
                pos += k;
                return k;
            }
            long s = src.skip(n);
            if (s > 0)
                pos += s;
            return s;
        }

        public int available() throws IOException {
            return (back.length - backPos) + src.available();
        }

        public void close() throws IOException {
            src.close();
        }
    }
}
