package com.lanbelor.ehr.base.plugin.reporting;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.reporting.cfg.ReportTemplatesValuesLoader;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportDeleteRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRetrieveRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportSqlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplatesRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportXmlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.handler.ReportHandler;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportRetrieveListener;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * This is the "Implementation" class of the "EhrBasePlugin" which manages the
 * "Reporting" specific object instances.
 * <br><br>
 * <i>Users</i> of this Plugin only need to call the <b><i>public</i></b>
 * methods of the <b>ReportingPluginAccess interface</b>.<br />
 * <i>Developers</i> of this Plugin have to maintain the public methods of the
 * ReportingPluginAccess interface.<br />
 * <br><br>
 * <i>Basic usage in an application using the EHR Plugins:</i><br />
 * To access the Plugin, use the method
 * <b><i>EhrSessionBase.getPluginAccess(PLUGIN_NAME)</i></b>
 * (<b>PLUGIN_NAME</b> is returned via the getPluginName() method of this class)
 * and cast the result to the <b>ReportingPluginAccess</b> interface.<br />
 * From this interface you get access to the public methods of this
 * <b>Reporting Plugin</b>.<br />
 * <br><br><br>
 * 
 * @see com.lanbelor.ehr.base.plugin.EhrBasePlugin
 * @see com.lanbelor.ehr.base.plugin.reporting.ReportingPluginAccess
 */
final class ReportingEhrBasePlugin
  extends EhrBasePlugin<ReportingPluginCfg>
  implements ReportingPluginAccess
{
  //____CONSTRUCTORS____________________________________________________________

  //_public_/_package_access_______________________________________________

  ReportingEhrBasePlugin(EhrSessionBase session) throws Exception
  {
    // The config object is built before the session is used. The executer is registered on this
    // session under ReportingServletExecuter.ACTION, so servlet requests whose "Act" parameter is
    // "loadReport" are handed to it.
    super(new ReportingPluginCfg(), session);
    // The template loader created just below is used only for its loading; its returned array is
    // thrown away. This makes the template values load when the plugin is created, not on first
    // use.
    session.addServletExecuter(ReportingServletExecuter.ACTION,
                               new ReportingServletExecuter());

    // Preload the report template values.
    new ReportTemplatesValuesLoader().getLabeledMultiValues();

  }  // end of constructor______________________________________________________________

  //____PUBLIC_METHODS__________________________________________________________

  //_non_static____________________________________________________________

  /**
   * Returns the name of this "EHR Plugin".<br />
   * <br /><br />
   * @return the plugin name
   */
  public String getPluginName()
  {
    // Comes from the creator's constant. The session lookup key, the config name and this name
    // therefore always agree, and ReportingServletExecuter looks the plugin up by that same key.
    return (ReportingPluginCreator.PLUGIN_NAME);
  }  // end of getPluginName()__________________________________________________________

  /**
   * Returns the vendor of this "EHR Plugin".<br />
   * <br /><br />
   * @return the vendor name
   */
  public String getPluginVendor()
  {
    return ("Example Vendor Ltd");
  }  // end of getPluginVendor()_________________________________________________________

  /**
   * Returns the version of this "EHR Plugin".<br />
   * <br /><br />
   * @return the plugin version (<i>in EHR PLATFORM: "1.0"</i>).
   */
  public String getPluginVersion()
  {
    return ("1.0");
  }  // end of getPluginVersion()________________________________________________________
  
  /**
   * Takes a "Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Create" request
   * @return "Report Create" response
   * @throws EhrException on error
   */
  @Override
  public ReportRsp createXmlReport(ReportXmlCreateRq request) throws EhrException
  {
    // All create variants share one create executer. Here no transaction is passed (null), so
    // transaction handling for this call is left to the executer.
    return (ReportRsp) reportHandler().getCreateReportExec().execBase(request, null);
  }  // end of createXmlReport()_________________________________________________________
  
  
  /**
   * Takes a "Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Create" request
   * @param t
   *          active transaction handle
   * @return "Report Create" response
   * @throws EhrException on error
   */
  @Override
  public ReportRsp createXmlReport(ReportXmlCreateRq request, Transaction t) 
  throws EhrException
  {
    // The caller's transaction is passed on unchanged, so the executer's work runs inside it.
    return (ReportRsp) reportHandler().getCreateReportExec().execBase(request, t);
  }  // end of createXmlReport()_________________________________________________________
  
  /**
   * Takes a "Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Create" request
   * @return "Report Create" response
   * @throws EhrException on error
   */
  @Override
  public ReportRsp createSqlReport(ReportSqlCreateRq request) throws EhrException
  {
    // An SQL request goes to the same executer as the XML requests. The choice between XML and SQL
    // creation is made there, not in this class.
    return (ReportRsp) reportHandler().getCreateReportExec().execBase(request, null);
  }  // end of createSqlReport()_________________________________________________________
  
  /**
   * Takes a "Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Create" request
   * @return "Report Create" response
   * @throws EhrException on error
   */
  @Override
  public ReportRsp createXmlReportAsynchronous(ReportXmlCreateRq request) 
  throws EhrException
  {
    // Makes the same executer call as the synchronous createXmlReport(request). At this level
    // nothing else happens.
    return (ReportRsp) reportHandler().getCreateReportExec().execBase(request, null);
  }  // end of createXmlReportAsynchronous()_____________________________________________
  
  /**
   * Takes a "Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Create" request
   * @return "Report Create" response
   * @throws EhrException on error
   */
  @Override
  public ReportRsp createSqlReportAsynchronous(ReportSqlCreateRq request) 
  throws EhrException
  {
    // Makes the same executer call as createSqlReport(request), with no transaction.
    return (ReportRsp) reportHandler().getCreateReportExec().execBase(request, null);
  }  // end of createSqlReportAsynchronous()_____________________________________________
  
  
  /**
   * Takes a "Report Retrieve" request, get the report through the appropriate
   * reader according to the report type and calls the appropriate listener
   * method.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Retrieve" request
   * @param reportListener
   *          "Report Retrieve" listener
   * @throws EhrException on error
   */
  @Override
  public void retrieveReport(ReportRetrieveRq request,
                             ReportRetrieveListener reportListener)
  throws EhrException
  {
    // Nothing is returned. The report reaches the caller only through the listener callback, which
    // the executer invokes.
    reportHandler().getRetrReportExec().execBase(request, reportListener, null);
  }  // end of retrieveReport()__________________________________________________________
  
  /**
   * Takes a "Report List" request, lists all informations about the stored 
   * reports for corresponding request informations.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report List" request
   * @return "Report List" response
   * @throws EhrException on error
   */
  @Override
  public ReportListRsp listReport(ReportListRq request) throws EhrException
  {
    // The result of execBase is cast. A different response type from the executer would raise
    // ClassCastException here.
    return (ReportListRsp) reportHandler().getListReportExec().execBase(request, null);
  }  // end of listReport()_______________________________________________________________
  
  
  /**
   * Takes a "Report Delete" request, deletes a stored report for corresponding
   * request informations.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "Report Delete" request
   * @return "Report List" response
   * @throws EhrException on error
   */
  @Override
  public ReportListRsp deleteReport(ReportDeleteRq request) throws EhrException
  {
    // Deletion answers with a list response, the same type listReport returns, not a ReportRsp.
    return (ReportListRsp) reportHandler().getDeleteReportExec().execBase(request, null);
  }  // end of deleteReport()_____________________________________________________________
  
  
  /**
   * Takes a "Report Templates" request, lists all templates which can be 
   * used to render a report.<br />
   * <br /><br />
   * (<i>see also "ReportingPluginAccess" interface</i>)
   * @param request
   *          "List Report Template" request
   * @return "List Report Template" response
   * @throws EhrException on error
   */
  @Override
  public ReportTemplatesRsp getReportTemplates(ReportTemplateRq request) throws EhrException
  {
    // No transaction is passed. The executer supplies the template listing.
    return (ReportTemplatesRsp) reportHandler().getReportTemplatesExec().execBase(request, null);
  }  // end of getReportTemplates()_______________________________________________________
  
  //_private_______________________________________________________________

  /**
   * Retrieves the needed Report Handling specific instance.
   * @return instance of the Report Handler
   * @throws EhrException if needed instance wasn't stored inside the
   *           "EHR Session"
   */
  private ReportHandler reportHandler() throws EhrException
  {
    // The handler is looked up by the string key "ReportHandler" on every call, with no caching.
    // If another type is stored under that key, the cast throws ClassCastException.
    return ((ReportHandler)getHandler("ReportHandler"));
  }
}
