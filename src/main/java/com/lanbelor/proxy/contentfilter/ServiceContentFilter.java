/*
 * Checks transaction metadata such as SOAP actions, the request URI, the endpoint and the sender
 * and receiver countries against regular expressions taken from rules with the "SERVICE" prefix.
 * The rule value is translated first, so a value naming a country placeholder becomes the actual
 * country code before matching. Each supported key picks one transaction attribute, which is
 * passed with the value to matchRegEx.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;

public class ServiceContentFilter extends ProxyContentFilter {
	public ServiceContentFilter() throws Exception{
		this.addFilter("SERVICE", this);
	}

	
	@Override
	protected ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value, 
			String rqOrRspSoap, ProxyTransaction transaction, ProxyService service) throws Exception{
		if(transaction.log().shouldLogFine())
			transaction.log().addFine("SoapContentFilter filter gr :"+gr+
					", key :"+key+", value :"+value+", isRq :"+transaction.isRq());
		// Translating the value first lets a rule compare, for example, the receiver country
		// against the sender country when its value is "SND_COUNTRY" or "NOT:SND_COUNTRY".
		value= translate(value, transaction);
		if(key.equals("RQ_ACTION")) {
			return new ContentFilterResult(value, transaction.getAction().getRqAction(), 
					matchRegEx(value, transaction.getAction().getRqAction(),transaction.log()));
		} else if(key.equals("RSP_ACTION")) {
			return new ContentFilterResult(value, transaction.getAction().getRspAction(), 
					matchRegEx(value, transaction.getAction().getRspAction(),transaction.log()));
		} else if(key.equals("SPEC_ACTION")) {
			return new ContentFilterResult(value,transaction.getSpecificAction(), 
					matchRegEx(value, transaction.getSpecificAction(),transaction.log()));
		} else if(key.equals("RQ_URI")) {
			return new ContentFilterResult(value,transaction.getRqUri(), 
					matchRegEx(value, transaction.getRqUri(),transaction.log()));
		} else if(key.equals("CONNECT_URL")) {
			return new ContentFilterResult(value,transaction.getEndPoint().getEndpoint(), 
					matchRegEx(value, transaction.getEndPoint().getEndpoint(),transaction.log()));
		}else if(key.startsWith("SND_COUNTRY")) {
			String sndCnt=ProxyUtil.getSndCountryIsoCode(transaction);
			return new ContentFilterResult(value,sndCnt, 
					matchRegEx(value, sndCnt,transaction.log()));
		} else if(key.startsWith("REC_COUNTRY")) {
			String recCountry=translate("REC_COUNTRY",transaction );
			return new ContentFilterResult(value,recCountry, 
					matchRegEx(value, recCountry,transaction.log()));
		} else if(key.startsWith("VARIABLE:")) {
			// Only the text "$" plus the name is matched, e.g. key "VARIABLE:x" is compared as
			// "$x".
			String var=key.replace("VARIABLE:", "$");
			return new ContentFilterResult(value,var, 
					matchRegEx(value, var,transaction.log()));
		}
		
		throw new Exception("ServiceContentFilter, unknown key :"+key);
	}


	/**
	 * Replaces the placeholders SND_COUNTRY and REC_COUNTRY, keeping any "NOT:" prefix so the
	 * inversion still applies; any other text comes back unchanged.
	 */
	private String translate(String what, ProxyTransaction transaction) throws Exception {
		transaction.log().info("ServiceContentFilter - translate :"+what);
		if(what.endsWith("SND_COUNTRY")) {
			if(what.startsWith("NOT:"))
				return "NOT:" + ProxyUtil.getSndCountryIsoCode(transaction);
			else
				return ProxyUtil.getSndCountryIsoCode(transaction);
		} else if(what.endsWith("REC_COUNTRY")) {
			
			// For services whose type starts with "Xcpd" the country comes from the XCPD request;
			// otherwise it is looked up from the identifier in the request message.
			if(transaction.getService().getProxyServiceType().startsWith("Xcpd")) {
                if(what.startsWith("NOT:"))
                    return "NOT:" + HL7V3Util.getCountryFromXCPDRq(transaction);
                else
                    return HL7V3Util.getCountryFromXCPDRq(transaction);
            } else {
                String ident=XdsUtil.getIdentFromRqMessage(transaction,true);
                // Without an identifier this returns null, and matchRegEx then returns false for
                // any pattern other than NOT_NULL.
                if(ident==null)
                    return null;
                if(what.startsWith("NOT:"))
                    return "NOT:"+CmCountryAccess.getCountryForIdent(ident);
                else
                    return CmCountryAccess.getCountryForIdent(ident);
                    
            }
		} else {
			return what;	
		}
	}
}
