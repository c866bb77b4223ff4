/*
 * Supplies the labeled choices for a configuration value by listing the files with the xsl
 * extension under the styles folder of the CDA transformer's configuration directory.
 */
package config.loader;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;

public class CDAStylesheetValuesLoader extends EhrBaseTemplateValuesLoader {

  public static final String StylesheetExtension = "xsl";

  public String[][] getLabeledMultiValues() {
    return getLabeledMultiValues(CdaTransformer.ConfigDirectory.getAbsolutePath(), "styles", new String[] {StylesheetExtension}, false, true);
  }

}

//end.
