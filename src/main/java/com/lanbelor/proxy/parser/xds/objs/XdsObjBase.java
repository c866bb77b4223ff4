/*
 * Common base for parsed registry objects such as subsets, documents, folders, associations and
 * placeholders. Each object wraps an XML element and an id and reads tag values on demand through
 * the reader attached to each XdsTagBase, found by id or by name in the subclass's reader maps.
 * Objects link to each other through lists of child and parent references, each carrying its
 * association; getSingleParentRef, the indented toString tree walk and remove all work over these
 * lists. getXdsTagForCode builds tags at run time from code pairs of the form "id,name" and
 * "type,reader".
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorAssocChilds;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorChild;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorParent;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagDate;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;
import com.lanbelor.xds.codes.mapping.CodeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XdsObjBase {
	/**
	 * The values 0 to 6 double as indexes into typeStr, so a new type needs its name appended
	 * there in the same position.
	 */
	public static final int								TYPE_SUBSET			= 0;
	public static final int								TYPE_DOC			= 1;
	public static final int								TYPE_FOLDER			= 2;
	public static final int								TYPE_ASSOC			= 3;
	public static final int								TYPE_EMPTY_REF		= 4;
	public static final int								TYPE_QUERY_GET_ALL	= 5;
	public static final int								TYPE_QUERY_FIND_DOCS= 6;
	
	public static final int								TYPE_QUERY_UNSUPPORTED = -1;
	/**
	 * Indexed by objType; -1 and any value past the end print as "UNKNOWN_TYPE :n" in
	 * typeToString.
	 */
	private static final String[]						typeStr				= { "XdsSubSet", "XdsDoc", "XdsFolder", "XdsAssoc", "XdsEmptyRef" ,"XdsQueryGetAll","XdsQueryFindDocs"};

	/**
	 * Reads the same "id" attribute that the element constructor copies into the id field.
	 */
	public static final XdsTagString					T_ID				= new XdsTagString("id", "UUID", XdsTagReaderFac.getTagReaderID());
	public static final XdsTagString					T_Name				= new XdsTagString("Name", XdsTagReaderFac.getTagReaderLocalizedString());
	public static final XdsTagString					T_Description		= new XdsTagString("Description", XdsTagReaderFac.getTagReaderLocalizedString());
	public static final XdsTagString					T_Home				= new XdsTagString("home","HomeCommunity", XdsTagReaderFac.getTagReaderAttribute());

	/**
	 * tagMapToString resolves each key here through getReaderMap to get the tag's name, so keys
	 * are expected to be tag ids present in that map.
	 */
	private HashMap<String, XdsValue<?>>				tagMap				= new HashMap<String, XdsValue<?>>();
	private Element										xmlRef				= null;
	private XdsValueString								id					= null;
	private int											objType				= -1;

	/**
	 * Node lists kept between tag reads. Null means not filled yet, and clearCacheParserCache puts
	 * all three back to null.
	 */
	private ArrayList<Node>								slots_cache			= null;
	private ArrayList<Node>								externalIdentifiers_cache = null;
	private ArrayList<Node>								classificationCache_cache = null;

	/**
	 * Each entry links to another object together with the association that joins them; remove and
	 * the toString tree walk both traverse these lists.
	 */
	private ArrayList<XdsChild<XdsObjBase>> childs = new ArrayList<XdsChild<XdsObjBase>>();
	private ArrayList<XdsParent<XdsObjBase>> parents = new ArrayList<XdsParent<XdsObjBase>>();
	
	private XdsObjFacCfg cfg = null;
	private XdsContainerBase<XdsObjBase> container = null;
	

	abstract public HashMap<String, XdsTagBase> getReaderMap();
	/**
	 * A null return means there are no name aliases; getTagFromReaderMap checks for null before
	 * using it.
	 */
	public HashMap<String, XdsTagBase> getReaderNameMap(){ return null; }

	/**
	 * Requires an element and reads the id from its "id" attribute; the id value keeps a link back
	 * to that element.
	 */
	XdsObjBase(XdsObjFacCfg cfg,XdsContainerBase container,Element elem, int objType){
		this.objType = objType;
		this.xmlRef = elem;
		this.container = container;
		this.cfg = cfg;
		
		if (xmlRef == null) {
			throw new IllegalArgumentException("XdsObjBase,elemRef == null ");
		}
		this.id = new XdsValueString(xmlRef.getAttribute(T_ID.getId()));
		this.id.setXmlRef(xmlRef);
	}
	
	/**
	 * Used for objects that have no XML element; xmlRef and container stay null.
	 */
	XdsObjBase(XdsObjFacCfg cfg,String id, int objType){
		this.objType = objType;
		this.cfg = cfg;
		if (id == null) {
			throw new IllegalArgumentException("XdsObjBase,id == null ");
		}
		this.id = new XdsValueString(id);
	}
	
	
	
	/**
	 * For example, key "a,B" with value "string,slot" gives XdsTagString("a","B", slot reader).
	 * Key "a" alone uses "a" as the name. Value "date" alone reuses "date" as the reader name,
	 * which readerForName rejects with an exception. Type names are matched case-insensitively.
	 */
	public static XdsTagBase getXdsTagForCode(CodeItem ci) throws Exception{
		String[] idName = ci.getKey().split(",");
		String[] typeReader = ci.getValue().split(",");
		String id = idName[0];
		String name = id;
		if(idName.length>1) name = idName[1];
		String type = typeReader[0];
		String reader = type;
		if(typeReader.length>1) reader = typeReader[1];
		
		if(type.equalsIgnoreCase("string")) return new XdsTagString(id, name,XdsObjBase.readerForName(reader));
		else if (type.equalsIgnoreCase("date")) return new XdsTagDate(id, name,XdsObjBase.readerForName(reader));
		else if (type.equalsIgnoreCase("stringlist")) return new XdsTagStringList(id, name,XdsObjBase.readerForName(reader));
		else if (type.equalsIgnoreCase("classification")) return new XdsTagClassification(id, name,XdsObjBase.readerForName(reader));
		else if (type.equalsIgnoreCase("classificationlist")) return new XdsTagClassificationList(id, name,XdsObjBase.readerForName(reader));
		
		throw new Exception("unknown XDS Tag type :"+type+", known types are :String, Date, StringList, Classification, ClassificationList");
	}
	
	/**
	 * Maps a case-insensitive reader name to the shared reader instance from XdsTagReaderFac, and
	 * throws for any other name.
	 */
	private static XdsTagReaderBase<?> readerForName(String reader) throws Exception{
		if(reader.equalsIgnoreCase("slot")) return XdsTagReaderFac.getTagReaderSlot();
		else if(reader.equalsIgnoreCase("SlotDate")) return XdsTagReaderFac.getTagReaderSlotDate();
		else if(reader.equalsIgnoreCase("ExternalIdentifier")) return XdsTagReaderFac.getTagReaderExtIndentifier();
		else if(reader.equalsIgnoreCase("ID")) return XdsTagReaderFac.getTagReaderID();
		else if(reader.equalsIgnoreCase("Attribute")) return XdsTagReaderFac.getTagReaderAttribute();
		else if(reader.equalsIgnoreCase("LocalizedString")) return XdsTagReaderFac.getTagReaderLocalizedString();
		else if(reader.equalsIgnoreCase("SlotList")) return XdsTagReaderFac.getTagReaderSlotMulti();
		else if(reader.equalsIgnoreCase("Classification")) return XdsTagReaderFac.getTagReaderClassification();
		else if(reader.equalsIgnoreCase("ClassificationList")) return XdsTagReaderFac.getTagReaderClassificationList();
		else if(reader.equalsIgnoreCase("SlotClassificationList")) return XdsTagReaderFac.getTagReaderSlotClassificationList();
		throw new Exception("unknown XDS Tag reader :"+reader+", known readers are :Slot, SlotDate, ExternalIdentifier, ID, " +
				"Attribute, LocalizedString, SlotList, Classification, ClassificationList, SlotClassificationList");
	}
	
	public Element getXmlRef() {
		return xmlRef;
	}

	public void setXmlRef(Element elemRef) {
		this.xmlRef = elemRef;
	}

	public XdsValueString getId() {
		return id;
	}

	public int getObjType() {
		return objType;
	}

	public String getObjTypeStr() {
		return XdsObjBase.typeToString(objType);
	}
	
	/**
	 * One leading space plus four per level: level 0 gives 1 space and level 2 gives 9.
	 */
	public static String spaceForLevel(int level){
		String space = " ";
		for(int i=0;i<level;i++) space += "    ";
		return space;
	}

	public HashMap<String, XdsValue<?>> getTagMap() {
		return tagMap;
	}

	/**
	 * Empties each list before dropping it, so a list that was handed in through a setter is
	 * emptied for its caller as well.
	 */
	public void clearCacheParserCache(){
		if (slots_cache != null) slots_cache.clear();
		slots_cache = null;
		if(externalIdentifiers_cache != null) externalIdentifiers_cache.clear();
		externalIdentifiers_cache = null;
		if(classificationCache_cache != null) classificationCache_cache.clear();
		classificationCache_cache = null;
	}

	public ArrayList<Node> getSlots_cache() {
		return slots_cache;
	}

	public void setSlots_cache(ArrayList<Node> slotsCache) {
		slots_cache = slotsCache;
	}

	public void setExternalIdentifiers_cache(ArrayList<Node> externalIdentifiersCache) {
		externalIdentifiers_cache = externalIdentifiersCache;
	}

	public ArrayList<Node> getExternalIdentifiers_cache() {
		return externalIdentifiers_cache;
	}

	public ArrayList<Node> getClassificationCache_cache() {
		return classificationCache_cache;
	}

	public void setClassificationCache_cache(ArrayList<Node> classificationCacheCache) {
		classificationCache_cache = classificationCacheCache;
	}
	
	/**
	 * Only an unknown tag id is turned into a string value "XdsTagNotFound:<id>", detected by the
	 * message prefix that getTagFromReaderMap uses. Errors from the reader itself are rethrown.
	 */
	public XdsValue<?> getValueIgnoreIfKeyNotFound(String tagId) throws Exception {
		try{
			XdsTagBase tag = getTagFromReaderMap(tagId);
			return tag.getReader().readTag(this, tag);
		}catch(Exception e){
			if(e.getMessage().startsWith("NO XdsTag found for id")) 
				return new XdsValueString("XdsTagNotFound:"+tagId);
			else
				throw e;
		}
	}
	
	/**
	 * Throws if the id is in neither reader map; otherwise the tag's reader produces the value.
	 */
	public XdsValue<?> getValue(String tagId) throws Exception {
		XdsTagBase tag = getTagFromReaderMap(tagId);
		return tag.getReader().readTag(this, tag);
	}

	public XdsValue<?> getValue(XdsTagBase tag) throws Exception {
		return tag.getReader().readTag(this, tag);
	}

	/**
	 * Reads every tag in the reader map and discards the results; the first exception stops the
	 * remaining reads.
	 */
	public void parseAll() throws Exception{
		HashMap<String, XdsTagBase> tagReaderMap = this.getReaderMap();
		Iterator<String> it =  tagReaderMap.keySet().iterator();
		while(it.hasNext()){
			getValue(it.next());
		}
	}
	/**
	 * Keys are still resolved through this object's own maps, so a key the object does not know
	 * throws.
	 */
	public void parseAll(HashMap<String, XdsTagBase> tagReaderMap) throws Exception{
		Iterator<String> it =  tagReaderMap.keySet().iterator();
		while(it.hasNext()){
			getValue(it.next());
		}
	}
	/**
	 * Reads the given tags directly, with no check that they belong to this object's reader maps.
	 */
	public void parseSpecific(XdsTagBase[] tagsToParse) throws Exception{
		for(int i=0;i<tagsToParse.length;i++){
			getValue(tagsToParse[i]);
		}
	}
	public void parseSpecific(String[] tagsToParse) throws Exception{
		for(int i=0;i<tagsToParse.length;i++){
			getValue(getTagFromReaderMap(tagsToParse[i]));
		}
	}
	
	/**
	 * Looks up the id first, then the name map. getValueIgnoreIfKeyNotFound matches the start of
	 * this exception message, so its text must keep the same prefix.
	 */
	public XdsTagBase getTagFromReaderMap(String tagID) throws Exception{
		XdsTagBase tag =  this.getReaderMap().get(tagID);
		if(tag == null && this.getReaderNameMap() != null) tag = this.getReaderNameMap().get(tagID);
		if(tag == null)
			throw new Exception("NO XdsTag found for id :"+tagID+", class :"+this.getClass().getName());
		return tag;
	}
	
	public String toStringTagMap(int level){
		return tagMapToString(null,level);
	}
	
	/**
	 * With a null config, every entry is printed using the value object's toString, unfiltered and
	 * untruncated. The result is trimmed and prefixed with one space.
	 */
	public String tagMapToString(XdsObjToStringCfg cfg,int level){
		// A parse failure is only printed; the entries already present are still listed.
		if(cfg != null && cfg.isPrintOnlyParsedTags() == false)
			try {
				parseAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		String s = " < TagMag.size, parsedTags '"+tagMap.size()+"' >\n";
		String space = spaceForLevel(level);
		Iterator<String> it = tagMap.keySet().iterator();
		HashMap<String, XdsTagBase> map = getReaderMap();

		while(it.hasNext()){
			String key = it.next().toString();
			XdsTagBase tag = map.get(key);
			
			// Filter lists are chosen by the concrete class name. If no list exists for this
			// class, every entry is printed.
			if(cfg != null && cfg.getDoOnlyPrint() != null ){
				HashMap<String, XdsTagBase> onlyTags = cfg.getDoOnlyPrint().get(this.getClass().getName());
				if(onlyTags != null){
					if(cfg.isReverseDoOnlyPrint()){
						if(onlyTags.containsKey(key)) continue;//only print tags that AREN'T listed in doOnlyPrint
					}else{
						if(!onlyTags.containsKey(key))continue;//only print tags that are listed in doOnlyPrint
					}
				}
			}

			XdsValue<?> val =  tagMap.get(key);
			String value = null;
			// Prints the raw value() when printToStrObj is off; otherwise it prints the value
			// object's own toString.
			if(cfg != null && cfg.isPrintToStrObj() == false) 
				value = val.value()+"";
			else 
				value = val+"";
			
			// For example, with a maximum length of 5, "abcdefgh" prints as "abcde...".
			if(cfg != null && value.length() > cfg.getMaxValuePrintLen()) value = value.substring(0,cfg.getMaxValuePrintLen())+"...";
			String xdsValueType = "";
			// Appends the tag's simple class name, for example ":XdsTagString".
			if(cfg != null && cfg.isPrintValueType()) xdsValueType = ":"+tag.getClass().getName().substring(tag.getClass().getName().lastIndexOf(".")+1);
			
			s += space+" < "+tag.getName()+xdsValueType+" > '"+value+"'\n";
		}
		return " "+s.trim();
	}

	public XdsContainerBase<XdsObjBase> getContainer() {
		return container;
	}

	public XdsObjFacCfg getCfg() {
		return cfg;
	}




	public ArrayList<XdsChild<XdsObjBase>> getChilds() {
		return childs;
	}

	public ArrayList<XdsParent<XdsObjBase>> getParents() {
		return parents;
	}

	public void addChild(XdsChild<XdsObjBase> child){
		childs.add(child);
	}
	public void addParent(XdsParent<XdsObjBase> parent){
		parents.add(parent);
	}

	public XdsIteratorAssocChilds iteratorAssocChilds(){
		return new XdsIteratorAssocChilds(getChilds());
	}

	public XdsIteratorChild iteratorChilds(){
		return new XdsIteratorChild(getChilds());
	}

	public XdsIteratorChild iteratorChilds(int type){
		return new XdsIteratorChild(getChilds(),type);
	}

	public XdsIteratorParent iteratorParents(){
		return new XdsIteratorParent(getParents());
	}
	public XdsIteratorParent iteratorParents(int type){
		return new XdsIteratorParent(getParents(),type);
	}

	/**
	 * With no parents the result is null. With one parent, it is returned only if its type
	 * matches. With several, the type-filtered iterator gives null when none match and throws
	 * IllegalStateException when a second match exists.
	 */
	public XdsParent<XdsObjBase> getSingleParentRef(int type){

		if(getParents().size() == 0) return null;
		if(getParents().size() == 1){
			if(getParents().get(0).getXObj().getObjType() == type) return getParents().get(0);
			return null;
		}
		//getting here means getParents().size() > 1
		XdsIteratorParent it = iteratorParents(type);
		XdsParent<XdsObjBase> o = it.next();
		if(o == null)return null;
		if(it.hasNext()){
			throw new IllegalStateException("XdsObjBase.getSingleParentRef, more than one ref found for type :"+XdsObjBase.typeToString(type));
		}
		return o;
	}




	@Override
	abstract public String toString();
	
	public static String typeToString(int type){
		// Negative values and values past the end of typeStr fall through to the UNKNOWN_TYPE text
		// instead of indexing the array.
		if(type >=0 && type< typeStr.length) return typeStr[type];
		return "UNKNOWN_TYPE :"+type;
	}
	
	public String toString(XdsObjToStringCfg cfg){
		return toString(this,cfg,0);
	}
	public String toString(XdsObjToStringCfg cfg,int level){
		return toString(this,cfg,level);
	}
	
	/**
	 * Writes the header and, if asked, the tags, then each child on its own line. Each child line
	 * is indented by spaceForLevel(level) plus one space: two spaces at level 0 and six at level
	 * 1. Recursion goes through the reference overload so that each child line also shows its
	 * association type.
	 */
	protected String toString(XdsObjBase ob,XdsObjToStringCfg cfg,int level){
		String s = "< "+XdsObjBase.typeToString(ob.getObjType())+" > "+ob.getId();
		if(cfg != null && cfg.isPrintTags()){
			s+= ob.tagMapToString(cfg,level);
		}
		String space = spaceForLevel(level);
		level++;
		XdsIteratorChild childsIt = ob.iteratorChilds();

		XdsObjRef<XdsObjBase> nextObj = childsIt.next();
		while(nextObj != null){
			s += "\n"+space+" "+nextObj.getXObj().toString(nextObj,cfg,level).trim();
			nextObj = childsIt.next();
		}
		
		return s+"\n";
	}
	protected String toString(XdsObjRef<XdsObjBase> ob,XdsObjToStringCfg cfg,int level){
		String relType = "";
		try {
			// If reading the association type fails, the trace is printed and relType stays empty,
			// so the line still prints without a type.
			relType = ob.getAssoc().getValue(XdsAssoc.T_ASSOC_TYPE).value()+"";
			// Strips the two URN prefixes so that only the short type is shown; for example,
			// "urn:ihe:iti:2007:AssociationType:X" becomes "X".
			relType = relType.replaceAll("urn:oasis:names:tc:ebxml-regrep:AssociationType:","");
			relType = relType.replaceAll("urn:ihe:iti:2007:AssociationType:","");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String s = "< "+XdsObjBase.typeToString(ob.getXObj().getObjType())+","+relType+" > "+ob.getXObj().getId();
		if(cfg != null && cfg.isPrintTags()){
			s+= ob.getXObj().tagMapToString(cfg,level);
		}
		String space = spaceForLevel(level);
		level++;
		XdsIteratorChild childsIt = ob.getXObj().iteratorChilds();

		XdsObjRef<XdsObjBase> nextObj = childsIt.next();
		while(nextObj != null){
			s += "\n"+space+" "+nextObj.getXObj().toString(nextObj,cfg,level).trim();
			nextObj = childsIt.next();
		}
		
		return s+"\n";
	}
	
	/**
	 * The XML element is detached first when requested. After that, the links on both sides are
	 * rewritten so that neighbouring objects no longer point at this one.
	 */
	public void remove(boolean removeFromXml){
		if(removeFromXml) removeFromXml();
		clearParentRefs(this);
		clearChildRefs(this);
	}

	/**
	 * For each child whose association has this object as its source, the child's back-links to
	 * this object are dropped. Children without an association are skipped.
	 */
	private void clearChildRefs(XdsObjBase removedObj) {
		XdsIteratorChild childsIt = iteratorChilds();
		XdsChild<XdsObjBase> child = childsIt.next();
		while(child != null){
			XdsAssoc assoc = child.getAssoc();
			if(assoc != null && removedObj.getId().equals(assoc.getSrc().getId())){
				XdsIteratorParent parentIt = child.getXObj().iteratorParents();
				XdsParent<XdsObjBase> parent = parentIt.next();

				// Parent links of the child that point at the removed object itself are dropped,
				// and their association target is replaced by a placeholder.
				while(parent != null){
					if(parent.getXObj().getId().equals(removedObj.getId())){
						parentIt.remove();
						parent.getAssoc().setTarget(new XdsMissingRef(cfg,parent.getAssoc().getTarget().getId().value()));
					}
					parent = parentIt.next();
				}
				// The placeholder keeps the removed object's id, so the association still names it
				// without holding the object.
				assoc.setSrc(new XdsMissingRef(cfg,assoc.getSrc().getId().value()));
			}
			child = childsIt.next();
		}
	}
	
	/**
	 * For each parent whose association targets this object, that parent's child entries for this
	 * object are removed and their associations get a placeholder source. The parent association's
	 * target then becomes a placeholder with the same id.
	 */
	private void clearParentRefs(XdsObjBase removedObj) {
		XdsIteratorParent parentIt = iteratorParents();
		XdsParent<XdsObjBase> parent = parentIt.next();
		while(parent != null){
			XdsAssoc parentAssoc = parent.getAssoc();
			
			if(removedObj.getId().equals(parentAssoc.getTarget().getId())){
				XdsIteratorChild childsIt = parent.getXObj().iteratorChilds();
				XdsChild<XdsObjBase> child = childsIt.next();
				while(child != null){
					if(child.getXObj().getId().equals(removedObj.getId())){
						childsIt.remove();
						child.getAssoc().setSrc(new XdsMissingRef(cfg,child.getAssoc().getSrc().getId().value()));
					}
					child = childsIt.next();
				}
				parentAssoc.setTarget(new XdsMissingRef(cfg,parentAssoc.getTarget().getId().value()));
			}
			parent = parentIt.next();
		}
	}

	/**
	 * Detaches the element from its DOM parent and clears xmlRef, so a later call finds null and
	 * only sets null again.
	 */
	protected void removeFromXml(){
		if(getXmlRef() != null){
			getXmlRef().getParentNode().removeChild(getXmlRef());
		}
		setXmlRef(null);
	}

}
