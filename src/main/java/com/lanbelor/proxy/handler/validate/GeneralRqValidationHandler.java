package com.lanbelor.proxy.handler.validate;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ContentFilterResult;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;

/**
 * Runs a set of content filters on the request (config key <code>validationFilter</code>)
 * and on the response (config key <code>contentFilterValidateRSP</code>). Both keys hold a
 * comma separated list of code map names.
 * <p>
 * The entries of a code map form IF / ELSE_IF / ELSE chains (prefix of the class code).
 * An entry whose value starts with <code>ERROR=code:text</code> throws a ProxyException,
 * a value starting with <code>BREAK_LOOP</code> stops the current level. If a filter
 * matches and the entry has a classification, that code map is handled as the next level.
 */
public class GeneralRqValidationHandler extends ProxyBaseInjectionHandler {
	
	protected void init(CodeMap handlerCfgMap,int xmlCfgID, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
	{
		super.init(handlerCfgMap,xmlCfgID, log);
	}
	
	public GeneralRqValidationHandler() throws Exception, ClassNotFoundException {
	}

	public boolean handleRq(ProxyTransaction trans,ProxyService service) throws Exception {
		String validationFilter = getCfgValueStrNotNull("validationFilter");
		trans.log().addInfo("GeneralRqValidationHandler handleRq, found validationFilters :"+validationFilter);
		// The names are split on commas only, so they must be listed without spaces. Each name is
		// loaded as a code map and checked in list order.
		handleFilters(validationFilter.split(","),trans,service);
		return false;
	}

	/**
	 * not supported, this handler only handles requests and responses
	 * @throws Exception always
	 */
	protected void handleDispatch(ProxyTransaction dspInfo,ProxyService service) throws Exception {
		throw new Exception("GeneralRqValidationHandler is a RQ and RSP handler but handleDispatch was called ProxyService :"+dspInfo+"\n service:"+service);
	}

	/**
	 * runs the content filters configured for the response
	 * @param trans
	 * 		ProxyTransaction holding the response
	 * @return
	 * 		always false
	 * @throws Exception
	 */
	protected boolean handleRsp(ProxyTransaction trans,ProxyService service) throws Exception {
		String contentFilters = getCfgValueStrNotNull("contentFilterValidateRSP");
		trans.log().addInfo("GeneralRqValidationHandler handleRsp, found contentFilters :"+contentFilters);
		handleFilters(contentFilters.split(","),trans,service);
		return false;
	}

	private void handleFilters(String[] filters, ProxyTransaction trans,ProxyService service) throws Exception {
		//handle all filters
		for (int j = 0; j<filters.length;j++) {
			CodeMap cm = getCodeMap(filters[j],true);
			handleIfElse(trans,cm);
		}
		// Reached only when no entry of any filter raised an ERROR.
		trans.log().info("GeneralRqValidationHandler handleFilters, the request is valid !");
	}

	/**
	 * @param trans
	 * 		only given to calling ProxyContentFilter
	 * @param cm
	 * @throws Exception if the codeMap has a wrong structure
	 */
	private void handleIfElse(ProxyTransaction trans,CodeMap cm) throws Exception {
		// Entries run in the order the code map's keys iterate. That order decides which IF,
		// ELSE_IF and ELSE entries form one chain.
		trans.log().fine("GeneralRqValidationHandler start to handle contentFilter :"+cm.getName()+", size:"+cm.size());
 		//first to do only the first level of every sub group
		Iterator<String> it = cm.keySet().iterator();
		// Starts as the default false result, so an ERROR met before any filter has run reports
		// that result.
		ContentFilterResult lastOut = ContentFilterResult.DEF_filterResultFalse;
		// Set once a branch of the current chain matched. Every IF resets it, and while it is set,
		// ELSE_IF and ELSE entries are skipped.
		boolean ifElsMarker = false;
		while (it.hasNext()) {
			CodeItem ci = (CodeItem) cm.get(it.next().toString());
			String ifElse = ci.getClassCode();
			ContentFilterResult outCome = ContentFilterResult.DEF_filterResultFalse;
			if (ifElse.startsWith("IF.")) {
				trans.log().info("GeneralRqValidationHandler handle <<< IF >>> ");
				ifElsMarker = false;
				// replaceAll takes a regex, so every "IF" followed by any character is removed,
				// not only the prefix. The remainder is handed to filterOne.
				ifElse = ifElse.replaceAll("IF.","");
				//check for ERROR or BREAK_LOOP first
				if (!checkIfError(ci.getValue(),lastOut,trans.log())) {
					trans.log().fine("GeneralRqValidationHandler handle <<< IF >>> found BREAK_LOOP");
					break;
				}
				//trans is standard only to check the ERROR use only fct.
				outCome = ProxyContentFilter.filterOne(null,trans,trans.getService(),ifElse,ci.getValue(),null);
				lastOut = outCome;
				if (lastOut.result()) {
					ifElsMarker = true;
					//continue this level
				} 
				trans.log().info("GeneralRqValidationHandler handle <<< IF >>> outCome is '"+outCome.result()+"' :"+ci.getKey()+" / "+ci.getClassCode()+" / "+ci.getValue()+" / "+ci.getClassification()+", VALUE :"+outCome.getValue());
				// A matching entry with a classification descends into that map before the next
				// entry of this map is read.
				if (outCome.result()) checkNextLevel(trans,ci);
			} else if (!ifElsMarker && ifElse.startsWith("ELSE_IF.")) {
				trans.log().info("GeneralRqValidationHandler handle <<< ELSE_IF >>> :"+ifElsMarker);
				ifElse = ifElse.replaceAll("ELSE_IF.","");
				//check for ERROR or BREAK_LOOP first
				if (!checkIfError(ci.getValue(),lastOut,trans.log())) {
					trans.log().info("GeneralRqValidationHandler handle <<< ELSE_IF >>> found BREAK_LOOP");
					break;
				}
				//trans is standard only to check the ERROR use only fct.
				outCome = ProxyContentFilter.filterOne(null,trans,trans.getService(),ifElse,ci.getValue(),null);
				lastOut = outCome;
				if (lastOut.result()) {
					ifElsMarker = true;
					//continue this level
				}
				trans.log().info("GeneralRqValidationHandler handle <<< ELSE_IF >>> outCome is '"+outCome.result()+"' :"+ci.getKey()+" / "+ci.getClassCode()+" / "+ci.getValue()+" / "+ci.getClassification()+", VALUE :"+outCome.getValue());
				if (outCome.result()) checkNextLevel(trans,ci);
			} else if (!ifElsMarker && ifElse.startsWith("ELSE")) {
				trans.log().info("GeneralRqValidationHandler handle <<< ELSE >>> ifElsMarker :"+ifElsMarker);
				ifElse = ifElse.replaceAll("ELSE","");
				//check for ERROR or BREAK_LOOP first
				if (!checkIfError(ci.getValue(),lastOut,trans.log())) {
					trans.log().fine("GeneralRqValidationHandler handle <<< ELSE >>> found BREAK_LOOP");
					break;
				}
				//trans is standard only to check the ERROR use only fct.
				outCome = ProxyContentFilter.filterOne(null,trans,trans.getService(),ifElse,ci.getValue(),null);
				lastOut = outCome;
				if (lastOut.result()) {
					ifElsMarker = true;
					//continue this level
				}
				trans.log().info("GeneralRqValidationHandler handle <<< ELSE >>> outCome is '"+outCome.result()+"' :"+ci.getKey()+" / "+ci.getClassCode()+" / "+ci.getValue()+" / "+ci.getClassification()+", VALUE :"+outCome.getValue());
				if (outCome.result()) checkNextLevel(trans,ci);
			} else if (!ci.getClassCode().startsWith("IF.") && !ci.getClassCode().startsWith("ELSE_IF.") && !ci.getClassCode().startsWith("ELSE")) {
				throw new Exception("GeneralRqValidationHandler, unknown IF/ELSE statement '"+ifElse+"'");
			} else {
				//an earlier branch of this chain already matched, skip
			}
		}
	}
	
	/**
	 * @param trans
	 * 		only given to calling ProxyContentFilter
	 * @param ci
	 * 		CodeItem whose classification names the code map of the next level
	 * @throws Exception if the codeMap has a wrong structure
	 */
	private void checkNextLevel(ProxyTransaction trans,CodeItem ci) throws Exception {
		//check nested IF on the next level
		if (ci.getClassification() != null) {
			trans.log().fine("GeneralRqValidationHandler checkNextLevel, found referenceMap :"+ci.getClassification()+", call handleIfElse");
			CodeMap cmRef = getCodeMap(ci.getClassification(),true);
			handleIfElse(trans,cmRef);
		}
	}
	
	/**
	 * Returns false for BREAK_LOOP, returns true for any other value, and throws for ERROR=.
	 * Example: "ERROR=E12:no patient" gives code E12 and text "no patient". Without a colon the
	 * code is "unknown" and the whole rest is the text. Only the first two colon parts are used,
	 * so text after a second colon is dropped.
	 */
	private boolean checkIfError(String value, ContentFilterResult outCome, ArchiveLogMessage log) throws Exception { 
		if (value.startsWith("ERROR=")) {
			//throw a ProxyException with the configured code and text
			value = value.replaceAll("ERROR=","");
			String[] values = value.split(":");
			String code="unknown";
			String txt=value;
			if (values.length > 1) {
				code=values[0];
				txt=values[1];
			}
			// Callers always pass lastOut, which is never null here, so the text always ends with
			// the last filter's found value and pattern.
			if (outCome != null) txt+=" FilterResult(found:"+outCome.getValue()+", checked:"+outCome.getRegEx()+")";
			log.addError("found validation ERROR, code :"+code+", txt :"+txt);
			throw new ProxyException(code,txt);
		} else if (value.startsWith("BREAK_LOOP")) {
			return false;
		}
		return true;
	}
}
