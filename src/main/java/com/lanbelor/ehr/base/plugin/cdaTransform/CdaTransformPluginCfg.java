/*
 * Holds the CDA transformation settings and turns them into CdaStylesheet objects: one default
 * stylesheet and a map of stylesheets per class code. Both are built in afterSetLdapCfg, which
 * first fills the map from the repeated ClassCode configuration entries and then creates the
 * default from the single Default* keys. Lookups return clones rather than the stored instances.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaStylesheet;

import java.util.HashMap;

public class CdaTransformPluginCfg extends EhrConfigBase
{
  public static final CfgKeyDefine STR_CdaRenderType = new CfgKeyDefine("CDA Transformation", "Configuration", "CdaRenderType");
  public static final CfgKeyDefine INT_StylesheetURLTimeout = new CfgKeyDefine("CDA Transformation", "Configuration", "StylesheetURLTimeout");
  public static final CfgKeyDefine BOL_DisplayOnlyEmbeddedContent = new CfgKeyDefine("CDA Transformation", "Configuration", "DisplayOnlyEmbeddedContent");

  private static final CfgKeyDefine STR_DefaultStylesheet = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultStylesheet");
  private static final CfgKeyDefine STR_DefaultEncoding = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultEncoding");
  private static final CfgKeyDefine STR_DefaultDateFormat = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultDateFormat");
  private static final CfgKeyDefine STR_DefaultTimeFormat = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultTimeFormat");
  private static final CfgKeyDefine STR_DefaultBaseStyleUrl = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultBaseStyleUrl");
  private static final CfgKeyDefine STR_DefaultPdfBaseStyleUrl = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultPdfBaseStyleUrl");
  private static final CfgKeyDefine BOL_DefaultDisplayTranslation = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultDisplayTranslation");
  private static final CfgKeyDefine BOL_DefaultTranslateLabels = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultTranslateLabels");
  private static final CfgKeyDefine STR_DefaultMediaEmbedding = new CfgKeyDefine("CDA Transformation", "Configuration", "DefaultMediaEmbedding");

  private static final String CREA_ClassCode = "ClassCode";
  private static final String CREA_Stylesheet = "Stylesheet";
  private static final String CREA_Encoding = "Encoding";
  private static final String CREA_DateFormat = "DateFormat";
  private static final String CREA_TimeFormat = "TimeFormat";
  private static final String CREA_BaseStyleUrl = "BaseStyleUrl";
  private static final String CREA_PdfBaseStyleUrl = "PdfBaseStyleUrl";
  private static final String CREA_DisplayTranslation = "DisplayTranslation";
  private static final String CREA_TranslateLabels = "TranslateLabels";
  private static final String CREA_MediaEmbedding = "MediaEmbedding";
  private static final CfgKeyDefine CREA_ENTRY_ARRAY_ClassCode = new CfgKeyDefine("CDA Transformation", "Configuration", "ClassCode");

  /**
   * Built from the Default* keys with a null class code. It stays null until afterSetLdapCfg runs,
   * and getDefaultStyleSheet relies on that call having happened.
   */
  private CdaStylesheet objDefaultCdaStylesheet;
  /**
   * Keyed by the class code as returned by CfgMapper.rplc. A fresh map replaces the old one on
   * each afterSetLdapCfg run.
   */
  private HashMap<String, CdaStylesheet> objClassCodeStylesheetMap;

  CdaTransformPluginCfg()
  {
    super("CdaTransformPlugin");
  }

  /**
   * The map is rebuilt before the default stylesheet is created. If reading the entries throws a
   * ConfigurationException, the previous default stays in place.
   */
  protected void afterSetLdapCfg(Transaction tra) throws Exception {
    createStylesheetMap();

    // CfgMapper.rplc is applied only to the stylesheet and the two base style URLs. Encoding, date
    // format, time format and media embedding are used exactly as read.
    this.objDefaultCdaStylesheet = new CdaStylesheet(null, CfgMapper.rplc(getStringValueFor(STR_DefaultStylesheet)), getStringValueFor(STR_DefaultEncoding), getStringValueFor(STR_DefaultDateFormat), getStringValueFor(STR_DefaultTimeFormat), CfgMapper.rplc(getStringValueFor(STR_DefaultBaseStyleUrl)), CfgMapper.rplc(getStringValueFor(STR_DefaultPdfBaseStyleUrl)), getBooleanValueFor(BOL_DefaultDisplayTranslation), getBooleanValueFor(BOL_DefaultTranslateLabels), getStringValueFor(STR_DefaultMediaEmbedding));
  }

  // Builds the class code -> stylesheet lookup from the configured entries
  private void createStylesheetMap()
      throws ConfigurationException
  {
    // The map is assigned before the entries are read, so it is never null after this call, even
    // when no ClassCode entries exist or reading them fails.
    this.objClassCodeStylesheetMap = new HashMap<>();

    ConfigEntry[] objCreatedEntryArray = getConfigEntries(CREA_ENTRY_ARRAY_ClassCode);

    // A null or empty entry array leaves the map empty, so every class code lookup returns null.
    if ((objCreatedEntryArray != null) && (objCreatedEntryArray.length > 0))
    {
      for (int i = 0; i < objCreatedEntryArray.length; i++) {
        // Every string field of an entry goes through CfgMapper.rplc; the two boolean flags are
        // read directly.
        String strClassCode = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("ClassCode"));

        String strStylesheet = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("Stylesheet"));
        String strEncoding = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("Encoding"));
        String strDateFormat = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("DateFormat"));
        String strTimeFormat = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("TimeFormat"));
        String strBaseStyleUrl = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("BaseStyleUrl"));
        String strPdfBaseStyleUrl = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("PdfBaseStyleUrl"));
        boolean bolDisplayTranslation = objCreatedEntryArray[i].getBooleanValue("DisplayTranslation");
        boolean bolTranslateLabels = objCreatedEntryArray[i].getBooleanValue("TranslateLabels");
        String strMediaEmbedding = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue("MediaEmbedding"));

        CdaStylesheet objStylesheet = new CdaStylesheet(strClassCode, strStylesheet, strEncoding, strDateFormat, strTimeFormat, strBaseStyleUrl, strPdfBaseStyleUrl, bolDisplayTranslation, bolTranslateLabels, strMediaEmbedding);

        // A repeated class code replaces the earlier entry, so the last one in the array wins. For
        // example, two entries with the same code leave only the second stylesheet in the map.
        this.objClassCodeStylesheetMap.put(strClassCode, objStylesheet);
      }
    }
  }

  /**
   * Returns a clone of the stylesheet for an exact class code match, or null when none is
   * configured. The map must already have been built by afterSetLdapCfg.
   */
  public CdaStylesheet getStyleSheet(String strClassCode)
  {
    CdaStylesheet objStylesheet = this.objClassCodeStylesheetMap.get(strClassCode);

    return objStylesheet != null ? objStylesheet.clone() : null;
  }

  public CdaStylesheet getDefaultStyleSheet() {
    return this.objDefaultCdaStylesheet.clone();
  }
}
