package com.lanbelor.ehr.base.plugin.reporting;

import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Contains the keys used to store global parameters
 * for the Reporting functionality.<br />
 * <br /><br />
 * This class extends the structure of the EhrConfigBase class.
 * <br><br><br>
 * 
 * @see com.lanbelor.ehr.base.config.EhrConfigBase
 */
public class ReportingPluginCfg
  extends EhrConfigBase
{
  //____PUBLIC_CONSTANTS________________________________________________________

  public static final CfgKeyDefine BOOL_dumpXmlOnFinest  = new CfgKeyDefine("REPORT", "General", "dumpXmlOnFinest");
  /**
   * All keys use the "REPORT" group with the section "General" or "Sql". The BOOL_ and STR_
   * prefixes mark the value type read for each key.
   */
  public static final CfgKeyDefine BOOL_deleteAfterRetrieve  = new CfgKeyDefine("REPORT", "General", "deleteAfterRetrieve");
  /**
   * The "Sql" section holds the database connection settings: URL, user and password.
   */
  public static final CfgKeyDefine STR_dbUrl             = new CfgKeyDefine("REPORT", "Sql", "dbUrl");
  public static final CfgKeyDefine STR_dbUsr             = new CfgKeyDefine("REPORT", "Sql", "dbUsr");
  public static final CfgKeyDefine STR_dbPwd             = new CfgKeyDefine("REPORT", "Sql", "dbPwd");
  
  //____CONSTRUCTORS____________________________________________________________

  ReportingPluginCfg()
  {
    // The config is registered under the plugin name, so its keys are tied to the same name the
    // session uses for the plugin.
    super(ReportingPluginCreator.PLUGIN_NAME);

  }  // end of constructor______________________________________________________________

  //____PUBLIC_METHODS__________________________________________________________

  //_protected_/_subpackage_internal_access________________________________

  protected void afterSetLdapCfg(Transaction t) throws Exception
  {
        // nothing for now...
  }
}
