/*
 * Records a throwable as its stack trace in UTF-8 text. Reading it back cannot restore the
 * original type, only a new Exception whose message is that text.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * An exception recorded in an STL as content: its stack trace.
 */
public class STLException extends STLContent<Throwable> {

	public STLException(Throwable t) {
		// The description is "class name: message", for example "java.io.IOException: closed"; a
		// null throwable is described as "null".
		super(t, t == null ? "null" : t.getClass().getName() + ": " + t.getMessage());
	}

	protected byte[] write(STL l) {
		StringWriter w = new StringWriter();
		// A null throwable writes zero bytes.
		if (getContent() != null) getContent().printStackTrace(new PrintWriter(w));
		return w.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return an exception carrying the recorded stack trace as message
	 */
	public Throwable read(byte[] out) {
		return new Exception(new String(out, StandardCharsets.UTF_8));
	}

	public String getType() {
		return STLContentTypes.Exception.name();
	}
}
