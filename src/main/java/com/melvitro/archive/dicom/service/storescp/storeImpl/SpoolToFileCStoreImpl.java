/*
 * Receives C-STORE requests and spools each instance's data set to its own file in a directory
 * that is resolved once per handler. The file is named after the SOP Instance UID. On its first
 * call, doCStore builds a SpoolToFileAssoc, which uses the called AE's configuration and series
 * containers to pick the target directory, and every later call reuses it. store writes DICOM file
 * meta information followed by the incoming bytes and then releases the writer. Any failure is
 * reported as a processing-failure status.
 */
package com.melvitro.archive.dicom.service.storescp.storeImpl;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.FileContainer;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.util.flreadwrite.FLWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.dict.Status;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class SpoolToFileCStoreImpl extends BaseCStoreImpl
{
   private static final String      SpoolToFileCStoreDir = "SpoolToFileCStoreDir";
   private static final DcmParserFactory pf   = DcmParserFactory.getInstance();
   private String[]                 seriesContainers     = null;

   private SpoolToFileAssoc         spoolToFileAssoc     = null;
   private DcmSrvCfg                dcmSrvCfg            = null;

   public SpoolToFileCStoreImpl(DcmSrvCfg dcmSrvCfg)
   {
      super(dcmSrvCfg);
      this.dcmSrvCfg = dcmSrvCfg;
   }

   /**
    * The helper is built from the first request's association only. The directory it resolves,
    * keyed by that call's called and calling AE titles, is then used for every later request on
    * this instance.
    */
   @Override
   public void doCStore(Association activeAssoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException, Exception
   {
      if (spoolToFileAssoc == null)
      {
         spoolToFileAssoc = new SpoolToFileAssoc(activeAssoc);
      }

      spoolToFileAssoc.store(rq, rspCmd);
   }

   class SpoolToFileAssoc
   {
      private StoreContainerRunning seriesContainers = null;
      private DcmSrvNetworkAeCfg dcmSrvNAe;
      private File dir           = null;

      private ArchiveLogMessage log            = null;
      private boolean renameExist = false;
      private int  waitCnt = 0;
      private int waitTime;
      /**
       * Resolution runs in order: the AE config for the called title, then the containers that
       * config allows for the calling title, then a file location keyed by both titles. That
       * location's directory becomes the spool target.
       */
      public SpoolToFileAssoc(Association assoc) throws Exception
      {
         dcmSrvNAe = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(assoc.getCalledAET());

         seriesContainers = dcmSrvNAe.getUsedSeriesContainers(assoc.getCallingAET());
         FileContainer fc = new FileContainer(seriesContainers, assoc.getCalledAET(),getLog());
         FileLocationDto fl = fc.getFileLocationDto("SpoolToFileAssoc." + assoc.getCalledAET() + "." + assoc.getCallingAET());
         dir = fl.toDir();
         log = getLog();
      }

      /**
       * Rejects a name whose canonical path falls outside the spool directory. The separator is
       * appended to the prefix so that a sibling such as /spool2 does not pass a check for /spool.
       * For example, "../x" under /spool resolves to /x and throws IOException.
       */
      private File fileInDir(String name) throws IOException
      {
         File file = new File(dir, name);
         String base = dir.getCanonicalPath();
         String prefix = base.endsWith(File.separator) ? base : base + File.separator;
         if (!file.getCanonicalPath().startsWith(prefix))
         {
            throw new IOException("Invalid SOP Instance UID for file name: " + name);
         }
         return file;
      }
      



      /**
       * The meta information is built from the request's SOP class, instance UID and transfer
       * syntax and is written before any data bytes. The data then follows in chunks of the
       * configured buffer size.
       */
      void store(Dimse rq, Command rspCmd) throws IOException, DcmServiceException, Exception
      {
         long stop = System.currentTimeMillis();
         InputStream in = rq.getDataAsStream();
         BufferedOutputStream out = null;
         FLWriter writer = null;
         boolean writeError = false;

         try
         {
            Command rqCmd = rq.getCommand();
            String sopInstUid = rqCmd.getAffectedSOPInstanceUID();
            log.addInfo("SpoolToFileAssoc store instance  "+sopInstUid);
            File file = fileInDir(sopInstUid);
            writer = new FLWriter(file,log);
            out = new BufferedOutputStream(writer.openFile(log));

            FileMetaInfo fmi = StoreSCP.getDcmObjectFactory().newFileMetaInfo(rqCmd.getAffectedSOPClassUID(), sopInstUid, rq.getTransferSyntaxUID());
            fmi.write(out);

            final int bufferSize = dcmSrvCfg.getConnectSettings().getBufferSize();
            byte[] buffer = new byte[bufferSize];
            int len;
            // toRead starts at Integer.MAX_VALUE, so in practice the copy ends when read returns
            // -1. The return on -1 still runs the finally block.
            int toRead = Integer.MAX_VALUE;
            while (toRead > 0)
            {
               len = in.read(buffer, 0, Math.min(toRead, buffer.length));
               if (len == -1)
               {
                  return;
               }
               out.write(buffer, 0, len);
               toRead -= len;
            }
         }
         catch (Throwable e)
         {
            // The flag tells writer.free that the file is incomplete. Every Throwable, including a
            // failed path check or a failure opening the file, reaches the caller as
            // ProcessingFailure.
            writeError = true;
            throw new DcmServiceException(Status.ProcessingFailure, e);
         }
         finally
         {
            log.addInfo("SpoolToFileAssoc store in "+(System.currentTimeMillis() - stop));
            // writer is still null when the failure came before it was created, such as an invalid
            // UID, and then nothing is released.
            if (writer != null)
            {
               writer.free(out, log,writeError);
            }
         }
      }

   }
}
