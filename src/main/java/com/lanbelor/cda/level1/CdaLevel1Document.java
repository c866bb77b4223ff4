/*
 * Builds a level 1 clinical document from a header and an opaque binary body, and leaves
 * serialization to ClinicalDocument. The constructor does all the work: it wraps the country code,
 * creates an anonymous CdaHeader whose document-init and validation hooks do nothing, and creates
 * an anonymous CdaBody for the content. The two getters then only delegate to the document built
 * there.
 */
package com.lanbelor.cda.level1;

import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.header.CdaHeader;
import com.lanbelor.exception.CDAException;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.List;

import org.w3c.dom.Document;

/**
 * A CDA level 1 document: a header (new id and effective time now, the author with the
 * organization of the login as custodian) and the content as base64 nonXMLBody.
 */
public class CdaLevel1Document
{
	/**
	 * Set once in the constructor; both getters read from it.
	 */
	private final ClinicalDocument objDocument;

	/**
	 * @param strCountryCode realm code (e.g. "US"), may be null
	 * @param strLanguageCode language code (e.g. "en-US")
	 * @param strTypeCode LOINC type code of the document
	 * @param strConfidentialityCode N, R or V
	 * @param byteContent the content
	 * @param strMediaType its MIME type
	 */
	public CdaLevel1Document(SpiritUserClientDto objAuthor, EhrPatientClientDto objPatient, List<Identifier> objTemplateIdList, String strCountryCode,
			String strLanguageCode, String strTypeCode, String strTitle, String strConfidentialityCode, byte[] byteContent, String strMediaType) throws CDAException
	{
		// A null country code gives a null array, not an empty one; a code such as "US" becomes a
		// one-element array.
		ConceptDescriptor[] countries = strCountryCode == null ? null : new ConceptDescriptor[] { new ConceptDescriptor(strCountryCode) };
		// Both hooks are overridden with empty bodies, so no document-specific setup runs from
		// them and they raise no CDAException of their own.
		CdaHeader header = new CdaHeader(countries, objTemplateIdList, strTypeCode, strTitle, strConfidentialityCode, new ConceptDescriptor(strLanguageCode),
				objPatient, objAuthor) {
			@Override
			protected void initDocument()
			{
			}

			@Override
			protected void validation() throws CDAException
			{
			}
		};
		// An empty anonymous subclass; all behaviour comes from CdaBody.
		CdaBody body = new CdaBody(byteContent, strMediaType) {
		};
		this.objDocument = new ClinicalDocument(header, body);
	}

	public Document getCda() throws Exception
	{
		return objDocument.getCda();
	}

	public byte[] getCdaBytes() throws Exception
	{
		return objDocument.getCdaBytes();
	}
}
