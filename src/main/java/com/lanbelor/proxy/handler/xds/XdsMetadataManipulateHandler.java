/*
 * Rewrites XDS query requests and response metadata according to the entries of a CodeMap, by
 * overriding two mapping steps of XdsMetadataMappingHandler. mapDocsAndSubs walks every CodeMap
 * key and picks an operation from its lower-cased prefix. Value rewrites go to the inherited
 * handleDocAndSubSetMapping, with a marker put into the CodeItem's display. Structural edits go
 * through handleXdsObjects to handleXdsObject, which applies one function to each document, subset
 * or folder of the parsed response. Those functions edit the ebRIM 3.0 DOM held by each object
 * directly: they rename, insert or remove Slot, ExternalIdentifier and Classification elements, or
 * copy and split values between them. mapQRq dispatches the query request's entries the same way,
 * with one request element shared by all add and remove entries.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderAttribute;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderClassification;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderClassificationList;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderExternalIdentifier;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderID;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlot;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlotDate;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlotList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds structural metadata edits on top of XdsMetadataMappingHandler; the constructor only
 * forwards to the parent and passes on its checked exceptions.
 */
public class XdsMetadataManipulateHandler extends XdsMetadataMappingHandler {
	
	public XdsMetadataManipulateHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	/**
	 * Each key is tested against the prefixes in the order written, and the first match ends the
	 * pass for that key with continue; a key with no known prefix goes to
	 * handleDocAndSubSetMapping whole. The CodeItem is looked up with the full key before any
	 * suffix is cut, so repeated entries keep their own items.
	 */
	@Override
	protected void mapDocsAndSubs(
			ProxyTransaction trans,
			XdsQRspSubRqParser rspParser,
			CodeMap cm) throws Exception {
		
		ArchiveLogMessage log = trans.log();
		log.addInfo("XdsMetadataMappingHandler start to mapDocsAndSubs :"+trans.getSpecificAction());
		for(String key : cm.keySet()) {
			CodeItem ci = cm.getCodeItem(key);
			// Keys of entries that occur several times carry a ':rep_' suffix; everything from it
			// on is cut so all copies address the same target, e.g. 'setvalue:Doc.title:rep_2'
			// becomes 'setvalue:Doc.title'. A suffix at index 0 is not cut, because the test is i
			// > 0.
			int i = key.indexOf(":rep_");
			if(i > 0) {
				//handling of values which are present multiple times - CodeMap is overwriting
				key = key.substring(0, i);
			}
			
			
			
			if(key.toLowerCase().startsWith("mapping:")) {
				handleDocAndSubSetMapping(key.replaceAll("mapping:", ""), ci, rspParser, log);
				continue;
			}
			if(key.toLowerCase().startsWith("replacevalue:")) {
				
				//use function display to set old value (simplified)
				if(ci.getDisplay() == null || !ci.getDisplay().startsWith("function_rplc:")) {
					ci.setDisplay("function_rplc:"+ (ci.getDisplay() == null ? "" : ci.getDisplay()));
				}
				
				// substring uses only the prefix length, so the prefix is cut correctly whatever
				// its case in the key; the same holds for the other prefix branches below.
				handleDocAndSubSetMapping(key.substring("replacevalue:".length()), ci, rspParser, log);
				continue;
			}
			if(key.toLowerCase().startsWith("setvalue:")) {
				
				//use function display to set old value (simplified)
				if(ci.getDisplay() == null || !ci.getDisplay().startsWith("function_set:")) {
					ci.setDisplay("function_set:"+ (ci.getDisplay() == null ? "" : ci.getDisplay()));
				}
				
				handleDocAndSubSetMapping(key.substring("setvalue:".length()), ci, rspParser, log);
				continue;
			}
			if(key.toLowerCase().startsWith("addvalueend:")) {
				
				//use function display to set old value (simplified)
				if(ci.getDisplay() == null || !ci.getDisplay().startsWith("function_addEnd:")) {
					ci.setDisplay("function_addEnd:"+ (ci.getDisplay() == null ? "" : ci.getDisplay()));
				}
				
				handleDocAndSubSetMapping(key.substring("addvalueend:".length()), ci, rspParser, log);
				continue;
			}
			if(key.toLowerCase().startsWith("addvaluestart:")) {
				
				//use function display to set old value (simplified)
				if(ci.getDisplay() == null || !ci.getDisplay().startsWith("function_addStart:")) {
					ci.setDisplay("function_addStart:"+ (ci.getDisplay() == null ? "" : ci.getDisplay()));
				}
				
				handleDocAndSubSetMapping(key.substring("addvaluestart:".length()), ci, rspParser, log);
				continue;
			}
			
			//handle metadata / xds objects manipulation - e.g. changes done on metadata, not what is send over the wire
			if(key.toLowerCase().startsWith("remove:")) {
				// For these structural edits the CodeItem's value becomes the mapping argument of
				// handleXdsObject: a regex filter for remove, the partner tag for swapslot, the
				// target tag for setfrom and the split functions, the source tag for setto, and
				// comma-separated slot values for the slot-adding functions.
				handleXdsObjects(key.substring("remove:".length()), ci.getValue(), rspParser, log, "remove", null);
				continue;
			}
			if(key.toLowerCase().startsWith("swapslot:")) {
				handleXdsObjects(key.substring("swapslot:".length()), ci.getValue(), rspParser, log, "swapSlot", null);
				continue;
			}
			if(key.toLowerCase().startsWith("addslot:")) {
				handleXdsObjects(key.substring("addslot:".length()), ci.getValue(), rspParser, log, "addSlot", null);
				continue;
			}
			if(key.toLowerCase().startsWith("appendslot:")) {
				handleXdsObjects(key.substring("appendslot:".length()), ci.getValue(), rspParser, log, "appendSlot", null);
				continue;
			}
			if(key.toLowerCase().startsWith("addslotbefore:")) {
				handleXdsObjects(key.substring("addslotbefore:".length()), ci.getValue(), rspParser, log, "addSlotBefore", null);
				continue;
			}
			
			//handle metadata / xds objects manipulation - e.g. changes on metadata, using metadata to fill FROM 
			if(key.toLowerCase().startsWith("setfrom:")) {
				handleXdsObjects(key.substring("setfrom:".length()), ci.getValue(), rspParser, log, "setFrom", null);
				continue;
			}
			
			//handle metadata / xds objects manipulation - e.g. changes on metadata, using metadata to fill TO 
			if(key.toLowerCase().startsWith("setto:")) {
				// The function name 'setTO' still reaches setTo because handleXdsObject compares
				// names with equalsIgnoreCase.
				handleXdsObjects(key.substring("setto:".length()), ci.getValue(), rspParser, log, "setTO", null);
				continue;
			}
			
			//handle metadata / xds objects manipulation - e.g. changes on metadata with split of previous field to a classification
			if(key.toLowerCase().startsWith("splittoclassification:")) {
				// The split functions also get the CodeItem's classification, which holds the
				// separator and the index list; when it is null they fall back to a caret
				// separator with indexes 0,1,2.
				handleXdsObjects(key.substring("splitToClassification:".length()), 
						ci.getValue(), rspParser, log, "splitToClassification", ci.getClassification());
				continue;
			}
			
			//handle metadata / xds objects manipulation - e.g. changes on metadata with split of previous field to a slot / attribute
			if(key.toLowerCase().startsWith("splitto:")) {
				handleXdsObjects(key.substring("splitto:".length()), 
						ci.getValue(), rspParser, log, "splitto", ci.getClassification());
				continue;
			}
			
			handleDocAndSubSetMapping(key, ci, rspParser, log);
		}
	}
	
	/**
	 * mapping: keys and keys with no known prefix both go to mapQRqItem, the former with the
	 * prefix removed. add: and remove: entries change the request's query arguments through
	 * XdsQueryArgumentModifyHandler, with the CodeItem value as argument. Keys are not cut at
	 * ':rep_' here, unlike in mapDocsAndSubs.
	 */
	@Override
	protected void mapQRq(ProxyTransaction trans, XdsQRqParser rqParser, CodeMap cm) throws Exception {
		
		ArchiveLogMessage log = trans.log();
		log.addInfo("XdsMetadataMappingHandler start to mapQRq :"+trans.getSpecificAction());
		
		// rqElem stays null until the first add: or remove: key, and is then fetched once and
		// reused, so all such entries edit the same request element in key order.
		Element rqElem = null;
		for(String key : cm.keySet()) {
			CodeItem ci = cm.getCodeItem(key);
			
			if(key.toLowerCase().startsWith("mapping:")) {
				mapQRqItem(key.replaceAll("mapping:", ""), ci, log, rqParser);
				continue;
			}
			
			//handle rq mapping modification - add a element in a specified parent
			if(key.toLowerCase().startsWith("add:")) {
				if(rqElem == null) {
					rqElem = XdsQueryArgumentModifyHandler.getQueryRq(rqParser);
				}
				XdsQueryArgumentModifyHandler.addAttribute(rqElem, key.replaceAll("add:", ""), 
						ci.getValue(), rqParser, trans.log());
				continue;
			}
			
			//handle rq mapping modification - remove a specified element in a specified parent
			if(key.toLowerCase().startsWith("remove:")) {
				if(rqElem == null) {
					rqElem = XdsQueryArgumentModifyHandler.getQueryRq(rqParser);
				}
				XdsQueryArgumentModifyHandler.removeAttribute(rqElem, key.replaceAll("remove:", ""), 
						ci.getValue(), rqParser, trans.log());
				continue;
			}
			
			mapQRqItem(key, ci, log, rqParser);
		}
	}

	/**
	 * Chooses the container from the key's prefix and cuts the prefix off: 'Doc.', 'SubSet.' and
	 * 'Folder.' select documents, subsets and folders, and any other key works on documents with
	 * an empty container prefix. The prefix is also passed on, so swapSlot can strip it from the
	 * partner tag name.
	 */
	private void handleXdsObjects(
			String key, 
			String value, 
			XdsQRspSubRqParser rspParser, 
			ArchiveLogMessage log,
			String function,
			String classification) throws Exception {
		log.addInfo("value map key :"+key+", value :"+value);
		
		
		// replaceAll treats the prefix as a regex, in which '.' matches any character, and it
		// removes every match in the key, not only the leading one.
		if(key.startsWith("Doc.")) 
			handleXdsObject(rspParser.getDocs(), key.replaceAll("Doc.", ""), value, log, function, "Doc.", rspParser, classification);
		else if(key.startsWith("SubSet.")) 
			handleXdsObject(rspParser.getSubsets(), key.replaceAll("SubSet.", ""), value, log, function, "SubSet.", rspParser, classification);
		else if(key.startsWith("Folder.")) 
			handleXdsObject(rspParser.getFolders(), key.replaceAll("Folder.", ""), value, log, function, "Folder.", rspParser, classification);
		else handleXdsObject(rspParser.getDocs(), key, value, log, function, "", rspParser, classification);
	}
	
	/**
	 * Runs the function once per object of the container, so an entry 'setto:Doc.X' changes X on
	 * every document. The three slot-adding functions work from the object's XML alone. Every
	 * other function first resolves code to a tag of that object and reads its value, and that tag
	 * must be non-null because its name is logged.
	 */
	protected void handleXdsObject(
			XdsContainerBase<?> objs, 
			String code, 
			String mapping, 
			ArchiveLogMessage log, 
			String function, 
			String containerClass, 
			XdsQRspSubRqParser rspParser, 
			String classification) throws Exception {
		
		for(int i=0; i<objs.size(); i++) {
			
			XdsObjBase xObj = (XdsObjBase)objs.get(i);
			
			if(function.equalsIgnoreCase("addSlot")) {
				addSlot(xObj, code, mapping, log);
			} else if(function.equalsIgnoreCase("appendSlot")) {
				addSlotAfter(xObj, code, mapping, log, false);
			} else if(function.equalsIgnoreCase("addSlotBefore")) {
				addSlotAfter(xObj, code, mapping, log, true);
			} else {
				
				// The tag's reader decides which XML form the value's reference takes: a text node
				// for slots, an ArrayList of nodes for lists, an element for attributes,
				// identifiers and classifications.
				XdsTagBase tag = xObj.getTagFromReaderMap(code);
				XdsValue<?> value = xObj.getValue(tag);
				log.info("handleXdsObject function '"+function+"' ("+xObj.getObjTypeStr()+"/"+tag.getName()+") - orgValue :"+value+", reader :"+tag.getReader().getClass().getName());
				// Only remove may run on an absent value, and remove handles that case itself.
				// Every other function skips the object with a fine log line. A function name that
				// matches none of the branches throws only when the value is present.
				if(value != null && value.value() != null) {
					
					if(function.equalsIgnoreCase("splitToClassification")) {
						splitToClassification(code, value, tag, mapping, xObj, log, classification);
					} else if(function.equalsIgnoreCase("splitto")) {
						splitTo(code, value, tag, mapping, xObj, log, classification);
					} else
					if(function.equalsIgnoreCase("setFrom")) {
						setFrom(code, value, tag, mapping, xObj, log);
					} else
					if(function.equalsIgnoreCase("setTo")) {
						setTo(code, value, tag, mapping, xObj, log, rspParser);
					} else
					if(function.equalsIgnoreCase("remove")) {
						remove(code, value, tag, mapping, log);
					} else 
					if(function.equalsIgnoreCase("swapSlot")) {
						swapSlot(code, value, tag, xObj, mapping, log, containerClass);
					}  else throw new Exception(" Unsupported function :"+function);
					
				} else {
					if(function.equalsIgnoreCase("remove")) {
						remove(code, value, tag, mapping, log);
					} else log.fine("value is null - do not perform mapping");
				}
			}
		}
	}
	
	
	/**
	 * Swaps two slots by renaming their Slot elements rather than moving values. code names one
	 * tag and mapping the other; the first slot gets the second's id and the second gets the
	 * first's. With slots A='1' and B='2', the result is a slot B holding '1' and a slot A holding
	 * '2'. A tag whose reader is neither a slot nor a slot-list reader is left unchanged.
	 */
	public void swapSlot(String code, 
			XdsValue<?> value, 
			XdsTagBase tag, 
			XdsObjBase xObj, 
			String mapping, 
			ArchiveLogMessage log, 
			String containerClass) throws Exception
	{
		
		// to swap values of two values the values need to be identified / set, no need to work with xds tags back and forth
		// just modify the xml values where code and mapping match the slot(s)
		
		if(value == null || value.value() == null) {
			return;
		}
		
		// The container prefix, e.g. 'Doc.', is stripped from mapping to find the partner tag on
		// the same object. valueNew must exist, as it is used without a check. The second slot is
		// reached through its stored XML node, not by name, so renaming the first slot does not
		// affect finding it.
		XdsTagBase tagNew = xObj.getTagFromReaderMap( mapping.replaceAll(containerClass, "") );
		XdsValue<?> valueNew = xObj.getValue(tagNew);
		
		
		
		if(tag.getReader() instanceof TagReaderSlot || tag.getReader() instanceof TagReaderSlotDate) 
		{
				log.info("swapSlot :"+tag+", with :"+tagNew);

				// For slot readers the XML reference is the text node inside Value: its first
				// parent is Value, the second ValueList and the third Slot. The name check rejects
				// any other nesting before the rename.
				Element slot = (Element)((Node)value.getXmlRef()).getParentNode().getParentNode().getParentNode(); //slot in which we need to modify the 
				// slot name
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				slot.setAttribute("name", tagNew.getId()); //just set the new slot name - no need to handle super :)
				
				slot = (Element)((Node)valueNew.getXmlRef()).getParentNode().getParentNode().getParentNode(); //slot in which we need to modify the 
				// slot name
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				slot.setAttribute("name", tag.getId()); //just set the new slot name - no need to handle super :)

		} else 
		if(tag.getReader() instanceof TagReaderSlotList)
		{
				log.info("swapSlot :"+tag+", with :"+tagNew);
				
				// Slot-list values keep their nodes in an ArrayList; the first node is used to
				// climb the same three levels to the Slot.
				Element slot = (Element)(
						(Node)(((ArrayList<?>)value.getXmlRef()).get(0))).getParentNode().getParentNode().getParentNode(); //slot in which we need to modify the 
				// slot name
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				slot.setAttribute("name", tagNew.getId()); //just set the new slot name - no need to handle super :)
				
				slot = (Element)(
						(Node)(((ArrayList<?>)valueNew.getXmlRef()).get(0))).getParentNode().getParentNode().getParentNode(); //slot in which we need to modify the 
				// slot name
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				slot.setAttribute("name", tag.getId()); //just set the new slot name - no need to handle super :)
		}
		
	}
	


	/**
	 * Builds a new Slot named code, whose values are the comma-separated entries of mapping, and
	 * puts it as the first child of the object's element, ahead of everything it already holds.
	 */
	public void addSlot(
			XdsObjBase xObj, String code, String mapping, ArchiveLogMessage log) throws Exception 
	{
			log.info("addSlot "+code+", with value :"+mapping);

			//do the change
			Element doc = xObj.getXmlRef();
			
			//create element List<Str>
			Element slot = createSlot(doc.getOwnerDocument(), code, mapping);
			if(log.shouldLogFinest())
				log.finest(XmlDumpUtil.elemToString(slot));
			doc.insertBefore(slot, doc.getFirstChild());
			// The tag map entry under the new name and the slot cache were built from the DOM
			// before the insertion, so both are dropped after it.
			xObj.getTagMap().remove(code);
			xObj.setSlots_cache(null); //TODO should not be necessary
		
	}
	
	
	
	/**
	 * The classification argument has the form "separator,nodeRepIndex,schemaIndex,valueIndex" and
	 * defaults to "\\^,0,1,2", a literal caret. The separator goes to String.split as a regex. For example, separator
	 * "-" with indexes 0,1,2 turns "A-B-C" into nodeRepresentation "A", scheme "B" and localized
	 * string "C".
	 */
	public void splitToClassification(
			String code, 
			XdsValue<?> value, 
			XdsTagBase tag, 
			String mapping, 
			XdsObjBase xObj, 
			ArchiveLogMessage log,
			String classification) throws Exception
	{
		if(value == null || value.value() == null) {
			log.addFine("splitSlot2Classification FROM "+tag.getName()+", is null - do not set to :"+mapping);
			return;
		}
			
		// Only string and date sources can be split; the value is turned into text with +"" before
		// splitting.
		if(!(value instanceof XdsValueString) 
				&& !(value instanceof XdsValueDate)) {
			throw new Exception("XdsValueString and XdsValueDate are supported for splitSlot2Classification - but source tag is of value :"+
					value.getClass().getName()+" / "+value);
			
		}
		
		//TODO support MD :)
		
		XdsTagBase tagTo = xObj.getTagFromReaderMap(mapping);
		XdsValue<?> valueTo = xObj.getValue(tagTo);
		
		// The target is read from the same object, and a missing target value ends the method
		// quietly. A target that exists must be read by TagReaderClassification, or the method
		// throws.
		if(valueTo == null) {
			log.addFine("XdsValueString setFrom TO "+tagTo.getName()+", is null - do not set");
			return;
		}
		
		if(!(tagTo.getReader() instanceof TagReaderClassification)) {
			throw new Exception("splitSlot2Classification only possible with TO TagReaderClassification tag but found :"+
					tag.getReader().getClass().getName());
		}
		
		if(classification == null) classification = "\\^,0,1,2";
		// The classification string is split on commas, so the separator itself cannot be a comma,
		// and exactly four parts are required.
		String[] args = classification.split(",");
		
		if(args.length != 4) {
			throw new Exception("splitSlot2Classification needs 4 argumetns in classification - e.g (^,0,1,2) but found :"+classification);
		}
		
		String nodeRep = null;
		String schema = null;
		String locString = null;
		
		//TODO support other types than XdsValueString :)
		log.addFine("splitSlot2Classification having value "+value.value()+", split with :"+args[0]);
		// args[0] is used as a regex. String.split drops trailing empty strings, so 'A^B^' gives
		// only two parts and index 2 then throws. Indexes are checked only against the upper
		// bound; a negative or non-numeric index fails in array access or in parseInt instead.
		String[] values = ((value.value()+"").split(args[0]));
		
		int v = Integer.parseInt(args[1]);
		if(v >= values.length) {
			throw new Exception("splitSlot2Classification having int 1 to map at position :"+v+", but only having :"+values.length+", values");
		}
		nodeRep = values[v];
		
		v = Integer.parseInt(args[2]);
		if(v >= values.length) {
			throw new Exception("splitSlot2Classification having int 2 to map at position :"+v+", but only having :"+values.length+", values");
		}
		schema = values[v];
		
		v = Integer.parseInt(args[3]);
		if(v >= values.length) {
			throw new Exception("splitSlot2Classification having int 3 to map at position :"+v+", but only having :"+values.length+", values");
		}
		
		locString = values[v];
		
		log.addInfo("splitSlot2Classification - nodeRep :"+nodeRep+", schema :"+schema+", locString :"+locString);
		// setToClassification takes the scheme, the localized string and the node representation
		// in that order, not in the order of the indexes.
		setToClassification(valueTo, schema, locString, nodeRep, log);
		
	}
	
	/**
	 * Like splitToClassification, but it writes plain text. The source value is split with
	 * args[0], and the parts named by the remaining indexes are joined with nothing between them,
	 * then written to the target slot or ExternalIdentifier. With the default classification,
	 * 'A^B^C' becomes 'ABC'; with '-,2,0', 'X-Y-Z' becomes 'ZX'. Any number of indexes is allowed,
	 * and with none the target is set to an empty string.
	 */
	public void splitTo(
			String code, 
			XdsValue<?> value, 
			XdsTagBase tag, 
			String mapping, 
			XdsObjBase xObj, 
			ArchiveLogMessage log,
			String classification) throws Exception
	{
		if(value == null || value.value() == null) {
			log.addFine("splitTo FROM "+tag.getName()+", is null - do not set to :"+mapping);
			return;
		}
		
		String valueStr = null;
			
		// A string list is accepted when it holds exactly one entry; an empty list ends quietly
		// and a longer one throws. String and date values are taken through toString.
		if(!(value instanceof XdsValueString) 
				&& !(value instanceof XdsValueDate)) {
			
			if(value instanceof XdsValueStringList) {
				
				if(((XdsValueStringList)value).value().size() == 0) {
					log.addFine("splitTo FROM "+tag.getName()+", is null - do not set to :"+mapping);
					return;
				}
				
				if(((XdsValueStringList)value).value().size() > 1) {
					throw new Exception("XdsValueStringList only supported for splitTo if a single value is provided but received multiple value :"+
							value.getClass().getName()+" / "+value);
				}
				valueStr = ((XdsValueStringList)value).value().get(0);
				
			} else
				throw new Exception("XdsValueString, XdsValueDate and XdsValueStringList with size 1 are supported for splitTo - but source tag is of value :"+
						value.getClass().getName()+" / "+value);
			
		} else valueStr = value.toString();
		
		//TODO support MD :)
		
		XdsTagBase tagTo = xObj.getTagFromReaderMap(mapping);
		XdsValue<?> valueTo = xObj.getValue(tagTo);
		
		if(valueTo == null) {
			log.addFine("splitTo setFrom TO "+tagTo.getName()+", is null - do not set");
			return;
		}
		
		// Only the target's value type is checked here. The reader type is checked later in
		// setToValue, which throws for readers other than TagReaderSlot, TagReaderSlotDate and
		// TagReaderExternalIdentifier.
		if(!(valueTo instanceof XdsValueString) 
				&& !(valueTo instanceof XdsValueDate)) {
			throw new Exception("splitTo only possible with TO XdsValueString or XdsValueDate ");
		}
		
		if(classification == null) classification = "\\^,0,1,2";
		String[] args = classification.split(",");
		
		String newString = "";
		//TODO support other types than XdsValueString :)
		log.addFine("splitTo having value "+valueStr+", split with :"+args[0]);
		String[] values = (valueStr.split(args[0]));
		
		for(int i=1; i<args.length; i++) {
			
			int v = Integer.parseInt(args[i]);
			if(v >= values.length) {
				throw new Exception("splitTo having int to map at position :"+v+", but only having :"+values.length+", values");
			}
			newString+=values[v];
		}
		
		log.addInfo("splitTo new value is :"+newString+", for :"+tagTo.getName());
		// setToValue changes only the DOM; the XdsValue object valueTo is not updated here.
		setToValue(tagTo, valueTo, tag.getName(), newString, log);
		
	}
	
	/**
	 * Rewrites a Classification element in place. Of all rim ValueList elements below it only the
	 * first is kept, and in that list only the first Value, whose text becomes the coding scheme.
	 * The first LocalizedString gets the display value, and the element gets its
	 * nodeRepresentation attribute. When there is no ValueList or LocalizedString, the matching
	 * part is simply not set.
	 */
	private void setToClassification(
			XdsValue<?> valueTo,
			String codingScheme,
			String value, 
			String nodeRepresentation, 
			ArchiveLogMessage log) throws IOException {
		
		//TODO replace values - but make the shema available - we need the localized String here and not in the TagReader
		Element elem = (Element)valueTo.getXmlRef();
		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
		
		int len = nl.getLength();
		
		// The NodeList from getElementsByTagNameNS is live, so the loop runs from the last index
		// down; removing an item then never shifts the items still to be visited.
		for (int i = len - 1; i >= 0; i--) {
			
			Element e = (Element) nl.item(i);
			
			if(i == 0) {
				NodeList nl2 = e.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
				
				int len2 = nl2.getLength();
				
				for (int a = len2 - 1; a >= 0; a--) {
					// Value elements other than the first are removed from e directly, so they
					// must be direct children of the first ValueList. As in the outer loop, going
					// downwards keeps the remaining indexes valid.
					if(a == 0) {
						Element e2 = (Element) nl2.item(a);
						e2.setTextContent(codingScheme);
					} else e.removeChild(nl2.item(a));
				}
			} else {
				e.getParentNode().removeChild(e);
			}
		}
		
		// getElementsByTagNameNS searches all descendants, so this is the first LocalizedString
		// anywhere under the element.
		NodeList nl2 = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "LocalizedString");
		if(nl2.getLength() > 0) {
			Element e2 = (Element) nl2.item(0);
			e2.setAttribute("value", value);
		}
		
		elem.setAttribute("nodeRepresentation", nodeRepresentation);
		
		
		if(log.shouldLogFinest()) 
			log.finest(XmlDumpUtil.elemToString(elem));
		
	}

	
	/**
	 * Copies a value within one object: the tag named by code is the source and the tag named by
	 * mapping is the target. For example, 'setfrom:Doc.A' with value 'B' copies A into B on every
	 * document. For slot targets both the XdsValue model and the DOM node are updated. For
	 * ExternalIdentifier targets the value attribute is set, and the model only when the source is
	 * a string.
	 */
	public void setFrom(
			String code, 
			XdsValue<?> value, 
			XdsTagBase tag, 
			String mapping, 
			XdsObjBase xObj, 
			ArchiveLogMessage log) throws Exception
	{
		if(value == null || value.value() == null) {
			log.addFine("setFrom FROM "+tag.getName()+", is null - do not set to :"+mapping);
			return;
		}
			
		if(!(value instanceof XdsValueString) 
				&& !(value instanceof XdsValueDate)
				&& !(value instanceof XdsValueStringList)) {
			throw new Exception("XdsValueString and XdsValueDate are supported for setFrom - but source tag is of value :"+
					value.getClass().getName()+" / "+value);
		} else if(value instanceof XdsValueStringList) {
			// A list source must hold at most one entry; an empty list leaves the target
			// unchanged.
			if(((XdsValueStringList)value).value().size() > 1)
				throw new Exception("setFrom is only supported with XdsValueStringList of size 1 - "+
						value.getClass().getName()+" / "+value);
			if(((XdsValueStringList)value).value().size() == 0) return; //no value -> no modification
		}
		
		//TODO support MD :)
		
		XdsTagBase tagTo = xObj.getTagFromReaderMap(mapping);
		XdsValue<?> valueTo = xObj.getValue(tagTo);
		
		if(valueTo == null) {
			log.addFine("setFrom TO "+tagTo.getName()+", is null - do not set");
			return;
		}
		
		if(tagTo.getReader() instanceof TagReaderSlot || tagTo.getReader() instanceof TagReaderSlotDate) {
			Node n = (Node)valueTo.getXmlRef();
			
			log.info("setFrom :"+tag.getName()+", value:"+value.value()+" TO Slot :"+tagTo.getName());
			if (n != null) {
				
				// For slot targets the XML reference must be the text node inside Value, never an
				// element. The cast of valueTo must fit the source: a string or single-entry list
				// needs an XdsValueString target and a date needs an XdsValueDate target, or a
				// ClassCastException is thrown.
				if(n instanceof Element) {
					throw new Exception("XML ref should be Text but is Element");
				} else {
					String val = null;
					if(value instanceof XdsValueStringList) {
						val = ((XdsValueStringList)value).value().get(0);
						((XdsValueString)valueTo).setValue(val);
					} 
					
					if(value instanceof XdsValueString) {
						val = (String)value.value();
						((XdsValueString)valueTo).setValue(val);
					} 
					if(value instanceof XdsValueDate) {
						val = (String)value.value();
						((XdsValueDate)valueTo).setValueStr(val);
					}
					// val was set by exactly one of the three checks above, because value is one
					// of the three accepted types.
					n.setNodeValue(val);
				}
			} else log.info("setFrom :"+tag.getName()+", value:"+value.value()+" TO Slot :"+tagTo.getName()+" - TO is null, unable to set TO");
			
		} else if(tagTo.getReader() instanceof TagReaderExternalIdentifier) {
			Element elem = (Element)valueTo.getXmlRef();
			
			log.info("setFrom :"+tag.getName()+", value:"+value.value()+" TO ExtID :"+tagTo.getName());
			if (elem != null) {
				elem.setAttribute("value", value instanceof XdsValueStringList ? ((XdsValueStringList)value).value().get(0) : (String)value.value());
				if(value instanceof XdsValueString)
					((XdsValueString)valueTo).setValue((String)value.value());
				
			} else log.info("setFrom :"+tag.getName()+", value:"+value.value()+" TO ExtId :"+tagTo.getName()+" - TO is null, unable to set TO");
			
			
		} else {
			// Any other target reader throws, so classifications cannot be filled through setFrom.
			throw new Exception("TagReaderSlot and TagReaderSlotDate and TagReaderExternalIdentifier are supported for TO tag but found :"
							+tag.getReader().getClass().getName());
		}
		
	}
	
	/**
	 * Copies a value across objects, the other way round from setFrom. The tag named by code on
	 * the current object is the target. mapping names the source as 'Doc.', 'SubSet.' or 'Folder.'
	 * plus a tag of the first object in that container. For 'setto:Doc.X' with value 'SubSet.Y',
	 * every document's X receives Y of the first subset. A target without a value is skipped, so
	 * only existing values are overwritten.
	 */
	public void setTo(
			String code, 
			XdsValue<?> valueTo, 
			XdsTagBase tagTo, 
			String mapping, 
			XdsObjBase xObjTo, 
			ArchiveLogMessage log, 
			XdsQRspSubRqParser rspParser) throws Exception
	{
		
		log.fine("setTo : "+tagTo.getName()+", from :"+mapping);
		
		if(valueTo == null || valueTo.value() == null) {
			log.addFine("setTo - TO value is null - do not set "+tagTo.getName()+", is null - do not set to :"+mapping);
			return;
		}
			
		// Only string and date targets are accepted; a list target throws.
		if(!(valueTo instanceof XdsValueString) 
				&& !(valueTo instanceof XdsValueDate)) 
				{
			
			//FIXME String lists
			throw new Exception("XdsValueString and XdsValueDate are supported for setTo - but source tag is of value :"+
					valueTo.getClass().getName()+" / "+valueTo);
		}
		

		//TODO support MD :)
		XdsObjBase xObjFrom = null;
		// A mapping without one of the three container prefixes throws, and an empty container
		// ends the method without change.
		if(mapping.startsWith("Doc.")) {
			mapping = mapping.replaceAll("Doc.", "");
			if(rspParser.getDocs().size() == 0) {
				log.info("setTo NO document found for from mapping :"+mapping);
				return;
			}
			
			xObjFrom = (XdsObjBase)rspParser.getDocs().get(0);
		} else if(mapping.startsWith("SubSet.")) {
			mapping = mapping.replaceAll("SubSet.", "");
			if(rspParser.getSubsets().size() == 0) {
				log.info("setTo NO subset found for from mapping :"+mapping);
				return;
			}
			xObjFrom = (XdsObjBase)rspParser.getSubsets().get(0);	
		} else if(mapping.startsWith("Folder.")) {
			mapping = mapping.replaceAll("Folder.", "");
			if(rspParser.getFodlers().size() == 0) {
				log.info("setTo NO subset found for from mapping :"+mapping);
				return;
			}
			xObjFrom = (XdsObjBase)rspParser.getFodlers().get(0);	
		} else throw new Exception("unsupported mapping :"+mapping);
		
		
		
		XdsTagBase tagFrom = xObjFrom.getTagFromReaderMap(mapping);
		
		if(tagFrom == null) {
			throw new Exception("From tag is unknown :"+mapping);
		}
		
		XdsValue<?> valueFrom = xObjFrom.getValue(tagFrom);
		
		if(valueFrom == null) {
			log.addFine("setTo FROM "+mapping+", is null - do not set");
			return;
		}

		// The source value is cast to String, so the source tag must hold a single text value.
		setToValue(tagTo, valueTo, tagFrom.getName(), (String)valueFrom.value(), log);
	}
	
	
	/**
	 * Writes text into the DOM only. A slot target's XML reference is its text node, whose value
	 * is replaced; an ExternalIdentifier target's element gets the text in its value attribute.
	 * The XdsValue passed in is not updated, and its XML reference must be non-null.
	 */
	private void setToValue(
			XdsTagBase tagTo, 
			XdsValue<?> valueTo, 
			String from, 
			String value, 
			ArchiveLogMessage log) throws Exception {
		
		if(tagTo.getReader() instanceof TagReaderSlot || tagTo.getReader() instanceof TagReaderSlotDate) {
			Node n = (Node)valueTo.getXmlRef();
			log.info("setTo - FROM :"+from+", value:"+value+" TO Slot :"+tagTo.getName());
			n.setNodeValue(value);
			
		} else if(tagTo.getReader() instanceof TagReaderExternalIdentifier) {
			Element elem = (Element)valueTo.getXmlRef();
			
			log.info("setTo - FROM :"+from+", value:"+value+" TO ExtID :"+tagTo.getName());
			elem.setAttribute("value", value);
						
		} else {
			throw new Exception("TagReaderSlot and TagReaderSlotDate and TagReaderExternalIdentifier are supported for TO tag but found :"
							+tagTo.getReader().getClass().getName());
		}
		
	}
	
	/**
	 * code holds two names separated by a comma, an existing slot and the new one, and mapping
	 * holds the comma-separated values of the new slot. With after false the new Slot is appended
	 * as the last child of the existing slot's parent; with true it goes right before the existing
	 * slot. E.g. addSlotBefore with code 'A,B' and mapping 'x,y' puts Slot B with Values x and y
	 * directly ahead of A. The existing slot must have a value, and code must contain the comma.
	 */
	public void addSlotAfter(
			XdsObjBase xObj, String code, String mapping, ArchiveLogMessage log, boolean after) throws Exception 
	{
			//do the change
			Element doc = xObj.getXmlRef();
			String[] args = code.split(",");
			
			XdsTagBase tag = xObj.getTagFromReaderMap(args[0]);
			
			XdsValue<?> value = xObj.getValue(tag);
			log.info("add slot :"+tag.getId());
			
			final Element slot;
			
			// Slot-list values hold an ArrayList of nodes and plain slots a single node; either
			// way the node's third parent is the Slot.
			if(value.getXmlRef() instanceof ArrayList) {
				slot = (Element)(
						(Node)(((ArrayList<?>)value.getXmlRef()).get(0))).getParentNode().getParentNode().getParentNode(); //enclosing Slot element
			} else slot = (Element)((Node)value.getXmlRef()).getParentNode().getParentNode().getParentNode();
			
			if (!slot.getLocalName().equals("Slot"))
				throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");

			if(!after) {
				slot.getParentNode().appendChild(createSlot(doc.getOwnerDocument(), args[1], mapping)); //just add the new slot - no need to handle super :)
			} else slot.getParentNode().insertBefore(createSlot(doc.getOwnerDocument(), args[1], mapping), slot); 
			
			// As in addSlot, the new name's tag map entry and the slot cache are dropped after the
			// DOM change.
			xObj.getTagMap().remove(args[1]);
			xObj.setSlots_cache(null); //TODO should not be necessary
		
	}
	
	
	/**
	 * Builds Slot > ValueList > Value elements in the rim 3.0 namespace, with one Value per
	 * comma-separated entry; 'a,b' gives two Values, and a value cannot itself contain a comma. An
	 * empty string gives one empty Value, since splitting '' yields a single empty part. The slot
	 * is returned without being attached.
	 */
	private Element createSlot(Document doc, String name, String valuesList) {
		Element slot = doc.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
		slot.setAttribute("name", name);
		
		//create element List<Str>
		Element list = doc.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
		slot.appendChild(list);
		
		String[] values = valuesList.split(",");
		for(String val : values) {
			
			Element value = doc.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
			list.appendChild(value);
			value.setTextContent(val);
			
		}
		
		return slot;
	}
	
	

	/**
	 * Removes the XML behind a tag according to its reader type. Attribute and ID readers lose the
	 * attribute, slot readers the whole enclosing Slot, and ExternalIdentifier and Classification
	 * readers the element itself; for a classification list every element is removed. A null value
	 * removes nothing, and readers outside these kinds throw when a value is present.
	 */
	public void remove(String code, XdsValue<?> value, XdsTagBase tag, String mapping, ArchiveLogMessage log) throws Exception
	{
		if(value == null) {
			log.fine("value is null - nothing to remove for tag :"+tag);
			return;
		}
		
		if(mapping != null && mapping.trim().length() > 0) {
			
			// A non-blank mapping is a regex filter that must match the whole value text, as
			// String.matches requires: filter 'urn:.*' removes 'urn:x' but keeps 'x-urn:', and 'a'
			// does not match 'abc'.
			if(value != null && !value.toString().matches(mapping)) {
				log.info("do NOT remove tag :"+tag+", with value :"+value.toString()+", NOT matching filter :"+mapping);
				return;
			}
			log.info("do remove tag :"+tag+", with value :"+value.toString()+", is matching filter :"+mapping);
		} 
		
		//FIXME handle MD
		
		if(tag.getReader() instanceof TagReaderAttribute || tag.getReader() instanceof TagReaderID) {
			log.info("remove attribute :"+tag.getId());
			if(value.getXmlRef() != null)
				((Element)value.getXmlRef()).removeAttribute(tag.getId());
			
		} else if(tag.getReader() instanceof TagReaderSlot || tag.getReader() instanceof TagReaderSlotDate) {
			
			log.info("remove slot :"+tag.getId());
			// For a slot without a value but with an XML reference, the reference is expected to
			// be the Slot element itself; the name check throws otherwise. With a value, the
			// reference is the text node inside Value, and its third parent is the Slot that is
			// removed.
			if(value.value() == null && value.getXmlRef() != null) {
				
				log.info("XML to remove :"+ProxyUtil.elemToString((Element)value.getXmlRef()));
				if (!((Element)value.getXmlRef()).getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+((Element)value.getXmlRef()).getLocalName()+"'");
				
				((Element)value.getXmlRef()).getParentNode().removeChild((Element)value.getXmlRef());
				
			} else {
			
				if(value.getXmlRef() == null) {
					return;
				}
				
				Element slot = (Element)((Node)value.getXmlRef()).getParentNode().getParentNode().getParentNode(); //enclosing Slot element
				log.info("XML to remove :"+ProxyUtil.elemToString(slot));
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				
				slot.getParentNode().removeChild(slot); //just remove the entire slot :)
			}
			
		} else if(tag.getReader() instanceof TagReaderSlotList) {
			
			log.info("remove slotList :"+tag.getId());
			// The same two cases for slot lists, with the text node taken from the first entry of
			// the ArrayList.
			if(value.value() == null && value.getXmlRef() != null) {
				
				log.info("XML to remove :"+ProxyUtil.elemToString((Element)value.getXmlRef()));
				if (!((Element)value.getXmlRef()).getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+((Element)value.getXmlRef()).getLocalName()+"'");
				
				((Element)value.getXmlRef()).getParentNode().removeChild((Element)value.getXmlRef());
				
			} else {
				
				if(value.getXmlRef() == null) {
					return;
				}
				
				Element slot = (Element)(
						(Node)(((ArrayList<?>)value.getXmlRef()).get(0))).getParentNode().getParentNode().getParentNode(); //enclosing Slot element
				log.info("XML to remove :"+ProxyUtil.elemToString(slot));
				if (!slot.getLocalName().equals("Slot"))
					throw new Exception("NO Slot Element '"+slot.getLocalName()+"'");
				
				slot.getParentNode().removeChild(slot); //just remove the entire slot :)
			}
			
		} else if(tag.getReader() instanceof TagReaderExternalIdentifier) {
			
			if(value == null || value.value() == null) {
				log.fine("unable to remove value of TagReaderExternalIdentifier,TagReaderClassification,TagReaderClassificationList with null value ");
				return;
			}
			
			// The reference must be the ExternalIdentifier element; it is detached from its parent
			// together with all its content.
			Element elem = (Element)value.getXmlRef();
			if (!elem.getLocalName().equals("ExternalIdentifier"))
				throw new Exception("NO ExternalIdentifier Element '"+elem.getLocalName()+"'");
			log.info("remove "+ProxyUtil.elemToString(elem));
			//remove
			elem.getParentNode().removeChild(elem);
			
		} else if(tag.getReader() instanceof TagReaderClassification) {
			
			if(value == null || value.value() == null) {
				log.fine("unable to remove value of TagReaderExternalIdentifier,TagReaderClassification,TagReaderClassificationList with null value ");
				return;
			}
			
			Element elem = (Element)value.getXmlRef();
			if (!elem.getLocalName().equals("Classification"))
				throw new Exception("NO Classification Element '"+elem.getLocalName()+"'");
			log.info("remove "+ProxyUtil.elemToString(elem));
			//remove
			elem.getParentNode().removeChild(elem);
			
		} else if(tag.getReader() instanceof TagReaderClassificationList) {

			
			if(value == null || value.value() == null) {
				log.fine("unable to remove value of TagReaderExternalIdentifier,TagReaderClassification,TagReaderClassificationList with null value ");
				return;
			}
			
			// Each Classification of the list is removed in turn. The ArrayList is not a live
			// NodeList, so detaching elements does not change its size or indexes.
			@SuppressWarnings("unchecked")
			ArrayList<Node> list = (ArrayList<Node>)value.getXmlRef();
			for(int i=0; i<list.size(); i++) {
				
				Element elem = (Element)list.get(i);
				if (!elem.getLocalName().equals("Classification"))
					throw new Exception("NO Classification Element '"+elem.getLocalName()+"'");
				log.info("remove "+ProxyUtil.elemToString(elem));
				//remove
				elem.getParentNode().removeChild(elem);
			}
			
		} else {
			
			if(value == null || value.value() == null) {
				log.fine("unable to remove value of TagReaderExternalIdentifier,TagReaderClassification,TagReaderClassificationList with null value ");
				return;
			}
			
			// Readers not handled above are logged and rejected with an exception when a value is
			// present.
			log.info("remove "+ProxyUtil.elemToString((Element)value.getXmlRef()));
			throw new Exception("not supported");
		}
		
	}

}
