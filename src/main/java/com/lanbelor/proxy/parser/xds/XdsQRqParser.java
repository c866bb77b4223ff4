/*
 * Holds the DOM element of a query request, the object factory, and at most one XdsQRq found in
 * it. Parsing has two steps. preParseQueryRq runs XdsQRqObjParser, which reads getObjFac and calls
 * back setXdsQRq. parseAllTags then asks the stored query to parseAll. parseAllQueryRq runs both
 * steps in that order; calling parseAllTags alone before the first step only logs, because xdsQRq
 * is still null.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsObjFac;
import com.lanbelor.proxy.parser.xds.objs.XdsQRq;
import com.lanbelor.proxy.parser.xds.objs.XdsUnsupportedQ;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.melvitro.dto.base.DtoOutputListner;

import org.w3c.dom.Element;

public class XdsQRqParser {

    private XdsQRq<?>      xdsQRq  = null; //there is only one Query RQ, or none .....
    private XdsObjFac objFac  = null;
    private Element element = null;
	
	//if object fac is not set, default will be set
	public XdsQRqParser(Element element) throws Exception{
		// The null check runs after assignment, so a null element throws before the object can be
		// used.
		this.objFac             = XdsObjFac.defaultFacQuery();
		this.element = element;
		if(this.element == null)
			throw new Exception("XdsQRqParser, element to parse == null !!");
	}
	
	public XdsQRqParser(Element element, XdsObjFac objFac) throws Exception{
		this.objFac             = objFac;
		this.element = element;
		if(this.objFac == null)
			throw new Exception("XdsQRqParser, XdsObjFac == null !!");
		if(this.element == null)
			throw new Exception("XdsQRqParser, element to parse == null !!");
	}
	
	// parses and sets references
	public void preParseQueryRq(DtoOutputListner l) throws Exception {  
		if(l.shouldLogFine()) l.fine( "XdsQRqParser, START preParseQueryRq");
		long start = System.currentTimeMillis();
		// A new object parser is created on each call; calling again replaces the stored query.
		new XdsQRqObjParser(l, this).parseXdsQRq(element);
		l.info("XdsQRqParser, END preParseQueryRq, found xdsQRq '" + (this.xdsQRq==null?"null":this.xdsQRq.getqRqName()) + "', done in :" + (System.currentTimeMillis()-start));
	}
	
	public void parseAllTags(DtoOutputListner l) throws Exception {  		
		if(l.shouldLogFine()) l.fine( "XdsQRqParser, START parseAllTags");
		if(this.xdsQRq != null) {
			long start = System.currentTimeMillis();
			this.xdsQRq.getqRq().parseAll();
			l.info("XdsQRqParser, END parseAllTags, done in :" + (System.currentTimeMillis()-start));
			// The full dump is built only when finest logging is on, since it renders every part
			// of the query.
			if(l.shouldLogFinest()) l.finest( toString(new XdsObjToStringCfg(true, true, true)));
		} else {
			if(l.shouldLogFine()) l.fine("XdsQRqParser, xdsQRq == null, unable to parse all tags ....");
		}
	}
	
	public void parseAllQueryRq(DtoOutputListner l) throws Exception {
		if(l.shouldLogFine()) l.fine("XdsQRqParser, START parseAllQueryRq");
		long start = System.currentTimeMillis();
		preParseQueryRq(l);
		parseAllTags(l);
		l.info("XdsQRqParser, END parseAllQueryRq, ALL done in :" + (System.currentTimeMillis()-start));
	}
	
	/*------------------------------------------------------------*/
	
	public String toString(XdsObjToStringCfg cfg) {
		// The result is the query's text plus a newline, or the literal "xdsQRq == NULL" when
		// nothing was found.
		String s = "";
		if(xdsQRq != null)
			s+=xdsQRq.toString(cfg)+"\n";
		else s="xdsQRq == NULL";
		return s;
	}
	
	public String toString() {
		return toString(new XdsObjToStringCfg(true, true, true));
	}

	public XdsObjFac getObjFac() {
		return objFac;
	}
	
	/**
	 * Returns false both when no query was found and when the query id was unsupported.
	 */
	public boolean resultFound() {
		if(this.xdsQRq != null &&
				!(this.xdsQRq.getqRq() instanceof XdsUnsupportedQ)) 
			return true;
		else 
			return false;
	}

	public void setXdsQRq(XdsQRq<?> xdsQRq) {
		this.xdsQRq = xdsQRq;
	}

	public XdsQRq<?> getXdsQRq() {
		return xdsQRq;
	}

	/**
	 * Unlike the two-argument constructor, this setter does not reject null.
	 */
	public void setObjFac(XdsObjFac objFac) {
		this.objFac = objFac;
	}

	public Element getElement() {
		return element;
	}

}
