/*
 * Tracks, for each forwarded message, which Direct MDNs have come back, using a proxy cache entry
 * of type "HispMdn", and later sends one final MDN to the original requester. storeInitMDN creates
 * a NEW entry holding the serialized original mail. updateMDN2Processed and updateMDN2Displayed
 * move that entry through PROCESSED, DISPLAYED and PROCESSED_DISPLAYED. checkMDNsForTime takes the
 * entries returned for a date, builds a failure or success MDN from the stored mail, sends it and
 * deletes the entry. When the pre-2012 flag is true, every public method returns early without
 * touching the cache, and an update only succeeds after storeInitMDN has created the entry.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.direct.client.DirectEmail;
import com.lanbelor.direct.client.mdn.MDNFailureResponse;
import com.lanbelor.direct.client.mdn.MDNSuccessResponse;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class HispMdnStorage
  {
  /**
   * Read once in the constructor and shared by all methods. Boolean.valueOf gives false for an
   * absent property or any text other than "true" (case-insensitive), so tracking is on by default
   * and the field is never null when unboxed.
   */
  private Boolean isPre2012;

  public HispMdnStorage( ) throws FileNotFoundException, IOException
    {
    Properties prop = new Properties( );
    // Resolved against the process working directory; if the file is missing, the constructor
    // throws FileNotFoundException.
    try( FileInputStream in = new FileInputStream( "remotehisp.properties" ) )
      {
      prop.load( in );
      }
    isPre2012 = Boolean.valueOf( prop.getProperty( "direct.support.pre2012.specification" ) );
    }

  /**
   * The null check runs before the pre-2012 check, so a null mail throws even when tracking is
   * off. The lookup passes errorIfNotFound=false, so a missing entry yields null and an existing
   * one throws MDN_DUPLICATION; each forwarded ID therefore gets at most one entry.
   */
  public void storeInitMDN( MimeMessage mm, String forwardedMessageID, String initialMdnMailAdr, ArchiveLogMessage log ) throws Exception
    {
    HISPMdnCacheDto dto;
    if( mm == null )
      throw new Exception( "Unable to store the MDN: no mail was passed" );
    if( isPre2012 )
      {
      log.finest( "HispMdnStorage: Not inserting the MDN: pre-2012" );
      return;
      }
    log.info( "HispMdnStorage - storeInitMDN with status NEW for initialMdnMailAdr :" + initialMdnMailAdr + ", initialMessageID :" + mm.getMessageID( ) + ", forwardedMessageID :" + forwardedMessageID );
    ProxyDBCacheBase cacheHandle = new ProxyDBCacheBase( );
    dto = getSingleDto( cacheHandle, forwardedMessageID, false, log );
    if( dto != null )
      throw new Exception( "MDN_DUPLICATION for forwardedMessageID :" + forwardedMessageID + ", " + dto );
    dto = HISPMdnCacheDto.newDto( mm.getMessageID( ), forwardedMessageID, initialMdnMailAdr );
    dto.setStatus( "NEW" );
    ByteArrayOutputStream baos = new ByteArrayOutputStream( );
    mm.writeTo( baos );
    // Converts with the platform default charset; checkMDNsForTime turns it back with getBytes()
    // under the same default before reparsing.
    dto.setDataBuffer( new String( baos.toByteArray( ) ) );
    baos.close( );
    cacheHandle.insert( dto, log );
    }

  /**
   * Status moves NEW to PROCESSED and DISPLAYED to PROCESSED_DISPLAYED. A second PROCESSED throws
   * MDN_STATUS_DUPLICATION, any other status throws MDN_STATUS_UNKNOWN, and a missing entry throws
   * MDN_NOT_FOUND from getSingleDto.
   */
  public void updateMDN2Processed( String forwardedMessageID, ArchiveLogMessage log ) throws Exception
    {
    HISPMdnCacheDto dto;
    if( isPre2012 )
      {
      log.finest( "HispMdnStorage: Not updating the MDN, pre-2012 setting on" );
      return;
      }
    log.info( "HispMdnStorage - updateMDN2Processed START for forwardedMessageID :" + forwardedMessageID );
    ProxyDBCacheBase cacheHandle = new ProxyDBCacheBase( );
    dto = getSingleDto( cacheHandle, forwardedMessageID, true, log );
    if( dto.getStatus( ).equals( "PROCESSED" ) || dto.getStatus( ).equals( "PROCESSED_DISPLAYED" ) )
      throw new Exception( "MDN_STATUS_DUPLICATION for forwardedMessageID :" + forwardedMessageID + " - status is '" + dto.getStatus( ) + "' and received PROCESSED :" + dto );
    if( dto.getStatus( ).equals( "DISPLAYED" ) )
      dto.setStatus( "PROCESSED_DISPLAYED" );
    else if( dto.getStatus( ).equals( "NEW" ) )
      dto.setStatus( "PROCESSED" );
    else
      throw new Exception( "MDN_STATUS_UNKNOWN for forwardedMessageID :" + forwardedMessageID + " - status is '" + dto.getStatus( ) + "' and received PROCESSED :" + dto );
    cacheHandle.update( dto, log );
    log.info( "HispMdnStorage - updateMDN2Processed FINISHED for forwardedMessageID :" + forwardedMessageID );
    }

  /**
   * Mirrors updateMDN2Processed: NEW becomes DISPLAYED and PROCESSED becomes PROCESSED_DISPLAYED.
   * A repeat DISPLAYED throws MDN_STATUS_DUPLICATION, and a missing entry throws MDN_NOT_FOUND.
   */
  public void updateMDN2Displayed( String forwardedMessageID, ArchiveLogMessage log ) throws Exception
    {
    HISPMdnCacheDto dto;
    if( isPre2012 )
      {
      log.finest( "HispMdnStorage, not updating displayed, isPre2012 on" );
      return;
      }
    log.info( "HispMdnStorage - updateMDN2PDisplayed START for forwardedMessageID :" + forwardedMessageID );
    ProxyDBCacheBase cacheHandle = new ProxyDBCacheBase( );
    dto = getSingleDto( cacheHandle, forwardedMessageID, true, log );
    if( dto.getStatus( ).equals( "DISPLAYED" ) || dto.getStatus( ).equals( "PROCESSED_DISPLAYED" ) )
      throw new Exception( "MDN_STATUS_DUPLICATION for forwardedMessageID :" + forwardedMessageID + " - status is '" + dto.getStatus( ) + "' and received DISPLAYED :" + dto );
    if( dto.getStatus( ).equals( "PROCESSED" ) )
      dto.setStatus( "PROCESSED_DISPLAYED" );
    else if( dto.getStatus( ).equals( "NEW" ) )
      dto.setStatus( "DISPLAYED" );
    else
      throw new Exception( "MDN_STATUS_UNKNOWN for forwardedMessageID :" + forwardedMessageID + " - status is '" + dto.getStatus( ) + "' and received DISPLAYED :" + dto );
    cacheHandle.update( dto, log );
    log.info( "HispMdnStorage - updateMDN2PDisplayed FINISHED for forwardedMessageID :" + forwardedMessageID );
    }

  /**
   * Returns the one entry for the forwarded ID. Zero matches give null, or MDN_NOT_FOUND when
   * errorIfNotFound is set. More than one match throws MDN_DUPLICATION, so a duplicate stored by
   * other means blocks every later update for that ID.
   */
  private HISPMdnCacheDto getSingleDto( ProxyDBCacheBase cacheHandel, String forwardedMessageID, boolean errorIfNotFound, ArchiveLogMessage log ) throws Exception
    {
    if( isPre2012 )
      {
      log.finest( "HispMdnStorage, not getting the single DTO, isPre2012 is on" );
      return null;
      }

    ArrayList<ProxyCachDto> dtos = cacheHandel.getPorxyCacheDtos( 3, forwardedMessageID, "HispMdn", HISPMdnCacheDto.getDtoCrea( ), log );

    if( dtos.size( ) == 0 )
      {
      if( errorIfNotFound )
        throw new Exception( "MDN_NOT_FOUND for forwardedMessageID :" + forwardedMessageID );
      return null;
      }
    else if( dtos.size( ) > 1 )
      throw new Exception( "MDN_DUPLICATION for forwardedMessageID :" + forwardedMessageID + ", " + dtos );
    return (HISPMdnCacheDto) dtos.get( 0 );
    }

  /**
   * Returns how many entries were visited, including DISPLAYED or PROCESSED entries left in place,
   * not how many MDNs were sent. It returns 0 when pre-2012 is on or nothing matched. An exception
   * from any entry ends the loop, so the entries after it wait for a later call.
   */
  public int checkMDNsForTime( Date date, ArchiveLogMessage log ) throws Exception
    {
    if( isPre2012 )
      {
      log.finest( "HispMdnStorage: Not checking the MDNs for time, isPre2012 is on" );
      return 0;
      }

    log.fine( "HispMdnStorage start checkMDNsForTime :" + date );
    ProxyDBCacheBase cacheHandle = new ProxyDBCacheBase( );
    ArrayList<ProxyCachDto> dtos = cacheHandle.getPorxyCacheDtosForTime( date, "HispMdn", HISPMdnCacheDto.getDtoCrea( ), log );
    if( dtos.size( ) == 0 )
      return 0;
    // The properties are reloaded from the file on each call that finds entries, so the mdn type
    // and signing settings come from the current file.
    Properties prop = new Properties( );
    try( FileInputStream in = new FileInputStream( "remotehisp.properties" ) )
      {
      prop.load( in );
      }
    // Decides whether an entry that received only one MDN is finished. "displayed" completes
    // DISPLAYED entries and "processed" completes PROCESSED ones. With any other value, or none,
    // those entries stay cached and unsent.
    String mdnType = prop.getProperty( "direct.support.pre2012.specification.mdn-type" );
    for( int i = 0; i < dtos.size( ); i++ )
      {
      HISPMdnCacheDto dto = (HISPMdnCacheDto) dtos.get( i );
      log.info( "HispMdnStorage.checkMDNsForTime - visiting DTO '" + dto.getPk( ) + "' with status :" + dto.getStatus( ) + "" );
      // NEW means neither MDN arrived for this entry, so a failure MDN with disposition "error"
      // goes to the stored initial MDN address.
      if( dto.getStatus( ).equals( "NEW" ) )
        {
        log.info( "HispMdnStorage.checkMDNsForTime - with status :" + dto.getStatus( ) + ", send FAILED MDN to :" + dto.getInitialMdnMailAdr( ) + " for mail :" + dto.getInitialMessageID( ) );
        // MDN signing and encryption are forced off unless the handoff flag is "true". The earlier
        // value is restored after sending, so the next entry starts from the file's setting. If
        // preparing or sending throws, the restore is skipped.
        String oldValue = prop.getProperty( "direct.sign.encrypt.mdn" );
        if( !Boolean.parseBoolean( prop.getProperty( "direct.sign.encrypt.handoff" ) ) )
          prop.setProperty( "direct.sign.encrypt.mdn", "false" );
        String originalMail = dto.getDataBuffer( );
        if( originalMail == null )
          throw new Exception( "NO original mail was passed" );
        
        MDNFailureResponse mdn = new MDNFailureResponse( log,prop );
        // This session serves only to parse the stored mail text back into a MimeMessage for the
        // MDN builder.
        Session session = Session.getDefaultInstance(prop);
        ByteArrayInputStream bais = new ByteArrayInputStream(originalMail.getBytes());
        MimeMessage mm = new MimeMessage(session, bais);
        MimeMessage failuremdn = null;
        failuremdn = mdn.prepare( mm, "Unable to deliver the email. The 2 MDNs required by DIRECT are not received on time. Apologizes. \n Contact the remote HISP for further assistance.", dto.getInitialMdnMailAdr( ), "error" );
        
        
        log.addFinest( "Sending the MDN" );
        failuremdn.setSubject( prop.getProperty( "direct.final.mdn.failure.subject" ) );
        DirectEmail de = new DirectEmail( log, prop );
        de.send( failuremdn );
        log.addFinest( "Sent the MDN" );
        // Deleting after the send means a send that throws leaves the entry for the next run.
        cacheHandle.delete( dto, log );
        if( oldValue != null )
          prop.setProperty( "direct.sign.encrypt.mdn", oldValue );
        else
          prop.remove( "direct.sign.encrypt.mdn" );
        }
      else if( dto.getStatus( ).equals( "PROCESSED_DISPLAYED" ) )
        {
        // Both MDNs arrived, so a success MDN with disposition "processed/displayed" is sent,
        // using the success subject, and the entry is removed.
        log.info( "HispMdnStorage.checkMDNsForTime - with status :" + dto.getStatus( ) + ", delete MDN STATUS OK - SUCCESS MDN already processed" );
        String oldValue = prop.getProperty( "direct.sign.encrypt.mdn" );
        if( !Boolean.parseBoolean( prop.getProperty( "direct.sign.encrypt.handoff" ) ) )
          prop.setProperty( "direct.sign.encrypt.mdn", "false" );
        MDNSuccessResponse mdn = new MDNSuccessResponse( log, prop );
        String originalMail = dto.getDataBuffer( );
        if( originalMail == null )
          throw new Exception( "No original mail was found in the DTO!" );
        log.addFinest( "Creating a good success MDN" );
        Session session = Session.getDefaultInstance(prop);
        ByteArrayInputStream bais = new ByteArrayInputStream(originalMail.getBytes());
        MimeMessage mm = new MimeMessage(session, bais);
        MimeMessage goodmdn = mdn.prepare( mm, dto.getInitialMdnMailAdr( ), "processed/displayed" );
        goodmdn.setSubject( prop.getProperty( "direct.final.mdn.success.subject" ) );
        log.addFinest( "Sending the MDN" );
        DirectEmail de = new DirectEmail( log, prop );
        de.send( goodmdn );
        log.addFinest( "Sent the MDN" );
        cacheHandle.delete( dto, log );
        if( oldValue != null )
          prop.setProperty( "direct.sign.encrypt.mdn", oldValue );
        else
          prop.remove( "direct.sign.encrypt.mdn" );
        }
      else if( dto.getStatus( ).equals( "DISPLAYED" ) )
        {
        // Only the "displayed" mdn type completes an entry that has only the displayed MDN. Its
        // success MDN carries the disposition "displayed", and the entry is deleted after sending.
        if( "displayed".equals( mdnType ) )
          {
          log.info( "HispMdnStorage.checkMDNsForTime STATUS DISPLAYED- with status :" + dto.getStatus( ) + ", delete MDN STATUS OK - SUCCESS MDN already processed" );
          String oldValue = prop.getProperty( "direct.sign.encrypt.mdn" );
          if( !Boolean.parseBoolean( prop.getProperty( "direct.sign.encrypt.handoff" ) ) )
            prop.setProperty( "direct.sign.encrypt.mdn", "false" );
          MDNSuccessResponse mdn = new MDNSuccessResponse( log, prop );
          String originalMail = dto.getDataBuffer( );
          if( originalMail == null )
            throw new Exception( "No original mail was found in the DTO!" );
          log.addFinest( "Creating a good success MDN" );
          
          Session session = Session.getDefaultInstance(prop);
          ByteArrayInputStream bais = new ByteArrayInputStream(originalMail.getBytes());
          MimeMessage mm = new MimeMessage(session, bais);
          MimeMessage goodmdn = mdn.prepare( mm, dto.getInitialMdnMailAdr( ), "displayed" );
          
          log.addFinest( "Sending the MDN" );
          DirectEmail de = new DirectEmail( log, prop );
          de.send( goodmdn );
          log.addFinest( "Sent the MDN" );
          cacheHandle.delete( dto, log );
          if( oldValue != null )
            prop.setProperty( "direct.sign.encrypt.mdn", oldValue );
          else
            prop.remove( "direct.sign.encrypt.mdn" );
          }//mdnDisplay
        }//Displayed
      else if( dto.getStatus( ).equals( "PROCESSED" ) )
        {
        // Only the "processed" mdn type completes an entry that has only the processed MDN. For
        // example, with type "displayed" a PROCESSED entry is skipped but still counted in the
        // return value.
        if( "processed".equals( mdnType ) )
          {
          log.info( "HispMdnStorage.checkMDNsForTime STATUS PROCESSED- with status :" + dto.getStatus( ) + ", delete MDN STATUS OK - SUCCESS MDN already processed" );
          String oldValue = prop.getProperty( "direct.sign.encrypt.mdn" );
          if( !Boolean.parseBoolean( prop.getProperty( "direct.sign.encrypt.handoff" ) ) )
            prop.setProperty( "direct.sign.encrypt.mdn", "false" );
          MDNSuccessResponse mdn = new MDNSuccessResponse( log, prop );
          String originalMail = dto.getDataBuffer( );
          if( originalMail == null )
            throw new Exception( "No original mail was found in the DTO!" );
          log.addFinest( "Creating a good success MDN" );
          
          Session session = Session.getDefaultInstance(prop);
          ByteArrayInputStream bais = new ByteArrayInputStream(originalMail.getBytes());
          MimeMessage mm = new MimeMessage(session, bais);
          MimeMessage goodmdn = mdn.prepare( mm, dto.getInitialMdnMailAdr( ), "processed" );

          log.addFinest( "Sending the MDN" );
          DirectEmail de = new DirectEmail( log, prop );
          de.send( goodmdn );
          log.addFinest( "Sent the MDN" );
          cacheHandle.delete( dto, log );
          if( oldValue != null )
            prop.setProperty( "direct.sign.encrypt.mdn", oldValue );
          else
            prop.remove( "direct.sign.encrypt.mdn" );
          }//mdnProcess
        }//Processed
      }//for
    return dtos.size( );
    }
  }
