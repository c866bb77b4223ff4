/*
 * Validates incoming requests with XPath validators chosen by the request action. init rebuilds
 * the validator map from every config key starting with "rqAction_". Each such key holds a regex,
 * and its value names the property file the validator is loaded from. handleRq runs every
 * validator whose regex matches the action against the SOAP header or the request root. Warnings
 * are only logged, and failures are collected into one ProxyException thrown after all matches
 * have run.
 */
package com.lanbelor.proxy.handler.validate;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.xpath.ValidationResult;
import com.lanbelor.xml.validation.xpath.XPathValidator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;

import org.w3c.dom.Document;

public class XPathRqValidatorHandler extends BaseXPathValidatorHandler {

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);	
		// Clearing first means a repeated init keeps no validators from earlier config.
		xPathValidators.clear();
		Iterator<String> it = handlerCfgMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.startsWith("rqAction_")) {
				CodeItem ci = handlerCfgMap.getCodeItem(key);
				xPathValidators.put(ci, getValidator(ProxyCodeMapper.instance().getPropFile(ci.getValue())));
			}
		}

	}

	public XPathRqValidatorHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		Iterator it = xPathValidators.keySet().iterator();
		ProxyException proxExc = null;
		
		Document msgH = null;
		Document msgB = null;
		while (it.hasNext()) {
			CodeItem ci = (CodeItem) it.next();
			
			// The regex is everything after the first underscore ("rqAction_abc.*" gives "abc.*"),
			// and String.matches requires the whole action to match it.
			String regEx = ci.getKey().substring(ci.getKey().indexOf("_")+1);
			if (trans.getAction().getRqAction().matches(regEx)) {
				XPathValidator validator = xPathValidators.get(ci);
				trans.log().addInfo("XPathRqValidatorHandler found matching validation :"+regEx+" for action :"+trans.getAction().getRqAction());
				
				// A classification of "SOAP_HEADER" in any letter case validates the SOAP header;
				// null or any other value validates the request root element.
				Document doc = getDocument(trans,ci.getClassification(),msgH,msgB );
				
				ValidationResult validationResult = validator.validate(doc);
				
				if (!validationResult.getResult()) {
					trans.log().addError("XPathRqValidatorHandler ValidationResult :" + validationResult.toString());
					// A failure does not stop the loop: later matching validators still run, and
					// each failed result is passed to createProxyException together with the
					// exception built so far.
					proxExc = createProxyException(proxExc, validationResult);
				}
				else {
					if (validationResult.getWarningUnits().size() > 0) {
						trans.log().addWarn("XPathRqValidatorHandler ValidationResult :" + validationResult.toString());
					}
				}
	
			}
		}

		// The exception is thrown only after every matching validator has run, so one call reports
		// all failures.
		if (proxExc != null)
			throw proxExc;

		return false;
	}
	
	/**
	 * Returns the given document when it is non-null; otherwise it reads a fresh DOM with
	 * XmlReader from the header or the request root.
	 */
	private Document getDocument(ProxyTransaction trans,String classification,Document msgH, Document msgB) throws Exception {
		if (classification != null && classification.equalsIgnoreCase("SOAP_HEADER")) {
			if (msgH == null) {
				return new XmlReader().read(trans.getRqMessage().getSOAPHeader());
			}
			return msgH;
		} else {
			if (msgB == null)  {
				return new XmlReader().read(trans.getRootElemFromRq());
			}
			return msgB;
		}
	}
}
