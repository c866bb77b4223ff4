package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.PDU (dcm4che is served by no registry): a protocol
 * data unit of the DICOM upper layer (PS3.8 section 9.3): A-ASSOCIATE-RQ/AC/RJ, P-DATA-TF,
 * A-RELEASE-RQ/RP, A-ABORT.
 */
public interface PDU {
}
