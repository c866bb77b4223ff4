/*
 * Receives HL7 v2 messages on a Netty 3 channel and runs each through a configured pipeline:
 * routing to a destination, request handlers, dispatch, response handlers, and finally writing the
 * reply. State for the message in progress (message, the log l, the root timer and the start time)
 * lives in instance fields. A null message means nothing is in progress: messageStart creates one
 * on the first buffer and messageFinished clears it. An exception from this pipeline reaches
 * exceptionCaught, which answers with an HL7 error ACK when a message ID is known and with plain
 * text otherwise, then finishes the message.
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

public class Hl7V2NettyHandler extends SimpleChannelUpstreamHandler {

    private Hl7V2NettyServer  nettySrv             = null;
    /**
     * Message being assembled or processed. messageFinished sets it back to null so the next
     * buffer starts a new one.
     */
    private Hl7V2NettyMessage message              = null;
    private ArchiveLogMessage l                    = null;
    /**
     * Counts messages started on this handler instance and is only shown in the messageStart log
     * line.
     */
    private long              messagesCount        = 0L;
    private long              startMessageMillis   = 0;
    /**
     * Root timer opened in messageStart, or in exceptionCaught when no log exists yet, and stopped
     * in messageFinished.
     */
    private TransactionTimer  tmRoot               = null;


    public Hl7V2NettyHandler(Hl7V2NettyServer nettySrv) throws Exception {
        this.nettySrv = nettySrv;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        // A message can arrive in several buffers, and only the first one creates the message
        // state.
        if (message == null) {
            messageStart(e.getChannel());
        }
        // addBuffer returns true once the collected bytes form a full message. Until then this
        // event only passes the buffer on.
        boolean messageComplete = message.addBuffer((ChannelBuffer) e.getMessage());

        if (messageComplete) {

            message.parse();

            // work on destination
            CodeMap usedDestination = getRoutingDestination(false);

            // The second lookup gives the same result; log4Error only makes it log every routing
            // check at error level before the failure.
            if (usedDestination == null) {
                getRoutingDestination(true);
                throw new Exception("NO Destination for message routing found");
            }

            // rq - handlers
            handleRqHandler(usedDestination);

            // dispatch
            Message rsp = handleMessage(usedDestination, Hl7V2BaseHandler.HandlerState.DISPATCH);
            // Null also covers a DISPATCH handler whose rqFilter rejected the message.
            if (rsp == null) {
                throw new Exception("NO response returned from destination :" + usedDestination.getName() + ", \n usedDestinationCfg :" + usedDestination);
            }
            // Order matters: the rsp handlers run next and may replace this output before it is
            // written.
            message.setOutMsg(rsp);

            // rsp handlers
            handleRspHandler(usedDestination);

            // at last write
            message.writeRsp(e.getChannel(), message().getOutMsg(), false);

            // Clears the message so the next buffer on this channel starts a new one.
            messageFinished();
        }

        // Passes every event upstream, whether or not the message is complete.
        super.messageReceived(ctx, e);
    }


    /**
     * Runs the handlers named in the destination's comma-separated 'rqHandler' setting, in list
     * order. Empty entries, as in 'a,,b', are skipped. A non-null result replaces the input
     * message, so later handlers and the dispatch see the edited version.
     */
    private void handleRqHandler(CodeMap usedDestination) throws Exception {

        String rqHandlers = usedDestination.getCIValue("rqHandler", null);

        if (l.shouldLogFine()) {
            l.fine("<" + message.logPrefix() + "> messageReceived RQ_Phase - start to exectute rqHandlers :" + rqHandlers);
        }

        if (rqHandlers != null) {
            String[] ha = rqHandlers.split(",");

            for (int i = 0; i < ha.length; i++) {

                if (ha[i].length() == 0) {
                    continue;
                }
                l.info("<" + message.logPrefix() + "> messageReceived RQ_Phase - start to exectute rqHandler :" + ha[i]);

                CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(ha[i]);

                if (l.shouldLogFinest()) {
                    l.finest(cm + "");
                }

                Message rsp = handleMessage(cm, Hl7V2BaseHandler.HandlerState.RQ);
                if (rsp != null) {
                    message.setInMsg(rsp);
                }
            }
        }
    }

    /**
     * Works like handleRqHandler but reads the 'rspHandler' list. A non-null result replaces the
     * output message, which messageReceived writes after the last handler.
     */
    private void handleRspHandler(CodeMap usedDestination) throws Exception {

        String rqHandlers = usedDestination.getCIValue("rspHandler", null);

        if (l.shouldLogFine()) {
            l.fine("<" + message.logPrefix() + "> messageReceived RSP_Phase - start to exectute rspHandlers :" + rqHandlers);
        }

        if (rqHandlers != null) {
            String[] ha = rqHandlers.split(",");

            for (int i = 0; i < ha.length; i++) {

                if (ha[i].length() == 0) {
                    continue;
                }
                l.info("<" + message.logPrefix() + "> messageReceived RSP_Phase - start to exectute rspHandlers :" + ha[i]);

                CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(ha[i]);

                if (l.shouldLogFinest()) {
                    l.finest(cm + "");
                }
                Message rsp = handleMessage(cm, Hl7V2BaseHandler.HandlerState.RSP);
                if (rsp != null) {
                    message.setOutMsg(rsp);
                }
            }
        }
    }


    /**
     * Opens the per-message state. It records the start time, creates an archive log named after
     * the server that records the sender host, opens the root timer, and builds the
     * Hl7V2NettyMessage for this channel and handler.
     */
    private void messageStart(Channel c) {
        startMessageMillis = System.currentTimeMillis();

        // Casts the remote address to InetSocketAddress and keeps only the host address, without
        // the port.
        String from = ((InetSocketAddress) c.getRemoteAddress()).getAddress().getHostAddress() + "";

        l = new ArchiveLogMessage(new Action(nettySrv.getName()), "received message from :" + from, "EldaZo");
        tmRoot = l.addOrCreateTransactionTimer("ReceiveHl7v2Message");

        if (l.shouldLogFine()) {
            l.fine("<" + from + "> start new Hl7V2NettyMessage - sending client is :" + from + ", useArchiveLog :" + nettySrv().isUseArchiveLog());
        }

        messagesCount++;
        message = new Hl7V2NettyMessage(l, c, this);

        l.info(message.logPrefix() + "next (" + messagesCount + ") messageReceived on this channel - init done in :" + (System.currentTimeMillis() - startMessageMillis));
    }


    /**
     * Shared path for every phase. It gets the cached handler for the configuration and returns
     * null if the handler's filter rejects the message. If 'usedValidator' is set it validates the
     * message first, then returns what the handler produced.
     */
    private Message handleMessage(CodeMap usedDestination, Hl7V2BaseHandler.HandlerState state) throws Exception {

        // The timer name joins the configuration name and phase, e.g. 'exec.myDest_DISPATCH'.
        TransactionTimerSwap tsw = new TransactionTimerSwap("exec." + usedDestination.getName() + "_" + state, l);

        Hl7V2BaseHandler handler = Hl7V2ClassLoader.instance().getClass(usedDestination, l);

        // should we use this handler ? this means should we filter the message against the given filters
        boolean useHandler = handler.filter(state, message);

        if (!useHandler) {
            l.fine(message.logPrefix() + "do not use handler :" + handler.getCfg().getName() + ", filter returned FALSE");
            return null;
        }

        String usedValidator = usedDestination.getCIValue("usedValidator", null);

        l.info(message.logPrefix() + "start to handleMessage with handlerInstance :" + usedDestination.getName() + ", with state '" + state + "' and handler :" + handler.getClass().getName() + ", usedValidator :" + usedValidator);

        if (usedValidator != null) {
            TransactionTimer tm = l.addOrCreateTransactionTimer("ValidateMessage");
            // Always validates the input message, also in the RSP phase, after any earlier RQ
            // handlers have changed it.
            nettySrv().getValidator(usedValidator, l).validate(message.getInMsg(), message.logPrefix());
            tm.stopTimer();
        }

        Message m = handler.handleMessage(message, state);

        tsw.stopAndReset();

        return m;
    }

    /**
     * Stops the root timer, then either writes the whole archive log or logs the timing summary
     * and clears the log. Both branches end by setting message to null.
     */
    private void messageFinished() {
        tmRoot.stopTimer();
        if (nettySrv.isUseArchiveLog()) {
            l.info((message != null ? message.logPrefix() : "") + "all of message done in :" + (System.currentTimeMillis() - startMessageMillis) + ".ms - log ArchiveLogMessage");
            l.log();
        } else {
            l.info((message != null ? message.logPrefix() : "") + "all of message done in :" + (System.currentTimeMillis() - startMessageMillis) + ".ms");
            l.info((message != null ? message.logPrefix() : "") + "\n" + l.getTransactionTimer().toString(false) + "\n");
            l.clearLog();
        }
        message = null;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {

        // The base pipeline handler is found by its pipeline name, and its close-on-error and
        // error logging are switched off because this method writes the error reply itself.
        SNettyBaseHandler baseHandler = (SNettyBaseHandler) ctx.getPipeline().get("SNettyBaseHandler");
        baseHandler.setCloseChannelOnError(false);
        baseHandler.setLogError(false);

        // An error ACK is only built when the message has an ID. Otherwise the else branch writes
        // a plain text error.
        if (message != null && message.getMsgID() != null) {

            l.error(message.logPrefix() + "input message is NOT null - write HL7 ERROR response for error :" + e.getCause().getMessage(), e.getCause());
            l.error(message.logPrefix() + "InputMessage :\n" + new String(message.getInMsgAsByteA()));

            Message outMsg = null;
            if (message.getInMsg() != null)
                outMsg = message.makeACK();
            else {
                //this could if no parsing of the message was possible ( missing msgID... MsgType for e.g) - in this case we make an (minimal) UnparsedACK
                outMsg = message.makeUnparsedACK();
            }

            Segment msa = (Segment) outMsg.get("MSA");
            // MSA-1 becomes 'AE', and MSA-3 holds the exception class and message joined by ';',
            // e.g. 'java.lang.Exception;NO Destination for message routing found'.
            Terser.set(msa, 1, 0, 1, 1, "AE");
            Terser.set(msa, 3, 0, 1, 1, e.getCause().getClass().getName() + ";" + e.getCause().getMessage());

            Segment err = (Segment) outMsg.get("ERR");
            // The code, its text and its table name go into subcomponents 1 to 3 of ERR-1
            // component 4.
            Terser.set(err, 1, 0, 4, 1, "207");
            Terser.set(err, 1, 0, 4, 2, "Application Internal Error");
            Terser.set(err, 1, 0, 4, 3, "hl70357");

            message.writeRsp(e.getChannel(), outMsg, true);
        } else {
            // l is only null when no message has started on this handler yet. A log and timer are
            // created here because the logging below and messageFinished use them.
            if (l == null) {
                startMessageMillis = System.currentTimeMillis();
                l = new ArchiveLogMessage(new Action(nettySrv.getName()), "channel error before any message", "EldaZo");
                tmRoot = l.addOrCreateTransactionTimer("ReceiveHl7v2Message");
            }
            l.error("input message IS null - unable to write HL7 ERROR response for error :" + e.getCause().getMessage(), e.getCause());

            String err = "Unable to parse InputMessage - error :" + e.getCause().getClass().getName() + ";" + e.getCause().getMessage();

            l.error("write error RSP :" + err);

            // Each of these early returns leaves without calling messageFinished.
            if (ctx.getChannel() == null) {
                l.error("Unable to write exceptionCaught to channel - channel is NULL");
                return;
            }

            if (!ctx.getChannel().isOpen()) {
                l.error("Unable to write exceptionCaught to channel - channel is NOT open");
                return;
            }

            if (!ctx.getChannel().isConnected()) {
                l.error("Unable to write exceptionCaught to channel - channel is NOT connected");
                return;
            }

            // The reply is the raw bytes of the error text, not an HL7 message.
            byte[] msg = err.getBytes();
            ChannelBuffer cb = ChannelBuffers.buffer(msg.length);
            cb.writeBytes(msg);
            ctx.getChannel().write(cb);
        }

        // Ends the failed message so the next buffer starts a new one.
        messageFinished();
    }

    /**
     * Chooses the destination configuration. It first tries the server's static routing filter:
     * the key from getFilterKey is looked up in the '_V2Destination' filter access. If that finds
     * nothing, it tries the dynamic routing map, whose entry names are regexes, each CodeItem's
     * display is the key list and its classification is the destination name.
     */
    private CodeMap getRoutingDestination(boolean log4Error) throws Exception {

        boolean logFine = l.shouldLogFine();

        long stop = System.currentTimeMillis();

        CodeMap destinationMap = null;

        String staticRoutingFilter = nettySrv.getStaticRoutingFilter();

        if (staticRoutingFilter != null) {

            if (logFine && !log4Error) {
                l.fine(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - try with staticRoutingFilter :" + staticRoutingFilter);
            }

            // For example, a static filter 'Terser:/MSH-9-2' on a message whose MSH-9-2 is 'A01'
            // looks up the value 'A01'.
            String filterValue = Hl7V2BaseHandler.getFilterKey(staticRoutingFilter, message);

            BaseFilterCmAccess filterAccess = ProxyCodeMapper.instance().getFilterAccess("_V2Destination", null);

            destinationMap = filterAccess.getMapForKeyValue(filterValue);

            if (destinationMap != null) {

                l.info(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found routing destination '" + destinationMap.getName() + "' filter :" + staticRoutingFilter + ", and value :" + filterValue + ", done in :" + (System.currentTimeMillis() - stop));
                return destinationMap;

            } else {
                if (logFine || log4Error) {
                    if (log4Error)
                        l.error(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found no Destination with filter :" + staticRoutingFilter + ", and value :" + filterValue);
                    else
                        l.fine(message.logPrefix() + "getRoutingDestination.staticRoutingFilter - found no Destination with filter :" + staticRoutingFilter + ", and value :" + filterValue);
                }
            }
        }


        // Reached when there is no static filter or the static filter found no destination.
        CodeMap routingMap = nettySrv.getDynamicRoutingFilter();

        if (routingMap != null) {

            if (logFine && !log4Error) {
                l.fine(message.logPrefix() + "getRoutingDestination - NO Destination found with StaticRoutingFilter '" + staticRoutingFilter + "' - try with DynamicRoutingFilter :" + routingMap.getName());
            }

            Iterator<String> routingIt = routingMap.keySet().iterator();

            String usedDestination = null;

            // The first regex that matches its whole key wins, so the result depends on the key
            // set's iteration order.
            while (routingIt.hasNext()) {
                String regEx = routingIt.next();
                CodeItem ci = (CodeItem) routingMap.get(regEx);
                String key = ci.getDisplay();
                String destination = ci.getClassification();

                // An entry without a classification stops routing with an exception instead of
                // being skipped.
                if (destination == null) {
                    throw new Exception("getRoutingDestination.DynamicRoutingFilter - NO classification found in CI - needs to be the routing destination! :" + ci);
                }

                String val = Hl7V2BaseHandler.getFilterKey(key, message);
                boolean match = val.matches(regEx);

                if (logFine || log4Error) {
                    if (log4Error)
                        l.error(message.logPrefix() + "getRoutingDestination.DynamicRoutingFilter - check routingEntry :" + key + ", value :" + val + ", regEx :" + regEx + " - destination :" + destination + " - MATCHING :" + match);
                    else
                        l.fine(message.logPrefix() + "getRoutingDestination.DynamicRoutingFilter - check routingEntry :" + key + ", value :" + val + ", regEx :" + regEx + " - destination :" + destination + " - MATCHING :" + match);
                }

                if (match) {
                    usedDestination = destination;
                    l.info(message.logPrefix() + "getRoutingDestination.DynamicRoutingFilter - found routing destination '" + destination + "' with value :" + val + ", regEx :" + regEx + ", done in :" + (System.currentTimeMillis() - stop));
                    break;
                }
            }
            // No match gives null, and messageReceived then fails with 'NO Destination'.
            if (usedDestination == null) {
                return null;
            }
            return ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(usedDestination);
        }
        // Null also results when no dynamic routing map is configured.
        return null;
    }

    // get methods ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public Hl7V2NettyServer nettySrv() {
        return nettySrv;
    }

    /**
     * Null between messages.
     */
    public Hl7V2NettyMessage message() {
        return message;
    }

    /**
     * Current log. It is null until the first message or error on this handler creates it.
     */
    public DtoOutputListner log() {
        return l;
    }

    /**
     * Start time in milliseconds of the current message, set in messageStart or in
     * exceptionCaught.
     */
    public long getStartMessageMillis() {
        return startMessageMillis;
    }

}
