/*
 * Shared helpers for the HL7 v2 / v3 mappers. Subclasses find v2 segments with findSegments and
 * read or write single components with get and set. They turn v2 identifiers and names into v3
 * data types with toII and toPN, and fill a v3 patient creator from a PID with fillPatient.
 * rememberRequest and rememberedRequest keep a bounded, synchronized cache that links a v3 request
 * to the tag of its v2 query, so the later v2 response can be mapped back as its answer.
 * applyUpdatableFields runs last on a built message: it marshals the message to DOM, applies path
 * assignments and unmarshals the result.
 */
package com.lanbelor.hl7v3.mapping;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.AbstractPatientCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.BL;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.common.TS;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the HL7 v2 / v3 mappers: the default configuration, HL7 v2 segment access, the patient
 * (PID) mapping from v2 to v3 and the setting of values by path in a mapped v3 message.
 */
public abstract class AbstractMapper {

    /**
     * Namespace given to the elements that setByPath creates.
     */
    protected static final String NS = "urn:hl7-org:v3";

    /**
     * One shared mutable instance: changes made through its setters are seen by every caller of
     * getDefaultMapperConfiguration.
     */
    private static final MapperConfiguration DEFAULT = new MapperConfiguration();

    /** the last mapped v3 requests by the tag of their v2 query, to answer them */
    private static final Map<String, Object> REQUESTS = new LinkedHashMap<String, Object>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > 1000;
        }
    };

    public static MapperConfiguration getDefaultMapperConfiguration() {
        return DEFAULT;
    }

    /**
     * Remembers the v3 request mapped to a v2 query with this tag.
     */
    protected static void rememberRequest(String queryTag, Object request) {
        if (queryTag != null) {
            // Guarded because the map is shared static state and a LinkedHashMap is not
            // thread-safe.
            synchronized (REQUESTS) {
                REQUESTS.put(queryTag, request);
            }
        }
    }

    /**
     * @return the v3 request mapped to the v2 query with this tag, null if unknown
     */
    protected static Object rememberedRequest(String queryTag) {
        if (queryTag == null) {
            return null;
        }
        // The read is synchronized too, because in access order a get moves the entry to the end
        // and so changes the map's structure.
        synchronized (REQUESTS) {
            return REQUESTS.get(queryTag);
        }
    }

    // ____ HL7 v2 access ____

    /**
     * @return all segments of this name in the message or group, in order (also in groups)
     */
    public static List<Segment> findSegments(Group group, String name) throws HL7Exception {
        // Recurses depth-first: names are visited in the group's order and each repetition in
        // turn. A nested group's segments are inserted where that group stands, so the result
        // follows message order. A name that never occurs gives an empty list.
        List<Segment> ret = new ArrayList<Segment>();
        for (String n : group.getNames()) {
            for (Structure s : group.getAll(n)) {
                if (s instanceof Segment && name.equals(s.getName())) {
                    ret.add((Segment) s);
                } else if (s instanceof Group) {
                    ret.addAll(findSegments((Group) s, name));
                }
            }
        }
        return ret;
    }

    /**
     * @return the value, null for an empty one
     */
    protected static String get(Segment s, int field, int rep, int comp, int sub) throws HL7Exception {
        // A null segment or a repetition beyond those present gives null without calling Terser,
        // which lets callers pass an optional segment such as a missing QAK.
        if (s == null || rep >= s.getField(field).length) {
            return null;
        }
        String v = Terser.get(s, field, rep, comp, sub);
        // Values are trimmed and all-blank ones become null, so callers only test for null.
        return (v == null || v.trim().length() == 0) ? null : v.trim();
    }

    /**
     * Sets the value unless it is null.
     */
    protected static void set(Segment s, int field, int rep, int comp, int sub, String value) throws HL7Exception {
        if (value != null) {
            Terser.set(s, field, rep, comp, sub, value);
        }
    }

    /**
     * @return an II of a CX / EI: the universal id is the root, the namespace the assigning
     *         authority name (and the root when there is no universal id)
     */
    protected static II toII(String id, String namespace, String universalId) {
        // For example, id 123, namespace HOSP and universal id 1.2.3 give extension 123, root
        // 1.2.3 and authority name HOSP. Without a universal id the root is HOSP; with both null
        // the root is null.
        II ii = new II();
        ii.setExtension(id);
        ii.setRoot(universalId != null ? universalId : namespace);
        ii.setAssigningAuthorityName(namespace);
        return ii;
    }

    // ____ PID to v3 patient ____

    /**
     * Fills a patient from a PID segment: identifiers (PID-3), names (PID-5), mother's maiden name
     * (PID-6), birth time (PID-7), gender (PID-8), addresses (PID-11), telecom (PID-13, PID-14),
     * marital status (PID-16), deceased (PID-29, PID-30).
     */
    protected static void fillPatient(PatientCreator<?> creator, Segment pid) throws HL7Exception {
        // Every PID-3 repetition with a CX.1 becomes a patient id, with the assigning authority
        // taken from CX.4.1 (namespace) and CX.4.2 (universal id).
        for (int i = 0; i < pid.getField(3).length; i++) {
            String id = get(pid, 3, i, 1, 1);
            if (id != null) {
                creator.addPatientId(toII(id, get(pid, 3, i, 4, 1), get(pid, 3, i, 4, 2)));
            }
        }
        for (int i = 0; i < pid.getField(5).length; i++) {
            PN name = toPN(pid, 5, i);
            if (name != null) {
                creator.addPersonName(name);
            }
        }
        String mother = get(pid, 6, 0, 1, 1);
        // The mother's maiden name needs addPersonRelationshipName, which only
        // AbstractPatientCreator offers, so other creators skip it.
        if (mother != null && creator instanceof AbstractPatientCreator) {
            ((AbstractPatientCreator<?, ?, ?>) creator).addPersonRelationshipName("MTH", mother, get(pid, 6, 0, 2, 1), null, null);
        }
        String birth = get(pid, 7, 0, 1, 1);
        if (birth != null) {
            creator.setPersonBirthTime(birth);
        }
        String sex = get(pid, 8, 0, 1, 1);
        if (sex != null) {
            creator.setPersonAdministrativeGender(sex);
        }
        for (int i = 0; i < pid.getField(11).length; i++) {
            // Components 1, 3, 4, 5 and 6 of each XAD go to createAddress; a null result skips the
            // whole repetition, including its type.
            AD ad = AbstractPatientCreator.createAddress(get(pid, 11, i, 1, 1), get(pid, 11, i, 3, 1), get(pid, 11, i, 4, 1), get(pid, 11, i, 5, 1),
                    get(pid, 11, i, 6, 1));
            if (ad != null) {
                String type = get(pid, 11, i, 7, 1);
                if (type != null) {
                    ad.getUse().add(type);
                }
                creator.addPersonAddress(ad);
            }
        }
        String marital = get(pid, 16, 0, 1, 1);
        if (marital != null) {
            creator.setPersonMaritalStatus(marital);
        }
        // Telecom and deceased data are written straight onto the patient's person object; when
        // the patient or its person is missing, they are skipped.
        Person<? extends OtherIDs> person = person(creator.getPatient());
        if (person != null) {
            addTelecoms(person, pid, 13, "HP");
            addTelecoms(person, pid, 14, "WP");
            String deceasedTime = get(pid, 29, 0, 1, 1);
            if (deceasedTime != null) {
                TS ts = new TS();
                ts.setValue(deceasedTime);
                person.setDeceasedTime(ts);
            }
            String deceased = get(pid, 30, 0, 1, 1);
            if (deceased != null) {
                BL bl = new BL();
                // Only Y, in either case, means deceased; any other non-empty value sets the
                // indicator to false.
                bl.setValue("Y".equalsIgnoreCase(deceased));
                person.setDeceasedInd(bl);
            }
        }
    }

    private static Person<? extends OtherIDs> person(Patient patient) {
        return (patient == null || patient.getPatientPerson() == null) ? null : patient.getPatientPerson().getValue();
    }

    /**
     * Called with PID-13 tagged HP and PID-14 tagged WP.
     */
    private static void addTelecoms(Person<? extends OtherIDs> person, Segment pid, int field, String use) throws HL7Exception {
        for (int i = 0; i < pid.getField(field).length; i++) {
            String number = get(pid, field, i, 1, 1);
            String email = get(pid, field, i, 4, 1);
            TEL tel = new TEL();
            // An email address (XTN.4) wins over the number (XTN.1) and gets no use code; a
            // repetition with neither is skipped. For example, number 5550100 in PID-14 gives
            // tel:5550100 with use WP.
            if (email != null) {
                tel.setValue("mailto:" + email);
            } else if (number != null) {
                tel.setValue("tel:" + number);
                tel.getUse().add(use);
            } else {
                continue;
            }
            person.getTelecom().add(tel);
        }
    }

    /**
     * @return the XPN as PN: family, given (XPN.2), further given names (XPN.3), suffix, prefix,
     *         name type L as use L; null for an empty name
     */
    protected static PN toPN(Segment s, int field, int rep) throws HL7Exception {
        String family = get(s, field, rep, 1, 1);
        String given = get(s, field, rep, 2, 1);
        String middle = get(s, field, rep, 3, 1);
        String suffix = get(s, field, rep, 4, 1);
        String prefix = get(s, field, rep, 5, 1);
        PN pn = AbstractPatientCreator.createName(family, given, prefix, suffix);
        if (pn == null) {
            return null;
        }
        if (middle != null) {
            EnGiven g = new EnGiven();
            g.setValue(middle);
            // after the first given name
            int pos = 0;
            // The insertion point is after the last given or prefix part found, or 0 when there is
            // none, so the middle name lands before any later parts. For example, content of
            // prefix, given and family gives position 2.
            for (int i = 0; i < pn.getContent().size(); i++) {
                Object o = pn.getContent().get(i);
                if (o instanceof javax.xml.bind.JAXBElement && (((javax.xml.bind.JAXBElement<?>) o).getValue() instanceof EnGiven
                        || ((javax.xml.bind.JAXBElement<?>) o).getValue() instanceof EnPrefix)) {
                    pos = i + 1;
                }
            }
            pn.getContent().add(pos, ObjectFactories.pdqsupplierObjectFactory.createENGiven(g));
        }
        String type = get(s, field, rep, 7, 1);
        if (type != null) {
            pn.getUse().add(type);
        }
        return pn;
    }

    // ____ values by path ____

    /**
     * Sets values in the v3 message by path and reads it anew. A path is the element names from the
     * root (written *), optionally ending in an attribute: "/*\/id/@root",
     * "/*\/acknowledgement/acknowledgementDetail/text". Missing elements are created (the first of
     * each name is used); a null value removes the attribute (or empties the element).
     *
     * @return the changed message (a new object), the message itself if there is nothing to set
     */
    protected static Object applyUpdatableFields(Object v3Message, List<Pair<String, String>> fields) throws MappingException {
        // With nothing to set, the same object is returned without the marshal and unmarshal round
        // trip.
        if (fields == null || fields.isEmpty()) {
            return v3Message;
        }
        try {
            Document doc = MessageMarshaller.toDocument(v3Message);
            // Paths are applied in list order, so a later pair for the same path overwrites an
            // earlier one.
            for (Pair<String, String> f : fields) {
                setByPath(doc.getDocumentElement(), f.getFirst(), f.getSecond());
            }
            return MessageUnmarshaller.unmarshall(doc.getDocumentElement());
        } catch (MappingException e) {
            // A MappingException from setByPath passes through unchanged; any other failure in
            // marshalling, DOM work or unmarshalling is wrapped, with the message class name in
            // the text.
            throw e;
        } catch (Exception e) {
            throw new MappingException("cannot set values in " + v3Message.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private static void setByPath(Element root, String path, String value) throws MappingException {
        String[] steps = path.split("/");
        // steps[0] is empty (leading /), steps[1] is the root
        if (steps.length < 2 || !(steps[1].equals("*") || steps[1].equals(root.getLocalName()))) {
            throw new MappingException("path does not start at the message root: " + path);
        }
        Element current = root;
        for (int i = 2; i < steps.length; i++) {
            String step = steps[i];
            // An attribute step ends the walk; attributes are set and removed by plain name,
            // without a namespace.
            if (step.startsWith("@")) {
                if (i != steps.length - 1) {
                    throw new MappingException("attribute not at the end of the path: " + path);
                }
                if (value == null) {
                    current.removeAttribute(step.substring(1));
                } else {
                    current.setAttribute(step.substring(1), value);
                }
                return;
            }
            Element next = null;
            // Takes the first child element with the step's local name; later siblings with the
            // same name are never reached.
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && step.equals(n.getLocalName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                // A missing element is created in the v3 namespace and appended after the existing
                // children.
                next = current.getOwnerDocument().createElementNS(NS, step);
                current.appendChild(next);
            }
            current = next;
        }
        // setTextContent replaces all child nodes, so a path that stops at an element with
        // children clears them; a null value leaves the element empty.
        current.setTextContent(value == null ? "" : value);
    }
}
