/*
 * Parses one SMTP command line into its marker and argument value. For MAIL FROM: and RCPT TO:,
 * the address inside angle brackets is kept exactly as typed and also stored lower-cased. The
 * marker itself is stored unchanged.
 */
package com.lanbelor.proxy.hispmail;

import java.io.UnsupportedEncodingException;

public class SMTPActionItem {
	
	private String action;
	private String lowercaseAction;
	private String actionCaseSensitive;
	
	public SMTPActionItem( String actionMarker, byte[] buffer ) throws UnsupportedEncodingException {
		this.action = actionMarker;
		
		// Decoded as UTF-8 and trimmed, so a trailing CRLF is removed before slicing.
		String s = new String( buffer, "UTF-8").trim();
		// The marker comparison is exact and case-sensitive.
		if (actionMarker.equals("MAIL FROM:") || actionMarker.equals("RCPT TO:")){
			// extract the address between '<' and '>'
			actionCaseSensitive = s.substring(actionMarker.length()).trim();
			// Without brackets, the whole rest of the line is kept, including any parameters after
			// the address.
			if (actionCaseSensitive.indexOf("<") != -1) actionCaseSensitive = actionCaseSensitive.substring(actionCaseSensitive.indexOf("<")+1).trim();
			if (actionCaseSensitive.indexOf(">") != -1) actionCaseSensitive = actionCaseSensitive.substring(0,actionCaseSensitive.indexOf(">"));
		}
		lowercaseAction = actionCaseSensitive.toLowerCase();
		
		System.out.println("actionMarker :" + actionMarker + ", value :" + actionCaseSensitive + "" );
	}
	
	public String getAction() {
		return action;
	}

	public String getLowercaseValue() {
		return lowercaseAction;
	}


	public String getCaseSensitiveValue() {
		return actionCaseSensitive;
	}


	
	public static void main(String[] args) throws UnsupportedEncodingException {
		SMTPActionItem a = new SMTPActionItem("MAIL FROM:","MAIL FROM:<USER@MAIL.EXAMPLE> SIZE=8435".getBytes());
		System.out.println(a.lowercaseAction);
	}
	
}
