/*
 * One shared instance builds the stub classes directly, where dcm4che 1.4's abstract factory
 * returns an implementation class.
 */
package org.dcm4che.data;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmObjectFactory (dcm4che is served by no registry):
 * creates data sets, DIMSE commands and file meta information.
 */
public class DcmObjectFactory {

    private static final DcmObjectFactory INSTANCE = new DcmObjectFactory();

    private DcmObjectFactory() {
    }

    public static DcmObjectFactory getInstance() {
        return INSTANCE;
    }

    public Dataset newDataset() {
        return new Dataset();
    }

    public Command newCommand() {
        return new Command();
    }

    public FileMetaInfo newFileMetaInfo(String sopClassUID, String sopInstanceUID, String transferSyntaxUID) {
        return new FileMetaInfo(sopClassUID, sopInstanceUID, transferSyntaxUID);
    }

    public FileMetaInfo newFileMetaInfo(Dataset ds, String transferSyntaxUID) {
        return new FileMetaInfo(ds.getString(org.dcm4che.dict.Tags.SOPClassUID),
                ds.getString(org.dcm4che.dict.Tags.SOPInstanceUID), transferSyntaxUID);
    }
}
