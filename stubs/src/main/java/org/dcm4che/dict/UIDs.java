package org.dcm4che.dict;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.UIDs (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: UID constants (values from DICOM PS3.6 annex A) and
 * forName, which the configuration uses to turn SOP class and transfer syntax names of the code
 * maps into UIDs.
 */
public class UIDs {

    private UIDs() {
    }

    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String JPEGBaseline = "1.2.840.10008.1.2.4.50";
    public static final String JPEGExtended = "1.2.840.10008.1.2.4.51";
    public static final String JPEGLossless14 = "1.2.840.10008.1.2.4.57";
    public static final String JPEGLossless = "1.2.840.10008.1.2.4.70";
    public static final String JPEGLSLossless = "1.2.840.10008.1.2.4.80";
    public static final String JPEGLSLossy = "1.2.840.10008.1.2.4.81";
    public static final String JPEG2000Lossless = "1.2.840.10008.1.2.4.90";
    public static final String JPEG2000Lossy = "1.2.840.10008.1.2.4.91";
    public static final String MPEG2 = "1.2.840.10008.1.2.4.100";
    public static final String RLELossless = "1.2.840.10008.1.2.5";
    public static final String BasicStudyContentNotification = "1.2.840.10008.1.9";
    public static final String StorageCommitmentPushModel = "1.2.840.10008.1.20.1";
    public static final String StorageCommitmentPushModelSOPInstance = "1.2.840.10008.1.20.1.1";
    public static final String DICOMApplicationContextName = "1.2.840.10008.3.1.1.1";
    public static final String ModalityPerformedProcedureStep = "1.2.840.10008.3.1.2.3.3";
    public static final String ComputedRadiographyImageStorage = "1.2.840.10008.5.1.4.1.1.1";
    public static final String DigitalXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.1";
    public static final String DigitalXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.1.1";
    public static final String DigitalMammographyXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.2";
    public static final String DigitalMammographyXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.2.1";
    public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
    public static final String EnhancedCTImageStorage = "1.2.840.10008.5.1.4.1.1.2.1";
    public static final String UltrasoundMultiframeImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
    public static final String EnhancedMRImageStorage = "1.2.840.10008.5.1.4.1.1.4.1";
    public static final String UltrasoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    public static final String MultiframeSingleBitSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.1";
    public static final String MultiframeGrayscaleByteSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.2";
    public static final String MultiframeGrayscaleWordSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.3";
    public static final String MultiframeTrueColorSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.4";
    public static final String GrayscaleSoftcopyPresentationStateStorage = "1.2.840.10008.5.1.4.1.1.11.1";
    public static final String XRayAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.12.1";
    public static final String XRayRadiofluoroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.12.2";
    public static final String NuclearMedicineImageStorage = "1.2.840.10008.5.1.4.1.1.20";
    public static final String RawDataStorage = "1.2.840.10008.5.1.4.1.1.66";
    public static final String VLEndoscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.1";
    public static final String VLPhotographicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.4";
    public static final String BasicTextSR = "1.2.840.10008.5.1.4.1.1.88.11";
    public static final String EnhancedSR = "1.2.840.10008.5.1.4.1.1.88.22";
    public static final String ComprehensiveSR = "1.2.840.10008.5.1.4.1.1.88.33";
    public static final String KeyObjectSelectionDocument = "1.2.840.10008.5.1.4.1.1.88.59";
    public static final String EncapsulatedPDFStorage = "1.2.840.10008.5.1.4.1.1.104.1";
    public static final String PositronEmissionTomographyImageStorage = "1.2.840.10008.5.1.4.1.1.128";
    public static final String RTImageStorage = "1.2.840.10008.5.1.4.1.1.481.1";
    public static final String RTDoseStorage = "1.2.840.10008.5.1.4.1.1.481.2";
    public static final String RTStructureSetStorage = "1.2.840.10008.5.1.4.1.1.481.3";
    public static final String RTPlanStorage = "1.2.840.10008.5.1.4.1.1.481.5";
    public static final String PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1";
    public static final String PatientRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.1.2";
    public static final String PatientRootQueryRetrieveInformationModelGET = "1.2.840.10008.5.1.4.1.2.1.3";
    public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
    public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
    public static final String StudyRootQueryRetrieveInformationModelGET = "1.2.840.10008.5.1.4.1.2.2.3";
    public static final String PatientStudyOnlyQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.3.1";
    public static final String PatientStudyOnlyQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.3.2";
    public static final String ModalityWorklistInformationModelFIND = "1.2.840.10008.5.1.4.31";
    public static final String GeneralPurposeWorklistInformationModelFIND = "1.2.840.10008.5.1.4.32.1";
    public static final String InstanceAvailabilityNotificationSOPClass = "1.2.840.10008.5.1.4.33";

    /**
     * These maps are filled only by the static block below, so forName and nameOf know just the
     * UIDs declared in this class, a small part of the full list in dcm4che's UIDs; any other name
     * throws in forName and any other UID gives null from nameOf.
     */
    static final Map<String, String> BY_NAME = new LinkedHashMap<String, String>();
    static final Map<String, String> NAME_BY_UID = new LinkedHashMap<String, String>();

    static {
        put("Verification", Verification);
        put("ImplicitVRLittleEndian", ImplicitVRLittleEndian);
        put("ExplicitVRLittleEndian", ExplicitVRLittleEndian);
        put("DeflatedExplicitVRLittleEndian", DeflatedExplicitVRLittleEndian);
        put("ExplicitVRBigEndian", ExplicitVRBigEndian);
        put("JPEGBaseline", JPEGBaseline);
        put("JPEGExtended", JPEGExtended);
        put("JPEGLossless14", JPEGLossless14);
        put("JPEGLossless", JPEGLossless);
        put("JPEGLSLossless", JPEGLSLossless);
        put("JPEGLSLossy", JPEGLSLossy);
        put("JPEG2000Lossless", JPEG2000Lossless);
        put("JPEG2000Lossy", JPEG2000Lossy);
        put("MPEG2", MPEG2);
        put("RLELossless", RLELossless);
        put("BasicStudyContentNotification", BasicStudyContentNotification);
        put("StorageCommitmentPushModel", StorageCommitmentPushModel);
        put("StorageCommitmentPushModelSOPInstance", StorageCommitmentPushModelSOPInstance);
        put("DICOMApplicationContextName", DICOMApplicationContextName);
        put("ModalityPerformedProcedureStep", ModalityPerformedProcedureStep);
        put("ComputedRadiographyImageStorage", ComputedRadiographyImageStorage);
        put("DigitalXRayImageStorageForPresentation", DigitalXRayImageStorageForPresentation);
        put("DigitalXRayImageStorageForProcessing", DigitalXRayImageStorageForProcessing);
        put("DigitalMammographyXRayImageStorageForPresentation", DigitalMammographyXRayImageStorageForPresentation);
        put("DigitalMammographyXRayImageStorageForProcessing", DigitalMammographyXRayImageStorageForProcessing);
        put("CTImageStorage", CTImageStorage);
        put("EnhancedCTImageStorage", EnhancedCTImageStorage);
        put("UltrasoundMultiframeImageStorage", UltrasoundMultiframeImageStorage);
        put("MRImageStorage", MRImageStorage);
        put("EnhancedMRImageStorage", EnhancedMRImageStorage);
        put("UltrasoundImageStorage", UltrasoundImageStorage);
        put("SecondaryCaptureImageStorage", SecondaryCaptureImageStorage);
        put("MultiframeSingleBitSecondaryCaptureImageStorage", MultiframeSingleBitSecondaryCaptureImageStorage);
        put("MultiframeGrayscaleByteSecondaryCaptureImageStorage", MultiframeGrayscaleByteSecondaryCaptureImageStorage);
        put("MultiframeGrayscaleWordSecondaryCaptureImageStorage", MultiframeGrayscaleWordSecondaryCaptureImageStorage);
        put("MultiframeTrueColorSecondaryCaptureImageStorage", MultiframeTrueColorSecondaryCaptureImageStorage);
        put("GrayscaleSoftcopyPresentationStateStorage", GrayscaleSoftcopyPresentationStateStorage);
        put("XRayAngiographicImageStorage", XRayAngiographicImageStorage);
        put("XRayRadiofluoroscopicImageStorage", XRayRadiofluoroscopicImageStorage);
        put("NuclearMedicineImageStorage", NuclearMedicineImageStorage);
        put("RawDataStorage", RawDataStorage);
        put("VLEndoscopicImageStorage", VLEndoscopicImageStorage);
        put("VLPhotographicImageStorage", VLPhotographicImageStorage);
        put("BasicTextSR", BasicTextSR);
        put("EnhancedSR", EnhancedSR);
        put("ComprehensiveSR", ComprehensiveSR);
        put("KeyObjectSelectionDocument", KeyObjectSelectionDocument);
        put("EncapsulatedPDFStorage", EncapsulatedPDFStorage);
        put("PositronEmissionTomographyImageStorage", PositronEmissionTomographyImageStorage);
        put("RTImageStorage", RTImageStorage);
        put("RTDoseStorage", RTDoseStorage);
        put("RTStructureSetStorage", RTStructureSetStorage);
        put("RTPlanStorage", RTPlanStorage);
        put("PatientRootQueryRetrieveInformationModelFIND", PatientRootQueryRetrieveInformationModelFIND);
        put("PatientRootQueryRetrieveInformationModelMOVE", PatientRootQueryRetrieveInformationModelMOVE);
        put("PatientRootQueryRetrieveInformationModelGET", PatientRootQueryRetrieveInformationModelGET);
        put("StudyRootQueryRetrieveInformationModelFIND", StudyRootQueryRetrieveInformationModelFIND);
        put("StudyRootQueryRetrieveInformationModelMOVE", StudyRootQueryRetrieveInformationModelMOVE);
        put("StudyRootQueryRetrieveInformationModelGET", StudyRootQueryRetrieveInformationModelGET);
        put("PatientStudyOnlyQueryRetrieveInformationModelFIND", PatientStudyOnlyQueryRetrieveInformationModelFIND);
        put("PatientStudyOnlyQueryRetrieveInformationModelMOVE", PatientStudyOnlyQueryRetrieveInformationModelMOVE);
        put("ModalityWorklistInformationModelFIND", ModalityWorklistInformationModelFIND);
        put("GeneralPurposeWorklistInformationModelFIND", GeneralPurposeWorklistInformationModelFIND);
        put("InstanceAvailabilityNotificationSOPClass", InstanceAvailabilityNotificationSOPClass);
    }

    private static void put(String name, String uid) {
        BY_NAME.put(name, uid);
        NAME_BY_UID.put(uid, name);
    }

    /**
     * The UID of a name; a string that already is a UID (digits and dots) is returned unchanged.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static String forName(String name) {
        // Any string of digits and dots that is not in the table comes back unchanged, with no
        // check that it is a registered UID; null and unknown names both end in the
        // IllegalArgumentException.
        String uid = BY_NAME.get(name);
        if (uid != null)
            return uid;
        if (name != null && name.matches("[0-9][0-9.]*"))
            return name;
        throw new IllegalArgumentException("Unknown UID name: " + name);
    }

    /** Name of a UID, or null. */
    public static String nameOf(String uid) {
        return NAME_BY_UID.get(uid);
    }
}
