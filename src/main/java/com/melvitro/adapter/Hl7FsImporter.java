/*
 * Polls one directory for HL7 message files, hands each .dat file to an adapter handler, and
 * writes an acknowledgement file for it into a success or failure directory. The loop in run runs
 * an age check over all configured directories when it is due, then calls scan, then sleeps for
 * the scan interval. scan reads each file through the lower-layer reader, parses and processes it,
 * writes an OK_ or NOK_ acknowledgement, and then moves the input to the backup directory or
 * deletes it. startImporter starts the thread, and stopImporter ends the loop through the shared
 * running flag.
 */
package com.melvitro.adapter;

import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.Hl7AdapterHandler;
import com.lanbelor.hl7v2.protocol.TmedLLPReader;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;
import com.melvitro.util.FileSorter;
import com.melvitro.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * Runs as its own thread for one import directory; the parser and llp fields are used only from
 * scan, which runs only on this thread.
 */
public class Hl7FsImporter extends Thread{

	private String 	Hl7FsImportName = null;
	private File 	Hl7FsImportDir = null;
	private File 	acDirSucces = null;
	private File 	acDirFailed = null;
	private File 	backUpDir = null;
	/**
	 * Read on every loop pass, so a change through the setter takes effect at the next sleep.
	 */
	private int 	Hl7FsImportScanTimeSec;
	
	/**
	 * Checked by run before each pass and by scan before each file; clearing it lets the current
	 * file finish before the importer stops.
	 */
	private boolean running = true;
	private GenericParser parser = new GenericParser();
	/**
	 * Starts at 0, so the first loop pass always runs the old-file check.
	 */
	private long lastCheckTimeAcDirs = 0;
	
	/**
	 * Count and unit letter for the interval between old-file checks; the constructor overwrites
	 * them from "count.unit" text, e.g. "12.m" gives 12 and "m".
	 */
	private String checkHoursPrefix 	= "h";
	private int    checkHours 			= 5; //check for old ac msg ..
	/**
	 * Same form for the age at which a file is reported as old and, if DeleteMsgsIFOlder is set,
	 * deleted.
	 */
	private String warnTimeOldFilesPrefix 	= "h";
	private int    warnTimeOldFiles 		= 5;
	private boolean DeleteMsgsIFOlder 		= false;
	/**
	 * Read once, when the importer is built.
	 */
	private String deviceName = DcmDeviceCfg.getInstance().getDeviceName();
	/**
	 * One protocol instance is reused for every file; readHl7Msg attaches the current log to it
	 * before each read.
	 */
	private TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
	
	private boolean sortFilesAsc 		= true;
	/**
	 * "no_sort" skips sorting; any other value is passed to FileSorter together with sortFilesAsc.
	 */
	private String sortFilesBy 			= "";

	/**
	 * Acknowledgement template used when no MSH segment could be taken from the input; failedAc
	 * replaces the placeholder with the escaped error text.
	 */
	private String defFaildAc = "MSH|^~\\&|||||20061107171417.468+0100||ACK|unknown_msg_id|T|2.5\r" +
								"MSA|AE|16589359|SPIRIT_ERROR_TXT\r" +
								"ERR|^^^207&Application Internal Error&HL70357";

	/**
	 * Rejects names that start with a dot, so hidden files are neither imported nor age-checked.
	 */
	private FileFilter fileFilter = null;
	

	private static Category sysLog = Category
	.getInstance("spirit.hl7.Hl7FsImporter");
	
	public Hl7FsImporter(String  hl7FsImportName, 
						 int     hl7FsImportScanTimeSec, 
						 File 	 hl7FsImportDir,
						 File 	 acDirSucces,
						 File 	 acDirFailed,
						 File 	 backUpDir,
						 String checkForOldMsgTime,
						 String warnIFFileOlderTime,
						boolean DeleteMsgsIFOlder,
						boolean sortFilesAsc,
						String sortFilesBy) throws Exception{

		
		this.fileFilter = new FileFilter() {
				
				public boolean accept(File pathname) {
					if( pathname.getName().startsWith(".") ){
						sysLog.info("Hl7FsImporter FileFilter ... ignore file :" + pathname.getName() );
						return false;
					}
					return true;
				}
			};			
		
		
		this.sortFilesAsc = sortFilesAsc;
		this.sortFilesBy  = sortFilesBy;
		
		this.DeleteMsgsIFOlder = DeleteMsgsIFOlder;
		this.acDirFailed = acDirFailed;
		this.acDirSucces = acDirSucces;
		this.backUpDir = backUpDir;
		 
		this.Hl7FsImportDir = hl7FsImportDir;
		this.Hl7FsImportName = hl7FsImportName;
		this.Hl7FsImportScanTimeSec = hl7FsImportScanTimeSec;
		
		// The directories are created up front; only the backup directory may be null, and in that
		// case processed files are deleted instead of moved.
		this.Hl7FsImportDir.mkdirs();
		if( backUpDir != null )
			this.backUpDir.mkdirs();
		this.acDirFailed.mkdirs();
		this.acDirSucces.mkdirs();

		checkForOldMsgTime = checkForOldMsgTime.trim();
		// A dot at index 0 does not count as a separator, so ".h" reaches parseInt and throws;
		// with no dot, only the count is set and the unit keeps its default "h".
		if( checkForOldMsgTime.indexOf(".") >0 ){
			this.checkHours = Integer.parseInt( checkForOldMsgTime.substring(0, checkForOldMsgTime.indexOf(".") ) );
			this.checkHoursPrefix = checkForOldMsgTime.substring(checkForOldMsgTime.indexOf(".")+1, checkForOldMsgTime.length() );
		}else
			this.checkHours = Integer.parseInt(checkForOldMsgTime);

		warnIFFileOlderTime = warnIFFileOlderTime.trim();
		if( warnIFFileOlderTime.indexOf(".") >0 ){
			this.warnTimeOldFiles = Integer.parseInt( warnIFFileOlderTime.substring(0, warnIFFileOlderTime.indexOf(".") ) );
			this.warnTimeOldFilesPrefix = warnIFFileOlderTime.substring(warnIFFileOlderTime.indexOf(".")+1, warnIFFileOlderTime.length() );
		}else
			this.warnTimeOldFiles  = Integer.parseInt(warnIFFileOlderTime);

		
	}
	
	public void run(){
		
		while( running ){
			try{
				sysLog.info("Hl7FsImporter scan run..."+Hl7FsImportName);
				
				long check = getCheckMil(checkHoursPrefix,checkHours);
				
				// With 5 and "h", check is 18,000,000 ms, so the directories are checked at most
				// once every five hours, measured from the end of the previous check.
				if( ( System.currentTimeMillis() - lastCheckTimeAcDirs ) > check ){
					
					checkDirsForOldAc();
					// set new last Check Time ...
					lastCheckTimeAcDirs = System.currentTimeMillis();
				}
				
				scan();
				
			}catch( Exception e ){
				e.printStackTrace();
			}
			try {
				sleep( Hl7FsImportScanTimeSec * 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 *  checks for old files ...
	 */
	private void checkDirsForOldAc(){
		
		ArchiveLogMessage log = new ArchiveLogMessage(
				new Action("Hl7FsImporter"),
				this.Hl7FsImportName + "checkDirsForOldAc ",
				deviceName);
		

		try{
			
			log.addInfo("start to checkDirsForOldMsgs ...");
			log.addInfo("CheckTimeForOldMsg " + checkHours + "." + this.checkHoursPrefix);
			log.addInfo("WarnIfMsgOlder " + warnTimeOldFiles+ "." + this.warnTimeOldFilesPrefix);
			log.addInfo("DeleteMsgsIFOlder " + this.DeleteMsgsIFOlder);

			checkForOld( this.Hl7FsImportDir  , log);
			checkForOld( this.acDirSucces     , log);
			checkForOld( this.acDirFailed     , log);
			
			if( this.backUpDir != null)
				checkForOld( this.backUpDir       , log);			
			
		}finally{
			// Written in finally, so the collected entries are emitted even if a directory check
			// throws.
			log.log();
		}
		
	}


	/**
	 * Lists the files in dir through Util with the dot filter and reports each one whose age,
	 * counted in warnTimeOldFiles units, reaches the limit.
	 */
	private void checkForOld( File dir, ArchiveLogMessage log ){
		ArrayList list = new ArrayList();
		log.addInfo("start to convertDirOrFileToList >"+dir.getName());
		Util util = new Util();
		list = util.convertDirToList(dir, list, this.fileFilter);
		log.addInfo("check dir >"+dir.getAbsolutePath() + " fileCnt >" +list.size());
		
		
		for (int i=0;i<list.size(); i++ ){
			File f = (File) list.get(i);
			
			// Directories and non-.dat entries are only warned about; they still go through the
			// age check below and can be deleted like any other file.
			if( f.isDirectory() ){
				log.addWarn("is not a file ?? is a Dir ?? >"+f.getAbsolutePath());
			}
			
			if( !f.getName().endsWith(".dat") ){
				log.addWarn("file ext. is not (.dat) >"+f.getAbsolutePath());
			}

			long fileAge = System.currentTimeMillis()-f.lastModified();
			// Age is truncated to whole units: 5 h 59 min with unit "h" gives 5, which meets a
			// limit of 5.
			long time = getCheckTime( this.warnTimeOldFilesPrefix, fileAge );
			
			if( time >= this.warnTimeOldFiles ){
				log.addWarn("file is >" +  time + "" 
						+ this.warnTimeOldFilesPrefix + " old !! " + f.getAbsolutePath());
				
				if( this.DeleteMsgsIFOlder ){
					log.addWarn("DeleteMsgsIFOlder == true delete file >"+f.getAbsolutePath());
					f.delete();
				}else{
					log.addFinest("DeleteMsgsIFOlder == false no delete of file >"+f.getAbsolutePath());
				}
				
			}
			else{
				log.addFinest("file is >" + time + "" 
						+ this.warnTimeOldFilesPrefix + " old !! okay ..");	
			}
				
		}
		
	}
	
	public synchronized void stopImporter(
				ArchiveLogMessage log
				){

		
		// The flag is cleared before the interrupt, so a thread asleep between passes wakes and
		// exits at once, while a thread inside scan stops after its current file.
		running = false;
		log.addInfo("stop Hl7FsImporter >"+Hl7FsImportName);
		this.interrupt();
		log.addInfo("Hl7FsImporter >"+Hl7FsImportName + " stopped ...");
	}
	
	public synchronized void startImporter(
				ArchiveLogMessage log
				){

		log.addInfo("start Hl7FsImporter >"+Hl7FsImportName);
		log.addInfo("..... ( Hl7FsImportDir >"+Hl7FsImportDir+", acDirSucces >" + acDirSucces+", acDirFailed >"+acDirFailed);
		log.addInfo("..... Hl7FsImportScanTimeSec >"+Hl7FsImportScanTimeSec+" )");
		// A Thread can be started only once, so an importer that has been stopped cannot be
		// restarted through this method.
		this.start();
		log.addInfo("Hl7FsImporter >"+Hl7FsImportName + " started ...");

	}
	
	
	private void scan() throws Exception{
		ArrayList list = new ArrayList();
		Util util = new Util();
		sysLog.info("scan dir >"+this.Hl7FsImportDir.getAbsolutePath());
		
		list = util.convertDirToList(this.Hl7FsImportDir, list, this.fileFilter);
			
		sysLog.info( this.Hl7FsImportName + " file size >"+list.size() );
		
		// An empty directory returns before any ArchiveLogMessage is built, so idle passes write
		// only to sysLog.
		if( list == null || list.size() == 0 )
			return;
		
		ArchiveLogMessage log = new ArchiveLogMessage(
				new Action("Hl7FsImporter"),
				"Hl7FsImporter " + this.Hl7FsImportName + " scan dir " + this.Hl7FsImportDir.getAbsolutePath(),
				deviceName);
		
		// The log's current timer is saved here and restored in finally, so entries logged after
		// this scan fall back under the timer that was active before it.
		TransactionTimer timerOld = log.getTransactionTimer();
		
		TransactionTimer timerHl7Fw = log.addOrCreateTransactionTimer("[Hl7FsImport] scan dir :"+this.Hl7FsImportDir.getName()); 
		log.setTransactionTimer(timerHl7Fw);
		
		try{
			
			//sort files
			if ("no_sort".equalsIgnoreCase(sortFilesBy) ){
			    log.addFine("no sort of fileList !!");
			}
		    else{
		    	log.addFine("sort FileList : " + sortFilesBy +" / sortFilesAsc = "+this.sortFilesAsc );
		    	Collections.sort( list, new FileSorter( sortFilesBy, this.sortFilesAsc ) );
		    }					
			
		
			
			// Created once per scan and shared by all files in that pass.
			Hl7AdapterHandler handler = new Hl7AdapterHandler( TMEDDicomService.getInstance() );
			
			// The running check lets stopImporter end a long batch between files.
			for (int i=0;i<list.size() && running; i++ ){					
				File f = (File) list.get(i);						
								
				// Only .dat files are imported; inputs renamed with an _unableToWrite suffix no
				// longer match, so later scans skip them instead of importing them again.
				if( !f.getName().endsWith(".dat") ){
					sysLog.info("continue ... is not a .dat file !!!");
					continue;
				}
					
				
				TransactionTimer timerFile = timerHl7Fw.addChild("[Hl7FsImport] handle file :"+f.getName());
				log.addInfo("scan file >"+f.getAbsolutePath() + " / " + 
							f.lastModified() + " / " + new Date( f.lastModified() ) );
				
				// Declared outside the try so that a failure after parsing can still produce a
				// failed ack that answers the original header.
				Segment msh = null;
				
				try{						
					// read hl7msg
					
					TransactionTimer timerRead = timerFile.addChild("[Hl7FsImport] readHl7File :"+f.getName());
					
					Message msg = readHl7Msg( f, log);
					
					msh = (Segment)msg.get("MSH");
					
					Terser te = new Terser(msg);
					
					// Builds the type key from components 1 and 2 of MSH-9, e.g. "ADT" and "A01"
					// give "ADT_A01".
					String msg_Type = te.get("/MSH-9-1")+"_"+te.get("/MSH-9-2");
					
					
					timerRead.stopTimer();

					TransactionTimer timerOldFile = log.getTransactionTimer();
					
					// While the handler runs, the log's timer points at this file's timer; the
					// finally block restores the previous one.
					log.setTransactionTimer(timerFile);
					

					try{
						// An exception thrown here skips the inner catch and reaches the outer
						// one, so it produces a failed ack instead of a success ack.
						Message msgRsp = handler.processMessage( msg , this.Hl7FsImportName, msg_Type, log, false);
										
						try{
							// A response from the handler is written as the acknowledgement;
							// without one, a default ACK is built from the input's MSH.
							if( msgRsp != null )
								successAc( f, log, msgRsp );
							else
								successAc( f, log, msh );
							
							log.addInfo("Hl7FsImporter >"+this.Hl7FsImportName + " successAc written... delete msg file >"+f.getAbsolutePath());
							
							this.handleFileBackUp(f);
						}catch( Exception e ){
							// This catch also covers the backup step, so a failed move after the
							// ack was written also renames the input.
							log.addError("error writing successAc !!! for msg >"+f.getAbsolutePath() + " error :"+e.getMessage() , e);
							File fNew = new File( f.getAbsolutePath() + "_unableToWriteSuccessAc");
							log.addWarn("try to rename file >"+f.getAbsolutePath() + " to " +fNew);
										
							f.renameTo(fNew);
						}							
					}finally{
						log.setTransactionTimer(timerOldFile);
					}
					
				}catch( Exception e ){
					// Reached on read, parse or processing errors; msh is still null when reading
					// or parsing failed, so failedAc falls back to the template.
					log.addError("Error reading Hl7Msg >"+f.getAbsolutePath()+ " ... " + e.getMessage(),e);
					try{
						failedAc( f, log, msh , e.getMessage() );
						
						log.addInfo("Hl7FsImporter >"+this.Hl7FsImportName + " failedAc written... delete msg file >"+f.getAbsolutePath());
						
						this.handleFileBackUp(f);
					}catch( Exception e1 ){
						log.addError("error writing failedAc !!! for msg >"+f.getAbsolutePath() + " error :"+e1.getMessage() , e1);
						File fNew = new File( f.getAbsolutePath() + "_unableToWriteFailedAc");
						log.addWarn("try to rename file >"+f.getAbsolutePath() + " to " +fNew);
						f.renameTo(fNew);
					}
				}						
				
				timerFile.stopTimer();
			}
		}finally{
			timerHl7Fw.stopTimer();
			log.setTransactionTimer(timerOld);
			log.log();
		}
		
	}

	/**
	 * handle file backUpDir
	 * @param f
	 * @throws Exception
	 */
	private void handleFileBackUp( File f ) throws Exception{
		// The file keeps its name in the backup directory; if that move fails, a second try
		// appends the current milliseconds, and if that also fails the method throws, which makes
		// scan rename the input.
		if( this.backUpDir != null ){

			File ff = new File( this.backUpDir , f.getName() );
			
			boolean renamed = f.renameTo(ff);
			
			if( !renamed ){
				ff = new File( this.backUpDir , f.getName()+"_"+System.currentTimeMillis() );
				
				renamed = f.renameTo(ff);
				if( !renamed ){
					throw new Exception("unable to rename file >"+ f.getAbsolutePath()+ " to "+ ff.getAbsolutePath());
				}
			}
		}
		else
			f.delete();
	}
	
	private void successAc( File f, ArchiveLogMessage log, Segment msh ) throws Exception{
		log.addInfo("start successAc for file >" + f.getAbsolutePath());
		
		if( msh == null )
			throw new Exception("Segment msh == null ... unable to write successAc for file "+f.getAbsolutePath()) ;
		
		// makeACK builds an ACK that answers the given MSH.
		Message ac = DefaultApplication.makeACK( msh );
						
		String name = f.getName();
		// A leading d_ or D_ is swapped for OK_, so d_42.dat becomes OK_42.dat; any other name
		// gets OK_ prepended.
		if( name.startsWith("d_") || name.startsWith("D_") )
			name = "OK_" + name.substring(2, name.length() );
		else
			name = "OK_" + name;
		
		this.saveAcToFile( new File( this.acDirSucces , name) , parser.encode(ac), log );
	}
	
	/**
	 * Writes the handler's response as it is, under the same OK_ naming as the MSH variant.
	 */
	private void successAc( File f, ArchiveLogMessage log, Message ac ) throws Exception{
		log.addInfo("start successAc for file >" + f.getAbsolutePath());
		
		String name = f.getName();
		if( name.startsWith("d_") || name.startsWith("D_") )
			name = "OK_" + name.substring(2, name.length() );
		else
			name = "OK_" + name;
		
		this.saveAcToFile( new File( this.acDirSucces , name) , parser.encode(ac), log );
	}	
	private void failedAc( File f, ArchiveLogMessage log, Segment msh,  String errMsg) throws Exception{
		log.addInfo("start failedAc for file >" + f.getAbsolutePath());
		
		// exceptions without a message still get a failed ack
		if( errMsg == null )
			errMsg = "";
				
		// \r -> " "
		errMsg = errMsg.replaceAll("\r", " ");
		// CR separates HL7 segments, so both kinds of line break become spaces to keep the error
		// text inside one field.
		errMsg = errMsg.replaceAll("\n", " ");
				
		String failedAc = "";
		if( msh != null ){
			Message ack = DefaultApplication.makeACK( msh );
			
			Segment msa = (Segment) ack.get("MSA");
			
			// MSA-1 becomes AE (application error) and MSA-3 takes the error text, on an ACK built
			// from the input header.
			Terser.set( msa, 1, 0, 1,1, "AE");
			
			Terser.set( msa, 3, 0, 1,1, errMsg );
			
			// ERR ...
			Structure errStructure = ack.get("ERR");
			// ERR is filled only when the generated ACK contains that segment; component 4 of
			// ERR-1 gets the code, the text and the coding system.
			if( errStructure != null ){
				Segment err = (Segment) errStructure;
			
				Terser.set( err, 1, 0, 4,1, "207");
				Terser.set( err, 1, 0, 4,2, "Application Internal Error");
				Terser.set( err, 1, 0, 4,3, "HL70357");
			}
										
			failedAc = parser.encode(ack);
		} else {
			// The template path escapes the text itself, because it is placed into raw message
			// text without passing through the parser.
			failedAc = defFaildAc.replace("SPIRIT_ERROR_TXT", escapeHl7Text(errMsg));
		}
		String name = f.getName();
		
		if( name.startsWith("d_") || name.startsWith("D_") )
			name = "NOK_" + name.substring(2, name.length() );
		else
			name = "NOK_" + name;
		
		this.saveAcToFile( new File( this.acDirFailed , name) , failedAc, log );
	}
	
	/**
	 * Makes one pass over the input, so the backslashes it inserts are never escaped again; e.g.
	 * "a|b" becomes "a\F\b".
	 */
	private static String escapeHl7Text( String s ){
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ){
			char c = s.charAt(i);
			if( c == '\\' ) sb.append("\\E\\");
			else if( c == '|' ) sb.append("\\F\\");
			else if( c == '^' ) sb.append("\\S\\");
			else if( c == '&' ) sb.append("\\T\\");
			else if( c == '~' ) sb.append("\\R\\");
			else sb.append(c);
		}
		return sb.toString();
	}
	
	private void saveAcToFile( File f, String acMsg, ArchiveLogMessage log ) throws Exception{
		
		log.addInfo("saveAcToFile :\n"+ acMsg);
		// FileOutputStream replaces any existing file of the same name, and getBytes uses the
		// platform default charset.
		FileOutputStream out = new FileOutputStream( f );
		try{
			out.write(acMsg.getBytes());
		}finally{
			out.close();
		}
	}
	
	/**
	 * Reads one message through the lower-layer reader and trims surrounding whitespace before
	 * parsing; the stream is closed in finally whether reading or parsing fails.
	 */
	private Message readHl7Msg( File f, ArchiveLogMessage log)
			throws Exception{
		FileInputStream in = new FileInputStream(f);
		
		try{
			llp.setLog( log );			
			TmedLLPReader reader = (TmedLLPReader)llp.getReader( in );
				
			log.addInfo("readHl7Msg >"+ f.getAbsolutePath() );						
			String str = reader.read();
				
			str = str.trim();
			Message out = parser.parse(str);
			return out;				
		}finally{
			if( in != null )
				in.close();
		}
	}
	
	
	
	

	public File getHl7FsImportDir() {
		return Hl7FsImportDir;
	}

	public void setHl7FsImportDir(File hl7FsImportDir) {
		Hl7FsImportDir = hl7FsImportDir;
	}

	public String getHl7FsImportName() {
		return Hl7FsImportName;
	}

	public void setHl7FsImportName(String hl7FsImportName) {
		Hl7FsImportName = hl7FsImportName;
	}

	public int getHl7FsImportScanTimeSec() {
		return Hl7FsImportScanTimeSec;
	}

	public void setHl7FsImportScanTimeSec(int hl7FsImportScanTimeSec) {
		Hl7FsImportScanTimeSec = hl7FsImportScanTimeSec;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Setting this to false ends the loop like stopImporter does, but without an interrupt, so the
	 * thread may finish its sleep first.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}	
	
	/**
	 * Converts a count in the given unit to milliseconds, e.g. ("m", 30) gives 1,800,000; an
	 * unknown unit counts as hours.
	 */
	private long getCheckMil( String checkHoursPrefix, long checkHours){
		
		if( checkHoursPrefix.equals("d"))
			return checkHours * 60 * 60 * 1000 * 24;			
		else if( checkHoursPrefix.equals("h"))
			return checkHours * 60 * 60 * 1000;
		else if( checkHoursPrefix.equals("m"))
			return checkHours * 60 * 1000;
		else if( checkHoursPrefix.equals("s"))
			return checkHours * 1000;
		else
			return checkHours * 60 * 60 * 1000;
	}
	
	/**
	 * Inverse of getCheckMil using integer division, e.g. 7,200,000 ms with "h" gives 2; an
	 * unknown unit again counts as hours.
	 */
	private long getCheckTime( String checkHoursPrefix, long checkMil ){
		
		if( checkHoursPrefix.equals("d"))
			return checkMil / 60 / 60 / 1000 / 24;			
		else if( checkHoursPrefix.equals("h"))
			return checkMil  / 60 / 60 / 1000;
		else if( checkHoursPrefix.equals("m"))
			return checkMil / 60 / 1000;
		else if( checkHoursPrefix.equals("s"))
			return checkMil / 1000;
		else
			return checkMil / 60 / 60 / 1000;
	}	
	
	
}
