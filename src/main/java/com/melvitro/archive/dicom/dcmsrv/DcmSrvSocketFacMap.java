/*
 * Keeps one DcmSrvSocketFac for each SSL settings reference name and shares it across callers.
 * getSocketFacForAet creates a factory the first time a reference is asked for, from the settings
 * in DcmDeviceCfg, and reuses it after that. A read-write lock lets cache hits proceed in
 * parallel. Creation runs under the write lock with a second lookup, so concurrent first requests
 * build only one factory per reference. clear drops every cached factory, so later requests read
 * the settings and stores again.
 */
package com.melvitro.archive.dicom.dcmsrv;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

public class DcmSrvSocketFacMap 
{
    /**
     * Keyed by the reference string exactly as the AE returns it; the blank check trims, but
     * lookups do not, so "ref" and " ref" are separate entries.
     */
    private HashMap<String,DcmSrvSocketFac> mapSocetFacs;

    private static Object instanceSync = new Object();

    private static DcmSrvSocketFacMap instance = null;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public DcmSrvSocketFacMap()
    {
        mapSocetFacs = new HashMap<String,DcmSrvSocketFac>();
    }

    /**
     * Lazily creates the shared map; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static DcmSrvSocketFacMap instance()
    {
        if ( instance == null )
        {
            synchronized (instanceSync) 
            {
                if ( instance == null )
                {
                    instance = new DcmSrvSocketFacMap();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null for a null or blank reference and a cached or newly initialised factory
     * otherwise. It throws when the reference is missing from the device config or when
     * initTLSConf fails; in both cases nothing is cached, so the next call tries again.
     */
    public DcmSrvSocketFac getSocketFacForAet( AEData aet, ArchiveLogMessage log )
    throws Exception
    {
        log.addInfo("getSocketFacForAet, aet :" + aet.getAet() );

        if ( aet.getSslSettingsReference() == null ||
             aet.getSslSettingsReference().trim().length() == 0 )
        {
            if ( log.shouldLog(Level.FINE) )
                log.addFine("getSocketFacForAet, SslSettingsReference == NULL"
                    + " for aet :" + aet.getAet() + ", return null .......");

            return null;
        }

        lock.readLock().lock();
        try
        {
            // #############
            // ## 1.) got from maps ?
            // #############

            DcmSrvSocketFac socFac = mapSocetFacs.get( aet.getSslSettingsReference() );
            if ( socFac != null )
            {
                if ( log.shouldLog( Level.FINE ) )
                    log.addFine("getSocketFacForAet, aet :" + aet.getAet()
                    + ", found in cache ..... return :" 
                    + aet.getSslSettingsReference() );

                return socFac;
            }
           
        } finally {
            lock.readLock().unlock();
        }

        // The read lock is released first because a ReentrantReadWriteLock cannot upgrade a held
        // read lock to a write lock; trying to would block forever.
        lock.writeLock().lock();
        try
        {
            // #############
            // ## 1.) multiple access lock
            // #############

            DcmSrvSocketFac socFac = mapSocetFacs.get( aet.getSslSettingsReference() );
            if ( socFac != null )
                return socFac;

            // #############
            // ## 2.) init and add new one
            // #############

            final DcmSSLSettings sslCfg = DcmDeviceCfg.getInstance().
                getSSLCfg( aet.getSslSettingsReference() );

            if ( sslCfg == null )
                throw new Exception("getSocketFacForAet, SslSettingsReference NOT found :"
                    + aet.getSslSettingsReference() );

            log.addInfo("getSocketFacForAet, aet :" + aet.getAet()
                + ", found SslSettingsReference, init new socketFac :"
                + aet.getSslSettingsReference());

            socFac = new DcmSrvSocketFac();
            // Store loading happens while the write lock is held, so every other lookup waits
            // until it finishes; if it throws, the put below is skipped.
            socFac.initTLSConf( sslCfg );

            // put in internal map
            mapSocetFacs.put( aet.getSslSettingsReference(), socFac );

            // return new one
            return socFac;

        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear()
    {
        lock.writeLock().lock();
        try
        {
            mapSocetFacs.clear();

        } finally {
            lock.writeLock().unlock();
        }
    }
}
