/*
 * Queues, then runs, a job that feeds or deletes a patient through local PDQ and central PIX HL7
 * endpoints. queueOrProcessMessage copies destination settings into a ForwardDto's props and
 * passes it to addEntry with the async flag. processEntry reads the same prop names back, builds
 * two connection configs and calls BPPCPublishPatientUtil. The prop names written and read must
 * match exactly.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.send.FQSoapSender;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class ProxyBPPCPatientPublishFQHandler extends BaseFwHandle<ForwardDto, Object>
  {
  public final static String name = "BPPCPatientPublish";

  public ProxyBPPCPatientPublishFQHandler( )
    {

    }

  public Object queueOrProcessMessage( ArchiveLogMessage log, CodeMap destinationCfg, String patID, boolean isFeed, boolean isAsynch ) throws Exception
    {
    ForwardDto dto = ForwardDto.createFreshInstance( );
    // The forward group comes from "threadGroup", with "defaultGr" when unset.
    dto.setForwardGroup( destinationCfg.getCIValue( "threadGroup", "defaultGr" ) );

    // Stored as the text "true" or "false"; processEntry compares against exactly these strings.
    dto.setProp( "isFeed", isFeed + "" );
    dto.setProp( "pid", patID );

    dto.setProp( "hl7SndApp", destinationCfg.getCIValue( "hl7SndApp", "EldaZoApp" ) );
    dto.setProp( "hl7SndFac", destinationCfg.getCIValue( "hl7SndFac", "EldaZoFac" ) );
      
    // The receiver app and facility may be null, and both connection configs receive the same
    // pair.
    dto.setProp( "hl7RecApp", destinationCfg.getCIValue( "hl7RecApp", null ) );
    dto.setProp( "hl7RecFac", destinationCfg.getCIValue( "hl7RecFac", null ) );
      
    dto.setProp( "localPdqUrl", destinationCfg.getNotNull( "localPdqUrl" ) );
    dto.setProp( "centralPixUrl", destinationCfg.getNotNull( "centralPixUrl" ) );

    return addEntry( new BaseFwEntry<ForwardDto>( dto, log ), isAsynch );
    }

  /**
   * The queued entry is the DTO itself, with no copy or conversion.
   */
  protected ForwardDto createqueueEntry( BaseFwEntry<ForwardDto> data ) throws Exception
    {
    return data.getData( );
    }

  public Object processEntry( DtoOutputListner l, ForwardDto dto, FQTimeLine timeline ) throws Exception
    {
    // The listener must be an ArchiveLogMessage. The timing part opened here is closed in finally,
    // so it also closes when the HL7 call throws.
    STL stl = ( (ArchiveLogMessage) l ).stl( );
    stl.startPart( getClass( ), "processEntry" );
    try
      {
      SpiritHL7ConnectionCfg localPdqCfg = createConnectionCfg( (String) dto.getProp( "localPdqUrl" ),
                                                                (String) dto.getProp( "hl7RecApp" ),
                                                                (String) dto.getProp( "hl7RecFac" ),
                                                                ((ArchiveLogMessage) l) );
      SpiritHL7ConnectionCfg centralPixCfg = createConnectionCfg( (String) dto.getProp( "centralPixUrl" ),
                                                                (String) dto.getProp( "hl7RecApp" ),
                                                                (String) dto.getProp( "hl7RecFac" ),
                                                                ((ArchiveLogMessage) l) );

      BPPCPublishPatientUtil bppcUtil = new BPPCPublishPatientUtil( localPdqCfg,
                                                                    centralPixCfg,
                                                                    (String) dto.getProp( "hl7SndApp" ),
                                                                    (String) dto.getProp( "hl7SndFac" ) );
      String pid = (String) dto.getProp( "pid" );
      String isFeed = (String) dto.getProp( "isFeed" );

      // Any isFeed value other than "true" or "false" throws IllegalArgumentException. The value
      // "false" deletes the patient.
      if( isFeed.equals( "false" ) )
        bppcUtil.deletePatient( pid, (ArchiveLogMessage) l );
      else if( isFeed.equals( "true" ) )
        bppcUtil.feedPatient( pid, (ArchiveLogMessage) l );
      else throw new IllegalArgumentException( "isFeed can only be true or false => received :" + isFeed );
      }
    finally
      {
      stl.stopActPart( );
      }
    // Results of the HL7 calls are not returned; success is signalled only by not throwing.
    return null;
    }

  public String getName( )
    {
    return name;
    }

  public static SpiritHL7ConnectionCfg createConnectionCfg( String v3Url, String recApp, String recFac, ArchiveLogMessage l ) throws Exception
    {
    HL7NetworkConnection connection = new HL7NetworkConnection( v3Url, v3Url, 0 );
    connection.setHL7Encrypted( v3Url.startsWith( "https" ) );
    HL7Device device = ProxyHl7V2FwHandler.setupDevice( l, connection.isHL7Encrypted( ) );
    connection.setHL7CipherSuite( FQSoapSender.getCiphers( ) );
    SpiritHL7ConnectionCfg connectCfg = new SpiritHL7ConnectionCfg( device, connection, recApp, recFac );
    return connectCfg;
    }
  }
