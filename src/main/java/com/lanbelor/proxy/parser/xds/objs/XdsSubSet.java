/*
 * Represents a submission set parsed from a DOM element, with tag constants pairing an identifier
 * or slot name with a display name and a value reader. Two static maps index the tags, readerMap
 * by id and readerNameMap by short name. registerTags can add more tags at run time from a code
 * map, so every XdsSubSet shares the same tag set, which may be extended. Instances are made
 * through XdsObjFac inside a container and can walk their children with document or folder
 * iterators.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorDocChilds;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorFolderChilds;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagDate;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * SubmissionSet - Object with Tags
 */
public class XdsSubSet extends XdsObjBase {

  /**
   * External-identifier tags such as this one are keyed by a fixed scheme URN and read with the
   * external-identifier reader.
   */
  public static final XdsTagString T_UniqueID = new XdsTagString(
      "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", "SubmissionSetUniqueID", XdsTagReaderFac
          .getTagReaderExtIndentifier());

  public static final XdsTagString T_PatId = new XdsTagString(
      "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", "SubmissionSetPatientID", XdsTagReaderFac
          .getTagReaderExtIndentifier());

  public static final XdsTagString T_SourceID = new XdsTagString(
      "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832", "SubmissionSetSourceID", XdsTagReaderFac
          .getTagReaderExtIndentifier());

  /**
   * Slot-based tags are keyed by the plain slot name; this one uses the date reader, and the
   * author tags below use the multi reader.
   */
  public static final XdsTagDate T_SubmissionTime = new XdsTagDate("submissionTime",
      "SubmissionTime", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagStringList T_AuthorPerson = new XdsTagStringList("authorPerson",
      "AuthorPerson", XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_AuthorInstitution = new XdsTagStringList("authorInstitution",
      "AuthorInstitution", XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_AuthorDepartment = new XdsTagStringList("authorDepartment",
      "AuthorDepartment", XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_AuthorRole = new XdsTagStringList("authorRole", "AuthorRole",
      XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_AuthorSpeciality = new XdsTagStringList("authorSpeciality",
      "AuthorSpeciality", XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_AuthorTelecommunication = new XdsTagStringList(
      "authorTelecommunication", "AuthorTelecommunication", XdsTagReaderFac.getTagReaderSlotMulti());

  public static final XdsTagStringList T_IntendedRecipient = new XdsTagStringList("intendedRecipient",
      "IntendedRecipient", XdsTagReaderFac.getTagReaderSlotMulti());

  /**
   * Keyed by a classification scheme URN and read with the single classification reader.
   */
  public static final XdsTagClassification T_ContentTypeCode = new XdsTagClassification(
      "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", "ContentTypeCode", XdsTagReaderFac
          .getTagReaderClassification());

  /**
   * Static, so one map serves every instance; a put with an id already present replaces the
   * earlier tag.
   */
  private static HashMap<String, XdsTagBase> readerMap = new HashMap<String, XdsTagBase>();
  /**
   * Short-name lookup: the built-in tags use keys such as "PatId", while registered tags use
   * whatever getName() returns.
   */
  private static HashMap<String, XdsTagBase> readerNameMap = new HashMap<String, XdsTagBase>();
  static {
    // T_ID, T_Home, T_Name and T_Description are inherited common tags, registered ahead of the
    // submission-set tags.
    readerMap.put(T_ID.getId(), T_ID);
    readerMap.put(T_Home.getId(), T_Home);
    readerMap.put(T_Name.getId(), T_Name);
    readerMap.put(T_Description.getId(), T_Description);

    readerMap.put(T_UniqueID.getId(), T_UniqueID);
    readerMap.put(T_PatId.getId(), T_PatId);
    readerMap.put(T_SourceID.getId(), T_SourceID);
    readerMap.put(T_SubmissionTime.getId(), T_SubmissionTime);

    readerMap.put(T_AuthorPerson.getId(), T_AuthorPerson);
    readerMap.put(T_AuthorInstitution.getId(), T_AuthorInstitution);
    readerMap.put(T_AuthorTelecommunication.getId(), T_AuthorTelecommunication);
    
    readerMap.put(T_AuthorDepartment.getId(), T_AuthorDepartment);
    readerMap.put(T_AuthorRole.getId(), T_AuthorRole);
    readerMap.put(T_AuthorSpeciality.getId(), T_AuthorSpeciality);
    
    readerMap.put(T_IntendedRecipient.getId(), T_IntendedRecipient);
    readerMap.put(T_ContentTypeCode.getId(), T_ContentTypeCode);

    readerNameMap.put("UniqueID", T_UniqueID);
    readerNameMap.put("PatId", T_PatId);
    readerNameMap.put("SourceID", T_SourceID);
    readerNameMap.put("ContentTypeCode", T_ContentTypeCode);
  }

  /**
   * Unlike the query objects, a submission set is placed in a container; it passes the type value
   * 0.
   */
  XdsSubSet(XdsObjFacCfg cfg, XdsContainerBase<XdsSubSet> container, Element elem) throws Exception {
    super(cfg, container, elem, 0);
  }

  /**
   * Loads extra tags from the code map "RegisterXdsParserTag_SubSet" and adds each one to both
   * maps; when that map is absent it only logs at fine level. Because the maps are static, a call
   * changes the tag set for every XdsSubSet, and a configured tag whose id matches a built-in one
   * replaces it.
   */
  public static void registerTags(ArchiveLogMessage log) throws Exception {
    CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("RegisterXdsParserTag_SubSet");
    if (cm != null) {
      log.info("found '" + cm.size() + "' additional Tags configured for XDS SubSet parser lib");
      Iterator<String> it = cm.keySet().iterator();
      while (it.hasNext()) {
        // Each code item becomes a tag through getXdsTagForCode, and the tag's class and reader
        // are logged below.
        XdsTagBase tag = getXdsTagForCode(cm.getCodeItem(it.next()));
        log.fine("add additional tag :" + tag + " of type " + tag.getClass().getName() + " using reader :"
            + tag.getReader().getClass().getName());
        readerMap.put(tag.getId(), tag);
        readerNameMap.put(tag.getName(), tag);
      }
    } else {
      log.fine("NO additional Tags configured for XDS SubSet parser lib");
    }

  }

  /**
   * Each call creates a fresh iterator over getChilds(); iteratorFolderChilds does the same with
   * the folder iterator.
   */
  public XdsIteratorDocChilds iteratorDocChilds() {
    return new XdsIteratorDocChilds(getChilds());
  }

  public XdsIteratorFolderChilds iteratorFolderChilds() {
    return new XdsIteratorFolderChilds(getChilds());
  }

  @Override
  public String toString() {
    return toString(null, 0);
  }

  public static HashMap<String, XdsTagBase> getReaderMapS() {
    return readerMap;
  }

  @Override
  public HashMap<String, XdsTagBase> getReaderMap() {
    return readerMap;
  }

  @Override
  public HashMap<String, XdsTagBase> getReaderNameMap() {
    return readerNameMap;
  }

  
  
}
