/*
 * Handles an HTTP request that creates and submits an on-demand document entry for a patient. The
 * handler is looked up by the ODD_Handler parameter, and the request's PatID must pass that
 * handler's domain check. The handler then builds an entry, may take the RegURL parameter as its
 * registry URL, and submits it. On success, the response body carries a success banner, the phase
 * timers and the collected log text. On any failure the same log text becomes the message of a
 * ServletException, and the log is written out in every case.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.odd.src.base.ODDQueryHandlerBase;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODDSrcService extends HttpServlet {

	private static final long serialVersionUID = 1043814327985916570L;

	/**
	 * GET is forwarded unchanged, so both methods accept the same query parameters and behave the
	 * same way.
	 */
	public void doGet(HttpServletRequest http_request,	HttpServletResponse http_response) throws ServletException, IOException {
		this.doPost(http_request, http_response);
	}

	public void doPost(HttpServletRequest http_request,	HttpServletResponse http_response) throws ServletException, IOException {

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("ODDSrcService"), "create new on demand document", "EldaZo");
		TransactionTimer tmmain = log.addOrCreateTransactionTimer("ODDSrcService");
		try {

			// Builds a dump of every parameter name for the log and for error messages;
			// getParameter returns only the first value of a repeated parameter.
			Iterator it = http_request.getParameterMap().keySet().iterator();
			String paramStr = "http_request.ParameterMap:\n";
			while (it.hasNext()) {
				String key = it.next().toString();
				paramStr += ("          "+key+" '"+http_request.getParameter(key)+"'\n");
			}

			log.addInfo("ODDSrcService "+paramStr+"\n");

			// PatID is required and is checked here, before the replaceAll call below would fail
			// on null.
			if (http_request.getParameter("PatID") == null) throw new Exception("PatID argument is null in ParameterMap :"+paramStr);

			String regUrl = http_request.getParameter("RegURL");

			//replace | in PatID and SrcPatID with &
			String PatID = http_request.getParameter("PatID").replaceAll("\\|", "&");
			// SrcPatID is optional and stays null when absent. Like PatID, its pipes become
			// ampersands, so "PatID^^^|Domain|ISO" turns into "PatID^^^&Domain&ISO".
			String SrcPatID = null;
			if (http_request.getParameter("SrcPatID") != null) SrcPatID = http_request.getParameter("SrcPatID").replaceAll("\\|", "&");

			String paramsUsed ="params used:\n" +
							   "          ODD_Handler '"+http_request.getParameter("ODD_Handler")+"'\n" +
							   "          PatID '"+PatID+"'\n" +
							   "          SrcPatID '"+SrcPatID+"'\n" +
							   "          FamilyName '"+http_request.getParameter("FamilyName")+"'\n" +
							   "          GivenName '"+http_request.getParameter("GivenName")+"'\n" +
							   "          BDate '"+http_request.getParameter("BDate")+"'\n" +
							   "          RegURL '"+regUrl+"'\n";

			log.addInfo("ODDSrcService "+paramsUsed);


			String oddHandler = http_request.getParameter("ODD_Handler");
			if (oddHandler == null) throw new Exception("ODDSrcService ODD_Handler argument is null in ParameterMap :"+paramStr);

			// The handler name must match a configured injection; an unknown name ends the request
			// here.
			HandlerInjection handlerInjection = ProxyDevice.instanceNullAble().getHandlernjections().getHandlerInjectionWithName(oddHandler);
			if (handlerInjection == null) throw new Exception("ODDSrcService HandlerInjection (ODDQueryHandlerBase) with name '"+oddHandler+"' NOT found");

			// If the configured handler is not an ODDQueryHandlerBase, the cast throws, and the
			// catch below reports it like any other failure.
			ODDQueryHandlerBase handler = (ODDQueryHandlerBase) handlerInjection.getHandler();

			// The domain check runs before any entry is created, so a PatID outside the handler's
			// domain never produces an entry.
			if (!handler.isPatIdDomainMatching(PatID, log)) throw new Exception("ODDSrcService PatID '"+PatID+"' does NOT match ODDHandler.XdsDomainIDFilter '"+handler.getXdsDomainIDRegEx());


			// Each phase gets its own timer, and the variable tm is reused for the submit phase.
			TransactionTimer tm = log.addOrCreateTransactionTimer("createNewODDEntry");
			ODDSubmitEntry oddSubmitEntry = handler.createNewODDEntryWithArguments(log, PatID, SrcPatID, http_request.getParameter("FamilyName"), http_request.getParameter("GivenName"), http_request.getParameter("BDate"));
			tm.stopTimer();

			// A missing or whitespace-only RegURL is ignored. A non-blank value is accepted only
			// when it exactly equals the handler's configured registry URL.
			if (regUrl != null && regUrl.trim().length() > 0) {
				if (!regUrl.equals(handler.getXdsRegistryUrl())) throw new Exception("ODDSrcService RegURL '"+regUrl+"' is NOT the xdsRegistryUrl of ODDHandler '"+oddHandler+"'");
				log.addInfo("ODDSrcService use RegURL from httpPostRq :"+regUrl);
				oddSubmitEntry.setXdsRegistryUrl(regUrl);
			}

			tm = log.addOrCreateTransactionTimer("submitODDEntry");
			handler.submitODDEntry(new ProxyTransaction(log, "ODDSrcService"), oddSubmitEntry);
			tm.stopTimer();

			// The main timer is stopped before the timers are written into the response, so the
			// written total covers the whole request.
			tmmain.stopTimer();

			log.addInfo("ODDSrcService end");

			// The body is written as raw bytes in the platform default charset, with no content
			// type set here.
			http_response.getOutputStream().write(("\n\n ******************** ODDSrcService.SUCCESS for "+paramsUsed+" \n\n").getBytes());
			http_response.getOutputStream().write(("\n\n ODDSrcService.TransactionTimer\n"+log.getTransactionTimer().toString()+"\n").getBytes());

			//write log into response
			if (log.getMsgInfo() != null && log.getMsgInfo().length() > 0) http_response.getOutputStream().write(("\n\n *************************** INFO_LOG *************************** \n\n"+log.getMsgInfo().toString()).getBytes());
			// Each log level is appended only when it has text.
			if (log.getMsgFine() != null && log.getMsgFine().length() > 0) http_response.getOutputStream().write(("\n\n *************************** FINE_LOG *************************** \n\n"+log.getMsgFine().toString()).getBytes());
			if (log.getMsgFinest() != null && log.getMsgFinest().length() > 0) http_response.getOutputStream().write(("\n\n *************************** FINEST_LOG *************************** \n\n"+log.getMsgFinest().toString()).getBytes());

		} catch (Exception e) {

			// The main timer is stopped on failure too, so the timer finished by the log call in
			// finally is closed on both paths.
			tmmain.stopTimer();

			// The log text is copied into s before addError runs, so the exception message holds
			// the log as it stood just before the failure.
			String s = "";
			//collect log for the exception message
			if (log.getMsgInfo() != null && log.getMsgInfo().length() > 0) s += ("\n\n *************************** INFO_LOG *************************** \n\n"+log.getMsgInfo().toString());
			if (log.getMsgFine() != null && log.getMsgFine().length() > 0) s += ("\n\n *************************** FINE_LOG *************************** \n\n"+log.getMsgFine().toString());
			if (log.getMsgFinest() != null && log.getMsgFinest().length() > 0) s += ("\n\n *************************** FINEST_LOG *************************** \n\n"+log.getMsgFinest().toString());

			log.addError("Error ODDSrcService "+e.getMessage(), e);
			
			throw new ServletException(s, e);
		} finally {
			// The log is written exactly once per request, whether it succeeded or failed.
			log.log();
		}
	}


    /**
	 * used to test replacing | in a PatID
	 * @param args
	 */
	public static void main(String[] args) {
		// Shows the pipe-to-ampersand replacement used for PatID and SrcPatID.
		System.out.println("PatID=PatID^^^|Domain|ISO".replaceAll("\\|", "&"));
	}
}
