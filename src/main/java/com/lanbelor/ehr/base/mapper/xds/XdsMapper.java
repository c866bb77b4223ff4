/*
 * Converts between client DTOs and XDS metadata objects in both directions for authors, intended
 * recipients and IHE classifications, and builds code query parameters from classification DTOs.
 * The list methods loop over the single-item methods. Null input gives null output throughout, but
 * the list methods differ on empty input and on null entries, as noted at each.
 */
package com.lanbelor.ehr.base.mapper.xds;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.IntendedRecipientClientDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XdsMapper {

	/**
	 * Null or empty input gives null. The list casts assume the metadata returns ArrayList
	 * instances; any other list type throws a ClassCastException.
	 */
	public static ArrayList<AuthorMetadataClientDto> mapAuthorMetadataToDto ( List<AuthorMetadata> authors )
	{
		if ( authors !=null && authors.size() != 0)
		{
			ArrayList<AuthorMetadataClientDto> authorsDto = new ArrayList<AuthorMetadataClientDto>();

			for ( AuthorMetadata author : authors )
			{
				AuthorMetadataClientDto authorDto = new AuthorMetadataClientDto();

				authorDto.setInstitution((ArrayList) author.getAuthorInstitution());
				authorDto.setPerson ( author.getAuthorPerson() );
				authorDto.setTelecommunication((ArrayList) author.getAuthorTelecommunication());
				authorDto.setRole((ArrayList<String>) author.getAuthorRole());
				authorDto.setSpecialty((ArrayList<String>) author.getAuthorSpeciality());

				authorsDto.add ( authorDto );
			}

			return authorsDto;
		}

		return null;
	}







	public static List<AuthorMetadata> mapDtoToAuthorMetadata(List<AuthorMetadataClientDto> authorsDto)
	{
		// Null or empty input gives null rather than an empty list.
		if ( authorsDto != null && authorsDto.size() != 0 )
		{
			List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();

			for ( AuthorMetadataClientDto authorDto : authorsDto )
			{
				AuthorMetadata author =
						new AuthorMetadata(
								(List<String>) authorDto.getInstitution(),
								authorDto.getPerson(),
								(List<String>)authorDto.getTelecommunication() );

				author.setAuthorRole((List<String>) authorDto.getRole());
				author.setAuthorSpeciality((List<String>) authorDto.getSpecialty());

				authors.add ( author );
			}

			return authors;
		}

		return null;
	}





	public static ArrayList<IntendedRecipientClientDto> mapIntendedRecipientsToDtos(List<IntendedRecipient> intRecips)
	{
		// Unlike the author methods, an empty list gives an empty list here, and null recipients
		// become null entries in the result.
		if ( intRecips != null )
		{
			ArrayList<IntendedRecipientClientDto> dtos = new ArrayList<IntendedRecipientClientDto>();

			for ( IntendedRecipient recipient : intRecips )
			{
				IntendedRecipientClientDto dto = XdsMapper.mapIntendedRecipientToDto (recipient);

				dtos.add ( dto );
			}

			return dtos;
		}

		return null;
	}



	public static IntendedRecipientClientDto mapIntendedRecipientToDto(IntendedRecipient intRecip)
	{
		if ( intRecip != null )
		{
			IntendedRecipientClientDto dto = new IntendedRecipientClientDto();

			dto.setOrganisation ( intRecip.getOrganisation() );
			dto.setPerson ( intRecip.getPerson() );
			dto.setINet ( intRecip.getInet() );

			return dto;
		}

		return null;
	}



	public static List<IntendedRecipient> mapDtoToIntendedRecipient ( List<IntendedRecipientClientDto> recipients )
	{
		if ( recipients == null )
		{
			return null;
		}

		List<IntendedRecipient> ir = new ArrayList<IntendedRecipient>();

		for ( IntendedRecipientClientDto recipient : recipients )
		{
			ir.add ( new IntendedRecipient(recipient.getOrganisation(), recipient.getPerson(), recipient.getINet() ) );
		}

		return ir;
	}







	public static ArrayList<IHEClassificationClientDto> mapIHEClassificationsToDtos(List<IHEClassification> iheClfs)
	{
		if ( iheClfs != null )
		{
			ArrayList<IHEClassificationClientDto> dtos = new ArrayList<IHEClassificationClientDto>();

			IHEClassificationClientDto dto = null;

			for ( IHEClassification classification : iheClfs )
			{
				dto = XdsMapper.mapIHEClassificationToDto(classification);

				// Null classifications are dropped, so the result can be shorter than the input.
				if ( dto != null )
				{
					dtos.add ( dto );
				}
			}

			return dtos;
		}

		return null;
	}




	public static IHEClassificationClientDto mapIHEClassificationToDto(IHEClassification iheClf)
	{
		if ( iheClf != null )
		{
			IHEClassificationClientDto dto = new IHEClassificationClientDto();

			dto.setNodeRepresentation ( iheClf.getNodeRepresentation() );
			dto.setValue(iheClf.getValue());
			// The schema list is copied into a new array, so a classification must carry a
			// non-null schema list.
			dto.setSchema(iheClf.getSchema().toArray ( new String[0] ));

			return dto;
		}

		return null;
	}





	public static List<IHEClassification> mapDtosToIHEClassifications(ArrayList<IHEClassificationClientDto> dtos)
	{
		if ( dtos != null )
		{
			List<IHEClassification> ihes = new ArrayList<IHEClassification>();

			IHEClassification classification = null;

			for ( IHEClassificationClientDto dto : dtos )
			{
				classification = XdsMapper.mapDtoToIHEClassification(dto);

				// Null DTOs are dropped here too.
				if ( classification != null )
				{
					ihes.add ( classification );
				}
			}

			return ihes;
		}

		return null;
	}




	public static IHEClassification mapDtoToIHEClassification(IHEClassificationClientDto dto)
	{
		if ( dto != null )
		{
			IHEClassification iheC =
					new IHEClassification(
							dto.getNodeRepresentation(),
							dto.getValue(),
							convertStringArrayToList(dto.getSchema() ) );

			return iheC;
		}

		return null;
	}




	private static CodeSchema mapDtoToCodeSchema(IHEClassificationClientDto dto)
	{
		if ( dto != null )
		{
			CodeSchema cs =

					new CodeSchema (
						dto.getNodeRepresentation(),
						dto.getSchema() == null ? null : dto.getSchema()[0]);

			return cs;
		}

		return null;
	}





	/**
	 * Null or empty input gives null. Otherwise each DTO fills the array slot at its own index,
	 * null DTOs leave null slots, and the combination is passed on as given.
	 */
	public static CodeQueryParameter mapDtosToCodeQueryParameter(ArrayList<IHEClassificationClientDto> dtos, String combination)
	{
		CodeQueryParameter parameter = null;

		if ( dtos != null && dtos.size() != 0 )
		{
			CodeSchema ihes[] = new CodeSchema[dtos.size()];

			for ( int i = 0; i < dtos.size(); i++ )
			{
				ihes[i] = XdsMapper.mapDtoToCodeSchema(dtos.get(i));
			}

			parameter = new CodeQueryParameter( ihes, combination);
		}

		return parameter;
	}







	public static List<String> convertStringArrayToList ( String[] strA )
	{
		if ( strA != null )
		{
			// The result is wrapped in a new ArrayList because Arrays.asList alone gives a
			// fixed-size view backed by the array; this copy can grow and is independent of strA.
			return  new ArrayList<String>(Arrays.asList(strA));
		}

		return null;
	}





}
