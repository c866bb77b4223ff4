/*
 * Plugin that exposes CDA transform and render operations by handing each request to an executor
 * taken from a handler looked up by name. The constructor builds the plugin's configuration object
 * and registers the servlet executer under the action name that executer checks for. Each
 * operation has two overloads: one forwards the caller's Transaction, the other passes null in its
 * place.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.handler.CdaTransformHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

final class CdaTransformEhrBasePlugin extends EhrBasePlugin<CdaTransformPluginCfg> implements CdaTransformPluginAccess
{
  CdaTransformEhrBasePlugin(EhrSessionBase objSession)
      throws Exception
  {
    super(new CdaTransformPluginCfg(), objSession);
    // This key is the same string CdaTransformServletExecuter requires in the request's Act
    // parameter, so the two must change together.
    objSession.addServletExecuter("CdaTransformAction", new CdaTransformServletExecuter());
  }

  public String getPluginName() {
    return "CdaTransformPlugin";
  }

  public String getPluginVendor() {
    return "Example Health Software";
  }

  public String getPluginVersion() {
    return "1.0";
  }

  private CdaTransformHandler getCdaTransformHandler()
      throws EhrException
  {
    // The handler is looked up by name on every call, not cached. The cast assumes that whatever
    // is registered under this name is a CdaTransformHandler.
    return (CdaTransformHandler)getHandler("CdaTransformHandler");
  }

  public CdaTransformRsp transformCda(CdaTransformRq objRequest)
      throws EhrException
  {
    return (CdaTransformRsp)getCdaTransformHandler().getTransformCdaExec().execBase(objRequest, null);
  }

  public CdaTransformRsp transformCda(CdaTransformRq objRequest, Transaction objTrans) throws EhrException
  {
    return (CdaTransformRsp)getCdaTransformHandler().getTransformCdaExec().execBase(objRequest, objTrans);
  }

  public CdaRenderRsp renderCda(CdaRenderRq objRequest) throws EhrException
  {
    return (CdaRenderRsp)getCdaTransformHandler().getRenderCdaExec().execBase(objRequest, null);
  }

  public CdaRenderRsp renderCda(CdaRenderRq objRequest, Transaction objTrans) throws EhrException
  {
    return (CdaRenderRsp)getCdaTransformHandler().getRenderCdaExec().execBase(objRequest, objTrans);
  }
}
