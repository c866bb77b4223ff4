/*
 * Owns the lifecycle of the ProxyDevice singleton and reloads it or the forward queues on request.
 * init creates the device when the container starts the servlet, and destroy stops it. Each GET or
 * POST performs exactly one action, chosen by request parameters. Each action logs to its own
 * ArchiveLogMessage, which the finally block writes.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.log.base.Action;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyReloadService extends HttpServlet {

	private static final long serialVersionUID = 1043814327985916570L;

	@Override
	public void doGet(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
		doPost(http_request, http_response);
	}

	@Override
	public void doPost(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
		ArchiveLogMessage log = null;
		try {
			// ?fqNotify=<queue>: notify a forward queue
			String fqNotify = http_request.getParameter("fqNotify");  
			// ?fq: restart the forward queues
			String fq = http_request.getParameter("fq");
			// ?fqGroup=<group>: refresh a forward queue group
			String fqGroupToReload = http_request.getParameter("fqGroup");
			// Parameters are tested in a fixed order and only the first one present acts; for
			// example, ?fq&fqGroup=g restarts all queues and ignores the group. With none of them
			// present, the proxy configuration is rebuilt through reNewInstance.
			if (fqNotify != null) {
				// The notify branch creates no log message, so nothing is written for it.
				ForwardManag.getInstance().notify(fqNotify);
			} else if (fq != null) {
				log = new ArchiveLogMessage(new Action("RELOAD_FQ"), "reload forward queue", "EldaZo"); 
				log.addInfo("start to reload forward queue");
				log.addInfo("calling FQ stop");
				// Stop runs before start on the same forward manager, and both calls share one log
				// message.
				ForwardManag.getInstance().stop(log);
				log.addInfo("calling FQ start");
				ForwardManag.getInstance().start(log);
				log.addInfo("FQ start done");
			} else if (fqGroupToReload != null) {
				log = new ArchiveLogMessage(new Action("RELOAD_FQ_GR"), "calling FQ refreshGroup for :" + fqGroupToReload, "EldaZo"); 
				log.addInfo("calling FQ refreshGroup for :" + fqGroupToReload);
				ForwardManag.getInstance().refreshGroup(fqGroupToReload, log);
				log.addInfo("FQ refreshGroup done for :" + fqGroupToReload);
			} else {
				log = new ArchiveLogMessage(new Action("RELOAD_PROXY_CFG"), "reload proxy configuration", "EldaZo");
				log.addInfo("start to reload ProxyDevice");
				ProxyDevice.reNewInstance(log);
				log.addInfo("finished reload of ProxyDevice");
			}
		} catch (Throwable e) {
			log.addError("Error reload ProxyDevice :" + e.getMessage(), e);
			// Any failure reaches the container as a ServletException after the finally block has
			// written the log.
			throw new ServletException(e);
		} finally {
			if(log != null){
				log.log();
			}
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("DESTROY_PROXY"), "destroy proxy device...", "EldaZo");
		try {
			// The null check lets shutdown proceed when no device exists; errors from stop are
			// logged and not rethrown.
			if (ProxyDevice.instanceNullAble() != null) {
				ProxyDevice.instanceNullAble().stop(log);
			}
		} catch (Exception e) {
			log.addError("Error destroying proxy device :" + e.getMessage(), e);
		} finally {
			log.log();
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init();
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("INIT_PROXY"), "init proxy device...", "EldaZo");
		try {
			// Startup failures are logged but not rethrown, so the servlet still starts;
			// ProxyStatusService calls instance again on each of its requests.
			ProxyDevice.instance(log);
		} catch (Exception e) {
			log.addError("Error init proxy device :" + e.getMessage(), e);
		} finally {
			log.log();
		}
	}
}
