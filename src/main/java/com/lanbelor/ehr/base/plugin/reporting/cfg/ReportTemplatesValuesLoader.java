package com.lanbelor.ehr.base.plugin.reporting.cfg;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;
import com.lanbelor.xds.codes.mapping.ReportTemplatesCodeMapper;

import java.io.File;

/**
 * This class loads (if necessary) all derived templates and provides the values to the ui.
 */
public class ReportTemplatesValuesLoader extends EhrBaseTemplateValuesLoader
{
  /**
   * Appending "" turns a null directory into the string "null", so substring below never sees
   * null.
   */
  public static final String REPORT_TEMPL_DIR            = ReportTemplatesCodeMapper.instance().getCfgDir() + "";
  /**
   * This is the last path element after the final separator; for example, "/cfg/reports" gives
   * "reports". With no separator, lastIndexOf returns -1 and the whole string is kept.
   */
  public static final String TEMPLATE_RESOURCE_PATH      = REPORT_TEMPL_DIR.substring(REPORT_TEMPL_DIR.lastIndexOf(File.separatorChar) + 1);
  public static final String REPORT_JRXML_TEMPL_EXT      = "jrxml";
  public static final String REPORT_XSLT_TEMPL_EXT        = "xslt";
  public static final String[] REPORT_TEMPL_EXT          = {REPORT_JRXML_TEMPL_EXT, REPORT_XSLT_TEMPL_EXT};

  public String[][] getLabeledMultiValues()
  {
    // Both jrxml and xslt files are listed. The two boolean flags are passed to the base loader as
    // they stand.
    return(getLabeledMultiValues(REPORT_TEMPL_DIR, TEMPLATE_RESOURCE_PATH, REPORT_TEMPL_EXT, true, false));
  }  // end method.
  
}  // end of class.
