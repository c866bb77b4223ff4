/*
 * Turns a DOM element into its serialized XML text or bytes, using XmlSerializer on an in-memory
 * buffer. The string form simply decodes the bytes from elemToByteA.
 */
package com.melvitro.forward;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

public class XmlUtil {
    
	public static String elemToString(Element elem) throws IOException{
		// The bytes are decoded with the platform default charset.
		return new String(elemToByteA(elem));
	}
    
	public static byte[] elemToByteA(Element elem) throws IOException{
		// A null element yields the bytes of the literal text "null" rather than throwing.
		if (elem==null) return "null".getBytes();
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		XmlSerializer xs=new XmlSerializer();
		xs.serialize(elem, bos );
		return bos.toByteArray();
	}
}
