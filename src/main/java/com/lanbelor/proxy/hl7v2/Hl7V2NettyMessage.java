package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.lanbelor.hl7v2.protocol.LLPUtil;
import com.lanbelor.hl7v2.protocol.TmedLLPReader;
import com.lanbelor.hl7v2.protocol.TmedLLPWriter;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

public class Hl7V2NettyMessage {
	
	static final char END = (char)0x001C;
	static final char START = (char)0x000B;
	static final char RETURN = (char)0x000D;
	
	private long startMessage = -1l;
	
	  private GenericParser parser;

	  private TmedLowerLayerProtocol llp;
	  private ByteArrayOutputStream out;
	  
	  private ArchiveLogMessage log = null;
	  
	  private Message inMsg;
	  private Message outMsg;
	  
	  private String messageType;
	  private String recApp;
	  private String recFac;
	  private String sndApp;
	  private String sndFac;
	  private String msgID;
	  
	  private Terser terser;
	  
	  private String logPrefix = "?";
	  
	  private String remoteAddress = null;
	  
	  private Hl7Mapper mapper = null;
	  private MdmToXdsMapCfg mapperCfg = null;
	  
	  private String incommingMessage = null;
	  
	  private Hl7V2NettyHandler handler = null;
	  
	  private TransactionTimer tmRead = null;
	  
	  private HashMap props = null;
	  private boolean ignoreMissingStartByte = false;
	  private boolean endPending = false;
	    
	    Hl7V2NettyMessage(ArchiveLogMessage log, Channel channel, Hl7V2NettyHandler handler) {
	    	
	    	this.parser = new GenericParser();
	        this.llp = new TmedLowerLayerProtocol();
	    	this.out = null;
	    	this.log = log;
	    	this.messageType = null;
	    	this.recApp = null;
	    	this.recFac = null;
	    	this.sndApp = null;
	    	this.sndFac = null;
	    	this.msgID = null;
	    	this.inMsg = null;
	    	this.outMsg = null;
	    	this.logPrefix = "?";
	    	this.handler = handler;
	    	this.mapper = null;
	    	this.mapperCfg = this.handler.nettySrv().getRoutingMapper();
	    	
	    	this.remoteAddress = ((InetSocketAddress)channel.getRemoteAddress()).getAddress().getHostAddress() + "";
	    	
	    	this.logPrefix = "<" + this.remoteAddress + ">";
	    	
	    	if(log.shouldLogFinest()) log.finest(logPrefix + "new NettyHl7V2Message initialized - LLp & parser");
	    	
	    	try {
				this.ignoreMissingStartByte = this.handler.nettySrv().getMapCfg().getCIValueBool("ignoreMissingStartByte", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	this.startMessage = System.currentTimeMillis();
	    }
	    
	    public boolean addBuffer(ChannelBuffer msg) throws Exception {
		        if(this.out == null) {
		        	this.tmRead = this.log.addOrCreateTransactionTimer("readFromChannel");
		            this.out = new ByteArrayOutputStream();
		            if(!ignoreMissingStartByte &&
		            		msg.getByte(0) != 0x0B) {
		                String error = "Message violates the minimal lower layer protocol: no start of message indicator (\\u000b) received. Byte received:" + Integer.toString(0xff & msg.getByte(0),16).toUpperCase();
		                throw new Exception(error);
		            }
		            if(!ignoreMissingStartByte &&
		            		this.log.shouldLogFinest()) this.log.finest(logPrefix + "first buffer received - start byte is correct !");
		            else if(ignoreMissingStartByte &&
		            		this.log.shouldLogFinest()) this.log.finest(logPrefix + "first buffer received - ignoreMissingStartByte is true !");
		        }
		        this.out.write(msg.array());
		        int cap = msg.capacity();
		        if (this.endPending && cap > 0) {
		            this.endPending = false;
		            if (msg.getByte(0) != RETURN)
		                throw new Exception(logPrefix + "Message violates the minimal lower protocol: message terminator not followed by a return character");
		            this.log.info(logPrefix + "correct message END and RETURN found  - message transfer completed in :" + (System.currentTimeMillis()-this.startMessage) + ".ms");
		            this.tmRead.stopTimer();
		            return true;
		        }
		        int read = 10; 
		        if(cap < 10) read = cap;
		        for (int i = cap-read; i < cap; ++i)
		            if (msg.getByte(i) == END) {
		                // check for \r
		                if (++i < cap) {
		                    if (msg.getByte(i) != RETURN)
		                        throw new Exception(logPrefix + "Message violates the minimal lower protocol: found message terminator as last character - missing return character");
		                } else { // the last character was the end char -> the return char may follow in the next buffer //
		                    this.endPending = true;
		                    if(this.log.shouldLogFinest()) this.log.finest(logPrefix + "message terminator is last char - wait for return character .....");
		                    return false;
		                }
		               this.log.info(logPrefix + "correct message END and RETURN found  - message transfer completed in :" + (System.currentTimeMillis()-this.startMessage) + ".ms");
		               this.tmRead.stopTimer();
		               return true;
		            }
		        if(this.log.shouldLogFinest()) this.log.finest(logPrefix + "message is NOT complete - wait for more input .....");
	        return false;
	    }

		    
	    public Message parse() throws Exception {
	    	TransactionTimer tm = this.log.addOrCreateTransactionTimer("parseHl7Message");
	    	byte[] data = this.out.toByteArray();
	    	
	    	if(this.log.shouldLogFine()) this.log.fine(logPrefix + "parse receive NIO ChannelBuffers to HAPI message");
	    	if(this.log.shouldLogFinest()) {
	    		this.log.finest(logPrefix + "received message :");
	    		this.log.finest(new String(data));
	    	}
	    	try {
		        this.incommingMessage = ((TmedLLPReader)this.llp.getReader(new ByteArrayInputStream(data))).getMessage();
		        this.out = null;

		        this.inMsg = this.parser.parse(this.incommingMessage);

		        this.terser = new Terser(this.inMsg);
		        this.messageType = this.terser.get("/MSH-9-1") + "_" + this.terser.get("/MSH-9-2");
		        this.sndApp = this.terser.get("/MSH-3-1");
		        this.sndFac = this.terser.get("/MSH-4-1");
		        this.recApp = this.terser.get("/MSH-5-1");
		        this.recFac = this.terser.get("/MSH-6-1");
		        this.msgID = this.terser.get("/MSH-10-1");
		        
		        this.logPrefix = "<" + this.remoteAddress + " " + this.messageType + " " + this.msgID + "> ";
		        if(this.log instanceof ArchiveLogMessage) {
		     	   this.log.setAction(new Action("HL7_V2_Receiver"));
		     	   this.log.setSubject("received '" + this.messageType + "' from client :" + this.remoteAddress);
		        }
		        tm.stopTimer();   
		        this.log.info(logPrefix + "parsed message - sndApp :" + this.sndApp + ", sndFac :" + this.sndFac + ", recApp :" + this.recApp + ", recFac :" + this.recFac + ", message parsed in :" + tm.getTransactionTime() + ".ms");
	    	} catch(Exception e) {
	    		if(this.incommingMessage == null) this.incommingMessage = new String(data);
	    		String msh = LLPUtil.retrieveMSHFromHL7(data, this.log);
	    		String[] elems = LLPUtil.split(msh, String.valueOf(msh.charAt(3)));
	    		if(elems.length > 10) this.msgID = elems[9];
	    		this.logPrefix = "<" + this.remoteAddress + " " + this.messageType + " " + this.msgID + "> ";
	    		tm.stopTimer();
	    		this.log.error(logPrefix + "parsed message - sndApp :" + this.sndApp + ", sndFac :" + this.sndFac + ", recApp :" + this.recApp + ", recFac :" + this.recFac + ", message parsed in :" + tm.getTransactionTime() + ".ms");
	    		throw e;
	    	}
	        return this.inMsg;
	    }

	    public void setInMsg(Message inMsg) throws Exception {
	    	this.incommingMessage = this.getParser().encode(inMsg);
	    	this.inMsg = inMsg;
	    }

		public Message makeACK() throws Exception {
			if(this.inMsg == null) throw new Exception("unable to makeACK input Message is NULL");
			final Segment msh = (Segment)this.inMsg.get("MSH");
			final Message msg = DefaultApplication.makeACK(msh);
			final Terser terserOUT = new Terser(msg);
			
			terserOUT.set("/MSA-2", this.msgID);
			terserOUT.set("/MSH-3", this.recApp);
			terserOUT.set("/MSH-4", this.recFac);
			terserOUT.set("/MSH-5", this.sndApp);
			terserOUT.set("/MSH-6", this.sndFac);
			if(this.messageType.equals("OMI_O23")) {
				//Message Code 
				this.log.fine("having OMI_O23 - respond with ORI_O24");
				terserOUT.set("/MSH-9-1", "ORI"); 
				terserOUT.set("/MSH-9-2", "O24");
				terserOUT.set("/MSH-9-3", "ORI_O24");
			} else {
				terserOUT.set("/MSH-9-2", this.terser.get("/MSH-9-2"));
				terserOUT.set("/MSH-9-3", "ACK");
			}
			//Message Control ID
			terserOUT.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());
			final String version = terser.get("/MSH-12-1");
			if(version != null && version.startsWith("2.6")) {
				terserOUT.set("/MSH-15", "NE");
				terserOUT.set("/MSH-16", "NE");
				CodeMap cm = com.lanbelor.xds.codes.mapping.ProxyCodeMapper.getCodeMapper().getCodeMap("MessageTrigger2ProfileIdentifierMapping");
				if(cm != null) {
					String trigger = this.terser.get("/MSH-9-2");
					String profileId = cm.getCIValue(trigger, null);
					if(profileId != null) terserOUT.set("/MSH-21", profileId);
					else this.log.warn("Hl7V2NettyMessage makeACK - received version 2.6 but NO MessageTrigger2ProfileIdentifierMapping found for trigger '" + trigger + "'");	
				} else this.log.warn("Hl7V2NettyMessage makeACK - received version 2.6 but NO MessageTrigger2ProfileIdentifierMapping codeMap found");
			} 	
			//hl7 charset
			{
				final int charsetCount = msh.getField(18).length;
				if(charsetCount == 0)  {
					terserOUT.set("/MSH-18(0)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getEncoding()));
					if(SSysCfgImpl.instance().getHL7AlternateEncoding() != null) terserOUT.set("/MSH-18(1)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7AlternateEncoding()));
				} else for(int k=0; k<charsetCount; k++) terserOUT.set("/MSH-18(" + k + ")", Terser.get(msh, 18, k, 1, 1));
			}
			terserOUT.set("/MSH-20", Terser.get(msh, 20, 0, 1, 1));
		    return msg;		
		}
		
		public Message makeUnparsedACK() throws Exception {
			final String MSH = "MSH|^~\\&||||||||" + this.msgID + "|P|2.3||||||||";
			return DefaultApplication.makeACK(this.parser.getCriticalResponseData(MSH));
		}
	    void writeRsp(Channel c, Message rsp, boolean isError) throws Exception {
	    	TransactionTimer tm = this.log.addOrCreateTransactionTimer("createAndWriteResponse");
	        // correct msa-02
	        final Segment msa = (Segment)rsp.get("MSA");
	        Terser.set(msa, 2, 0, 1, 1, this.msgID);

	        // write message
	        final ByteArrayOutputStream out = new ByteArrayOutputStream();
	        final TmedLLPWriter writer = (TmedLLPWriter)getLlp().getWriter(out);
	        final String encoded = getParser().encode(rsp);
	        writer.write(encoded);
	        final byte[] outBytes = out.toByteArray();
	        
	        if(isError) {
	        	this.log.error(logPrefix + "ResponseMessage :");
	        	this.log.error("\n" + encoded);
	        } else {
	        	if(this.log.shouldLogFinest()) {
	        		this.log.finest(logPrefix + "ResponseMessage :");
	        		this.log.finest("\n" + encoded);
	        	}
	        }
	        
			final ChannelBuffer buffer = ChannelBuffers.buffer(outBytes.length+3);
	        buffer.writeByte(START);
	        buffer.writeBytes(outBytes);
	        buffer.writeByte(END);
	        buffer.writeByte(RETURN);
	        c.write(buffer);
	        tm.stopTimer();
	        this.log.info(logPrefix + "wroteRsp HAPI message to NIO ChannelBuffer and Channel in :" + tm.getTransactionTime());        
        }
	    
		public Message getInMsg() {
			return this.inMsg;
		}
		
		public byte[] getInMsgAsByteA() throws Exception {
			return this.incommingMessage.getBytes();
		}
		
		public GenericParser getParser() {
			return this.parser;
		}
	    public String encode(Message msg) throws HL7Exception{
	      return parser.encode(msg);
	    }
	    
	    public TmedLowerLayerProtocol getLlp() {
	    	return this.llp;
	    }
	    
	    public String getRemoteAddress() {
	    	return this.remoteAddress;
	    }
	    
	    public String getMsgType() { return this.messageType; }
	    public String getRecApp() { return this.recApp; }
	    public String getRecFac() { return this.recFac; }
	    public String getSndApp() { return this.sndApp; }
	    public String getSndFac() { return this.sndFac; }
	    public String getMsgID() { return this.msgID; }

	    public Terser getTerser() {
	      return this.terser;
	    }
	    
	    public String logPrefix() {
	    	return this.logPrefix;
	    }
	    
	    public ArchiveLogMessage log() {
	    	return this.log;
	    }
	    
	    public Hl7V2NettyHandler getHandler() {
	    	return this.handler;
	    }

		public Hl7Mapper mapper() throws Exception{
			if(mapper == null) this.mapper = new Hl7Mapper(this.log, this.inMsg, this.mapperCfg);
			return this.mapper;
		}

		public Message getOutMsg() {
			return this.outMsg;
		}

		public void setOutMsg(Message outMsg) {
		     this.outMsg = outMsg;
		}

		public Object getProp(String key) {
			if(this.props == null) return null;
			return this.props.get(key);
		}

		public void setProp(String key, Object obj) {
			if(this.props == null) this.props = new HashMap();
			this.props.put(key, obj);
		}

}
