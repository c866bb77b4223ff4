/*
 * Test handler that answers with a file's contents. The request, with every CR and LF removed, is
 * matched as a whole against each regular-expression key.
 */
package com.lanbelor.proxy.test.server;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class FileMessageHandler extends DummyMessageHandler {

	private HashMap<String, File> regExFileMap = null;
	
	public FileMessageHandler( HashMap<String, File> regExFileMap) {
		this.regExFileMap = regExFileMap;
	}
	
	@Override
	public byte[] handleMessage(byte[] input) throws Exception {

		String inputStr = new String( input).replaceAll("\r", "").replaceAll("\n", "");
		
		// HashMap order is unspecified, so when several patterns match, which file is returned is
		// not fixed.
		Iterator<String> it = regExFileMap.keySet().iterator();
		
		while ( it.hasNext()) {
			String regEx = it.next();
			File f = regExFileMap.get( regEx);
			
			if ( inputStr.matches( regEx)) {
				System.out.println( "FileMessageHandler - regEx :" + regEx + ", matched file :" + f.getName());
				return FileSystemUtil.readFromFile( f);
			}
		}
		// When nothing matches, the exception carries the flattened request and the whole map.
		throw new Exception( "NO FileMessageHandler found for inputFile :" + inputStr + "\n\n regExFileMap:" + this.regExFileMap);
	}

}
