package com.melvitro.forward.handler.proxy;

import com.melvitro.dto.base.DtoOutputListner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Once given a raw input stream, this message writes those bytes verbatim instead of serializing
 * its own headers and content.
 */
public class SMimeMessage extends MimeMessage {

	private InputStream	in	= null;
	private DtoOutputListner log;

	public SMimeMessage(DtoOutputListner log, Session session) {
		super(session);
		this.log=log;
	}

	public void setIn(InputStream in) {
		this.in = in;
	}

	public InputStream getIn() {
		return in;
	}

	/**
	 * writes the message without an ignore list
	 * 
	 * @param os
	 * @throws IOException
	 * @throws MessagingException
	 */
	public void writeTo(OutputStream os) throws IOException,MessagingException {
		writeTo(os, null);
	}

	/**
	 * standard, but if inputstream is given we copy it direct to output
	 * 
	 * @param os
	 * @param ignoreList
	 * @throws IOException
	 * @throws MessagingException
	 */
	public void writeTo(OutputStream os, String[] ignoreList)
			throws IOException, MessagingException {
		// With a stream set, ignoreList has no effect. The stream is read to its end without reset
		// or close, so a second write sends only what remains.
		if (in == null)
			super.writeTo(os, ignoreList);
		else{
			copyInOut(in, os);
		}
	}
	
	private void copyInOut(InputStream in, OutputStream out) throws IOException{
		byte[] buffer = new byte[2048];
		int readLength = 0;
		ByteArrayOutputStream logBuffer=null;
		// The copy is buffered only when finest logging is on, then logged at info level using the
		// platform default charset.
		if(log.shouldLogFinest())
		    logBuffer=new ByteArrayOutputStream();
		while((readLength=in.read(buffer))!= -1){
			out.write(buffer, 0, readLength);
			if(logBuffer != null)
		        logBuffer.write(buffer, 0, readLength);
		}
		if(logBuffer!=null)
			log.info(getClass().getName()+":Message:\n"+new String(logBuffer.toByteArray()));
	}
}
