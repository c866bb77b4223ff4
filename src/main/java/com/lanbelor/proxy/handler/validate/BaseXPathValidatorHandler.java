/*
 * Base for handlers that check XML against XPathValidator rule sets. Subclasses fill
 * xPathValidators, usually through getValidator, and look up the validator they need.
 * createProxyException folds a ValidationResult into one ProxyException: fatal units come first,
 * then errors, then warnings. The addExpressionInfo flag is read from configuration in init and
 * decides whether each message also carries the rule's expression and possible values.
 */
package com.lanbelor.proxy.handler.validate;

import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ExceptionLevel;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.validation.xpath.ValidationResult;
import com.lanbelor.xml.validation.xpath.ValidationResultUnit;
import com.lanbelor.xml.validation.xpath.XPathValidator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.Hashtable;

public abstract class BaseXPathValidatorHandler extends ProxyRqBaseInjectionHandler {

	/**
	 * Hashtable rejects null keys and values, so every validator put here must be non-null.
	 */
	protected Hashtable<Object, XPathValidator> xPathValidators = new Hashtable<Object, XPathValidator>();
	protected boolean addExpressionInfo = false;

	protected void init(CodeMap handlerCfgMap, int xmlCfgID, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, xmlCfgID, log);
		this.addExpressionInfo = getCfgValueBool("addExpressionInfo",false);
	}

	public BaseXPathValidatorHandler() throws Exception, ClassNotFoundException {
	}

	protected ProxyException createProxyException(ValidationResult validationResult) {
		return createProxyException(null, validationResult);
	}

	/**
	 * Returns the given proxE, or null when it is null and the result has no units. For example,
	 * with one fatal and two warning units and a null proxE, the fatal unit creates the exception
	 * and both warnings are then added to it.
	 */
	protected ProxyException createProxyException(ProxyException proxE, ValidationResult validationResult) {
		for (int i = 0; i < validationResult.getFatalUnits().size(); i++) {
			proxE = addToProxyExc(
				proxE,
				validationResult.getFatalUnits().get(i),
				ProxyException.level_FATAL);
		}
		for (int i = 0; i < validationResult.getErrorUnits().size(); i++) {
			proxE = addToProxyExc(
				proxE,
				validationResult.getErrorUnits().get(i),
				ProxyException.level_ERROR);
		}
		for (int i = 0; i < validationResult.getWarningUnits().size(); i++) {
			proxE = addToProxyExc(
				proxE,
				validationResult.getWarningUnits().get(i),
				ProxyException.level_WARN);
		}
		return proxE;
	}

	/**
	 * Builds a new exception when proxE is null; otherwise it adds to the existing one. Either way
	 * the same object is returned so the caller can keep chaining.
	 */
	private ProxyException addToProxyExc(ProxyException proxE, ValidationResultUnit unit, ExceptionLevel level) {
    	String msg = unit.getValidationUnit().getMessage();
		if (addExpressionInfo) msg += ", Expression :"+unit.getValidationUnit().getExpression()+", PossibleValues :"+unit.getValidationUnit().getReadablePossibleValues();
		if (proxE == null) {
			proxE = new ProxyException(
				unit.getValidationUnit().getErrorCode(),
				msg,
				unit.getxPath(),
				level);
		} else {
			proxE.addException(
				unit.getValidationUnit().getErrorCode(),
				msg,
				unit.getxPath(),
				level,null);
		}
		return proxE;
	}

	/**
	 * protected method to init or refresh the validator
	 * 
	 * @param doc
	 * 		File which points to the validation config file
	 */
	protected XPathValidator getValidator(File doc) throws Exception {
		// Each call parses the file again and returns a new validator, so callers keep the result
		// instead of calling this per message.
		XPathValidator validator = new XPathValidator();
		validator.parseConfigFile(doc, true);
		return validator;
	}
}
