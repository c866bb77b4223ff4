/*
 * Contract for a code list whose entries are Code objects, offering key lookup in a null-returning
 * form and a throwing form, iteration over all or filtered codes, and the value of its scheme
 * attribute. SchemeSets lists the known set names; SchemeSetSystemImpl turns a constant into a
 * lookup key with name(), so each constant's exact spelling must equal the stored list key.
 */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOB;

public interface SchemeSet extends CodeList {

	/**
	 * Constants act as keys through name(), so renaming one, including a change of case, changes
	 * which list is looked up; the shown lookups do not use the declaration order.
	 */
	enum SchemeSets {
		Ethnicity, Gender, MaritalStatus, Nationality, Race, Religion, SpokenLanguage, EmployeeType, PostalCodes, Regions, Municipality, Cities,

		ClassCodes, TypeCodes, ContentTypeCodes, ConfidentialityCode, FormatCodes, MimeTypes, HealthcareFacilityTypeCode, PracticeSettingCode, FolderCodes, EFAFolderCodes, SignatureEventCodes,

		PregnancyObservation, Immunization, TransportMode, PregnancyStatus, OutpatientFacilityPracticeSetting, RouteOfAdministration, Severity,

		ClinicalStatusCode, ParticipationFunction, RoleClass, RoleCode, AllergyCode, ProblemCode, UnknownAllergyCode, UnknownResolvedProblemCode, UnknownActiveProblemCode, UnknownMedicationCode, NullFlavor, SocialHistory,

		HistologicType, Behavior, DiagnosticConfirmation, Laterality, CoverageType, ManifestedReaction, Agent, Observation, Diagnosis, ProcedureType, ProcedureStatus, ApproachSiteCode, TargetSiteCode, PriorityCode, Status, Medication, SocialHistoryQuantity, Units, Frequency,

		SectionTypeCodes, XdsDomains, ClinicalSpeciality, MenstrualStatus, InFulfillmentOfType, SignatureCode, ServiceEvent, PatientClass, PhysicalExaminationSections,

		GlasgowComaScoreMotor, GlasgowComaScoreTotal, PainSeverity, LevelOfResponsiveness, LaboratorySpeciality, ObservationInterpretation, ObservationPrecondition, SpecimenTypeCode, AdvanceDirectives, PainScoreInterpretationCode, IntravenousFluids, EncounterDisposition, TriageAcuityLevel,

		TimeUnits, PerTimeUnits, RateQuantityUnits, DoseQuantityUnits, EncounterResults, IntravascularUnits, PercentageUnits,
		TemperatureUnits, LengthUnits, MassUnits,

		TimingEvent, LaboratoryIsolation,

		Users, Organizations, OrganizationUnits, BusinessCategory,

		AllErrorCodes, AuditEventID_AARR, AuditRoleID_AARR, AuditSourceID_AARR, AuditEventTypes_AARR

	};

	IteratorCOB<Code> iteratorCodes();

	/**
	 * Iterator customizado para filtrar elementos
	 * @param itf Interface para la solicitud del filtro
	 * @return El iterador
	 */
	IteratorCOB<Code> iteratorCodesFilter(COBIteratorFilter itf);

	/**
	 * In SchemeSetImpl this returns null when no entry has the key.
	 */
	Code code(String code) throws CodeSystemException;

	/**
	 * Same lookup as code, but a missing key raises CodeSystemException instead of returning null.
	 */
	Code codeNN(String code) throws CodeSystemException;

	/**
	 * @return Valor del atributo scheme
	 */
	String scheme();
}
