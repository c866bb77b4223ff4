/*
 * Merges a secondary patient, named in the MRG segment, into a dominant patient taken from the PID
 * segment. processMessage looks up each patient through retrievePatient and inserts the dominant
 * one if it is missing. When the secondary is found, its related counts, studies and service
 * episodes move to the dominant, the secondary is linked to the dominant's key, and both are
 * written in one call. One HandleHolder supplies the same DTO handles to every fetch and write.
 * The request, the acknowledgement and each step go to one log entry, which is written in the
 * finally block.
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
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class PatientMerge extends DefaultApplication implements Application
{
    /**
     * Device name used as the log entry's source.
     */
    String serverName = null;
    public PatientMerge(String server_name)
    {
        super();
        serverName = server_name;
    }
    
    public Message processMessage(Message in)
    throws ApplicationException
    {
        Terser terser = new Terser(in);
        String sender = "NOT_FOUND";
        String receiver = "NOT_FOUND";
        try {
            sender = terser.get("/MSH-3-1");
            receiver = terser.get("/MSH-5-1");
        } catch (HL7Exception e1) {
            System.out.println("#QZ# PatientMerge.processMessage: sender and/or receiver = null");
        }
        
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("PatientMerge"),
                                                "process HL7 Message patientMerge :"+in.getName() +
                                                ", sender = " + sender +
                                                ", receiver = " + receiver,
                                                "Backend","ArchiveHL7", serverName);
        // Records the logger's level and device name on the entry.
        log.addInfo(log.getLogger().getLevel() + " / " + log.getLogger().getDeviceName());
        Message m  = null;
        DtoConnect conn = null;
        
        try
        {
            log.stl().addRequestContent(new STLHL7V2Content(in,"Request",STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));
            Segment msh = (Segment)in.get("MSH");
            SegmentFinder finder = new SegmentFinder(in);
            // Only the first PID and the first MRG segment are read; the MRG segment supplies the
            // secondary identity.
            Segment pid = finder.findSegment("PID",0);
            Segment mrg = finder.findSegment("MRG",0);
            
            // This connection is used for the writes; retrievePatient opens and releases its own
            // connection for each lookup.
            conn = new DtoConnect();
            conn.create();
            
            PatientDto dominant = HL72DTO.mapPID2Patient(msh,pid);
            PatientDto secondary = HL72DTO.mapMRG2Patient(msh,mrg);
            
            log.setPatID(secondary.getPatID());
            log.setPatID(dominant.getPatID());
            log.addInfo("dominant >"+dominant.getPatID()+", secondary >"+secondary.getPatID());
            // The DTO dumps are built only when FINE is enabled.
            if (log.shouldLog(Level.FINE)){
                log.addFine("dominant From Hl7 >"+dominant.toStringDto(true,false));        
                log.addFine("secondary From Hl7 >"+secondary.toStringDto(true,false));
            }
        
            // Shared by both lookups and both writes, so the joined levels match between reading
            // and saving.
            HandleHolder handleHolder = new HandleHolder(log);
        
            // try to retrieve dom. Pat.
            PatientDto updated_dominant = this.retrievePatient(dominant.getPatID(),log,handleHolder);   
            // A stored dominant replaces the message version and brings its key and studies; a
            // missing one is inserted from the message and keeps the message data.
            if(updated_dominant != null) {
                log.addInfo("dominant found "+updated_dominant.getPatID()+" do nothing with dominant...");
                dominant = updated_dominant;
            }
            else {
                log.addWarn("dominant patient " + dominant.getPatID() +" not found !!!" + 
                            "... try to insert dominant ... ");
                conn.insertOrUpdate(dominant,handleHolder.levels);
            }        
            
            // try to retrieve secondary
            PatientDto updated_secondary = this.retrievePatient(secondary.getPatID(),log,handleHolder);
            if(updated_secondary != null) {
                // move secondary to dominant...
                log.addInfo("secondary found "+updated_secondary.getPatID());
                secondary = updated_secondary;
                // Counts are summed, with non-Integer or null values read as 0; for example, a
                // dominant with 3 studies and a secondary with 2 give the dominant 5, and the
                // secondary then drops to 0.
                dominant.setNumberOfRelatedStudies(this.getNumberOfRelated(
                                                        dominant.getNumberOfRelatedStudies()) +
                                                   this.getNumberOfRelated(
                                                        secondary.getNumberOfRelatedStudies()));
                dominant.setNumberOfPatientRelatedSeries(this.getNumberOfRelated(
                                                        dominant.getNumberOfPatientRelatedSeries()) +
                                                   this.getNumberOfRelated(
                                                        secondary.getNumberOfPatientRelatedSeries()));

                dominant.setNumberOfPatientRelatedInstances(this.getNumberOfRelated(
                                                        dominant.getNumberOfPatientRelatedInstances()) +
                                                   this.getNumberOfRelated(
                                                        secondary.getNumberOfPatientRelatedInstances()));
                
                secondary.setNumberOfRelatedStudies(0);
                secondary.setNumberOfPatientRelatedSeries(0);
                secondary.setNumberOfPatientRelatedInstances(0);
                // The secondary stays in the database and points at the dominant's key, while the
                // dominant gets no related key.
                secondary.setRelatedPatientPK(dominant.getPk());
                dominant.setRelatedPatientPK(null);

                // Each study gets the dominant's key before it is added to the dominant; the
                // secondary's list is then emptied so the two patients do not both hold the same
                // study.
                if ((secondary.getStudies() != null) &&
                      (secondary.getStudies().size() > 0)) {
                    ArrayList list = secondary.getStudies();
                    log.addInfo("move studies from secondary "+
                                secondary.getPatID()+" to dominant "+dominant.getPatID() +
                                " ...stySize :" + list.size());
                    Iterator i = list.iterator();
                    while (i.hasNext()) {
                        StudyDto study = (StudyDto)i.next();
                        study.setPatientPk(dominant.getPk());
                        log.addInfo("dominant.addStudie :"+study.getStudyUID()); 
                        dominant.addStudie(study);
                    }
                    log.addInfo("clear Studies of secondary");
                    secondary.getStudies().clear();
                }                
                
                
                if((secondary.getServiceEpisode() != null) &&
                    (secondary.getServiceEpisode().size() > 0)) {
                    log.addInfo("move ServiceEpisod from secondary to dominant ..."); 
                    // Appends to the dominant's existing episode list, which must be non-null
                    // here; the secondary's list is left as it is.
                    dominant.getServiceEpisode().addAll(secondary.getServiceEpisode());
                }
                ArrayList patients = new ArrayList();
                patients.add(dominant);
                patients.add(secondary);
                if (log.shouldLog(Level.FINE)){
                    log.addFine("dominant for DB update >"+dominant.toStringDto(true,false));        
                    log.addFine("secondary for DB update >"+secondary.toStringDto(true,false));
                }
                // Dominant first, then secondary, in one call with the shared levels.
                conn.insertsOrUpdates(patients,handleHolder.levels);
                log.addInfo("Patients "+dominant.getPatID() + " and "+ secondary.getPatID() +" merged.");
                
            }
            else {
                // Without a stored secondary nothing is changed for it, and the message is still
                // acknowledged.
                log.addWarn("Secondary Patient not found " + secondary.getPatID() +
                            " do nothing with Secondary....");                
            }
    
            m = new ACKCreator().makeACK(in,log);
            log.stl().addResponseContent(new STLHL7V2Content(m,"Response",STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
        }
        catch(Exception e) {
            log.addError("Error PatientMerge", e);
            // Any failure, including an ApplicationException already raised by retrievePatient, is
            // wrapped again and keeps the original stack trace.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        finally{
            // conn is still null if the failure happened before it was created; release errors are
            // ignored so the log is always written.
            try{if (conn != null) conn.remove();}catch(Exception e){}
            log.log();
        }
        return m;
    }
    
    /**
     * Fetches the patients whose ID matches, joined with demographics, language, insurance and
     * studies, and returns the first one, or null when none match; any failure is rethrown as an
     * ApplicationException with the cause.
     */
    private PatientDto retrievePatient(String pat_id,ArchiveLogMessage log,HandleHolder handleHolder) 
        throws ApplicationException
    {
        log.addInfo("try to retrievePatient : "+pat_id);
        DtoConnect conn = new DtoConnect();
        try {
            conn.create(1);
            Filter result = new Filter();
            result.setOutPutListener(log);
            FilterElement el = result.createFetchResultAndRelation(handleHolder.pat);
            el.createANDFilterGroup(new FilterValue(6, "=", pat_id));
            FilterElement elDmg = result.createFetchResultAndRelationJoin(el,handleHolder.patDmg);
            result.createFetchResultAndRelationJoin(elDmg,handleHolder.lang);
            result.createFetchResultAndRelationJoin(elDmg,handleHolder.ins);
            // Studies are joined on the patient element, so a found patient carries its studies
            // for the move in processMessage.
            result.createFetchResultAndRelationJoin(el,handleHolder.sty);
            ArrayList patients = new DtoSqlFetcher(conn, result).all();
            if(patients.size() > 0) {
                // With several matches, only the first from the iterator is used.
                log.addInfo("found " + patients.size()+" patients.... take first one !");
                Iterator iter = patients.iterator();
                return (PatientDto)iter.next();
            } else {
               log.addInfo("patient not found : "+pat_id);
            }
        } catch(Exception e) {
            log.addError("Error retrievePatient "+pat_id);
            ApplicationException eb = new ApplicationException("Dominant Patient Unknown",e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        finally{
            // The connection is released on every path, including the early return.
            try{if (conn != null) conn.remove();}catch(Exception e){}
        }
        return null;    
    }
    
    /**
     * Reads a count stored as an Integer; null or any other type is caught and gives 0, so the
     * sums never fail.
     */
    private int getNumberOfRelated(Object o) {
        try {
            return ((Integer)o).intValue();
        } catch (Throwable e) {}
        return 0;
    }
    
    /**
     * Holds one handle per data level; levels lists them in the order patient, demographics,
     * language, insurance, study, and the filters receive these same objects.
     */
    class HandleHolder {
        Vector levels = new Vector();
        PatientDtoHandle pat = new PatientDtoHandle();
        PatientDmgDtoHandle patDmg = new PatientDmgDtoHandle();
        LanguageDtoHandle lang = new LanguageDtoHandle();
        InsurancePlanDtoHandle ins = new InsurancePlanDtoHandle();
        StudyDtoHandle sty = new StudyDtoHandle();

        public HandleHolder(ArchiveLogMessage log) {
            levels.addElement(pat);
            levels.addElement(patDmg);
            levels.addElement(lang);
            levels.addElement(ins);
            levels.addElement(sty);
        }        
    }
}
