/*
 * Intercepts HL7 v3 find-candidates queries passing through the proxy and, when the local answer
 * is empty or local forwarding is switched off, re-sends the query to the endpoint configured as
 * the ZPI. forward decides by direction. On a request it either lets the message continue or
 * builds its own "not found" response. On a response it goes on only when the local result holds
 * zero patients. The query is then rewritten by adaptQueryToZPIStrategies and given a match
 * algorithm, and the remote result and acknowledgements are merged into the response. That
 * response is wrapped in SOAP and stored on the transaction.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7.datetime.CommonTS;
import com.lanbelor.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.AdxpStreetName;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01TargetMessage;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchAlgorithm;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.obj.STLLevel;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * forward is the entry point; prepareClient and process, which it calls without a receiver, are
 * inherited from the ZPIForward hierarchy.
 */
public class PDQForward extends ZPIForward {

    /**
     * Passed to PatientUtils.callServer next to PatientUtils.ZPI_CONNECTION_INFO as the
     * warning-level, client-fault, externally returnable info for a failed remote query.
     */
    private final static SExceptionInfo ZPI_INTEGRATION_PDQ_INFO = new SExceptionInfo(STLLevel.WARN, "The PDQ Query to the ZPI failed.",
            ExceptionPrefix.ZPISync, "ZPI-INTEGRATION-PDQ-INFO",
            SExceptionInfo.ClientServerFault.CLIENT, SExceptionInfo.ExternalReturnable.YES,
            SExceptionInfo.ProtocolSpecificError.NO);

    /**
     * Returns true only on the request path when the response was built here, and false in every
     * other case. That includes a response that was rewritten with remote results, since the
     * rewritten message is handed over through trans.setRspMessage rather than the return value.
     * Exceptions from unmarshalling, marshalling or the birth-time conversion propagate to the
     * caller. A ZPIIntegrationException from the remote call is caught and turned into an
     * acknowledgement detail.
     */
    @Override
    public boolean forward(ProxyTransaction trans,
            ZPIIntegrationConfiguration configuration) throws Exception {
        ArchiveLogMessage archiveLog = trans.log();
        // Any action other than the find-candidates request action returns false before anything
        // is parsed.
        if (!"urn:hl7-org:v3:PRPA_IN201305UV02".equals(trans.getAction().getRqAction())) {
            return false;
        }
        PRPAIN201306UV02 rsp = null;
        PRPAIN201305UV02 rq = null;

        // The request is parsed in both directions because its query parameters and message ID are
        // needed below even when the transaction is carrying the local response.
        rq = (PRPAIN201305UV02) MarshallerProvider.getPdqSupplierUnmarshaller().unmarshal(trans.getRootElemFromRq());
        if (trans.isRq()) {
            // With the flag off, the request goes on unchanged and the remote query can only
            // happen later, on the response branch.
            if (!configuration.isNoLocalQueryForwardEnabled()) {
                /* Need to forward the message to the local PDS also */
                archiveLog.addInfo("PDQForward.forward: Forwarding the call to the LOCAL PDS.");
                return false;
            } else {
                /*
				 * Send back a negative PRPA_IN201306UV02MT response message,
				 * don't forward the message to the local PDS
                 */
                archiveLog.addInfo("PDQForward.forward: Forwarding the call ZPI, The local PDS won't be called.");
                // Builds a complete response locally instead of asking the local supplier. Sender
                // and receiver are swapped from the request, the request's query parameter is
                // echoed, and the query ack carries code NF with its three counts set to 0.
                FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();

                /* Set sender/receiver info */
                creator.setSender(FindCandidatesExtractor.extractReceiverID(rq), FindCandidatesExtractor.extractReceiverOrganizationID(rq));
                creator.addReceiver(FindCandidatesExtractor.extractSenderID(rq), FindCandidatesExtractor.extractSenderOrganizationID(rq));

                /* Set response query parameter */
                creator.setqueryByParameter(FindCandidatesExtractor.extractQueryByParameter(
                        ((PRPAIN201305UV02) MarshallerProvider.getPdqSupplierUnmarshaller().unmarshal(trans.getRootElemFromRq()))));

                /* Set query ACK */
                creator.setQueryAck(CodeCreator.createCode(QueryResponse.NF.name(), CS.class),
                        FindCandidatesExtractor.extractQueryId(rq), 0, 0, 0);

                // rsp now holds the NF response; its control act is replaced only if the remote
                // endpoint returns at least one patient.
                rsp = (PRPAIN201306UV02) creator.getMessage();
            }
        } else {
            // Response direction: the local supplier's answer is parsed so that its patient count
            // decides whether the remote endpoint is queried at all.
            rsp = (PRPAIN201306UV02) MarshallerProvider.getPdqSupplierUnmarshaller().unmarshal(trans.getRootElemFromRsp());

            int resultCount = FindCandidatesResponseExtractor.countPatient(rsp);
            // Any local hit, even one patient, leaves the local response untouched and skips the
            // remote call entirely.
            if (resultCount > 0) {
                archiveLog.addInfo("PDQForward.forward: got " + resultCount + " patients found in the LOCAL PIX, The call will NOT be forwarded to the ZPI.");
                return false;
            } else {
                archiveLog.addInfo("PDQForward.forward: NO Result found in the LOCAL PIX, The call will be forwarded to the ZPI endpoint: " + configuration.getPdsEndpoint());
            }
        }

        // A fresh consumer is created per call and configured by the inherited prepareClient from
        // the configuration and transaction.
        PdqV3Consumer consumer = new PdqV3Consumer();

        prepareClient(consumer, configuration, trans);

        // Set before findCandidatesQueryParse is called, so it is in place when the request
        // template is produced; the template's query parameter itself is replaced wholesale before
        // sending.
        consumer.setAdministrativeGender("*");

        PRPAIN201306UV02 zpiResponse = null;
        // zpiRequest serves only as the message envelope; its control act's queryByParameter is
        // overwritten before sending.
        PRPAIN201305UV02 zpiRequest = consumer.findCandidatesQueryParse();

        /* Prepare the query */
        PRPAMT201306UV02QueryByParameter queryByParameter = FindCandidatesExtractor.extractQueryByParameter(rq);
        // Clearing the initial quantity and its code means the remote query carries no result-size
        // limit taken from the caller's request.
        queryByParameter.setInitialQuantity(null);
        queryByParameter.setInitialQuantityCode(null);

        /* Call the ZPI based on the adopted query strategy */
        int strategy = -1;
        // Strategy 0 sends the caller's parameters unchanged, apart from the cleared quantity and
        // the configured match algorithm; otherwise the adaptation returns 1, 2 or 3, or -1 when
        // nothing usable was found.
        if (configuration.isNoQueryAdaptationEnabled()) {
            strategy = 0;
        } else {
            strategy = adaptQueryToZPIStrategies(queryByParameter,
                    configuration.getNotificationDomains(), configuration.getCommunityDomain());
        }
        // On -1 the remote endpoint is not called, and rsp (the NF response or the local empty
        // response) is sent back with an explanatory detail.
        if (strategy != -1) {
            try {
                // Runs after adaptation, so for strategies 1 and 3, which strip any match
                // algorithm, the configured one is put back. If the configuration gives null,
                // nothing is set and the stripped state remains.
                setMatchAlgorithm(queryByParameter, configuration.getZpiMatchAlgorithm());
                zpiRequest.getControlActProcess().setQueryByParameter(ObjectFactories.pdqsupplierObjectFactory.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(queryByParameter));
                // The lambda adapts the generic callServer signature to findCandidatesQuerySend. A
                // failed call surfaces as ZPIIntegrationException, which is handled by the catch
                // below; nothing after this line in the try runs in that case.
                zpiResponse = PatientUtils.callServer((consumer2, request) -> ((PdqV3Consumer) consumer2).findCandidatesQuerySend((PRPAIN201305UV02) request), consumer, zpiRequest, "PDQ forward to the ZPI Failed.", PatientUtils.ZPI_CONNECTION_INFO, ZPI_INTEGRATION_PDQ_INFO, true);

                //We set the control act with the results returned by the ZPI
                if (FindCandidatesResponseExtractor.countPatient(zpiResponse) > 0) {
                    // Only a non-empty remote result replaces the control act. An empty one keeps
                    // rsp's own control act, so the NF query ack or the local empty result is what
                    // the caller sees.
                    rsp.setControlActProcess(zpiResponse.getControlActProcess());
                }

                archiveLog.addInfo("PDQForward.forward: The call was forwarded to the ZPI endpoint using strategy # " + strategy + " : " + consumer.getEndpoint().toExternalForm());

                // Merges acknowledgements into one entry of type AA. Details already in rsp are
                // prefixed "LOCAL PIX:", then an info detail naming the strategy and endpoint is
                // added, then the remote details prefixed "ZPI:".
                setAcknowledgement(rsp, rq.getId(), AcknowledgementType.AA, "The call was forwarded to the ZPI endpoint using strategy # " + strategy + " : " + consumer.getEndpoint().toExternalForm(),
                        AcknowledgementDetailType.I, zpiResponse.getAcknowledgement());
            } catch (ZPIIntegrationException ex) {
                archiveLog.addError("PDQForward.forward: The call to the ZPI endpoint: " + consumer.getEndpoint().toExternalForm() + " didn't succeed.");
                // Any exception from the exception channel is swallowed so that the caller still
                // receives a response.
                try {
                    /* Call ZPI Exception Channel */
                    process(ex, trans.log().stl());
                } catch (Exception ex2) {

                }
                // A failed remote call is still reported with type AA; the failure shows only as
                // an info-level detail carrying the exception message.
                addAcknowledgementDetails(rsp, rq.getId(), AcknowledgementType.AA, "The call to the ZPI endpoint didn't succeed: " + ex.getMessage(), AcknowledgementDetailType.I);
            }
        } else {
            /* No suitable query strategy, send the response back */
            archiveLog.addInfo("PDQForward.forward: The call to the ZPI can not be performed. NO suitable strategy found.");
            // Uses the additive helper, so local acknowledgements stay as they are and are not
            // prefixed.
            addAcknowledgementDetails(rsp, rq.getId(), AcknowledgementType.AA, "The call to the ZPI can not be performed. NO suitable strategy found.",
                    AcknowledgementDetailType.I);
        }

        // Addresses the reply to the transaction's sender with the response action and relates it
        // to the sender's message ID; "SOAP 1.2 Protocol" is the protocol name string used by the
        // SOAP API.
        SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(
                trans.getSndAddress(), "SOAP 1.2 Protocol"), trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);

        SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, MessageMarshaller.toDocument(rsp));

        // The response message is replaced in both directions, including the response path where
        // the method then returns false.
        trans.setRspMessage(soapMsg);

        // Only the request path, where the local supplier was bypassed, reports true.
        if (trans.isRq()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ensures an acknowledgement exists and appends one detail to the first acknowledgement. The
     * type and target ID are applied only when the list is empty. For example, an empty list
     * becomes one AA acknowledgement targeting the request ID with one detail. If two
     * acknowledgements already exist, the detail goes to the first, and both keep their own type
     * codes and targets.
     */
    private static void addAcknowledgementDetails(PRPAIN201306UV02 response, II messageIDToRespond, AcknowledgementType type, String acknowledgementDetailValue,
            AcknowledgementDetailType detailType) {
        // The type parameter is ignored when an acknowledgement is already present; its type code
        // is not touched.
        if (response.getAcknowledgement().size() == 0) {
            // Add MCCI_MT000300UV01.Acknowledgement element to Acknowledgement collection
            MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();

            CS acktypecode = new CS();
            acktypecode.setCode(type.value());
            acknowledgement.setTypeCode(acktypecode);

            // Set the target message of the acknowledgement
            MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
            targetMsg.setId(messageIDToRespond);
            acknowledgement.setTargetMessage(targetMsg);

            response.getAcknowledgement().add(acknowledgement);
        }

        // A null value only guarantees the acknowledgement exists and adds no detail.
        if (acknowledgementDetailValue != null) {
            // Add new acknowledgement detail
            MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
            ED text = new ED();
            text.setValue(acknowledgementDetailValue);
            detail.setText(text);
            // A null detail type leaves the detail's type code unset.
            if (detailType != null) {
                detail.setTypeCode(detailType);
            }
            // The first acknowledgement exists here, either from before or created just above.
            response.getAcknowledgement().get(0).getAcknowledgementDetail().add(detail);
        }
    }

    /**
     * Collapses rsp to a single acknowledgement whose details are, in order: the existing details
     * rewritten with a "LOCAL PIX" prefix, the new detail, and then the remote details with a
     * "ZPI" prefix. Existing and remote detail objects are modified in place rather than copied,
     * so zpiResponse's details carry the prefix afterwards and are shared with rsp.
     */
    private void setAcknowledgement(PRPAIN201306UV02 response, II messageIDToRespond, AcknowledgementType type, String acknowledgementDetailValue,
            AcknowledgementDetailType detailType, List<MCCIMT000300UV01Acknowledgement> zpiAcks) {

        // Collects the prefixed details from every existing acknowledgement so that none are lost
        // when all but the first acknowledgement are dropped.
        List<MCCIMT000300UV01AcknowledgementDetail> details = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
        // The target message is set only for a newly created acknowledgement; an existing one
        // keeps its original target, and messageIDToRespond goes unused.
        if (response.getAcknowledgement().size() == 0) {
            // Add MCCI_MT000300UV01.Acknowledgement element to Acknowledgement
            // collection
            MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();

            CS acktypecode = new CS();
            acktypecode.setCode(type.value());
            acknowledgement.setTypeCode(acktypecode);

            // Set the target message of the acknowledgement
            MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
            targetMsg.setId(messageIDToRespond);
            acknowledgement.setTargetMessage(targetMsg);

            response.getAcknowledgement().add(acknowledgement);
        } else {
            /* Prepend current details with "LOCAL PIX:" */
            for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()) {

                // Text "Query ok" becomes "LOCAL PIX:Query ok", with no space after the colon. A
                // detail with no text or a null value gets the bare text "LOCAL PIX".
                for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()) {
                    if (ackdetails.getText() == null || ackdetails.getText().getValue() == null) {
                        ED text = new ED();
                        text.setValue("LOCAL PIX");
                        ackdetails.setText(text);
                    } else {
                        ackdetails.getText().setValue("LOCAL PIX:" + ackdetails.getText().getValue());
                    }
                }

                // After the loop, retainAll keeps only elements equal to the first
                // acknowledgement, and that one receives every collected detail.
                details.addAll(ack.getAcknowledgementDetail());
            }

            /* Keep just one Acknowledgement instance */
            response.getAcknowledgement().retainAll(Arrays.asList(response.getAcknowledgement().get(0)));

            /* Fill the new details in the previous one */
            MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);

            // An acknowledgement without a type code gets one, so the next line can always
            // overwrite the code with the requested type.
            if (acknowledgement.getTypeCode() == null) {
                CS acktypecode = new CS();
                acknowledgement.setTypeCode(acktypecode);
            }
            // Overwrites whatever code the local acknowledgement had; for example, a local code is
            // replaced by AA when forward passes AA.
            acknowledgement.getTypeCode().setCode(type.value());
        }

        // Clearing and refilling gives the kept acknowledgement the combined details. On the
        // empty-list path details is empty, so the list simply starts out empty.
        MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
        acknowledgement.getAcknowledgementDetail().clear();
        acknowledgement.getAcknowledgementDetail().addAll(details);
        // The new detail goes after the local ones and before the remote ones.
        if (acknowledgementDetailValue != null) {
            // Add new acknowledgement detail
            MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
            ED text = new ED();
            text.setValue(acknowledgementDetailValue);
            detail.setText(text);
            if (detailType != null) {
                detail.setTypeCode(detailType);
            }
            acknowledgement.getAcknowledgementDetail().add(detail);
        }

        // Remote details are prefixed like the local ones. "Found 2" becomes "ZPI:Found 2", and a
        // detail with no text becomes "ZPI".
        if (zpiAcks != null) {

            for (MCCIMT000300UV01Acknowledgement ack : zpiAcks) {
                for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()) {
                    if (ackdetails.getText() == null || ackdetails.getText().getValue() == null) {
                        ED text = new ED();
                        text.setValue("ZPI");
                        ackdetails.setText(text);
                    } else {
                        ackdetails.getText().setValue("ZPI:" + ackdetails.getText().getValue());
                    }
                }
                // Details from every remote acknowledgement are appended to the single kept
                // acknowledgement.
                acknowledgement.getAcknowledgementDetail().addAll(ack.getAcknowledgementDetail());
            }
        }
    }

    /**
     * Does nothing when either argument is null. Otherwise it replaces any existing match
     * algorithm with one whose value is the configured string and whose semantics text is
     * "MatchAlgorithm".
     */
    private static void setMatchAlgorithm(PRPAMT201306UV02QueryByParameter queryByParameter, String matchAlgorithmValue) {
        if (queryByParameter != null && matchAlgorithmValue != null) {

            PRPAMT201306UV02MatchAlgorithm matchAlgorithm = new PRPAMT201306UV02MatchAlgorithm();

            ST alg = new ST();
            alg.setValue(matchAlgorithmValue);
            matchAlgorithm.setValue(alg);

            ST st = new ST();
            st.setValue("MatchAlgorithm");
            matchAlgorithm.setSemanticsText(st);

            // Creates the match criterion list when the JAXB element or its value is absent, so
            // the chained getValue on the next line has a target.
            if (queryByParameter.getMatchCriterionList() == null || queryByParameter.getMatchCriterionList().getValue() == null) {
                queryByParameter.setMatchCriterionList(ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201306UV02QueryByParameterMatchCriterionList(
                        new PRPAMT201306UV02MatchCriterionList()));
            }

            queryByParameter.getMatchCriterionList().getValue().setMatchAlgorithm(
                    ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201306UV02MatchCriterionListMatchAlgorithm(matchAlgorithm));
        }
    }

    /**
     * Rewrites input's parameter list in place for the first applicable strategy and returns its
     * number (1, 2 or 3), or -1 with input untouched. Strategy 1 uses identifiers from accepted
     * domains. Strategy 2 uses names with at least one acceptable family part, plus birth time,
     * gender and address. Strategy 3 uses wildcard-free given names plus birth time.
     * inputParameterList must be non-null, and notificationDomains must be non-null whenever
     * identifiers are present.
     */
    private static int adaptQueryToZPIStrategies(
            PRPAMT201306UV02QueryByParameter input,
            List<String> notificationDomains,
            String communityDomain) throws DataTypeException {
        int selectedStratey = -1;

        // Captured once, so strategies 2 and 3 read the caller's original parameters; a parameter
        // list is only replaced when a strategy is selected.
        PRPAMT201306UV02ParameterList inputParameterList = input.getParameterList();

        /* Strategy # 1 setting living subject identifiers */
        if (inputParameterList.getLivingSubjectId() != null && inputParameterList.getLivingSubjectId().size() > 0) {
            // Each identifier wrapper is rebuilt keeping only IDs whose root is listed in
            // notificationDomains or equals communityDomain. A wrapper left with no IDs is
            // dropped, and IDs with a null root are never kept.
            List<PRPAMT201306UV02LivingSubjectId> selectedIdentifiers = new ArrayList<>();

            for (int i = 0; i < inputParameterList.getLivingSubjectId().size(); i++) {
                if (inputParameterList.getLivingSubjectId().get(i).getValue() != null) {
                    PRPAMT201306UV02LivingSubjectId subjectId = new PRPAMT201306UV02LivingSubjectId();

                    for (II id : inputParameterList.getLivingSubjectId().get(i).getValue()) {
                        if (id.getRoot() != null && (notificationDomains.contains(id.getRoot()) || id.getRoot().equals(communityDomain))) {
                            subjectId.getValue().add(id);
                        }
                    }

                    // Only wrappers with at least one accepted ID are labelled "LivingSubject.id"
                    // and selected.
                    if (subjectId.getValue().size() > 0) {
                        /* Add the identifier if found */
                        ST livingSubjectIdText = new ST();
                        livingSubjectIdText.setValue("LivingSubject.id");
                        subjectId.setSemanticsText(livingSubjectIdText);

                        selectedIdentifiers.add(subjectId);
                    }
                }
            }

            // A single accepted ID selects strategy 1. The new list holds identifiers only, so
            // names, birth time, gender and address from the request are not sent.
            if (selectedIdentifiers.size() > 0) {
                selectedStratey = 1;
                PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();

                for (int i = 0; i < selectedIdentifiers.size(); i++) {
                    parameterList.getLivingSubjectId().add(selectedIdentifiers.get(i));
                }

                input.setParameterList(parameterList);

                // The match algorithm is stripped here, but forward calls setMatchAlgorithm
                // afterwards, which re-adds the configured value when there is one.
                if (input.getMatchCriterionList() != null) {
                    if (input.getMatchCriterionList().getValue() != null) {
                        if (input.getMatchCriterionList().getValue().getMatchAlgorithm() != null) {
                            /* Clean-up the Match Algorithm Element */
                            input.getMatchCriterionList().getValue().setMatchAlgorithm(null);
                        }
                    }
                }
            }
        }

        /* Strategy # 2 setting living subject name (family name and given name.) */
        if (selectedStratey == -1) {
            // Strategy 2 is chosen only when some family-name part passes isWildcardValid with
            // index 4. Given-name parts that pass are copied alongside, but on their own they
            // never select this strategy.
            if (inputParameterList.getLivingSubjectName() != null && inputParameterList.getLivingSubjectName().size() > 0) {
                List<PRPAMT201306UV02LivingSubjectName> selectedNames = new ArrayList<>();

                for (int i = 0; i < inputParameterList.getLivingSubjectName().size(); i++) {
                    if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
                        PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();

                        for (int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); j++) {
                            // Each name is read through EntityNameHolder and rebuilt as a PN
                            // containing only the family and given parts that pass the wildcard
                            // check, with the family parts placed first.
                            EntityNameHolder holder = new EntityNameHolder((EN) inputParameterList.getLivingSubjectName().get(i).getValue().get(j));

                            PN name = new PN();

                            if (holder.getFamily() != null) {
                                for (int k = 0; k < holder.getFamily().size(); k++) {
                                    // With index 4 the first "*" must sit at position 3 or later:
                                    // "Smi*" passes and "Sm*" fails. A part with no "*" always
                                    // passes, and a null value fails.
                                    if (isWildcardValid(holder.getFamily().get(k).getValue(), "*", 4)) {
                                        selectedStratey = 2;
                                        EnFamily partName = new EnFamily();
                                        partName.setValue(holder.getFamily().get(k).getValue());
                                        name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENFamily(partName));
                                    }
                                }
                            }

                            if (holder.getGiven() != null) {
                                for (int k = 0; k < holder.getGiven().size(); k++) {
                                    // Given names get the same rule as family names: "Joh*" is
                                    // kept and "Jo*" is dropped.
                                    if (isWildcardValid(holder.getGiven().get(k).getValue(), "*", 4)) {
                                        EnGiven partName = new EnGiven();
                                        partName.setValue(holder.getGiven().get(k).getValue());
                                        name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(partName));
                                    }
                                }
                            }

                            // A rebuilt name that has no surviving parts is not added.
                            if (name.getContent().size() > 0) {
                                subjectName.getValue().add(name);
                            }
                        }

                        // Wrappers with at least one rebuilt name are labelled
                        // "LivingSubject.name" and selected.
                        if (subjectName.getValue().size() > 0) {
                            ST st = new ST();
                            st.setValue("LivingSubject.name");
                            subjectName.setSemanticsText(st);

                            selectedNames.add(subjectName);
                        }
                    }
                }

                // Only the first birth time, gender and address-bearing entries below are carried
                // over; any other parameter types in the original list are not sent.
                if (selectedStratey != -1) {
                    PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();

                    for (int i = 0; i < selectedNames.size(); i++) {
                        parameterList.getLivingSubjectName().add(selectedNames.get(i));
                    }

                    /* Add birthTime, if found */
                    if (inputParameterList.getLivingSubjectBirthTime() != null && inputParameterList.getLivingSubjectBirthTime().size() > 0
                            && inputParameterList.getLivingSubjectBirthTime().get(0) != null
                            && inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null
                            && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null
                            && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue() != null) {
                        PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();

                        IVLTS ivlts = new IVLTS();
                        // Only the first value of the first birth-time entry is used. It is parsed
                        // and re-rendered through CommonTS, which is where this method's
                        // DataTypeException can arise.
                        ivlts.setValue(new CommonTS(inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue()).getDateValue());

                        parWrapper.getValue().add(ivlts);

                        ST st = new ST();
                        st.setValue("LivingSubject.birthTime");
                        parWrapper.setSemanticsText(st);

                        parameterList.getLivingSubjectBirthTime().add(parWrapper);
                    }

                    /* Add administrativeGender, if found */
                    if (inputParameterList.getLivingSubjectAdministrativeGender() != null && inputParameterList.getLivingSubjectAdministrativeGender().size() > 0
                            && inputParameterList.getLivingSubjectAdministrativeGender().get(0) != null
                            && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue() != null
                            && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0) != null
                            && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0).getValue() != null
                            && inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0).getCode() != null) {
                        PRPAMT201306UV02LivingSubjectAdministrativeGender parWrapper
                                = new PRPAMT201306UV02LivingSubjectAdministrativeGender();

                        // The first gender code object is reused as-is, not copied, and only when
                        // both its value and code are non-null.
                        parWrapper.getValue().add(inputParameterList.getLivingSubjectAdministrativeGender().get(0).getValue().get(0));

                        ST st = new ST();
                        st.setValue("LivingSubject.administrativeGender");
                        parWrapper.setSemanticsText(st);

                        parameterList.getLivingSubjectAdministrativeGender().add(parWrapper);
                    }

                    /* Add address, if found */
                    if (inputParameterList.getPatientAddress() != null && inputParameterList.getPatientAddress().size() > 0) {
                        // Each address is rebuilt from five part types only: state, postal code,
                        // city, street address line and street name. Parts are grouped in that
                        // order, whatever order they had in the original address.
                        List<PRPAMT201306UV02PatientAddress> selectedAddresses = new ArrayList<>();

                        for (int i = 0; i < inputParameterList.getPatientAddress().size(); i++) {
                            if (inputParameterList.getPatientAddress().get(i).getValue() != null) {
                                PRPAMT201306UV02PatientAddress patientAddress = new PRPAMT201306UV02PatientAddress();

                                for (int j = 0; j < inputParameterList.getPatientAddress().get(i).getValue().size(); j++) {
                                    AddressHolder holder = new AddressHolder((AD) inputParameterList.getPatientAddress().get(i).getValue().get(j));
                                    AD address = new AD();

                                    /* Add State, if wildcard is not found */
                                    if (holder.getStateList() != null) {
                                        for (int k = 0; k < holder.getStateList().size(); k++) {
                                            // A state is kept only if it contains no "*" at all;
                                            // null entries are skipped.
                                            if (holder.getStateList().get(k) != null && !holder.getStateList().get(k).contains("*")) {
                                                AdxpState partAddress = new AdxpState();
                                                partAddress.setValue(holder.getStateList().get(k));
                                                address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADState(partAddress));
                                            }
                                        }
                                    }

                                    /* Add postal code, if wildcard is valid */
                                    if (holder.getPostalCodeList() != null) {
                                        for (int k = 0; k < holder.getPostalCodeList().size(); k++) {
                                            // Postal codes use index 2, so the first "*" must be
                                            // at position 1 or later: "1*" is kept and "*" alone
                                            // is dropped.
                                            if (isWildcardValid(holder.getPostalCodeList().get(k), "*", 2)) {
                                                AdxpPostalCode partAddress = new AdxpPostalCode();
                                                partAddress.setValue(holder.getPostalCodeList().get(k));
                                                address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADPostalCode(partAddress));
                                            }
                                        }
                                    }

                                    /* Add city, if wildcard is valid */
                                    if (holder.getCityList() != null) {
                                        for (int k = 0; k < holder.getCityList().size(); k++) {
                                            // City values use index 4, as names do: "Ber*" is kept
                                            // and "Be*" is dropped.
                                            if (isWildcardValid(holder.getCityList().get(k), "*", 4)) {
                                                AdxpCity partAddress = new AdxpCity();
                                                partAddress.setValue(holder.getCityList().get(k));
                                                address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADCity(partAddress));
                                            }
                                        }
                                    }

                                    /* Add street address line, if wildcard is valid */
                                    if (holder.getStreetAddressLineList() != null) {
                                        for (int k = 0; k < holder.getStreetAddressLineList().size(); k++) {
                                            // Street address lines follow the same rule as cities,
                                            // so at least three characters must precede the first
                                            // "*".
                                            if (isWildcardValid(holder.getStreetAddressLineList().get(k), "*", 4)) {
                                                AdxpStreetAddressLine partAddress = new AdxpStreetAddressLine();
                                                partAddress.setValue(holder.getStreetAddressLineList().get(k));
                                                address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADStreetAddressLine(partAddress));
                                            }
                                        }
                                    }

                                    /* Add street name, if wildcard is valid */
                                    if (holder.getStreetNameList() != null) {
                                        for (int k = 0; k < holder.getStreetNameList().size(); k++) {
                                            // Street names also need at least three characters
                                            // before the first "*".
                                            if (isWildcardValid(holder.getStreetNameList().get(k), "*", 4)) {
                                                AdxpStreetName partAddress = new AdxpStreetName();
                                                partAddress.setValue(holder.getStreetNameList().get(k));
                                                address.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADStreetName(partAddress));
                                            }
                                        }
                                    }

                                    // An address with no surviving parts is omitted; a wrapper
                                    // with no addresses is not labelled "Patient.addr" or
                                    // selected.
                                    if (address.getContent().size() > 0) {
                                        patientAddress.getValue().add(address);
                                    }
                                }

                                if (patientAddress.getValue().size() > 0) {
                                    ST st = new ST();
                                    st.setValue("Patient.addr");
                                    patientAddress.setSemanticsText(st);

                                    selectedAddresses.add(patientAddress);
                                }
                            }
                        }

                        for (int i = 0; i < selectedAddresses.size(); i++) {
                            parameterList.getPatientAddress().add(selectedAddresses.get(i));
                        }
                    }

                    // Unlike strategies 1 and 3, strategy 2 leaves any existing match algorithm in
                    // place before forward overwrites it.
                    input.setParameterList(parameterList);
                }
            }
        }

        /* Strategy # 3 setting living subject givenName and birth time */
        if (selectedStratey == -1) {
            // Strategy 3 requires a non-null first birth-time value and is only tried when
            // strategies 1 and 2 both failed. Family names are not carried into this query.
            if (inputParameterList.getLivingSubjectBirthTime() != null && inputParameterList.getLivingSubjectBirthTime().size() > 0
                    && inputParameterList.getLivingSubjectBirthTime().get(0) != null
                    && inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null
                    && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null
                    && inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue() != null) {
                List<PRPAMT201306UV02LivingSubjectName> selectedNames = new ArrayList<>();

                if (inputParameterList.getLivingSubjectName() != null && inputParameterList.getLivingSubjectName().size() > 0) {

                    for (int i = 0; i < inputParameterList.getLivingSubjectName().size(); i++) {
                        if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
                            PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();

                            for (int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); j++) {
                                EntityNameHolder holder = new EntityNameHolder((EN) inputParameterList.getLivingSubjectName().get(i).getValue().get(j));

                                if (holder.getGiven() != null && holder.getGiven().size() > 0) {
                                    PN name = new PN();

                                    for (int k = 0; k < holder.getGiven().size(); k++) {
                                        // Given names must contain no "*" at all, a stricter rule
                                        // than the position check in strategy 2: "Anna" is kept
                                        // and "Anna*" is dropped.
                                        if (holder.getGiven().get(k).getValue() != null
                                                && !holder.getGiven().get(k).getValue().contains("*")) {
                                            selectedStratey = 3;
                                            EnGiven givenname = new EnGiven();
                                            givenname.setValue(holder.getGiven().get(k).getValue());
                                            name.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(givenname));
                                        }
                                    }

                                    if (name.getContent().size() > 0) {
                                        subjectName.getValue().add(name);
                                    }
                                }
                            }

                            if (subjectName.getValue().size() > 0) {
                                ST st = new ST();
                                st.setValue("LivingSubject.name");
                                subjectName.setSemanticsText(st);

                                selectedNames.add(subjectName);
                            }
                        }
                    }
                }

                // selectedNames is non-empty exactly when some given name was accepted and
                // strategy 3 was selected, so the list is only replaced in that case.
                if (selectedNames.size() > 0) {
                    PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();

                    for (int i = 0; i < selectedNames.size(); i++) {
                        parameterList.getLivingSubjectName().add(selectedNames.get(i));
                    }

                    PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();

                    IVLTS ivlts = new IVLTS();
                    // The birth-time value is copied as-is here, without the CommonTS conversion
                    // that strategy 2 applies.
                    ivlts.setValue(inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue());

                    parWrapper.getValue().add(ivlts);

                    ST st = new ST();
                    st.setValue("LivingSubject.birthTime");
                    parWrapper.setSemanticsText(st);

                    parameterList.getLivingSubjectBirthTime().add(parWrapper);

                    // The new list holds only the selected names and the birth time.
                    input.setParameterList(parameterList);

                    // As in strategy 1, the match algorithm is stripped; forward re-adds the
                    // configured one afterwards.
                    if (input.getMatchCriterionList() != null) {
                        if (input.getMatchCriterionList().getValue() != null) {
                            if (input.getMatchCriterionList().getValue().getMatchAlgorithm() != null) {
                                /* Clean-up the Match Algorithm Element */
                                input.getMatchCriterionList().getValue().setMatchAlgorithm(null);
                            }
                        }
                    }
                }
            }
        }

        // -1 means no strategy applied and input is unchanged.
        return selectedStratey;
    }

    /**
     * Returns true when value has no wildcard, or when its first wildcard occurs at index
     * startingIndex - 1 or later. Null arguments or a startingIndex of zero or less give false.
     */
    private static boolean isWildcardValid(String value, String wildCard, int startingIndex) {
        boolean ret = false;
        if (value != null && wildCard != null && startingIndex > 0) {
            if (value.contains(wildCard)) {
                // The comparison "> startingIndex - 2" means "at least startingIndex - 1". For
                // startingIndex 4, "abc*" (index 3) passes and "ab*" (index 2) fails; only the
                // first occurrence counts.
                if (value.indexOf(wildCard) > startingIndex - 2) {
                    ret = true;
                }
            } else {
                ret = true;
            }
        }

        return ret;
    }
}
