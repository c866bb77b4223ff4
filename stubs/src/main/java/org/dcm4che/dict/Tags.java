/*
 * Tag constants plus lookup tables that a static block builds once: add() records each tag's name
 * and value representation, and forName, nameOf and vrOf read them. Only the tags listed here are
 * known, while the library's Tags covers the whole data dictionary. Any other tag here gets no
 * name, and vrOf gives it a VR from its fallback rules.
 */
package org.dcm4che.dict;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.Tags (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: the tag constants they name (values from DICOM PS3.6),
 * toString(int) and forName(String), plus the value representation of each known tag, which the
 * implicit VR parser of this stand-in needs.
 */
public class Tags {

    private Tags() {
    }

    public static final int CommandGroupLength = 0x00000000;
    public static final int AffectedSOPClassUID = 0x00000002;
    public static final int RequestedSOPClassUID = 0x00000003;
    public static final int CommandField = 0x00000100;
    public static final int MessageID = 0x00000110;
    public static final int MessageIDToBeingRespondedTo = 0x00000120;
    public static final int MoveDestination = 0x00000600;
    public static final int Priority = 0x00000700;
    public static final int DataSetType = 0x00000800;
    public static final int Status = 0x00000900;
    public static final int OffendingElement = 0x00000901;
    public static final int ErrorComment = 0x00000902;
    public static final int ErrorID = 0x00000903;
    public static final int AffectedSOPInstanceUID = 0x00001000;
    public static final int RequestedSOPInstanceUID = 0x00001001;
    public static final int EventTypeID = 0x00001002;
    public static final int AttributeIdentifierList = 0x00001005;
    public static final int ActionTypeID = 0x00001008;
    public static final int NumberOfRemainingSubOperations = 0x00001020;
    public static final int NumberOfCompletedSubOperations = 0x00001021;
    public static final int NumberOfFailedSubOperations = 0x00001022;
    public static final int NumberOfWarningSubOperations = 0x00001023;
    public static final int MoveOriginatorAET = 0x00001030;
    public static final int MoveOriginatorMessageID = 0x00001031;
    public static final int FileMetaInformationGroupLength = 0x00020000;
    public static final int FileMetaInformationVersion = 0x00020001;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int ImplementationClassUID = 0x00020012;
    public static final int ImplementationVersionName = 0x00020013;
    public static final int SourceApplicationEntityTitle = 0x00020016;
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int ImageType = 0x00080008;
    public static final int InstanceCreationDate = 0x00080012;
    public static final int InstanceCreationTime = 0x00080013;
    public static final int InstanceCreatorUID = 0x00080014;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int StudyDate = 0x00080020;
    public static final int SeriesDate = 0x00080021;
    public static final int AcquisitionDate = 0x00080022;
    public static final int ContentDate = 0x00080023;
    public static final int AcquisitionDateTime = 0x0008002A;
    public static final int StudyTime = 0x00080030;
    public static final int SeriesTime = 0x00080031;
    public static final int AcquisitionTime = 0x00080032;
    public static final int ContentTime = 0x00080033;
    public static final int AccessionNumber = 0x00080050;
    public static final int QueryRetrieveLevel = 0x00080052;
    public static final int RetrieveAET = 0x00080054;
    public static final int InstanceAvailability = 0x00080056;
    public static final int FailedSOPInstanceUIDList = 0x00080058;
    public static final int Modality = 0x00080060;
    public static final int ModalitiesInStudy = 0x00080061;
    public static final int SOPClassesInStudy = 0x00080062;
    public static final int ConversionType = 0x00080064;
    public static final int Manufacturer = 0x00080070;
    public static final int InstitutionName = 0x00080080;
    public static final int InstitutionAddress = 0x00080081;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int CodeValue = 0x00080100;
    public static final int CodingSchemeDesignator = 0x00080102;
    public static final int CodingSchemeVersion = 0x00080103;
    public static final int CodeMeaning = 0x00080104;
    public static final int MappingResource = 0x00080105;
    public static final int StationName = 0x00081010;
    public static final int StudyDescription = 0x00081030;
    public static final int ProcedureCodeSeq = 0x00081032;
    public static final int SeriesDescription = 0x0008103E;
    public static final int InstitutionalDepartmentName = 0x00081040;
    public static final int PerformingPhysicianName = 0x00081050;
    public static final int OperatorName = 0x00081070;
    public static final int ManufacturerModelName = 0x00081090;
    public static final int RefStudySeq = 0x00081110;
    public static final int RefPPSSeq = 0x00081111;
    public static final int RefSeriesSeq = 0x00081115;
    public static final int RefPatientSeq = 0x00081120;
    public static final int RefImageSeq = 0x00081140;
    public static final int RefSOPClassUID = 0x00081150;
    public static final int RefSOPInstanceUID = 0x00081155;
    public static final int RefFrameNumber = 0x00081160;
    public static final int TransactionUID = 0x00081195;
    public static final int FailureReason = 0x00081197;
    public static final int FailedSOPSeq = 0x00081198;
    public static final int RefSOPSeq = 0x00081199;
    public static final int DerivationDescription = 0x00082111;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int IssuerOfPatientID = 0x00100021;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientBirthTime = 0x00100032;
    public static final int PatientSex = 0x00100040;
    public static final int OtherPatientIDs = 0x00101000;
    public static final int OtherPatientNames = 0x00101001;
    public static final int PatientAge = 0x00101010;
    public static final int PatientSize = 0x00101020;
    public static final int PatientWeight = 0x00101030;
    public static final int PatientAddress = 0x00101040;
    public static final int MedicalAlerts = 0x00102000;
    public static final int ContrastAllergies = 0x00102110;
    public static final int PregnancyStatus = 0x001021C0;
    public static final int PatientComments = 0x00104000;
    public static final int ContrastBolusAgent = 0x00180010;
    public static final int BodyPartExamined = 0x00180015;
    public static final int SliceThickness = 0x00180050;
    public static final int KVP = 0x00180060;
    public static final int ProtocolName = 0x00181030;
    public static final int PatientPosition = 0x00185100;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int StudyID = 0x00200010;
    public static final int SeriesNumber = 0x00200011;
    public static final int AcquisitionNumber = 0x00200012;
    public static final int InstanceNumber = 0x00200013;
    public static final int PatientOrientation = 0x00200020;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int FrameOfReferenceUID = 0x00200052;
    public static final int Laterality = 0x00200060;
    public static final int NumberOfStudyRelatedSeries = 0x00201206;
    public static final int NumberOfStudyRelatedInstances = 0x00201208;
    public static final int NumberOfSeriesRelatedInstances = 0x00201209;
    public static final int ImageComments = 0x00204000;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int NumberOfFrames = 0x00280008;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int PixelSpacing = 0x00280030;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int HighBit = 0x00280102;
    public static final int PixelRepresentation = 0x00280103;
    public static final int WindowCenter = 0x00281050;
    public static final int WindowWidth = 0x00281051;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int LossyImageCompression = 0x00282110;
    public static final int StudyStatusID = 0x0032000A;
    public static final int RequestingPhysician = 0x00321032;
    public static final int RequestedProcedureDescription = 0x00321060;
    public static final int RequestedProcedureCodeSeq = 0x00321064;
    public static final int AdmissionID = 0x00380010;
    public static final int ScheduledStationAET = 0x00400001;
    public static final int SPSStartDate = 0x00400002;
    public static final int SPSStartTime = 0x00400003;
    public static final int SPSEndDate = 0x00400004;
    public static final int SPSEndTime = 0x00400005;
    public static final int ScheduledPerformingPhysicianName = 0x00400006;
    public static final int SPSDescription = 0x00400007;
    public static final int ScheduledProtocolCodeSeq = 0x00400008;
    public static final int SPSID = 0x00400009;
    public static final int ScheduledStationName = 0x00400010;
    public static final int SPSLocation = 0x00400011;
    public static final int PreMedication = 0x00400012;
    public static final int SPSStatus = 0x00400020;
    public static final int ScheduledProcedureStepSeq = 0x00400100;
    public static final int PerformedStationAET = 0x00400241;
    public static final int PerformedStationName = 0x00400242;
    public static final int PerformedLocation = 0x00400243;
    public static final int PPSStartDate = 0x00400244;
    public static final int PPSStartTime = 0x00400245;
    public static final int PPSEndDate = 0x00400250;
    public static final int PPSEndTime = 0x00400251;
    public static final int PPSStatus = 0x00400252;
    public static final int PPSID = 0x00400253;
    public static final int PPSDescription = 0x00400254;
    public static final int PerformedProcedureTypeDescription = 0x00400255;
    public static final int PerformedProtocolCodeSeq = 0x00400260;
    public static final int ScheduledStepAttributesSeq = 0x00400270;
    public static final int PPSComments = 0x00400280;
    public static final int PerformedSeriesSeq = 0x00400340;
    public static final int RequestedProcedureID = 0x00401001;
    public static final int ReasonForTheRequestedProcedure = 0x00401002;
    public static final int RequestedProcedurePriority = 0x00401003;
    public static final int PatientTransportArrangements = 0x00401004;
    public static final int PlacerOrderNumber = 0x00402016;
    public static final int FillerOrderNumber = 0x00402017;
    public static final int RelationshipType = 0x0040A010;
    public static final int ObservationDateTime = 0x0040A032;
    public static final int ValueType = 0x0040A040;
    public static final int ConceptNameCodeSeq = 0x0040A043;
    public static final int ContinuityOfContent = 0x0040A050;
    public static final int RefRequestSeq = 0x0040A370;
    public static final int CurrentRequestedProcedureEvidenceSeq = 0x0040A375;
    public static final int PertinentOtherEvidenceSeq = 0x0040A385;
    public static final int CompletionFlag = 0x0040A491;
    public static final int VerificationFlag = 0x0040A493;
    public static final int ContentTemplateSeq = 0x0040A504;
    public static final int IdenticalDocumentsSeq = 0x0040A525;
    public static final int ContentSeq = 0x0040A730;
    public static final int TemplateIdentifier = 0x0040DB00;
    public static final int RetrieveLocationUID = 0x0040E011;
    public static final int StorageMediaFileSetUID = 0x00880140;
    public static final int PixelData = 0x7FE00010;
    public static final int Item = 0xFFFEE000;
    public static final int ItemDelimitationItem = 0xFFFEE00D;
    public static final int SeqDelimitationItem = 0xFFFEE0DD;
    /** Same tag as RetrieveAET. */
    public static final int RetrieveAETitle = RetrieveAET;
    /** Same tag as RefSeriesSeq. */
    public static final int RefSerSeq = RefSeriesSeq;
    /** Same tag as PPSStatus. */
    public static final int PerformedProcedureStepStatus = PPSStatus;

    /**
     * Maps names to tags, including the alias names added at the end, so forName accepts both
     * "RetrieveAET" and "RetrieveAETitle".
     */
    private static final Map<String, Integer> BY_NAME = new HashMap<String, Integer>();
    private static final Map<Integer, Integer> VR_BY_TAG = new HashMap<Integer, Integer>();
    private static final Map<Integer, String> NAME_BY_TAG = new HashMap<Integer, String>();

    private static void add(int tag, String vr, String name) {
        BY_NAME.put(name, Integer.valueOf(tag));
        // The first name added for a tag wins, so the aliases at the end of the static block never
        // replace the main name: nameOf(RetrieveAET) stays "RetrieveAET".
        if (!NAME_BY_TAG.containsKey(Integer.valueOf(tag)))
            NAME_BY_TAG.put(Integer.valueOf(tag), name);
        // Stores the VR as the int code VRs gives for the two-letter string; a later add for the
        // same tag overwrites it, which the aliases do with the same VR.
        VR_BY_TAG.put(Integer.valueOf(tag), Integer.valueOf(VRs.valueOf(vr)));
    }

    static {
        add(0x00000000, "UL", "CommandGroupLength");
        add(0x00000002, "UI", "AffectedSOPClassUID");
        add(0x00000003, "UI", "RequestedSOPClassUID");
        add(0x00000100, "US", "CommandField");
        add(0x00000110, "US", "MessageID");
        add(0x00000120, "US", "MessageIDToBeingRespondedTo");
        add(0x00000600, "AE", "MoveDestination");
        add(0x00000700, "US", "Priority");
        add(0x00000800, "US", "DataSetType");
        add(0x00000900, "US", "Status");
        add(0x00000901, "AT", "OffendingElement");
        add(0x00000902, "LO", "ErrorComment");
        add(0x00000903, "US", "ErrorID");
        add(0x00001000, "UI", "AffectedSOPInstanceUID");
        add(0x00001001, "UI", "RequestedSOPInstanceUID");
        add(0x00001002, "US", "EventTypeID");
        add(0x00001005, "AT", "AttributeIdentifierList");
        add(0x00001008, "US", "ActionTypeID");
        add(0x00001020, "US", "NumberOfRemainingSubOperations");
        add(0x00001021, "US", "NumberOfCompletedSubOperations");
        add(0x00001022, "US", "NumberOfFailedSubOperations");
        add(0x00001023, "US", "NumberOfWarningSubOperations");
        add(0x00001030, "AE", "MoveOriginatorAET");
        add(0x00001031, "US", "MoveOriginatorMessageID");
        add(0x00020000, "UL", "FileMetaInformationGroupLength");
        add(0x00020001, "OB", "FileMetaInformationVersion");
        add(0x00020002, "UI", "MediaStorageSOPClassUID");
        add(0x00020003, "UI", "MediaStorageSOPInstanceUID");
        add(0x00020010, "UI", "TransferSyntaxUID");
        add(0x00020012, "UI", "ImplementationClassUID");
        add(0x00020013, "SH", "ImplementationVersionName");
        add(0x00020016, "AE", "SourceApplicationEntityTitle");
        add(0x00080005, "CS", "SpecificCharacterSet");
        add(0x00080008, "CS", "ImageType");
        add(0x00080012, "DA", "InstanceCreationDate");
        add(0x00080013, "TM", "InstanceCreationTime");
        add(0x00080014, "UI", "InstanceCreatorUID");
        add(0x00080016, "UI", "SOPClassUID");
        add(0x00080018, "UI", "SOPInstanceUID");
        add(0x00080020, "DA", "StudyDate");
        add(0x00080021, "DA", "SeriesDate");
        add(0x00080022, "DA", "AcquisitionDate");
        add(0x00080023, "DA", "ContentDate");
        add(0x0008002A, "DT", "AcquisitionDateTime");
        add(0x00080030, "TM", "StudyTime");
        add(0x00080031, "TM", "SeriesTime");
        add(0x00080032, "TM", "AcquisitionTime");
        add(0x00080033, "TM", "ContentTime");
        add(0x00080050, "SH", "AccessionNumber");
        add(0x00080052, "CS", "QueryRetrieveLevel");
        add(0x00080054, "AE", "RetrieveAET");
        add(0x00080056, "CS", "InstanceAvailability");
        add(0x00080058, "UI", "FailedSOPInstanceUIDList");
        add(0x00080060, "CS", "Modality");
        add(0x00080061, "CS", "ModalitiesInStudy");
        add(0x00080062, "UI", "SOPClassesInStudy");
        add(0x00080064, "CS", "ConversionType");
        add(0x00080070, "LO", "Manufacturer");
        add(0x00080080, "LO", "InstitutionName");
        add(0x00080081, "ST", "InstitutionAddress");
        add(0x00080090, "PN", "ReferringPhysicianName");
        add(0x00080100, "SH", "CodeValue");
        add(0x00080102, "SH", "CodingSchemeDesignator");
        add(0x00080103, "SH", "CodingSchemeVersion");
        add(0x00080104, "LO", "CodeMeaning");
        add(0x00080105, "CS", "MappingResource");
        add(0x00081010, "SH", "StationName");
        add(0x00081030, "LO", "StudyDescription");
        add(0x00081032, "SQ", "ProcedureCodeSeq");
        add(0x0008103E, "LO", "SeriesDescription");
        add(0x00081040, "LO", "InstitutionalDepartmentName");
        add(0x00081050, "PN", "PerformingPhysicianName");
        add(0x00081070, "PN", "OperatorName");
        add(0x00081090, "LO", "ManufacturerModelName");
        add(0x00081110, "SQ", "RefStudySeq");
        add(0x00081111, "SQ", "RefPPSSeq");
        add(0x00081115, "SQ", "RefSeriesSeq");
        add(0x00081120, "SQ", "RefPatientSeq");
        add(0x00081140, "SQ", "RefImageSeq");
        add(0x00081150, "UI", "RefSOPClassUID");
        add(0x00081155, "UI", "RefSOPInstanceUID");
        add(0x00081160, "IS", "RefFrameNumber");
        add(0x00081195, "UI", "TransactionUID");
        add(0x00081197, "US", "FailureReason");
        add(0x00081198, "SQ", "FailedSOPSeq");
        add(0x00081199, "SQ", "RefSOPSeq");
        add(0x00082111, "ST", "DerivationDescription");
        add(0x00100010, "PN", "PatientName");
        add(0x00100020, "LO", "PatientID");
        add(0x00100021, "LO", "IssuerOfPatientID");
        add(0x00100030, "DA", "PatientBirthDate");
        add(0x00100032, "TM", "PatientBirthTime");
        add(0x00100040, "CS", "PatientSex");
        add(0x00101000, "LO", "OtherPatientIDs");
        add(0x00101001, "PN", "OtherPatientNames");
        add(0x00101010, "AS", "PatientAge");
        add(0x00101020, "DS", "PatientSize");
        add(0x00101030, "DS", "PatientWeight");
        add(0x00101040, "LO", "PatientAddress");
        add(0x00102000, "LO", "MedicalAlerts");
        add(0x00102110, "LO", "ContrastAllergies");
        add(0x001021C0, "US", "PregnancyStatus");
        add(0x00104000, "LT", "PatientComments");
        add(0x00180010, "LO", "ContrastBolusAgent");
        add(0x00180015, "CS", "BodyPartExamined");
        add(0x00180050, "DS", "SliceThickness");
        add(0x00180060, "DS", "KVP");
        add(0x00181030, "LO", "ProtocolName");
        add(0x00185100, "CS", "PatientPosition");
        add(0x0020000D, "UI", "StudyInstanceUID");
        add(0x0020000E, "UI", "SeriesInstanceUID");
        add(0x00200010, "SH", "StudyID");
        add(0x00200011, "IS", "SeriesNumber");
        add(0x00200012, "IS", "AcquisitionNumber");
        add(0x00200013, "IS", "InstanceNumber");
        add(0x00200020, "CS", "PatientOrientation");
        add(0x00200032, "DS", "ImagePositionPatient");
        add(0x00200037, "DS", "ImageOrientationPatient");
        add(0x00200052, "UI", "FrameOfReferenceUID");
        add(0x00200060, "CS", "Laterality");
        add(0x00201206, "IS", "NumberOfStudyRelatedSeries");
        add(0x00201208, "IS", "NumberOfStudyRelatedInstances");
        add(0x00201209, "IS", "NumberOfSeriesRelatedInstances");
        add(0x00204000, "LT", "ImageComments");
        add(0x00280002, "US", "SamplesPerPixel");
        add(0x00280004, "CS", "PhotometricInterpretation");
        add(0x00280006, "US", "PlanarConfiguration");
        add(0x00280008, "IS", "NumberOfFrames");
        add(0x00280010, "US", "Rows");
        add(0x00280011, "US", "Columns");
        add(0x00280030, "DS", "PixelSpacing");
        add(0x00280100, "US", "BitsAllocated");
        add(0x00280101, "US", "BitsStored");
        add(0x00280102, "US", "HighBit");
        add(0x00280103, "US", "PixelRepresentation");
        add(0x00281050, "DS", "WindowCenter");
        add(0x00281051, "DS", "WindowWidth");
        add(0x00281052, "DS", "RescaleIntercept");
        add(0x00281053, "DS", "RescaleSlope");
        add(0x00282110, "CS", "LossyImageCompression");
        add(0x0032000A, "CS", "StudyStatusID");
        add(0x00321032, "PN", "RequestingPhysician");
        add(0x00321060, "LO", "RequestedProcedureDescription");
        add(0x00321064, "SQ", "RequestedProcedureCodeSeq");
        add(0x00380010, "LO", "AdmissionID");
        add(0x00400001, "AE", "ScheduledStationAET");
        add(0x00400002, "DA", "SPSStartDate");
        add(0x00400003, "TM", "SPSStartTime");
        add(0x00400004, "DA", "SPSEndDate");
        add(0x00400005, "TM", "SPSEndTime");
        add(0x00400006, "PN", "ScheduledPerformingPhysicianName");
        add(0x00400007, "LO", "SPSDescription");
        add(0x00400008, "SQ", "ScheduledProtocolCodeSeq");
        add(0x00400009, "SH", "SPSID");
        add(0x00400010, "SH", "ScheduledStationName");
        add(0x00400011, "SH", "SPSLocation");
        add(0x00400012, "LO", "PreMedication");
        add(0x00400020, "CS", "SPSStatus");
        add(0x00400100, "SQ", "ScheduledProcedureStepSeq");
        add(0x00400241, "AE", "PerformedStationAET");
        add(0x00400242, "SH", "PerformedStationName");
        add(0x00400243, "SH", "PerformedLocation");
        add(0x00400244, "DA", "PPSStartDate");
        add(0x00400245, "TM", "PPSStartTime");
        add(0x00400250, "DA", "PPSEndDate");
        add(0x00400251, "TM", "PPSEndTime");
        add(0x00400252, "CS", "PPSStatus");
        add(0x00400253, "SH", "PPSID");
        add(0x00400254, "LO", "PPSDescription");
        add(0x00400255, "LO", "PerformedProcedureTypeDescription");
        add(0x00400260, "SQ", "PerformedProtocolCodeSeq");
        add(0x00400270, "SQ", "ScheduledStepAttributesSeq");
        add(0x00400280, "ST", "PPSComments");
        add(0x00400340, "SQ", "PerformedSeriesSeq");
        add(0x00401001, "SH", "RequestedProcedureID");
        add(0x00401002, "LO", "ReasonForTheRequestedProcedure");
        add(0x00401003, "SH", "RequestedProcedurePriority");
        add(0x00401004, "LO", "PatientTransportArrangements");
        add(0x00402016, "LO", "PlacerOrderNumber");
        add(0x00402017, "LO", "FillerOrderNumber");
        add(0x0040A010, "CS", "RelationshipType");
        add(0x0040A032, "DT", "ObservationDateTime");
        add(0x0040A040, "CS", "ValueType");
        add(0x0040A043, "SQ", "ConceptNameCodeSeq");
        add(0x0040A050, "CS", "ContinuityOfContent");
        add(0x0040A370, "SQ", "RefRequestSeq");
        add(0x0040A375, "SQ", "CurrentRequestedProcedureEvidenceSeq");
        add(0x0040A385, "SQ", "PertinentOtherEvidenceSeq");
        add(0x0040A491, "CS", "CompletionFlag");
        add(0x0040A493, "CS", "VerificationFlag");
        add(0x0040A504, "SQ", "ContentTemplateSeq");
        add(0x0040A525, "SQ", "IdenticalDocumentsSeq");
        add(0x0040A730, "SQ", "ContentSeq");
        add(0x0040DB00, "CS", "TemplateIdentifier");
        add(0x0040E011, "UI", "RetrieveLocationUID");
        add(0x00880140, "UI", "StorageMediaFileSetUID");
        add(0x7FE00010, "OW", "PixelData");
        add(0xFFFEE000, "NONE", "Item");
        add(0xFFFEE00D, "NONE", "ItemDelimitationItem");
        add(0xFFFEE0DD, "NONE", "SeqDelimitationItem");
        add(RetrieveAET, "AE", "RetrieveAETitle");
        add(RefSeriesSeq, "SQ", "RefSerSeq");
        add(PPSStatus, "CS", "PerformedProcedureStepStatus");
    }

    /** "(gggg,eeee)" of a tag. */
    public static String toString(int tag) {
        // The group sits in the high 16 bits and the element in the low 16: 0x7FE00010 gives
        // "(7FE0,0010)". The unsigned shift keeps the group at "FFFE" for item tags, which are
        // negative as ints, instead of sign-extending it.
        return "(" + hex4(tag >>> 16) + "," + hex4(tag & 0xffff) + ")";
    }

    private static String hex4(int v) {
        String s = Integer.toHexString(v).toUpperCase();
        // Left-pads to four digits: 0x10 becomes "10" and then "0010". Callers pass only 16-bit
        // halves, so the hex string never exceeds four characters.
        return "0000".substring(s.length()) + s;
    }

    /**
     * The tag of a dictionary name; "(gggg,eeee)", "gggg,eeee" and "ggggeeee" are read as hex.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static int forName(String name) {
        // Dictionary names are tried first, so a known name is never read as hex.
        Integer t = BY_NAME.get(name);
        if (t != null)
            return t.intValue();
        // Strips the brackets and the comma, so "(0010,0010)", "0010,0010" and "00100010" all
        // reduce to "00100010". Any other length skips parsing and throws.
        String s = name.trim().replace("(", "").replace(")", "").replace(",", "");
        if (s.length() == 8) {
            try {
                // The string is parsed as a long so "FFFEE000" does not overflow. The cast then
                // keeps the low 32 bits, giving the same negative int as the Item constant.
                return (int) Long.parseLong(s, 16);
            } catch (NumberFormatException e) {
                // not hex
            }
        }
        throw new IllegalArgumentException("Unknown tag name: " + name);
    }

    /** Dictionary name of a tag, or null. */
    public static String nameOf(int tag) {
        return NAME_BY_TAG.get(Integer.valueOf(tag));
    }

    /**
     * Value representation of a tag from the dictionary: group lengths are UL, private creator
     * elements LO, unknown tags UN.
     */
    public static int vrOf(int tag) {
        // Listed tags always take their table VR, even where the rules below would give another.
        Integer vr = VR_BY_TAG.get(Integer.valueOf(tag));
        if (vr != null)
            return vr.intValue();
        // Element 0000 of any group is a group length, so 0x00090000 gives UL.
        if ((tag & 0xffff) == 0)
            return VRs.UL;
        // Bit 16 set means an odd, private group, and elements 0010 to 00FF there are private
        // creators. For example, 0x00090010 passes all three tests and gives LO, while 0x00091010
        // fails the 0xff00 test and falls through to UN.
        if ((tag & 0x10000) != 0 && (tag & 0xff00) == 0 && (tag & 0xff) >= 0x10)
            return VRs.LO;
        // Everything else falls through to UN, both private data elements and standard tags
        // missing from the table.
        return VRs.UN;
    }
}
