/*
 * Builds a PDQ v3 find-candidates response from an HL7 v2 PDQ response. map_v2v3 reads MSA, QAK
 * and ERR into the acknowledgements and the query acknowledgement, and turns each PID into a v3
 * patient through fillPatient and patient. Sender, receiver, target id and query come from the v3
 * request remembered under the QAK-1 query tag. When none is remembered, they come from MSH, MSA
 * and a query rebuilt from QPD. applyUpdatableFields runs last, on the finished message.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.RSP_K21;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.mapping.AbstractMapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.AbstractPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02QueryMatchObservation;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Subject;
import com.lanbelor.hl7v3.ws.common.ST;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an HL7 v2.5 PDQ response (RSP^K22^RSP_K21) to a PDQ v3 / XCPD response (PRPA_IN201306UV02).
 * When the v2 query was made by {@link com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryMapper}
 * (same query tag), the v3 request is answered: its id, query and swapped sender / receiver.
 */
public class FindCandidatesQueryResponseMapper extends AbstractMapper {

    /**
     * @param v2Response the RSP_K21
     * @param updatableFields values set by path into the mapped message (see
     *            {@link AbstractMapper#applyUpdatableFields}), may be null
     * @return the PRPAIN201306UV02
     */
    public Object map_v2v3(Message v2Response, List<Pair<String, String>> updatableFields) throws MappingException, HL7Exception {
        // MSA is required. QAK is optional: without it, the tag and the query status stay null,
        // because get accepts a null segment.
        List<Segment> msas = findSegments(v2Response, "MSA");
        List<Segment> qaks = findSegments(v2Response, "QAK");
        if (msas.isEmpty()) {
            throw new MappingException("HL7 v2 response without MSA");
        }
        Segment msa = msas.get(0);
        Segment qak = qaks.isEmpty() ? null : qaks.get(0);
        String tag = get(qak, 1, 0, 1, 1);
        Object remembered = rememberedRequest(tag);
        // A remembered object of another type, or none at all, falls back to the v2 headers.
        PRPAIN201305UV02 request = (remembered instanceof PRPAIN201305UV02) ? (PRPAIN201305UV02) remembered : null;

        FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();
        Segment msh = findSegments(v2Response, "MSH").get(0);
        if (request != null) {
            // The request's receiver becomes the sender and its sender the receiver, so the
            // response goes back to whoever asked.
            creator.setSender(FindCandidatesExtractor.extractReceiverID(request), FindCandidatesExtractor.extractReceiverOrganizationID(request));
            creator.addReceiver(FindCandidatesExtractor.extractSenderID(request), FindCandidatesExtractor.extractSenderOrganizationID(request));
        } else {
            // Without a request, MSH-3 (sending application) is the sender and MSH-5 the receiver,
            // with the namespace as root when there is no universal id; no organization ids are
            // set.
            creator.setSender(toII(null, get(msh, 3, 0, 1, 1), get(msh, 3, 0, 2, 1)), null);
            creator.addReceiver(toII(null, get(msh, 5, 0, 1, 1), get(msh, 5, 0, 2, 1)), null);
        }

        // Without a request, the target is the MSA-2 control id as extension, with a null root.
        II target = request != null ? request.getId() : toII(get(msa, 2, 0, 1, 1), null, null);
        String ackCode = get(msa, 1, 0, 1, 1);
        // AE and CE map to AE, and AR and CR map to AR; AA, CA, any other code or a missing MSA-1
        // stays AA.
        AcknowledgementType type = AcknowledgementType.AA;
        if ("AE".equals(ackCode) || "CE".equals(ackCode)) {
            type = AcknowledgementType.AE;
        } else if ("AR".equals(ackCode) || "CR".equals(ackCode)) {
            type = AcknowledgementType.AR;
        }
        List<Segment> errs = findSegments(v2Response, "ERR");
        // The informational acknowledgement is added first. For an error or reject, all
        // acknowledgements are cleared again, so only the detailed ones added below remain.
        creator.addINFOAcknowledgement(target);
        if (type != AcknowledgementType.AA) {
            creator.getMessage().getAcknowledgement().clear();
        }
        for (Segment err : errs) {
            // The ERR-8 user message is preferred, with ERR-3.2, the error code text, as the
            // fallback.
            String text = get(err, 8, 0, 1, 1);
            if (text == null) {
                text = get(err, 3, 0, 2, 1);
            }
            String sev = get(err, 4, 0, 1, 1);
            AcknowledgementDetailType dt = "W".equals(sev) ? AcknowledgementDetailType.W : ("I".equals(sev) ? AcknowledgementDetailType.I
                    : AcknowledgementDetailType.E);
            creator.addAcknowledgement(target, type, text, dt, get(err, 3, 0, 1, 1), get(err, 2, 0, 1, 1));
        }
        // An error or reject without ERR segments still gets one acknowledgement, with MSA-3 as
        // its text.
        if (type != AcknowledgementType.AA && errs.isEmpty()) {
            creator.addAcknowledgement(target, type, get(msa, 3, 0, 1, 1), AcknowledgementDetailType.E, null, null);
        }

        List<PRPAMT201310UV02Patient> patients = new ArrayList<PRPAMT201310UV02Patient>();
        if (v2Response instanceof RSP_K21) {
            RSP_K21 rsp = (RSP_K21) v2Response;
            for (int i = 0; i < rsp.getQUERY_RESPONSEReps(); i++) {
                Segment pid = rsp.getQUERY_RESPONSE(i).getPID();
                // Repetitions whose PID has neither a CX.1 in PID-3 nor a family name are skipped;
                // QRI-1 supplies the match weight.
                if (get(pid, 3, 0, 1, 1) != null || get(pid, 5, 0, 1, 1) != null) {
                    patients.add(patient(pid, get(rsp.getQUERY_RESPONSE(i).getQRI(), 1, 0, 1, 1)));
                }
            }
        } else {
            // For other message classes, every PID anywhere in the message becomes a patient,
            // without a match weight.
            for (Segment pid : findSegments(v2Response, "PID")) {
                patients.add(patient(pid, null));
            }
        }
        for (PRPAMT201310UV02Patient p : patients) {
            creator.addPatient(p);
        }

        String status = get(qak, 2, 0, 1, 1);
        // QAK-2 OK or NF is kept, and any other value gives AE. A missing status gives NF when
        // there are no patients and OK otherwise; for example, no QAK and two patients give OK.
        String responseCode = "OK".equals(status) ? "OK" : ("NF".equals(status) ? "NF" : (status == null ? (patients.isEmpty() ? "NF" : "OK") : "AE"));
        // Without a request, the query id is the QAK-1 tag as extension, with a null root.
        II queryId = request != null ? FindCandidatesExtractor.extractQueryId(request) : toII(tag, null, null);
        creator.setQueryAck(CodeCreator.createCode(responseCode, CS.class), queryId, patients.size(), patients.size(), 0);
        if (request != null) {
            creator.setqueryByParameter(FindCandidatesExtractor.extractQueryByParameter(request));
        } else {
            creator.setqueryByParameter(query(v2Response, queryId));
        }
        return applyUpdatableFields(creator.getMessage(true), updatableFields);
    }

    private static PRPAMT201310UV02Patient patient(Segment pid, String confidence) throws HL7Exception {
        FindCandidatesResponsePatientCreator pc = new FindCandidatesResponsePatientCreator();
        fillPatient(pc, pid);
        if (confidence != null) {
            try {
                double d = Double.parseDouble(confidence);
                INT value = new INT();
                // Values up to 1 are read as fractions and scaled to percent, and larger ones are
                // taken as percent already. So 0.87 and 87 both give 87, and 1 gives 100.
                value.setValue(BigInteger.valueOf(Math.round(d <= 1 ? d * 100 : d)));
                PRPAMT201310UV02QueryMatchObservation obs = new PRPAMT201310UV02QueryMatchObservation();
                obs.setClassCode("COND");
                obs.setMoodCode("EVN");
                obs.setCode(CodeCreator.createCode("IHE_PDQ", CD.class));
                obs.setValue(value);
                PRPAMT201310UV02Subject subject = new PRPAMT201310UV02Subject();
                subject.setTypeCode("SBJ");
                subject.setQueryMatchObservation(ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201310UV02SubjectQueryMatchObservation(obs));
                pc.getPatient().getSubjectOf1().add(subject);
            } catch (NumberFormatException e) {
                // no match value
            }
        }
        return pc.getPatient();
    }

    /**
     * @return the query of the QPD: ids, name, birth time and gender of QPD-3
     */
    private static PRPAMT201306UV02QueryByParameter query(Message v2Response, II queryId) throws HL7Exception {
        PRPAMT201306UV02QueryByParameter q = new PRPAMT201306UV02QueryByParameter();
        q.setQueryId(queryId);
        q.setStatusCode(CodeCreator.createCode("new", CS.class));
        PRPAMT201306UV02ParameterList pl = new PRPAMT201306UV02ParameterList();
        q.setParameterList(pl);
        // Without a QPD, the query holds only its id, status new and an empty parameter list.
        List<Segment> qpds = findSegments(v2Response, "QPD");
        if (qpds.isEmpty()) {
            return q;
        }
        Segment qpd = qpds.get(0);
        String idExt = null, idNs = null, idRoot = null, family = null, given = null;
        // QPD-3 repetitions are name/value pairs, and a pair missing either part is ignored. Id
        // and name fields keep the last value seen, while every birth time or gender pair adds its
        // own parameter.
        for (int i = 0; i < qpd.getField(3).length; i++) {
            String name = get(qpd, 3, i, 1, 1);
            String value = get(qpd, 3, i, 2, 1);
            if (name == null || value == null) {
                continue;
            }
            if (name.equals("@PID.3.1")) {
                idExt = value;
            } else if (name.equals("@PID.3.4.1")) {
                idNs = value;
            } else if (name.equals("@PID.3.4.2")) {
                idRoot = value;
            } else if (name.equals("@PID.5.1.1") || name.equals("@PID.5.1")) {
                family = value;
            } else if (name.equals("@PID.5.2")) {
                given = value;
            } else if (name.equals("@PID.7.1") || name.equals("@PID.7")) {
                PRPAMT201306UV02LivingSubjectBirthTime p = new PRPAMT201306UV02LivingSubjectBirthTime();
                IVLTS t = new IVLTS();
                t.setValue(value);
                p.getValue().add(t);
                p.setSemanticsText(st("LivingSubject.birthTime"));
                pl.getLivingSubjectBirthTime().add(p);
            } else if (name.equals("@PID.8")) {
                PRPAMT201306UV02LivingSubjectAdministrativeGender p = new PRPAMT201306UV02LivingSubjectAdministrativeGender();
                p.getValue().add(CodeCreator.createCode(value, AbstractPatientCreator.GENDER_CODE_SYSTEM, null, CE.class));
                p.setSemanticsText(st("LivingSubject.administrativeGender"));
                pl.getLivingSubjectAdministrativeGender().add(p);
            }
        }
        // An id parameter is made only when @PID.3.1 was present; a namespace or universal id
        // alone is not enough.
        if (idExt != null) {
            PRPAMT201306UV02LivingSubjectId p = new PRPAMT201306UV02LivingSubjectId();
            p.getValue().add(toII(idExt, idNs, idRoot));
            p.setSemanticsText(st("LivingSubject.id"));
            pl.getLivingSubjectId().add(p);
        }
        // The name parameter is added only when createName returns a name for the collected family
        // and given parts.
        PN name = AbstractPatientCreator.createName(family, given, null, null);
        if (name != null) {
            PRPAMT201306UV02LivingSubjectName p = new PRPAMT201306UV02LivingSubjectName();
            p.getValue().add(name);
            p.setSemanticsText(st("LivingSubject.name"));
            pl.getLivingSubjectName().add(p);
        }
        return q;
    }

    private static ST st(String v) {
        ST st = new ST();
        st.setValue(v);
        return st;
    }
}
