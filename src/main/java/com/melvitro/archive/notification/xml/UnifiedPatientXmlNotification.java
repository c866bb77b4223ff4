/*
 * Listens for store notifications and, when notified, sends the file of every stored instance to
 * one importer per configured settings entry. Only doNotification does work; the other three
 * listener callbacks are empty. For each element of the settings array a UnifiedPatientImport is
 * built from that element's nine values and given the file list, which is rebuilt from the
 * handler's study, series and instance maps for every element. Exceptions are caught and printed
 * per element, so a failing receiver does not stop later ones and is not reported to the caller.
 */
package com.melvitro.archive.notification.xml;

import com.lanbelor.exchange.out.unifiedpatient.UnifiedPatientImport;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.dcm4che.data.Dataset;

public class UnifiedPatientXmlNotification implements StoreInfoListener {

    /**
     * Own log created in the constructor, separate from the log passed into the callbacks; its
     * info lines are written out by log.log() at the end of doNotification.
     */
    private ArchiveLogMessage log = null;
    /**
     * One import run per element; an empty array imports nothing, and a null array fails with a
     * NullPointerException on its length.
     */
    private UnifiedPatientXmlSettings[] settings = null;
    
    public UnifiedPatientXmlNotification( UnifiedPatientXmlSettings[] settings )
	{
        this.log = new ArchiveLogMessage(Action.StoreXmlNotification,"Tiani-Spirit-Archive UnifiedPatientXmlNotification");
        this.settings = settings;
	}

    @Override
    public void addInstance(Dataset ds) {
    }

    @Override
    public void startNotification(StoreInfoHandler storeHandler, ArchiveLogMessage l) {
    }

    @Override
    public void beforeNotification(StoreInfoHandler storeHandler, ArchiveLogMessage l) {
    }

    @Override
    public void doNotification( StoreInfoHandler storeHandler, ArchiveLogMessage l) {
        
        log.addInfo("UnifiedPatientXmlNotification ...doNotification.... "+storeHandler.getId());
        
        try {
            importToUnifiedPatient(storeHandler, l);
        } finally {
            // Runs in finally, so the collected info lines are still written if an Error escapes
            // the import.
            log.log();
        }
    }
    
    private void importToUnifiedPatient(StoreInfoHandler storeHandler, ArchiveLogMessage l) {
        
        // Each settings element gets its own importer, so receivers are handled one after another
        // and independently.
        for (int i = 0; i < settings.length; i++) {
           
           UnifiedPatientImport importer = new UnifiedPatientImport(
                   
                   settings[i].getReceiverUrl(),
                   settings[i].getReceiverKey(),
                   settings[i].getStatusUrl(),
                   settings[i].getStatusKey(),
                   settings[i].getStatusInformation(),
                   settings[i].getDatasetDecryption(),
                   settings[i].getZipDir(),
                   settings[i].getErrorDir(), 
                   settings[i].getUploadDir());
           // Catches are per element, so a failure for one receiver still lets the loop try the
           // remaining ones; the subclass catches must come before Exception or the code will not
           // compile.
           try {
                log.addInfo("UnifiedPatientXmlNotification import to "+settings[i].getReceiverUrl());
                // The file list is gathered again from the handler for every settings element.
                importer.importToUnifiedPatient(getDatasetFiles(storeHandler, l));
           
           } catch ( MalformedURLException e1 ) {
                e1.printStackTrace();
            } catch ( IOException e1 ) {
                e1.printStackTrace();
            } catch ( Exception e1 ) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Walks study map, then series map, then each series' instance list, collecting one File per
     * instance UID.
     */
    private File[] getDatasetFiles(StoreInfoHandler storeInfoHandler, ArchiveLogMessage l) {
        
        Vector v = new Vector(); 

        Hashtable mapStyInfo = storeInfoHandler.getMapStyInfo();
        Iterator it = mapStyInfo.keySet().iterator();
        while (it.hasNext()) {
           
            String key = it.next().toString();
            StoreStudyInfo storeStudyInfo = (StoreStudyInfo)mapStyInfo.get(key);
            Hashtable mapSer = storeStudyInfo.getMapSerInfo();
            
            Iterator ite = mapSer.keySet().iterator();
            while (ite.hasNext()) {
                 
                StoreSeriesInfo storeSeriesInfo = (StoreSeriesInfo)mapSer.get(ite.next().toString());
                ArrayList listInstances = storeSeriesInfo.getListInst();
                  
                for(int i =0; i < listInstances.size(); i++) {
                   
                    String instUid = listInstances.get(i).toString();
                    // The file lies in the series directory with the instance UID as its name,
                    // e.g. path "/store/ser1" and UID "1.2.3" give /store/ser1/1.2.3.
                    v.add( new File(storeSeriesInfo.getPath(), instUid));
                }
                 
            }
        }
        
        // When no study, series or instance exists the result is a zero-length array, not null.
        return (File[])v.toArray(new File[0]);        
    }
    
}
