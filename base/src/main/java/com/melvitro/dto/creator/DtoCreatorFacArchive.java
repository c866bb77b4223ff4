/*
 * Declares the table definitions of DTO group 1 and hands them all to the group factory in one
 * array. Each definition takes the group, a dict index, a DTO name, a table name and field specs
 * of the form index:Name:COLUMN:type. It then chains links to other dict indexes, the identifying
 * field indexes and the constructors of the DTO and its handle. Links between definitions name
 * dict indexes, not array positions, and the dict indexes are sparse, so the two orders differ.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.DcmHeaderDtoHandle;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.InsurancePlanDto;
import com.melvitro.dto.patient.InsurancePlanDtoHandle;
import com.melvitro.dto.patient.LanguageDto;
import com.melvitro.dto.patient.LanguageDtoHandle;
import com.melvitro.dto.patient.PatientDmgDto;
import com.melvitro.dto.patient.PatientDmgDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.patient.ServiceEpisodeDto;
import com.melvitro.dto.patient.ServiceEpisodeDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.dto.study.StudyMandantDto;
import com.melvitro.dto.study.StudyMandantDtoHandle;

/**
 * DTO group of the archive: patient (table PAT) with demographics (PATDMG, languages PATLANG,
 * insurance plans PATINS) and service episodes (PATSEP), study (STY, mandants STYMAN), series (SER) with its file locations
 * (FLOC), instance (INS) and the DICOM header of the instance (DCMHEADER).
 */
public class DtoCreatorFacArchive extends DtoGroupCreatorFac
{
	/**
	 * Passed to every definition below and to the superclass; Filter joins two elements only when
	 * their definitions carry the same group index, so this must stay distinct from groups 2, 3
	 * and 8.
	 */
	public static final int GROUP = 1;

	/**
	 * Field indexes skip 10 and 12, so a spec's position in the array is not its field index;
	 * field 0 is the key column that Filter joins on and counts. childs(1, 4, 6) names
	 * PATIENT_DMG, STUDY and SERVICE_EPISODE, each of which points back with parent(0, 1); ids(6,
	 * 7) picks PatID and IssuerOfPatID.
	 */
	public static final DtoTableDef PATIENT = new DtoTableDef(GROUP, 0, "PatientDto", "PAT", new String[] {
			"0:Pk:PAT_PK:S", "1:FamilyName:PAT_FAMILYNAME:S", "2:GivenName:PAT_GIVENNAME:S", "3:MiddleName:PAT_MIDDLENAME:S",
			"4:NamePrefix:PAT_PREFIX:S", "5:NameSuffix:PAT_SUFFIX:S", "6:PatID:PAT_PATID:S", "7:IssuerOfPatID:PAT_ISSUER:S",
			"8:Birthdate:PAT_BIRTHDATE:D", "9:Sex:PAT_SEX:S", "11:RelatedPatientPK:PAT_RELPATPK:S",
			"13:NumberOfRelatedStudies:PAT_NUMSTY:I", "14:NumberOfPatientRelatedSeries:PAT_NUMSER:I",
			"15:NumberOfPatientRelatedInstances:PAT_NUMINS:I" }).childs(1, 4, 6).ids(6, 7).creator(PatientDto::new, PatientDtoHandle::new);

	/**
	 * parent(0, 1) pairs dict index 0 (PATIENT) with field 1, PatientPk, which holds that parent's
	 * key; childs(2, 3) are LANGUAGE and INSURANCE_PLAN. Unlike most definitions here it has no
	 * ids call.
	 */
	public static final DtoTableDef PATIENT_DMG = new DtoTableDef(GROUP, 1, "PatientDmgDto", "PATDMG", new String[] {
			"0:Pk:PDM_PK:S", "1:PatientPk:PDM_PATPK:S", "2:MothersMaidenName:PDM_MOTHERSMAIDENNAME:S", "3:StreetAddress:PDM_STREET:S",
			"4:City:PDM_CITY:S", "5:State:PDM_STATE:S", "6:Zip:PDM_ZIP:S", "7:Country:PDM_COUNTRY:S", "8:HomePhone:PDM_HOMEPHONE:S",
			"9:BusinessPhone:PDM_BUSINESSPHONE:S", "10:MaritalStatus:PDM_MARITALSTATUS:S" }).parent(0, 1).childs(2, 3)
			.creator(PatientDmgDto::new, PatientDmgDtoHandle::new);

	/**
	 * Both LANGUAGE and INSURANCE_PLAN use parent(1, 1): field 1 holds the PATIENT_DMG key, and
	 * ids(2) picks CodeValue.
	 */
	public static final DtoTableDef LANGUAGE = new DtoTableDef(GROUP, 2, "LanguageDto", "PATLANG", new String[] {
			"0:Pk:PLA_PK:S", "1:PatientDmgPk:PLA_PDMPK:S", "2:CodeValue:PLA_CODEVALUE:S", "3:CodingScheme:PLA_CODINGSCHEME:S",
			"4:CodeMeaning:PLA_CODEMEANING:S" }).parent(1, 1).ids(2).creator(LanguageDto::new, LanguageDtoHandle::new);

	public static final DtoTableDef INSURANCE_PLAN = new DtoTableDef(GROUP, 3, "InsurancePlanDto", "PATINS", new String[] {
			"0:Pk:PIN_PK:S", "1:PatientDmgPk:PIN_PDMPK:S", "2:CodeValue:PIN_CODEVALUE:S", "3:CodingScheme:PIN_CODINGSCHEME:S",
			"4:CompanyName:PIN_COMPANYNAME:S" }).parent(1, 1).ids(2).creator(InsurancePlanDto::new, InsurancePlanDtoHandle::new);

	/**
	 * Dict index 6 although declared before STUDY (4); parent(0, 1) links PatientPk to PATIENT,
	 * and ids(2, 3) picks EpisodeID with Issuer.
	 */
	public static final DtoTableDef SERVICE_EPISODE = new DtoTableDef(GROUP, 6, "ServiceEpisodeDto", "PATSEP", new String[] {
			"0:Pk:PSE_PK:S", "1:PatientPk:PSE_PATPK:S", "2:EpisodeID:PSE_EPISODEID:S", "3:Issuer:PSE_ISSUER:S" }).parent(0, 1).ids(2, 3)
			.creator(ServiceEpisodeDto::new, ServiceEpisodeDtoHandle::new);

	/**
	 * Field indexes jump from 8 to 33. childs(11, 5) names SERIES and STUDY_MANDANT, which both
	 * link back with parent(4, 1); ids(2) picks StudyUID.
	 */
	public static final DtoTableDef STUDY = new DtoTableDef(GROUP, 4, "StudyDto", "STY", new String[] {
			"0:Pk:STY_PK:S", "1:PatientPk:STY_PATPK:S", "2:StudyUID:STY_UID:S", "3:StudyID:STY_ID:S", "4:StudyDateTime:STY_DATETIME:D",
			"5:AccessionNumber:STY_ACCESSIONNO:S", "6:StudyDescription:STY_DESCRIPTION:S", "7:ReferringPhysicianName:STY_REFPHYSICIAN:S",
			"8:ModalitiesInStudy:STY_MODALITIES:S", "33:NumberOfStudyRelatedSeries:STY_NUMSER:I", "34:NumberOfStudyRelatedInstances:STY_NUMINS:I",
			"35:SeriesInStudy:STY_SERIESINSTUDY:I", "36:CreationDateTime:STY_CREATED:D", "37:TouchedDateTime:STY_TOUCHED:D" })
			.parent(0, 1).childs(11, 5).ids(2).creator(StudyDto::new, StudyDtoHandle::new);

	public static final DtoTableDef STUDY_MANDANT = new DtoTableDef(GROUP, 5, "StudyMandantDto", "STYMAN", new String[] {
			"0:Pk:STM_PK:S", "1:StudyPk:STM_STYPK:S", "2:Mandant:STM_MANDANT:S" }).parent(4, 1).ids(2)
			.creator(StudyMandantDto::new, StudyMandantDtoHandle::new);

	/**
	 * childs(19, 18) names INSTANCE and FILE_LOCATION, both linked back with parent(11, 1); ids(4)
	 * picks SeriesUID.
	 */
	public static final DtoTableDef SERIES = new DtoTableDef(GROUP, 11, "SeriesDto", "SER", new String[] {
			"0:Pk:SER_PK:S", "1:StudyPk:SER_STYPK:S", "2:Modality:SER_MODALITY:S", "3:SeriesNumber:SER_NUMBER:S", "4:SeriesUID:SER_UID:S",
			"5:NumberOfSeriesRelatedInstances:SER_NUMINS:I", "6:SeriesDateTime:SER_DATETIME:D", "7:SeriesDescription:SER_DESCRIPTION:S",
			"8:BodyPartExamined:SER_BODYPART:S" }).parent(4, 1).childs(19, 18).ids(4).creator(SeriesDto::new, SeriesDtoHandle::new);

	/**
	 * Field indexes jump from 8 to 17 and 21, matching the indexes FileLocationDto reads; ids(17)
	 * picks FlName.
	 */
	public static final DtoTableDef FILE_LOCATION = new DtoTableDef(GROUP, 18, "FileLocationDto", "FLOC", new String[] {
			"0:Pk:FLOC_PK:S", "1:SeriesPk:FLOC_SERPK:S", "2:Mnt:FLOC_MNT:S", "3:Path:FLOC_PATH:S", "4:Url:FLOC_URL:S", "5:Dtype:FLOC_DTYPE:S",
			"6:CreationDateTime:FLOC_CREATED:D", "7:TouchedDateTime:FLOC_TOUCHED:D", "8:Tsx:FLOC_TSX:S", "17:FlName:FLOC_NAME:S",
			"21:RetrieveAETitle:FLOC_RETRIEVEAET:S" }).parent(11, 1).ids(17).creator(FileLocationDto::new, FileLocationDtoHandle::new);

	public static final DtoTableDef INSTANCE = new DtoTableDef(GROUP, 19, "InstanceDto", "INS", new String[] {
			"0:Pk:INS_PK:S", "1:SeriesPk:INS_SERPK:S", "2:InstanceNumber:INS_NUMBER:S", "6:SopInstanceUID:INS_UID:S",
			"7:SopClassUID:INS_CUID:S", "8:ContentDateTime:INS_DATETIME:D", "12:Md5List:INS_MD5LIST:S", "26:FlList:INS_FLLIST:S",
			"27:TsxList:INS_TSXLIST:S" }).parent(11, 1).childs(44).ids(6).creator(InstanceDto::new, InstanceDtoHandle::new);

	/**
	 * Has two parents: parent(19, 1) links field 1, InstancePK, to INSTANCE and parent(11, 2)
	 * links field 2, SeriesPK, to SERIES. Filter can therefore join a DCM_HEADER element to either
	 * one, whichever it finds placed first.
	 */
	public static final DtoTableDef DCM_HEADER = new DtoTableDef(GROUP, 44, "DcmHeaderDto", "DCMHEADER", new String[] {
			"0:Pk:DCMH_PK:S", "1:InstancePK:DCMH_INSPK:S", "2:SeriesPK:DCMH_SERPK:S", "3:DCMHeader:DCMH_HEADER:B", "4:SopInstanceUID:DCMH_INSUID:S" }).parent(19, 1)
			.parent(11, 2).creator(DcmHeaderDto::new, DcmHeaderDtoHandle::new);

	public DtoCreatorFacArchive()
	{
		// The array lists all eleven definitions in declaration order, which is not their
		// dict-index order.
		super(GROUP, new DtoTableDef[] { PATIENT, PATIENT_DMG, LANGUAGE, INSURANCE_PLAN, SERVICE_EPISODE, STUDY, STUDY_MANDANT, SERIES, FILE_LOCATION,
				INSTANCE, DCM_HEADER });
	}
}
