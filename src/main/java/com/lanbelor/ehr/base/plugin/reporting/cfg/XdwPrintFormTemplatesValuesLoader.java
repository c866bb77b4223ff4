/*
 * Lists the jrxml and xslt templates found in the config directory of
 * XdwPrintFormTemplatesCodeMapper, through the inherited getLabeledMultiValues.
 */
package com.lanbelor.ehr.base.plugin.reporting.cfg;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;
import com.lanbelor.xds.codes.mapping.XdwPrintFormTemplatesCodeMapper;

import java.io.File;

/**
 * This class loads (if necessary) all derived templates and provides the values to the ui.
 */
public class XdwPrintFormTemplatesValuesLoader extends EhrBaseTemplateValuesLoader
{
  public static final String REPORT_TEMPL_DIR            = XdwPrintFormTemplatesCodeMapper.instance().getCfgDir() + "";
  /**
   * Keeps the last path segment, so "/cfg/forms" gives "forms". A path with no separator gives
   * lastIndexOf -1, plus 1 is 0, which keeps the whole string.
   */
  public static final String TEMPLATE_RESOURCE_PATH      = REPORT_TEMPL_DIR.substring(REPORT_TEMPL_DIR.lastIndexOf(File.separatorChar) + 1);
  public static final String REPORT_JRXML_TEMPL_EXT      = "jrxml";
  public static final String REPORT_XSLT_TEMPL_EXT        = "xslt";
  public static final String[] REPORT_TEMPL_EXT          = {REPORT_JRXML_TEMPL_EXT, REPORT_XSLT_TEMPL_EXT};
  
  public XdwPrintFormTemplatesValuesLoader()
  {
    super();
  }
  
  /**
   * Stores the locale in the inherited field strgLocale. The implicit super() still runs first.
   */
  public XdwPrintFormTemplatesValuesLoader(String locale)
  {
    this.strgLocale = locale;
  }
  
  public String[][] getLabeledMultiValues()
  {
    return(getLabeledMultiValues(REPORT_TEMPL_DIR, TEMPLATE_RESOURCE_PATH, REPORT_TEMPL_EXT, true, false));
  }  // end method.

}  // end of class.
