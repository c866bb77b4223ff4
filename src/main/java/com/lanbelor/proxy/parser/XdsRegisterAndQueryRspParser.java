/*
 * Parses an XDS register or query response SOAP body with a ResultParser, then reads typed values
 * (strings, string arrays, lists, dates, milliseconds) from registry object elements and turns
 * them into XACML attributes. The constructor fills an array of eleven readers whose positions
 * match the TagReader* int constants, so callers pick a reader by number through readStringTag,
 * readMulitiStringTag, readArrayListStringTag or getTagReader. On each read, a reader first looks
 * in a per-instance map keyed by owner id, tag and a reader-specific label. On a miss it reads the
 * element through the shared ResultParser or the DOM and stores the result, but only while reader
 * caching is on. getResultParserObjs stays null until parseRegisterOrQueryResult has run and found
 * objects.
 */
package com.lanbelor.proxy.parser;

import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.query.ResultParsedObjects;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.util.DateFormater;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.attr.IntegerAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class XdsRegisterAndQueryRspParser {
    
    /**
     * Each constant is an index into tagReaders; the constructor builds the array in this same
     * order, so adding a reader means adding both a constant and an array entry at that position.
     */
    public static final int TagReaderExternalIdentifier = 0;
    
    public static final  int TagReaderSlot = 1;
    
    public static final  int TagReaderMultiSlot = 2;
    
    public static final  int TagReaderClassificationNodeRepresentation = 3;
    
    public static final int TagReaderClassificationValue = 4;
    
    public static final int TagReaderMulitClassificationNodeRepresentation = 5;
    
    public static final int TagReaderMulitClassificationValue = 6;
    
    public static final int TagReaderAttribute = 7;
    
    public static final int TagReaderLocalizedString = 8;
    
    public static final int TagReaderSlotDateTime = 9;
    
    public static final int TagReaderSlotDateTimeMillis = 10;

    /**
     * One ResultParser instance is shared by parseRegisterOrQueryResult and by every reader's
     * readTag.
     */
    private ResultParser resultParser = new ResultParser();
    
    private ResultParsedObjects resultParserObjs = null;
    
    private boolean foundRegisterOrQueryResult = false;
    
    /**
     * Set even when parsing yields no objects, so it records that a parse was attempted, not that
     * it succeeded.
     */
    private boolean alreadyParsed = false;
    
    /**
     * Keys are the concatenation id+tag+label built in addToCache. This class only adds entries
     * and never removes them, so values live as long as the parser instance.
     */
    private HashMap readerCacheMap = new HashMap();
    
    /**
     * When false, getFromCache always returns null and addToCache stores nothing, so every read
     * goes to the element.
     */
    private boolean useReaderCache = false;
    
    /**
     * Used for cache debug output and for the regex filtering in TagReaderMultiSlot.
     */
    Logger l = Logger.getLogger(XdsRegisterAndQueryRspParser.class);
    

    public XdsRegisterAndQueryRspParser(boolean useReaderCache) {
        this.useReaderCache = useReaderCache;
        // Array position N must hold the reader named by the constant with value N; for example,
        // index 9 must be TagReaderSlotDateTime, because callers pass TagReaderSlotDateTime (9).
        tagReaders = new XdsTagReaderBase[]{new TagReaderExternalIdentifier(),
                new TagReaderSlot(), new TagReaderMultiSlot(),
                new TagReaderClassificationNodeRepresentation(),
                new TagReaderClassificationValue(),
                new TagReaderMulitClassificationNodeRepresentation(),
                new TagReaderMulitClassificationValue(),
                new TagReaderAttribute(),
                new TagReaderLocalizedString(),
                new TagReaderSlotDateTime(),
                new TagReaderSlotDateTimeMillis()}; 
    }

    /**
     * Returns true and sets foundRegisterOrQueryResult only when parseObjects returns a non-null
     * result. Exceptions from the SOAP body access or parseObjects propagate to the caller.
     */
    public boolean parseRegisterOrQueryResult(ArchiveLogMessage log, SOAPMessage msg)
            throws Exception {
      if(log.shouldLogFine()){
          log.addFine("XdsRegisterAndQueryRspParser, start parseRegisterOrQueryResult, crate new ResultParser");
          log.addFine("XdsRegisterAndQueryRspParser, start parseObjects ....");
      }
      // Replaces any result from an earlier call on this instance.
      resultParserObjs = resultParser.parseObjects(msg.getSOAPBody());
      //first mark, that we have already parsed that parser call
      alreadyParsed = true;
      if(resultParserObjs == null){
        log.addInfo("XdsRegisterAndQueryRspParser, parserObjs are NULL");
        return false;
      }
      foundRegisterOrQueryResult = true;
      // The three counts come from the parsed submission/folder, document and association lists.
      log.addInfo("XdsRegisterAndQueryRspParser, found, subsAndFodlers :"+resultParserObjs.getSubmissionsAndFoldersList().size()+
              ", docs :"+resultParserObjs.getDocumentsList().size()+", assocs :"+resultParserObjs.getAssociationList().size());
      return true;
    }

    public boolean isAlreadyParsed() {
        return alreadyParsed;
    }

    public boolean isFoundRegisterOrQueryResult() {
        return foundRegisterOrQueryResult;
    }

    public ResultParser getResultParser() {
        return resultParser;
    }

    public ResultParsedObjects getResultParserObjs() {
        return resultParserObjs;
    }
    
    /**
     * The cast only succeeds for readers that return String (indices 0, 1, 3, 4, 7, 8). Index 9
     * returns a Date and fails with ClassCastException, and an index outside 0..10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String readStringTag(int tagParserImpl, String id, Element docElem, String tag, boolean useCache) throws Exception{
        return (String)tagReaders[tagParserImpl].readTag(id, docElem, tag, useCache);
    }
    
    /**
     * Meant for TagReaderMultiSlot (2), the only reader whose readTag returns String[].
     */
    public String[] readMulitiStringTag(int tagParserImpl, String id, Element docElem, String tag, boolean useCache) throws Exception{
        return (String[])tagReaders[tagParserImpl].readTag(id, docElem, tag, useCache);
    }
    
    /**
     * The string is parsed as a decimal index, so "2" gives the multi-slot reader; non-numeric
     * text throws NumberFormatException.
     */
    public XdsTagReaderBase getTagReader(String type){
        return tagReaders[Integer.parseInt(type)];
    }
    
    public XdsTagReaderBase getTagReader(int type){
        return tagReaders[type];
    }
    
    /**
     * Matches the two multi-classification readers (5 and 6), which return ArrayList<String>.
     */
    public ArrayList<String> readArrayListStringTag(int tagParserImpl, String id, Element docElem, String tag, boolean useCache) throws Exception{
        return (ArrayList<String>)tagReaders[tagParserImpl].readTag(id, docElem, tag, useCache);
    }
   
    
    
    /**
     * Holds the tag readers, indexed by the TagReader* constants
     * @see XdsTagReaderBase
     */
    private XdsTagReaderBase[] tagReaders = null;
 
    /**
     * Inner class to parse ExternalIdentifier tag (here classificationScheme code), such as a 
     * "CATST"
     */
    class TagReaderExternalIdentifier extends XdsTagReaderBase<String>{

        /**
         * A null from the result parser is stored as null, which getFromCache cannot tell apart
         * from a miss. Such values are therefore re-read on every call.
         */
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "SpecifiedExternalIdentifierValue");
            if(o == null){
                o = resultParser.getSpecifiedExternalIdentifierValue(docElem, tag, useCache);
                addToCache(id, tag, "SpecifiedExternalIdentifierValue", o);
            }
            return (String)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderExternalIdentifier"; 
        }

        @Override
        public String valueToString(Object o) {
            // String concatenation turns a null value into the text "null".
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return new String[]{o+""};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
            // Adds one StringAttribute; o must be a String or the cast in
            // addStringToAttributesList fails.
            addStringToAttributesList(xdsId, id, list, o);
        }
        
    }
    
  
    /**
     * Inner class to parse Slot Tag
     */
    class TagReaderSlot extends XdsTagReaderBase<String>{

    
       
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            // Uses its own label, so the same slot read through the date readers is cached
            // separately from this string form.
            Object o = getFromCache(id, tag, "SpecifiedSlotValue");
            if(o == null){
                o = resultParser.getSpecifiedSlotValue(docElem, tag, useCache);
                addToCache(id, tag, "SpecifiedSlotValue", o);
            }
            return (String)o;
        }
        
        @Override
        public String getReaderTypeStr() {
            return "TagReaderSlot"; 
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return new String[]{o+""};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
           addStringToAttributesList(xdsId, id, list, o);
        }
    }

    
    /**
     * Inner class to parse a Slot Tag and get a date object
     */
    class TagReaderSlotDateTime extends XdsTagReaderBase<Date>{

        @Override
        public Date readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            // The raw slot string is cached, not the Date, so DateFormater.parseDate runs on every
            // call, including cache hits.
            Object o = getFromCache(id, tag, "SpecifiedSlotValueDateTime");
            if(o == null){
                o = resultParser.getSpecifiedSlotValue(docElem, tag, useCache);
                addToCache(id, tag, "SpecifiedSlotValueDateTime", o);
            }
            Calendar cal = DateFormater.parseDate((String)o);
            // Returns null when the slot text cannot be turned into a Calendar by DateFormater.
            if(cal == null){
                return null;
            }
            return cal.getTime();
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderSlotDateTime";
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public Date[] splitValue(Object o) {
            // The value is expected to be the Date returned by readTag; it is wrapped as a
            // one-element array.
            return new Date[]{(Date)o};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
            // Builds a date-time XACML attribute from the Date; the attribute id string must be a
            // valid URI, or new URI throws.
            list.add(new XACMLAttribute(xdsId, new URI(id), null, null, new DateTimeAttribute((Date)o)));
        }
    }
    
    /**
     * Inner class to parse a Slot Tag and get the date in milliseconds
     */
    class TagReaderSlotDateTimeMillis extends XdsTagReaderBase<Long>{

        @Override
        public Long readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            // Like TagReaderSlotDateTime, this caches the raw slot string under its own label and
            // parses it on every call.
            Object o = getFromCache(id, tag, "TagReaderSlotDateTimeMillis");
            if(o == null){
                o = resultParser.getSpecifiedSlotValue(docElem, tag, useCache);
                addToCache(id, tag, "TagReaderSlotDateTimeMillis", o);
            }
            // Missing slot text returns null before parsing is attempted.
            if(o == null){
                return null;
            }
            Calendar cal = DateFormater.parseDate((String)o);
            if(cal == null){
                return null;
            }else{
                // Calendar.getTime().getTime() gives milliseconds since the epoch, boxed as a
                // Long.
                return cal.getTime().getTime();
            }
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderSlotDateTimeMillis";
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public Long[] splitValue(Object o) {
            return new Long[]{(Long)o};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
            // The Long is unboxed into an integer XACML attribute, so a null value throws
            // NullPointerException.
            list.add(new XACMLAttribute(xdsId, new URI(id), null, null, new IntegerAttribute((Long)o)));
        }
    }
    
    /**
     * Inner class to parse multi Slot tag, such as PaperPDA
     */
    class TagReaderMultiSlot extends XdsTagReaderBase<String[]>{

        @Override
        public String[] readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            //if users wants, he can use a regex to filter out the slot values. e.g getting slot S with filter F should be needed
            // "S.FILTER.F"
            int filterIndex = tag.indexOf(".FILTER.");
            String cacheTag = tag;
            String regEx = null;
            if(filterIndex!=-1){
                // indexOf finds the first ".FILTER.", and everything after it is taken as the
                // regex. For "S.FILTER.^A.*" the slot name is "S" and the regex is "^A.*".
                regEx = tag.substring(filterIndex+".FILTER.".length(), tag.length());
                tag = tag.substring(0, filterIndex);
            }
            // The cache key uses the full tag, including any filter part.
            Object o = getFromCache(id, cacheTag, "SpecifiedSlotMultiValue");
            if(o == null){
                // The stripped slot name is passed to the result parser, while the full tag serves
                // only as the cache key.
                List<String> list =  resultParser.getSpecifiedSlotMultiValue(docElem, tag, useCache);
                if(list != null){
                    // The result parser may hand out its own cached list, so a copy is filtered.
                    if(regEx != null) list = new ArrayList<String>(list);
                    Iterator<String> it = list.iterator();
                    if(regEx != null){
                        l.debug("using regEx '"+regEx+"'");
                        while(it.hasNext()){
                            String v = it.next();
                            // String.matches must match the whole value, so the regex "A" drops
                            // "AB" but keeps "A". An invalid regex throws PatternSyntaxException.
                            if(!v.matches(regEx)){
                                l.debug("value :"+v+" does not match regEx '"+regEx+"'");
                                it.remove();
                            }
                        }
                    }
                    o = list.toArray(new String[list.size()]);
                }else{
                    // A missing slot becomes an empty array. Because that array is non-null, later
                    // reads hit the cache instead of querying again.
                    o = new String[0];
                }
                addToCache(id, cacheTag, "SpecifiedSlotMultiValue", o);
            }
           
            return (String[])o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderMultiSlot";
        }

        @Override
        public String valueToString(Object o) {
            // Delegates the array-to-text formatting to ProxyUtil.stringArrToString.
            return ProxyUtil.stringArrToString((String[])o);
        }

        @Override
        public String[] splitValue(Object o) {
            return (String[])o;
        }
        
        @Override
        public boolean isMultiValue(){
            return true;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
            // One string attribute is added per value, all under the same owner id and attribute
            // URI. An empty array adds nothing.
            String[] values = (String[])o;
            for(int i=0; i <values.length; i++){
                addStringToAttributesList(xdsId, id, list, values[i]);
            }
        }
        
    }
    

    /**
     * Inner class to parse  ClassificationNodeRepresentation tag, such as a XA1.0.220UNINOLI34IFB
     */
    class TagReaderClassificationNodeRepresentation extends XdsTagReaderBase<String>{

       
        /**
         * Reads through getClassificationTag with the last flag false;
         * TagReaderClassificationValue passes true and otherwise inherits this class.
         */
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "ClassificationNodeRepresentation");
            if(o == null){
                o = resultParser.getClassificationTag(docElem, tag, useCache, false);    
                addToCache(id, tag, "ClassificationNodeRepresentation", o);
            }
            return (String)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderClassificationNodeRepresentation";
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return new String[]{o+""};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
          addStringToAttributesList(xdsId, id, list, o);
        }
    }
    
    /**
     * Inner class to parse the value of a classification tag, such as a "000380"
     */
    class TagReaderClassificationValue extends TagReaderClassificationNodeRepresentation {
        /**
         * Differs from its parent only in the true flag and the cache label, so both forms of one
         * classification can be cached side by side.
         */
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "TagReaderClassificationValue");
            if(o == null){
                o = resultParser.getClassificationTag(docElem, tag, useCache, true);  
                addToCache(id, tag, "TagReaderClassificationValue", o);
            }
            return (String)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderClassificationValue";
        }
    }
    
    
    /**
     * Inner class to parse ClassificationNodeRepresentation tags in case of multi-valued classification nodes,
     * returning all matching nodeRepresentations as a list
     */
    class TagReaderMulitClassificationNodeRepresentation extends XdsTagReaderBase<ArrayList<String>> {

    
        /**
         * Multi-valued counterpart of TagReaderClassificationNodeRepresentation, using
         * getClassificationTags and returning a list.
         */
        @Override
        public ArrayList<String> readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "ClassificationNodeRepresentations");
            if(o == null){
                o = resultParser.getClassificationTags(docElem, tag, useCache, false);
                addToCache(id, tag, "ClassificationNodeRepresentations", o);
            }
            return (ArrayList<String>)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderMulitClassificationNodeRepresentation";
        }

        @Override
        public String valueToString(Object o) {
            // Uses the list's own toString, so a list holding "a" and "b" prints as "[a, b]".
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return ((ArrayList<String>) o).toArray(new String[0]);
        }
        
        @Override
        public boolean isMultiValue(){
            return true;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
              // Adds one string attribute per list entry, in list order.
              ArrayList<String> str  = (ArrayList<String>)o;
              for(int i=0; i <str.size(); i++){
                  addStringToAttributesList(xdsId, id, list, str.get(i));
              }
            
        }
        
    }
    
    /**
     * Inner class to parse classification tags in case of multi-valued classifications
     */
    class TagReaderMulitClassificationValue extends TagReaderMulitClassificationNodeRepresentation {

  
        @Override
        public ArrayList<String> readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            // Uses its own cache key so that node representations and values read for the same
            // id and tag do not overwrite each other.
            Object o = getFromCache(id, tag, "TagReaderMulitClassificationValue");
            if(o == null){
                o = resultParser.getClassificationTags(docElem, tag, useCache, true);
                addToCache(id, tag, "TagReaderMulitClassificationValue", o);
            }
            return (ArrayList<String>)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderMulitClassificationValue";
        }
       
    }
    
    /**
     * Inner class to parse attribute, such as "id"
     */
    class TagReaderAttribute extends XdsTagReaderBase<String>{

        
        /**
         * Reads a DOM attribute of the element. DOM getAttribute returns an empty string for a
         * missing attribute, so that result is non-null and is cached like a real value.
         */
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "Attribute");
            if(o == null){
                // tag is used directly as the attribute name, and useCache is not involved here.
                o = docElem.getAttribute(tag);
                addToCache(id, tag, "Attribute", o);
            }
            return (String)o;
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderAttribute";
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return new String[]{o+""};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
           addStringToAttributesList(xdsId, id, list, o); 
        }
    }
    
    /**
     * Inner class to parse Localized string tags, equiv.to nodeRepresentation but from Name, e.g. "ihe:PCC"
     */
    class TagReaderLocalizedString extends XdsTagReaderBase<String>{

     
        @Override
        public String readTag(String id, Element docElem, String tag, boolean useCache)
                throws Exception {
            Object o = getFromCache(id, tag, "LocalizedStringValue");
            if(o == null){
                // getLocalizedStringValue takes no cache flag, so the useCache argument has no
                // effect for this reader.
                o = resultParser.getLocalizedStringValue(docElem, tag);
                addToCache(id, tag, "LocalizedStringValue", o);
            }
            return (String)o;
           
        }

        @Override
        public String getReaderTypeStr() {
            return "TagReaderLocalizedString";
        }

        @Override
        public String valueToString(Object o) {
            return o+"";
        }

        @Override
        public String[] splitValue(Object o) {
            return new String[]{o+""};
        }
        
        @Override
        public boolean isMultiValue(){
            return false;
        }

        @Override
        public void addToAttributesList(String xdsId, String id,
                ArrayList<XACMLAttribute> list, Object o) throws Exception {
            addStringToAttributesList(xdsId, id, list, o);  
        }
    }

    /**
     * add an object to the cached object list if we are using the cache
     * @param id the owner xds e.g DocumentEntry id
     * @param tag where do we read from e.g. a tag.attr, a slot....
     * @param what string for the type of cache e.g. attribute for readerTags
     * @param obj the cached object
     */
    private void addToCache(String id, String tag, String what, Object obj){
      // The key is built as id+tag+what with no separator. For example, id "doc1", tag "author"
      // and what "SpecifiedSlotValue" give "doc1authorSpecifiedSlotValue". A null id skips
      // caching, while a null obj is stored as is.
      if(useReaderCache && id != null){
          id = id+tag+what;
          if(l.isDebugEnabled())
              l.debug("addToCache, id '"+id+"', obj '"+obj+"'");
          readerCacheMap.put(id, obj);
      }
    }
    
    /**
     * get object from cached list. return null if none is cached yet
     * @param id the owner xds e.g DocumentEntry id
     * @param tag where do we read from e.g. a tag.attr, a slot....
     * @param what string for the type of cache e.g. attribute for readerTags
     * @return null if not in cache, cached object otherwise
     */
    private Object getFromCache(String id, String tag, String what){
        // Returns null when caching is off, when id is null, when the key is absent, or when null
        // was stored under it.
        if(useReaderCache && id != null){
            id = id+tag+what;
            Object val = readerCacheMap.get(id);
            if(l.isDebugEnabled())
                l.debug("getFromCache, id '"+id+"', val '"+val+"'");
            return val;
        }
        return null;
    }

    /**
     * Helper function to put a String obj into the Attributelist with correct id and uri string
     * @param id the owner xds e.g DocumentEntry id
     * @param XACMLAttributeUri the uri for the attribute as string
     * @param list the prepared attribute list
     * @param o the object to add
     * @throws Exception
     */
    public void addStringToAttributesList(String id, String XACMLAttributeUri, ArrayList<XACMLAttribute> list, Object o) throws Exception{
        // The attribute URI string must parse as a URI, or URISyntaxException is thrown. A
        // non-String o fails the cast.
        list.add(new XACMLAttribute(id, new URI(XACMLAttributeUri), null, null, new StringAttribute((String)o)));
    }
    
    public boolean isUseReaderCache() {
        return useReaderCache;
    }

    /**
     * Switching caching off leaves earlier entries in readerCacheMap, and switching it back on
     * makes them visible again.
     */
    public void setUseReaderCache(boolean useReaderCache) {
        this.useReaderCache = useReaderCache;
    }
}
