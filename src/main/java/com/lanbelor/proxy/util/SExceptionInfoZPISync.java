/*
 * Defines a fixed set of ZPISync exception descriptors and decides how an exception carrying one
 * is handled. Each descriptor pairs a log level and a message with an NZ code. Every constant is a
 * client fault marked externally returnable; they differ only in level (NOTICE or ERROR), text and
 * code. process logs the exception at its descriptor's level and then either rethrows it or, below
 * ERROR, suppresses its error callback and logs it again as an exception entry. Three boolean
 * accessors read flags through cob() and return false when it is null.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

/**
 * The final class and private constructor limit the instances to the constants declared here.
 */
public final class SExceptionInfoZPISync extends SExceptionInfo {
	/**
	 * NZ_2, NZ_6_FE, NZ_11_FE and NZ_11_ME are ERROR, so process rethrows them; every other
	 * constant is NOTICE and is only logged.
	 */
	public final static SExceptionInfoZPISync NZ_0 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "The patient doesn't have a global identifier","NZ-0");
	public final static SExceptionInfoZPISync NZ_1 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "the SVNR might be wrong or unknown (no CPID exists)","NZ-1");
	public final static SExceptionInfoZPISync NZ_2 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.ERROR, "ZPI forward failed (no CPID exists)","NZ-2");
	public final static SExceptionInfoZPISync NZ_3 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "The SVNR was removed in the local system (CPID is removed)","NZ-3");
	public final static SExceptionInfoZPISync NZ_3_RE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI removal failed","NZ-3-RE");
	public final static SExceptionInfoZPISync NZ_4 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "The SVNR has changed in the local system or disappeared from ZPI (CPID is removed)","NZ-4");
	public final static SExceptionInfoZPISync NZ_4_RE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI removal failed","NZ-4-RE");
	public final static SExceptionInfoZPISync NZ_5 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI forward failed (CPID exists)","NZ-5");
	public final static SExceptionInfoZPISync NZ_6 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "SVNR might be wrong (CPID exists)","NZ-6");
	/**
	 * NZ_6_FE has the same text as NZ_6 and differs only in level and code, so the code tells the
	 * two apart in logs.
	 */
	public final static SExceptionInfoZPISync NZ_6_FE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.ERROR, "SVNR might be wrong (CPID exists)","NZ-6-FE");
	public final static SExceptionInfoZPISync NZ_7 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "Survivor does not exist anymore (merge)","NZ-7");
	public final static SExceptionInfoZPISync NZ_7_RE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI removal failed","NZ-7-RE");
	public final static SExceptionInfoZPISync NZ_10 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "Local patient merge (merge)","NZ-10");
	public final static SExceptionInfoZPISync NZ_11 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "Local patient merge (merge)","NZ-11");	
	public final static SExceptionInfoZPISync NZ_11_FE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.ERROR, "ZPI forward failed (merge)","NZ-11-FE");	
	public final static SExceptionInfoZPISync NZ_11_ME = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.ERROR, "Donor does not match unidentified Survivor (merge)","NZ-11-ME");	
	public final static SExceptionInfoZPISync NZ_11_RE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI removal failed","NZ-11-RE");	
	public final static SExceptionInfoZPISync NZ_12 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "Donor does not match Survivor (merge)","NZ-12");	
	public final static SExceptionInfoZPISync NZ_12_RE = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI removal failed","NZ-12-RE");	
	public final static SExceptionInfoZPISync NZ_13 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "ZPI Community ID mismatch","NZ-13");	
	public final static SExceptionInfoZPISync NZ_14 = new SExceptionInfoZPISync(ClientServerFault.CLIENT, ExternalReturnable.YES, STLLevel.NOTICE, "Local Community ID removed","NZ-14");	

	/**
	 * Calling this empty method makes the JVM initialize the class, which runs the static
	 * initializers and creates all constants.
	 */
	public static void init() {
	}

	private SExceptionInfoZPISync(ClientServerFault clientServer,ExternalReturnable externReturnable,STLLevel level,String text, String code){
		// Every constant gets the ZPISync prefix; the superclass takes the arguments in a
		// different order from this constructor.
		super(level, text,  ExceptionPrefix.ZPISync, code, clientServer, externReturnable);
	}
	
	public boolean automaticQueueProcessing(){
		// false is both the result when cob() is null and the default passed for a missing
		// attribute; xdsEnabled and kbsEnabled follow the same pattern.
		return (cob()!=null) ? cob().getAttrValBool("automaticQueueProcessing",false):false;
	} 
	
	public boolean xdsEnabled(){
		return (cob()!=null) ? cob().getAttrValBool("xdsEnabled",false):false;
	}
	
	public boolean kbsEnabled(){
		return (cob()!=null) ? cob().getAttrValBool("kbsEnabled",false):false;
	}	
	
	// rethrows exceptions at ERROR level or above, otherwise only logs them
	public static void process(SException e, STL stl) throws SException {
		// The exception is logged before the decision, so a rethrown exception is also recorded.
		stl.log(e.getInfo().getLevel(),"processing SExceptionInfoZPISync :"+e.toString());
		// This ERROR-level STLShouldLog acts as a threshold: any level it would log counts as
		// severe enough to rethrow.
		STLShouldLog errorShouldLog = new STLShouldLog(STLLevel.ERROR);
		if (errorShouldLog.shouldLog(e.getInfo().getLevel())) throw e;
		// For a NOTICE exception such as NZ_1, the error callback is suppressed and the method
		// returns normally, so the caller carries on.
		e.suppressErrorCallBack(true);
		stl.log(e.getInfo().getLevel(),new STLException(e));
	}
}
