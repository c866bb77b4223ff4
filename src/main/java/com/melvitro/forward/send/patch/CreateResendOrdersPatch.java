/*
 * Builds resend orders for every patient the fetch returns. The constructor resolves the resend
 * adapter named by the given forward order, parses an optional last-update filter, loads the LG
 * ids shared by several patients when an LG update config is set, and then streams patients into
 * handleOnePat. handleOnePat skips patients outside the date window or the configured domains. It
 * queues an HL7 ADT order when a PIX feed is configured: A31 once per linked group, otherwise A28.
 * It also inserts one XDS forward order per RRI id when an XDS consumer is configured. Orders
 * carry the adapter's retry marker, which is reset to 0 after a clean run and used to delete them
 * after a failure; the fields are state shared across that single run.
 */
package com.melvitro.forward.send.patch;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.adapter.config.SpiritResendAdapter;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.cfgmapper.CfgMapper;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimerMap;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Creates orders to resend HL7 Infos AND XDS !
 * find all Infos in SPIRIT and create for each info a new order for resending
 */
public class CreateResendOrdersPatch
{

    /**
     * Set from the constructor argument inside the try block; getLinkedPatients and handleOnePat
     * use this field rather than a parameter, so it must be assigned before either of them runs.
     */
    private ArchiveLogMessage log = null;
    private GenericParser parser = new GenericParser();
    /**
     * Collects named timings for each step; the constructor's finally block attaches the whole map
     * to the run's transaction timer.
     */
    private NanoTimerMap nanoTimerMap = new NanoTimerMap( true );
    /**
     * Holds the single ForwardDtoHandle that the constructor adds; it is passed to connect.insert
     * for each XDS forward order.
     */
    private Vector vecFwDtoHandle = new Vector();

    /**
     * Resolved once from the forward order's service config name; handleOnePat, getPixDomainInfo
     * and createFilter all read their configs from it, so a missing adapter aborts the
     * constructor.
     */
    private com.lanbelor.adapter.config.SpiritResendAdapter adapter = null;

    // LastUpdDate Stuff
    private long millisLastUpdFilter = -1;
    /**
     * Stays 0 when the filter string has neither a '<' nor a '>' prefix.
     */
    private int  millisLastUpdFilterOperator = 0; // 0 == smaller than lastUpd (>millisLastUpdFilter), 1 = bigger than lastUpd ( <millisLastUpdFilter )

    /**
     * Keys are LG ids that belong to more than one patient, as filled by getLinkedPatients. A null
     * value means no LG_UPD order exists yet for that group, and handleOnePat stores a non-null
     * marker once it queues one. The map stays empty when no LG update config is set, so no
     * patient then has a link partner.
     */
    private HashMap<String,Object> linkedPatientsMap = new HashMap<String,Object>();

    /**
     * Run counters, printed in the constructor's finally block whether or not the run failed;
     * stat_errors also counts patients with zero or several LG ids.
     */
    private int stat_xdsOrderAdded      = 0;
    private int stat_hl7FeedOrderAdded  = 0;
    private int stat_hl7LG_UpdOrderAdded  = 0;
    private int stat_patientsFound      = 0;
    private int stat_errors             = 0;
    private int stat_noLGFound          = 0;
    private int stat_multipleLGFound    = 0;

    /**
     * Runs the whole resend inside the constructor. The date filter must be parsed before
     * createFilter is called, because createFilter narrows the patient fields only when no date
     * filter is set.
     */
    public CreateResendOrdersPatch( ArchiveLogMessage log, ForwardDto dto ) throws Exception
    {
        int cnt = 0;

        // The cast expects the adapter registered under this name to be a SpiritResendAdapter; any
        // other adapter type makes this line throw ClassCastException.
        this.adapter = (com.lanbelor.adapter.config.SpiritResendAdapter) DcmDeviceCfg.getInstance().getAdapter( dto.getServiceCfgName() );
        log.addInfo( "\n### CreateResendOrdersPatch configured adapter :\n"+adapter+"\n" );

        if( this.adapter == null ) throw new Exception( "CreateResendOrdersPatch NO adapter found with name :"+dto.getServiceCfgName() );

        TransactionTimer mainTransTimer = log.addOrCreateTransactionTimer( "[ CreateResendOrders_"+adapter.getAdapterName()+" ]" );

        vecFwDtoHandle.add( new ForwardDtoHandle() );

        // Only non-blank values are parsed, so millisLastUpdFilter otherwise stays -1 and no
        // patient is skipped by date. Example: a value starting with '>' sets operator 0 and
        // strips the prefix, while a value without a prefix keeps operator 0 and is parsed whole.
        if( adapter.getLastUpdDateFilter() != null && adapter.getLastUpdDateFilter().trim().length() > 0 )
        {
            String filterDate = adapter.getLastUpdDateFilter();

            if( filterDate.startsWith( ">" ) )
            {
                millisLastUpdFilterOperator = 0;
                filterDate = filterDate.substring( 1 );
            }
            else if( filterDate.startsWith( "<" ))
            {
                millisLastUpdFilterOperator = 1;
                filterDate = filterDate.substring( 1 );
            }

            millisLastUpdFilter = getDateMillis( filterDate, log );
        }

        // Opened by create below and removed in finally, whether the run succeeds or fails.
        DtoConnect connect = new DtoConnect( );
        boolean error = false;
        try
        {
            this.log = log;

            // Loaded before the patient loop because getPixDomainInfo checks each PIX id against
            // this map.
            if( adapter.getPixLgUpdCfg() != null )
            {
                log.addInfo( "++ CreateResendOrdersPatch PixLgUpdCfg IS NOT NULL -> start to retrieve LG_ID's " );
                linkedPatientsMap = getLinkedPatients();
            }
            else
            {
                log.addInfo( "-- CreateResendOrdersPatch PixLgUpdCfg IS NULL -> DO NOT retrieve LG_ID's " );
            }

            connect.create( 2 );
            // read data from database
            nanoTimerMap.startTimer( "Execute select for Patient" );
            // The timer covers only building the fetcher; rows are then read one at a time by
            // next() in the loop below.
            DtoSqlFetcher fetcher = new DtoSqlFetcher( connect, createFilter( log ) );
            PixPatientDto patDto = null;
            nanoTimerMap.stopTimer( "Execute select for Patient" );

            // set threadCnt
            String threadCntStr = CfgMapper.rplc( "$RESEND_THREAD_CNT" );
            // Number of thread groups to spread orders over. When the placeholder comes back
            // unchanged, this stays 0 and no suffix is added. A non-numeric value throws here,
            // which reaches the catch below and deletes this run's orders.
            int threadCnt = 0;
            if( ! threadCntStr.equals( "$RESEND_THREAD_CNT" ))
            {
                threadCnt = Integer.parseInt( threadCntStr );
            }

            while( (patDto=(PixPatientDto)fetcher.next()) != null )
            {
                stat_patientsFound++;
                try
                {
                    cnt++;

                    String grExt = "";
                    // Example: with threadCnt 4, patients 1 to 5 get the suffixes _1, _2, _3, _0
                    // and _1, so orders rotate across four groups.
                    if( threadCnt > 0 ) grExt = "_"+cnt%threadCnt;

                    handleOnePat( patDto, cnt, grExt );
                }
                catch( Exception e )
                {
                    stat_errors++;
                    log.addError( "Error handleOnePat :"+e.getMessage(), e );
                }
            }

            log.addInfo( "ReSendOrdersPatch finished ... set Retry cnts to 0 ..." );
            nanoTimerMap.startTimer( "Update all orders to retry 0" );
            ForwardDtoHandle handle = new ForwardDtoHandle();
            handle.setOutPutListener( log );
            DBConnect dbCon = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(handle.getDtoGroupIndex()));
            // Orders created in this run carry the adapter's retry marker. Per the log text, this
            // update resets their retry to 0 only after every patient has been handled, so until
            // then the marker keeps them apart from other orders.
            PreparedStatement sql = handle.createUpdateSql( dbCon, "0", 11, adapter.getUsedRetryMarker() + "", 11 );
            dbCon.executeInsertUpdate( sql );
            nanoTimerMap.stopTimer( "Update all orders to retry 0" );
        }
        catch( Exception ee )
        {
            // Any error outside the per-patient handling lands here, including a failure of the
            // reset above. All orders still carrying the retry marker are deleted, and then the
            // exception is rethrown to the caller.
            nanoTimerMap.startTimer( "Delete all orders in case of error :"+ee.getMessage() );
            error = true;

            log.addError( "ReSendOrdersPatch Error found :"+ee.getMessage() );
            log.addError( "try to delete all order with retry "+adapter.getUsedRetryMarker() );
            ForwardDtoHandle handle = new ForwardDtoHandle();
            handle.setOutPutListener( log );
            DBConnect dbCon = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(handle.getDtoGroupIndex()));
            PreparedStatement sql = handle.createDeleteSql( dbCon, adapter.getUsedRetryMarker() + "", 11 );
            dbCon.executeInsertUpdate( sql );
            nanoTimerMap.stopTimer( "Delete all orders in case of error :"+ee.getMessage() );

            // forward error
            throw ee;
        }
        finally
        {
            // Runs on both paths, so the summary below is logged even when the exception is
            // rethrown.
            connect.remove();

            nanoTimerMap.setNanoTimerMapToTransactionTimer( mainTransTimer );
            mainTransTimer.stopTimer();

            log.addInfo( "*********************** CreateResendOrdersPatch ********************" );
            log.addInfo( "************ PatientsFound :"+stat_patientsFound );
            // This is the number of LG ids shared by several patients, not the number of LG_UPD
            // orders created.
            log.addInfo( "************ LGWithMorePatients :"+linkedPatientsMap.size() );
            log.addInfo( "************ Hl7FeedOrders :"+stat_hl7FeedOrderAdded );
            log.addInfo( "************ Hl7LG-UPDOrders :"+stat_hl7LG_UpdOrderAdded );
            log.addInfo( "************ XdsOrdersAdded :"+stat_xdsOrderAdded );
            log.addInfo( "************ NoLGFoundErr :"+stat_noLGFound );
            log.addInfo( "************ MultiLGFound :"+stat_multipleLGFound );
            log.addInfo( "************ ERRORS :"+stat_errors );
            log.addInfo( "********************************************************************" );
        }
    }

    /**
     * Returns PIX_PATID values that occur in more than one PIX row, limited to ids that appear
     * with type PNT on a patient with a joined PIX domain. GROUP BY with HAVING count(*) > 1 keeps
     * only the shared ones. Example: an LG id found on two PIX rows is returned once, and one
     * found on a single row is dropped.
     */
    private static String findLinkedPatientsSql =    "SELECT p1.PIX_PATID "+
                                                    "FROM PIX p1 "+
                                                    "INNER JOIN ("+
                                                        "SELECT distinct PIX_PATID "+
                                                        "FROM PIX p0 "+
                                                        "INNER JOIN (SELECT distinct PIXPAT_PK "+
                                                                    "FROM PIXPAT,PIX,PIX_DOMAIN "+
                                                                    "WHERE PIX_DOMID=PIX_DOMAIN.PIX_DOMAIN_PK AND PIX_PATPK=PIXPAT.PIXPAT_PK "+
                                                        ") innerpat on innerpat.PIXPAT_PK = p0.PIX_PATPK AND PIX_PATIDTYPE = 'PNT' "+
                                                    ") p2 on p2.PIX_PATID = p1.PIX_PATID "+
                                                    "GROUP BY p1.PIX_PATID "+
                                                    "HAVING count(*) > 1";

    /**
     * selects all PIX.PIX_PATID's from all PNT (LG) ids where more than one PIXPAT row is linked to it ( means these patients are linked together )
     */
    private HashMap<String,Object> getLinkedPatients() throws Exception
    {
        // Uses the same datasource choice and row settings as createFilter, but replaces the
        // generated select with findLinkedPatientsSql. Values start as null so that handleOnePat
        // can tell a group still waiting for its LG_UPD order from one already handled; repeated
        // ids collapse into one key.
        log.addInfo( "START to getLinkedPatients ..........\n\n" );
        HashMap<String,Object> map = new HashMap();

        PixDtoHandle pixHandle = new PixDtoHandle();

        Filter f = null;

        if( adapter.getDsCfg() != null )
        {
            f = new Filter( adapter.getDsCfg(), pixHandle.getDtoGroupIndex() );
        }
        else
        {
            f = new Filter();
        }

        // Caps the read at ten million rows and turns on the streaming connection, as the warning
        // below records.
        f.setStopJdbcRow( 10000000 );
        f.setUseStreaminigConnection( true );
        log.addWarn( "ReSendOrdersPatch createFilter for getLinkedPatients select -> setStopJdbcRow to :"+f.getStopJdbcRow()+", set UseStreaminigConnection to TRUE" );

        f.setOutPutListener( log );

        FilterElement el = f.createFetchResultAndRelation( pixHandle );
        // The custom SQL is used instead of the generated select; the fetch element still maps
        // each row to a PixDto, from which only the patient id is read.
        f.setExtSql( findLinkedPatientsSql );
        el.setDistinctField( 3 );

        DtoConnect c = new DtoConnect();

        try
        {
            log.addInfo( "start to execute select for  LinkedPatients .........." );
            nanoTimerMap.startTimer( "Execute select for LinkedPatients" );

            DtoSqlFetcher fetcher = new DtoSqlFetcher( c, f );
            nanoTimerMap.stopTimer( "Execute select for LinkedPatients" );
            log.addInfo( "end execute select for LinkedPatients .........." );

            log.addInfo( "start to read result for LinkedPatients .........." );
            nanoTimerMap.startTimer( "Read LinkedPatients result" );

            PixDto dto = null;
            
            while( (dto=(PixDto)fetcher.next()) != null )
            {
                if( log.shouldLog( Level.FINEST ) )
                {
                    log.addFinest( "LG with more than one PAT :"+dto.getPatientID() );
                }

                map.put( dto.getPatientID(), null );
            }

            nanoTimerMap.stopTimer( "Read LinkedPatients result" );

            log.addInfo( "end read result for LinkedPatients, size :"+map.size() );
        }
        finally
        {
            log.addInfo( "END getLinkedPatients ..........\n\n" );

            // The connection is removed even if the fetch throws; the exception then passes on to
            // the constructor's catch.
            c.remove();
        }
        
        return map;
    }

    /**
     * Steps run in a fixed order: date filter, domain check, HL7 order, XDS order. A patient can
     * get both an HL7 order and XDS orders when both configs are set. Exceptions thrown here are
     * caught per patient by the constructor.
     */
    private void handleOnePat( PixPatientDto dto, int cnt, String threadGrExt ) throws Exception
    {
        log.addInfo( "\n### handleOnePat ### :"+cnt+", "+dto.getFamilyName()+" / "+dto.getGivenName()+" / "+dto.getBirthdate()+" / "+dto.getSex()+" / "+dto.getPk()+" - threadGrExt :"+threadGrExt );
        if( log.shouldLog( Level.FINEST ) )
        {
            log.addFinest( dto.toStringDto( true, true ) );
        }

        // Example with operator 0: a patient updated before the filter time is skipped, and one
        // updated at or after it is kept. Operator 1 keeps only patients updated at or before the
        // filter time.
        if( millisLastUpdFilter != -1 )
        {
            if( millisLastUpdFilterOperator == 0 ) // 0 == smaller than lastUpd ( >millisLastUpdFilter )
            {
                if( millisLastUpdFilter > dto.getLastUpdtateTime().getTime() )
                {
                    if( log.shouldLogFine() ) log.addFine( "Skip this patient millisLastUpdFilter > dto.getLastUpdtateTime()" );
                    return;
                }
            }
            else if( millisLastUpdFilterOperator == 1 ) // 1 = bigger than lastUpd ( <millisLastUpdFilter )
            {
                if( millisLastUpdFilter < dto.getLastUpdtateTime().getTime() )
                {
                    if( log.shouldLogFine() ) log.addFine( "Skip this patient millisLastUpdFilter < dto.getLastUpdtateTime()" );
                    return;
                }

            }
        }

        nanoTimerMap.startTimer( "Create DomainInfo (linkPartner & filterDomain)" );
        // Computed from the PIX list before the PNT entries are removed below, so the LG id is
        // still in the list for the link-partner check.
        DomainInfo domInfo = getPixDomainInfo( dto );
        nanoTimerMap.stopTimer( "Create DomainInfo (linkPartner & filterDomain)" );

        // A patient goes on only if it matches a filter domain or shares its LG id with other
        // patients; when no filter domains are configured, every patient passes.
        if( domInfo.hasFilterDomain == false && domInfo.hasLinkPartner == false )
        {
            log.addFine( "Ignore this patient "+" ( NOT domInfo.hasFilterDomain AND NOT domInfo.hasLinkPartner ) ..... continue ..." );
            return;
        }

        if( adapter.getPixFeedCfg() != null ) // HL7 feed
        {
            log.addFine( "handleOnePat, Hl7 PixFeedCf NOT null, start to handle Hl7Order ... ");
            ArrayList<PixDto> l = dto.getPix();
            boolean removed = false;

            // remove patient LG id from list, only spirit has the PNT_ID (LG ID)
            nanoTimerMap.startTimer( "Check/remove LG-ID" );
            // The i-- after each removal makes the loop recheck the index that the next element
            // has shifted into. A second PNT entry is still removed, but it is also counted as an
            // error.
            for( int i = 0; i < l.size(); i++ )
            {
                if( l.get( i ).getPatientIDType().equals( "PNT" ) )
                {
                    if( removed )
                    {
                        log.addError( "TWO TIMES LG ID found for same PAT !!!, dto :"+dto.toStringDto( true, false ) );
                        stat_errors++;
                        stat_multipleLGFound++;
                    }
                    if( log.shouldLog( Level.FINE ) )
                    {
                        log.addFine( "handleOnePat, remove PNT_ID (LG) from pixList ..." );
                    }

                    l.remove( i );
                    removed = true;
                    i--;
                }
            }

            // A patient with no PNT entry is logged and counted as an error, but it still gets its
            // HL7 order below.
            if( removed == false )
            {
                log.addError( "NO LG ID found for PAT !!!, dto :"+dto.toStringDto( true, false ) );
                stat_errors++;
                stat_noLGFound++;
            }
            nanoTimerMap.stopTimer( "Check/remove LG-ID" );

            // check if LG has several patients assigned
            if( domInfo.hasLinkPartner && adapter.getPixLgUpdCfg() != null )
            {
                // The first patient of an LG group sees a null value and queues one A31 update.
                // Later patients of the same group find the marker and get no HL7 order at all.
                if( linkedPatientsMap.get( domInfo.LG_ID ) == null )
                {
                    log.addInfo( "handleOnePat, LG-PARTNER's found for patient, process LG-UPD instead of Hl7Feed (only with physical identifiers of the patient)");

                    nanoTimerMap.startTimer( "Create HL7 MSG from PatientDto" );
                    // build LG_UPD msg
                    Message hl7Msg = AdtMsgBuilder.buildMsg( dto,
                                                             false,
                                                             adapter.getSndAppName(),
                                                             adapter.getSndFacility(),
                                                             adapter.getPixLgUpdCfg().getRecFacTranslated(),
                                                             adapter.getPixLgUpdCfg().getAppNameTranslated());
                    nanoTimerMap.stopTimer( "Create HL7 MSG from PatientDto" );

                    nanoTimerMap.startTimer( "Insert HL7 FQ order" );

                    // insert order with A31 event code
                    new Hl7FQUtil().processMessage( adapter.getPixLgUpdCfg().getHl7Device(), adapter.getPixLgUpdCfg().getHl7Conn(),
                                                    hl7Msg, "ADT_A31", adapter.getSndFacility(), adapter.getSndAppName(),
                                                    false,
                                                    false, log, adapter.getThreadGrHl7() + threadGrExt, adapter.getUsedRetryMarker() );

                    linkedPatientsMap.put( domInfo.LG_ID, new Object() ); // ensure only one LG_UPD is created for one patient group
                    nanoTimerMap.stopTimer( "Insert HL7 FQ order" );

                    stat_hl7LG_UpdOrderAdded++;
                }
                else
                {
                    log.addInfo( "handleOnePat, LG-PARTNER's found for patient, BUT LG-UPD already processed for this group, do nothing for this patient ..." );
                }
            }
            else
            {
                // When enabled, the A28 message carries the time of this run as the patient's last
                // update instead of the stored one.
                if( adapter.isSetNewHl7LastUpdTime() )
                {
                    dto.setLastUpdtateTime( new Date() ); // set lastUpdTime to current process date
                    if( log.shouldLog( Level.FINE ) )
                    {
                        log.addFine( "handleOnePat, NO LG-PARTNER's found or LgUpdFeedCfg == null, process normal Hl7Feed and set NEW LastUpdTime :"+dto.getLastUpdtateTime() );
                    }
                }
                else
                {
                    log.addFine( "handleOnePat, NO LG-PARTNER's found or LgUpdFeedCfg == null, process normal Hl7Feed DO NOT CHANGE LastUpdTime, use :"+dto.getLastUpdtateTime() );
                }
                nanoTimerMap.startTimer( "Create HL7 MSG from PatientDto" );
                Message hl7Msg = AdtMsgBuilder.buildMsg( dto, 
                                                         true,
                                                         adapter.getSndAppName(),
                                                         adapter.getSndFacility(),
                                                         adapter.getPixFeedCfg().getRecFacTranslated(),
                                                         adapter.getPixFeedCfg().getAppNameTranslated());
                nanoTimerMap.stopTimer( "Create HL7 MSG from PatientDto" );

                nanoTimerMap.startTimer( "Insert HL7 FQ order" );
                // This is the same queueing call as in the A31 branch, but it targets the PIX feed
                // config's device and connection and uses event ADT_A28.
                new Hl7FQUtil().processMessage( adapter.getPixFeedCfg().getHl7Device(), adapter.getPixFeedCfg().getHl7Conn(),
                                                       hl7Msg, "ADT_A28", adapter.getSndFacility(), adapter.getSndAppName(),
                                                       false,
                                                       false, log, adapter.getThreadGrHl7() + threadGrExt, adapter.getUsedRetryMarker() );
                nanoTimerMap.stopTimer( "Insert HL7 FQ order" );

                stat_hl7FeedOrderAdded++;
            }
        }
        else
        {
            log.addFine( "Hl7 PixFeedCf IS null do not handle HL7 ..." );
        }


        if( adapter.getXdsConsumerCfg() != null ) // XDS feed
        {
            log.addFine( "handleOnePat, XDS ConsCfg NOT null, start to handle XdsOrders ... ");
            // A separate connection is opened per patient for the XDS inserts and removed in
            // finally, even when an insert throws.
            DtoConnect connect = new DtoConnect();
            connect.create();
            try
            {
                PixDto rriPix = null;

                ArrayList<PixDto> listPix = dto.getPix();
                // Each RRI entry yields its own order, so a patient with two RRI ids gets two XDS
                // orders, and rriPix ends up holding the last one.
                for( int i = 0; i < listPix.size(); i++ )
                {
                    if( "RRI".equals( listPix.get( i ).getPatientIDType() ) )
                    {
                        nanoTimerMap.startTimer( "Insert XDS FQ order" );
                        rriPix = listPix.get( i );
                        log.addInfo( "found RRI PIX ... insert ForwardOrder for XDS for PAT :"+rriPix.getPatientID()+" / "+rriPix.getPatientIDType()+" / "+dto.getFamilyName()+" / "+dto.getGivenName()+" / "+dto.getBirthdate()+" / "+dto.getSex() );

                        ForwardDto fwDto = new ForwardDto();
                        fwDto.setForwardGroup( adapter.getThreadGrXDS() + threadGrExt );
                        fwDto.setOrderStatus( "CREATED" );
                        fwDto.setForwardType( "PATCH_RESEND_XDS_DOCS" );
                        // Stores the host name of this machine as the creating node; if resolving
                        // it throws, only this patient fails.
                        fwDto.setCreationNode( InetAddress.getLocalHost().getHostName() );
                        fwDto.setCreationDateTime( ForwardDto.getNextCreationTimeMillis() );
                        // The retry marker is what lets the constructor later reset or delete all
                        // orders from this run.
                        fwDto.setRetry( adapter.getUsedRetryMarker() );
                        // The patient uid is derived from the RRI PIX entry and converted to XDS
                        // form.
                        fwDto.setPatUid( Hl7PatId.createHl7PatIdFromPix( rriPix ).createXdsPatId() );
                        fwDto.setServiceCfgName( adapter.getAdapterName() );

                        connect.insert( fwDto, vecFwDtoHandle );
                        nanoTimerMap.stopTimer( "Insert XDS FQ order" );
                        stat_xdsOrderAdded++;
                    }
                }
                if( rriPix == null )
                {
                    log.addInfo( "handleOnePat, NO XDS ID's (RRI) found for patient ... " );
                }
            }
            finally
            {
                connect.remove();
            }
        }
    }

    /**
     * Result of getPixDomainInfo for one patient; LG_ID is set only when hasLinkPartner is true.
     */
    class DomainInfo
    {
        boolean hasFilterDomain = false;
        boolean hasLinkPartner  = false;

        String  LG_ID           = null;
    }

    /**
     * Both checks run for every PIX entry. The domain check stops once a match is found, while the
     * link-partner check keeps going, so when several ids are keys in linkedPatientsMap, the last
     * one becomes LG_ID.
     */
    private DomainInfo getPixDomainInfo( PixPatientDto pixPat )
    {
        ArrayList<PixDto> listPix = pixPat.getPix();

        DomainInfo info = new DomainInfo();
        // look for filter domain, if not exists look for LG_ID and check if LG_PORTNER exist

        if( adapter.getFilterDomains() == null || adapter.getFilterDomains().trim().length() == 0 )
        {
            info.hasFilterDomain = true;
        }

        // loop through all pix's for one patient
        for( int i = 0; i < listPix.size(); i++ )
        {
            if( info.hasFilterDomain == false )
            {
                // Each comma-separated entry is a regular expression that String.matches must
                // match against the whole domain id. For example, an entry ending in .* matches
                // any domain id that starts with the text before it.
                String[] dFilters = adapter.getFilterDomains().split( "," );

                // loop through optional defined Domain filters, if none defined just do nothing
                for( int j = 0; j < dFilters.length; j++ )
                {
                    // The universal id is preferred and the namespace id is used when it is null;
                    // an entry with neither is logged as an error and can never match.
                    String domID = listPix.get( i ).getIdentityDom().getAuthUniversalID(); // if is null, it is expected that AuthNamespaceID is not null;
                    if( domID == null ) domID = listPix.get( i ).getIdentityDom().getAuthNamespaceID();

                    if( domID == null )
                    {
                        log.addError( "NULL AuthUniversalID and AuthNamespaceID for PIX :"+listPix.get( i )+" AND PATIENT :"+listPix.get( i ).getPixPat() );
                    }
                    else if( domID.matches( dFilters[j] ) ) // check if filter domain is defined for this info element, if yes set flag and check continue .... (also we need the PNT id for LG_UPD)
                    {
                        info.hasFilterDomain = true;
                        // just break from inner loop
                        break;
                    }
                }
            }

            {
                // check if this patient has more then one patient ID, if yes --> link partner
                if( linkedPatientsMap.containsKey( listPix.get( i ).getPatientID() ) )
                {
                    // The check uses containsKey, so it holds whether or not an LG_UPD order was
                    // already queued for the group.
                    info.hasLinkPartner = true;
                    info.LG_ID          = listPix.get( i ).getPatientID();
                }
            }
        }

        return info;
    }

    /**
     * Builds the patient fetch with its PIX entries and their identity domains attached as
     * relations, so that handleOnePat and getPixDomainInfo can read them from each PixPatientDto.
     */
    private Filter createFilter( ArchiveLogMessage log ) throws Exception
    {
        PixPatientDtoHandle patHandle = new PixPatientDtoHandle();
        patHandle.setOutPutListener( log );
        PixDtoHandle pixHandle = new PixDtoHandle();

        // Without an HL7 feed only XDS orders are built, which need the PIX ids but not the full
        // patient record, so unless a last-update filter is configured the patient fetch is
        // narrowed to the four fields named in the log below.
        if( adapter.getPixFeedCfg() == null && millisLastUpdFilter == -1 ) // if is XDS resend we only need a few patient fields
        {
            log.addInfo( "ReSendOrdersPatch createFilter Hl7Cfg == null !! only fetch FamilyName,GivenName,Birthdate,Sex fields !!!!!!!  " );
            patHandle.addToTmpReturnFields( 2 );
            patHandle.addToTmpReturnFields( 3 );
            patHandle.addToTmpReturnFields( 21 );
            patHandle.addToTmpReturnFields( 22 );
        }
        else
        {
            // The full record is needed when an HL7 message is built from the patient, and also
            // when the date filter has to read each patient's last update time.
            log.addInfo( "ReSendOrdersPatch createFilter Hl7Cfg NOT null !! fetch ALL fields for patient !!!!!!!  " );
        }

        Filter f = null;

        // Uses the adapter's datasource when one is configured, and the default Filter otherwise.
        if( adapter.getDsCfg() != null )
        {
            f = new Filter( adapter.getDsCfg(), patHandle.getDtoGroupIndex() );
        }
        else
        {
            f = new Filter();
        }

        f.setOutPutListener( log );
        f.setStopJdbcRow( 10000000 );
        f.setUseStreaminigConnection( true );
        log.addWarn( "ReSendOrdersPatch createFilter for patient select -> setStopJdbcRow to :"+f.getStopJdbcRow()+", set UseStreaminigConnection to TRUE" );
        f.createFetchResultAndRelation( patHandle );
        f.createFetchResultAndRelation( pixHandle );
        f.createFetchResultAndRelation( new IdentityDomainDtoHandle() );

        return f;
    }

    public static void main( String br[] ) throws Exception
    {
    }

    /**
     * Strips dots, colons and underscores, then reads the remaining digits as a four-digit year
     * followed by month, day, hour, minute and second of two digits each; missing trailing parts
     * default to 0. Example: eight digits set year, month and day, and the time is left at
     * midnight in the local time zone. A leftover non-digit makes parseInt throw, which escapes
     * the constructor before any order is created.
     */
    private static long getDateMillis( String date, ArchiveLogMessage log )
    {
        log.addInfo( "received LastUpdDateFilter :"+date );
        date = date.replaceAll( "\\.", "" );
        date = date.replaceAll( "\\:", "" );
        date = date.replaceAll( "_", "" );
        log.addInfo( "normalized LastUpdDateFilter :"+date );

        Calendar c = GregorianCalendar.getInstance();

        int year =       date.length() >= 4  ? Integer.parseInt( date.substring( 0, 4 ))  : 0;
        int month =      date.length() >= 6  ? Integer.parseInt( date.substring( 4, 6 ))  : 0;
        // Calendar months are zero-based, so the two-digit month read from the string is reduced
        // by one.
        month--;
        int day =        date.length() >= 8  ? Integer.parseInt( date.substring( 6, 8 ))   : 0;
        int hourOfDay =  date.length() >= 10 ? Integer.parseInt( date.substring( 8, 10 ) ) : 0;
        int minute =     date.length() >= 12 ? Integer.parseInt( date.substring( 10, 12 ) ): 0;
        int second =     date.length() >= 14 ? Integer.parseInt( date.substring( 12, 14 ) ): 0;

        c.set( year, month, day, hourOfDay, minute, second );

        log.addInfo( "converted LastUpdDateFilter :"+c.getTime()+", millis :"+c.getTime().getTime() );

        return c.getTime().getTime();
    }
}
