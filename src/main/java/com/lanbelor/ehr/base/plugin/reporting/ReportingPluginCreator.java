package com.lanbelor.ehr.base.plugin.reporting;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * This is the "Creator" class of the "Reporting Plugin".<br />
 * This means you create an instance of this class to get an instance of the
 * <i>"ReportingPluginAccess"</i> interface. This interface is the public
 * accessor and gateway to the Plugin implementation object.<br />
 * <br /><br />
 * To access the Plugin, use the <b><i>EhrSessionBase.getPluginAccess(PLUGIN_NAME)</i></b>
 * (<b>PLUGIN_NAME</b> is returned via the getPluginName() method of this class)
 * method to retrieve the interface to the "Reporting Plugin".<br />
 * Cast the result to the <b>ReportingPluginAccess</b> interface. From now on
 * you can use this interface to access this <b>"Reporting Plugin"</b>.<br />
 * <br><br><br>
 * 
 * @see com.lanbelor.ehr.base.plugin.EhrBasePluginCreator
 */
public class ReportingPluginCreator
  extends EhrBasePluginCreator
{
  //____PUBLIC_CONSTANTS________________________________________________________

  public static final String PLUGIN_NAME = "ReportingPlugin";
      
  //____PUBLIC_METHODS__________________________________________________________

  //_protected_/_subpackage_internal_access________________________________

  /**
   * Called to create an instance of the concrete implementation of a
   * "Reporting Plugin".<br />
   * (<i>see also: EhrBasePluginCreator</i>)<br />
   * <br /><br />
   * @param session
   *          the actual EHR session to which the plugin belongs
   * @return an instance of this plugin "Implementation" class
   * @throws EhrException on error
   * @throws Exception on unrecoverable error
   */
  @Override
  protected ReportingEhrBasePlugin createPlugin(EhrSessionBase session)
  throws EhrException, Exception
  {
    // Every call builds a new plugin bound to the given session. Its constructor registers the
    // servlet executer on that session and preloads the report templates, so failures from either
    // step surface here as Exception.
    return (new ReportingEhrBasePlugin(session));
  }  // end of createPlugin()___________________________________________________________
}
