/*
 * Offers a fixed list of four render types as label and value pairs. Each value is one of the
 * public constants, so other code can compare a stored choice against them.
 */
package config.loader;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;

public class CdaRenderTypeValuesLoader extends EhrBaseTemplateValuesLoader {

  public static final String CDARENDERTYPE_CDA = "CDARENDERTYPE_CDA";
  public static final String CDARENDERTYPE_HTML = "CDARENDERTYPE_HTML";
  public static final String CDARENDERTYPE_PDF = "CDARENDERTYPE_PDF";
  public static final String CDARENDERTYPE_CDA_LEVEL1 = "CDARENDERTYPE_CDA_LEVEL1";

  public String[][] getLabeledMultiValues() {
    return new String[][] {
        {"CDA", CDARENDERTYPE_CDA},
        {"HTML", CDARENDERTYPE_HTML},
        {"PDF", CDARENDERTYPE_PDF},
        {"CDA_LEVEL1", CDARENDERTYPE_CDA_LEVEL1}
    };
  }

}

//end.
