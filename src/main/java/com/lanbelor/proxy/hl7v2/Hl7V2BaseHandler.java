/*
 * Gives pluggable HL7 v2 proxy handlers a common base: it keeps the handler's configuration map,
 * reads optional request and response filters from it, and decides for each phase whether the
 * handler applies to a message. init must run before filter or getCfg give anything useful,
 * because it stores cfg and the filter pairs. filter builds a key with getFilterKey and matches it
 * against the configured regular expression. The Netty handler also uses getFilterKey to build its
 * routing keys.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;

public abstract class Hl7V2BaseHandler {

    private CodeMap cfg = null;
    /**
     * Pair from the 'rqFilter' setting: index 0 is the comma-separated key list for getFilterKey
     * and index 1 is the regex. Null means requests are not filtered.
     */
    private String[] rqFilter  = null;
    private String[] rspFilter = null;


    /**
     * Phase a handler is called for. The Netty handler runs RQ handlers, then the DISPATCH
     * destination, then RSP handlers.
     */
    public static enum HandlerState {
        RQ,
        DISPATCH,
        RSP
    }

    public void init(CodeMap cfg, DtoOutputListner l) throws Throwable {
        this.cfg = cfg;
        String s = cfg.getCIValue("rqFilter", null);
        if (s != null) {
            // The split is on every '=', so the regex cannot contain '='. For example,
            // 'Terser:/MSH-9-2=ADT.*' gives ['Terser:/MSH-9-2', 'ADT.*'], and any setting that
            // does not give exactly two parts is rejected.
            this.rqFilter = s.split("=");
            if (this.rqFilter.length != 2) {
                throw new Exception("Need two arguments for rqFilter 'Terser:/MSH-9-2=.*' - found :" + s);
            }
        }
        s = cfg.getCIValue("rspFilter", null);
        if (s != null) {
            this.rspFilter = s.split("=");
            if (this.rspFilter.length != 2) {
                throw new Exception("Need two arguments for rspFilter 'Terser:/MSH-9-2=.*' - found :" + s);
            }
        }
    }

    public CodeMap getCfg() {
        return this.cfg;
    }

    public abstract Message handleMessage(Hl7V2NettyMessage message, HandlerState state) throws Exception;

    public boolean filter(HandlerState state, Hl7V2NettyMessage msg) throws Exception {
        // RQ and DISPATCH (the request sent to a destination) use rqFilter, RSP uses rspFilter.
        String[] filter = state != HandlerState.RSP ? this.rqFilter : this.rspFilter;
        String isRqOrRsp = state != HandlerState.RSP ? "RQ" : "RSP";

        // With no filter for this phase, the handler always applies.
        if (filter == null) {
            msg.log().fine("<" + msg.logPrefix() + "> Hl7V2BaseHandler filter - NO '" + isRqOrRsp + "' filter configured - do NOT filter - use this handler :" + cfg.getName());
            return true;
        }
        msg.log().fine("<" + msg.logPrefix() + "> Hl7V2BaseHandler filter - '" + isRqOrRsp + "' filter found '" + filter + "' start to filter for handler :" + cfg.getName());
        String key = Hl7V2BaseHandler.getFilterKey(filter[0], msg);
        // String.matches must match the whole key, so regex 'A0' rejects key 'A01' while 'A0.*'
        // accepts it.
        boolean match = key.matches(filter[1]);
        msg.log().info("<" + msg.logPrefix() + "> Hl7V2BaseHandler filter - '" + isRqOrRsp + "' filter '" + filter[0] + "=" + filter[1] + "' returned '" + match + "' for value '" + key + "'  - use handler:" + cfg.getName() + ":" + match);
        return match;
    }


    /**
     * Builds one value for each comma-separated entry and joins them with no separator. SENDER
     * gives the remote address, a 'Terser:' entry reads the HL7 path after that seven-character
     * prefix, and any other entry is looked up through the message mapper.
     */
    public static String getFilterKey(String keys, Hl7V2NettyMessage message) throws Exception {

        String val = "";

        String[] routing = keys.split(",");

        for (int i = 0; i < routing.length; i++) {
            String tagVal = null;
            String tagKey = routing[i];

            if (tagKey.equalsIgnoreCase("SENDER")) {
                tagVal = message.getRemoteAddress();
            } else if (tagKey.startsWith("Terser:")) {
                tagKey = tagKey.substring(7, tagKey.length());
                tagVal = message.getTerser().get(tagKey);
            } else {
                tagVal = message.mapper().getValueForKey(tagKey, true) + "";
            }
            // A null value from the terser or the mapper is appended as the text 'null'. For
            // example, 'SENDER,Terser:/MSH-9-2' with MSH-9-2 'A01' gives the remote address
            // followed directly by 'A01'.
            val += tagVal;
        }
        return val;
    }
}
