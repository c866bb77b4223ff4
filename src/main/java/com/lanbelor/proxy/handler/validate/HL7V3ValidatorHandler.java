/*
 * Validates HL7 v3 requests with XPath rule sets. init loads six validators, each keyed by an
 * interaction ID and read from a file under the v3validation directory. handleRq takes the root
 * element of the SOAP request body and uses its node name to pick a validator. If the message
 * fails, it throws a ProxyException built from all units. If it passes but has units, it registers
 * an Hl7ErrorCallBackHandler so those units reach the response. It always returns false.
 */
package com.lanbelor.proxy.handler.validate;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.hl7.Hl7ErrorCallBackHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.xpath.ValidationResult;
import com.lanbelor.xml.validation.xpath.XPathValidator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;

import org.w3c.dom.Document;

public class HL7V3ValidatorHandler extends BaseXPathValidatorHandler {

	private static final String V3_VALIDATION_DOC_DIR="v3validation";
	

	protected void init(CodeMap handlerCfgMap,int xmlCfgID, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap,xmlCfgID, log);
		// Emptying the map first means a repeated init rebuilds the whole set from the current
		// files.
		xPathValidators.clear();
		// The rule file is resolved through ProxyCodeMapper from a name and a relative path under
		// v3validation; a parse error here aborts init.
		xPathValidators.put("PRPA_IN201301UV02",getValidator(ProxyCodeMapper.instance().getPropFile("RecordAdded",V3_VALIDATION_DOC_DIR+File.separatorChar+"RecordAdded.xml")));
		xPathValidators.put("PRPA_IN201302UV02",getValidator(ProxyCodeMapper.instance().getPropFile("RecordRevised",V3_VALIDATION_DOC_DIR+File.separatorChar+"RecordRevised.xml")));
		xPathValidators.put("PRPA_IN201304UV02",getValidator(ProxyCodeMapper.instance().getPropFile("DuplicatesResolved",V3_VALIDATION_DOC_DIR+File.separatorChar+"DuplicatesResolved.xml")));
		xPathValidators.put("PRPA_IN201305UV02",getValidator(ProxyCodeMapper.instance().getPropFile("FindCandidates",V3_VALIDATION_DOC_DIR+File.separatorChar+"FindCandidates.xml")));
		xPathValidators.put("PRPA_IN201309UV02",getValidator(ProxyCodeMapper.instance().getPropFile("GetIdentifiers",V3_VALIDATION_DOC_DIR+File.separatorChar+"GetIdentifiers.xml")));
		xPathValidators.put("QUQI_IN000003UV01",getValidator(ProxyCodeMapper.instance().getPropFile("QueryContinuation-Cancellation",V3_VALIDATION_DOC_DIR+File.separatorChar+"QueryContinuation-Cancellation.xml")));
		
		addExpressionInfo = getCfgValueBool("addExpressionInfo",false);
		
	}
	
	public HL7V3ValidatorHandler() throws Exception, ClassNotFoundException {		
	}

	public boolean handleRq(ProxyTransaction trans, ProxyService service)
			throws Exception {

		Document msg = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(),trans.getAction(),true));
		// getNodeName returns the qualified name, so a root written with a prefix such as
		// "hl7:PRPA_IN201301UV02" finds no validator and is only logged.
		String msgType = msg.getDocumentElement().getNodeName();

        XPathValidator validator = xPathValidators.get(msgType);
        if (validator == null) {
            trans.log().addInfo("NO VALIDATOR FOUND FOR MESSSAGE TYPE: "+msgType);
        }
        else {
            ValidationResult validationResult = validator.validate(msg);
            // The result is logged at warn level even when validation passes.
            trans.log().addWarn("ValidationResult :"+validationResult.toString()); 
            // A failed result throws with all its units. A passing one leaves its warnings to
            // Hl7ErrorCallBackHandler for the response; a result without units adds none.
            if (!validationResult.getResult()) {
					throw createProxyException(validationResult);
            }
            else if (createProxyException(validationResult) != null) {
				trans.log().addWarn("add Hl7ErrorCallBackHandler for warnings : "+msgType);
            	trans.addRspCallBack(new Hl7ErrorCallBackHandler(createProxyException(validationResult)));
            }
        }
        
		// The request is left unchanged; only an exception or the added callback affects the flow.
		return false;
	}

}
