/*
 * Decides which authentication methods an SMTP client may use, from a CodeMap whose keys are host
 * regular expressions. The client address is tested against each key. The first match supplies the
 * accepted methods from the item's value and, when present, the relay the connection comes from,
 * taken from the item's classification. If nothing matches, the lookup runs once more with the
 * reverse-resolved host name. A result that is still empty only logs a warning and is returned
 * with null methods.
 */
package com.lanbelor.proxy.hispmail;

import com.lanbelor.direct.client.HISPRelayFlow;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

public class HispUtil {

	public AcceptedAuthenticationMethodRsp loadAcceptedAuthenticationMethods( String clientAddress, CodeMap authenticationMethodsMap, DtoOutputListner listener ) throws Exception {
		return loadIntern(clientAddress, authenticationMethodsMap, false, listener);
	}
	
	private AcceptedAuthenticationMethodRsp loadIntern( String clientAddress, CodeMap authenticationMethodsMap, boolean retry, DtoOutputListner listener ) throws UnknownHostException {
		String remAdr = clientAddress; 
		CodeMap cmUser = null;
		AcceptedAuthenticationMethodRsp rsp = new AcceptedAuthenticationMethodRsp();
		
		if (authenticationMethodsMap != null){
			cmUser = authenticationMethodsMap;
			// Keys are tried in the map's iteration order and the first match wins, so overlapping
			// patterns depend on that order.
			Iterator<String> it = cmUser.keySet().iterator();

			while (it.hasNext()) {
				String hostRegEx = it.next();
				if (remAdr.matches(hostRegEx)) {
					CodeItem ci    = cmUser.getCodeItemNotNull(hostRegEx);
					// A null or blank classification leaves connectionFromRelay null. Otherwise
					// the untrimmed classification text is passed to HISPRelayItem.valueOf.
					if ((ci.getClassification() != null) && (ci.getClassification().trim().length() > 0)) rsp.connectionFromRelay = HISPRelayFlow.HISPRelayItem.valueOf(ci.getClassification());
					rsp.acceptedMethods = ci.getValue();
					listener.info("HispUtil - AcceptedAuthenticationMethods remAdr '" + remAdr + "' matches filter '" + hostRegEx + "' used acceptedMethods :" + rsp.acceptedMethods + " - connectionFromRelay :" + rsp.connectionFromRelay );
					break;
				}
			}

			listener.info("HispUtil - AcceptedAuthenticationMethods '" + rsp.acceptedMethods + "' for address :" + remAdr );

			// The retry happens at most once: the recursive call passes retry as true, so a host
			// name that also matches nothing ends in the warning branch.
			if (rsp.acceptedMethods == null){
				if (!retry){
					listener.info("HispUtil - AcceptedAuthenticationMethods map is null for for address :" + remAdr + " -  will will retry with reverse lookup" );
					// getByName may throw UnknownHostException, which propagates to the caller.
					// For an IP literal, the later getHostName call does the reverse lookup and
					// returns the literal text if that lookup fails.
					InetAddress address = InetAddress.getByName(clientAddress);
					return loadIntern( address.getHostName(), authenticationMethodsMap, true, listener);
				}else{
					listener.warn("HispUtil - AcceptedAuthenticationMethods map is null for for address :" + remAdr + " -  will accept NO inputs! blease configure 'usedAuthenticationMethods' - closing channel" );
				}
			}
		}else{
			listener.warn("HispUtil - AcceptedAuthenticationMethods map is null -  will accept NO inputs! blease configure 'usedAuthenticationMethods' - closing channel" );
		}
		
		return rsp;
	}
	
	/**
	 * Non-static inner class, so each instance belongs to a HispUtil. Its fields are set only by
	 * loadIntern, and null accepted methods means no match was found.
	 */
	public class AcceptedAuthenticationMethodRsp {
		private HISPRelayFlow.HISPRelayItem connectionFromRelay = null;
		private String acceptedMethods = null;

		public HISPRelayFlow.HISPRelayItem getConnectionFromRelay() {
			return connectionFromRelay;
		}
		
		public String getAcceptedMethods() {
			return acceptedMethods;
		}
	}
	
	
}
