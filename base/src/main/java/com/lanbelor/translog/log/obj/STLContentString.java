/*
 * Records text content as UTF-8 bytes and reads it back with the same charset.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

/**
 * A text content of an STL.
 */
public class STLContentString extends STLContent<String> {

	public STLContentString(String content, String description) {
		super(content, description);
	}

	protected byte[] write(STL l) {
		// A null text is written as zero bytes, so read gives back "" rather than null.
		return getContent() == null ? new byte[0] : getContent().getBytes(StandardCharsets.UTF_8);
	}

	public String read(byte[] out) {
		return new String(out, StandardCharsets.UTF_8);
	}

	public String getType() {
		return STLContentTypes.String.name();
	}
}
