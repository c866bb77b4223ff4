/*
 * Creates a CdaTransformEhrBasePlugin for a session through the EhrBasePluginCreator hook.
 * PLUGIN_NAME equals the name returned by getPluginName and passed to the configuration base
 * class.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

public class CdaTransformPluginCreator extends EhrBasePluginCreator
{
  public static final String PLUGIN_NAME = "CdaTransformPlugin";

  @Override
  protected CdaTransformEhrBasePlugin createPlugin(EhrSessionBase objSession)
      throws EhrException, Exception
  {
    return new CdaTransformEhrBasePlugin(objSession);
  }
}
