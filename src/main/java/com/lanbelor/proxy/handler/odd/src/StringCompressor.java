/*
 * Shortens strings reversibly. It replaces configured regex matches with short keys, then
 * optionally deflates and Base64-encodes the result. decompress undoes these steps in reverse
 * order.
 */
package com.lanbelor.proxy.handler.odd.src;

import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.sfsbuffer.SBaseUtil;

import java.util.ArrayList;
import java.util.List;

public class StringCompressor {
	private List<String[]> fields = null;
	private boolean deflat = false;
	private boolean b64 = false;
	
	public StringCompressor(String compressFields, boolean deflat, boolean b64){
		this.deflat = deflat;
		this.b64 = b64;
		if(compressFields != null){
			// 'a=`0,b=`1' yields the pairs [a,`0] and [b,`1].
			String[] args = compressFields.split(",");
			this.fields = new ArrayList<String[]>();
			for(String arg : args){
				String[] parts = arg.split("=");
				this.fields.add(parts);
			}
		}
	}
	public String compress(String input) throws Exception {
		if(this.fields != null){
			for(String[] field : this.fields){
				// Input already holding a key is rejected, since decompress could not tell it from
				// a replacement.
				if(input.indexOf(field[1]) != -1){
					throw new Exception("input includes field key :"+input+" - fieldKey '"+field[1]+"' ");
				}
				input = input.replaceAll(field[0],field[1]);
			}
		}
		if(this.deflat == true){
			// Deflate takes precedence, so its output is always Base64 whatever b64 says; newlines
			// and '=' padding are stripped.
			byte[] compressed = SBaseUtil.compress(input.getBytes(),9);
			input = Base64Util.encodeB64(compressed).replaceAll("\n","").replaceAll("=","");
		}else if(this.b64 == true){
			input = Base64Util.encodeB64(input).replaceAll("\n","").replaceAll("=","");
		}
		return input;
	}
	public String decompress(String input) throws Exception {
		if(this.deflat == true){
			input = new String(SBaseUtil.decompress(Base64Util.decodeB64ToByteA(input)));
		}else if(this.b64 == true){
			input = Base64Util.decodeB64(input);
		}
		if(this.fields != null){
			for(String[] field : this.fields){
				// The regex text serves as replacement, where a backslash escapes the next
				// character, so \^ yields ^.
				input = input.replaceAll(field[1],field[0]);
			}
		}
		return input;
	}
}
