/*
 * Evaluates content filter rules against XML documents sent as SOAP attachments, registered under
 * the group "CDA". filter gets the SOAP message through getUsedSoap. filterAttach reads one named
 * property from every attachment, joins the results and matches the configured value as a regular
 * expression against them. Parsed attachment documents are cached per transaction, so several
 * rules on the same message parse each attachment only once.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class CdaContentFilter extends ProxyContentFilter  {

    public CdaContentFilter() throws Exception {
        addFilter("CDA", this);
    }

    protected ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value,
                                         String rqOrRspSoap,
                                         ProxyTransaction transaction,
                                         ProxyService service) throws Exception {
        if(transaction.log().shouldLogFine() == true) {
            transaction.log().addFine("SoapContentFilter filter gr :" + gr + ", key :" + key + ", value :" + value + ", isRq :" + transaction.isRq());
        }
        return filterAttach(getUsedSoap(filterItems, transaction, rqOrRspSoap), gr, key, value, transaction, service );
    }

    private ContentFilterResult filterAttach(SOAPMessage soap, String gr, String key, String value,
                                          ProxyTransaction transaction, ProxyService service) throws Exception
    {
        ArchiveLogMessage log = transaction.log();
        // A message without attachments gives a false result with a fixed marker, and no pattern
        // is evaluated.
        if(soap.countAttachments() <= 0) {
            return new ContentFilterResult("NOAttachmentsFound", "NOAttachmentsFound", false);
        }
        Iterator it = soap.getAttachments();

        String filterStr = ""; // die Werte aller Attachments werden mit # separiert verkettet
        String secondKey = "code"; // zweiter Teil des Keys, z.B. fuer ClassCode
        // For example, "ClassCode_codeSystem" gives key ClassCode and secondKey codeSystem; only
        // the ClassCode branch reads secondKey.
        if(key.indexOf("_") != -1)
        {
            // Key der Form KEY_SECONDKEY aufteilen
            secondKey = key.substring(key.indexOf("_") +1, key.length());
            key = key.substring(0, key.indexOf("_"));
        }

        while( it.hasNext() )
        {
            AttachmentPart part = (AttachmentPart) it.next();
            // Size in whole kilobytes, used only in the log line.
            int kb = part.getSize() / 1024;
            if(log.shouldLogFine() == true) {
                log.addFine("CdaContentFilter.filterAttach, found Attachment : contType :" + part.getContentType() + ", contID :" + part.getContentId() + ", size :" + kb + ".kb, search for key :" + key + "_" + secondKey);
            }

            // The cache key is the transaction, the name FilterXmlCache and the attachment content
            // ID; on a miss the attachment stream is parsed and stored.
            TransactionCacheElement<Document> elem = (TransactionCacheElement<Document>) TransactionCache.getCacheElem(transaction, "FilterXmlCache", part.getContentId());
            Document doc = null;
            if(elem == null) {
                doc = new XmlReader().read(part.getDataHandler().getInputStream());
                TransactionCache.addCacheElem(transaction, "FilterXmlCache",
                                                          part.getContentId(), new TransactionCacheElement<Document>(doc) ) ;
            }
            else {
                doc = elem.getElem();
            }

            // Each branch appends its value plus '#', so IsCda over two attachments gives for
            // example "true#false#"; the pattern is matched against this joined string, separators
            // included.
            if(key.equals("IsCda") == true) {
                filterStr += ClinicalDocument.isCda(doc) + "#";
            }
            else if(key.equals("ClassCode") == true) {
                filterStr += XdsMetadata.getClassCodeFromAttribute(doc, secondKey) + "#";
            }
            else if(key.equals("AuthorPerson") == true) {
                filterStr += ProxyUtil.arrListToString(XdsMetadata.getAuthorPerson(doc)) + "#";
            }
            else if(key.equals("AuthorInstitution") == true) {
                filterStr += ProxyUtil.arrListToString(XdsMetadata.getAuthorInstitution(doc)) + "#";
            }
            else if(key.equals("Description") == true) {
                filterStr += XdsMetadata.getDocumentDescription(doc) + "#";
            }
            else if(key.equals("Name") == true) {
                filterStr += XdsMetadata.getDocumentName(doc) + "#";
            }

            else if(key.equals("PatID") == true) {
                filterStr += XdsMetadata.getPatientId(doc) + "#";
            }
            else
                throw new Exception("SoapContentFilter.filterAttach, unknown key :" + key);
        }
        return new ContentFilterResult(value, filterStr, matchRegEx(value, filterStr, log) );
    }
}
