/*
 * Lets a local patient demographics query (PRPA_IN201305UV02) that produced an empty
 * PRPA_IN201306UV02 response be retried against a ZPI endpoint, with the result folded back into
 * the local response. forward unmarshals the local response and counts its patients. Only when
 * there are none does it pick a query strategy with adaptQueryToZPIStrategies, which rewrites the
 * request's parameter list in place, and send it through a PdqV3Consumer. Found patients and
 * acknowledgement details from both sides are then merged into the local response object. That
 * object is re-serialized into a new SOAP response on the transaction. A main method exercises
 * addAcknowledgementDetails on two XML files.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.AdxpStreetName;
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
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

public class PDQForward extends ZPIForward {

    /**
     * Replaces the transaction's response as a side effect instead of signalling through the
     * return value, which is false on every path.
     */
    @Override
    public boolean forward(ProxyTransaction trans) throws Exception {
        // Only the PRPA_IN201306UV02 response action is handled. Any other action leaves the
        // transaction untouched.
        String soapAction = trans.getAction().getRspAction();
        if (!"urn:hl7-org:v3:PRPA_IN201306UV02".equals(soapAction))
            return false;

        // Each step below appends an info line to this archive log entry, including the full
        // request and response sent to and received from the ZPI endpoint.
        ArchiveLogMessage t = trans.log();
        // This local response object is the one mutated below and finally serialized into the new
        // SOAP response.
        PRPAIN201306UV02 rsp = (PRPAIN201306UV02) MarshallerProvider.getPdqSupplierUnmarshaller()
                .unmarshal(trans.getRootElemFromRsp());

        // A non-zero local count ends processing here, so the local response goes out unchanged.
        int resultCount = FindCandidatesResponseExtractor.countPatient(rsp);
        if (resultCount > 0) {
            t.addInfo("PDQForward.forward: got " + resultCount
                    + " patients found in the LOCAL PIX, The call will NOT be forwarded to the ZPI.");
            return false;
        }

        // The original request supplies the query parameters to adapt and its id, which becomes
        // the target message id of any new acknowledgement.
        PRPAIN201305UV02 rq = (PRPAIN201305UV02) MarshallerProvider.getPdqSupplierUnmarshaller()
                .unmarshal(trans.getRootElemFromRq());

        // prepareClient must run before getEndpoint is read for the log lines below.
        PdqV3Consumer consumer = new PdqV3Consumer();
        prepareClient(consumer, trans);

        t.addInfo(
                "PDQForward.forward: NO Result found in the LOCAL PIX, The call will be forwarded to the ZPI endpoint: "
                        + consumer.getEndpoint().toExternalForm());

        // The literal "*" is set as the consumer's administrative gender before the request
        // skeleton is built from the consumer.
        String genderValue = "*";
        consumer.setAdministrativeGender(genderValue);

        PRPAIN201306UV02 zpiResponse = null;
        // Only the queryByParameter of this skeleton is replaced below, so all other request
        // fields come from the consumer.
        PRPAIN201305UV02 zpiRequest = consumer.findCandidatesQueryParse();
        // -1 means nothing is sent. 0 means adaptation is disabled and the query goes out as
        // received. 1, 2 or 3 name the rewrite that adaptQueryToZPIStrategies applied.
        int strategy = -1;
        // The same query object taken from rq is rewritten in place and then placed into
        // zpiRequest, so rq's own query changes too.
        PRPAMT201306UV02QueryByParameter queryByParameter = FindCandidatesExtractor.extractQueryByParameter(rq);
        if (isNoQueryAdaptationEnabled(trans.getActualHandler()))
            strategy = 0;
        else
            strategy = adaptQueryToZPIStrategies(queryByParameter, getNotificationDomains(trans.getActualHandler()),
                    getCommunityDomain(trans.getActualHandler()));

        if (strategy != -1) {
            try {
                // Wraps the possibly rewritten query in its JAXB element so it replaces the
                // skeleton's query.
                zpiRequest.getControlActProcess().setQueryByParameter(
                        ObjectFactories.pdqsupplierObjectFactory.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(
                                queryByParameter));
                // The request is serialized only so it can be logged.
                String request = toString(zpiRequest, MarshallerProvider.getPdqSupplierMarshaller());

                t.addInfo("PDQForward.forward: Request sent to ZPI :" + request);

                // Any failure in the send or in the merging after it falls through to the catch
                // block below.
                zpiResponse = consumer.findCandidatesQuerySend(zpiRequest);

                t.addInfo("PDQForward.forward: Response received from ZPI :"
                        + toString(zpiResponse, MarshallerProvider.getPdqSupplierMarshaller()));

                // The local controlActProcess, which has zero patients, is replaced only when the
                // remote side actually found someone. Otherwise the local one is kept.
                if (FindCandidatesResponseExtractor.countPatient(zpiResponse) > 0)
                    rsp.setControlActProcess(zpiResponse.getControlActProcess());

                t.addInfo(
                        "PDQForward.forward: NO Result found in the LOCAL PIX, The call was forwarded to the ZPI endpoint using strategy # "
                                + strategy + " : " + consumer.getEndpoint().toExternalForm());

                // The acknowledgements become a single merged one: local details, then this
                // message, then the ZPI details. Its type code is forced to AA.
                setAcknowledgement(rsp, rq.getId(), AcknowledgementType.AA,
                        "NO Result found in the LOCAL PIX, The call was forwarded to the ZPI endpoint using strategy # "
                                + strategy + " : " + consumer.getEndpoint().toExternalForm(),
                        AcknowledgementDetailType.I, zpiResponse.getAcknowledgement());
            } catch (Exception t1) {
                // On failure the existing acknowledgements are left as they are, and only an
                // informational detail carrying the exception message is appended.
                t.addInfo(
                        "PDQForward.forward: NO Result found in the LOCAL PIX, The call to the ZPI endpoint: "
                                + consumer.getEndpoint().toExternalForm() + " didn't succeed. " + t1.getMessage());
                addAcknowledgementDetails(rsp, rq.getId(), AcknowledgementType.AA,
                        "NO Result found in the LOCAL PIX, The call to the ZPI endpoint: "
                                + consumer.getEndpoint().toExternalForm() + " didn't succeed. " + t1.getMessage(),
                        AcknowledgementDetailType.I);
            }
        } else {
            // No strategy could build an acceptable query, so no request is sent at all.
            t.addInfo("PDQForward.forward: The call to the ZPI endpoint: " + consumer.getEndpoint().toExternalForm()
                    + " can not be performed. NO suitable strategy found.");

            addAcknowledgementDetails(rsp, rq.getId(), AcknowledgementType.AA,
                    "NO Result found in the LOCAL PIX, The call to the ZPI endpoint: "
                            + consumer.getEndpoint().toExternalForm() + " can not be performed. NO suitable strategy found.",
                    AcknowledgementDetailType.I);
        }

        // The rebuilt response keeps the transaction's attachments and is always produced here,
        // even when nothing was forwarded or the call failed.
        SOAPMessage soapMsg = ProxyUtil.createSoap(trans.getEndPoint(), trans,
                toDocument(rsp, MarshallerProvider.getPdqSupplierMarshaller()), trans.getAttachs(), false);

        trans.setRspMessage(soapMsg);
        return false;
    }

	/**
	 * Ensures at least one acknowledgement exists, then appends an optional text detail to the
	 * first one. If an acknowledgement already exists, its type code is kept and the type argument
	 * is ignored.
	 */
	private static void addAcknowledgementDetails(PRPAIN201306UV02 response, II messageIDToRespond,
			AcknowledgementType type, String acknowledgementDetailValue,
			AcknowledgementDetailType detailType) {

		// A new acknowledgement is created only on an empty list. It targets the original request
		// id, so the reply refers back to it.
		if (response.getAcknowledgement().size() == 0) {
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			CS acktypecode = new CS();
			acktypecode.setCode(type.value());
			acknowledgement.setTypeCode(acktypecode);

			MCCIMT000300UV01TargetMessage targetMsg =  new MCCIMT000300UV01TargetMessage();
			targetMsg.setId(messageIDToRespond);

			acknowledgement.setTargetMessage(targetMsg);
			response.getAcknowledgement().add(acknowledgement);
		}

		// With a null detail value, only the acknowledgement creation above takes effect.
		if (acknowledgementDetailValue != null) {
			MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
			ED text = new ED();
			text.setValue(acknowledgementDetailValue);
			detail.setText(text);
			
			// A null detail type leaves the detail without a type code.
			if (detailType != null)
				detail.setTypeCode(detailType);

			// Details always go to the first acknowledgement, which is guaranteed to exist by the
			// block above.
			response.getAcknowledgement().get(0).getAcknowledgementDetail().add(detail);
		}
	}

    /**
     * Collapses the response to one acknowledgement and rewrites its detail list, tagging where
     * each detail came from. For example, a local detail "x" and a ZPI detail "y" with message m
     * give, in order: "LOCAL PIX:x", m, "ZPI:y".
     */
    private void setAcknowledgement(PRPAIN201306UV02 response, II messageIDToRespond,
            AcknowledgementType type, String acknowledgementDetailValue, AcknowledgementDetailType detailType,
            List<MCCIMT000300UV01Acknowledgement> zpiAcks) {
        // Collects the local details from every acknowledgement. It stays empty when a fresh
        // acknowledgement is created.
        List<MCCIMT000300UV01AcknowledgementDetail> details = new ArrayList<>();

        if (response.getAcknowledgement().size() == 0) {
            MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
            CS acktypecode = new CS();
            acktypecode.setCode(type.value());
            acknowledgement.setTypeCode(acktypecode);

            MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
            targetMsg.setId(messageIDToRespond);
            acknowledgement.setTargetMessage(targetMsg);
            response.getAcknowledgement().add(acknowledgement);
        } else {
            // prefix the local details with "LOCAL PIX" and merge them into the first acknowledgement
            for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()) {
                // Every local detail is labelled. Those without text get the bare label "LOCAL
                // PIX" so the origin remains visible.
                for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()) {
                    if (ackdetails.getText() != null && ackdetails.getText().getValue() != null)
                        ackdetails.getText().setValue("LOCAL PIX:" + ackdetails.getText().getValue());
                    else {
                        ED text = new ED();
                        text.setValue("LOCAL PIX");
                        ackdetails.setText(text);
                    }
                }
                details.addAll(ack.getAcknowledgementDetail());
            }

            // retainAll keeps only entries equal to the first acknowledgement. The other
            // acknowledgements' details were already gathered into details.
            response.getAcknowledgement().retainAll(
                    Arrays.asList(response.getAcknowledgement().get(0)));
            MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);

            // The first acknowledgement may lack a type code, so one is created before its code is
            // overwritten with the given type.
            if (acknowledgement.getTypeCode() == null) {
                CS acktypecode = new CS();
                acknowledgement.setTypeCode(acktypecode);
            }
            acknowledgement.getTypeCode().setCode(type.value());
        }

        MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
        // details is a separate list that also holds the first acknowledgement's own details.
        // Clearing the live list before re-adding therefore loses nothing and avoids duplicating
        // them.
        acknowledgement.getAcknowledgementDetail().clear();
        acknowledgement.getAcknowledgementDetail().addAll(details);

        // The new message detail comes after the local details and before the remote ones.
        if (acknowledgementDetailValue != null) {
            MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
            ED text = new ED();
            text.setValue(acknowledgementDetailValue);
            detail.setText(text);

            if (detailType != null)
                detail.setTypeCode(detailType);

            acknowledgement.getAcknowledgementDetail().add(detail);
        }
        // The remote acknowledgement details are relabelled in place inside the ZPI response
        // objects and then appended. A null list adds nothing.
        if (zpiAcks != null) {
            for (MCCIMT000300UV01Acknowledgement ack : zpiAcks) {
                for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()) {
                    if (ackdetails.getText() != null && ackdetails.getText().getValue() != null)
                        ackdetails.getText().setValue("ZPI:" + ackdetails.getText().getValue());
                    else {
                        ED text = new ED();
                        text.setValue("ZPI");
                        ackdetails.setText(text);
                    }
                }
                acknowledgement.getAcknowledgementDetail().addAll(ack.getAcknowledgementDetail());
            }
        }
    }

	/**
	 * We are trying to adapt the query in order to avoide the problems that lead
	 * to 0 records found in ZPI (even if there are some) given that the query is
	 * often defined in conservative way in order to get as least records as
	 * possible.
	 * 
	 * @param input               query whose parameter list is adapted in place
	 * @param notificationDomains domains supported by the local registry
	 * @param communityDomain     community domain also accepted for identifiers
	 * @return the selected strategy (1, 2 or 3), or -1 if none is suitable
	 */
	private static int adaptQueryToZPIStrategies(PRPAMT201306UV02QueryByParameter input, List<String> notificationDomains,
			String communityDomain) {
		// The strategies are tried in order 1, 2, 3, each only while none has been chosen yet. The
		// first that yields usable parameters replaces input's parameter list.
		int selectedStratey = -1;
		// Keeps a reference to the original parameter list, so later strategies still read the
		// caller's values after an earlier branch replaced input's list.
		PRPAMT201306UV02ParameterList inputParameterList = input.getParameterList();

		// Let's make order by priority as we assume that an lowest priority
		// strategies can be chosen as soon ass at least one is and we don't
		// need any more to spend the time in order to find another one

		if ((inputParameterList.getLivingSubjectId() != null) && (inputParameterList.getLivingSubjectId().size() > 0)) {
			// build only with identifiers from domains in domainsSuplied
			@SuppressWarnings("unchecked")
			List<PRPAMT201306UV02LivingSubjectId> selectedIdentifiers = new ArrayList();
			// Strategy 1 keeps, per subject id entry, only identifiers whose root is a
			// notification domain or the community domain. Identifiers with a null root are
			// dropped.
			for (int i = 0; i < inputParameterList.getLivingSubjectId().size(); i++) {
				if (inputParameterList.getLivingSubjectId().get(i).getValue() != null) {
					PRPAMT201306UV02LivingSubjectId subjectId = new PRPAMT201306UV02LivingSubjectId();
					for (II id : inputParameterList.getLivingSubjectId().get(i).getValue()) {
						if ((id.getRoot() != null)
								&& (notificationDomains.contains(id.getRoot()) || id.getRoot().equals(communityDomain)))
							subjectId.getValue().add(id);
					}
					// Entries left with no identifier are skipped, so they never reach the new
					// list.
					if (subjectId.getValue().size() > 0) {
						ST livingSubjectIdText = new ST();
						livingSubjectIdText.setValue("LivingSubject.id");
						subjectId.setSemanticsText(livingSubjectIdText);
						selectedIdentifiers.add(subjectId);
					}
				}
			}

			// Strategy 1 sends identifiers only, so names, birth time, gender and address from the
			// original query are all dropped.
			if (selectedIdentifiers.size() > 0) {
				selectedStratey = 1;
				// Insure that we just use at
				// least one known oid (on of the flag "notification" domain)
				PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();
				for (int i = 0; i < selectedIdentifiers.size(); i++) {
					parameterList.getLivingSubjectId().add(selectedIdentifiers.get(i));
				}
				input.setParameterList(parameterList);

				// The match algorithm is cleared when present, leaving the rest of the match
				// criterion list as it was.
				if ((input.getMatchCriterionList() != null) && (input.getMatchCriterionList().getValue() != null)) {
					if (input.getMatchCriterionList().getValue()
							.getMatchAlgorithm() != null) {
						input.getMatchCriterionList().getValue()
								.setMatchAlgorithm(null);
					}
				}
			}
		}

		// Strategy 2 runs only when strategy 1 found no usable identifier and the query has names.
		if ((selectedStratey == -1) && (inputParameterList.getLivingSubjectName() != null)
				&& (inputParameterList.getLivingSubjectName().size() > 0)) {
			// build only with name parts whose wildcard, if any, is not too early
			@SuppressWarnings("unchecked")
			List<PRPAMT201306UV02LivingSubjectName> selectedNames = new ArrayList();
			for (int i = 0; i < inputParameterList.getLivingSubjectName().size(); i++) {
				if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
					PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();
					for (int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); j++) {
						// Each name value is read through EntityNameHolder to get its family and
						// given parts.
						EntityNameHolder holder = new EntityNameHolder(
								(EN) inputParameterList.getLivingSubjectName().get(i).getValue().get(j));
						PN name = new PN();
						if (holder.getFamily() != null) {
							for (int k = 0; k < holder.getFamily().size(); k++) {
								// With threshold 4, a family part needs at least three characters
								// before its first "*". For example, "Smi*" passes and "Sm*" does
								// not.
								if (isWildcardValid(holder.getFamily().get(k).getValue(), "*", 4)) {
									// Only a passing family part selects strategy 2. Given parts
									// are copied along but cannot select it alone.
									selectedStratey = 2;
									EnFamily partName = new EnFamily();
									partName.setValue(holder.getFamily().get(k).getValue());
									name.getContent().add(
											ObjectFactories.pdqsupplierObjectFactory.createENFamily(partName));
								}
							}
						}

						if (holder.getGiven() != null) {
							for (int k = 0; k < holder.getGiven().size(); k++) {
								// Given parts use the same rule: "Jan*" is kept and "Ja*" is
								// dropped.
								if (isWildcardValid(holder.getGiven().get(k).getValue(), "*", 4)) {
									// this test insures that the query
									// respect the standard as there is a
									// minimum required length to query by
									// demographic data
									EnGiven partName = new EnGiven();
									partName.setValue(holder.getGiven().get(k).getValue());
									name.getContent()
											.add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(partName));
								}
							}
						}
						// Names with no kept part are dropped, and subject name entries with no
						// kept name are skipped below.
						if (name.getContent().size() > 0)
							subjectName.getValue().add(name);
					}
					if (subjectName.getValue().size() > 0) {
						ST st = new ST();
						st.setValue("LivingSubject.name");
						subjectName.setSemanticsText(st);
						selectedNames.add(subjectName);
					}
				}
			}

			// Strategy 2 keeps the filtered names and adds birth time, gender and address if
			// present. Unlike strategies 1 and 3, it leaves the match criterion list as it is.
			if (selectedStratey != -1) {
				PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();
				for (int i = 0; i < selectedNames.size(); i++) {
					parameterList.getLivingSubjectName().add(selectedNames.get(i));
				}

				// Only the value of the first birth time entry is copied, into a fresh IVLTS. Any
				// other entries are not carried over.
				if ((inputParameterList.getLivingSubjectBirthTime() != null)
						&& (inputParameterList.getLivingSubjectBirthTime().size() > 0)
						&& (inputParameterList.getLivingSubjectBirthTime().get(0) != null)
						&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null)
						&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null)
						&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0)
								.getValue() != null)) {
					PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();
					IVLTS ivlts = new IVLTS();
					ivlts.setValue(inputParameterList.getLivingSubjectBirthTime().get(0)
							.getValue().get(0).getValue());
					parWrapper.getValue().add(ivlts);

					ST st = new ST();
					st.setValue("LivingSubject.birthTime");
					parWrapper.setSemanticsText(st);

					parameterList.getLivingSubjectBirthTime().add(parWrapper);
				}

				// The first gender value is reused as is, and only when both its value and code
				// are set.
				if ((inputParameterList.getLivingSubjectAdministrativeGender() != null)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().size() > 0)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().get(0) != null)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().get(0)
								.getValue() != null)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().get(0)
								.getValue().get(0) != null)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().get(0)
								.getValue().get(0).getValue() != null)
						&& (inputParameterList.getLivingSubjectAdministrativeGender().get(0)
								.getValue().get(0).getCode() != null)) {
					PRPAMT201306UV02LivingSubjectAdministrativeGender parWrapper = new PRPAMT201306UV02LivingSubjectAdministrativeGender();
					parWrapper.getValue().add(inputParameterList.getLivingSubjectAdministrativeGender()
							.get(0).getValue().get(0));

					ST st = new ST();
					st.setValue("LivingSubject.administrativeGender");
					parWrapper.setSemanticsText(st);
					parameterList.getLivingSubjectAdministrativeGender().add(parWrapper);
				}

				// Let the addresses be a part of the search as well
				if ((inputParameterList.getPatientAddress() != null)
						&& (inputParameterList.getPatientAddress().size() > 0)) {
					// build only with address parts whose wildcard, if any, is not too early
					List<PRPAMT201306UV02PatientAddress> selectedAddresses = new ArrayList<>();
					// Each address is rebuilt from only state, postal code, city, street address
					// line and street name parts. Parts of any other kind are dropped.
					for (int i = 0; i < inputParameterList.getPatientAddress().size(); i++) {
						if (inputParameterList.getPatientAddress().get(i).getValue() != null) {
							PRPAMT201306UV02PatientAddress patientAddress = new PRPAMT201306UV02PatientAddress();
							for (int j = 0; j < inputParameterList.getPatientAddress().get(i).getValue().size(); j++) {
								AddressHolder holder = new AddressHolder(
										(AD) inputParameterList.getPatientAddress().get(i).getValue().get(j));
								AD address = new AD();

								if (holder.getStateList() != null) {
									for (int k = 0; k < holder.getStateList().size(); k++) {
										// States are kept only if they contain no "*" at all.
										if ((holder.getStateList().get(k) != null)
												&& (!holder.getStateList().get(k).contains("*"))) {
											AdxpState partAddress = new AdxpState();
											partAddress.setValue(holder.getStateList().get(k));
											address.getContent().add(
													ObjectFactories.pdqsupplierObjectFactory.createADState(partAddress));
										}
									}
								}

								if (holder.getPostalCodeList() != null) {
									for (int k = 0; k < holder.getPostalCodeList().size(); k++) {
										// Postal codes use threshold 2, needing at least one
										// character before the "*". For example, "7*" passes and
										// "*" does not.
										if (isWildcardValid(holder.getPostalCodeList().get(k), "*", 2)) {
											// this test insures that the query
											// respect the standard as there is
											// a minimum required length to
											// query by demographic data
											AdxpPostalCode partAddress = new AdxpPostalCode();
											partAddress.setValue(holder.getPostalCodeList().get(k));
											address.getContent()
													.add(ObjectFactories.pdqsupplierObjectFactory
															.createADPostalCode(partAddress));
										}
									}
								}

								if (holder.getCityList() != null) {
									for (int k = 0; k < holder.getCityList().size(); k++) {
										// City, street address line and street name use threshold
										// 4, like names.
										if (isWildcardValid(holder.getCityList().get(k), "*", 4)) {
											// this test insures that the query
											// respect the standard as there is
											// a minimum required length to
											// query by demographic data
											AdxpCity partAddress = new AdxpCity();
											partAddress.setValue(holder.getCityList().get(k));
											address.getContent().add(
													ObjectFactories.pdqsupplierObjectFactory.createADCity(partAddress));
										}

									}
								}

								if (holder.getStreetAddressLineList() != null) {
									for (int k = 0; k < holder.getStreetAddressLineList().size(); k++) {
										if (isWildcardValid(holder.getStreetAddressLineList().get(k), "*", 4)) {
											// this test insures that the query
											// respect the standard as there is
											// a minimum required length to
											// query by demographic data
											AdxpStreetAddressLine partAddress = new AdxpStreetAddressLine();
											partAddress.setValue(holder.getStreetAddressLineList().get(k));
											address.getContent()
													.add(ObjectFactories.pdqsupplierObjectFactory
															.createADStreetAddressLine(partAddress));
										}
									}
								}

								if (holder.getStreetNameList() != null) {
									for (int k = 0; k < holder.getStreetNameList().size(); k++) {
										if (isWildcardValid(holder.getStreetNameList().get(k), "*", 4)) {
											// this test insures that the query
											// respect the standard as there is
											// a minimum required length to
											// query by demographic data
											AdxpStreetName partAddress = new AdxpStreetName();
											partAddress.setValue(holder.getStreetNameList().get(k));
											address.getContent()
													.add(ObjectFactories.pdqsupplierObjectFactory
															.createADStreetName(partAddress));
										}
									}
								}

								// Addresses with no kept part are dropped, and address entries
								// with none left are skipped below.
								if (address.getContent().size() > 0)
									patientAddress.getValue().add(address);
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
				// Replaces the parameter list even when the name filtering kept nothing else
				// beyond names.
				input.setParameterList(parameterList);
			}
		}

		// Strategy 3 is the last resort. It needs a birth time and builds a query of given names
		// plus that birth time.
		if (selectedStratey == -1) {
			PRPAMT201306UV02ParameterList parameterList = new PRPAMT201306UV02ParameterList();
			// Build a query just composed of the full given name and the date of birth:
			/**
			 * 	
					    	<parameterList xmlns="urn:hl7-org:v3"> 				
							<livingSubjectName>
								<value>
									<given>Jane</given>
								</value>
								<semanticsText>LivingSubject.name</semanticsText>
							</livingSubjectName>
							<livingSubjectBirthTime>
								<value xsi:type="IVL_TS" value="19720119"/>
								<semanticsText>LivingSubject.birthTime</semanticsText>
							</livingSubjectBirthTime>
						</parameterList>

			 */
			if ((inputParameterList.getLivingSubjectBirthTime() != null)
					&& (inputParameterList.getLivingSubjectBirthTime().size() > 0)
					&& (inputParameterList.getLivingSubjectBirthTime().get(0) != null)
					&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue() != null)
					&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0) != null)
					&& (inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0)
							.getValue() != null)) {
				// Only given parts containing no "*" at all are kept. Family parts are not used in
				// this strategy.
				@SuppressWarnings("unchecked")
				List<PRPAMT201306UV02LivingSubjectName> selectedNames = new ArrayList();
				if ((inputParameterList.getLivingSubjectName() != null)
						&& (inputParameterList.getLivingSubjectName().size() > 0)) {
					// build only with given name parts that have no wild cards
					for (int i = 0; i < inputParameterList.getLivingSubjectName().size(); i++) {
						if (inputParameterList.getLivingSubjectName().get(i).getValue() != null) {
							PRPAMT201306UV02LivingSubjectName subjectName = new PRPAMT201306UV02LivingSubjectName();
							for (int j = 0; j < inputParameterList.getLivingSubjectName().get(i).getValue().size(); j++) {
								EntityNameHolder holder = new EntityNameHolder(
										(EN) inputParameterList.getLivingSubjectName().get(i).getValue()
												.get(j));
								if ((holder.getGiven() != null) && (holder.getGiven().size() > 0)) {
									// in order to avoid unknown characters in family name the request is constructed just with the "given" part
									// in this case family will not be used in the query at all
									PN name = new PN();
									for (int k = 0; k < holder.getGiven().size(); k++) {
										if ((holder.getGiven().get(k).getValue() != null)
												&& (!holder.getGiven().get(k).getValue().contains("*"))) {
											// Any accepted given part selects strategy 3, which
											// guarantees at least one entry in selectedNames.
											selectedStratey = 3;
											EnGiven givenname = new EnGiven();
											givenname.setValue(holder.getGiven().get(k).getValue());
											name.getContent().add(
													ObjectFactories.pdqsupplierObjectFactory.createENGiven(givenname));
										}
									}
									if (name.getContent().size() > 0)
										subjectName.getValue().add(name);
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

				// Without an accepted given name, the parameter list stays untouched and the
				// method returns -1.
				if (selectedNames.size() > 0) {
					for (int i = 0; i < selectedNames.size(); i++) {
						parameterList.getLivingSubjectName().add(selectedNames.get(i));
					}

					PRPAMT201306UV02LivingSubjectBirthTime parWrapper = new PRPAMT201306UV02LivingSubjectBirthTime();
					IVLTS ivlts = new IVLTS();
					// The same first birth time value checked above is copied into a fresh IVLTS.
					ivlts.setValue(inputParameterList.getLivingSubjectBirthTime().get(0).getValue().get(0).getValue());
					parWrapper.getValue().add(ivlts);

					ST st = new ST();
					st.setValue("LivingSubject.birthTime");
					parWrapper.setSemanticsText(st);

					parameterList.getLivingSubjectBirthTime().add(parWrapper);

					input.setParameterList(parameterList);

					// As with strategy 1, the match algorithm is removed when present.
					if ((input.getMatchCriterionList() != null) && (input.getMatchCriterionList().getValue() != null)) {
						if (input.getMatchCriterionList().getValue().getMatchAlgorithm() != null) {
							input.getMatchCriterionList().getValue().setMatchAlgorithm(null);
						}
					}
				}
			}
		}

		return selectedStratey;
	}
    
	/**
	 * Accepts a value when it has no wildcard, or when its first wildcard sits at an index above
	 * startingIndex - 2. That means at least startingIndex - 1 characters must come before it. A
	 * null value, a null wildcard or a startingIndex of 0 or less is always rejected.
	 */
	private static boolean isWildcardValid(String value, String wildCard, int startingIndex) {
		boolean ret = false;
		if ((value != null) && (wildCard != null) && (startingIndex > 0)) {
			// Only the first occurrence of the wildcard is checked, so "Smit*h*" passes with
			// threshold 4.
			if (value.contains(wildCard)) {
				// enough characters must be given before the wild card
				if (value.indexOf(wildCard) > (startingIndex - 2))
					ret = true;
			} else
				ret = true;
		}
		return ret;
	}

    /**
     * Standalone entry point that appends the no-strategy detail to a response read from one file,
     * using the request id read from another, and prints the result.
     */
    public static void main(String[] args) {
        try {
            PRPAIN201305UV02 query = (PRPAIN201305UV02) MarshallerProvider
                    .getPdqSupplierUnmarshaller().unmarshal(new File("../MileZo/file.xml"));
            PRPAIN201306UV02 rsp = (PRPAIN201306UV02) MarshallerProvider
                    .getPdqSupplierUnmarshaller().unmarshal(new File("../MileZo/Test.xml"));
            
            addAcknowledgementDetails(rsp, query.getId(), AcknowledgementType.AA,
                        "NO Result found in the LOCAL PIX, The call to the ZPI endpoint:  can not be performed. NO suitable strategy found.",
                        AcknowledgementDetailType.I);
            // A new instance is created only to reach the inherited toString used for
            // serialization.
            System.out.println(new PDQForward().toString(rsp, MarshallerProvider.getPdqSupplierMarshaller()));
        } catch (Exception e) {
            // Any read, cast or marshalling failure is printed rather than rethrown.
            e.printStackTrace();
        }

    }

}
