/*
 * Logs the class path of one or more class loaders each time a request or response passes through.
 * The comma-separated config value "class" names the classes whose loaders are dumped. With no
 * classes configured, this handler's own loader is dumped instead. Both hooks return false after
 * logging, and a dispatch call throws.
 */
package com.lanbelor.proxy.handler.general;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;

public class ClassPathDumpHandler extends ProxyBaseInjectionHandler {

	public ClassPathDumpHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception  {
		throw new Exception("ClassPathDumpHandler is a RSP and RQ handler but handleDispatch was called ProxyService :" + trans + "\n service:" + service );
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception  {
		trans.log().info("ClassPathDumpHandler handleRq for action :" + trans.getAction().getRqAction() );
		dumpCP(trans);
		return false;
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception  {
		trans.log().info("ClassPathDumpHandler handleRsp for action :" + trans.getAction().getRqAction() );
		dumpCP(trans);
		return false;
	}

	private void dumpCP(ProxyTransaction trans) throws ClassNotFoundException {
		String cfgClasses = getCfgValueStr("class", "");
		// no configured classes: fall back to this handler's class loader
		String[] stra = cfgClasses.isEmpty() ? new String[0] : cfgClasses.split(",");
		for( String s : stra ) {
			trans.log().info("\n\n");
			trans.log().info("ClassPathDumpHandler dumpCP for Class :" + s );
			// Class.forName throws ClassNotFoundException for an unknown name, which stops the
			// remaining dumps.
			trans.log().info(JavaTool.dumpClasspath(Class.forName(s).getClassLoader()) );
		}
		// Reached only for an empty config value, because splitting a non-empty string always
		// yields at least one element.
		if( stra.length == 0 ) {
			trans.log().info("ClassPathDumpHandler dumpCP for Class :" + getClass().getName() );
			trans.log().info(JavaTool.dumpClasspath(ClassPathDumpHandler.class.getClassLoader()));
		}
	}
}
