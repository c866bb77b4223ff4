/*
 * Holds the group 0002 elements set at construction and writes them out. Every element except the
 * group length is encoded into a buffer first, so the length is known and can be written ahead of
 * them.
 */
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.FileMetaInfo (dcm4che is served by no registry):
 * the file meta information (group 0002) of a DICOM Part 10 file, always written in explicit VR
 * little endian with its group length.
 */
public class FileMetaInfo extends DcmObject {

    /** Implementation Class UID this stand-in writes. */
    public static final String IMPL_CLASS_UID = "1.2.40.0.13.1.1.99.14";
    public static final String IMPL_VERSION_NAME = "DCM4CHE_STANDIN";

    FileMetaInfo() {
    }

    FileMetaInfo(String cuid, String iuid, String tsuid) {
        putBytes(Tags.FileMetaInformationVersion, VRs.OB, new byte[] { 0, 1 });
        putUI(Tags.MediaStorageSOPClassUID, cuid);
        putUI(Tags.MediaStorageSOPInstanceUID, iuid);
        putUI(Tags.TransferSyntaxUID, tsuid);
        putUI(Tags.ImplementationClassUID, IMPL_CLASS_UID);
        putSH(Tags.ImplementationVersionName, IMPL_VERSION_NAME);
    }

    public String getTransferSyntaxUID() {
        return getString(Tags.TransferSyntaxUID);
    }

    public String getMediaStorageSOPClassUID() {
        return getString(Tags.MediaStorageSOPClassUID);
    }

    public String getMediaStorageSOPInstanceUID() {
        return getString(Tags.MediaStorageSOPInstanceUID);
    }

    public String getImplementationClassUID() {
        return getString(Tags.ImplementationClassUID);
    }

    public String getImplementationVersionName() {
        return getString(Tags.ImplementationVersionName);
    }

    /** Writes group 0002 with its group length (0002,0000) in explicit VR little endian. */
    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (DcmElement e : elements.values())
            if (e.tag != Tags.FileMetaInformationGroupLength)
                DcmCodec.writeElement(bout, DcmDecodeParam.EVR_LE, e);
        DcmCodec.writeHeader(out, DcmDecodeParam.EVR_LE, Tags.FileMetaInformationGroupLength, VRs.UL, 4);
        DcmCodec.write32(out, bout.size());
        bout.writeTo(out);
    }
}
