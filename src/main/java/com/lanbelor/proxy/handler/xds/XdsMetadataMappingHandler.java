/*
 * Rewrites coded XDS metadata values in a transaction's SOAP message. It edits the DOM in place
 * and uses code maps chosen by the transaction's action. performMapping strips the IHE namespace
 * prefix from the action, looks up that action's code map in the handler config, and takes a
 * cached parser over the response body (or the request body when there is no response). If that
 * parser finds no result, it falls back to a query-request parser over the request body. Each
 * code-map entry names a tag and a mapping spec, and the tag's reader type picks a handler that
 * computes the new value and writes it to the XML node. The spec is either a
 * function_set/addEnd/addStart/rplc directive or a code-map reference resolved by getCm.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderAttribute;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderClassification;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderClassificationList;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderExternalIdentifier;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderID;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderLocalizedString;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlot;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlotClassificationList;
import com.lanbelor.proxy.parser.xds.tagreader.TagReaderSlotList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsMetadataMappingHandler extends ProxyRqRspBaseInjectionHandler {
    public XdsMetadataMappingHandler() throws Exception, ClassNotFoundException {
    }

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
        super.init(handlerCfgMap, index, log);
    }

    @Override
    public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        // Both directions run the same mapping and return false whatever was changed.
        performMapping(trans);
        return false;
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
        performMapping(trans);
        return false;
    }

    protected void performMapping(ProxyTransaction trans) throws Exception {
        ArchiveLogMessage log = trans.log();

        // Direction picks the action string; an action "urn:ihe:iti:2007:X" becomes "X", and that
        // short name is the config key read by getActionCodeMap.
        String action = trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction();
        action = action.replaceAll("urn:ihe:iti:2007:", "");
        // A null result means no code map is configured for this action, so the message is left
        // untouched.
        CodeMap cm = getActionCodeMap(action, log);
        if (cm == null)
            return;
        log.addInfo("XdsMetadataMappingHandler performMapping for action '" + action + "' using CodeMap :"
                + cm.getName());
        // When both messages are present, the parser built from the response body is the one used.
        XdsQRspSubRqParser rspParser = null;
        if (trans.getRspMessage() != null) {
            rspParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
        } else if (trans.getRqMessage() != null) {
            rspParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
        }
        // rspChanged is set after every pass through this branch, whether or not any handler
        // actually altered a value.
        if (rspParser != null && rspParser.resultFound()) {
            mapDocsAndSubs(trans, rspParser, cm);
            trans.setRspChanged(true);
        } else {
            // This fallback reads the request body directly, so it assumes a request message
            // exists when the first parser found nothing.
            XdsQRqParser rqParser = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(), trans);
            if (!rqParser.resultFound()) {
                log.addInfo("XdsMetadataMappingHandler performMapping - NO available parser found action '"
                        + action + " / " + trans.getSpecificAction() + " - do nothing");
                return;
            }
            // Query-request mapping edits the request DOM and does not set rspChanged.
            mapQRq(trans, rqParser, cm);
        }
    }

    protected void mapDocsAndSubs(ProxyTransaction trans, XdsQRspSubRqParser rspParser, CodeMap cm) throws Exception {
        ArchiveLogMessage log = trans.log();
        log.addInfo("XdsMetadataMappingHandler start to mapDocsAndSubs :" + trans.getSpecificAction());
        // Every key of the action's code map is a tag name; its CodeItem value is the mapping spec
        // and its optional classification names another tag whose value some handlers use.
        Iterator<String> it = cm.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            CodeItem ci = cm.getCodeItem(key);
            handleDocAndSubSetMapping(key, ci, rspParser, log);
        }
    }

    protected void handleDocAndSubSetMapping(String key, CodeItem ci, XdsQRspSubRqParser rspParser, ArchiveLogMessage log)
            throws Exception {
        log.addInfo("XdsMetadataMappingHandler map key :" + key + ", mapping :" + ci.getValue() + ", classification :"
                + ci.getClassification());
        // The key prefix selects documents, submission sets or folders and is removed before
        // lookup, so "Doc.author" maps tag "author" on every document; keys with no known prefix
        // default to documents.
        if (key.startsWith("Doc.")) {
            mapXdsObj(rspParser.getDocs(), key.replaceAll("Doc.", ""), ci, log);
        } else if (key.startsWith("SubSet.")) {
            mapXdsObj(rspParser.getSubsets(), key.replaceAll("SubSet.", ""), ci, log);
        } else if (key.startsWith("Folder.")) {
            mapXdsObj(rspParser.getFolders(), key.replaceAll("Folder.", ""), ci, log);
        } else {
            mapXdsObj(rspParser.getDocs(), key, ci, log);
        }
    }

    /**
     * Applies one mapping entry to each object in the container: it resolves the tag, skips
     * objects whose value or inner value is null, and dispatches on the tag's reader type.
     */
    protected void mapXdsObj(XdsContainerBase<?> objs, String code, CodeItem mappingCi, ArchiveLogMessage log)
            throws Exception {
        String mapping = mappingCi.getValue();
        for (int i = 0; i < objs.size(); i++) {
            XdsObjBase xObj = (XdsObjBase) objs.get(i);
            XdsTagBase tag = xObj.getTagFromReaderMap(code);
            XdsValue<?> value = xObj.getValue(tag);
            if (log.shouldLogFine())
                log.fine("mapXdsObj (" + xObj.getObjTypeStr() + "/" + tag.getName() + ") - orgValue :" + value);
            if (value == null || value.value() == null) {
                log.fine("value to map is null - continue");
                continue;
            }
            XdsValue<?> classValue = null;
            // The classification tag's value is only used by handlSlot, as the text appended or
            // prepended in place of the literal suffix of an addEnd/addStart spec.
            if (mappingCi.getClassification() != null) {
                classValue = xObj.getValue(mappingCi.getClassification());
                log.info("mapXdsObj (" + xObj.getObjTypeStr() + "/" + tag.getName() + ") - classification value :"
                        + classValue);
            }
            // With neither a mapping spec nor a classification value there is nothing to apply, so
            // the object is passed over.
            if (classValue != null || mapping != null) {
                if (tag.getReader() instanceof TagReaderClassification) {
                    handleClassification((XdsValueClassification) value, tag, mapping, log, false);
                } else if (tag.getReader() instanceof TagReaderAttribute) {
                    handlAttribute((XdsValueString) value, tag, mapping, log);
                } else if (tag.getReader() instanceof TagReaderSlot) {
                    handlSlot((XdsValueString) value, tag, mapping, log, (XdsValueString) classValue);
                } else if (tag.getReader() instanceof TagReaderSlotList) {
                    handlSlotList((XdsValueStringList) value, tag, mapping, log, false);
                } else if (tag.getReader() instanceof TagReaderExternalIdentifier) {
                    handlExternalIdentifier((XdsValueString) value, tag, mapping, log);
                } else if (tag.getReader() instanceof TagReaderClassificationList) {
                    handleClassificationList((XdsValueClassificationList) value, tag, mapping, log, false);
                } else if (tag.getReader() instanceof TagReaderLocalizedString) {
                    handleLokalizedString((XdsValueString) value, tag, mapping, log);
                } else {
                    // An unknown reader type aborts the whole mapping pass, leaving objects
                    // handled earlier already modified.
                    throw new Exception(" Unsupported reader :" + tag.getReader().getClass().getName() + ", TAGT is : "
                            + tag);
                }
            }
        }
    }

    /**
     * Same key loop as mapDocsAndSubs, but every key is looked up directly on the single
     * query-request object with no Doc./SubSet./Folder. prefixes.
     */
    protected void mapQRq(ProxyTransaction trans, XdsQRqParser rqParser, CodeMap cm) throws Exception {
        ArchiveLogMessage log = trans.log();
        log.addInfo("XdsMetadataMappingHandler start to mapQRq :" + trans.getSpecificAction());
        Iterator<String> it = cm.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            CodeItem ci = cm.getCodeItem(key);
            mapQRqItem(key, ci, log, rqParser);
        }
    }

    protected void mapQRqItem(String key, CodeItem ci, ArchiveLogMessage log, XdsQRqParser rqParser)
            throws Exception {
        // The tag is resolved before the null-value check, and its reader decides which handler
        // runs below.
        XdsTagBase tag = rqParser.getXdsQRq().getqRq().getTagFromReaderMap(key);
        log.addInfo("XdsMetadataMappingHandler map key :" + key + ", mapping :" + ci.getValue());
        XdsValue<?> classValue = null;
        if (ci.getClassification() != null) {
            classValue = rqParser.getXdsQRq().getqRq().getValue(ci.getClassification());
        }
        XdsValue<?> value = rqParser.getXdsQRq().getqRq().getValue(key);
        if (value == null) {
            log.addInfo("XdsMetadataMappingHandler value for key :" + key + " is null - do nothing");
            return;
        }
        log.info(value.getClass().getName() + "/" + value + "");

        // In query mode, ID readers reuse handlAttribute, and slot lists and slot classification
        // lists are handled with isQuery true so that values are wrapped as ('...'); any other
        // reader type is skipped without error, unlike mapXdsObj.
        if (tag.getReader() instanceof TagReaderSlot) {
            handlSlot((XdsValueString) value, tag, ci.getValue(), log, (XdsValueString) classValue);
        } else if (tag.getReader() instanceof TagReaderID) {
            handlAttribute((XdsValueString) value, tag, ci.getValue(), log);
        } else if (tag.getReader() instanceof TagReaderSlotList) {
            handlSlotList((XdsValueStringList) value, tag, ci.getValue(), log, true);
        } else if (tag.getReader() instanceof TagReaderSlotClassificationList) {
            handleClassificationList((XdsValueClassificationList) value, tag, ci.getValue(), log, true);
        }
        log.addInfo("XdsMetadataMappingHandler map value :" + value.getClass().getName() + ", tag.getReader() :"
                + tag.getReader().getClass().getName());
    }

    /**
     * preHandleValue turns the spec into the target string, or null when a code-map lookup misses;
     * handleValue then either returns that string or applies rplc patterns to the current "value"
     * attribute.
     */
    private void handlExternalIdentifier(XdsValueString value, XdsTagBase tag, String mapping, ArchiveLogMessage log)
            throws Exception {
        String val = preHandleValue(mapping, value, tag, log);
        if (val == null)
            return;
        // The parsed value keeps a reference to its DOM element, so both the XML attribute and the
        // cached value are updated to stay in step.
        Element elem = (Element) value.getXmlRef();
        String newV = handleValue(elem.getAttribute("value"), val);
        log.info("XdsMetadataMappingHandler handlExternalIdentifier " + "'" + tag.getName() + "', oldValue :"
                + value + ", newValue :" + newV);
        elem.setAttribute("value", newV);
        value.setValue(newV);
    }

    /**
     * Maps each string of a slot's value list by index; getXmlRef must be a list of nodes parallel
     * to the string list.
     */
    private void handlSlotList(XdsValueStringList value, XdsTagBase tag, String mapping, ArchiveLogMessage log,
            boolean isQuery) throws Exception {
        ArrayList<String> list = value.value();
        for (int i = 0; i < list.size(); i++) {
            String v = mapping;
            String val = list.get(i);
            // set/addEnd/addStart are rejected for lists, while rplc keeps the raw spec in v so
            // handleValue applies the replacements to each node.
            if (mapping.startsWith("function_set:") || mapping.startsWith("function_addEnd:")
                    || mapping.startsWith("function_addStart:"))
                throw new Exception("function_set:,function_addEnd:,function_addStart: not supported for slotList");
            else if (mapping.startsWith("function_rplc:")) {

            } else {
                CodeMap mappingMap = getCm(mapping);
                CodeItem refCi = mappingMap.getCodeItem(val);
                // A lookup miss returns at once, so entries before it stay mapped and the rest are
                // left as they were.
                if (refCi == null) {
                    log.warn("XdsMetadataMappingHandler undable to handlSlotOfList '" + tag.getName() + "' value '"
                            + val + "' not found in mappingMap :" + mapping);
                    return;
                }
                v = refCi.getValue();
            }
            ArrayList<Node> n = (ArrayList<Node>) value.getXmlRef();
            String newV = handleValue(n.get(i).getNodeValue(), v);
            log.info("XdsMetadataMappingHandler handlSlotOfList '" + tag.getName() + "', oldValue :" + val
                    + ", newValue :" + newV);

            // Only the DOM nodes change here; query values are wrapped, e.g. newV "X" becomes
            // "('X')", and the string list inside value keeps its old entries.
            if (isQuery)
                n.get(i).setNodeValue("('" + newV + "')");
            else
                n.get(i).setNodeValue(newV);
        }
    }

    /**
     * Works like preHandleValue, except that addEnd/addStart take the classification tag's value
     * when one is given. Example: value "A" with "function_addEnd:-X" gives "A-X", and with a
     * classification value "B" gives "AB".
     */
    private void handlSlot(XdsValueString value, XdsTagBase tag, String mapping, ArchiveLogMessage log,
            XdsValueString valueClassificationTag) throws Exception {
        String val = mapping;
        if (mapping.startsWith("function_set:")) {
            val = val.replaceAll("function_set:", "");
        } else if (mapping.startsWith("function_addEnd:")) {
            val = value.value()
                    + (valueClassificationTag != null ? valueClassificationTag.value()
                            : val.replaceAll("function_addEnd:", ""));
        } else if (mapping.startsWith("function_addStart:")) {
            val = (valueClassificationTag != null ? valueClassificationTag.value() : val.replaceAll(
                    "function_addStart:", ""))
                    + value.value();
        } else if (mapping.startsWith("function_rplc:")) {

        } else {
            CodeMap mappingMap = getCm(mapping);
            CodeItem refCi = mappingMap.getCodeItem(value.value());
            if (refCi == null) {
                log.warn("XdsMetadataMappingHandler undable to handlSlot '" + tag.getName() + "' value '"
                        + value.value() + "' not found in mappingMap :" + mapping);
                return;
            }
            val = refCi.getValue();
        }
        System.out.println("val :" + val);
        Node n = (Node) value.getXmlRef();
        String newV = handleValue(n.getNodeValue(), val);
        log.info("XdsMetadataMappingHandler handlSlot '" + tag.getName() + "', oldValue :" + value + ", newValue :"
                + newV);
        n.setNodeValue(newV);
        value.setValue(newV);
    }

    /**
     * The attribute to rewrite is named by the tag id rather than a fixed name, which is how ID
     * readers in query mode also reach this method.
     */
    private void handlAttribute(XdsValueString value, XdsTagBase tag, String mapping, ArchiveLogMessage log)
            throws Exception {
        String val = preHandleValue(mapping, value, tag, log);
        if (val == null)
            return;
        Element elem = (Element) value.getXmlRef();
        String newV = handleValue(elem.getAttribute(tag.getId()), val);
        log.info("XdsMetadataMappingHandler handlAttribute " + "'" + tag.getName() + "', oldValue :" + value
                + ", newValue :" + newV);
        elem.setAttribute(tag.getId(), newV);
        value.setValue(newV);
    }

    /**
     * Localized strings carry their text in the element's "value" attribute, which is read and
     * rewritten here.
     */
    private void handleLokalizedString(XdsValueString value, XdsTagBase tag, String mapping, ArchiveLogMessage log)
            throws Exception {
        String val = preHandleValue(mapping, value, tag, log);
        if (val == null)
            return;
        Element elem = (Element) value.getXmlRef();
        String newV = handleValue(elem.getAttribute("value"), val);
        log.info("XdsMetadataMappingHandler handleLokalizedString " + "'" + tag.getName() + "', oldValue :" + value
                + ", newValue :" + newV);
        elem.setAttribute("value", newV);
        value.setValue(newV);
    }

    /**
     * Returns the target string for a spec, or null after logging when a code-map lookup misses.
     * Examples: "function_set:ABC" gives "ABC", and value "A" with "function_addStart:Z" gives
     * "ZA".
     */
    private String preHandleValue(String mapping, XdsValue<?> value, XdsTagBase tag, ArchiveLogMessage log)
            throws Exception {
        String val = mapping;
        if (mapping.startsWith("function_set:")) {
            val = val.replaceAll("function_set:", "");
        } else if (mapping.startsWith("function_addEnd:")) {
            val = value.value() + val.replaceAll("function_addEnd:", "");
        } else if (mapping.startsWith("function_addStart:")) {
            val = val.replaceAll("function_addStart:", "") + value.value();
        } else if (mapping.startsWith("function_rplc:")) {
            // rplc returns the spec untouched so that handleValue, which sees the current XML
            // text, performs the substitution.
            val = mapping;
        } else {
            CodeMap mappingMap = getCm(mapping);
            // The lookup key is the value's string form, since value.value() is concatenated with
            // an empty string.
            CodeItem refCi = mappingMap.getCodeItem(value.value() + "");
            if (refCi == null) {
                log.warn("XdsMetadataMappingHandler undable to handle " + "TAG '" + tag.getName() + "' value '"
                        + value.value() + "' not found in mappingMap :" + mapping);
                return null;
            }
            val = refCi.getValue();
        }
        return val;
    }

    private void handleClassificationList(XdsValueClassificationList value, XdsTagBase tag, String mapping,
            ArchiveLogMessage log, boolean isQuery) throws Exception {
        ArrayList<XdsValueClassification> list = value.value();
        for (int i = 0; i < list.size(); i++) {
            handleClassification(list.get(i), tag, mapping, log, isQuery);
        }
    }

    /**
     * Two-step lookup: the node representation is looked up in the mapping map, and the hit's
     * classification names a destination map in which its value is looked up again. That second
     * hit supplies the new code, display and coding scheme. The spec always goes through getCm, so
     * function_ directives are not interpreted here.
     */
    private void handleClassification(XdsValueClassification value, XdsTagBase tag, String mapping,
            ArchiveLogMessage log, boolean isQuery) throws Exception {
        CodeMap mappingMap = getCm(mapping);
        CodeItem refCi = mappingMap.getCodeItem(value.getNodeRepresentation());
        if (refCi == null) {
            log.warn("XdsMetadataMappingHandler undable to handleClassification " + "'" + tag.getName()
                    + "' NodeRepresentation '" + value.getNodeRepresentation() + "' not found in mappingMap :"
                    + mapping);
            return;
        }
        String mappingRef = refCi.getClassification();
        // Without a destination map reference the second lookup cannot be made, so the
        // classification is left unchanged.
        if (mappingRef == null) {
            log.warn("XdsMetadataMappingHandler undable to handleClassification "
                    + "need classification which points to DestiantionMap in mappingMap reference - e.g. :global:classCodeMapped");
            return;
        }

        mappingMap = getCm(mappingRef);
        CodeItem ci = mappingMap.getCodeItem(refCi.getValue());
        if (ci == null) {
            log.warn("XdsMetadataMappingHandler undable to handleClassification " + "'" + tag.getName()
                    + "' mapped NodeRepresentation '" + refCi.getValue() + "' not found in DestiantionMap '"
                    + mappingMap.getName());
            return;
        }

        log.info("XdsMetadataMappingHandler handleClassification " + "'" + tag.getName() + "', \n\t\t\t"
                + "oldValue :" + value + ",\n\t\t\t" + "newValue :" + "( dsp '" + ci.getDisplay() + "', code '"
                + ci.getCode() + "', schemas '" + ci.getCodingScheme() + "' )");

        // In query mode the node text is replaced by the code and scheme, e.g. code "C1" with
        // scheme "S1" becomes "('C1^^S1')".
        if (isQuery) {
            Node n = (Node) value.getXmlRef();
            String newV = "('" + ci.getCode() + "^^" + ci.getCodingScheme() + "')";
            log.info("XdsMetadataMappingHandler handleSlotClassification " + "'" + tag.getName()
                    + "', oldValue :" + value + ", newValue :" + newV);
            n.setNodeValue(newV);
        } else {
            Element elem = (Element) value.getXmlRef();
            // The NodeList is live, so it is walked backwards; removing later ValueList elements
            // then leaves the indices still to be visited unchanged.
            NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
            int len = nl.getLength();
            for (int i = len - 1; i >= 0; i--) {
                Element e = (Element) nl.item(i);
                // Set Value under <ValueList>
                if (i == 0) {
                    NodeList nl2 = e.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
                            "Value");
                    int len2 = nl2.getLength();
                    for (int j = len2 - 1; j >= 0; j--) {
                        // we reuse the first position for our value - the rest
                        // is removed
                        if (j == 0)
                            ((Element) nl2.item(j)).setTextContent(ci.getCodingScheme());
                        else
                            e.removeChild(nl2.item(j));
                    }
                } else // remove all other ValueList nodes - the scheme and
                       // display and the code is the same
                    e.getParentNode().removeChild(e);
            }
            // Only the first LocalizedString found under the classification gets the new display
            // text.
            NodeList nl2 = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
                    "LocalizedString");
            if (nl2.getLength() > 0)
                ((Element) nl2.item(0)).setAttribute("value", ci.getDisplay());
            // The new code is written to nodeRepresentation last, after the scheme and display
            // elements have been rewritten.
            elem.setAttribute("nodeRepresentation", ci.getCode());
        }
    }

    /**
     * Returns newV unless it is an rplc spec; in that case the comma-separated pattern=replacement
     * pairs are applied in order to oldV as regexes. A pair without "=" deletes its matches, e.g.
     * "function_rplc:a=b,c" turns "acad" into "bcbd" and then into "bbd". A null oldV is returned
     * as null.
     */
    private String handleValue(String oldV, String newV) {
        if (newV.startsWith("function_rplc:")) {
            if (oldV == null)
                return oldV;
            newV = newV.replaceAll("function_rplc:", "");
            String[] rplcs = newV.split(",");
            for (int i = 0; i < rplcs.length; i++) {
                String[] vals = rplcs[i].split("=");
                oldV = oldV.replaceAll(vals[0], vals.length == 1 ? "" : vals[1]);
            }
            return oldV;
        }
        return newV;
    }

    /**
     * The prefix picks the mapper and is stripped from the map name, e.g. "global:classCodeMapped"
     * names map "classCodeMapped" in the global mapper; names without a prefix go to the proxy
     * mapper.
     */
    public static CodeMap getCm(String mapping) throws Exception {
        if (mapping.startsWith("global:"))
            return GlobalCodeMapper.getCodeMapper().getCodeMapNotNull(mapping.replaceAll("global:", ""));
        else if (mapping.startsWith("proxy:"))
            return ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(mapping.replaceAll("proxy:", ""));
        else if (mapping.startsWith("hl7:"))
            return HL7CodeMapper.instance().getMapper().getCodeMapNotNull(mapping.replaceAll("hl7:", ""));
        return ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(mapping);
    }

    private CodeMap getActionCodeMap(String action, ArchiveLogMessage log) throws Exception {
        // The handler config value stored under the short action name is the name of the code map
        // to use; without such an entry the action is not mapped.
        String acCm = getCfgValueStr(action, null);
        if (acCm == null) {
            log.info("XdsMetadataMappingHandler - codeMap for action :" + action + ", is null - do nothing");
            return null;
        }
        return getCodeMap(acCm, true);
    }
}
