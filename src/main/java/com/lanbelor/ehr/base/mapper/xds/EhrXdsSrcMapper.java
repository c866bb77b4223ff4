/*
 * Turns client DTOs for submission sets, folders and documents into XDS metadata objects ready for
 * submission. The create methods first copy the DTO field by field through the map methods, which
 * hand codes, authors and recipients to XdsMapper. They then overwrite identity fields: the
 * patient ID comes from the XDS patient ID, and missing unique IDs and times are generated.
 * createDocMetaData also writes the generated unique ID, patient ID and record-target values back
 * into the caller's DocumentClientDto. Each create method logs its result to the given Transaction
 * at fine level.
 */
package com.lanbelor.ehr.base.mapper.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.ehr.base.common.codemap.EhrCodeItem;
import com.lanbelor.ehr.base.mapper.interfaces.EhrCodeMapperToolI;
import com.lanbelor.generalpurpose.utils.time.TimeTool;
import com.lanbelor.hl7.datetime.CommonTS;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

public abstract class EhrXdsSrcMapper {

	public static SubmissionSetMetadata createSubSetMetaData(Hl7PatId local_patient_id,
														 Hl7PatId xds_patient_id,
														 SubmissionSetClientDto subSet,
														 Element[] tokens,
														 Transaction t)

															throws Exception
	{
		SubmissionSetMetadata ssm;

		// subSet must be non-null, because mapSubSet returns null for it and the next line
		// dereferences the result. The mapped patient ID, submission time and unique ID are all
		// overwritten below.
		ssm = mapSubSet(subSet, tokens);

		ssm.setPatientID(xds_patient_id.createXdsPatId());

		// The submission time is the current moment, replacing any time carried in the DTO.
		ssm.setSubmissionTime(Calendar.getInstance());

		// A fresh unique ID is always generated, even when the DTO carried one.
		ssm.setUniqueID(ssm.createUniqueID());

		t.addFine ( "EhrXdsSrcMapper.createSubSetMetaData: "+ssm.toString() );

		return ssm;
	}




	public static FolderMetadata createFolderMetaData(FolderClientDto folder,
													  Hl7PatId xds_patient_id,
													  Transaction t)
															throws Exception
	{
		FolderMetadata fm;

		fm = new FolderMetadata();

		// The create flag decides where the identity fields come from; code list, name and
		// description are copied in both cases.
		boolean isCreate = folder.isCreateFolderBooleanValue();

		t.addInfo ( "EhrXdsSrcMapper.createFolderMetaData: isCreate= "+isCreate );

			fm.setCodeList ( XdsMapper.mapDtosToIHEClassifications( folder.getCodeList() ) );
			fm.setName ( folder.getName() );
			fm.setDescription ( folder.getDescription() );


		if ( isCreate )
		{
			t.addInfo ( "EhrXdsSrcMapper.createFolderMetaData: New Folder -> setting PatientID and UniqueID" );

			fm.setPatientID ( xds_patient_id.createXdsPatId() );

			// A blank ID counts as missing after trimming, so for example "  " leads to a
			// generated ID.
			if ( folder.getUniqueId() != null &&
				 folder.getUniqueId().trim().length() > 0			 )
			{
				fm.setUniqueID ( folder.getUniqueId() );
			}

			else
			{
				fm.setUniqueID ( fm.createUniqueID() );
			}
			fm.setCreateFolder ( true );
			fm.setUUID ( folder.getUUID() );
		}

		else
		{
			t.addInfo ( "EhrXdsSrcMapper.createFolderMetaData: Existing Folder -> just mapping all Values" );

			// An existing folder keeps the identity the DTO carries, unchecked, including a null
			// unique ID.
			fm.setPatientID ( folder.getPatientId() );
			fm.setUniqueID ( folder.getUniqueId() );
			fm.setUUID ( folder.getUUID() );
			fm.setCreateFolder( false );
		}

		t.addFine ( "EhrXdsSrcMapper.createFolderMetaData: "+fm.toString() );

		return fm;
	}






	public static DocumentMetadataIntegrated
		createDocMetaData ( DocumentClientDto doc,
							Hl7PatId local_patient_id,
							Hl7PatId xds_patient_id,
							EhrPatientClientDto pat,
							Transaction t )

							throws Exception
	{
		DocumentMetadataIntegrated dm;

		// doc must be non-null, because mapDocument returns null for it and doc is dereferenced
		// next. The DocumentItem result is held through its DocumentMetadataIntegrated supertype.
		dm = mapDocument ( doc );

		String parentDocId			= doc.getParentDocumentId();
		String parentDocRelation	= doc.getParentDocumentRelationShip();

			// Parent linkage is set only when a non-empty parent ID is given, and a missing
			// relation then makes the call fail.
			if ( parentDocId != null &&
				 parentDocId.length() > 0 )
				{
					dm.setParentDocumentID( parentDocId );

					// This is an exact, case-sensitive match against five relation values; null or
					// any other value throws, so the whole document mapping fails.
					if (
						parentDocRelation != null && ( parentDocRelation.equals ( "APND" ) ||
													   parentDocRelation.equals ( "RPLC" ) ||
													   parentDocRelation.equals ( "XFRM" ) ||
													   parentDocRelation.equals ( "XFRM_RPLC" ) ||
													   parentDocRelation.equals ( "signs" ) )
						)
					{
						t.addInfo ( "EhrXdsSrcMapper.mapDocMetaData: !! "+parentDocRelation+"-SITUATION !!" );

						dm.setParentDocumentRelationship ( parentDocRelation );
					}

					else
					{
						throw new Exception ( "WRONG_PARENT_DOC_RELATION" );
					}
				}

			// Only the missing case is handled here, since a DTO creation time was already copied
			// by mapDocument.
			if ( doc.getCreationTime() == null )
			{
				dm.setCreationTime( Calendar.getInstance());
			}

			// Service start falls back to the creation time, so with neither time given both end
			// up as the current time.
			if ( doc.getServiceStartTime() == null )
			{
				dm.setServiceStartTime ( dm.getCreationTime() );
			}

			else
			{
				dm.setServiceStartTime ( doc.getServiceStartTime() );
			}

			// A generated unique ID is written back to the DTO so the caller sees the ID that will
			// be submitted.
			if ( doc.getUniqueId() == null ||
				 doc.getUniqueId().trim().length() == 0 )
			{
				dm.setUniqueID ( dm.createUniqueID() );
				doc.setUniqueId ( dm.getUniqueID() );
			}

			// The patient ID always comes from the XDS patient ID, replacing the DTO value, and is
			// copied back to the DTO.
			dm.setPatientID ( xds_patient_id.createXdsPatId() );
					doc.setPatientId ( dm.getPatientID() );

				// The local patient ID, formatted as a source patient ID, becomes the source
				// record target ID and the PID-3 entry.
				String locPatIdStrg = local_patient_id.createXdsSourcePatId(true);

			dm.setSourceRecordTargetID ( locPatIdStrg );
					doc.setSourceRecordTargetId ( dm.getSourceRecordTargetID() );

				// Without a birthdate the PID-7 entry stays an empty string but is still added, so
				// the list always holds three entries.
				String pid7 = "";

				if ( pat.getBirthdate() != null )
				{
					CommonTS dt = new CommonTS(pat.getBirthdate());
					String hl7birthDate = dt.getDateTimeValueNoOffset();
					pid7 = "PID-7|" + hl7birthDate;

				}

				List<String> recordTargetInfo = new ArrayList<String>();
				recordTargetInfo.add ( "PID-3|"+locPatIdStrg );
				// Family and given name are joined with a caret in one PID-5 entry.
				recordTargetInfo.add ( "PID-5|"+pat.getFamilyName()+"^"+pat.getGivenName() );
				recordTargetInfo.add( pid7 );

			dm.setSourceRecordTargetInfo( recordTargetInfo );
					// The cast assumes the getter returns an ArrayList.
					doc.setSourceRecordTargetInfo ( (ArrayList<String>) dm.getSourceRecordTargetInfo() );

		t.addFine ( "EhrXdsSrcMapper.mapDocMetaData: "+dm.toString() );

		return dm;
	}



	/**
	 * Copies each field one to one with no defaults or checks, passes code fields through
	 * XdsMapper, and returns null for a null DTO.
	 */
	public static DocumentItem mapDocument(DocumentClientDto doc)
	{
		DocumentItem dm = null;

		if ( doc != null )
		{
			dm = new DocumentItem(doc.getUUID());

			dm.setAuthor(XdsMapper.mapDtoToAuthorMetadata(doc.getAuthor()));
			dm.setClassCode(XdsMapper.mapDtoToIHEClassification(doc.getClassCode()));
			dm.setConfidentialityCode(XdsMapper.mapDtosToIHEClassifications(doc.getConfidentialityCode()));
            dm.setCreationTime(doc.getCreationTime());
            dm.setDescription(doc.getDescription());
			dm.setEventCode(XdsMapper.mapDtosToIHEClassifications(doc.getEventCode()));
            dm.setFormatCode(XdsMapper.mapDtoToIHEClassification(doc.getFormatCode()));
			dm.setHealthcareFacilityCode(XdsMapper.mapDtoToIHEClassification(doc.getHealthcareFacilityCode()));
            dm.setLanguageCode(doc.getLanguageCode());
            dm.setLegalAuthenticator(doc.getLegalAuthenticator());
			// The same DTO string is passed as both constructor arguments.
			dm.setMimeType(new MimeType(doc.getMimeType(), doc.getMimeType()));
            dm.setName(doc.getName());
            dm.setParentDocumentID(doc.getParentDocumentId());
			dm.setParentDocumentRelationship(doc.getParentDocumentRelationShip());
            dm.setPatientID(doc.getPatientId());
			dm.setPracticeSettingCode(XdsMapper.mapDtoToIHEClassification(doc.getPracticeSettingCode()));
            dm.setServiceStartTime(doc.getServiceStartTime());
            dm.setServiceStopTime(doc.getServiceStopTime());
			dm.setSourceRecordTargetID(doc.getSourceRecordTargetId());
            dm.setSourceRecordTargetInfo(doc.getSourceRecordTargetInfo());
			dm.setTypeCode(XdsMapper.mapDtoToIHEClassification(doc.getTypeCode()));
			dm.setUniqueID(doc.getUniqueId());
			dm.setUUID(doc.getUUID());

			dm.setReferenceIdList(doc.getReferenceIdList());
            dm.setHash(doc.getHash());
			dm.setRepositoryUniqueID(doc.getRepositoryUniqueId());
            // Size is set only when present, leaving the new item's own value otherwise.
            if (doc.getSize() != null)
            {
                dm.setSize(doc.getSize());
            }
		}

		return dm;
	}



	public static SubmissionSetItem mapSubSet ( SubmissionSetClientDto subSet, Element[] tokens )

		throws Exception
	{
		SubmissionSetItem sm = null;

		if ( subSet != null )
		{
			sm = new SubmissionSetItem(subSet.getUUID());

			List<AuthorMetadata> authorMetadata = XdsMapper.mapDtoToAuthorMetadata(subSet.getAuthor());
			// Each author gets the issuing authority found in the SAML tokens added to its
			// institutions.
			authorMetadata = ElgaMapper.addElgaIssuingAuthority(authorMetadata, tokens);

			sm.setAuthor(authorMetadata);
			sm.setContentTypeCode(XdsMapper.mapDtoToIHEClassification(subSet.getContentTypeCode()));
			sm.setDescription(subSet.getDescription());
			sm.setIntendedRecipients(XdsMapper.mapDtoToIntendedRecipient(subSet.getIntendedRecipient()));
			sm.setName(subSet.getName());
			sm.setPatientID(subSet.getPatientId());
			sm.setSourceID(subSet.getSourceId());
			sm.setSubmissionTime(TimeTool.toCalendar(subSet.getSubmissionTime()));
			sm.setUniqueID(subSet.getUniqueId());
			sm.setUUID(subSet.getUUID());
		}

		return sm;
	}




	public static FolderItem mapFolder(FolderClientDto folder)
	{
		FolderItem fm = null;

		if ( folder != null )
		{
			fm = new FolderItem(folder.getUUID());

			fm.setCodeList(XdsMapper.mapDtosToIHEClassifications(folder.getCodeList()));
			// Folders mapped here are always marked as not to be created.
			fm.setCreateFolder(false);
			fm.setDescription(folder.getDescription());
			fm.setName(folder.getName());
			fm.setPatientID(folder.getPatientId());
			fm.setUniqueID(folder.getUniqueId());
			fm.setUUID(folder.getUUID());
		}

		return fm;
	}




	/**
	 * Reads the mime type and format code from the metadata a SourceDocument builds for the file;
	 * each stays null when that metadata lacks it.
	 */
	public static MimeAndMore getFileInfo(File f)
	{
		SourceDocument sd = new SourceDocument ( f, null, true );

		DocumentMetadata dm = sd.getMetadata();

		MimeAndMore mam = new MimeAndMore(null, null);

		if ( dm.getMimeType() != null )
		{
			mam.setMimeType(dm.getMimeType().getMimeType());
		}

		if ( dm.getFormatCode() != null )
		{
			mam.setFormatCode(dm.getFormatCode().getNodeRepresentation());
		}

		return mam;
	}







    private static String[] _mapArrayList(ArrayList<String> list)
    {
        String[] sa = null;

        if ( list != null )
        {
            sa = list.toArray(new String[list.size()]);
        }

        return sa;
    }


	private static String _findDomIdDspl ( Hl7PatId hl7PatId, EhrCodeMapperToolI cm )
		throws Exception
	{
		String domId = hl7PatId.getDomainId(),
			   ns = hl7PatId.getNameSpace ();

		// The method fails up front only when both are empty; if the namespace lookup in the
		// fallback also throws, that exception propagates.
		if ( ( domId == null || domId.length() == 0) &&
			 ( ns == null || ns.length() == 0)				)
		{
			throw new Exception ( "Domain AND Namespace missing in PatientIdentifier" );
		}

		String domIdDspl = null;

		try
		{
			domIdDspl = cm.getMapValByKey("IDDomainCodes", hl7PatId.getDomainId(), EhrCodeItem.DISPLAY );

		}
		catch (Exception e)
		{
			// fall back to the namespace when the domain id has no mapping
			domIdDspl = cm.getMapValByKey("IDDomainCodes", hl7PatId.getNameSpace(), EhrCodeItem.DISPLAY );
		}

		return domIdDspl;
	}



}
