/*
 * Static helpers for a SOAP proxy that forwards XDS transactions. They rewrite submission metadata
 * (setStorno, setReplace, setAppend), read patient IDs, home community IDs, repository IDs and
 * document unique IDs from ebXML messages, pull document bytes or a CDA out of MTOM attachments,
 * and build Success, Failure and PartialSuccess responses. Most methods take a ProxyTransaction
 * and read its request or response SOAPMessage, action and log, and some write a response back
 * with setRspMessage. Code lookups go through the shared GlobalCodeMapper, and results reused
 * within a transaction are kept in TransactionCache under the group names "XdsIdent" and
 * "RetrieveCachMetadata". CDA recordTarget parsing fills a PixPatientDto whose PidType lists are
 * then read by getPatientId and getSourceRecordTargetId.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cache.ProxyCacheDbManag;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.cda.MAttachment;
import com.lanbelor.proxy.handler.xds.XdsAttributeCacheHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.soap.util.UUID;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.translation.Translation;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.util.OIDFactory;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.proxy.ProxyCachDto;
import com.melvitro.hl7.mapping.DateConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

public class XdsUtil
{
    /**
     * setStorno turns an existing document entry into an RPLC entry whose parent is the entry
     * itself. It drops size, hash and URI and gives the submission set a new identity, so the
     * request carries metadata only. All three objects are changed in place.
     */
    public static void setStorno(SubmissionSetItem objSubSetItem, DocumentItem objDocItem, ProxyTransaction objTrans) throws Exception
    {
        // The parent ID is the entry's own UUID, so the replacement points at the same entry it
        // describes. This must be read before anything else changes the UUID.
        objDocItem.setParentDocumentID(objDocItem.getUUID());
        // Size, hash and URI describe document content. They are cleared because the attachments
        // are removed below, so no content is sent with this request.
        objDocItem.setSize(null);
        objDocItem.setHash(null);
        objDocItem.setURI(null);

        objDocItem.setParentDocumentRelationship("RPLC");

        // A new UUID and uniqueId are needed because reusing the submission set identities of the
        // earlier submission would clash with objects already in the registry.
        objSubSetItem.setUUID(createUUID());
        objSubSetItem.setUniqueID(Utilities.generateGUID(new Object()));

        // Attachments are removed from the request message itself, so anything that forwards
        // objTrans afterwards sends the metadata without document bytes.
        objTrans.getRqMessage().removeAllAttachments();
    }

    /**
     * The "urn:uuid:" prefix is the form that createSourceDocument tests for, so IDs made here are
     * never replaced again there.
     */
    public static String createUUID() throws Exception
    {
        UUIDFactory uf = UUIDFactory.getInstance();
        UUID uuid = uf.newUUID();
        return "urn:uuid:" + uuid;
    }

    /**
     * Sets both the parent ID string and the parent object. Unlike the other overload, it leaves
     * the submission set's UUID and uniqueId unchanged.
     */
    public static void setReplace(DocumentItem objDocItem, DocumentItem objParentDocItem) throws Exception
    {
        // set UUID to parent UUID
        objDocItem.setParentDocumentID(objParentDocItem.getUUID());
        objDocItem.setParentDocument(objParentDocItem);
        objDocItem.setParentDocumentRelationship("RPLC");
    }

    /**
     * Used when only the parent's UUID string is known. It also gives the submission set a new
     * UUID and uniqueId, just as setStorno does.
     */
    public static void setReplace(SubmissionSetItem objSubSetItem, DocumentItem objDocItem, String strParentUUID) throws Exception
    {
        objDocItem.setParentDocumentID(strParentUUID);
        objDocItem.setParentDocumentRelationship("RPLC");

        objSubSetItem.setUUID(createUUID());
        objSubSetItem.setUniqueID(Utilities.generateGUID(new Object()));
    }

    /**
     * Same linking as setReplace, but with relationship "APND", so the new entry is added next to
     * the parent rather than replacing it.
     */
    public static void setAppend(DocumentItem objDocItem, DocumentItem objParentDocItem) throws Exception
    {
        // set UUID to parent UUID
        objDocItem.setParentDocumentID(objParentDocItem.getUUID());
        objDocItem.setParentDocument(objParentDocItem);
        objDocItem.setParentDocumentRelationship("APND");
    }

    /**
     * Stops the request from being executed further by putting a generated Register Success
     * response on the transaction. The return value is always true, so callers can use it directly
     * as a "handled" flag.
     */
    public static boolean cancelExecutionXDS(ProxyTransaction objTrans, ArchiveLogMessage log) throws Exception {
        objTrans.setRspMessage(createXDSRegisterSuccessRsp(objTrans.getSndAddress(), objTrans.getAction(), objTrans.getRqUrl(), objTrans.getSndMsgID(), log));
        return true;
    }

    /**
     * Looks up the class code in the global "classCode" map and returns it with the map item's
     * coding scheme. A null or empty code, or a code with no map entry, throws with the method
     * name as a prefix.
     */
    public static CodeSchema getClassCode(String strClassCode) throws Exception
    {
        String cnstMethod = "getClassCode: ";

        CodeMap objMap = GlobalCodeMapper.getCodeMapper().getCodeMap("classCode");
        if ((strClassCode != null) && (!strClassCode.equals("")))
        {
            CodeItem objClassCodeItem = objMap.getCodeItem(strClassCode);
            if (objClassCodeItem == null)
                throw new Exception(cnstMethod + "No entry found for ClassCode '" + strClassCode + "' in Xds Codes.");
            else
                return new CodeSchema(strClassCode, objClassCodeItem.getCodingScheme());
        }
        else
            throw new Exception(cnstMethod + "No ClassCode is given.");
    }

    /**
     * Generic form of getClassCode for any map named by strCodeMap. The result also carries the
     * item's display text. For example, a code found in map "typeCode" returns (code, display,
     * codingScheme) from that item.
     */
    public static IHEClassification getClassification(String strCode, String strCodeMap) throws Exception
    {
        String cnstMethod = "getClassification: ";

        CodeMap objMap = GlobalCodeMapper.getCodeMapper().getCodeMap(strCodeMap);
        if ((strCode != null) && (!strCode.equals("")))
        {
            CodeItem objItem = objMap.getCodeItem(strCode);
            if (objItem == null)
                throw new Exception(cnstMethod + "No entry found for Code '" + strCode + "' in Xds Codes (Map=" + strCodeMap + ").");
            else
                return new IHEClassification(strCode, objItem.getDisplay(), objItem.getCodingScheme());
        }
        else
            throw new Exception(cnstMethod + "No Code is given in map '" + strCodeMap + "'.");
    }

    /**
     * Same lookup as getClassCode against the "formatCode" map. It returns only code and coding
     * scheme, while getFormatCodeClassification also returns the display.
     */
    public static CodeSchema getFormatCode(String strFormatCode) throws Exception
    {
        String cnstMethod = "getFormatCode: ";

        CodeMap objMap = GlobalCodeMapper.getCodeMapper().getCodeMap("formatCode");
        if ((strFormatCode != null) && (!strFormatCode.equals("")))
        {
            CodeItem objFormatCodeItem = objMap.getCodeItem(strFormatCode);
            if (objFormatCodeItem == null)
                throw new Exception(cnstMethod + "No entry found for FormatCode '" + strFormatCode + "' in Xds Codes.");
            else
                return new CodeSchema(strFormatCode, objFormatCodeItem.getCodingScheme());
        }
        else
            throw new Exception(cnstMethod + "No FormatCode is given.");
    }

    /**
     * Only the first schema entry is kept. For example, a schema list of ["1.2.3", "4.5"] gives
     * CodeSchema(code, "1.2.3"). A null or empty schema list gives a null scheme, and a null
     * classification gives null.
     */
    public static CodeSchema convertIHEClassification(IHEClassification objClassification) throws Exception
    {
        if (objClassification != null)
        {
            return new CodeSchema(objClassification.getNodeRepresentation(),
                    objClassification.getSchema() == null ? null : (objClassification.getSchema().size() > 0 ? (String) objClassification.getSchema().get(0) : null));
        }
        else
            return null;
    }

    /**
     * A null or empty list returns null rather than an empty array. A null element in the list
     * becomes a null slot in the array, because convertIHEClassification returns null for it.
     */
    public static CodeSchema[] convertIHEClassificationArray(List<IHEClassification> objClassificationArray) throws Exception
    {
        if ((objClassificationArray != null) && (objClassificationArray.size() > 0))
        {
            CodeSchema objCodeSchemaArray[] = new CodeSchema[objClassificationArray.size()];
            for (int i = 0; i < objClassificationArray.size(); i++)
            {
                objCodeSchemaArray[i] = convertIHEClassification(objClassificationArray.get(i));
            }
            return objCodeSchemaArray;
        }
        else
            return null;
    }

    /**
     * Builds a one-line debug text. A null classification yields "", and a null schema list is
     * printed as "{}".
     */
    public static String printIHEClassification(IHEClassification objClassification)  throws Exception
    {
        if (objClassification != null)
        {
            return "IHEClassification: "
                    + "Code=" + objClassification.getNodeRepresentation() + ", "
                    + "Display=" + objClassification.getValue() + ", "
                    + "Schema={" + (objClassification.getSchema() == null ? "" : objClassification.getSchema()) + "}";
        }
        else
            return "";
    }

    /**
     * Each entry is followed by "\n", so two classifications give two lines. A null or empty list
     * gives "".
     */
    public static String printIHEClassificationArray(List<IHEClassification> objClassificationArray) throws Exception
    {
        String strClassification = "";
        if ((objClassificationArray != null) && (objClassificationArray.size() > 0))
        {
            for (IHEClassification objClassification : objClassificationArray)
            {
                strClassification += printIHEClassification(objClassification) + "\n";
            }
        }
        return strClassification;
    }

    /**
     * Same newline-joined format as printIHEClassificationArray, with one printSoapAttachement
     * line per attachment. Null entries add an empty line.
     */
    public static String printSoapAttachementArray(SoapAttachment objAttachArray[]) throws Exception
    {
        String strAttachments = "";
        if ((objAttachArray != null) && (objAttachArray.length > 0))
        {
            for (SoapAttachment objAttach : objAttachArray)
            {
                strAttachments += printSoapAttachement(objAttach) + "\n";
            }
        }
        return strAttachments;
    }

    /**
     * Prints the content ID, MIME type and XOP placement fields of one attachment. A null
     * attachment gives "".
     */
    public static String printSoapAttachement(SoapAttachment objAttachment) throws Exception
    {
        if (objAttachment != null)
        {
            return "SoapAttachment: "
                    + "ContentId=" + objAttachment.getContentID() + ", "
                    + "MimeType=" + objAttachment.getMimeType() + ", "
                    + "XopNamespace=" + objAttachment.getXopNamespace() + ", "
                    + "XopXopTagName=" + objAttachment.getXopTagName() + ", "
                    + "XopParentnode=" + objAttachment.getXopParentnode() + ", "
                    + "XopParentNS=" + objAttachment.getXopParentNS();
        }
        else
            return "";
    }

    /**
     * Newline-joined list of printSourceDocument results. A null or empty array gives "".
     */
    public static String printSourceDocumentArray(SourceDocument objSrcDocumentArray[]) throws Exception
    {
        String strSrcDocuments = "";
        if ((objSrcDocumentArray != null) && (objSrcDocumentArray.length > 0))
        {
            for (SourceDocument objSrcDocument : objSrcDocumentArray)
            {
                strSrcDocuments += printSourceDocument(objSrcDocument) + "\n";
            }
        }
        return strSrcDocuments;
    }

    /**
     * Prints only the document ID and type, never the document bytes, so it can be logged at any
     * size.
     */
    public static String printSourceDocument(SourceDocument objSrcDocument) throws Exception
    {
        if (objSrcDocument != null)
        {
            return "SrcDocument: "
                    + "DocumentId=" + objSrcDocument.getDocumentID() + ", "
                    + "Type=" + objSrcDocument.getDocumentType();
        }
        else
        {
            return "";
        }
    }

    /**
     * Same lookup and errors as getFormatCode, but returns an IHEClassification that also carries
     * the map item's display text.
     */
    public static IHEClassification getFormatCodeClassification(String strFormatCode) throws Exception
    {
        String cnstMethod = "getFormatCodeClassification: ";

        CodeMap objMap = GlobalCodeMapper.getCodeMapper().getCodeMap("formatCode");
        if ((strFormatCode != null) && (!strFormatCode.equals("")))
        {
            CodeItem objFormatCodeItem = objMap.getCodeItem(strFormatCode);
            if (objFormatCodeItem == null) {
                throw new Exception(cnstMethod + "No entry found for FormatCode '" + strFormatCode + "' in Xds Codes.");
            } else {
                return new IHEClassification(strFormatCode, objFormatCodeItem.getDisplay(), objFormatCodeItem.getCodingScheme());
            }
        }
        else
            throw new Exception(cnstMethod + "No FormatCode is given.");
    }



    /**
     * Only the first folder of the list is marked with setCreateFolder(true) and returned. Any
     * further folders are left unchanged. A null or empty list returns null. The timer is stopped
     * on every path that returns normally.
     */
    public static FolderItem prepareFolderItem(ArchiveLogMessage log, List<FolderItem> objFolderItemArray) throws Exception {
        TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("XdsUtil.prepareFolderItems");
        FolderItem objFolder = (objFolderItemArray == null || objFolderItemArray.size() == 0) ? null : objFolderItemArray.get(0);
        if (objFolder != null) {
            log.addFine("XdsUtil.prepareFolderItems: set createFolder to true for folder, UniqueID :" + objFolder.getUniqueID() + ", UUID :" + objFolder.getUUID());
            objFolder.setCreateFolder(true);
        }
        objTransTimer.stopTimer();
        return objFolder;
    }


    /**
     * Ensures the metadata has a "urn:uuid:" UUID before building the document. Any other UUID is
     * replaced by a new one even when xmlAttachment is null, in which case null is returned but
     * the metadata has still been changed.
     */
    public static SourceDocument createSourceDocument(ArchiveLogMessage log, DocumentMetadata objDocumentMetadata, org.w3c.dom.Document xmlAttachment) throws Exception
    {
        if (!objDocumentMetadata.getUUID().startsWith("urn:uuid:"))
        {
            objDocumentMetadata.setUUID(createUUID());
        }
        SourceDocument objSrcDocument = null;
        if (xmlAttachment != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The DOM is serialized to bytes, and those bytes become the document content. Later
            // changes to xmlAttachment therefore do not reach the SourceDocument.
            new XmlSerializer().serialize(xmlAttachment, baos);
            objSrcDocument = new SourceDocument(baos.toByteArray(), objDocumentMetadata);
            if (log.shouldLogFinest()) log.addFinest("CDARequest.createSourceDocument: " + printSourceDocument(objSrcDocument));
        }
        return objSrcDocument;
    }

    /**
     * Element variant of the method above. It serializes only this element's subtree, with the
     * same UUID rule and the same null return when there is no element.
     */
    public static SourceDocument createSourceDocument(ArchiveLogMessage log, DocumentMetadata objDocumentMetadata, org.w3c.dom.Element elemAttachment) throws Exception
    {
        if (!objDocumentMetadata.getUUID().startsWith("urn:uuid:"))
        {
            objDocumentMetadata.setUUID(createUUID());
        }
        SourceDocument objSrcDocument = null;
        if (elemAttachment != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(elemAttachment, baos);
            objSrcDocument = new SourceDocument(baos.toByteArray(), objDocumentMetadata);
            if (log.shouldLogFinest()) log.addFinest("CDARequest.createSourceDocument: " + printSourceDocument(objSrcDocument));
        }
        return objSrcDocument;
    }



    /**
     * Sends the message to the transaction's endpoint through ProxyCall, using the timeout that
     * ProxyUtil gives for that endpoint and service type. The response is stored on the
     * transaction before the status is checked, so a caller that catches the exception still sees
     * the failing response.
     */
    public static void forwardRequest(ProxyTransaction objTrans, ArchiveLogMessage log, SOAPMessage objSoapMsg) throws Exception {
        SOAPMessage soapRsp = new ProxyCall(objTrans, objTrans.getEndPoint().getEndpoint(), objSoapMsg, log,
                                                        ProxyUtil.getTimeout(objTrans.getEndPoint().getEndpoint(), log, objTrans.getService().getProxyServiceType())).rq();
        log.addFine("XdsUtil.forwardRequest, dispatchRq, ProxyRequest finished!");
        objTrans.setRspMessage(soapRsp);
        String strResponse = XdsSrcSender.formatSoapMsg(soapRsp, log);
        // Success is found by plain text search in the formatted response. Either status="Success"
        // or the full ebXML ResponseStatusType Success value is accepted. Any other status, such
        // as Failure or PartialSuccess, throws.
        if ((strResponse.indexOf("status=\"Success\"") == -1) && (strResponse.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") == -1)) {
            throw new Exception("Forwarding and executing Request was NOT successful.");
        } else {
            log.addInfo("forwardRequest: Forwarding and executing Request was successful.");
        }
    }


    // START HCID ///////////////////////////////////

    public static String getHCID(org.w3c.dom.Element doc, ArchiveLogMessage log) throws Exception {
        // Searches the element for the first xds-b HomeCommunityId. Text that is empty or only
        // whitespace counts as missing, and the text is returned untrimmed.
        org.w3c.dom.Element elem = ProxyUtil.getElemFromElem(doc, "urn:ihe:iti:xds-b:2007", "HomeCommunityId", false);
        if (elem != null) {
            String v = elem.getTextContent();
            if (v != null && v.trim().length() > 0) {
                return v;
            }
        }
        log.addInfo("getHCID, NO HCID found -> return null");
        return null;
    }

    public static void setHCIDtoRetrieveRq(org.w3c.dom.Element docRq, String hcid) throws Exception {
        // An existing HomeCommunityId is overwritten. Otherwise a new one is inserted directly
        // before RepositoryUniqueId, so the created element keeps that order inside the
        // DocumentRequest.
        org.w3c.dom.Element elem = ProxyUtil.getElemFromElem(docRq, "urn:ihe:iti:xds-b:2007", "HomeCommunityId", false);
        if (elem == null) {
            elem = docRq.getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
            docRq.insertBefore(elem, ProxyUtil.getElemFromElem(docRq, "urn:ihe:iti:xds-b:2007", "RepositoryUniqueId", true));
        }
        elem.setTextContent(hcid);
    }

    // END HCID ////////////////////////////////////


    // START REPID ///////////////////////////////////

    public static String getRepID(org.w3c.dom.Element doc, ArchiveLogMessage log) throws Exception {
        // Same lookup and blank rule as getHCID, applied to RepositoryUniqueId.
        org.w3c.dom.Element elem = ProxyUtil.getElemFromElem(doc, "urn:ihe:iti:xds-b:2007", "RepositoryUniqueId", false);
        if (elem != null) {
            String v = elem.getTextContent();
            if (v != null && v.trim().length() > 0) {
                return v;
            }
        }
        log.addInfo("getRepID, NO REPID found -> return null");
        return null;
    }

    public static String getUniqueId(org.w3c.dom.Element doc, ArchiveLogMessage log) throws Exception {
        // Reads DocumentUniqueId with the same rule: a blank value returns null, and any other
        // value is returned untrimmed. getUniqueIdsFromRetrieveRq calls this once per
        // DocumentRequest.
        org.w3c.dom.Element elem = ProxyUtil.getElemFromElem(doc, "urn:ihe:iti:xds-b:2007", "DocumentUniqueId", false);
        if (elem != null) {
            String v = elem.getTextContent();
            if (v != null && v.trim().length() > 0) {
                return v;
            }
        }
        log.addInfo("getRepID, NO REPID found -> return null");
        return null;
    }


    public static void setRepID(org.w3c.dom.Element doc, String repId, ArchiveLogMessage log) throws Exception {
        // Only an existing RepositoryUniqueId is rewritten. Nothing is created when it is missing,
        // and a null repId leaves the element as it is.
        org.w3c.dom.Element elem = ProxyUtil.getElemFromElem(doc, "urn:ihe:iti:xds-b:2007", "RepositoryUniqueId", false);
        if (elem != null && repId != null) {
            elem.setTextContent(repId);
        }
    }


    // END REPID ////////////////////////////////////




    public static String getPatientIDFromSubmitRqOrQueryRsp(Element doc, ArchiveLogMessage log) throws Exception {
        // Single-ID form: it stops at the first matching ExternalIdentifier and returns null when
        // there is none.
        ArrayList<String> list = getPatientIDFromSubmitRqOrQueryRsp(doc, true, log);
        return (list == null || list.size() == 0) ? null : list.get(0);
    }


    public static ArrayList<String> getPatientIDFromSubmitRqOrQueryRsp(Element doc, boolean breakAfterFirst, ArchiveLogMessage log) throws Exception {
        // get <rim:ExternalIdentifier ...
        //       <rim:Name>
        //          <rim:LocalizedString value="XDSSubmissionSet.patientId" />
        //       </rim:Name>
        //       <rim:Value>12345^^^&1.2.3.4&ISO</rim:Value>
        // </rim:ExternalIdentifier>

        NodeList extIdent = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
        // With no ExternalIdentifier at all, an empty list is returned, so the single-ID overload
        // above turns this case into null.
        if (extIdent.getLength() == 0) {
            log.addFine("getPatientIDFromSubmit, NO ExternalIdentifier found -> return null");
            return new ArrayList<String>();
        }
        ArrayList<String> patIds = new ArrayList<String>();
        for (int i = 0; i < extIdent.getLength(); i++) {
            Element exID = (Element) extIdent.item(i);
            String identificationScheme = exID.getAttribute("identificationScheme");
            if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equals(identificationScheme)) { // XDSSubmissionSet.patientId
                String patID = exID.getAttribute("value");
                if (patID == null) {
                    throw new Exception("FOUND identificationScheme " + identificationScheme + " (SubmissionSetPatientID) but value of ExternalIdentifier == null  !! " + exID);
                }
                if (!patIds.contains(patID)) {
                    patIds.add(patID);
                }
                if (breakAfterFirst) {
                    return patIds;
                }
            } else if ("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equals(identificationScheme)) { // XDSDocumentEntry.patientId
                String patID = exID.getAttribute("value");
                if (patID == null) {
                    throw new Exception("FOUND identificationScheme " + identificationScheme + " (DocumentPatientID) but value of ExternalIdentifier == null  !! " + exID);
                }
                if (!patIds.contains(patID)) {
                    patIds.add(patID);
                }
                if (breakAfterFirst) {
                    return patIds;
                }
            }
        }
        return patIds;
    }

    public static String getPatIDFromRq(ProxyTransaction trans) throws Exception {
        // The stored query form is tried first in non-throwing mode, so a submit request, which
        // has no PatientId query slot, falls through to the ExternalIdentifier search.
        String patId = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log());
        if (patId != null) {
            trans.log().fine("XdsUtil getPatIDFromRq, use PID from XdsQueryRequest :" + patId);
            return patId;
        }
        patId = XdsUtil.getPatientIDFromSubmitRqOrQueryRsp(trans.getRqMessage().getSOAPBody(), trans.log());
        trans.log().fine("XdsUtil getPatIDFromRq, use PID from XdsSubmitRequest :" + patId);
        return patId;
    }





    public static String getPatientIDFromSpiritTransaction(ProxyTransaction trans) throws Exception {
        // attribute 'id' of <spirit:patientData xmlns:spirit="spirit:soap:transaction:1.0"> in the SOAP header
        return ProxyUtil.getAttributeString(trans.getRqMessage().getSOAPHeader(), "spirit:soap:transaction:1.0", "patientData", "id");
    }




    public static String getPatientIDFromQueryRequest(ProxyTransaction trans) throws Exception {
        // Uses the throwing overload, so a request that has Slots but no usable patient ID raises
        // an exception.
        return getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), trans.log());
    }

    public static String getPatientIDFromQueryRequest(Element doc, ArchiveLogMessage log) throws Exception {
        // Defaults errorIfNotFound to true. Note that a body with no Slot at all still returns
        // null instead of throwing.
        return getPatientIDFromQueryRequest(doc, true, log);
    }
    public static String getPatientIDFromQueryRequest(Element doc, boolean errorIfNotFound, ArchiveLogMessage log) throws Exception {
        // Every rim:Slot in the subtree is examined, not only those directly under the query.
        NodeList Slots = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
        if (Slots.getLength() == 0) {
            log.addFine("getPatientIDFromQueryRequest, NO Slots found -> return null");
            return null;
        }

        String patient_id = null;
        for (int i = 0; i < Slots.getLength(); i++) {
            Element Slot = (Element) Slots.item(i);
            String name = Slot.getAttribute("name");
            // A slot counts when its name contains "patientid" and does not contain "source", both
            // checked in lower case. "$XDSDocumentEntryPatientId" matches, while a name containing
            // "SourcePatientId" does not. When several slots match, the last one wins, and only
            // its first value is used.
            if ((name.toLowerCase().indexOf("patientid") != -1) && (name.toLowerCase().indexOf("source") == -1)) {
                patient_id = getSlotValue(Slot, name);
            }
        }

        // Values shorter than three characters count as missing. For example "''" is rejected
        // before the quotes are removed.
        if (patient_id == null || patient_id.length() < 3) {
            if (errorIfNotFound) {
                throw new Exception("Wrong or missing StoredQuery argument <PATIENTID> !! " + patient_id);
            } else {
                return null;
            }
        }

        // Removes the quoting used in stored query values and unescapes "&amp;". For example
        // "('12345^^^&amp;1.2.3&amp;ISO')" becomes "12345^^^&1.2.3&ISO".
        patient_id = patient_id.replace("(", "");
        patient_id = patient_id.replace(")", "");
        patient_id = patient_id.replace("'", "");
        patient_id = patient_id.replace("&amp;", "&");

        return patient_id.trim();
    }



    public static ArrayList<String> getSlotValue(Element doc, String tag, ArchiveLogMessage log) throws Exception {
        // tag is a regular expression matched with String.matches against the lower-cased slot
        // name, so it must cover the whole name in lower case. For example "\$xdsdocumententry.*"
        // works, while "PatientId" never matches. No Slot at all gives null, and no matching Slot
        // gives an empty list.
        NodeList Slots = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
        if (Slots.getLength() == 0) {
            log.addFine("getPatientIDFromQueryRequest, NO Slots found -> return null");
            return null;
        }
        ArrayList<String> values = new ArrayList();
        for (int i = 0; i < Slots.getLength(); i++) {
            Element Slot = (Element) Slots.item(i);
            String name = Slot.getAttribute("name");
            if (name.toLowerCase().matches(tag)) {
                values.addAll(getSlotValues(Slot, name));
            }
        }
        return values;
    }


    private static String getSlotValue(Element Slot, String slot_name) throws Exception {
        // Because values are split on commas, "('a','b')" returns only "a".
        return getSlotValues(Slot, slot_name).get(0);
    }



    /**
     * Reads only the first ValueList. Each Value is stripped of parentheses and quotes, "&amp;" is
     * unescaped, and the result is split on commas without trimming. For example "('a', 'b')"
     * yields "a" and " b".
     */
    private static ArrayList<String> getSlotValues(Element Slot, String slot_name) throws Exception {
        // A Slot without a ValueList, or a ValueList without a Value, throws instead of returning
        // an empty list. Callers therefore never see an empty result from this method.
        NodeList ValueList = Slot.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
        if (ValueList.getLength() == 0) {
            throw new Exception("Slot " + slot_name + " has no child ValueList");
        }
        NodeList Value = ((Element) ValueList.item(0)).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
        if (Value.getLength() == 0) {
            throw new Exception("ValueList " + slot_name + " has no child Value");
        }
        int len = Value.getLength();
        ArrayList<String> list = new ArrayList();
        for (int i = 0; i < len; i++) {
            // Only the first child node of each Value is read, so a Value whose text is split
            // across several nodes contributes only its first part.
            String s = Value.item(i).getFirstChild().getNodeValue();
            s = s.replace("(", "");
            s = s.replace(")", "");
            s = s.replace("'", "");
            s = s.replace("&amp;", "&");
            String[] ss = s.split(",");
            for (String val : ss) {
                list.add(val);
            }
        }

        return list;
    }



    public static SOAPMessage createXDSErrorRsp(ProxyTransaction trans, Exception e) {
        // Builds the error response from the transaction's sender address, action, request URL and
        // message ID.
        return createXDSErrorRsp(trans.getSndAddress(), trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), e, trans.log());
    }

    public static SOAPMessage createXDSErrorRsp(String remAddress, ProxyAction actInfo, String rqUrl, String msgId, Exception e, ArchiveLogMessage log) {
        // The response is a SOAP 1.2 message using the action's response action, with msgId passed
        // to SoapParameter. Any failure while building it is logged and null is returned, so
        // callers must handle a null response.
        SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);
        try {
            SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, createXDSErrorRsp(e, actInfo, rqUrl, log));
            log.addError("created error rsp : ");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The finished error message is printed and written to the log at error level, so
            // every generated failure response appears in full in the transaction log.
            SoapMessagePrinter.getInstance().printMessage(soapMsg, "ErrorRsp", out);
            log.addError(new String(out.toByteArray()));

            return soapMsg;
        } catch (Exception ee) {
            log.addError("Error createErrorRsp :" + ee.getMessage(), ee);
            return null;
        }
    }

    private static Document createXDSErrorRsp(Exception exception, ProxyAction actInfo, String rqUrl, ArchiveLogMessage log) throws IOException {
        try {
            log.addError("XdsUtil, createErrorRsp for ");
            DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
            // The root element's namespace and name come from the action, so the same code serves
            // query responses and register responses. The status is always Failure, and there is
            // exactly one RegistryErrorList child.
            Document AdhocQueryResponse = document_factory.newDocumentBuilder().getDOMImplementation().createDocument(actInfo.getNsRsp(), actInfo.getRootElemRsp(), null);
            Element root = AdhocQueryResponse.getDocumentElement();
            root.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
            org.w3c.dom.Element RegistryErrorList = createRegistryErrorList(exception, rqUrl, AdhocQueryResponse);
            root.appendChild(RegistryErrorList);
            return AdhocQueryResponse;
        } catch (Exception e) {
            log.addError("Error createErrorRsp :" + e.getMessage(), e);
            // Only the message of the cause is kept in the IOException. The full stack trace is
            // only in the log entry written just above.
            throw new IOException(e.getMessage());
        }
    }

    public static SOAPMessage createXDSRegisterSuccessRsp(ProxyTransaction trans) {
        return createXDSRegisterSuccessRsp(trans.getSndAddress(), trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), trans.log());
    }
    public static SOAPMessage createXDSRegisterSuccessRsp(String remAddress, ProxyAction actInfo, String rqUrl, String msgId, ArchiveLogMessage log) {
        // Builds an empty Success response for the action, with no RegistryErrorList and no
        // objects. cancelExecutionXDS uses it to answer without forwarding. On failure null is
        // returned and the error is logged.
        SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);
        try {
            DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
            Document response = document_factory.newDocumentBuilder().getDOMImplementation().createDocument(actInfo.getNsRsp(), actInfo.getRootElemRsp(), null);
            Element root = response.getDocumentElement();
            // The default namespace is also set as an explicit xmlns attribute, and status is set
            // through setAttributeNS with the rs namespace, unlike the plain status attribute in
            // the error response.
            root.setAttribute("xmlns", actInfo.getNsRsp());
            root.setAttributeNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");

            SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, response);

            return soapMsg;
        } catch (Exception ee) {
            log.addError("Error createSuccessRsp :" + ee.getMessage(), ee);
            return null;
        }
    }

    private static org.w3c.dom.Element createRegistryErrorList(Exception exception, String location, Document response) {
        // A ProxyException gives one RegistryError per detail, with severity INFO, WARN or the
        // default Error taken from the detail level. Any other exception gives a single Error
        // entry with no error code, so addRegistryError takes the code from the text.
        org.w3c.dom.Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");

        if (exception instanceof ProxyException) {
            ProxyException pE = (ProxyException) exception;
            for (int i = 0; i < pE.getListExceptions().size(); i++) {
                ProxyException.ExceptionDetail detail = pE.getListExceptions().get(i);
                String severity = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";
                if (ProxyException.level_INFO.equals(detail.getLevel())) {
                    severity = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Info";
                } else if (ProxyException.level_WARN.equals(detail.getLevel())) {
                    severity = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warn";
                }
                addRegistryError(RegistryErrorList,
                        response,
                        detail.getCode(),
                        detail.getText(),
                        ProxyUtil.stacktraceToString(detail.getE()),
                        severity,
                        location);
            }

        } else {
            // The context is "class name:message". For example java.lang.Exception with message
            // "XDSRegistryError,Query failed" gives "java.lang.Exception:XDSRegistryError,Query
            // failed", and addRegistryError turns this into errorCode
            // "java.lang.Exception:XDSRegistryError" and context "Query failed".
            String codeContext = exception.getClass().getName() + ":" + exception.getMessage();
            addRegistryError(RegistryErrorList,
                    response,
                    null,
                    codeContext,
                    ProxyUtil.stacktraceToString(exception),
                    "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error",
                    location);
        }

        return RegistryErrorList;
    }

    private static void addRegistryError(org.w3c.dom.Element RegistryErrorList, Document response, String errorCode, String codeContext, String txtContext, String severity, String location) {
        // Creates one RegistryError in the rs namespace and appends it at the end of the list. The
        // stack trace goes into the text content, and the other values go into attributes.
        org.w3c.dom.Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");

        // With no errorCode, the first comma-separated token becomes the code and the rest is
        // joined again with ", ". For example "E1,a,b" gives errorCode "E1" and context "a, b". A
        // text without commas, such as "E1", gives errorCode "E1" and an empty context.
        if (codeContext != null && errorCode == null) {
            String newContext = "";
            String[] ss = codeContext.split(",");
            for (int i = 0; i < ss.length; i++) {
                if (i == 0) {
                    errorCode = ss[i];
                } else if (i + 1 == ss.length) {
                    newContext = newContext + ss[i];
                } else {
                    newContext = newContext + ss[i] + ", ";
                }
            }
            codeContext = newContext;
        }

        //  <rs:RegistryError codeContext="Query for existing association failed." errorCode="XDSRegistryError" location="FILLED-OUT-LOCATION-HERE" severity="urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error"/>
        RegistryError.setAttribute("codeContext", codeContext);
        RegistryError.setTextContent(txtContext);
        RegistryError.setAttribute("errorCode", errorCode);
        RegistryError.setAttribute("severity", severity);
        RegistryError.setAttribute("location", location);

        RegistryErrorList.appendChild(RegistryError);
    }



    public static void addPartialError(SOAPMessage rspMsg, ProxyAction action, XdsPartialError partError, ArchiveLogMessage log) throws Exception {
        // Turns a response into PartialSuccess and adds one error. It changes rspMsg in place and
        // does not create a new message.
        log.addWarn("XdsUtil addPartialError -> " + partError);

        org.w3c.dom.Element elem = ProxyUtil.getRootElemFromSoapRsp(rspMsg, action,true);
        // Actions whose request action name does not contain "query" have the status on a
        // RegistryResponse element under the root. The first one found is used, and one is created
        // and appended when none exists. Query responses keep the status on the root element
        // itself.
        if (action.getRqAction().toLowerCase().indexOf("query") == -1) { // no query -> get child 'RegistryResponse'

            NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
            if (nl != null && nl.getLength() > 0) {
                elem = (org.w3c.dom.Element) nl.item(0);
            } else {
                org.w3c.dom.Element reqRsp = elem.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
                elem.appendChild(reqRsp);
                elem = reqRsp;
            }
        }

        elem.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");

        // An existing RegistryErrorList is reused, so repeated calls add errors to the same list.
        // A new list is placed before the first RegistryObjectList, or appended at the end when
        // there is none, so errors come before objects.
        NodeList errors = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
        org.w3c.dom.Element registryErrorList = null;
        if (errors == null || errors.getLength() == 0) {
            registryErrorList = elem.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
            NodeList objLists = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
            elem.insertBefore(registryErrorList, objLists.getLength() > 0 ? objLists.item(0) : null);
        } else {
            registryErrorList = (org.w3c.dom.Element) errors.item(0);
        }

        // ADD ERROR !
        org.w3c.dom.Element error = elem.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");
        // The error is appended first and its attributes are filled afterwards. All values come
        // from the XdsPartialError.
        registryErrorList.appendChild(error);
        error.setAttribute("codeContext", partError.getMsg());
        error.setTextContent(partError.getTextContent());
        error.setAttribute("errorCode", partError.getErrorCode());
        error.setAttribute("severity", partError.getSeverity());
        error.setAttribute("location", partError.getLocation());
    }






    private static String getStacktrace(Throwable e) {
        // Captures the full stack trace into a string. PrintStream uses the platform default
        // charset, and new String decodes with that same charset.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(buffer));
        return new String(buffer.toByteArray());
    }



    public static org.w3c.dom.NodeList getDocumentRetrieveRequest(SOAPMessage query_request, ArchiveLogMessage log, boolean ignoreIfNotFound) throws Exception {
        // The search covers the whole owner document of the body, including the header. With
        // ignoreIfNotFound false an empty result throws, and otherwise null is returned rather
        // than an empty list.
        org.w3c.dom.NodeList rq = query_request.getSOAPBody().getOwnerDocument().getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentRequest");
        int len = rq.getLength();
        if (!ignoreIfNotFound && len == 0) {
            throw new Exception("XdsRetrieveRqParser, The body of the SoapMessage contains no DocumentRequest!");
        }
        if (len == 0) {
            log.addInfo("XdsRetrieveRqParser, The body of the SoapMessage contains no DocumentRequest !");
            return null;
        }
        return rq;
    }

    public static String[] getUniqueIdsFromRetrieveRq(SOAPMessage query_request, ArchiveLogMessage log, boolean ignoreIfNotFound) throws Exception {
        // Returns null when there is no DocumentRequest, and an empty array when requests exist
        // but none has a non-blank DocumentUniqueId and ignoreIfNotFound is true. Requests without
        // an ID are skipped, so the array can be shorter than the request count.
        org.w3c.dom.NodeList rq = XdsUtil.getDocumentRetrieveRequest(query_request, log, ignoreIfNotFound);
        if (rq == null) {
            return null;
        }
        int len = rq.getLength();
        ArrayList<String> list = new ArrayList();
        for (int i = 0; i < len; i++) {
            org.w3c.dom.Element elem = (org.w3c.dom.Element) rq.item(i);
            String id = XdsUtil.getUniqueId(elem, log);
            if (id != null) {
                list.add(id);
                log.addFine("XdsRetrieveRqParser.getUniqueIdsFromRetrieveRq :" + id);
            }
        }
        if (list.size() == 0) {
            if (!ignoreIfNotFound) {
                throw new Exception("XdsRetrieveRqParser, NO 'urn:ihe:iti:xds-b:2007:DocumentUniqueId' found in DocumentRequest");
            } else {
                log.warn("XdsRetrieveRqParser, NO 'urn:ihe:iti:xds-b:2007:DocumentUniqueId' found in DocumentRequest");
            }
        }
        return list.toArray(new String[list.size()]);
    }



    private static String getIdentifierFromMessage(Element elem, ArchiveLogMessage log) throws Exception {
        String idFromSubmit = getPatientIDFromSubmitRqOrQueryRsp(elem, log);
        if (idFromSubmit != null) {
            if (idFromSubmit.indexOf("&") == -1) {
                throw new Exception("XdsUtil getIdentifierFromMessage: missing DomainID delim '&' in PatID");
            }
            String dom = idFromSubmit.split("&")[1];
            log.addInfo("getIdentifierFromMessage, PIDFromSubmit != null " + idFromSubmit + ", return domain:" + dom);
            return dom;
        }
        // This call uses the throwing overload. A message with Slots but no usable patient ID
        // therefore throws here, and HomeCommunityId and RepositoryUniqueId are only reached when
        // the message has no Slot at all.
        String idFromQ = XdsUtil.getPatientIDFromQueryRequest(elem, log);
        if (idFromQ != null) {
            if (idFromQ.indexOf("&") == -1) {
                throw new Exception("XdsUtil getIdentifierFromMessage: missing DomainID delim '&' in PatID");
            }
            String dom = idFromQ.split("&")[1];
            log.addInfo("getIdentifierFromMessage, PIDFromQ != null " + idFromQ + ", return domain:" + dom);
            return dom;
        }
        String HCID = XdsUtil.getHCID(elem, log);
        if (HCID != null) {
            log.addInfo("getIdentifierFromMessage, HCID != null, return HCID:" + HCID);
            return HCID;
        }
        String repID = XdsUtil.getRepID(elem, log);
        if (repID != null) {
            log.addInfo("getIdentifierFromMessage, RepID != null, return RepID:" + repID);
            return repID;
        }
        log.addInfo("getIdentifierFromMessage, NO ident found return NULL");
        return null;
    }


    public static String getIdentFromRqMessage(ProxyTransaction trans, boolean useRqMsg) throws Exception {
        // try to read from transaction cache
        String key = "identFromMsg" + useRqMsg + "" + (useRqMsg ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
        TransactionCacheElement<String> cacheEntry = (TransactionCacheElement<String>) TransactionCache.getCacheElem(trans, "XdsIdent", key);
        if (cacheEntry != null) {
            return cacheEntry.getElem();
        }

        // get from msg
        Element elem = null;
        if (useRqMsg) {
            // The request root is read when useRqMsg is true, and the response root otherwise. The
            // response must already be set on the transaction.
            elem = ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true);
        } else {
            elem = ProxyUtil.getRootElemFromSoapRsp(trans.getRspMessage(), trans.getAction(), true);
        }

        String ident = getIdentifierFromMessage(elem, trans.log());

        // add to cache
        if (ident != null) {
            TransactionCache.addCacheElem(trans, "XdsIdent", key, new TransactionCacheElement(ident));
        }
        return ident;
    }


    public static byte[] getSubmitAttachForUUID(SOAPMessage soap, String UUID, ArchiveLogMessage log) throws Exception {
        // Returns the bytes of the xds:Document whose id equals UUID. Inline Base64 content is
        // decoded, and an XOP Include is resolved against the message attachments. It returns null
        // when the body has no Document or none has that id, and throws when the matching Document
        // points to an attachment that is not present.
        log.addFine("XdsUtil getSubmitAttachForUUID :" + UUID);
        if (soap == null) {
            throw new Exception("XdsUtil.getSubmitAttachForUUID SoapBody elem == NULL");
        }
        Element body = soap.getSOAPBody();

        NodeList nl = body.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "Document");
        if (nl == null || nl.getLength() == 0) {
            log.addFine("XdsUtil.getSubmitAttachForUUID NodeList == NULL for NS 'urn:ihe:iti:xds-b:2007' and localName 'Document' NO attach DATA in submission, return null ");
            return null;
        }
        int len = nl.getLength();
        log.addFine("XdsUtil.getSubmitAttachForUUID 'Document' NodeList len :" + len);
        for (int i = 0; i < len; i++) {
            Element elemDoc = (Element) nl.item(i);
            // <xds:Document id="Document01">
            String UUIDDoc = elemDoc.getAttribute("id");
            if (!UUID.equals(UUIDDoc)) {
                log.addFine("XdsUtil.getSubmitAttachForUUID UUID from Document Elem '" + UUIDDoc + "' NOT equals UUID '" + UUID + "', continue searching ...");
                continue;
            }
            log.addFine("XdsUtil.getSubmitAttachForUUID UUID from Document Elem '" + UUIDDoc + "' matches UUID '" + UUID + "', read Attach with includeHref");
            //    <xop:Include xmlns:xop="http://www.w3.org/2004/08/xop/include" href="cid:document-8"/>
            NodeList nlInculde = elemDoc.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
            if (nlInculde == null || nlInculde.getLength() == 0) {
                log.addFine("XdsUtil.getSubmitAttachForUUID 'nlInculde == NULL OR nlInculde.getLength() == 0' for NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include' -> decode Base64 from Document");
                String doc = elemDoc.getFirstChild().getNodeValue(); // Document = Base64
                // The MIME decoder is used because it ignores line breaks and other characters
                // outside the Base64 alphabet that often appear in wrapped inline content.
                return Base64.getMimeDecoder().decode(doc);
            }
            int lenNInclude = nlInculde.getLength();
            if (lenNInclude > 1) {
                // A matching Document may hold at most one XOP Include. More than one throws
                // instead of choosing one.
                throw new Exception("XdsUtil.getSubmitAttachForUUID NodeList.LEN > 1 for NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include'");
            }
            Element elemInclude = (Element) nlInculde.item(0);
            String hrefID = elemInclude.getAttribute("href");

            if (hrefID.startsWith("cid:")) {
                hrefID = hrefID.substring("cid:".length());
            }

            // The href is percent-decoded after the "cid:" prefix is removed, and URLDecoder also
            // turns '+' into a space. For example "cid:doc%401" becomes "doc@1", which is then
            // compared with the Content-ID "<doc@1>".
            hrefID = URLDecoder.decode(hrefID);

            log.addFine("XdsUtil.getSubmitAttachForUUID found hrefIDPlain :" + elemInclude.getAttribute("href") + ", hrefIDUsed :" + hrefID);

            Iterator<AttachmentPart> itAttach = soap.getAttachments();
            while (itAttach.hasNext()) {
                AttachmentPart usedAttachPart = itAttach.next();
                if (log.shouldLogFinest()) log.addFinest("XdsUtil found attachment, contType :" + usedAttachPart.getContentType() + ", contID :" + usedAttachPart.getContentId() + ", size :" + (usedAttachPart.getSize() / 1024) + ".kb" + ", search for hrefID :" + hrefID);
                // Content-IDs are compared with angle brackets added, so the attachment header
                // must be written exactly as "<id>" for a match.
                if (usedAttachPart.getContentId().equals("<" + hrefID + ">")) {
                    log.addFine("XdsUtil.getSubmitAttachForUUID found matching hrefID :" + usedAttachPart.getContentId() + ", return AttachmentPart....");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    FileSystemUtil.copyInOut(usedAttachPart.getDataHandler().getInputStream(), out);
                    return out.toByteArray();
                }
            }
            throw new Exception("XdsUtil.getSubmitAttachForUUID NO Attach FOUND for UUID :" + UUID + ", NOT as AttachmentPart and also NOT as Base64 in DocumentElem");
        }
        log.addFine("XdsUtil.getSubmitAttachForUUID NodeList found for NS 'urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' and localName 'Document' but UUID '" + UUID + "' not found, return null");
        return null;
    }


    public static Document getCdaAttachIfExisting(SOAPMessage soap) throws Exception {
        // Reads every attachment fully into memory until one contains the text
        // "<ClinicalDocument". That attachment is then parsed from its bytes. No match, or no
        // attachment, returns null.
        Iterator<AttachmentPart> itAttach = soap.getAttachments();
        Document cda = null;

        int attachCnt = soap.countAttachments();
        // The loop is bounded by countAttachments, and the iterator is advanced once per pass, so
        // both must describe the same attachment set.
        for (int i = 0; i < attachCnt; i++) {
            AttachmentPart usedAttachPart = itAttach.next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileSystemUtil.copyInOut(usedAttachPart.getDataHandler().getInputStream(), out);
            byte[] b = out.toByteArray();
            String s = new String(b);
            if (s.indexOf("<ClinicalDocument") != -1) {
                return new XmlReader().read(b);
            }

        }
        return cda;
    }


    public static MAttachment getRootCda(SOAPMessage soap, ProxyTransaction trans, ArchiveLogMessage log) throws Exception {
        // Chooses the CDA attachment by count. With one attachment it is parsed directly. With
        // two, the one whose Content-ID equals the single root document's id is used. Any other
        // count throws. The timer is stopped in finally, so it also stops when an exception is
        // thrown.
        TransactionTimer tm = log.addOrCreateTransactionTimer("getInputCdaFromAttachment");
        try {

            Document inputCda = null;
            Iterator<AttachmentPart> itAttach = soap.getAttachments();

            int attachCnt = soap.countAttachments();
            if (attachCnt == 1) {
                AttachmentPart usedAttachPart = itAttach.next();
                if (log.shouldLogFine())
                    log.addFine("XdsUtil getRootCda found attachment, contType :" + usedAttachPart.getContentType() + ", contID :" + usedAttachPart.getContentId() + ", size :" + (usedAttachPart.getSize() / 1024) + ".kb");
                inputCda = new XmlReader().read(usedAttachPart.getDataHandler().getInputStream());
                return new MAttachment(inputCda, usedAttachPart);
            } else if (attachCnt == 2) { // use the attachment whose contentId is the id of the root document
                // The parser comes from the transaction cache and must be pre-parsed before
                // getRootDocs. Both zero and several root documents throw, because either would
                // make the attachment choice ambiguous.
                XdsQRspSubRqParser submitParser = TransactionCache.getXdsMParserQRspSubRq(soap.getSOAPBody(), trans);
                submitParser.preParseQueryOrRegister(log);
                XdsDocs docs = submitParser.getRootDocs(log);
                if (docs.size() == 0) {
                    throw new Exception("XdsUtil getRootCda NO Xds ROOT doc found, transaction \n" + trans);
                }
                if (docs.size() != 1) {
                    throw new Exception("XdsUtil getRootCda more than one Xds ROOT doc found, transaction \n" + trans);
                }
                String uuid = docs.get(0).getId().value();

                while (itAttach.hasNext()) {
                    AttachmentPart usedAttachPart = itAttach.next();
                    if (log.shouldLogFine())
                        log.addFine("XdsUtil found attachment, contType :" + usedAttachPart.getContentType() + ", contID :" + usedAttachPart.getContentId() + ", size :" + (usedAttachPart.getSize() / 1024) + ".kb");
                    // The root document id, for example "Document01", must match the Content-ID
                    // "<Document01>" exactly. Percent-decoding is not applied here.
                    if (usedAttachPart.getContentId().equals("<" + uuid + ">")) {
                        inputCda = new XmlReader().read(usedAttachPart.getDataHandler().getInputStream());
                        return new MAttachment(inputCda, usedAttachPart);
                    }
                }
                throw new Exception("XdsUtil getRootCda NO attachment found with ContentId '" + uuid + "', transaction \n" + trans);
            } else {
                throw new Exception("XdsUtil getRootCda unsupported count of attachments '" + attachCnt + "'  , transaction \n" + trans);
            }
        } finally {
            tm.stopTimer();
        }
    }


    public static Object getAttributeCacheForUIDs(String[] uids, String usedXdsAttributeCacheHandler, boolean allowQUeryWithUIDs, ProxyTransaction trans) throws Exception {
        // Resolves cached metadata for the unique IDs in three steps: the transaction cache, the
        // proxy DB cache and a registry query passed through a configured handler. It returns the
        // raw query SOAPMessage when no handler name is given, and a list of ProxyCachDto
        // otherwise. uids must hold at least one element, because uids[0] is read.
        ArchiveLogMessage log = trans.log();
        String idOrList = ProxyUtil.stringArrToString(uids);
        log.addInfo("XdsUtil - found UniqueIds '" + (idOrList) + "' for :" + trans.getAction().getRqAction());
        ArrayList<ProxyCachDto> listCache = new ArrayList();

        // try to read from transaction cache
        TransactionCacheElement<ProxyCachDto> cacheElem = (TransactionCacheElement<ProxyCachDto>) TransactionCache.getCacheElem(trans, "RetrieveCachMetadata", uids[0]);
        if (cacheElem != null) {
            listCache.add(cacheElem.getElem());
        }
        // try to read from proxy DB cache (search value 2 = 'idOrList')
        if (listCache.size() != uids.length) {
            listCache = ProxyCacheDbManag.instance().getPorxyCacheDtos(3, idOrList, ProxyXdsCacheResourceDto.getDtoCrea(), log);
        }
        if (listCache.size() != uids.length) {
            log.addInfo("XdsUtil - found NOT all UniqueIds from RQ in ProxyDBCache ! try to query from XDSReg :,\n       IDList :" + idOrList + "\n       ProxyDBCacheList :" + listCache + "\n");
            if (allowQUeryWithUIDs) { // query the registry for the UIDs
                SOAPMessage soap = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(idOrList, trans, null);
                // A separate transaction for the stored query action is built, so the cache
                // handler sees the query response as that transaction's response.
                ProxyTransaction XdsQTrans = new ProxyTransaction(log, trans.getService().getProxyServiceType(), trans.getReadableAction(), trans.getRqMessage(), trans.getHttpRequest(), "urn:ihe:iti:2007:RegistryStoredQuery", trans.getSndMsgID());
                if (usedXdsAttributeCacheHandler == null) { // no cache handler defined, return the query response
                    return soap;
                }

                HandlerInjection chacheHandler = ProxyDevice.instance(log).getHandlernjections().getHandlerInjection(usedXdsAttributeCacheHandler);
                if (chacheHandler == null) {
                    throw new Exception("XdsUtil - usedXdsAttributeCacheHandler NOT found :" + usedXdsAttributeCacheHandler);
                }
                log.addInfo("XdsUtil - found xdsAttributeCacheHandler :" + chacheHandler.getHandler().toString() + ", call handleRsp .....");
                XdsQTrans.setRspMessage(soap);
                listCache = ((XdsAttributeCacheHandler) chacheHandler.getHandler()).handle(XdsQTrans, soap);
                if(log.shouldLog(Level.FINE)) log.addFine("XdsUtil - ProxyDBCacheList for UniqueIds :" + listCache);
            }
            // Only fewer results than UIDs fail. Without a registry query, a DB result that is
            // still short throws here.
            if (listCache.size() < uids.length) {
                throw new Exception("XdsUtil, found NOT all UniqueIds from retrieveRQ in ProxyDBCache or StoredQueryRsp !,\n       IDList :" + idOrList + "\n       ProxyDBCache/StoredQueryRsp-List :" + listCache + "");
            }
        }
        // Only a single-entry result is cached, keyed by its index value 2. A later single-UID
        // call whose uids[0] equals that value is then answered from the transaction cache.
        if (listCache.size() == 1) {
            TransactionCache.addCacheElem(trans, "RetrieveCachMetadata", listCache.get(0).getIndexValue2(), new TransactionCacheElement(listCache.get(0)));
        }
        return listCache;
    }

    public static boolean isSuccessRegistryRsp(Element rootBodyActionElem, ArchiveLogMessage log) throws Exception {
        // Accepts the RegistryResponse or AdhocQueryResponse root itself, or any other root that
        // contains exactly one RegistryResponse. The name test uses getNodeName, so any prefix
        // matches. No RegistryResponse gives false, and more than one throws.
        if (rootBodyActionElem == null) {
            return false;
        }
        if (rootBodyActionElem.getNodeName().indexOf("RegistryResponse") == -1 && rootBodyActionElem.getNodeName().indexOf("AdhocQueryResponse") == -1) { // jump to RegistryResponse
            NodeList nl = rootBodyActionElem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
            if (nl == null || nl.getLength() == 0) {
                return false;
            }
            if (nl.getLength() > 1) {
                throw new Exception("Found multiple RegistryResponse Elements");
            }
            rootBodyActionElem = (Element) nl.item(0);
        }
        // Only the two Success forms count. An absent attribute reads as the empty string in DOM
        // and fails the comparison, and PartialSuccess also returns false.
        String status = rootBodyActionElem.getAttribute("status");
        if (status == null) {
            log.info("isSuccessRegistryRsp == false - status 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse@status' is NULL");
            return false;
        }
        if (!status.equals("Success") && !status.equals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success")) {
            log.info("isSuccessRegistryRsp == false - status 'urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0/RegistryResponse@status' does not equal 'Success' OR 'urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'");
            return false;
        }
        return true;
    }



    /**
     * Return the language code derived from the 'languageCode' info of the CDA.
     *
     * @return strLanguageCode Language code extracted from clinical document.
     */
    public static String getLanguageCodeFromClinicalDocument(ArchiveLogMessage log, org.w3c.dom.Element elemClinicalDocument) throws Exception
    {
        // Reads the code attribute of the HL7 v3 languageCode element, and Translation derives the
        // language from that locale.
        String strLocale = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemClinicalDocument, "languageCode", "urn:hl7-org:v3", "code");
        String strLanguageCode = Translation.getLanguageFromLocale(strLocale);

        log.addFinest("getLanguageCodeFromClinicalDocument: "
                + "Locale=" + strLocale + ", "
                + "LanguageCode=" + strLanguageCode);
        return strLanguageCode;
    }

    /**
     * Extract all related documents of clinical document.
     *
     * @param elemClinicalDocument Clinical document.
     *
     * @return list of RelatedDocument objects.
     *
     * @throws java.lang.Exception Gets thrown if a fatal error occurs.
     */
    public static ArrayList<RelatedDocument> extractRelatedDocuments(ArchiveLogMessage log, org.w3c.dom.Element elemClinicalDocument)
            throws Exception
    {
        ArrayList<RelatedDocument> objRelatedDocumentList = new ArrayList<RelatedDocument>();
        ArrayList<org.w3c.dom.Element> objRelatedDocumentNodeList = new ArrayList<org.w3c.dom.Element>();
        // Collects every HL7 v3 relatedDocument in the document. Each gives one RelatedDocument
        // with its typeCode and the ids found under its parentDocument.
        XmlInspector.getSpecificElementsByName(objRelatedDocumentNodeList, elemClinicalDocument, "relatedDocument", "urn:hl7-org:v3", false);

        for (org.w3c.dom.Element elemRelatedDocument : objRelatedDocumentNodeList)
        {
            String strTypeCode = XmlInspector.getAttributeValue(elemRelatedDocument, "typeCode");
            ArrayList<org.w3c.dom.Element> objElemIdList = new ArrayList<org.w3c.dom.Element>();
            // A relatedDocument without parentDocument ids is still added, with an empty id list.
            // getDocumentRelation skips such entries later.
            XmlInspector.getSpecificElementsByNameAndParent(objElemIdList, elemRelatedDocument, "parentDocument", "id", "urn:hl7-org:v3", false);

            List<Identifier> objIdList = new ArrayList<Identifier>();
            for (Node objIdNode : objElemIdList)
            {
                objIdList.add(CdaUtilities.createIdentifer((org.w3c.dom.Element) objIdNode));
            }
            RelatedDocument objRelatedDocument = new RelatedDocument(objIdList, strTypeCode);
            objRelatedDocumentList.add(objRelatedDocument);

            log.addFinest("extractRelatedDocuments: RelatedDocument=" + objRelatedDocument);
        }

        return objRelatedDocumentList;
    }

    /**
     * Returns the first related document that has a document id and a type code.
     *
     * @return related document of the parent, or null if there is none.
     */
    public static RelatedDocument getDocumentRelation(ArchiveLogMessage log, ArrayList<RelatedDocument> objRelatedDocumentList)
            throws Exception
    {
        // strUUID is only used for the log line. The method returns the whole RelatedDocument, and
        // its first id's root is the parent UUID.
        String strUUID = "";

        if ((objRelatedDocumentList == null) ||
                (objRelatedDocumentList.isEmpty()))
        {
            log.addFinest("getDocumentRelation: No parent relation in clinical document.");
        }
        else
        {
            log.info
                    ("getDocumentRelation: Parent information: "
                            + "RelatedDocumentList=" + ((objRelatedDocumentList == null) || (objRelatedDocumentList.isEmpty()) ? "{null}" : objRelatedDocumentList));

            if ((objRelatedDocumentList != null) && (!objRelatedDocumentList.isEmpty()))
            {
                for (RelatedDocument objRelatedDocument : objRelatedDocumentList)
                {
                    // The first entry with at least one id and a non-empty typeCode wins. Entries
                    // that fail this test are skipped, and null is returned when none passes.
                    if (((objRelatedDocument.getDocumentIdList() != null) && (!objRelatedDocument.getDocumentIdList().isEmpty()))
                            && (objRelatedDocument.getTypeCode() != null) && !objRelatedDocument.getTypeCode().equals(""))
                    {
                        Identifier objId = objRelatedDocument.getDocumentIdList().get(0);
                        strUUID = objId.getRoot();
                        log.addFine("getDocumentRelation: UUID=" + strUUID + ", Relation=" + objRelatedDocument.getTypeCode());
                        return objRelatedDocument;
                    }
                }
            }
        }

        return null;
    }

    public static String getPatientId(PixPatientDto objPatient) throws Exception {
        // Returns the XDS form of the first pix whose ExtObj list contains XDS_ID. ExtObj must be
        // the PidType ArrayList that extractIDsFromRecordTarget sets when completeDomain is true.
        // A null patient or no matching pix throws.
        if (objPatient != null && objPatient.getPix() != null) {
            for (PixDto pix : objPatient.getPix()) {
                if (((ArrayList) pix.getExtObj()).contains(CodeMapper.PidType.XDS_ID)) {
                    return Hl7PatId.createHl7PatIdFromPix(pix).createXdsPatId();
                }
            }
        }
        throw new Exception("No Pix available for xds patientId.");
    }

    /**
     * Returns the XDS patient id of the pix of objPatient whose ExtObj contains PidType.PRIM_ID.
     * @return: XDS patient id
     * @throws Exception if no such pix exists
     */
    public static String getSourceRecordTargetId(PixPatientDto objPatient) throws Exception {
        if (objPatient != null && objPatient.getPix() != null) {
            for (PixDto pix : objPatient.getPix()) {
                // Same selection as getPatientId, but by PRIM_ID, with the same requirement on
                // ExtObj.
                if (((ArrayList) pix.getExtObj()).contains(CodeMapper.PidType.PRIM_ID)) {
                    return Hl7PatId.createHl7PatIdFromPix(pix).createXdsPatId();
                }
            }
        }
        throw new Exception("No Pix available for sourceRecordTargetId.");
    }

    public static PixPatientDto extractRecordTargetFromCda(Element cda, boolean completeDomain, ArchiveLogMessage log) throws Exception {
        // Passes the CDA's first HL7 v3 recordTarget to extractRecordTarget. The true flag is
        // passed to getElemFromElem for this lookup.
        org.w3c.dom.Element recordTarget = ProxyUtil.getElemFromElem(cda, "urn:hl7-org:v3", "recordTarget", true);
        return extractRecordTarget(recordTarget, completeDomain, log);
    }

    public static PixPatientDto extractRecordTarget(Element elem, boolean completeDomain, ArchiveLogMessage log) throws Exception {
        // Identifiers are required and checked first, and at least one must be found or the call
        // throws. Address and demographics are optional and only logged as warnings when absent.
        log.info("XdsUtil.extractRecordTarget - completeDomain is :" + completeDomain);
        if (log.shouldLogFine())
            log.fine("XdsUtil.extractRecordTarget - CDA recordTarget :" + ProxyUtil.elemToString(elem));

        PixPatientDto patDto = new PixPatientDto();
        extractIDsFromRecordTarget(elem, patDto, completeDomain, log);
        if (patDto.getPix() == null || patDto.getPix().size() == 0) {
            throw new Exception("XdsUtil.extractRecordTarget - NO patientID found (recordTarget/patientRole/id) :" + ProxyUtil.elemToString(elem));
        }

        log.info("XdsUtil.extractRecordTarget - start to handle demographics");

        extractAddressFromRecordTarget(elem, patDto, log);  // street, zip etc.
        extractDmgFromRecordTarget(elem, patDto, log);       // given name, family name etc.
        return patDto;
    }

    public static void extractIDsFromRecordTarget(Element recordTarget, PixPatientDto patDto, boolean completeDomain, ArchiveLogMessage log) throws Exception {
        // getElementsByTagNameNS searches all descendants, so every HL7 v3 id inside the
        // recordTarget is taken, not only patientRole/id. Each needs a non-blank extension
        // (patient ID) and root (domain), otherwise the whole extraction throws.
        NodeList nl = recordTarget.getElementsByTagNameNS("urn:hl7-org:v3", "id");
        log.info("XdsUtil.extractRecordTarget - start to handle identifiers - count :" + nl.getLength());
        for (int i = 0; i < nl.getLength(); i++) {
            PixDto id = new PixDto();
            IdentityDomainDto domain = new IdentityDomainDto();
            id.setIdentityDom(domain);

            org.w3c.dom.Element idElem = (org.w3c.dom.Element) nl.item(i);
            id.setPatientID(idElem.getAttribute("extension"));
            if (id.getPatientID() == null || id.getPatientID().trim().length() == 0) {
                throw new Exception("XdsUtil.extractRecordTarget - PatientID is NULL in recordTarget(extension) :" + ProxyUtil.elemToString(idElem) + "\n" + ProxyUtil.elemToString(recordTarget));
            }
            domain.setAuthUniversalID(idElem.getAttribute("root"));
            if (domain.getAuthUniversalID() == null || domain.getAuthUniversalID().trim().length() == 0) {
                throw new Exception("XdsUtil.extractRecordTarget - DomainID is NULL in recordTarget(root) :" + ProxyUtil.elemToString(idElem) + "\n" + ProxyUtil.elemToString(recordTarget));
            }
            // With completeDomain, the code mapper provides the domain type and the patient ID
            // type. A domain that is not in the mapper keeps going with only a warning.
            if (completeDomain) {
                // check id in codemapper, set type and info
                CodeItem domainInfo = GlobalCodeMapper.getCodeMapper().getIDDomainInfoItem(domain.getAuthUniversalID());
                if (domainInfo == null) {
                    log.warn("XdsUtil.extractRecordTarget - NO IDDomainInfo found in codeMapper for domain :" + domain.getAuthUniversalID() + ", unable to completeDomain");
                } else {
                    domain.setAuthUniversalIDType(domainInfo.getClassCode());
                    id.setPatientIDType(domainInfo.getClassification());
                }
            }

            // The PidType list stored in ExtObj is what getPatientId and getSourceRecordTargetId
            // search later. Without completeDomain, ExtObj is never set here.
            if (completeDomain) {
                ArrayList<CodeMapper.PidType> pidTypes = GlobalCodeMapper.getCodeMapper().getIdTypeOfDomain(domain.getAuthUniversalID());
                log.addFinest("XdsUtil.extractRecordTarget: pidTypes=" + pidTypes + ", for domain :" + domain.getAuthUniversalID());
                if (pidTypes != null) {
                    id.setExtObj(pidTypes);
                } else {
                    log.addWarn("XdsUtil.extractRecordTarget: pidTypes == null for this pid\n" + id.toString());
                }
            }

            // When the mapper gave no type, or completeDomain is false, the domain type falls back
            // to ISO. For example root 1.2.3 with no map entry gives type "ISO".
            if (domain.getAuthUniversalIDType() == null) {
                // default to ISO
                domain.setAuthUniversalIDType("ISO");
            }

            log.info("XdsUtil.extractRecordTarget - addID :" + id.getPatientID() + "/" + id.getPatientIDType() + "/" + domain.getAuthUniversalID() + "/" + domain.getAuthUniversalIDType());

            patDto.addPix(id);
        }
    }

    public static void extractDmgFromRecordTarget(Element recordTarget, PixPatientDto patDto, ArchiveLogMessage log) throws Exception {
        // now handle patientRole/patient data
        Element patient = ProxyUtil.getElemFromElem(recordTarget, "urn:hl7-org:v3", "patient", false);
        if (patient == null) {
            log.warn("XdsUtil.extractRecordTarget - NO Patient found in recordTarget of CDA (recordTarget/patientRole/patient)");
        } else {
            log.info("XdsUtil.extractRecordTarget - start to handle patient");
            Element name = ProxyUtil.getElemFromElem(patient, "urn:hl7-org:v3", "name", false);
            if (name == null) {
                log.warn("XdsUtil.extractRecordTarget - NO name found in recordTarget of CDA (recordTarget/patientRole/patient/name)");
            } else {
                log.info("XdsUtil.extractRecordTarget - start to handle name of patient");
                patDto.setNamePrefix(ProxyUtil.getElemTextContent(name, "urn:hl7-org:v3", "prefix"));
                patDto.setNameSuffix(ProxyUtil.getElemTextContent(name, "urn:hl7-org:v3", "suffix"));
                patDto.setGivenName(ProxyUtil.getElemTextContent(name, "urn:hl7-org:v3", "given"));
                patDto.setFamilyName(ProxyUtil.getElemTextContent(name, "urn:hl7-org:v3", "family"));
                patDto.setMiddleName(ProxyUtil.getElemTextContent(name, "urn:hl7-org:v3", "middle"));
            }
            Element gender = ProxyUtil.getElemFromElem(patient, "urn:hl7-org:v3", "administrativeGenderCode", false);
            if (gender != null) patDto.setSex(gender.getAttribute("code"));

            Element birthTime = ProxyUtil.getElemFromElem(patient, "urn:hl7-org:v3", "birthTime", false);  // "value" String maybe in format "1955"+"03" for date!
            // DOM returns "" for an absent attribute, so the trim length check also skips a
            // missing value. The HL7 date string is converted by DateConverter.
            if (birthTime != null && birthTime.getAttribute("value").trim().length() > 0) {
                patDto.setBirthdate(DateConverter.hl7Date2Date(birthTime.getAttribute("value")));
            }
            // Only the first telecom of the patient is read, and its value is stored as the home
            // phone as is.
            Element telecom = ProxyUtil.getElemFromElem(patient, "urn:hl7-org:v3", "telecom", false);
            if (telecom != null && telecom.getAttribute("value").trim().length() > 0) {
                patDto.setHomePhone(telecom.getAttribute("value"));
            }
        }
    }

    public static void extractAddressFromRecordTarget(Element recordTarget, PixPatientDto patDto, ArchiveLogMessage log) throws Exception {
        // Uses the first HL7 v3 addr under the recordTarget. Each part is read by
        // ProxyUtil.getElemTextContent.
        Element adr = ProxyUtil.getElemFromElem(recordTarget, "urn:hl7-org:v3", "addr", false);    // streetAddressLine, city, state, postalCode, country, streetAddressLine
        if (adr == null) {
            log.warn("XdsUtil.extractRecordTarget - NO Address found in recordTarget of CDA (recordTarget/patientRole/addr)");
        } else {
            log.info("XdsUtil.extractRecordTarget - start to handle address");
            patDto.setStreetAddress(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "streetAddressLine"));
            patDto.setCity(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "city"));
            patDto.setState(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "state"));
            patDto.setZip(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "postalCode"));
            patDto.setCountry(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "country"));
            patDto.setState(ProxyUtil.getElemTextContent(adr, "urn:hl7-org:v3", "state"));
        }
    }


    public static Element createAssoc(Element registryObjectList, boolean add, String association_type, String source, String target) {
        // <rim:Association associationType="..." sourceObject="..." targetObject="..." id="as:...">
        Element elem = registryObjectList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
        elem.setAttribute("associationType", association_type);
        elem.setAttribute("sourceObject", source);
        elem.setAttribute("targetObject", target);
        elem.setAttribute("id", "as:" + OIDFactory.getInstance().newOID());
        if (add) {
            registryObjectList.appendChild(elem);
        }
        return elem;
    }


    public static Element createClassification(Element extObj, String classificationScheme, String UUID, String value, String display, String scheme, boolean add) throws Exception {
        // Wraps the single scheme in a one-element list for the list overload.
        ArrayList<String> schemes = new ArrayList();
        schemes.add(scheme);
        return createClassification(extObj, classificationScheme, UUID, value, display, schemes, add);
    }

    public static Element createClassification(Element extObj, String classificationScheme, String UUID, String value, String display, List<String> schemes, boolean add) throws Exception {
        //TODO insert after 'ExtrinsicObject' 'Name#Description#Slot#Classification#ExternalIdentifier# !!! see Schema

        Element Classification = createRimNamespaceElement(extObj, "Classification");
        Classification.setAttribute("classificationScheme", classificationScheme); // the ID of a classificationScheme
        Classification.setAttribute("classifiedObject", UUID);
        if (value != null) {
            Classification.setAttribute("nodeRepresentation", value);
        }
        Classification.setAttribute("id", OIDFactory.getInstance().newOID());
        Classification.appendChild(getMultiSlot(extObj, "codingScheme", schemes));
        Classification.appendChild(createRimNamespaceElementLocString(extObj, "Name", display));

        if (add) {
            // insert before the first existing Classification
            NodeList nl = extObj.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
            if (nl.getLength() == 0) {
                throw new Exception("NO Classification reference found in extObj");
            }
            extObj.insertBefore(Classification, nl.item(0));
        }

        return Classification;
    }


    private static Element createRimNamespaceElementLocString(Element document, String qualifiedName, String value) {
        // Creates a rim element holding a single LocalizedString whose value attribute holds the
        // text, as used for Name.
        Element elem = createRimNamespaceElement(document, qualifiedName);

        Element locString = createRimNamespaceElement(document, "LocalizedString");
        locString.setAttribute("value", value);

        elem.appendChild(locString);
        return elem;
    }

    private static Element getMultiSlot(Element document, String name, List<String> values) {
        // Creates a rim Slot with one ValueList that has one Value per entry in values, in list
        // order.
        Element Slot = createRimNamespaceElement(document, "Slot");
        Slot.setAttribute("name", name);
        Slot.appendChild(getMultiValueList(document, values));
        return Slot;
    }

    private static Element getMultiValueList(Element document, List<String> values) {
        Element ValueList = createRimNamespaceElement(document, "ValueList");
        for (String value : values) {
            ValueList.appendChild(getValue(document, value));
        }
        return ValueList;
    }

    private static Element getValue(Element document, String value) {
        // All helpers create nodes through extObj's owner document, so the nodes can be inserted
        // into that same document without importing them.
        Element Value = createRimNamespaceElement(document, "Value");
        Value.appendChild(document.getOwnerDocument().createTextNode(value));
        return Value;
    }

    private static Element createRimNamespaceElement(Element document, String qualifiedName) {
        return document.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", qualifiedName);
    }



    public static ArrayList<IntendedRecipientProx> getMailRecipient(XdsSubSet sbSet, boolean errorIfIntReciptNotFound) throws Exception {
        // DO NOT send mail to 'Internet', MUST be a valid email !!!
        ArrayList<IntendedRecipientProx> listIR = getIntendedRecipient(sbSet, errorIfIntReciptNotFound);
        for (int i = 0; i < listIR.size(); i++) {
            IntendedRecipientProx ir = listIR.get(i);
            if (ir.getMail() == null || ir.getMail().equalsIgnoreCase("Internet")) {
                listIR.remove(i);
                i--;
            }
        }
        return listIR;
    }

    // IntendedRecipient follows the pattern 'Org|Person|Address':
    //   Organization: receiver's organization(s)
    //   Person: receiver defined by person name
    //   Address: internet e-mail address
    public static ArrayList<IntendedRecipientProx> getIntendedRecipient(XdsSubSet sbSet, boolean errorIfIntReciptNotFound) throws Exception {
        ArrayList<IntendedRecipientProx> list = new ArrayList();
        // Each value gives one recipient, even when every part is empty. A missing list throws or
        // returns an empty list, depending on the flag.
        XdsValueStringList strList = XdsSubSet.T_IntendedRecipient.getXValue(sbSet);
        if (strList == null || strList.value() == null) {
            if (errorIfIntReciptNotFound) {
                throw new Exception("XdsUtil - getIntendedRecipient - XdsSubSet.T_IntendedRecipient is NULL\n" + sbSet);
            } else {
                return list; // empty list
            }
        }
        for (int i = 0; i < strList.value().size(); i++) {
            String value = strList.value().get(i);
            // split drops trailing empty parts. A value with one part is read as the address field
            // only, and its last caret token becomes the mail. For example "^^^m" gives mail "m".
            // With several parts, "Org|^A^B|^^^m" gives organization "Org", person "AB" (carets
            // and spaces removed) and mail "m".
            String[] args = value.split("\\|");
            IntendedRecipientProx ir = new IntendedRecipientProx();
            list.add(ir);
            if (args.length == 1) {
                String[] arg = args[0].split("\\^");
                ir.setMail(arg[arg.length - 1]); // last token is the mail address
            } else {
                if (args.length > 0 && args[0].length() > 0) ir.setOrg(new XONProx(args[0]));
                if (args.length > 1 && args[1].length() > 0) ir.setPerson(args[1].replaceAll("\\^", "").replaceAll(" ", ""));
                if (args.length > 2 && args[2].length() > 0) {
                    String[] arg = args[2].split("\\^");
                    ir.setMail(arg[arg.length - 1]); // last token is the mail address
                }
            }
        }
        return list;
    }



    public static String getPatientName(XdsDoc doc) throws Exception {
        // T_SourcePatientInfo values look like 'PID-5^Family^Given^...'
        XdsValueStringList stringList = XdsDoc.T_SourcePatientInfo.getXValue(doc);
        for (String val : stringList.value()) {
            if (val.startsWith("PID-5")) {
                return val.replaceAll("PID-5", "").replace("^", " ");
            }
        }

        return null;
    }


    /**
     * Collects the ids of all ObjectRef elements of a delete request.
     *
     * @param soapBody body of the delete request
     * @return list of the referenced UUIDs
     */
    public static List<String> getUUIDsFromDeleteRq(Element soapBody) {
        // The search covers all descendants of the body. An ObjectRef without an id attribute adds
        // an empty string, because DOM returns "" for an absent attribute.
        NodeList nl = soapBody.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ObjectRef");
        List<String> list = new ArrayList();
        if (nl != null) {
            int len = nl.getLength();
            for (int i = 0; i < len; i++) {
                list.add(((Element) nl.item(i)).getAttribute("id"));
            }
        }
        return list;
    }

    public static void setHCIDToQueryResponse(Element body, String hcID, ArchiveLogMessage log) throws Exception {
        // A new parser is built here instead of the transaction cache one, and the home attribute
        // is written directly into the XML of every document, submission set and folder it finds.
        // Existing home values are overwritten.
        XdsQRspSubRqParser parser = new XdsQRspSubRqParser(body);
        parser.preParseQueryOrRegister(log);

        XdsDocs docs = parser.getDocs();
        log.fine("set new HCID '" + hcID + "' to '" + docs.size() + "' XdsDocs");
        for (XdsDoc doc : docs) {
            doc.getXmlRef().setAttribute("home", hcID);
        }
        XdsSubSets subs = parser.getSubsets();
        log.fine("set new HCID '" + hcID + "' to '" + subs.size() + "' XdsSubSets");
        for (XdsSubSet sub : subs) {
            sub.getXmlRef().setAttribute("home", hcID);
        }
        XdsFolders folders = parser.getFodlers();
        log.fine("set new HCID '" + hcID + "' to '" + folders.size() + "' XdsFolders");
        for (XdsFolder folder : folders) {
            folder.getXmlRef().setAttribute("home", hcID);
        }
    }


    /**
     * Forward-queue thread group "data:XDSSendingOrg[,codeMap,prefix,field]" of a submission: the
     * complete organization id of the first author institution of the first submission set,
     * mapped as {@link #getMappedThreadGr}. Null when the request has no such institution.
     */
    public static String getSubmitOrgThreadGr(ProxyTransaction trans, String threadGroup) throws Exception {
        XONProx org = getSubmitOrg(trans);
        // Returns null when the request has no submission set or no author institution. Otherwise
        // the complete organization ID is mapped, using the item's code by default.
        return org == null ? null : getMappedThreadGr(org.getXDSCompleteOrgID(), threadGroup, "code", trans.log().stl());
    }

    /**
     * Thread group "data:XDSSendingOrgMapped,codeMap,prefix[,field]": as {@link #getSubmitOrgThreadGr},
     * but the mapped item's display (its value) is used unless field names "code".
     */
    public static String getSubmitOrgDisplayThreadGr(ProxyTransaction trans, String threadGroup) throws Exception {
        XONProx org = getSubmitOrg(trans);
        return org == null ? null : getMappedThreadGr(org.getXDSCompleteOrgID(), threadGroup, "display", trans.log().stl());
    }

    private static XONProx getSubmitOrg(ProxyTransaction trans) throws Exception {
        // Uses the transaction-cached parser of the request body, pre-parses it, and reads the
        // first AuthorInstitution value of the first submission set only.
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
        parser.preParseQueryOrRegister(trans.log());
        if (parser.getSubsets() == null || parser.getSubsets().size() == 0) return null;
        XdsValueStringList orgs = XdsSubSet.T_AuthorInstitution.getXValue(parser.getSubsets().get(0));
        return (orgs == null || orgs.value() == null || orgs.value().size() == 0) ? null : new XONProx(orgs.value().get(0));
    }

    /**
     * A thread group built from a message value and a spec "data:source[,codeMap[,prefix[,field]]]":
     * prefix + the value, or, when codeMap (a global code map) is given and has the value as key,
     * prefix + that item's display (field "display") or key (field "code"; default defaultField).
     * For example root 1.2.3 with "data:HL7V3SendingOrgRootMapped,FacilityGDAIMapping,OUTBOUND_,display"
     * and an item 1.2.3=KH_Nord gives "OUTBOUND_KH_Nord". Null when the value is null.
     */
    public static String getMappedThreadGr(String value, String threadGroup, String defaultField, STL stl) {
        if (value == null) return null;
        // The limit -1 keeps empty fields. For example "data:X,,P_" gives three parts: no code map
        // and prefix "P_", so value 1.2.3 becomes "P_1.2.3".
        String[] spec = threadGroup.split(",", -1);
        String prefix = spec.length > 2 ? spec[2].trim() : "";
        String field = spec.length > 3 && spec[3].trim().length() > 0 ? spec[3].trim() : defaultField;
        CodeMap map = spec.length > 1 && spec[1].trim().length() > 0 ? GlobalCodeMapper.getCodeMapper().getCodeMap(spec[1].trim()) : null;
        CodeItem item = map != null ? map.getCodeItem(value) : null;
        // A named map that has no item for the value only logs a warning through stl. The raw
        // value is then used with the prefix, so an unmapped value never makes the call fail.
        if (spec.length > 1 && spec[1].trim().length() > 0 && item == null) {
            stl.warn("XdsUtil getMappedThreadGr: '" + value + "' not found in code map '" + spec[1].trim() + "', using it unmapped");
        }
        // Any field other than "display" (ignoring case), including a misspelled one, selects the
        // item's code.
        String used = item == null ? value : "display".equalsIgnoreCase(field) ? item.getDisplay() : item.getCode();
        return prefix + used;
    }

}
