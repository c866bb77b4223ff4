/*
 * Builds a v3 Duplicates Resolved message from an HL7 v2 merge. Sender and receiver come from
 * MSH-3/MSH-4 and MSH-5/MSH-6, and the surviving patient from the first PID through fillPatient.
 * The replaced ids come from MRG-1 of every MRG. Input without a PID, without an MRG, or without
 * any MRG-1 id is rejected.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.hl7v3.mapping.AbstractMapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;

import java.util.List;

/**
 * Maps an HL7 v2 patient merge / identifier move (ADT^A43, also A40) to an HL7 v3 Duplicates
 * Resolved message (PRPA_IN201304UV02): the PID becomes the surviving patient, the ids of MRG-1 the
 * replaced ones; sender and receiver are the applications and facilities of the MSH (their
 * universal ids, else their names, as roots).
 */
public class DuplicatesResolvedMapper extends AbstractMapper {

    /**
     * @return the PRPAIN201304UV02
     * @throws MappingException if the message has no PID or no MRG with an id
     */
    public Object map_v2v3(Message v2Message) throws MappingException, HL7Exception {
        List<Segment> pids = findSegments(v2Message, "PID");
        List<Segment> mrgs = findSegments(v2Message, "MRG");
        if (pids.isEmpty() || mrgs.isEmpty()) {
            throw new MappingException("HL7 v2 merge without PID or MRG");
        }
        DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();
        Segment msh = findSegments(v2Message, "MSH").get(0);
        creator.setSender(toII(null, get(msh, 3, 0, 1, 1), get(msh, 3, 0, 2, 1)), orgId(msh, 4));
        creator.addReceiver(toII(null, get(msh, 5, 0, 1, 1), get(msh, 5, 0, 2, 1)), orgId(msh, 6));
        // Only the first PID is mapped; any further PID segments are ignored.
        fillPatient(new DuplicatesResolvedPatientCreator(creator.getPatient()), pids.get(0));
        int merged = 0;
        for (Segment mrg : mrgs) {
            // Every MRG-1 repetition with a CX.1 adds one replaced id, with the authority from
            // CX.4.1 and CX.4.2; merged counts them for the check below.
            for (int i = 0; i < mrg.getField(1).length; i++) {
                String id = get(mrg, 1, i, 1, 1);
                if (id != null) {
                    creator.addMegeId(toII(id, get(mrg, 1, i, 4, 1), get(mrg, 1, i, 4, 2)));
                    merged++;
                }
            }
        }
        if (merged == 0) {
            throw new MappingException("HL7 v2 merge without id in MRG-1");
        }
        return creator.getMessage();
    }

    /**
     * Turns a facility HD into an II. It is null when namespace and universal id are both empty;
     * otherwise the root is the universal id, or the namespace without one, so MSH-4 HOSP with no
     * universal id gives root HOSP.
     */
    private static com.lanbelor.hl7v3.ws.common.II orgId(Segment msh, int field) throws HL7Exception {
        String ns = get(msh, field, 0, 1, 1);
        String uid = get(msh, field, 0, 2, 1);
        return (ns == null && uid == null) ? null : toII(null, ns, uid);
    }
}
