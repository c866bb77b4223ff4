/*
 * Wraps a handler operation that turns a request into a response. execBase touches the handler's
 * session, logs the request, the response and the duration, and rethrows failures as an
 * EhrException. It creates and logs a transaction itself only when the caller gives none.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Executer of one operation of a handler that answers a request with a response. {@link #execBase}
 * runs {@link #exec} in a transaction (its own one, written to the log at the end, when the caller
 * passes none), logs start, request, end and duration, and turns a failure into an
 * {@link EhrException}.
 *
 * @param <RSP> the response
 * @param <RQ> the request
 */
public abstract class SHandlerExecRspRq<RSP, RQ>
{
	private final EhrBasePluginHandler<?> handler;
	private final String name;

	public SHandlerExecRspRq(EhrBasePluginHandler<?> handler, String name)
	{
		this.handler = handler;
		this.name = name;
	}

	protected abstract RSP exec(RQ rq, Transaction t) throws Exception;

	public String getName()
	{
		return name;
	}

	public RSP execBase(RQ rq, Transaction t) throws EhrException
	{
		// Operation name for log lines, e.g. "ReportHandler.list".
		String op = handler.handlerName() + "." + name;
		// A caller's transaction is used and left unlogged; only a transaction created here is
		// logged here.
		boolean own = (t == null);
		if (own)
			t = EhrApplication.createTransaction(op);
		long start = System.currentTimeMillis();
		try
		{
			EhrSessionBase s = handler.getSession();
			if (s != null)
				s.touch();
			t.addFine(op + ": start");
			t.addFinestIfShouldLog(op + ": request\n" + rq);
			RSP rsp = exec(rq, t);
			// The response is logged at finest level before the duration, so a failure while
			// logging it still counts as a failure of the operation.
			t.addFinestIfShouldLog(op + ": response\n" + rsp);
			t.addFine(op + ": done in " + (System.currentTimeMillis() - start) + " ms");
			return rsp;
		}
		catch (EhrException e)
		{
			t.addError(op + ": failed", e);
			throw e;
		}
		catch (Exception e)
		{
			t.addError(op + ": failed", e);
			// Non-EHR exceptions become HANDLER_EXEC; an EhrException caught above keeps its code.
			throw new EhrException(EhrExceptionCode.HANDLER_EXEC, op + ": " + e, e);
		}
		finally
		{
			if (own)
				t.log();
		}
	}
}
