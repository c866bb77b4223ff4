/*
 * Edits HL7 v2 messages in place with two HL7Editor instances set up from property files, one for
 * the request phase and one for the response phase. After the base init, init reads 'cfgFileRq'
 * and 'cfgFileRsp' and needs at least one of them. In RQ it edits the incoming message and returns
 * null, so the Netty handler keeps its input message. In RSP it edits and returns the outgoing
 * message, which the Netty handler stores as the output.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v2.manipulator.HL7Editor;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.dto.base.DtoOutputListner;

public class Hl7V2MappingHandler extends Hl7V2BaseHandler {

    private HL7Editor editorRq  = new HL7Editor();
    private HL7Editor editorRsp = new HL7Editor();

    @Override
    public void init(CodeMap cfg, DtoOutputListner l) throws Throwable {
        super.init(cfg, l);
        String rqCfg = getCfg().getCIValue("cfgFileRq", null);
        String rspCfg = getCfg().getCIValue("cfgFileRsp", null);
        if (rqCfg == null && rspCfg == null) {
            throw new IllegalArgumentException("Hl7V2MappingHandler cfgFileRq && cfgFileRsp is NULL");
        }
        if (rqCfg != null) {
            editorRq.parseConfiguration(ProxyCodeMapper.instance().getPropFile(rqCfg));
        }
        if (rspCfg != null) {
            editorRsp.parseConfiguration(ProxyCodeMapper.instance().getPropFile(rspCfg));
        }
    }

    @Override
    public Message handleMessage(Hl7V2NettyMessage message, HandlerState state) throws Exception {

        message.log().info(message.logPrefix() + "Hl7V2MappingHandler start to process message for state '" + state + "' for handler :" + getCfg().getName());

        if (state == HandlerState.RQ && editorRq != null) {
            editorRq.editMessage(message.getInMsg());
            if (message.log().shouldLogFinest()) {
                message.log().finest(message.logPrefix() + " IN message :\n" + message.encode(message.getInMsg()));
            }
            return null;
        } else if (state == HandlerState.RSP && editorRsp != null) {
            editorRsp.editMessage(message.getOutMsg());
            if (message.log().shouldLogFinest()) {
                message.log().finest(message.logPrefix() + " OUT message :\n" + message.encode(message.getOutMsg()));
            }
            return message.getOutMsg();
        }
        // DISPATCH ends here, and the Netty handler treats a null dispatch result as no response
        // and throws.
        return null;
    }


}
