/*
 * Public contract for the CDA transform plugin: transform and render operations, each offered with
 * and without a Transaction argument. The implementing plugin passes null to the executor when no
 * Transaction is given.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

public abstract interface CdaTransformPluginAccess extends EhrBasePluginAccess
{
  public abstract CdaTransformRsp transformCda(CdaTransformRq objRequest)
      throws EhrException;

  /**
   * This overload passes the caller's Transaction through to the executor instead of null.
   */
  public abstract CdaTransformRsp transformCda(CdaTransformRq objRequest, Transaction objTrans) throws EhrException;

  public abstract CdaRenderRsp renderCda(CdaRenderRq objRequest) throws EhrException;

  public abstract CdaRenderRsp renderCda(CdaRenderRq objRequest, Transaction objTrans) throws EhrException;
}
