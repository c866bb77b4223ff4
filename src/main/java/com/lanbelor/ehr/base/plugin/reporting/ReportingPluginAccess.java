package com.lanbelor.ehr.base.plugin.reporting;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportDeleteRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRetrieveRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportSqlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplatesRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportXmlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportRetrieveListener;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * This is the interface to the "Reporting Plugin". It manages the
 * "Reporting" specific object instances.
 * <br><br>
 * <i>Users</i> of this Plugin only need to call the <b><i>public</i></b>
 * methods documented within this interface.<br />
 * <i>Developers</i> of this Plugin have to maintain the public methods of
 * this interface.<br />
 * <br><br>
 * <i>Basic usage in an application using the EHR Plugins:</i><br />
 * To access this Plugin, call the
 * <b><i>EhrSessionBase.getPluginAccess(PLUGIN_NAME)</i></b>
 * (<b>PLUGIN_NAME</b> is returned via the getPluginName() method of this class)
 * method to retrieve the appropriate Plugin access.<br />
 * Cast the result to the <b>ReportingPluginAccess</b> interface.<br />
 * Now you can call the <i>public</i> methods of this <b>Reporting Plugin</b>.<br />
 * <br><br><br>
 * 
 * @see com.lanbelor.ehr.base.plugin.reporting.ReportingEhrBasePlugin
 */
public interface ReportingPluginAccess
  extends EhrBasePluginAccess
{
  /**
   * Takes a "Xml Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * @param request
   *          "Xml Report Create" request
   * @return "Xml Report Create" response
   * @throws EhrException on error
   */
  ReportRsp createXmlReport(ReportXmlCreateRq request) throws EhrException;
  
  /**
   * Takes a "Xml Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * @param request
   *          "Xml Report Create" request
   * @param t
   *          active transaction handle
   * @return "Xml Report Create" response
   * @throws EhrException on error
   */
  ReportRsp createXmlReport(ReportXmlCreateRq request, Transaction t) 
                           throws EhrException;
  
  /**
   * Takes a "Sql Report Create" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and returns a report
   * which will be create directly from a sql command.<br />
   * <br /><br />
   * @param request
   *          "Sql Report Create" request
   * @return "Sql Report Create" response
   * @throws EhrException on error
   */
  ReportRsp createSqlReport(ReportSqlCreateRq request) throws EhrException;
  
  /**
   * Takes a "Xml Report Asynchronous" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and decides if
   * the report will be triggered by "JasperReports" or from a simple template.<br />
   * <br /><br />
   * @param request
   *          "Xml Report Asynchronous" request
   * @return "Xml Report Asynchronous" response
   * @throws EhrException on error
   */
  ReportRsp createXmlReportAsynchronous(ReportXmlCreateRq request) throws EhrException;
  
  /**
   * Takes a "Sql Report Asynchronous" request, retrieves all needed informations from it,
   * takes some other needed informations from the config values and returns a report
   * which will be create directly from a sql command.<br />
   * <br /><br />
   * @param request
   *          "Sql Report Asynchronous" request
   * @return "Sql Report Asynchronous" response
   * @throws EhrException on error
   */
  ReportRsp createSqlReportAsynchronous(ReportSqlCreateRq request) throws EhrException;
  
  /**
   * Takes a "Report Retrieve" request, get the report through the appropriate
   * reader according to the report type and calls the appropriate listener
   * method.<br />
   * <br /><br />
   * @param request
   *          "Report Retrieve" request
   * @param reportListener
   *          "Report Retrieve" listener
   * @throws EhrException on error
   */
  void retrieveReport(ReportRetrieveRq request,ReportRetrieveListener reportListener)
  throws EhrException;
  
  /**
   * Takes a "Report List" request, lists all informations about the stored 
   * reports for corresponding request informations.<br />
   * <br /><br />
   * @param request
   *          "Report List" request
   * @return "Report List" response
   * @throws EhrException on error
   */
  ReportListRsp listReport(ReportListRq request) throws EhrException;
  
  /**
   * Takes a "Report Delete" request, deletes a stored report for corresponding
   * request informations.<br />
   * <br /><br />
   * @param request
   *          "Report Delete" request
   * @return "Report List" response
   * @throws EhrException on error
   */
  ReportListRsp deleteReport(ReportDeleteRq request) throws EhrException;
 
  /**
   * Takes a "Report Templates" request, lists all templates which can be 
   * used to render a report.<br />
   * <br /><br />
   * @param request
   *          "List Report Template" request
   * @return "List Report Template" response
   * @throws EhrException on error
   */
  ReportTemplatesRsp getReportTemplates(ReportTemplateRq request) throws EhrException;
}
