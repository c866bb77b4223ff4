/*
 * Handles HL7 order and admission messages by adding the patient from the PID segment to the
 * database only when no patient with that ID exists yet. processMessage maps the PID segment into
 * a patient DTO and queries for a stored patient with demographics, language and insurance joined.
 * It inserts the patient when none is found and answers with an acknowledgement. The request, the
 * response and the outcome are recorded on one log entry, which is written in the finally block.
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
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.patient.InsurancePlanDtoHandle;
import com.melvitro.dto.patient.LanguageDtoHandle;
import com.melvitro.dto.patient.PatientDmgDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.Vector;

public class Order extends DefaultApplication implements Application
{
    
    /**
     * Device name passed to the log entry as its source.
     */
    private String server_name = null;
    public Order(String name)
    {
        super();
        server_name = name;
    }
    
    
    /**
     * synchronized serializes calls on one instance, and ArchiveHL7ServerService shares one
     * instance across several message types.
     */
    public synchronized Message processMessage(Message in)
    throws ApplicationException 
    {
        DtoConnect conn = new DtoConnect();
        Terser terser = new Terser(in);
        // The defaults stay when the MSH fields cannot be read, so the log line still builds;
        // MSH-3 and MSH-5 are the sending and receiving application.
        String sender = "NOT_FOUND";
        String receiver = "NOT_FOUND";
        try {
            sender = terser.get("/MSH-3-1");
            receiver = terser.get("/MSH-5-1");
        } catch (HL7Exception e1) {
            System.out.println("#QZ# PatientMerge.processMessage: sender and/or receiver = null");
        }
        
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("OrderReceived"), 
                                                      "process HL7 order essage  :"+in.getName() +
                                                      ", sender = " + sender +
                                                      ", receiver = " + receiver,
                                                      "Backend", "ArchiveHL7", server_name
                                                     ); 
        Message msg = null;
        try
        {
            
            log.stl().addRequestContent(new STLHL7V2Content(in,"Request",
                                                       STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));
            Segment msh = (Segment)in.get("MSH");
            
            SegmentFinder finder = new SegmentFinder(in);
            // Only the first PID segment is used.
            Segment pid = finder.findSegment("PID",0);
            conn.create(2);
            
            PatientDto new_dto = HL72DTO.mapPID2Patient(msh,pid);
            log.setPatID(new_dto.getPatID());
            // The same handle objects go into the fetch filter and into levels, so an insert
            // covers patient, demographics, language and insurance.
            Vector levels = new Vector();
            PatientDtoHandle pat = new PatientDtoHandle();
            PatientDmgDtoHandle patDmg = new PatientDmgDtoHandle();
            LanguageDtoHandle lang = new LanguageDtoHandle();
            InsurancePlanDtoHandle ins = new InsurancePlanDtoHandle();
            levels.addElement(pat);
            levels.addElement(patDmg);
            levels.addElement(lang);
            levels.addElement(ins);
            Filter result = new Filter();
            result.setOutPutListener(log);
            FilterElement el = result.createFetchResultAndRelation(pat);
            // Filters on the patient ID taken from the message.
            el.createANDFilterGroup(new FilterValue(6, "=", new_dto.getPatID()));
            FilterElement elDmg = result.createFetchResultAndRelationJoin(el,patDmg);
            result.createFetchResultAndRelationJoin(elDmg,lang);
            ins.setOutPutListener(log);
            result.createFetchResultAndRelationJoin(elDmg,ins);
            ArrayList patients = new DtoSqlFetcher(conn, result).all();
            // An existing patient is never updated here; its stored ID replaces the message ID on
            // the log only when STL logging is on.
            if(patients.size() > 0) {
                log.addWarn("old Patient found " + new_dto.getPatID()+
                            " do nothing ..." );
                log.addWarn("oldPat :"+((PatientDto)patients.get(0)).toString());
                log.addWarn("new_dto :"+new_dto);            
                if (ArchiveLogMessage.useSTL()) {
                    log.setPatID(((PatientDto)patients.get(0)).getPatID());
                }
                
            } else {
                log.addInfo("Patient not found  :"+new_dto.getPatID() +
                            " try to insert.");
                conn.insertOrUpdate(new_dto,levels);            
            }
            // The acknowledgement is built with the log in both the found and the inserted case.
            msg = new ACKCreator().makeACK(in,log);
            log.stl().addResponseContent(new STLHL7V2Content(msg,"Response",STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
        }
        catch(Exception e) {
            log.addError("Error HL7Order", e);
            // Wraps any failure and keeps the original stack trace, so the server always sees an
            // ApplicationException.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        finally{
            // Errors while releasing the connection are swallowed so the log is always written.
            try{if (conn != null) conn.remove();}catch(Exception e){}
            log.log();
        }
        return msg;
    }
}
