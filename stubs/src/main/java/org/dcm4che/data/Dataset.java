package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che.dict.Tags;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.Dataset (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: a DICOM data set with its file meta information, filled by
 * a DcmParser through getDcmHandler(), written as DICOM Part 10 file (writeFile), as bare data
 * set (writeDataset) or element by element (writeHeader), and cut into subsets.
 */
public class Dataset extends DcmObject {

    private FileMetaInfo fileMetaInfo;
    private final DcmHandler handler = new DcmHandler(this);

    /**
     * A plain class with a public constructor here. In dcm4che 1.4, Dataset is an interface, and
     * instances come from DcmObjectFactory.
     */
    public Dataset() {
    }

    public FileMetaInfo getFileMetaInfo() {
        return fileMetaInfo;
    }

    public void setFileMetaInfo(FileMetaInfo fmi) {
        this.fileMetaInfo = fmi;
    }

    /** The handler a DcmParser fills this data set with. */
    public DcmHandler getDcmHandler() {
        return handler;
    }

    // ------------------------------------------------------------------ subsets

    /** Copy of the elements with fromTag <= tag < toTag (unsigned); toTag -1 means up to the end. */
    public Dataset subSet(int fromTag, int toTag) {
        // The subSet and exclude methods here build a detached copy whose elements share their
        // value byte arrays with this data set. Elements added to or removed from this data set
        // later do not show in the copy. In dcm4che 1.4, the same calls return a filtered view
        // backed by the original data set.
        Dataset ds = new Dataset();
        ds.parent = parent;
        for (DcmElement e : elements.values()) {
            if (Integer.compareUnsigned(e.tag, fromTag) >= 0
                    && (toTag == -1 || Integer.compareUnsigned(e.tag, toTag) < 0))
                ds.put(e.copy(ds));
        }
        return ds;
    }

    /** Copy of the elements with the given tags. */
    public Dataset subSet(int[] tags) {
        Dataset ds = new Dataset();
        ds.parent = parent;
        for (int i = 0; i < tags.length; i++) {
            DcmElement e = get(tags[i]);
            if (e != null)
                ds.put(e.copy(ds));
        }
        return ds;
    }

    /** Copy of the elements whose tags the keys data set contains. */
    public Dataset subSet(Dataset keys) {
        Dataset ds = new Dataset();
        ds.parent = parent;
        for (DcmElement e : elements.values()) {
            if (keys.contains(e.tag))
                ds.put(e.copy(ds));
        }
        return ds;
    }

    /** Copy without the elements with the given tags. */
    public Dataset exclude(int[] tags) {
        Dataset ds = new Dataset();
        ds.parent = parent;
        ds.fileMetaInfo = fileMetaInfo;
        outer: for (DcmElement e : elements.values()) {
            for (int i = 0; i < tags.length; i++)
                if (tags[i] == e.tag)
                    continue outer;
            ds.put(e.copy(ds));
        }
        return ds;
    }

    // ------------------------------------------------------------------ writing

    /** Writes the elements of this data set in the given transfer syntax (implicit VR little endian if null). */
    public void writeDataset(OutputStream out, DcmEncodeParam param) throws IOException {
        DcmCodec.writeElements(out, param == null ? DcmEncodeParam.IVR_LE : param, elements.values());
    }

    /**
     * Writes a DICOM Part 10 file: preamble, "DICM", the file meta information (made from SOP class,
     * SOP instance and the transfer syntax of param if none is set) and the data set.
     */
    public void writeFile(OutputStream out, DcmEncodeParam param) throws IOException {
        if (param == null)
            param = DcmEncodeParam.EVR_LE;
        FileMetaInfo fmi = fileMetaInfo;
        if (fmi == null)
            fmi = new FileMetaInfo(getString(Tags.SOPClassUID), getString(Tags.SOPInstanceUID), param.tsuid);
        out.write(new byte[128]);
        out.write(new byte[] { 'D', 'I', 'C', 'M' });
        fmi.write(out);
        writeDataset(out, param);
    }

    /** Writes one element header (tag, VR if explicit, length; -1 = undefined length). */
    public void writeHeader(OutputStream out, DcmEncodeParam param, int tag, int vr, int len) throws IOException {
        DcmCodec.writeHeader(out, param == null ? DcmEncodeParam.IVR_LE : param, tag, vr, len);
    }
}
