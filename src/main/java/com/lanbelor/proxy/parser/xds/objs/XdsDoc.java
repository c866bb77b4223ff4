/*
 * Keeps the registry of tags that read a document entry's metadata from its XML, and lets a
 * document read values and walk to related objects. A static initializer fills readerMap, keyed by
 * each tag's XML id (an attribute or slot name, or a scheme URN), and readerNameMap, keyed by a
 * short name. registerTags can add or replace tags from a code map at run time. getReaderMap and
 * getReaderNameMap override base-class methods, so every instance reaches the same two static
 * maps. Instance methods read the reference id list through its tag, read versionName from the
 * backing element, and build iterators over the parent and child lists held by the base class.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorDocChilds;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorDocParent;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorFolderParent;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagDate;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Document entry. Each tag is read from an attribute, slot, external identifier or classification,
 * according to the reader it carries.
 */
public class XdsDoc extends XdsObjBase{
	/**
	 * readerMap is keyed by the tag id as it appears in the XML, and readerNameMap by a short
	 * name. Both are static and shared by every document, so registerTags changes them for all
	 * instances.
	 */
	private static HashMap<String, XdsTagBase> readerMap  = new HashMap<>();
	private static HashMap<String, XdsTagBase> readerNameMap = new HashMap<>();

	/**
	 * Attribute-reader tags (mimeType, status and objectType below) take their value from an
	 * attribute of the entry element rather than from a slot.
	 */
	public static final XdsTagString T_MimeType = new XdsTagString("mimeType","MimeType",XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_Status = new XdsTagString("status","Status",XdsTagReaderFac.getTagReaderAttribute());
	/**
	 * Single-value slot tags. Each yields one string per document.
	 */
	public static final XdsTagString T_Hash = new XdsTagString("hash","Hash",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_Size = new XdsTagString("size","Size",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_LanguageCode = new XdsTagString("languageCode","LanguageCode",XdsTagReaderFac.getTagReaderSlot());
	/**
	 * The three date tags use the date slot reader, so they produce XdsTagDate values rather than
	 * plain strings.
	 */
	public static final XdsTagDate T_CreationTime= new XdsTagDate("creationTime","CreationTime",XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagDate T_ServiceStartTime= new XdsTagDate("serviceStartTime","ServiceStartTime",XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagDate T_ServiceStopTime= new XdsTagDate("serviceStopTime","ServiceStopTime",XdsTagReaderFac.getTagReaderSlotDate());
	public static final XdsTagString T_SourcePatientId= new XdsTagString("sourcePatientId","SourcePatientId",XdsTagReaderFac.getTagReaderSlot());
	/**
	 * For external identifiers and classifications the id is the scheme URN matched in the XML,
	 * not a readable name.
	 */
	public static final XdsTagString T_UniqueID = new XdsTagString("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab","DocumentUniqueID",XdsTagReaderFac.getTagReaderExtIndentifier());
	public static final XdsTagString T_RepositoryUniqueId = new XdsTagString("repositoryUniqueId","RepositoryUniqueId",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_PatId = new XdsTagString("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427","DocumentPatientID",XdsTagReaderFac.getTagReaderExtIndentifier());	
	
	/**
	 * Multi-value slot tags return every value of the slot as a list, not only the first.
	 */
	public static final XdsTagStringList T_AuthorPerson= new XdsTagStringList("authorPerson","AuthorPerson",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_AuthorInstitution= new XdsTagStringList("authorInstitution","AuthorInstitution",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_AuthorDepartment= new XdsTagStringList("authorDepartment","AuthorDepartment",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_AuthorRole= new XdsTagStringList("authorRole","AuthorRole",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_AuthorSpeciality= new XdsTagStringList("authorSpeciality","AuthorSpeciality",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_AuthorTelecommunication= new XdsTagStringList("authorTelecommunication","AuthorTelecommunication",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_LegalAuthenticator= new XdsTagStringList("legalAuthenticator","LegalAuthenticator",XdsTagReaderFac.getTagReaderSlotMulti());
	public static final XdsTagStringList T_SourcePatientInfo= new XdsTagStringList("sourcePatientInfo","SourcePatientInfo",XdsTagReaderFac.getTagReaderSlotMulti());
	
	/**
	 * Classification tags are matched by scheme URN. T_EventCode is the only one here with the
	 * list reader.
	 */
	public static final XdsTagClassification T_TypeCode = new XdsTagClassification("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983","TypeCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_PracticeSettingCode = new XdsTagClassification("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead","PracticeSettingCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_HealthcareFacilityTypeCode = new XdsTagClassification("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1","HealthcareFacilityTypeCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_FormatCode = new XdsTagClassification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d","FormatCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_ConfidentialityCode = new XdsTagClassification("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f","ConfidentialityCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassification T_ClassCode = new XdsTagClassification("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a","ClassCode",XdsTagReaderFac.getTagReaderClassification());
	public static final XdsTagClassificationList T_EventCode = new XdsTagClassificationList("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4","EventCode",XdsTagReaderFac.getTagReaderClassificationList());
	
	public static final XdsTagString T_ObjectType = new XdsTagString("objectType","ObjectType",XdsTagReaderFac.getTagReaderAttribute());
	
	public static final XdsTagString T_AccessionNumber = new XdsTagString("accessionNumber","AccessionNumber",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_NumberStudyRelatedImages = new XdsTagString("numberStudyRelatedImages","NumberStudyRelatedImages",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_NumberStudyRelatedInstances = new XdsTagString("numberStudyRelatedInstances","NumberStudyRelatedInstances",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_SeriesDescription = new XdsTagString("seriesDescription","SeriesDescription",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_StudyDescription = new XdsTagString("studyDescription","StudyDescription",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_StudyId = new XdsTagString("studyId","StudyId",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_StudyInstanceUID = new XdsTagString("studyInstanceUID","StudyInstanceUID",XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_ReferringPhysician = new XdsTagString("referringPhysician","ReferringPhysician",XdsTagReaderFac.getTagReaderSlot());
			
	
	/**
	 * These ids carry a URN prefix, so they are also entered in readerNameMap under the short
	 * names elgaFlag and elgaHash.
	 */
	public static final XdsTagString T_ElgaFlag = new XdsTagString("urn:elga-bes:elgaFlag","ElgaFlag" ,XdsTagReaderFac.getTagReaderSlot());
	public static final XdsTagString T_ElgaHash = new XdsTagString("urn:elga-bes:elgaHash","ElgaHash" ,XdsTagReaderFac.getTagReaderSlot());
	
	public static final XdsTagString T_IS_ELGA = new XdsTagString("isELGA" ,"isELGA",XdsTagReaderFac.getTagReaderSlot());
	
	/**
	 * Slot holding the CX values that getRefIdListValue splits and filters by identifier type.
	 */
	public static final XdsTagStringList T_RefIdList= new XdsTagStringList("urn:ihe:iti:xds:2013:referenceIdList","RefIdList",XdsTagReaderFac.getTagReaderSlotMulti());
		
	
	
	
	
	static {
		// T_ID, T_Home, T_Name and T_Description are inherited. Putting an id a second time keeps
		// only the later tag.
		readerMap.put(T_ID.getId(),T_ID);
		readerMap.put(T_Home.getId(),T_Home);
		readerMap.put(T_Name.getId(),T_Name);
		readerMap.put(T_Description.getId(),T_Description);	
		
		readerMap.put(T_MimeType.getId(),T_MimeType);
		readerMap.put(T_Status.getId(),T_Status);
		readerMap.put(T_Hash.getId(),T_Hash);
		readerMap.put(T_Size.getId(),T_Size);
		readerMap.put(T_LanguageCode.getId(),T_LanguageCode);
		readerMap.put(T_CreationTime.getId(),T_CreationTime);
		readerMap.put(T_ServiceStartTime.getId(),T_ServiceStartTime);
		readerMap.put(T_ServiceStopTime.getId(),T_ServiceStopTime);
		readerMap.put(T_SourcePatientId.getId(),T_SourcePatientId);
		readerMap.put(T_RepositoryUniqueId.getId(),T_RepositoryUniqueId);
		
		
		// These two tags are keyed by scheme URN, so a lookup in readerMap by a readable name
		// finds nothing. Use readerNameMap with "UniqueID" or "PatId".
		readerMap.put(T_UniqueID.getId(),T_UniqueID);
		readerMap.put(T_PatId.getId(),T_PatId);
		
		
		readerMap.put(T_AuthorPerson.getId(),T_AuthorPerson);
		readerMap.put(T_AuthorInstitution.getId(),T_AuthorInstitution);
		readerMap.put(T_AuthorDepartment.getId(),T_AuthorDepartment);
		readerMap.put(T_AuthorRole.getId(),T_AuthorRole);
		readerMap.put(T_AuthorSpeciality.getId(),T_AuthorSpeciality);
		readerMap.put(T_AuthorTelecommunication.getId(),T_AuthorTelecommunication);
		readerMap.put(T_LegalAuthenticator.getId(),T_LegalAuthenticator);
		readerMap.put(T_SourcePatientInfo.getId(),T_SourcePatientInfo);
		
		readerMap.put(T_TypeCode.getId(),T_TypeCode);
		readerMap.put(T_PracticeSettingCode.getId(),T_PracticeSettingCode);
		readerMap.put(T_HealthcareFacilityTypeCode.getId(),T_HealthcareFacilityTypeCode);
		readerMap.put(T_FormatCode.getId(),T_FormatCode);
		readerMap.put(T_ConfidentialityCode.getId(),T_ConfidentialityCode);
		readerMap.put(T_ClassCode.getId(),T_ClassCode);
		readerMap.put(T_EventCode.getId(),T_EventCode);
		
		readerMap.put(T_ObjectType.getId(),T_ObjectType);
		
		readerMap.put(T_AccessionNumber.getId(),T_AccessionNumber);
		readerMap.put(T_NumberStudyRelatedImages.getId(),T_NumberStudyRelatedImages);
		readerMap.put(T_NumberStudyRelatedInstances.getId(),T_NumberStudyRelatedInstances);
		readerMap.put(T_SeriesDescription.getId(),T_SeriesDescription);
		readerMap.put(T_StudyDescription.getId(),T_StudyDescription);
		readerMap.put(T_StudyId.getId(),T_StudyId);
		readerMap.put(T_StudyInstanceUID.getId(),T_StudyInstanceUID);
		readerMap.put(T_ReferringPhysician.getId(),T_ReferringPhysician);
		
		readerMap.put(T_RefIdList.getId(),T_RefIdList);
		
		
		// T_IS_ELGA has a readable id, so it has no readerNameMap entry.
		readerMap.put(T_IS_ELGA.getId(),T_IS_ELGA);	
		readerMap.put(T_ElgaFlag.getId(),T_ElgaFlag);
		readerMap.put(T_ElgaHash.getId(),T_ElgaHash);
		// Only tags whose id is not a readable name get a short name here; plain slot and
		// attribute tags are found by id alone.
		readerNameMap.put("elgaFlag",T_ElgaFlag);
		readerNameMap.put("elgaHash",T_ElgaHash);
		
		readerNameMap.put("RefIdList",T_RefIdList);
		// The key differs from the tag's own name ("UniqueID" versus "DocumentUniqueID", "PatId"
		// versus "DocumentPatientID"). Tags added by registerTags are keyed by getName() instead.
		readerNameMap.put("UniqueID", T_UniqueID);
		readerNameMap.put("PatId", T_PatId);
	
		readerNameMap.put("TypeCode",T_TypeCode);
		readerNameMap.put("PracticeSettingCode",T_PracticeSettingCode);
		readerNameMap.put("HealthcareFacilityTypeCode",T_HealthcareFacilityTypeCode);
		readerNameMap.put("FormatCode",T_FormatCode);
		readerNameMap.put("ConfidentialityCode",T_ConfidentialityCode);
		readerNameMap.put("ClassCode",T_ClassCode);
		readerNameMap.put("EventCode",T_EventCode);
		
	}
	
	
	
	
	
	
	/**
	 * Package-private, so documents are created only by code in this package, usually a factory
	 * given the container and the parsed element.
	 */
	XdsDoc(XdsObjFacCfg cfg, XdsContainerBase<XdsDoc> container,Element elem){
		super(cfg,container,elem,1);
	}
	
	/**
	 * The first referenceIdList value (CXi) whose identifier type (CX.5) is identifierType, whole,
	 * e.g. "4711^^^&amp;1.2.3&amp;ISO^urn:ihe:iti:xds:2013:accession"; null when there is none, or an
	 * exception with errorIfNotFound.
	 */
	public String getRefIdListValue(String identifierType, boolean errorIfNotFound, STL stl) throws Exception{
		// The code allows a null list, or a list with a null value, for a document without the
		// slot. Both fall through to the not-found handling below.
		XdsValueStringList refIds = T_RefIdList.getXValue(this);
		if (refIds != null && refIds.value() != null){
			for (String refId : refIds.value()){
				// The limit -1 keeps trailing empty fields. For example,
				// "4711^^^&1.2.3&ISO^urn:ihe:iti:xds:2013:accession" splits into five parts, and
				// cx[4] is the type URN. "a^^^^" also gives five parts, with cx[4] equal to "".
				String[] cx = refId.split("\\^", -1);
				// Values with fewer than five components have no CX.5 and are skipped. The first
				// match in list order wins, so later duplicates of the same type are never
				// returned.
				if (cx.length > 4 && cx[4].equals(identifierType)) return refId;
			}
		}
		// Thrown before any logging, so stl is used only on the quiet not-found path.
		if (errorIfNotFound) throw new Exception("no referenceIdList value of type '"+identifierType+"' in doc "+getId());
		stl.trace("no referenceIdList value of type '"+identifierType+"' in doc "+getId());
		return null;
	}

	/**
	 * Reads the registry version name of this entry from its XML. It does not depend on any tag in
	 * readerMap.
	 */
	public String versionInfo(){
		
		if (this.getXmlRef()!= null){
			// Searches only the rim 3.0 namespace and returns versionName of the first match. With
			// no XML or no such element the result is null; an element without the attribute gives
			// "".
			NodeList nl=this.getXmlRef().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo");
			if (nl!= null && nl.getLength()>0){
				// getElementsByTagNameNS returns only Element nodes, so the cast holds. When
				// several VersionInfo elements exist, only the first in document order counts.
				Element el= (Element)nl.item(0);
				String ver = el.getAttribute("versionName");
				return ver;
			}
		}
		
		return null;
		
	}
	
	
	// registers additional document tags configured in the code map
	public static void registerTags(ArchiveLogMessage log) throws Exception{
		// A null code map means nothing is configured, and the built-in tags are left unchanged.
		CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("RegisterXdsParserTag_Doc");
		if(cm!=null){
			log.info("found '"+cm.size()+"' additional Tags configured for XDS Doc parser lib");
			// Each key's code item becomes one tag. Calling this again re-puts the same ids and
			// names, so repeated calls add no duplicates.
			Iterator<String> it = cm.keySet().iterator();
			while(it.hasNext()){
				XdsTagBase tag = getXdsTagForCode(cm.getCodeItem(it.next()));
				// tag is dereferenced here, so getXdsTagForCode must return a tag for every key.
				log.fine("add additional tag :"+tag+" of type "+tag.getClass().getName()+" using reader :"+tag.getReader().getClass().getName());
				// The put replaces any built-in tag with the same id or name. A configured tag can
				// therefore override a static one for every document.
				readerMap.put(tag.getId(), tag);
				// The short name comes from the tag's getName(), unlike the hand-picked keys in
				// the static initializer.
				readerNameMap.put(tag.getName(), tag);
			}
			
		}else{
			log.fine("NO additional Tags configured for XDS Doc parser lib");
		}
	}
	
	
	public XdsParent<XdsSubSet> getSubSetRef(){
		// The cast goes through the raw type because the generic types do not convert directly. It
		// is unchecked and treats the parent at index 0 as the subset.
		return (XdsParent<XdsSubSet>)(XdsParent)getSingleParentRef(0);
	}			
	
	
	/**
	 * A new iterator is created on each call, so two callers do not share position.
	 */
	public XdsIteratorDocChilds iteratorDocChilds(){
		// Walks the children from getChilds().
		return new XdsIteratorDocChilds(getChilds());
	}
	
	
	public XdsIteratorFolderParent iteratorFolderParents(){
		// Both parent iterators start from the same getParents() list; which parents each one
		// yields is up to the iterator class.
		return new XdsIteratorFolderParent(getParents());
	}
		
	/**
	 * Built over the same getParents() list as iteratorFolderParents. Only the iterator class
	 * differs.
	 */
	public XdsIteratorDocParent iteratorDocParents(){
		return new XdsIteratorDocParent(getParents());
	}
	
	
	
	
	
	
	@Override
	public String toString(){
		// The null configuration and 0 are passed to the configurable overload, so its handling of
		// a null config decides the text produced.
		return toString((XdsObjToStringCfg)null,0);
	}

	/**
	 * Static access to the same map that getReaderMap returns.
	 */
	public static HashMap<String, XdsTagBase> getReaderMapS() {
		// Returns the live static map, not a copy. Any change a caller makes is seen by every
		// document and by later lookups.
		return readerMap;
	}

	@Override
	public HashMap<String, XdsTagBase> getReaderMap() {
		// Every instance returns the same static map, including tags added later by registerTags.
		return readerMap;
	}	
	
	@Override
	public HashMap<String, XdsTagBase> getReaderNameMap() {
		// Holds only the short names from the static initializer plus any registered tags. A tag
		// missing here may still be found by id in readerMap.
		return readerNameMap;
	}	
}
