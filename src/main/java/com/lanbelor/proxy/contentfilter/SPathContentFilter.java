/*
 * Matches structural XML expressions against parts of the SOAP message chosen for a rule. One
 * instance is registered under four prefixes, and the prefix picks the body, the header or the XML
 * attachments. Each rule value is turned into a CNode expression, and the rule passes when
 * XmlInspector finds at least one matching node. Parsed attachments are cached per transaction by
 * content id, so later rules do not parse them again.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPathContentFilter extends ProxyContentFilter {
	
	/**
	 * Registers the same instance four times, so constructing it twice without
	 * ProxyContentFilter.clear() throws.
	 */
	public SPathContentFilter() throws Exception {
		addFilter("SPATH", this);
		addFilter("SPATH_BODY", this);
		addFilter("SPATH_HEADER", this);
		addFilter("SPATH_ATTACH", this);
	}

	@Override
	protected ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value, 
			String rqOrRspSoap, ProxyTransaction transaction, ProxyService service) throws Exception {
		if(transaction.log().shouldLogFine())
			transaction.log().addFine("SPathContentFilter - filter gr :"+gr+
					", key :"+key+", value :"+value+", isRq :"+transaction.isRq());
		SOAPMessage soap=getUsedSoap(filterItems, transaction, rqOrRspSoap);
		// "SPATH" with no suffix is treated the same as "SPATH_BODY".
		if(gr.equals("SPATH") || gr.equals("SPATH_BODY")) 
			return filterXml(soap.getSOAPBody(), key, value, transaction);
		else if(gr.equals("SPATH_HEADER")) {
			return filterXml(soap.getSOAPHeader(),key,value, transaction);
		} else if(gr.equals("SPATH_ATTACH")) {
			return handleAttachs(soap, key, value,transaction);
		} else
			throw new Exception("SoapContentFilter unknown gr :"+gr);
	}
	/**
	 * Tries the attachments in order and returns the first passing result; an attachment that
	 * cannot be parsed is logged and skipped, so only the final false result remains when none
	 * match.
	 */
	private ContentFilterResult handleAttachs(SOAPMessage soap, String key, String value, ProxyTransaction transaction ) throws Exception{
		if(soap.countAttachments()<=0) {
			return new ContentFilterResult(value, "NO attachmentsFound", false);
		}
		ArchiveLogMessage log=transaction.log();
		Iterator it=soap.getAttachments();
		Document doc=null;
		while(it.hasNext()){
			AttachmentPart part= (AttachmentPart)it.next();
			
			// Integer division, so 1500 bytes are logged as 1 kb and anything below 1024 bytes as
			// 0.
			int kb=part.getSize()/1024;
			if(log.shouldLogFine())
				log.addFine("SPathContentFilter - filterAttach, found Attachment : contType :"+part.getContentType()+
						", contID :"+part.getContentId()+
						", size :"+kb+".kb");
			// The cache is keyed by content id under "FilterXmlCache", so each attachment is
			// parsed once per transaction even across several rules.
			TransactionCacheElement<Document>elem=(TransactionCacheElement<Document>)
					TransactionCache.getCacheElem(transaction, "FilterXmlCache", part.getContentId());
			try {
				if(elem==null) {
					doc=(Document) new XmlReader().read(part.getDataHandler().getInputStream());
					TransactionCache.addCacheElem(transaction, "FilterXmlCache", part.getContentId(),
							new TransactionCacheElement<Document>(doc));
				} else
					doc=elem.getElem();
				ContentFilterResult res=filterXml(doc.getDocumentElement(), key, value, transaction);
				if(res.result())
					return res;
			} catch(Exception e) {
				transaction.log().warn("SPathContentFilter - unable to read xml :"+e.getMessage(),e);
			}
		}
		
		return new ContentFilterResult(value, "CNode", false);
	}

	private ContentFilterResult filterXml(Element doc, String key, String value, ProxyTransaction trans) throws Exception {
		CNode objCNode=new CNode(new CExpression(value));
		if(trans.log().shouldLogFine()) {
			trans.log().fine("SPathContentFilter - filterXml key :"+key+", value :"+value);
			trans.log().fine("SPathContentFilter - CNode for compareNodes is :"+objCNode);
		}
		// The rule passes if the list of matches is not empty; how many nodes match does not
		// change the result.
		ArrayList<Node>resultList=XmlInspector.compareNodes(doc, objCNode);
		if(trans.log().shouldLogFinest()) {
			for (int i = 0; i < resultList.size(); i++) {
				trans.log().finest("SPathContentFilter - XmlInspector.compareNodes result :"+ProxyUtil.elemToString((Element)resultList.get(i)));
			}
		}
		if(resultList.size()==0)
			return new ContentFilterResult(value, "CNode", false);
		else
			return new ContentFilterResult(value, "CNode", true);
	}

	

	
}
