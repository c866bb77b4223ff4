/*
 * Turns a v3 patient demographics query into a v2.5 QBP_Q21 message in one pass through map_v3v2.
 * The MSH is filled from the sender, receiver and request ids, and QPD-2 gets the query tag from
 * queryTag. Every non-null query parameter becomes one name/value repetition of QPD-3, written by
 * param. map_v3v2 and param share a one-element counter array, so repetitions from all parameter
 * kinds follow each other without gaps. Scoping organizations go to QPD-8 with their own counter,
 * and RCP closes the message with the response mode and initial quantity.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.QBP_Q21;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.mapping.AbstractMapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MothersMaidenName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02OtherIDsScopingOrganization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientAddress;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02PatientTelecom;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;

/**
 * Maps a PDQ v3 query (PRPA_IN201305UV02, also an XCPD request) to an HL7 v2.5 PDQ query
 * (QBP^Q22^QBP_Q21, IHE ITI-21): QPD-3 holds the demographic fields as @PID.x.y name / value pairs,
 * QPD-8 the domains asked for, RCP-2 the initial quantity.
 */
public class FindCandidatesQueryMapper extends AbstractMapper {

    /**
     * @throws MappingException if the message has no query
     */
    public Message map_v3v2(PRPAIN201305UV02 request) throws MappingException, HL7Exception, java.io.IOException {
        // Checked before anything is built, so a request without a query fails with
        // MappingException, and rememberRequest is never called.
        PRPAMT201306UV02QueryByParameter q = FindCandidatesExtractor.extractQueryByParameter(request);
        if (q == null) {
            throw new MappingException("PRPA_IN201305UV02 without queryByParameter");
        }
        QBP_Q21 msg = new QBP_Q21();
        // initQuickstart fills the standard MSH fields for QBP^Q22 with processing id P. The lines
        // below overwrite MSH-3, MSH-5 and MSH-9.3, and MSH-10 only when the request has an id;
        // otherwise the generated control id stays.
        msg.initQuickstart("QBP", "Q22", "P");
        Segment msh = msg.getMSH();
        // For both sender and receiver the extension is preferred and the root used only when
        // there is none; a missing id gives null.
        II snd = FindCandidatesExtractor.extractSenderID(request);
        II rcv = FindCandidatesExtractor.extractReceiverID(request);
        set(msh, 3, 0, 1, 1, snd == null ? null : (snd.getExtension() != null ? snd.getExtension() : snd.getRoot()));
        set(msh, 5, 0, 1, 1, rcv == null ? null : (rcv.getExtension() != null ? rcv.getExtension() : rcv.getRoot()));
        // MSH-9.3 names the message structure QBP_Q21, which differs from the event code Q22.
        Terser.set(msh, 9, 0, 3, 1, "QBP_Q21");
        if (request.getId() != null) {
            set(msh, 10, 0, 1, 1, request.getId().getExtension() != null ? request.getId().getExtension() : request.getId().getRoot());
        }

        Segment qpd = msg.getQPD();
        Terser.set(qpd, 1, 0, 1, 1, "IHE PDQ Query");
        // The tag is null when the query has no id; the same value is handed to rememberRequest
        // together with the whole request.
        String tag = queryTag(q.getQueryId());
        set(qpd, 2, 0, 1, 1, tag);
        rememberRequest(tag, request);

        // A one-element array lets param advance the counter seen here. For example, an id with
        // extension, assigning authority name and root fills QPD-3 repetitions 0 to 3, and the
        // next parameter starts at 4.
        int[] rep = { 0 };
        PRPAMT201306UV02ParameterList p = q.getParameterList();
        if (p != null) {
            for (PRPAMT201306UV02LivingSubjectId ls : p.getLivingSubjectId()) {
                for (II id : ls.getValue()) {
                    param(qpd, rep, "@PID.3.1", id.getExtension());
                    param(qpd, rep, "@PID.3.4.1", id.getAssigningAuthorityName());
                    // PID.3.4.2 and PID.3.4.3 are written as a pair, only for ids with a root; an
                    // id with only an extension sends just PID.3.1.
                    if (id.getRoot() != null) {
                        param(qpd, rep, "@PID.3.4.2", id.getRoot());
                        param(qpd, rep, "@PID.3.4.3", getDefaultMapperConfiguration().getUniversalIdType());
                    }
                }
            }
            for (PRPAMT201306UV02LivingSubjectName ln : p.getLivingSubjectName()) {
                for (EN en : ln.getValue()) {
                    EntityNameHolder h = new EntityNameHolder(en);
                    // Only the first family and first given part of each name are sent. A name
                    // with neither adds nothing, since param skips null.
                    param(qpd, rep, "@PID.5.1.1", h.getFamily().isEmpty() ? null : h.getFamily().get(0).getValue());
                    param(qpd, rep, "@PID.5.2", h.getGiven().isEmpty() ? null : h.getGiven().get(0).getValue());
                }
            }
            for (PRPAMT201306UV02MothersMaidenName mm : p.getMothersMaidenName()) {
                for (PN pn : mm.getValue()) {
                    EntityNameHolder h = new EntityNameHolder(pn);
                    param(qpd, rep, "@PID.6.1.1", h.getFamily().isEmpty() ? null : h.getFamily().get(0).getValue());
                }
            }
            for (PRPAMT201306UV02LivingSubjectBirthTime bt : p.getLivingSubjectBirthTime()) {
                for (IVLTS t : bt.getValue()) {
                    // A point value is preferred; for an interval the low bound is used, so a
                    // range becomes a single value.
                    String v = t.getValue() != null ? t.getValue() : (t.getLow() != null ? t.getLow().getValue() : null);
                    param(qpd, rep, "@PID.7.1", v);
                }
            }
            for (PRPAMT201306UV02LivingSubjectAdministrativeGender g : p.getLivingSubjectAdministrativeGender()) {
                for (CE ce : g.getValue()) {
                    param(qpd, rep, "@PID.8", ce.getCode());
                }
            }
            for (PRPAMT201306UV02PatientAddress pa : p.getPatientAddress()) {
                for (AD ad : pa.getValue()) {
                    AddressHolder h = new AddressHolder(ad);
                    param(qpd, rep, "@PID.11.1.1", h.getStreetAddressLine());
                    param(qpd, rep, "@PID.11.3", h.getCity());
                    param(qpd, rep, "@PID.11.4", h.getState());
                    param(qpd, rep, "@PID.11.5", h.getPostalCode());
                    param(qpd, rep, "@PID.11.6", h.getCountry());
                }
            }
            for (PRPAMT201306UV02PatientTelecom pt : p.getPatientTelecom()) {
                for (TEL tel : pt.getValue()) {
                    String v = tel.getValue();
                    // The tel: scheme is stripped, so tel:+123 is sent as +123; other values pass
                    // unchanged.
                    param(qpd, rep, "@PID.13.1", v != null && v.startsWith("tel:") ? v.substring(4) : v);
                }
            }
            // QPD-8 has its own counter, independent of rep, and ids without a root take no
            // repetition. For example, with two organizations where only the second has a root,
            // that root goes to repetition 0.
            int domain = 0;
            for (PRPAMT201306UV02OtherIDsScopingOrganization so : p.getOtherIDsScopingOrganization()) {
                for (II id : so.getValue()) {
                    if (id.getRoot() != null) {
                        Terser.set(qpd, 8, domain, 4, 2, id.getRoot());
                        Terser.set(qpd, 8, domain, 4, 3, getDefaultMapperConfiguration().getUniversalIdType());
                        domain++;
                    }
                }
            }
        }
        Segment rcp = msg.getRCP();
        Terser.set(rcp, 1, 0, 1, 1, "I");
        if (q.getInitialQuantity() != null && q.getInitialQuantity().getValue() != null) {
            Terser.set(rcp, 2, 0, 1, 1, q.getInitialQuantity().getValue().toString());
            Terser.set(rcp, 2, 0, 2, 1, "RD");
        }
        return msg;
    }

    /**
     * @return the extension of the query id, its root if there is none
     */
    public static String queryTag(II queryId) {
        // A missing query id yields null, which map_v3v2 then puts into QPD-2.
        if (queryId == null) {
            return null;
        }
        return queryId.getExtension() != null ? queryId.getExtension() : queryId.getRoot();
    }

    private static void param(Segment qpd, int[] rep, String name, String value) throws HL7Exception {
        // Null values are skipped without moving the counter, so QPD-3 never holds a name without
        // a value.
        if (value == null) {
            return;
        }
        Terser.set(qpd, 3, rep[0], 1, 1, name);
        Terser.set(qpd, 3, rep[0], 2, 1, value);
        rep[0]++;
    }
}
