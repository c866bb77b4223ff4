/*
 * Wraps a handler operation that takes a request and a caller object and returns nothing. execBase
 * touches the handler's session, logs around exec, and reports every failure as an EhrException.
 * It opens and logs its own transaction only when the caller passes none.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Executer of one operation of a handler that takes a request and an object of the caller (e.g. a
 * listener that receives the result) and answers nothing. Transaction, logging and failures as in
 * {@link SHandlerExecRspRq}.
 *
 * @param <RQ> the request
 * @param <U> the caller's object
 */
public abstract class SHandlerExecRqUsrObj<RQ, U>
{
	private final EhrBasePluginHandler<?> handler;
	private final String name;

	public SHandlerExecRqUsrObj(EhrBasePluginHandler<?> handler, String name)
	{
		this.handler = handler;
		this.name = name;
	}

	protected abstract void exec(RQ rq, U usrObj, Transaction t) throws Exception;

	public String getName()
	{
		return name;
	}

	public void execBase(RQ rq, U usrObj, Transaction t) throws EhrException
	{
		// Operation name for log lines, for example "ReportHandler.subscribe".
		String op = handler.handlerName() + "." + name;
		// Only a transaction created here is logged here; a caller's transaction stays the
		// caller's to log.
		boolean own = (t == null);
		if (own)
			t = EhrApplication.createTransaction(op);
		long start = System.currentTimeMillis();
		try
		{
			EhrSessionBase s = handler.getSession();
			// A handler not yet bound to a plug-in has no session, and then nothing is touched.
			if (s != null)
				s.touch();
			t.addFine(op + ": start");
			// The request's toString is logged only at finest level.
			t.addFinestIfShouldLog(op + ": request\n" + rq);
			exec(rq, usrObj, t);
			t.addFine(op + ": done in " + (System.currentTimeMillis() - start) + " ms");
		}
		catch (EhrException e)
		{
			t.addError(op + ": failed", e);
			throw e;
		}
		catch (Exception e)
		{
			t.addError(op + ": failed", e);
			// Other exceptions become HANDLER_EXEC with the operation name and cause; an
			// EhrException above keeps its own code.
			throw new EhrException(EhrExceptionCode.HANDLER_EXEC, op + ": " + e, e);
		}
		finally
		{
			if (own)
				t.log();
		}
	}
}
