/*
 * Handles servlet requests routed to the CDA transform plugin. It checks that the request's Act
 * parameter names this executer's action, then writes a fixed message both to standard output and
 * to the transaction's info log.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

public class CdaTransformServletExecuter
  implements EhrBasePluginServletExecuter
{
  public static final String ACTION = "CdaTransformAction";

  public void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t)
    throws Exception
  {
    String action = ld.getParameter("Act");
    // The constant is the receiver of equals, so a missing Act parameter (null) fails this check
    // instead of causing a NullPointerException. The mismatch is recorded on the transaction
    // before the EhrException is thrown.
    if (!"CdaTransformAction".equals(action))
    {
      t.addError("CdaTransformServletExecuter.executeServletRequest: found ACTION= " + action + "expected ACTION= " + "CdaTransformAction"); throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "ACTION_MISSMATCH");
    }

    _doSomeThingWithSomething(ld, session, t);
  }

  private void _doSomeThingWithSomething(LoaderData ld, EhrSessionBase objSession, Transaction objTrans) throws EhrException {
    System.out.println("CdaTransformServletExecuter._doSomeThingWithSomething: have done something with something -> now having something else");

    objTrans.addInfo("CdaTransformServletExecuter._doSomeThingWithSomething: have done something with something -> now having something else");
  }
}
