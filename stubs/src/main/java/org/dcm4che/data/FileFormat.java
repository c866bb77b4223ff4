/*
 * Two fixed layouts that differ only in whether a preamble comes first.
 */
package org.dcm4che.data;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.FileFormat (dcm4che is served by no registry):
 * the file layouts DcmParser.parseDcmFile reads.
 */
public final class FileFormat {

    /** DICOM Part 10 file: 128 byte preamble, "DICM", file meta information, data set. */
    public static final FileFormat DICOM_FILE = new FileFormat("DICOM_FILE", true);
    /** A bare data set in implicit VR little endian, without preamble or meta information. */
    public static final FileFormat IVR_LE_FILE = new FileFormat("IVR_LE_FILE", false);

    private final String name;
    final boolean hasPreamble;

    private FileFormat(String name, boolean hasPreamble) {
        this.name = name;
        this.hasPreamble = hasPreamble;
    }

    public String toString() {
        return name;
    }
}
