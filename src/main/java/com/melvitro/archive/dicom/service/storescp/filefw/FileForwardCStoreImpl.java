/*
 * Receives DICOM C-STORE requests and spools each instance as a file into its own directory, so
 * that a store-and-forward manager can send the images on later. The first doCStore call builds a
 * FileForwardCStoreImplAssoc, which picks a storage mount, creates a GUID-named directory and
 * registers a forward listener; later calls reuse that handle. Each request is parsed into a
 * OneInstance up to the pixel data and written to a file named by its SOP instance UID,
 * compressing native pixels when a compress role asks for it. The instance is then recorded per
 * SOP class and transfer syntax and queued with the forward manager. When forward entries are
 * flushed, a copy of the directory path and that class-to-syntax map is saved as properties of
 * each entry. On release the directory is removed if it is empty, and the collected store-info
 * handlers start notifying.
 */
package com.melvitro.archive.dicom.service.storescp.filefw;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.StoreLogWritter;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.dicom.service.storescp.storeImpl.BaseCStoreImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.mailnotifier.StoreInfoNotifierCall;
import com.melvitro.dcm.codec.CompressCmd;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.forward.ordermanag.ForwardHandleListener;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoNotifier;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class FileForwardCStoreImpl extends BaseCStoreImpl{
	private static final String SpoolToFileCStoreDir = "SpoolToFileCStoreDir";
	private static final DcmParserFactory pf = DcmParserFactory.getInstance();
	
	/**
	 * Created by the first doCStore and kept for the life of this object; releaseAssoc reads its
	 * directory.
	 */
	private FileForwardCStoreImplAssoc assocHandle = null;
	private DcmSrvCfg dcmSrvCfg = null;
	/**
	 * Store-info handlers collected by createStoreInfoHandler across all stores on this object,
	 * each one new when added.
	 */
	private ArrayList<StoreInfoHandler> infoHandler = new ArrayList<StoreInfoHandler>();
	
	public FileForwardCStoreImpl(DcmSrvCfg dcmSrvCfg) {
		super(dcmSrvCfg);
		this.dcmSrvCfg = dcmSrvCfg;
	}

	@Override
	public void doCStore(Association activeAssoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException,Exception {
		// The association passed on the first call fixes the AE settings, the spool directory and
		// the forward manager for all later calls.
		if(assocHandle == null)assocHandle = new FileForwardCStoreImplAssoc(activeAssoc);
		assocHandle.store(rq, rspCmd);
	}
	
	
	@Override
	public void releaseAssoc(Association assoc){
		log.info("received release assoc trigger");
		// delete temp direcory if empty
		if(assocHandle != null && assocHandle.dir.listFiles().length == 0){
			log.info("directory :" + assocHandle.dir.getAbsolutePath()+ ", has NO files - delete dir");
			assocHandle.dir.delete();
		}
		
		// Handlers are started only here, after every store on this object has run.
		for (StoreInfoHandler h : infoHandler) {
			h.startNotify();
		}
	}
	
	/**
	 * Holds the per-association state: AE settings, the spool directory, the forward manager and
	 * the map of SOP classes to received syntaxes.
	 */
	class FileForwardCStoreImplAssoc{
		private StoreContainerRunning seriesContainers= null;
		DcmSrvNetworkAeCfg dcmSrvNAe;
		private File dir = null;
		private ArchiveLogMessage log = null;
		StoreForwardManag forwardManag;
		Association assoc;

		// SOP class UID -> received transfer syntax UIDs
		private HashMap <String,ArrayList<String>> classTsxMapActive = new HashMap <String,ArrayList<String>>();
		/**
		 * Built by beforeDBFlusherDtos and attached to each forward entry by beforeDBFlusherDto;
		 * null until the first build.
		 */
		private HashMap<String,Object> props = null;
		
		public FileForwardCStoreImplAssoc(Association assoc) throws Exception {
			this.assoc = assoc;
			
			log =getLog();
			log.startPart(getClass(),"init");
			dcmSrvNAe = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(assoc.getCalledAET());
			// Copies the AE's flush-to-database-on-release setting onto the association as the
			// property FlushOnReleaseImpl.
			assoc.putProperty("FlushOnReleaseImpl",dcmSrvNAe.getStoreSettings().getFlushToDBOnRelease());
			
			seriesContainers = dcmSrvNAe.getUsedSeriesContainers(assoc.getCallingAET());
			// The best mount of the calling AE's series containers hosts a new GUID-named
			// subdirectory for this handle.
			StoreContainer storeContainer = seriesContainers.getBestMnt(log);
			dir = new File(storeContainer.getSeriesContainer(), Utilities.generateGUID(new Object()));
			dir.mkdirs();
			log.info("new FileForwardCStoreImplAssoc created for directory :"+ dir );
			
			log.startPart(getClass(),"initStoreForwardManag");

			forwardManag = new StoreForwardManag("IMG_FILE_FORWARD",assoc.getCalledAET(), assoc.getCallingAET(), dcmSrvNAe.getUsedStoreForwardGroups(assoc.getCallingAET()), log, null,new ForwardHandleListener(){

				public void init(ForwardHandle h, ForwardDto dto) {
					log.info("FileForwardCStoreImplAssoc ForwardHandleListener init ..");
				}

				public void beforeDBFlusherDtos(ForwardHandle h) {
					log.info("FileForwardCStoreImplAssoc ForwardHandleListener beforeDBFlusherDtos ..");
					// Uses the same monitor as the map update in store, so the copy never sees a
					// list while an entry is being added.
					synchronized (FileForwardCStoreImplAssoc.this) {
						// A copy of the map and its lists is stored, so stores after this point do
						// not change what props refers to.
						HashMap <String,ArrayList<String>> classTsxMapPorp = new HashMap <String,ArrayList<String>>();
						for (String key : classTsxMapActive.keySet()) {
							classTsxMapPorp.put(key, new ArrayList<String>(classTsxMapActive.get(key)));
						}
						props = new HashMap<String,Object> ();
						props.put("DIR",dir.getAbsolutePath());
						props.put("classTsxMap",classTsxMapPorp);
					}
				}

				// Attaches the shared props map to the entry and saves it; a failed save is only
				// logged and does not stop the flush.
				public void beforeDBFlusherDto(ForwardHandle h,ForwardDto dto) {
					log.info("FileForwardCStoreImplAssoc ForwardHandleListener beforeDBFlusherDto PROPS :"+props);
					dto.setPropMap(props);
					try {
						dto.saveProps();
					} catch (Exception e) {
						getLog().addError("Error while saving props",e);
					}
				}
			});
			
			// The two stops close initStoreForwardManag and then init, in the reverse of the order
			// they were opened.
			log.stopActPart();
			log.stopActPart();

		}
		
		 void store(Dimse rq, Command rspCmd) throws IOException, DcmServiceException,Exception {
			log.startPart(getClass(),"storeOneInstance");
			long stop = System.currentTimeMillis();
			OneInstance instance = null;
			Command rqCmd = rq.getCommand();
			
			String sopInstUid = rqCmd.getAffectedSOPInstanceUID();
			instance = new OneInstance(dcmSrvNAe,rq);
			// The file is named by the command's affected SOP instance UID, not the UID read from
			// the dataset.
			File file = new File(dir, sopInstUid);
			// For example, "1.2.840" resolves to dir/1.2.840 and passes, while "../x" or "a/b"
			// resolve to another parent and are rejected with ProcessingFailure.
			if(!isDirectChildOf(dir, file)){
				log.error("Invalid SOP Instance UID for file name: " + sopInstUid, null);
				throw new DcmServiceException(Status.ProcessingFailure, "Invalid SOP Instance UID: " + sopInstUid);
			}

			if(log.shouldLogFine()){
				log.addFine("FileForwardCStoreImplAssoc store instance  "+ file.getAbsolutePath());
			}
			
			// On a write failure the partial file is deleted and the exception propagates before
			// the instance is recorded or queued.
			instance.store(file,rq);
			createStoreInfoHandler(instance, assoc.getCallingAET(), assoc.getCalledAET());
			

			try {
				log.startPart(getClass(),"addImg2FwManager");
				// Synchronized on this handle, the monitor that beforeDBFlusherDtos uses for its
				// copy.
				synchronized (this) {
					ArrayList<String> tsxList = classTsxMapActive.get(rqCmd.getAffectedSOPClassUID());
					if(tsxList == null){
						tsxList = new ArrayList<String>();
						classTsxMapActive.put(rqCmd.getAffectedSOPClassUID(), tsxList);
					}
					// Each syntax is listed once per SOP class, and it is the received syntax even
					// when the file was written compressed.
					if(!tsxList.contains(rq.getTransferSyntaxUID())){
						tsxList.add(rq.getTransferSyntaxUID());
					}
				}
				
				forwardManag.addToImgForwardDto(instance.patientID, instance.studyInstanceUID,instance.seriesInstanceUID, instance.sopInstanceUID, log, assoc.getCalledAET());
				
				log.stopActPart();

			} catch (Throwable e) {
				log.error("Error while writting file",e);
				throw new DcmServiceException(Status.ProcessingFailure,e);
			}
			
			
			
			
			log.startPart(getClass(),"writeInfoLog");
			// Logs the file size in bytes and the milliseconds elapsed since store began.
			StoreLogWritter.writeLog(instance.ds.getString(Tags.Modality), assoc.getCalledAET(), assoc.getCallingAET(), instance.patientID, instance.ds.getString(Tags.PatientName), instance.studyInstanceUID, instance.seriesInstanceUID,instance.sopInstanceUID, file.length()+"", (System.currentTimeMillis()-stop)+"");
			log.stopActPart();
			log.stopActPart();
		}
		
		/**
		 * Canonical paths resolve ".." and links, so only a file whose real parent is the base
		 * directory counts.
		 */
		private boolean isDirectChildOf(File base, File f) throws IOException {
			File parent = f.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(base.getCanonicalFile());
		}
		
		private StoreInfoHandler createStoreInfoHandler(OneInstance instance,String calling, String called) throws Exception {
			// For example, patient P1 sent from MOD to ARC gives the id "P1-CStore-MOD-to-ARC";
			// logId leaves out the patient.
			String id = instance.patientID +"-CStore-"+ calling + "-to-" + called;
			String logId = "CStore-"+ calling + "-to-" + called;
			// For example, a configured 30 gives 30000.
			int delaySec = DcmDeviceCfg.getInstance().getStoreNotifierDelay()*1000;// configured delay in milliseconds
			StoreInfoHandler storeInfoHandler = StoreInfoNotifier.getInstance().getStoreInfoHandler(logId, id, instance.ds, delaySec);
			// Only a handler that is not old is collected and announced; an old one is only
			// logged.
			if(!storeInfoHandler.isOld()){
				infoHandler.add(storeInfoHandler); 
				long stop = System.currentTimeMillis();
				new StoreInfoNotifierCall().newCStoreInfoHandlerCreated(id, delaySec, called, calling, dcmSrvNAe, log, storeInfoHandler);
				
				if(log.shouldLog(Level.FINE))log.addFine("# FileForwardCStoreImplAssoc newCStoreInfoHandlerCreated in >" + (System.currentTimeMillis()-stop));

				// With no listeners the handler is notified at once and null is returned, though
				// it stays in infoHandler.
				if(storeInfoHandler.getListener().size()==0){
					if(log.shouldLog(Level.FINE))log.addFine("# FileForwardCStoreImplAssoc no storeInfoHandlerListener found set storeInfoHandler to NULL ...");
					storeInfoHandler.notifyNow();
					storeInfoHandler = null;
				}
			}else{
				if(log.shouldLog(Level.FINEST))log.addFinest("# FileForwardCStoreImplAssoc old storeInfoHandler found ........ id = "+storeInfoHandler.getId());
			}
			return storeInfoHandler;
		}
	}
	
	/**
	 * Parses one request up to its pixel data, keeps the key UIDs, and picks the transfer syntax
	 * the file is written in.
	 */
	class OneInstance{
		String patientID;
		String studyInstanceUID;
		String seriesInstanceUID;
		String sopInstanceUID;
		String sopClassUID;
		String tsx;
		Dataset ds;
		DcmDecodeParam decParam;
		DcmParser parser;
		
		public OneInstance(DcmSrvNetworkAeCfg dcmSrvNAe, Dimse rq) throws IOException {
			Command rqCmd=rq.getCommand();
			ds = StoreSCP.getDcmObjectFactory().newDataset();
			parser = pf.newDcmParser(rq.getDataAsStream());
			parser.setDcmHandler(ds.getDcmHandler());			
			decParam = DcmDecodeParam.valueOf(rq.getTransferSyntaxUID());
			// Parsing stops at PixelData and leaves its value in the stream, so store can copy or
			// compress it in chunks.
			parser.parseDataset(decParam, Tags.PixelData);
			
			patientID = ds.getString(Tags.PatientID);
			studyInstanceUID = ds.getString(Tags.StudyInstanceUID);
			seriesInstanceUID = ds.getString(Tags.SeriesInstanceUID);
			sopInstanceUID =ds.getString(Tags.SOPInstanceUID);
			sopClassUID = ds.getString(Tags.SOPClassUID);
			tsx = rq.getTransferSyntaxUID();
			
			
			StringBuffer sb = new StringBuffer("\n");
			sb.append("Pat: " + ds.getString(Tags.PatientName) + " ID: " + patientID +"\n");
			sb.append("Sty:  " + studyInstanceUID + "    Ser:"+ seriesInstanceUID + "    Ins:" + sopInstanceUID );
			log.addInfo(sb.toString());


			// The compress role's syntax is used only when parsing stopped at PixelData with a
			// defined length and a role exists; an undefined length (-1) or no pixel data keeps
			// the received syntax.
			CompressRole compRole = dcmSrvNAe.getUsedCompressRole();
			ds.setFileMetaInfo(StoreSCP.getDcmObjectFactory().newFileMetaInfo(rqCmd.getAffectedSOPClassUID()
											,rqCmd.getAffectedSOPInstanceUID(),
											parser.getReadTag() == Tags.PixelData && parser.getReadLength() != -1 && compRole!=null
											? compRole.getCompressTsxFor(rqCmd.getAffectedSOPClassUID(),rq.getTransferSyntaxUID())
											: rq.getTransferSyntaxUID()));
		}
		
		  
		/**
		 * Writes the header, then copies, re-wraps or compresses the pixel value straight from the
		 * request stream, then writes the attributes that follow PixelData.
		 */
		private void store(File f, Dimse rq) throws Exception{
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
			try {
				String tsx = ds.getFileMetaInfo().getTransferSyntaxUID();
				DcmEncodeParam encParam = DcmEncodeParam.valueOf(tsx);
				CompressCmd compressCmd = null;
			
				// A compressor is needed only when native input goes to an encapsulated syntax,
				// and it may coerce the dataset before it is written.
				if (!decParam.encapsulated && encParam.encapsulated) {
					compressCmd = CompressCmd.createCompressCmd(ds, tsx);
					compressCmd.coerceDataset(ds);
				}
				// Writes the file meta information and the attributes parsed so far, which all
				// come before PixelData.
				ds.writeFile(os, encParam);
				// Without pixel data the dataset is already complete, and finally closes the
				// stream.
				if (parser.getReadTag() != Tags.PixelData) {
					log.addFinest("# AssocHandle.storeToSingelFile storeToFile parser.getReadTag() != Tags.PixelData return .... has No Pixels");
					return;
				}
				int len = parser.getReadLength();
				InputStream in = parser.getInputStream();
				byte[] buffer = new byte[dcmSrvCfg.getConnectSettings().getBufferSize()];
				if (encParam.encapsulated) {
					// Encapsulated pixel data is written with undefined length and closed by the
					// sequence delimiter written below.
					ds.writeHeader(os, encParam, Tags.PixelData, VRs.OB,-1);
					if (decParam.encapsulated) {
						// Each parseHeader reads the next item header; items are copied one by one
						// until a tag other than Item is read.
						parser.parseHeader();
						while (parser.getReadTag() == Tags.Item) {
							len = parser.getReadLength();
							ds.writeHeader(os, encParam, Tags.Item, VRs.NONE,len);
							copy(in, os, len, buffer);
							parser.parseHeader();
						}
					} else {
						// The compressor may not read the whole native value, so the rest is
						// skipped; for example, a length of 524288 with 524000 read skips 288.
						int read = compressCmd.compress(decParam.byteOrder,parser.getInputStream(), os);
						in.skip(parser.getReadLength()- read);
					}
					ds.writeHeader(os, encParam, Tags.SeqDelimitationItem, VRs.NONE, 0);
				} else {
					// Keeps the received VR and defined length and copies the value unchanged.
					ds.writeHeader(os, encParam,Tags.PixelData,parser.getReadVR(), len);
					copy(in, os, len, buffer);
				}
				// Reads the attributes after PixelData to the end of the stream and writes the
				// subset from PixelData onward, since the earlier ones are already in the file.
				parser.parseDataset(decParam, -1);
				ds.subSet(Tags.PixelData, -1).writeDataset(os,encParam);
			} catch (Exception e) {
				log.error("Error while saving file",e);
				// The stream is closed before the delete so the file can be removed; finally then
				// closes it again.
				if(os != null)os.close();
				f.delete();
				throw e;
			}finally{
				if(os != null)os.close();
			}
			
		}
		
		/**
		 * Reads at most one buffer at a time until totLen bytes are copied; for example, 10000
		 * bytes with a 4096-byte buffer take reads of 4096, 4096 and 1808. An early end of the
		 * stream throws EOFException.
		 */
		private void copy(InputStream in, OutputStream out, int totLen, byte[] buffer) throws IOException {
			for (int toRead = totLen, len = 0; toRead > 0; toRead -= len) {
				len = in.read(buffer, 0, Math.min(toRead, buffer.length));
				if (len == -1) {
					throw new EOFException();
				}
				out.write(buffer, 0, len);
			}
		}
	}

}
