/*
 * Handles an inbound HL7 v2 patient update. It reads the MSH and the first PID segment and maps
 * them to a patient DTO. It then fetches any stored patient with that ID, together with
 * demographics, languages and insurance plans. Incoming values are merged into the first match, or
 * the patient is inserted if none is found, and an ACK is returned. processMessage drives the
 * whole flow, while _findDto and _equalsDto pair incoming language and insurance entries with
 * stored ones by the ID attributes the factory supplies. A connection is set up for each message,
 * and the finally block releases it and writes the log whatever the outcome.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v2.stl.STLHL7V2Content;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoIDFactory;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.patient.InsurancePlanDto;
import com.melvitro.dto.patient.InsurancePlanDtoHandle;
import com.melvitro.dto.patient.LanguageDto;
import com.melvitro.dto.patient.LanguageDtoHandle;
import com.melvitro.dto.patient.PatientDmgDto;
import com.melvitro.dto.patient.PatientDmgDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance serves every message it receives, so its two fields are shared across calls and
 * only read inside processMessage.
 */
public class PatientUpdate
extends DefaultApplication implements Application {
    //INIT
    private DtoIDFactory idFactory = new DtoIDFactory(1);
    /**
     * Used only as the last argument of each ArchiveLogMessage, tagging log entries with the
     * server that handled the message.
     */
    private String serverName;
    //CONSTRUCTION
    public PatientUpdate(String server_name) {
        serverName = server_name;
    }
    //METHODE
    public Message processMessage(Message in) throws ApplicationException {
        // Declared before the try so the finally block can release it even when parsing fails
        // before conn.create(2) is reached.
        DtoConnect conn = new DtoConnect();
        Terser terser = new Terser(in);
        // These defaults survive if the terser throws, so the log text built below always carries
        // a sender and receiver value.
        String sender = "NOT_FOUND";
        String receiver = "NOT_FOUND";
        try {
            // MSH-3-1 and MSH-5-1 are the first components of the sending and receiving
            // application fields.
            sender = terser.get("/MSH-3-1");
            receiver = terser.get("/MSH-5-1");
        } catch (HL7Exception e1) {
            System.out.println("#AY# PatientMerge.processMessage: sender and/or receiver = null");
        }
        ArchiveLogMessage log = new ArchiveLogMessage(
                new Action("PatientUpdate"),
                "process HL7 Message patientUpdate :" + in.getName() + ", sender = " + sender + ", receiver = " + receiver,
                "Backend",
                "ArchiveHL7",
                serverName);
        try {
            log.addInfo("try to encode message ...");
            // The request is recorded before any segment is read, so a message that fails to parse
            // still has its content in the log.
            log.stl().addRequestContent(new STLHL7V2Content(
                    in,
                    "Request",
                    STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));
            Segment msh = (Segment) in.get("MSH");
            SegmentFinder finder = new SegmentFinder(in);
            // Only the first PID occurrence (index 0) is mapped; any further PID segments are
            // ignored.
            Segment pid = finder.findSegment("PID", 0);
            conn.create(2);
            log.addInfo("HL72DTO.mapPID2Patient ..... ");
            PatientDto new_dto = HL72DTO.mapPID2Patient(msh,
                    pid);
            // The patient ID is attached to the log only when STL logging is enabled.
            if (ArchiveLogMessage.useSTL()) {
                log.setPatID(new_dto.getPatID());
            }
            //FETCH ALL LEVELS where data should be find
            Vector levels = new Vector();
            PatientDtoHandle pat = new PatientDtoHandle();
            PatientDmgDtoHandle patDmg = new PatientDmgDtoHandle();
            LanguageDtoHandle lang = new LanguageDtoHandle();
            InsurancePlanDtoHandle ins = new InsurancePlanDtoHandle();
            // The same vector, in the order patient, demographics, language, insurance, is passed
            // to both insertOrUpdate and insert, so both paths write the same levels.
            levels.addElement(pat);
            levels.addElement(patDmg);
            levels.addElement(lang);
            levels.addElement(ins);
            Filter result = new Filter();
            result.setOutPutListener(log);
            FilterElement el = result.createFetchResultAndRelation(pat); //SELECT * FROM pat
            el.createANDFilterGroup(new FilterValue(
                    6, "=", new_dto.getPatID()));
            //WHERE pat.PatID = <PatID of the message>
            FilterElement elDmg = result.createFetchResultAndRelationJoin(el, patDmg);
            //JOIN patdmg
            result.createFetchResultAndRelationJoin(elDmg, lang);
            ins.setOutPutListener(log);
            result.createFetchResultAndRelationJoin(elDmg, ins);
            ArrayList patients = new DtoSqlFetcher(conn, result).all();
            // The query may return several rows for one ID; only the first is updated and the rest
            // are left untouched.
            if (patients.size() > 0) {
                //UPDATE DTOs
                log.addInfo("patient found cnt :" + patients.size() + " use first one .....");
                PatientDto old_dto = (PatientDto) patients.get(0);
                //MERGE DTO DATA FIELDS .....
                old_dto.mergeValues(new_dto,
                        true);
                log.addInfo("pdated basic info for patient " + old_dto.getPatID());
                if (new_dto.getPatientDmgDto() != null) {
                    //EXIST DEMOGRAPHICS
                    PatientDmgDto old_dem = old_dto.getPatientDmgDto();
                    PatientDmgDto new_dem = new_dto.getPatientDmgDto();
                    // If stored demographics exist, they are merged field by field and their child
                    // lists are reconciled; otherwise the incoming demographics object is attached
                    // whole, lists included.
                    if (old_dem != null) {
                        if (new_dem != null) {
                            //UPDATE PATIENTDMGDTO .....
                            old_dem.mergeValues(new_dem,
                                    true);
                            log.addInfo("updated demogrpahics for patient " + old_dto.getPatID());
                            //LANGUAGES UPDATEN OR INSERTEN ....
                            Iterator new_languages = new_dem.getLanguage().iterator();
                            // Each incoming language is matched against the stored ones on the
                            // language ID attributes. No match appends it and a match merges into
                            // the stored entry. Stored languages missing from the message are
                            // kept, never removed.
                            while (new_languages.hasNext()) {
                                LanguageDto new_language = (LanguageDto) new_languages.next();
                                //GET THE ID ATTRIBUTES FOR LANGUAGEDTO
                                LanguageDto old_language = (LanguageDto)
                                        _findDto(new_language,
                                                old_dem.getLanguage(),
                                                idFactory.getIDsForLanguageDto());
                                if (old_language == null) {
                                    old_dem.addLanguage(new_language);
                                    log.addInfo("added language: " + new_language.getCodeValue() + " to patient " + old_dto.getPatID());
                                } else {
                                    //VORHANDENES DTO UPDATEN
                                    old_language.mergeValues(new_language,
                                            true);
                                }
                            }
                            //INSURANCES UPDATE ODER INSERT ..... => anhand der ID-Attribute vergleichen
                            Iterator new_insurances = new_dem.getInsurancePlans().iterator();
                            // Same add-or-merge rule as for languages, matched on the insurance
                            // plan ID attributes; stored plans absent from the message stay as
                            // they are.
                            while (new_insurances.hasNext()) {
                                InsurancePlanDto new_insurance = (InsurancePlanDto) new_insurances.next();
                                //GET THE ID ATTRIBUTES FOR InsurancePlanDto
                                InsurancePlanDto old_insurance = (InsurancePlanDto)
                                        _findDto(new_insurance,
                                                old_dem.getInsurancePlans(),
                                                idFactory.getIDsForInsurancePlanDto());
                                if (old_insurance == null) {
                                    old_dem.addInsurancePlan(new_insurance);
                                    log.addInfo("added insurance: " + new_insurance.getCodeValue() + " to patient " + old_dto.getPatID());
                                } else {
                                    //VORHANDENES DTO UPDATEN
                                    old_insurance.mergeValues(new_insurance,
                                            true);
                                }
                            }
                        }
                    } else {
                        if (new_dem != null) {
                            //NUR DEMOGRAPHICS EINFÜGEN DA KEINE VORHANDEN ........
                            old_dto.setPatientDmgDto(new_dem);
                        }
                        log.addInfo("created demogrpahics for patient " + old_dto.getPatID());
                    }
                }
                // The merged stored object graph is written back across all four levels in one
                // call.
                conn.insertOrUpdate(old_dto,
                        levels);
                log.addInfo("Patient " + old_dto.getPatID() + " updated.");
            } else {
                //NEW PATIENT
                log.addWarn("Patient not found :" + new_dto.getPatID() + " try to insert ...");
                // An unknown patient is inserted exactly as mapped from the message, including any
                // demographics the mapping produced.
                conn.insert(new_dto,
                        levels);
            }
            //erzeuge ACK Content
            Message msg = new ACKCreator().makeACK(
                    in,
                    log);
            // The ACK is only reached after the database write returns, so any earlier exception
            // skips both the ACK and this response content.
            log.stl().addResponseContent(new STLHL7V2Content(
                    msg,
                    "Response",
                    STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
            return msg;
        } catch (Exception e) {
            log.addError("PatientUpdate: Failed to update",
                    e);
            // Wrapping lets callers receive the ApplicationException that processMessage declares.
            // Copying the stack trace makes the report point at the original failure site rather
            // than at this line.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            // Errors while releasing the connection are swallowed so that log.log() below still
            // runs.
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e2) {
            }
            // The log is written exactly once per message, on success and on failure.
            log.log();
        }
    }

    /**
     * Linear scan that returns the first list entry _equalsDto accepts, or null when none does or
     * the list is empty. With several equal stored entries, only the earliest is ever merged.
     */
    public DtoBase _findDto(DtoBase origDto,
            ArrayList dtoList,
            int[] ids) {
        Iterator it = dtoList.iterator();
        while (it.hasNext()) {
            DtoBase dto = (DtoBase) it.next();
            if (_equalsDto(origDto,
                    dto,
                    ids)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Compares the two DTOs only on the value indexes in ids. Both values null counts as
     * agreement, while exactly one null or unequal values returns false at once. For example, with
     * ids {2, 5} and incoming values ("de", null), a stored ("de", null) matches but a stored
     * ("de", "x") does not.
     */
    public boolean _equalsDto(DtoBase origdto,
            DtoBase dto,
            int[] ids) {
        // Starts false so that an empty ids array yields false. In that case nothing ever matches,
        // and every incoming entry would be added as new.
        boolean equals = false;
        for (int i = 0; i < ids.length; i++) {
            Object orig = origdto.getValue(ids[i]);
            Object val = dto.getValue(ids[i]);
            if (orig == null && val == null) {
                equals = true;
            } else {
                if (orig == null || val == null) {
                    return false;
                } else {
                    if (!orig.equals(val)) {
                        return false;
                    } else {
                        equals = true;
                    }
                }
            }
        }
        return equals;
    }
}
