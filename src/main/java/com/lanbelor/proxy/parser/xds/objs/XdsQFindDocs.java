/*
 * Models a document-finding query whose tags pair query slot names with display names and with a
 * reader from XdsTagReaderFac that extracts the value. A static block registers every tag, keyed
 * by slot name, in one static map that both getReaderMap and getReaderMapS return. Objects are
 * built through XdsObjFac with no container, and toString prints the id plus, on request, the tag
 * values.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagDate;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Query Object. Contains ony tags for this query.
 */
public class XdsQFindDocs extends XdsObjBase {

  /**
   * Shared by every instance; keys are each tag's getId(), so two tags with the same id would
   * leave only the later one.
   */
  private static HashMap<String, XdsTagBase> readerMap = new HashMap<String, XdsTagBase>();

  /**
   * Keyed by "id" and read with the ID reader, unlike the slot-based tags below.
   */
  public static final XdsTagString T_QID = new XdsTagString("id", "QID", XdsTagReaderFac
      .getTagReaderID());;

  public static final XdsTagString T_PatId = new XdsTagString("$XDSDocumentEntryPatientId",
      "FindDocPatientId", XdsTagReaderFac.getTagReaderSlot());

  /**
   * Read with the multi-slot reader into a string-list tag, so several status values can be held
   * at once.
   */
  public static final XdsTagStringList T_DocumentStatus = new XdsTagStringList("$XDSDocumentEntryStatus",
      "DocumentStatus", XdsTagReaderFac.getTagReaderSlotMulti());
  
  /**
   * Classification-list tags such as this one use the classification-list slot reader.
   */
  public static final XdsTagClassificationList T_FormatCode = new XdsTagClassificationList(
      "$XDSDocumentEntryFormatCode", "FormatCode", XdsTagReaderFac.getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_ConfidentialityCode = new XdsTagClassificationList(
      "$XDSDocumentEntryConfidentialityCode", "ConfidentialityCode", XdsTagReaderFac
          .getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_ClassCode = new XdsTagClassificationList(
      "$XDSDocumentEntryClassCode", "ClassCode", XdsTagReaderFac
          .getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_PracticeSettingCode = new XdsTagClassificationList(
      "$XDSDocumentEntryPracticeSettingCode", "PracticeSettingCode", XdsTagReaderFac
          .getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_HealthcareFacilityTypeCode = new XdsTagClassificationList(
      "$XDSDocumentEntryHealthcareFacilityTypeCode", "HealthcareFacilityTypeCode",
      XdsTagReaderFac.getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_DocumentEntryTypeCode = new XdsTagClassificationList(
      "$XDSDocumentEntryTypeCode", "DocumentEntryTypeCode", XdsTagReaderFac
          .getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_EventCode = new XdsTagClassificationList(
      "$XDSDocumentEntryEventCode", "EventCode", XdsTagReaderFac.getTagReaderSlotClassificationList());

  public static final XdsTagStringList T_AuthorPersons = new XdsTagStringList(
      "$XDSDocumentEntryAuthorPerson", "AuthorPerson", XdsTagReaderFac.getTagReaderSlotMulti());

  /**
   * Each From/To bound is its own tag with the date slot reader, so each bound is stored and
   * looked up on its own.
   */
  public static final XdsTagDate T_CreationTimeFrom = new XdsTagDate(
      "$XDSDocumentEntryCreationTimeFrom", "CreationTimeFrom", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagDate T_CreationTimeTo = new XdsTagDate("$XDSDocumentEntryCreationTimeTo",
      "CreationTimeTo", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagDate T_ServiceStartTimeFrom = new XdsTagDate(
      "$XDSDocumentEntryServiceStartTimeFrom", "ServiceStartTimeFrom", XdsTagReaderFac
          .getTagReaderSlotDate());

  public static final XdsTagDate T_ServiceStartTimeTo = new XdsTagDate("$XDSDocumentEntryServiceStartTimeTo",
      "ServiceStartTimeTo", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagDate T_ServiceStopTimeFrom = new XdsTagDate("$XDSDocumentEntryServiceStopTimeFrom",
      "ServiceStopTimeFrom", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagDate T_ServiceStopTimeTo = new XdsTagDate("$XDSDocumentEntryServiceStopTimeTo",
      "ServiceStopTimeTo", XdsTagReaderFac.getTagReaderSlotDate());

  public static final XdsTagStringList T_DocumentEntryType = new XdsTagStringList(
      "$XDSDocumentEntryType", "XDSDocumentEntryType", XdsTagReaderFac.getTagReaderSlotMulti());

  static {
    // Runs at class load, before any instance exists; a tag left out here is absent from readerMap
    // unless it is added later through getReaderMapS.
    readerMap.put(T_QID.getId(), T_QID);
    readerMap.put(T_PatId.getId(), T_PatId);

    readerMap.put(T_FormatCode.getId(), T_FormatCode);
    readerMap.put(T_ConfidentialityCode.getId(), T_ConfidentialityCode);
    readerMap.put(T_DocumentStatus.getId(), T_DocumentStatus);
    readerMap.put(T_ClassCode.getId(), T_ClassCode);
    readerMap.put(T_PracticeSettingCode.getId(), T_PracticeSettingCode);
    readerMap.put(T_HealthcareFacilityTypeCode.getId(), T_HealthcareFacilityTypeCode);
    readerMap.put(T_DocumentEntryTypeCode.getId(), T_DocumentEntryTypeCode);
    readerMap.put(T_EventCode.getId(), T_EventCode);
    readerMap.put(T_AuthorPersons.getId(), T_AuthorPersons);
    readerMap.put(T_CreationTimeFrom.getId(), T_CreationTimeFrom);
    readerMap.put(T_CreationTimeTo.getId(), T_CreationTimeTo);
    readerMap.put(T_ServiceStartTimeFrom.getId(), T_ServiceStartTimeFrom);
    readerMap.put(T_ServiceStartTimeTo.getId(), T_ServiceStartTimeTo);
    readerMap.put(T_ServiceStopTimeFrom.getId(), T_ServiceStopTimeFrom);
    readerMap.put(T_ServiceStopTimeTo.getId(), T_ServiceStopTimeTo);
    readerMap.put(T_DocumentEntryType.getId(), T_DocumentEntryType);
  }

  /**
   * Passes no container, so query objects stand alone, and passes the fixed type value 6.
   */
  XdsQFindDocs(XdsObjFacCfg cfg, Element elem) throws Exception {
    super(cfg, null, elem, 6);
  }

  /**
   * Same, but with a type value chosen by the caller; an object built this way still reports this
   * class's reader map.
   */
  XdsQFindDocs(XdsObjFacCfg cfg, Element elem, int type) throws Exception {
    super(cfg, null, elem, type);
  }
  
  public static HashMap<String, XdsTagBase> getReaderMapS() {
    return readerMap;
  }

    
  /**
   * Returns the static map itself, not a copy, so changes made through it affect every
   * XdsQFindDocs.
   */
  @Override
  public HashMap<String, XdsTagBase> getReaderMap() {
    return readerMap;
  }

  @Override
  public String toString(XdsObjToStringCfg cfg) {
    return toString(cfg, 0);
  }

  /**
   * Builds the header plus getId(), appends tag output only when cfg is non-null and asks for
   * tags, and ends with a newline; with a null cfg and id q1 the result is "< XdsQFindDocs >
   * q1\n".
   */
  @Override
  public String toString(XdsObjToStringCfg cfg, int level) {
    String s = "";
    s += "< XdsQFindDocs > " + getId();

    if (cfg != null && cfg.isPrintTags()) {
      s += tagMapToString(cfg, level);
    }
    level++;
    s += "\n";
    return s;
  }

  /**
   * Never prints tags, since it passes a null cfg.
   */
  @Override
  public String toString() {
    return toString(null, 0);
  }

  
}
