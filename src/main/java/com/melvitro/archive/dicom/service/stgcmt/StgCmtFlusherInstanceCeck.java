/*
 * Makes sure the SOP instances named in a storage commitment request are no longer pending in
 * memory before the commitment is handled. The constructor first collects every instance UID held
 * under patient DTOs in the DTO holders of all association handles listed by DbFlushHolder. If any
 * requested UID matches, it forces a DBFlusher flush. Only when none matches does it look in the
 * FlusherInstances table and, on a hit, block in waitForFlusher. All work runs in the constructor,
 * so the object keeps no state.
 */
package com.melvitro.archive.dicom.service.stgcmt;

import com.melvitro.archive.dicom.service.storescp.holders.AssocHandle;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.dicom.service.storescp.holders.FlusherInstances;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * new StgCmtCmd , the referenced instances should not be still waiting in the flusher
 * 
 */
public class StgCmtFlusherInstanceCeck {

	/**
	 * Runs the whole check in the calling thread, which may block on the flush or wait.
	 * listSopInstUIds holds SOP Instance UID strings that are matched by key lookup, so an empty
	 * list finds nothing and neither flushes nor waits.
	 */
	public StgCmtFlusherInstanceCeck(ArrayList listSopInstUIds, ArchiveLogMessage log){
		log.addFinest("new StgCmtFlusherInstanceCeck....");
		long stop = System.currentTimeMillis();
		
           log.addFinest("checkDtoHolderInstances ...");		
	       boolean found = checkDtoHolderInstances(listSopInstUIds, log);
	       if (found){
	    	  log.addFine("StgCmtFlusherInstanceCeck StgCmt instance found in HolderInstances DBFlusher.flush(log) ..."); 
		      // A match here means the instance is still held in an association cache, so the
		      // flush is forced rather than waited for.
		      DBFlusher.instance().flush(log);
	       }else{
	    	 log.addFinest("checkFlusherInstances ..."); 
	    	   
	         // The flusher table is consulted only when no cached match was found, so the flush
	         // and the wait never both happen in one call.
	         found = checkFlusherInstances(listSopInstUIds, log);
	         if (found){
	    	   log.addFine("StgCmtFlusherInstanceCeck StgCmt instance found in FlusherInstances start waitForFlusher ..."); 
	    	   DBFlusher.instance().waitForFlusher();
	    	  
	    	   log.addFinest("waitForFlusher end ..."); 
	         }
	       }
		// Logs the milliseconds spent since the constructor started.
		log.addFinest("StgCmtFlusherInstanceCeck.newStgCmtCmd in : "+(System.currentTimeMillis()-stop));
		
	}
	/**
	 * checks if one instances is in the instances cache of the association holders contains, if true flush this holders before call StgCmtNAction
	 */
	private boolean checkDtoHolderInstances(ArrayList listSopInstUIds, ArchiveLogMessage log){
	   int size = listSopInstUIds.size();
	   log.addFine("" +
		"######### StgCmtFlusherInstanceCeck.checkDtoHolderInstances.newStgCmtCmd... \n ... check if one cached Instance equal to StgCmtCmd Instances .. Inst.Cnt >"+size);		
       Vector list = DbFlushHolder.getListAssocHandles();
       String key = null;
	   AssocHandle ah=null;
	   DtoHolder usedDtoHolder = null;
	   DtoBase dto = null;
       long stopCheck = System.currentTimeMillis();
       // Keys are instance UIDs and values are always null, because only membership is tested;
       // duplicate UIDs across holders collapse into one key.
       HashMap map = new HashMap();
       for (int i=0; i<list.size(); i++){
    	   ah = (AssocHandle)list.get(i);
    	   usedDtoHolder = ah.getDtoHolder();
    	   Iterator it = usedDtoHolder.keySet().iterator();
    	   while(it.hasNext()){
			key = it.next().toString();	
			
			dto = (DtoBase) usedDtoHolder.get(key);
			// Only PatientDto entries are walked down through studies, series and instances; any
			// other DTO type in a holder adds nothing to the map.
			if (dto instanceof PatientDto) {
				PatientDto pat = (PatientDto)dto;
				ArrayList listSty = pat.getStudies();
				for (int j=0; j<listSty.size(); j++){
					ArrayList listSer = ((StudyDto)listSty.get(j)).getSeries();
					for (int k=0; k<listSer.size(); k++){
						ArrayList listInst = ((SeriesDto)listSer.get(k)).getInstances();
						for (int x=0; x<listInst.size(); x++){
						    map.put(((InstanceDto)listInst.get(x)).getSopInstanceUID(),null);
						}
					}
				}
			     
			}
    	   }
       }

          
       // Returns at the first requested UID found in the map. For example, requested [a, b]
       // against cached {b} returns true at i=1 without looking further.
       for (int i=0; i<size; i++){

         if (map.containsKey(listSopInstUIds.get(i))){
          log.addFinest("StgCmtFlusherInstanceCeck.checkDtoHolderInstances one Instance found in :"+(System.currentTimeMillis()-stopCheck)+"... flush Containers ..");
          return true;	         
         }	
       }
       log.addFinest("StgCmtFlusherInstanceCeck.checkDtoHolderInstances no Instance found in :"+(System.currentTimeMillis()-stopCheck)+"");
	   return false;
	}
	/**
	 * checks if one instance of the actual sending instances is in the DBFlusher waiting list.
	 * if yes return true
	 */
	private boolean checkFlusherInstances(ArrayList listSopInstUIds, ArchiveLogMessage log){
		   int size = listSopInstUIds.size();
		   log.addFine("######### StgCmtFlusherInstanceCeck.checkFlusherInstances.newStgCmtCmd... \n ... check if one cached Instance equal to StgCmtCmd Instances .. Inst.Cnt >"+size);		
	       long stopCheck = System.currentTimeMillis();
	       // Uses the same first-match rule as the holder check, but against the keys of the table
	       // returned by getActUsedFlusherInstances.
	       Hashtable ht = FlusherInstances.getActUsedFlusherInstances();
	       for (int i=0; i<size; i++){

	         if (ht.containsKey(listSopInstUIds.get(i))){
	          log.addFinest("StgCmtFlusherInstanceCeck.checkFlusherInstances one Instance found in :"+(System.currentTimeMillis()-stopCheck)+"... waitForFlusher ..");
	          return true;	         
	         }	
	       }
	       log.addFinest("StgCmtFlusherInstanceCeck.checkFlusherInstances no Instance found in :"+(System.currentTimeMillis()-stopCheck)+"");
		   return false;
		
		
	}	

}
