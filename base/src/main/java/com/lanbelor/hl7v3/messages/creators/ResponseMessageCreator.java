/*
 * Answers a received message with an empty response of the matching kind: a PDQ query gets a Find
 * Candidates Response, a PIX query gets a Get Identifiers Response, and anything else gets a plain
 * acknowledgement. All three paths share init, which acknowledges the request id and swaps sender
 * and receiver. The query paths then add a query acknowledgement and echo the request's query
 * parameters.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersQueryExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

/**
 * Builds the answer to a request: for a PDQ query (PRPA_IN201305UV02) a Find Candidates Response
 * without patients, for a PIX query (PRPA_IN201309UV02) a Get Identifiers Response without
 * identifiers, for any other message an accept acknowledgement (MCCI_IN000002UV01). Sender and
 * receiver are those of the request swapped.
 */
public class ResponseMessageCreator {

    /**
     * @param request the message answered
     * @param error null for a success (AA, queries NF), else the cause of an error (AE with the
     *            error text, queries AE)
     */
    public static ResponseMessage createResponseMessage(Message request, Throwable error) {
        // Falls back to the exception's class name when there is no message, e.g. new
        // IllegalStateException() gives "java.lang.IllegalStateException". An error therefore
        // never produces a null text, which init would read as success.
        String text = error == null ? null : (error.getMessage() != null ? error.getMessage() : error.getClass().getName());
        if (request instanceof PRPAIN201305UV02) {
            PRPAIN201305UV02 q = (PRPAIN201305UV02) request;
            FindCandidatesResponseCreator c = new FindCandidatesResponseCreator();
            init(c, request, text);
            // The query response code is NF on success, matching a response that returns no
            // patients, and AE on error; the query id is copied from the request and the three
            // numeric arguments are all 0.
            c.setQueryAck(CodeCreator.createCode((error == null ? QueryResponse.NF : QueryResponse.AE).value(), CS.class),
                    FindCandidatesExtractor.extractQueryId(q), 0, 0, 0);
            // Echoes the request's query parameters unchanged.
            c.setqueryByParameter(FindCandidatesExtractor.extractQueryByParameter(q));
            return c.getMessage();
        } else if (request instanceof PRPAIN201309UV02) {
            PRPAIN201309UV02 q = (PRPAIN201309UV02) request;
            GetIdentifiersResponseCreator c = new GetIdentifiersResponseCreator();
            init(c, request, text);
            c.setQueryAck(CodeCreator.createCode((error == null ? QueryResponse.NF : QueryResponse.AE).value(), CS.class),
                    GetIdentifiersQueryExtractor.extractQueryIdentifier(q), 0, 0, 0);
            c.setQueryByParameter(GetIdentifiersQueryExtractor.extractQueryByParameter(q));
            return c.getMessage();
        }
        // Reached for every request that is neither of the two query types.
        AcknowledgementCreator c = new AcknowledgementCreator();
        init(c, request, text);
        return c.getMessage();
    }

    private static void init(AbstractResponseCreator<?> c, Message request, String errorText) {
        if (errorText == null) {
            // A null text means success, so the acknowledgement refers to the request id without
            // any error detail.
            c.addINFOAcknowledgement(request.getId());
        } else {
            c.addERRORAcknowledgement(request.getId(), errorText, null, null);
        }
        // The request's receiver becomes the sender and its sender the receiver, each with its
        // organization id.
        c.setSender(MessageExtractor.extractReceiverID(request), MessageExtractor.extractReceiverOrganizationID(request));
        c.addReceiver(MessageExtractor.extractSenderID(request), MessageExtractor.extractSenderOrganizationID(request));
    }
}
