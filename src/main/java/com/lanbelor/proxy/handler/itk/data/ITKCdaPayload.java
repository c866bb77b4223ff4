/*
 * Carries an ITK payload whose content is a CDA clinical document and derives XDS metadata from
 * it. processContent first gets the ClinicalDocument element in one of three ways chosen by the
 * manifest flags. It then extracts the patient record target and builds document and submission
 * set metadata using codes from the code map. The results are kept in fields for the caller to
 * read, and toElement writes a deep copy of the clinical document back inside an itk:payload
 * element.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Base64;

public class ITKCdaPayload extends ITKPayload
{
    /**
     * This field and the two metadata fields are filled only by processContent or by their
     * setters.
     */
    private PixPatientDto objPatient = null;
    private Element elemClinicalDocument = null;
    private DocumentMetadata objDocMetadata = null;
    private SubmissionSetMetadata objSubSetMetadata = null;

    public ITKCdaPayload()
    {
        super();
    }

    /**
     * Builds an outgoing payload from an existing ClinicalDocument element, with an empty filename
     * and no payload element for processContent to read.
     */
    public ITKCdaPayload(String strId, ITKManifest objManifest, Element elemClinicalDocument)
    {
        super(strId, "", null, objManifest);
        this.elemClinicalDocument = elemClinicalDocument;
    }

    public ITKCdaPayload(Element elemPayload) throws Exception
    {
        super(elemPayload);
    }

    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception
    {
        // Base64 decoding alone runs only for uncompressed content. If the manifest sets both
        // flags, the content goes through the decompression branch below.
        if(objManifest.isBase64() && !objManifest.isCompressed())
        {
            log.fine("processContent: Decode base 64 content");

            byte[] byteArray = Base64.getMimeDecoder().decode(elemPayload.getTextContent());

            // The decoded bytes are parsed as a complete XML document, and its root element is
            // taken as the clinical document.
            elemClinicalDocument = new XmlReader().read(byteArray).getDocumentElement();
        }
        else if(objManifest.isCompressed())
        {
            log.fine("processContent: Uncompress content");

            // The payload text is decompressed using the Encoding value from the code map, with
            // UTF-8 as the fallback. The resulting string is parsed as XML, and its root becomes
            // the clinical document.
            String strUncompressedContent = FileSystemUtil.decompress(elemPayload.getTextContent(), objCodeMap.getCIValue("Encoding", "UTF-8"));

            Document objDocument = XmlCreator.convertDocument(strUncompressedContent);

            elemClinicalDocument = objDocument.getDocumentElement();
        }
        // Assume document is present in the payload element.
        else
        {
            log.fine("processContent - parsePayload using ProxyUtil.getElem[urn:hl7-org:v3.ClinicalDocument] from payload");

            // Searches for the ClinicalDocument under the payload element in the HL7 namespace; if
            // none is found, the error includes the payload id so the failing payload can be
            // located.
            elemClinicalDocument = XmlInspector.getSpecificElementByName(elemPayload, "ClinicalDocument", "urn:hl7-org:v3");

            if(elemClinicalDocument == null)
            {
                throw new ProxyException("ClinicalDocument Missing",
                                         "No ClinicalDocument in payload with id '" +
                                         strId +
                                         "' included.");
            }
        }

        try
        {
            // Any failure while extracting the record target, whatever its type, is rethrown as
            // the ITK-specific error with the original cause attached.
            this.objPatient = XdsUtil.extractRecordTargetFromCda(elemClinicalDocument, true, log);
        }
        catch (Exception e)
        {
            throw ITKException.unableToExtractRecordTargetFromCda(e);
        }

        // Both identifiers come from the extracted patient and are passed into the document
        // metadata, while the submission set metadata receives only the patient id.
        String strPatientId =  XdsUtil.getPatientId(objPatient);
        String strSourceRecordTargetId =  XdsUtil.getSourceRecordTargetId(objPatient);

        log.info("processContent - parsed payload for patient: " + objPatient.getFamilyName() + "/" + objPatient.getGivenName());

        // Practice setting, healthcare facility type and format codes are read with getNotNull,
        // whereas ClassCode is read with a null fallback and may be passed on as null.
        String strPracticeSettingCode     = objCodeMap.getNotNull("PracticeSettingCode");
        String strHealthcareFacilityTypeCode = objCodeMap.getNotNull("HealthcareFacilityTypeCode");
        String strFormatCode     = objCodeMap.getNotNull("FormatCode");
        String strClassCode     = objCodeMap.getCIValue("ClassCode", null);

        XdsMetadata objXdaMetadata = new XdsMetadata();
        objDocMetadata = objXdaMetadata.getDocumentMetadata(elemClinicalDocument, strPracticeSettingCode, strHealthcareFacilityTypeCode,
                                                            strFormatCode, strClassCode,
                                                            strPatientId, strSourceRecordTargetId);

        objSubSetMetadata = objXdaMetadata.getSubmissionSetMetadata(elemClinicalDocument, strPatientId);

        // The guard avoids building the metadata strings when fine logging is off.
        if ( log.shouldLogFine() )
        {
            log.fine("ITKCda2XdsDispatchHandler forward XDS SubSetMetadata :\n" + objSubSetMetadata);
            log.fine("ITKCda2XdsDispatchHandler forward XDS DocMetadata :\n" + objDocMetadata);
        }
    }

    public String toString()
    {
        return toString(false);
    }

    /**
     * When bolFinestLog is true, the patient, the metadata and the serialized clinical document
     * are printed in full; otherwise each is reduced to a not-null or null marker.
     */
    public String toString(boolean bolFinestLog)
    {
        String strPatient = "";
        String strClinicalDocument = "";
        String strDocumentMetadata = "";
        String strSubSetMetadata = "";

        if(bolFinestLog)
        {
            strPatient = objPatient != null ? objPatient.toStringDto(true,true) + "\n" : "{null}";
            strDocumentMetadata = objDocMetadata != null ? objDocMetadata.toString() + "\n" : "{null}";
            strSubSetMetadata = objSubSetMetadata != null ? objSubSetMetadata.toString() + "\n" : "{null}";

            // The clinical document is serialized last and on its own. If this throws, the stack
            // trace is printed and the document part stays an empty string, while the other parts
            // are kept.
            try
            {
                strClinicalDocument = elemClinicalDocument != null ? ProxyUtil.elemToString(elemClinicalDocument) + "\n" : "{null}";
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            strPatient = objPatient != null ? "{not null}" : "{null}";
            strDocumentMetadata = objDocMetadata != null ? "{not null}" : "{null}";
            strSubSetMetadata = objSubSetMetadata != null ? "{not null}" : "{null}";
            strClinicalDocument = elemClinicalDocument != null ? "{not null}" : "{null}";
        }

        return "ITKCdaPayload [Id=" + strId +
               ", Filename=" + strFilename +
               ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
               ", objManifest=" + objManifest +
               ", SubSetMetadata=" + strSubSetMetadata +
               ", DocumentMetadata=" + strDocumentMetadata +
               ", Patient=" + strPatient +
               ", ClinicalDocument=" + strClinicalDocument + "]";
    }

    public PixPatientDto getPatient()
    {
        return objPatient;
    }

    public void setPatient(PixPatientDto objPatient)
    {
        this.objPatient = objPatient;
    }

    public Element getClinicalDocument()
    {
        return elemClinicalDocument;
    }

    public void setClinicalDocument(Element elemClinicalDocument)
    {
        this.elemClinicalDocument = elemClinicalDocument;
    }

    public DocumentMetadata getDocMetadata()
    {
        return objDocMetadata;
    }

    public void setDocMetadata(DocumentMetadata objDocMetadata)
    {
        this.objDocMetadata = objDocMetadata;
    }

    public SubmissionSetMetadata getSubSetMetadata()
    {
        return objSubSetMetadata;
    }

    public void setSubSetMetadata(SubmissionSetMetadata objSubSetMetadata)
    {
        this.objSubSetMetadata = objSubSetMetadata;
    }

    public Element toElement(Element elemParent) throws Exception
    {
        Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);

        // importNode makes a deep copy owned by the output document. The clinical document may
        // belong to another DOM document, such as one parsed in processContent, and DOM rejects
        // appending a node that belongs to a different document.
        Node objCdaCopy = elemPayload.getOwnerDocument().importNode(elemClinicalDocument, true);
        elemPayload.appendChild(objCdaCopy);

        return elemPayload;
    }
}
