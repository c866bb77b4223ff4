/*
 * Assembles the HL7 v2 bytes arriving on a Netty channel into one message, picks a routing
 * destination for it, runs the request-phase handlers, dispatches it to the destination, runs the
 * response-phase handlers and writes the reply back. Fields hold the state of the message in
 * progress: messageStart creates it on the first buffer, and messageFinished stops the root timer,
 * writes the archive log and clears message so the next buffer starts a new one. Any exception
 * thrown on the way reaches exceptionCaught. That method answers with an HL7 ACK flagged AE when
 * the input has a message ID, and otherwise with plain error text.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.netty.server.handler.SNettyBaseHandler;
import com.lanbelor.xds.codes.mapping.BaseFilterCmAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.log.base.Action;

import java.net.InetSocketAddress;
import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Netty IObase channel handler implementation
 */

public class Hl7V2NettyHandler extends SimpleChannelUpstreamHandler
{

	/**
	 * Server this handler belongs to; it supplies the action name, the static and dynamic routing
	 * filters and the validators.
	 */
	private Hl7V2NettyServer nettySrv = null;

	/**
	 * Null between messages; a null value makes messageReceived start a new message on the next
	 * buffer.
	 */
	private Hl7V2NettyMessage message = null;
	private ArchiveLogMessage archiveLog = null;
	/**
	 * Counts messages started by this handler instance; it appears only in log lines.
	 */
	private long messagesCount = 0;
	private long startMessageMillis = 0;
	private TransactionTimer tmRoot = null;

	public Hl7V2NettyHandler(Hl7V2NettyServer nettySrv) throws Exception
	{
		super();
		this.nettySrv = nettySrv;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (message == null)
		{
			messageStart(e.getChannel());
		}
		// addBuffer returns true only once the collected bytes form a whole message; until then
		// the event is just passed on upstream.
		boolean messageComplete = message.addBuffer((ChannelBuffer) e.getMessage());

		if (messageComplete)
		{
			message.parse();
			CodeMap usedDestination = getRoutingDestination(false);
			if (usedDestination == null)
			{
				// Repeats the routing with log4Error set so every failed filter check is logged at
				// error level before the exception is sent to exceptionCaught.
				getRoutingDestination(true);// again for logging
				throw new Exception("NO Destination for message routing found");
			}

			/*
			 * RequestPhase_RunRegisteredHandler
			 */
			handleRqHandler(usedDestination);

			/*
			 * Dispatch message via configured destination
			 */
			Message rsp = handleMessage(usedDestination, Hl7V2BaseHandler.HandlerState.DISPATCH);
			// handleMessage also returns null when the destination handler's filter rejects the
			// DISPATCH state, so a rejecting destination fails here too.
			if (rsp == null)
			{
				throw new Exception("NO response returned from destination :" +
						usedDestination.getName() + ", \n usedDestinationCfg :" + usedDestination);
			}

			message.setOutMsg(rsp);

			/*
			 * ResponsePhase_RunRegisteredHandler
			 */
			handleRspHandler(usedDestination);

			// The reply must be written before messageFinished, because messageFinished sets
			// message to null.
			message.writeRsp(e.getChannel(), message().getOutMsg(), false);

			/*
			 * FINISH MESSAGE
			 */
			messageFinished();
		}

		// Called for every buffer, including those that do not yet complete a message.
		super.messageReceived(ctx, e);
	}

	/**
	 * Runs the code maps named in the destination's comma-separated "rqHandler" value, in order,
	 * with state RQ. A non-null result replaces the inbound message, so later handlers and the
	 * dispatch see the rewritten input. Empty names are skipped, for example the middle one in
	 * "a,,b".
	 */
	private void handleRqHandler(CodeMap usedDestination) throws Exception
	{
		String rqHandlers = usedDestination.getCIValue("rqHandler", null);
		if (archiveLog.shouldLogFine())
			archiveLog.fine("<" + message.logPrefix() +
					"> messageReceived RQ_Phase - start to exectute rqHandlers :" + rqHandlers);
		if (rqHandlers != null)
		{
			String[] ha = rqHandlers.split(",");
			for (int i = 0; i < ha.length; i++)
			{
				if (ha[i].length() == 0)
					continue;

				//create handler and run it
				archiveLog.info("<" + message.logPrefix() +
						"> messageReceived RQ_Phase - start to exectute rqHandler :" + ha[i]);

				CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(ha[i]);
				if (archiveLog.shouldLogFinest())
					archiveLog.finest(cm + "");
				Message rsp = handleMessage(cm, Hl7V2BaseHandler.HandlerState.RQ);
				if (rsp != null)
				{
					message.setInMsg(rsp);
				}
			}
		}
	}

	/**
	 * Mirrors handleRqHandler for the "rspHandler" value with state RSP; a non-null result
	 * replaces the outbound message that is later written to the client.
	 */
	private void handleRspHandler(CodeMap usedDestination) throws Exception
	{
		String rqHandlers = usedDestination.getCIValue("rspHandler", null);
		if (archiveLog.shouldLogFine())
			archiveLog.fine("<" + message.logPrefix() +
					"> messageReceived RSP_Phase - start to exectute rspHandlers :" + rqHandlers);
		if (rqHandlers != null)
		{
			String[] ha = rqHandlers.split(",");
			for (int i = 0; i < ha.length; i++)
			{
				if (ha[i].length() == 0)
					continue;

				//create handler and run it
				archiveLog.info("<" + message.logPrefix() +
						"> messageReceived RSP_Phase - start to exectute rspHandlers :" + ha[i]);

				CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(ha[i]);
				if (archiveLog.shouldLogFinest())
					archiveLog.finest(cm + "");
				Message rsp = handleMessage(cm, Hl7V2BaseHandler.HandlerState.RSP);
				if (rsp != null)
				{
					message.setOutMsg(rsp);
				}
			}
		}
	}

	/**
	 * Expects the remote address to be an InetSocketAddress. Starts the root timer
	 * "ReceiveHl7v2Message", which messageFinished stops.
	 */
	private void messageStart(Channel c)
	{
		startMessageMillis = System.currentTimeMillis();
		String from = ((InetSocketAddress ) c.getRemoteAddress()).getAddress().getHostAddress() + "";
		archiveLog = new ArchiveLogMessage(new Action(nettySrv.getName()),
				"received message from :" + from, "EldaZo");
		tmRoot = archiveLog.addOrCreateTransactionTimer("ReceiveHl7v2Message");
		if (archiveLog.shouldLogFine())
			archiveLog.fine("<" + from + "> start new Hl7V2NettyMessage - sending client is :" + from);
		messagesCount++;
		message = new Hl7V2NettyMessage(archiveLog, c, this);
		archiveLog.info(message.logPrefix() + "next (" + messagesCount
				+ ") messageReceived on this channel - init done in :" +
				(System.currentTimeMillis() - startMessageMillis));
	}

	/**
	 * The timer name combines the destination name and the state, for example "exec.dest1_RQ". The
	 * handler class is loaded for the code map. If its filter rejects the state, null is returned
	 * without validation. Otherwise the inbound message is validated when "usedValidator" is set,
	 * and then the handler's result is returned.
	 */
	private Message handleMessage(CodeMap usedDestination, Hl7V2BaseHandler.HandlerState state) throws Exception
	{
		TransactionTimerSwap tsw = new TransactionTimerSwap("exec." + usedDestination.getName() + "_" + state, archiveLog);
		Hl7V2BaseHandler handler = Hl7V2ClassLoader.instance().getClass(usedDestination, archiveLog);
		boolean useHandler = handler.filter(state, message);
		if (!useHandler)
		{
			archiveLog.fine(message.logPrefix() + "do not use handler :" +
					handler.getCfg().getName() + ", filter returned FALSE");
			return null;
		}

		String usedValidator = usedDestination.getCIValue("usedValidator", null);

		archiveLog.info(message.logPrefix() + "start to handleMessage with handlerInstance :" + usedDestination.getName()
				+ ", with state '" + state + "' and handler :" + handler.getClass().getName()
				+ ", usedValidator :" + usedValidator);
		if (usedValidator != null)
		{
			TransactionTimer tm = archiveLog.addOrCreateTransactionTimer("ValidateMessage");
			nettySrv().getValidator(usedValidator, archiveLog).validate(message.getInMsg(),
					message.logPrefix());
			tm.stopTimer();
		}

		Message m = handler.handleMessage(message, state);
		tsw.stopAndReset();
		return m;
	}


	private void messageFinished()
	{
		// Ends the per-message context. archiveLog itself stays set, so log() still returns the
		// last message's log.
		tmRoot.stopTimer();
		archiveLog.info((message != null ? message.logPrefix() : "") +
				"all of message done in :" + (System.currentTimeMillis() - startMessageMillis) +
				".ms - log ArchiveLogMessage");
		archiveLog.log();
		message = null;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
	{
		// The pipeline's handler named "SNettyBaseHandler" is told to keep the channel open and
		// not to log, because this method logs the error and answers the client itself.
		SNettyBaseHandler baseHandler = (SNettyBaseHandler)  ctx.getPipeline().get("SNettyBaseHandler");
		baseHandler.setCloseChannelOnError(false);
		baseHandler.setLogError(false);

		/*
		 * Case 1 - inMessage is valid, send exception via out
		 */
		if (message != null && message.getMsgID() != null)
		{
			// A message ID means enough of the input was read to build an HL7 acknowledgement.
			archiveLog.error(message.logPrefix() +
					"input message is NOT null - write HL7 ERROR response for error :" + e.getCause().getMessage(), e.getCause());
			archiveLog.error(message.logPrefix() + "InputMessage :\n" + new String(message.getInMsgAsByteA()));

			/*
			 * prepare out message
			 */
			Message outMsg = null;
			// A parsed inbound message gives a full ACK; otherwise the ACK is built by
			// makeUnparsedACK.
			if (message.getInMsg() != null)
			{
				outMsg = message.makeACK();
			}
			else
			{
				outMsg = message.makeUnparsedACK();
			}

			Segment msa = (Segment) outMsg.get("MSA");
			// MSA-1 is set to AE (application error) and MSA-3 carries
			// "exceptionClass;exceptionMessage". ERR-1 component 4 is set to code 207,
			// "Application Internal Error", from HL7 table 0357.
			Terser.set(msa, 1, 0, 1, 1, "AE");
			Terser.set(msa, 3, 0, 1, 1, e.getCause().getClass().getName() + ";" + e.getCause().getMessage());
			Segment err = (Segment) outMsg.get("ERR");
			Terser.set(err, 1, 0, 4, 1, "207");
			Terser.set(err, 1, 0, 4, 2, "Application Internal Error");
			Terser.set(err, 1, 0, 4, 3, "hl70357");

			/*
			 * write out message
			 */
			message.writeRsp(e.getChannel(), outMsg, true);
		}
		/*
		 * Case 2 - inMessage is NOT valid, write plain error text to client
		 */
		else
		{
			// The error can arrive before any message was started; messageStart then creates the
			// log context, and also a message object that messageFinished clears.
			if (archiveLog == null)
				messageStart(e.getChannel());
			archiveLog.error("input message IS null - unable to write HL7 ERROR response for error :" +
					e.getCause().getMessage(), e.getCause());

			/*
			 * write error to client
			 */
			String err = "Unable to parse InputMessage - error :" + e.getCause().getClass().getName() +
					";" + e.getCause().getMessage();
			archiveLog.error("write error RSP :" + err);
			// The plain text is written only when the channel exists, is open and is connected;
			// each failed check returns after logging.
			if (ctx.getChannel() == null)
			{
				archiveLog.error("Unable to write exceptionCaught to channel - channel is NULL");
				return;
			}
			if (!ctx.getChannel().isOpen())
			{
				archiveLog.error("Unable to write exceptionCaught to channel - channel is NOT open");
				return;
			}
			if (!ctx.getChannel().isConnected())
			{
				archiveLog.error("Unable to write exceptionCaught to channel - channel is NOT connected");
				return;
			}

			// getBytes uses the platform default charset.
			byte[] msg = err.getBytes();
			ChannelBuffer cb = ChannelBuffers.buffer(msg.length);
			cb.writeBytes(msg);
			ctx.getChannel().write(cb);
		}

		messageFinished();
	}

	/**
	 * @param log4Error log routing failures as errors instead of fine
	 * @return routing destination or null if none matches
	 * @throws Exception
	 */

	private CodeMap getRoutingDestination(boolean log4Error) throws Exception
	{
		// Routing tries the server's static filter first. getFilterKey extracts a value from the
		// message, and that value is looked up in the "_V2Destination" filter access. If no map is
		// found, the dynamic routing map is scanned. Each of its keys is a regex, and the matching
		// CodeItem's display names the filter key and its classification names the destination.
		// The first entry in key-set order whose value matches wins.
		boolean logFine = archiveLog.shouldLogFine();
		long stop = System.currentTimeMillis();
		CodeMap destinationMap = null;

		String staticRoutingFilter = nettySrv.getStaticRoutingFilter();

		/*
		 * Try static routing filter
		 */
		if (staticRoutingFilter != null)
		{
			if (logFine && !log4Error)
				archiveLog.fine(message.logPrefix() +
						"getRoutingDestination.staticRoutingFilter - try with staticRoutingFilter :" + staticRoutingFilter);
			String filterValue = Hl7V2BaseHandler.getFilterKey(staticRoutingFilter, message);
			BaseFilterCmAccess filterAccess = ProxyCodeMapper.instance().getFilterAccess("_V2Destination", null);
			destinationMap = filterAccess.getMapForKeyValue(filterValue);
			if (destinationMap != null)
			{
				archiveLog.info(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found routing destination '" +
						destinationMap.getName() + "' filter :" + staticRoutingFilter + ", and value :" +
						filterValue + ", done in :" + (System.currentTimeMillis() - stop));
				return destinationMap;
			}
			else
			{
				// With log4Error a missed static lookup is logged as an error; without it, the
				// miss is logged at fine level only when fine logging is on.
				if (logFine || log4Error)
					if (log4Error)
						archiveLog.error(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found no Destination with filter :"
									+ staticRoutingFilter + ", and value :" +
									filterValue);
					else
						archiveLog.fine(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found no Destination with filter :"
								+ staticRoutingFilter + ", and value :" +
								filterValue);

			}
		}

		/*
		 * No static routing found - check dynamic routing
		 */
		CodeMap routingMap = nettySrv.getDynamicRoutingFilter();
		if (routingMap != null)
		{
			if (logFine && !log4Error)
				archiveLog.fine(message.logPrefix() + "getRoutingDestination - NO Destination found with StaticRoutingFilter '" +
					staticRoutingFilter + "' - try with DynamicRoutingFilter :" + routingMap.getName());

			Iterator<String> routingIt = routingMap.keySet().iterator();
			String usedDestination = null;
			while (routingIt.hasNext())
			{
				String regEx = routingIt.next();
				CodeItem ci = (CodeItem) routingMap.get(regEx);
				String key = ci.getDisplay();
				String destination = ci.getClassification();
				// An entry without a classification aborts the whole routing with an exception
				// rather than being skipped.
				if (destination == null)
					throw new Exception("getRoutingDestination.DynamicRoutingFilter - NO classification found in CI - needs to be the routing destination! :" + ci);

				String val = Hl7V2BaseHandler.getFilterKey(key, message);

				// String.matches needs the whole value to match; for example "ADT^A01" matches
				// "ADT.*" but not "ADT".
				boolean match = val.matches(regEx);

				if (logFine || log4Error)
					if (log4Error)
						archiveLog.error(message.logPrefix() + "getRoutingDestination.DynamicRoutingFilter - check routingEntry :" + key + ", value :" +
								val + ", regEx :" + regEx + " - destination :" + destination + " - MATCHING :" + match);
					else
						archiveLog.fine(message.logPrefix() + "getRoutingDestination.DynamicRoutingFilter - check routingEntry :" + key + ", value :" +
							val + ", regEx :" + regEx + " - destination :" + destination + " - MATCHING :" + match);

				if (match)
				{
					usedDestination = destination;
					archiveLog.info(message.logPrefix() +
							"getRoutingDestination.DynamicRoutingFilter - found routing destination '" + destination +
							"' with value :" + val +
							", regEx :" + regEx + ", done in :" + (System.currentTimeMillis() - stop));
					break;
				}
			}
			// Null when no dynamic entry matches; null is also returned below when no dynamic map
			// is configured.
			if (usedDestination == null)
			{
				return null;
			}

			return ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(usedDestination);
		}

		return null;
	}

	/**
	 * Reference to {@link Hl7V2NettyServer}
	 *
	 * @return
	 */
	public Hl7V2NettyServer nettySrv()
	{
		return nettySrv;
	}

	/**
	 * Reference to current used {@link Hl7V2NettyMessage}
	 *
	 * @return
	 */
	public Hl7V2NettyMessage message()
	{
		return message;
	}

	public DtoOutputListner log()
	{
		return archiveLog;
	}

	/**
	 * Start time of the current message, or of the last one once it has finished.
	 */
	public long getStartMessageMillis()
	{
		return startMessageMillis;
	}

}
