/*
 * Holds a named worklist's web-service targets and its OnlyIfNotForward filter. The constructor
 * turns a comma-separated string into a clean target array.
 */
package com.melvitro.archive.config.forward;

import java.util.Vector;

public class WsWorklist {
	private String name;
	private String[] sendWs = null;
	private OnlyIfNotForward onlyIf;
	public WsWorklist(String name, String sendWs, OnlyIfNotForward onlyIf) throws Exception{
		this.name = name;
		// Each piece is trimmed and blanks are dropped; for example " a, ,b" becomes {"a","b"}.
		String[] tempSendWs = sendWs.split(",");
		Vector<String> tempSendWsVector = new Vector<String>();
		if(tempSendWs != null){
		    for (int i = 0; i < tempSendWs.length; i++) {
		        String s = tempSendWs[i].trim();
		        if (s.length() > 0) {
			        tempSendWsVector.add(s);
		        }
		    }
		    this.sendWs = tempSendWsVector.toArray(new String[tempSendWsVector.size()]);
	    } else {
		   this.sendWs = new String[0];
	    }
		this.onlyIf = onlyIf;
	}
	public OnlyIfNotForward getOnlyIf() {
		return onlyIf;
	}
	public void setOnlyIf(OnlyIfNotForward onlyIf) {
		this.onlyIf = onlyIf;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String[] getSendWs() {
		return sendWs;
	}
	/**
	 * Unlike the constructor, this setter stores the array as given, without trimming or removing
	 * blank entries.
	 */
	public void setSendWs(String[] sendWs) {
		this.sendWs = sendWs;
	}
}
