/*
 * Models a get-all query. Tag constants pair query slot names with display names and readers, and
 * a static block indexes them by slot name in one shared map. Objects are built through XdsObjFac
 * without a container. Status filters exist separately for folders, submission sets and document
 * entries.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Query Object. Contains ony tags for this query.
 */
public class XdsQGetAll extends XdsObjBase {

  /**
   * Static and shared by every XdsQGetAll; getReaderMap and getReaderMapS both return this same
   * instance.
   */
  private static HashMap<String, XdsTagBase> readerMap = new HashMap<String, XdsTagBase>();

  public static final XdsTagString T_QID = new XdsTagString("id", "QID", XdsTagReaderFac
      .getTagReaderID());;

  /**
   * XdsQFindDocs reads $XDSDocumentEntryPatientId, but this query takes the patient id from the
   * $patientId slot.
   */
  public static final XdsTagString T_PatId = new XdsTagString("$patientId", "GetAllPatientID",
      XdsTagReaderFac.getTagReaderSlot());

  public static final XdsTagClassificationList T_FormatCode = new XdsTagClassificationList(
      "$XDSDocumentEntryFormatCode", "FormatCode", XdsTagReaderFac.getTagReaderSlotClassificationList());

  public static final XdsTagClassificationList T_ConfidentialityCode = new XdsTagClassificationList(
      "$XDSDocumentEntryConfidentialityCode", "ConfidentialityCode", XdsTagReaderFac
          .getTagReaderSlotClassificationList());

  public static final XdsTagStringList T_FolderStatus = new XdsTagStringList(
      "$XDSFolderStatus", "FolderStatus", XdsTagReaderFac.getTagReaderSlotMulti());
  
  public static final XdsTagStringList T_SubmissionStatus = new XdsTagStringList(
      "$XDSSubmissionSetStatus", "SubmissionStatus", XdsTagReaderFac.getTagReaderSlotMulti());
  
  public static final XdsTagStringList T_DocumentStatus = new XdsTagStringList(
      "$XDSDocumentEntryStatus", "DocumentStatus", XdsTagReaderFac.getTagReaderSlotMulti());
  
  public static final XdsTagStringList T_DocumentEntryType = new XdsTagStringList(
      "$XDSDocumentEntryType", "XDSDocumentEntryType", XdsTagReaderFac.getTagReaderSlotMulti());
  
  static {
    readerMap.put(T_QID.getId(), T_QID);
    readerMap.put(T_PatId.getId(), T_PatId);

    readerMap.put(T_FormatCode.getId(), T_FormatCode);
    readerMap.put(T_ConfidentialityCode.getId(), T_ConfidentialityCode);
    readerMap.put(T_FolderStatus.getId(), T_FolderStatus);
    readerMap.put(T_SubmissionStatus.getId(), T_SubmissionStatus);
    readerMap.put(T_DocumentStatus.getId(), T_DocumentStatus);
    readerMap.put(T_DocumentEntryType.getId(), T_DocumentEntryType);
  }

  /**
   * No container, and the fixed type value 5.
   */
  XdsQGetAll(XdsObjFacCfg cfg, Element elem) throws Exception {
    super(cfg, null, elem, 5);
  }

  public static HashMap<String, XdsTagBase> getReaderMapS() {
    return readerMap;
  }

  @Override
  public HashMap<String, XdsTagBase> getReaderMap() {
    return readerMap;
  }

  @Override
  public String toString(XdsObjToStringCfg cfg) {
    return toString(cfg, 0);
  }

  /**
   * Same layout as XdsQFindDocs: a header with getId(), tag output only if cfg is non-null and
   * requests it, then a newline.
   */
  @Override
  public String toString(XdsObjToStringCfg cfg, int level) {
    String s = "";
    s += "< XdsQGetAll > " + getId();

    if (cfg != null && cfg.isPrintTags()) {
      s += tagMapToString(cfg, level);
    }
    level++;
    s += "\n";
    return s;
  }

  @Override
  public String toString() {
    return toString(null, 0);
  }

}
