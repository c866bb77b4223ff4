/*
 * Reports ProxyDevice health over HTTP. Each request calls ProxyDevice.instance, records whether
 * it failed, and picks a reply from the request URI. URIs containing alive get the short alive or
 * error message, and other URIs get the status XML or its error variant. URIs containing say get
 * an empty body.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyStatusService extends HttpServlet {

	private static final long serialVersionUID = 1043814327985916570L;

	@Override
	public void doGet(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
		doPost(http_request, http_response);
	}

	@Override
	public void doPost(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("StatusService"), "status requested from " + http_request.getRemoteAddr(), "EldaZo");
		String noLog = http_request.getParameter("noLog");
		try {
			boolean error = false;
			// A failure here does not abort the request; it only switches the reply to the error
			// forms below.
			try {
				ProxyDevice.instance(log);
			} catch (Throwable e) {
				error = true;
				log.addError("Error request status from ProxyDevice (ProxyDevice.instance) :" + e.getMessage(), e);
			}
			// These are substring checks on the whole URI, and say is tested first; for example,
			// /x/sayalive gets no body while /x/alive gets the short message.
			if (http_request.getRequestURI().indexOf("say") == -1) {
				if (http_request.getRequestURI().indexOf("alive") != -1) {
					if (!error) {
						String msg = ProxyDevice.aliveMsg();
						http_response.getOutputStream().write(msg.getBytes());
						log.addInfo("AlivePing requested from " + http_request.getRemoteAddr() + " return SUCCESS MSG:\n " + msg);
					} else {
						String msg = ProxyDevice.errorMsg();
						http_response.getOutputStream().write(msg.getBytes());
						log.addInfo("AlivePing requested from " + http_request.getRemoteAddr() + " return ERROR MSG:\n " + msg);
					}
					
				} else {   
					if (!error) {
						byte[] bb = ProxyDevice.instanceNullAble().statusXml();
						http_response.getOutputStream().write(bb);
						log.addInfo("Status requested from " + http_request.getRemoteAddr() + " : SUCCESS");
					} else {
						byte[] bb = ProxyDevice.statusXmlError();
						http_response.getOutputStream().write(bb);
						log.addError("Status requested from " + http_request.getRemoteAddr() + " : ERROR\n" + new String(bb));
					}
				}
			}
			// Every path that completes without an exception answers 202 Accepted, including the
			// empty say reply.
			http_response.setStatus(HttpServletResponse.SC_ACCEPTED);
			http_response.getOutputStream().close();
		} catch (Exception e) {
			log.addError("Error request status from ProxyDevice :" + e.getMessage(), e);
			throw new ServletException(e);
		} finally {
			// A noLog parameter with any value, even an empty one, suppresses writing the log for
			// this request.
			if (noLog == null) {
				log.log();
			} else {
				log = null;
			}
		}
	}
}
