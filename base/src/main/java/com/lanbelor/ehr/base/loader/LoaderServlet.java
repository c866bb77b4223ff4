/*
 * Checks a loader request in a fixed order (action, live EHR session, registered executer), then
 * runs the executer in a new transaction. The anonymous LoaderData subclass writes the executer's
 * content type and file name straight into the response. The transaction is logged whether the
 * executer succeeds or fails.
 */
package com.lanbelor.ehr.base.loader;

import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The loader servlet of the EHR base: <code>LoaderServlet?Act=&lt;action&gt;&amp;...</code> hands the
 * request to the servlet executer a plug-in registered for the action on the EHR session (e.g. the
 * reporting plug-in's "loadReport", which streams a stored report). The EHR session is the one
 * with the id of the parameter "sessionId", else the one with the id of the HTTP session.
 * Answers: 400 without "Act", 401 without a live EHR session, 404 for an action no plug-in of the
 * session registered, 500 if the executer fails.
 */
public class LoaderServlet extends HttpServlet
{
	private static final long serialVersionUID = 4166813393637017329L;

	public static final String PARAM_ACTION = "Act";
	public static final String PARAM_SESSION = "sessionId";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException
	{
		String action = req.getParameter(PARAM_ACTION);
		if (action == null || action.length() == 0)
		{
			rsp.sendError(HttpServletResponse.SC_BAD_REQUEST, "parameter Act missing");
			return;
		}
		String id = req.getParameter(PARAM_SESSION);
		// Without an explicit sessionId the HTTP session is used, and one is created if the
		// request has none.
		if (id == null)
			id = req.getSession(true).getId();
		EhrApplication app = EhrApplication.getNullAbleInstance();
		EhrSessionBase session = app == null ? null : app.getEhrSession(id);
		// A missing application, an unknown id and an expired session all get the same 401.
		if (session == null || session.isExpired())
		{
			rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "no EHR session");
			return;
		}
		EhrBasePluginServletExecuter exec = session.getServletExecuter(action);
		if (exec == null)
		{
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "no executer for action " + action);
			return;
		}
		// A final copy of the response, because the anonymous LoaderData below refers to it when
		// the executer announces headers.
		final HttpServletResponse r = rsp;
		LoaderData ld = new LoaderData(req.getParameterMap(), rsp.getOutputStream()) {
			@Override
			public void onSetContentType(String contentType)
			{
				super.onSetContentType(contentType);
				if (contentType != null)
					r.setContentType(contentType);
			}

			@Override
			public void onSetFileName(String fileName)
			{
				super.onSetFileName(fileName);
				if (fileName != null)
					r.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
			}
		};
		Transaction t = EhrApplication.createTransaction("LoaderServlet " + action);
		try
		{
			// Touching the session first means a long download still counts as session activity.
			session.touch();
			exec.executeServletRequest(ld, session, t);
		}
		catch (Exception e)
		{
			t.addError("LoaderServlet: action " + action + " failed", e);
			// Once the executer has flushed part of the answer, status and headers are already
			// sent, so only the transaction records the failure.
			if (!rsp.isCommitted())
				rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "action " + action + " failed");
		}
		finally
		{
			// In finally, so the transaction is logged on success, on failure and on an
			// IOException from sendError.
			t.log();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException
	{
		// POST is handled exactly like GET, so executers see form parameters the same way as query
		// parameters.
		doGet(req, rsp);
	}
}
