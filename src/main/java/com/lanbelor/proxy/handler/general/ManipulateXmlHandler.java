/*
 * Edits a SOAP message in place according to a configured code map, on both the request and the
 * response path. Each map key is 'header|expression' or 'body|expression', which selects the start
 * element and a filter node. Each value is 'action' or 'action|value', where the action is rplc,
 * rm or add. doManipulation parses each entry and calls one private editor; every editor runs
 * XmlInspector.compareNodes from the start element with the filter and changes each matching node.
 * The edits replace or remove whole nodes, add, remove or replace an attribute, or set text
 * content. An invalid entry throws and stops the entries after it.
 */
package com.lanbelor.proxy.handler.general;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CAttribute;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManipulateXmlHandler extends ProxyBaseInjectionHandler {

    public ManipulateXmlHandler()  throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected void afterProxyInit(ArchiveLogMessage log) throws Exception {
        // nothing to be done yet
    }

    @Override
    protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception  {
        throw new Exception("ManipulateXmlHandler is a RSP,ERROR handler but handleDispatch was called ProxyService :" + trans + "\n service:" + service );
    }
    
	@Override
    protected boolean handleRq(ProxyTransaction objTrans, ProxyService service) throws Exception  {
		doManipulation(objTrans.log(), objTrans.getRqMessage());
		return false;
    }
    
	@Override
    protected boolean handleRsp(ProxyTransaction objTrans, ProxyService service) throws Exception  {
		doManipulation(objTrans.log(), objTrans.getRqMessage()); // use Request Message here!!!
		objTrans.setRspChanged(true);
		return false;
    }
    
	/**
	 * method to manipulate request- or response-message
	 */
	private void doManipulation(ArchiveLogMessage log, SOAPMessage objSoapMsg) throws Exception {
		// read config
		CodeMap objCfgMap = getCodeMap(getCfgValueStr("cfgMap"), true);
		// Entries are applied in the iteration order of the map's values, so a later entry sees
		// the edits made by earlier ones.
		Collection<CodeItem> objItems = objCfgMap.values();
		Iterator<CodeItem> objIterator = objItems.iterator();
		log.addInfo("doManipulation: Count of Config entries=" + objItems.size());

		while( objIterator.hasNext()) {			
			// get ConfigEntry
			CodeItem objItem = objIterator.next();
			if( objItem == null || objItem.getKey() == null || objItem.getValue() == null ) {
				throw new Exception("No valid CodeItem found=" + objItem);				
			}
	        // Both strings are split on a literal pipe. The key must give exactly two parts, e.g.
	        // 'body|expr' gives ['body','expr']. The value gives the action alone or the action
	        // plus a value. With three or more parts the value is treated as absent.
	        String[] strConfigEntry = objItem.getKey().split("\\|");
	        String[] strConfigValue = objItem.getValue().split("\\|");
	        log.addFine("doManipulation: ConfigEntry=" + Arrays.toString(strConfigEntry) + ", ConfigValue=" + Arrays.toString(strConfigValue));
	        if( strConfigEntry == null || strConfigEntry.length != 2 || strConfigValue == null || strConfigValue.length < 1 ) {
	            throw new Exception("No valid configuration found=" + objItem);				
	        }
	        
	        // get start element of SOAPMessage
	        Element elemSoapMsg = null;
	        if( strConfigEntry[0].equalsIgnoreCase("header") ) {
	        	elemSoapMsg = objSoapMsg.getSOAPHeader();
	        } else if( strConfigEntry[0].equalsIgnoreCase("body") ) {
	        	elemSoapMsg = objSoapMsg.getSOAPBody();
	        } else {
	            throw new Exception("doManipulation: No valid ConfigEntry=" + objItem);	        	
	        }
	        log.addFine("doManipulation: Start element of soap manipulation=" + (elemSoapMsg != null ? elemSoapMsg.getNodeName() : "" ));
	        
	        // init FilterNode; is used at all manipulations
	        CNode objFilterNode = new CNode(new CExpression(strConfigEntry[1]));
	        if( log.shouldLogFinest() ) {
	        	log.addFinest("doManipulation: FilterNode=" + objFilterNode);
	        }
	        String strAction = strConfigValue[0];
	        String strValue = (strConfigValue.length == 2) ? strConfigValue[1] : null;
	        // A value starting with 'fileRef=' or equal to 'Node' selects whole-node actions; any
	        // other value targets an attribute or the text content.
	        if( strValue != null && (strValue.startsWith("fileRef=") || strValue.equalsIgnoreCase("Node")) ) {
	        	if( strAction.equalsIgnoreCase("rplc") ) {
	        		// Stripping the prefix turns e.g. 'fileRef=/data/part.xml' into
	        		// '/data/part.xml'.
	        		String strFilename = strValue.replace("fileRef=", "");
	                log.addFine("doManipulation: FileRef=" + strFilename);
	                Document xmlDoc = new XmlReader().read(new File(strFilename));   
	                if( xmlDoc == null ) {
	                	throw new Exception("Reading XML from file '" + strFilename + "' was not successful.");
	                }
	                // The file's root element is the replacement, imported into the SOAP document
	                // for each match.
	                replaceNode(log, elemSoapMsg, objFilterNode, xmlDoc.getDocumentElement());
	        	} else if( strAction.equalsIgnoreCase("rm") ) {
	        		// For rm the value only selects this branch; its content is not used further.
	        		removeNode(log, elemSoapMsg, objFilterNode);
	        	} else if( strAction.equalsIgnoreCase("add") ) {
	        		log.warn("doManipulation: Not implemented yet.\n" + objItem);
	        	}
	        } else {
	        	// The attribute selected in the filter expression, if any, chooses the attribute
	        	// path; a value starting with '@' also does.
	        	CNode objSelectedNode = objFilterNode.getSelectedNode();
	        	CAttribute objAttr = objSelectedNode.getSelectedAttribute();
	        	String strAttrName = (objAttr != null) ? objAttr.getName() : null;
	        	if( (strAttrName != null && !strAttrName.equals("")) || (strValue != null && strValue.startsWith("@"))) {
	        		// ==> Attribute shall be added, removed or replaced
	        		if( strAction.equalsIgnoreCase("add") ) {
	        			// For add the value is '@name=value', e.g. '@lang=en' gives name 'lang'
	        			// and value 'en'. A value containing a second '=' splits into three parts
	        			// and is rejected.
	        			String[] strAttribute = strValue.substring(1).split("=");
	        			if( strAttribute != null && strAttribute.length == 2 ) {
	        				log.addFine("doManipulation: Attribute to add=" + Arrays.toString(strAttribute));
	        				addAttribute(log, elemSoapMsg, objFilterNode, strAttribute[0], strAttribute[1]);	
	        			} else {
	        				throw new Exception("No valid attribute to add set=" + Arrays.toString(strAttribute));
	        			}
	        		} else if( strAction.equalsIgnoreCase("rm") ) {
		        		// rm and rplc take the attribute name from the filter expression; rplc
		        		// uses the whole value string as the new attribute value.
		        		removeAttribute(log, elemSoapMsg, objFilterNode, strAttrName);
	        		} else if( strAction.equalsIgnoreCase("rplc") ) {
		        		replaceAttributeValue(log, elemSoapMsg, objFilterNode, strAttrName, strValue);
	        		}
	        	} else {
	        		// value of node has changed
        			setTextContent(log, elemSoapMsg, objFilterNode, strValue);
	        	}
	        }			
		}
	}

	/**
	 * method to set new Text content of node
	 * @throws Exception 
	 */
    private void setTextContent(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode, String strTextContent) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("setTextContent: Filtered " + objFilteredNodeList.size() + " nodes for setting TextContent '" + strTextContent + "'.");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			log.addFine("setTextContent: Current TextContent=" + objFilteredNode.getTextContent());
			objFilteredNode.setTextContent(strTextContent);
		}
	}

	/**
	 * method to replace attribute of node
	 * @throws Exception 
	 */
    private void replaceAttributeValue(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode, String strAttrName, String strReplacement) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("replaceAttributeValue: Filtered " + objFilteredNodeList.size() + " nodes for replacement.");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			if( objFilteredNode.getAttributes() != null ) {
				// get the Node of the attribute
				Node objAttr = objFilteredNode.getAttributes().getNamedItem(strAttrName);
				if( objAttr != null ) {
					log.addFine("replaceAttributeValue: Attr of " + (objFilteredNode != null ? objFilteredNode.getNodeName() : "") + "=" + objAttr + ", Replacement=" + strReplacement);
					objAttr.setNodeValue(strReplacement);
				}
			}
		}
	}

	/**
	 * method to replace node
	 * @throws Exception 
	 */
    private void replaceNode(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode, Node objReplacementNode) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("replaceNode: Filtered " + objFilteredNodeList.size() + " nodes for replacement.");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			// do replacement of node: We need the ParentNode for remove and append
			log.addFine("replaceNode: Element '" + (objFilteredNode != null ? objFilteredNode.getNodeName() : "") + "' with replaced " + (objReplacementNode != null ? objReplacementNode.getNodeName() : "one") + ".");
			Node objParentNode = objFilteredNode.getParentNode();
			objParentNode.removeChild(objFilteredNode);
			// The replacement and its subtree are imported into the SOAP message's document for
			// each match, because a node from the file's document cannot be inserted directly.
			Node objImportedReplacementNode = objParentNode.getOwnerDocument().importNode(objReplacementNode, true);
			// Appending makes the replacement the parent's last child, so it does not take the
			// removed node's position among its siblings.
			objParentNode.appendChild(objImportedReplacementNode);
		}
	}

	/**
	 * method to remove attribute of node
	 * @throws Exception 
	 */
    private void removeAttribute(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode, String strAttrName) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("removeAttribute: Filtered " + objFilteredNodeList.size() + " nodes for remove the attribute '" + strAttrName + "'.");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			if( objFilteredNode.getAttributes() != null ) {
				log.addFine("removeAttribute: Remove the attribute '" + strAttrName + "' of node '" + (objFilteredNode != null ? objFilteredNode.getNodeName() : "") + "'.");
				// Under DOM rules removeNamedItem throws NOT_FOUND_ERR when a matched node lacks
				// the attribute, which aborts the remaining nodes and entries.
				objFilteredNode.getAttributes().removeNamedItem(strAttrName);
			}
		}
	}

	/**
	 * method to remove node
	 * @throws Exception 
	 */
    private void removeNode(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("removeNode: Filtered " + objFilteredNodeList.size() + " nodes for removement.");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			// do remove of node: We need the ParentNode for remove
			log.addFine("removeNode: Remove the node '" + (objFilteredNode != null ? objFilteredNode.getNodeName() : "") + "'.");
			Node objParentNode = objFilteredNode.getParentNode();
			// Removing the node from its own parent detaches it together with its subtree.
			objParentNode.removeChild(objFilteredNode);
		}
	}

	/**
	 * method to add attribute to node
	 * @throws Exception 
	 */
	private void addAttribute(ArchiveLogMessage log, Element SoapMsg, CNode objFilterNode, String strAttrName, String strAttrValue) throws Exception {
		ArrayList<Node> objFilteredNodeList = XmlInspector.compareNodes(SoapMsg, objFilterNode);
		log.addFine("addAttribute: Filtered " + objFilteredNodeList.size() + " nodes for adding Attribute (name=" + strAttrName + ", value=" + strAttrValue + ").");
		for( Node objFilteredNode : objFilteredNodeList  ) {
			// The cast expects every match to be an Element; any other node type would throw
			// ClassCastException.
			XmlCreator.addAttribute((Element)objFilteredNode, strAttrName, strAttrValue);
		}
	}
}
