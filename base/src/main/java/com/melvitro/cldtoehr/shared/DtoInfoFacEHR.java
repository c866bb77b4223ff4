/*
 * Lazily built singleton that links the EHR group's dictionary indices to DTO classes. The private
 * constructor registers all thirteen classes once, getInstance creates the instance under the
 * class lock, and DtoCreatorFacClEHR.createDto reads the table through getDtoClass. Each DTO
 * returns DTO_GROUP_INDEX from getDtoGroupIndex and its own DTO_DICT_INDEX from getDtoDictIndex,
 * so those two numbers name the class registered here.
 */
package com.melvitro.cldtoehr.shared;

import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.IntendedRecipientClientDto;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

/**
 * The client DTO types of the EHR group: XDS objects, patients and their IDs, users and
 * organizations.
 */
public class DtoInfoFacEHR extends DtoGroupInfoFac
{
	/**
	 * Group 20. Every DTO class of this group returns it from getDtoGroupIndex, and
	 * DtoCreatorFacClEHR reports it as its group.
	 */
	public static final int DTO_GROUP_INDEX = 20;

	/**
	 * Null until the first getInstance call. Because getInstance is synchronized, concurrent first
	 * calls still build only one instance.
	 */
	private static DtoInfoFacEHR instance = null;

	private DtoInfoFacEHR()
	{
		// All registration happens inside the constructor, so the instance is complete before
		// getInstance hands it out.
		super();
		// Each call pairs a class with its own DTO_DICT_INDEX constant. For example, document is
		// 1, folder 2, submission set 3, and patient, PID and domain are 15, 16 and 17.
		register(DocumentClientDto.DTO_DICT_INDEX, DocumentClientDto.class);
		register(FolderClientDto.DTO_DICT_INDEX, FolderClientDto.class);
		register(SubmissionSetClientDto.DTO_DICT_INDEX, SubmissionSetClientDto.class);
		register(SourceSubmissionClientDto.DTO_DICT_INDEX, SourceSubmissionClientDto.class);
		register(PatientContentClientDto.DTO_DICT_INDEX, PatientContentClientDto.class);
		register(AuthorMetadataClientDto.DTO_DICT_INDEX, AuthorMetadataClientDto.class);
		register(IHEClassificationClientDto.DTO_DICT_INDEX, IHEClassificationClientDto.class);
		register(IntendedRecipientClientDto.DTO_DICT_INDEX, IntendedRecipientClientDto.class);
		register(EhrPatientClientDto.DTO_DICT_INDEX, EhrPatientClientDto.class);
		register(EhrPIDClientDto.DTO_DICT_INDEX, EhrPIDClientDto.class);
		register(EhrDomainClientDto.DTO_DICT_INDEX, EhrDomainClientDto.class);
		register(SpiritUserClientDto.DTO_DICT_INDEX, SpiritUserClientDto.class);
		register(SpiritOrganisationClientDto.DTO_DICT_INDEX, SpiritOrganisationClientDto.class);
	}

	/**
	 * @return the factory (registered for group {@value #DTO_GROUP_INDEX} on first call)
	 */
	public static synchronized DtoInfoFacEHR getInstance()
	{
		// Every call takes the class lock; after the first call only the null check runs.
		if (instance == null)
			instance = new DtoInfoFacEHR();
		return instance;
	}

	public int getDtoGroupIndex()
	{
		return DTO_GROUP_INDEX;
	}
}
