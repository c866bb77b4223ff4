/*
 * An ITK payload whose content is an HL7 XML document. When the envelope is parsed, the raw
 * payload element is kept, and processContent later turns it into a Document, choosing base64
 * decoding, decompression or plain XML according to the linked manifest. toElement writes the
 * payload element with a copy of that Document's root, so processContent or the value constructor
 * must have supplied the Document first.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Base64;

/**
 * The payload ITKHL7Payload contains only the "payload" element as described
 * in the specification of ITK...<br>
 *  
 */
@SuppressWarnings("nls")
public class ITKHL7Payload extends ITKPayload {

	/**
	 * Null until processContent succeeds or the value constructor supplies it.
	 */
	private Document xmlHL7Message;

	/**
	 * Default constructor.<br>
	 */
	public ITKHL7Payload() {
		xmlHL7Message = null;
	}
	
	public ITKHL7Payload(String 		strId, 
	                     ITKManifest 	objManifest,
	                     Document		xmlHL7Message) {
		// The value constructor passes an empty filename and a null payload element, so only
		// toElement is meaningful for this instance.
		super(strId, "", null, objManifest);
		this.xmlHL7Message = xmlHL7Message;
	}
	
	public ITKHL7Payload(Element elemPayload) throws Exception {
		super(elemPayload);
		// The HL7 content is not parsed here; processContent does that later.
		this.xmlHL7Message = null;
	}
	
	@Override
	public String toString() {
		return 	"ITKB64Payload [" 	+
				"Id=" + strId 			+ ", " +
				"Filename=" + strFilename 	+ ", " +
				"Payload=" + ((elemPayload != null) ? "{not null}" : "{null}") 		+ ", " +
				"objManifest=" + objManifest 			+ ", " +
				"Document=" + ((xmlHL7Message != null) ? "{not null}" : "{null}") +
				"]";
	}
	
	/**
	 * Requires objManifest, which linkPayloadList sets when the envelope is parsed. A manifest
	 * flagged both base64 and compressed is handled by the decompression branch.
	 */
	@Override
	public void processContent( ArchiveLogMessage	log,
							    CodeMap           	objCodeMap ) throws Exception {
		// Base64 handling alone is applied only when the manifest does not also mark the content
		// as compressed.
		if (objManifest.isBase64() && !objManifest.isCompressed()) {
			// Base 64
			log.fine("processContent: Decode base 64 content");
			// The MIME decoder ignores line separators and other characters outside the base64
			// alphabet, so wrapped text decodes.
			byte[] byteArray = Base64.getMimeDecoder().decode(elemPayload.getTextContent());
			xmlHL7Message = XmlCreator.createDocument(byteArray);
		}
		else if (objManifest.isCompressed()) {
			// Compressed
			log.fine("processContent: Uncompress content");
			// The character encoding comes from the code map entry "Encoding", with "UTF-8" passed
			// as the second argument.
			String strUncompressedContent = FileSystemUtil.decompress(elemPayload.getTextContent(),objCodeMap.getCIValue("Encoding","UTF-8")); 
			xmlHL7Message = XmlCreator.convertDocument(strUncompressedContent);
		}		
		else {
			// Plain XML
		    log.fine("processContent - extract hl7 from payload");
		    // Only the first child node is checked, so leading whitespace or a comment before the
		    // HL7 element makes it a non-element and it is not used.
		    Node objHL7Content = (elemPayload!=null) ? elemPayload.getFirstChild() : null;
			if ((objHL7Content != null) && (objHL7Content.getNodeType() == Node.ELEMENT_NODE)) {
				// First child of the payload is the HL7 element
			    xmlHL7Message = XmlCreator.convertDocument( (Element)objHL7Content );
			} 
			// Reached when no element was found and no document was set earlier, so an empty or
			// text-only payload fails here.
			if (xmlHL7Message == null) {
			    throw new ProxyException("HL7 Missing", "No Hl7 in payload with id '"+strId+"' included.");
			}		    
		}
	}
	
	@Override
	public Element toElement(Element elemParent) throws Exception {
		Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
		XmlCreator.addAttribute(elemPayload, "id"      , strId);
		XmlCreator.addAttribute(elemPayload, "filename", strFilename);
		// The HL7 root belongs to another document, so it is deep-imported into the envelope's
		// document before it is appended.
		Node objCdaCopy = elemPayload.getOwnerDocument().importNode(xmlHL7Message.getDocumentElement(), true);
		elemPayload.appendChild(objCdaCopy);
		return elemPayload;
	}
	
}
