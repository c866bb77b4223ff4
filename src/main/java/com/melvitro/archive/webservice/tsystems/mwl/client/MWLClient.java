/*
 * Answers a DICOM modality worklist query by passing it on to one or more SOAP worklist services
 * and turning each returned row into a DICOM dataset. query finds the worklist entries set up for
 * the called and calling AE titles and resolves each named service config, falling back to
 * "DEFAULT". It fills an IshmedDicomWl request from the query dataset, calls the port, and maps
 * every N2Radwl row onto a copy of the query. The config's return-all flag decides whether absent
 * attributes are written and missing sequences created; handleExt23 then adds extra attributes
 * from the second result table, tracking nested sequences on a stack.
 */
package com.melvitro.archive.webservice.tsystems.mwl.client;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.WsWorklist;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.config.webservice.MwlWebServiceConfig;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.webservice.client.WebserviceCache;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.ws.BindingProvider;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceException;

/**
 * Holds only static members; the two formatters below are templates that query clones, so no
 * mutable state is shared between calls.
 */
public class MWLClient {
	private static DcmObjectFactory dcmObjFact = DcmObjectFactory.getInstance();
	/**
	 * SimpleDateFormat is not thread-safe, so this instance and the time formatter are never used
	 * directly; query works on per-call clones.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
	
	/* length of FreeText Fields */
	private static final int CHAR_10 = 10;
	private static final int CHAR_1 = 1;
	private static final int CHAR_2 = 2;
	private static final int CHAR_20 = 20;
	private static final int CHAR_220 = 220;
	private static final int CHAR_25 = 25;
	private static final int CHAR_3 = 3;
	private static final int CHAR_30 = 30;
	private static final int CHAR_16 = 16;
	private static final int CHAR_32 = 32;
	private static final int CHAR_50 = 50;
	private static final int CHAR_64 = 64;
	
	/* length of client field */
	private static final int CLNT_3 = 3;
	
	/* length of numeric field */
	private static final int NUMERIC_3 = 3;
	private static final int NUMERIC_6 = 6;
	
	/**
	 * Truncates a request value to at most length characters, so a 20-character value with length
	 * 16 keeps its first 16; shorter values and null are returned unchanged.
	 */
	private static String checkValue(String tag, int length) {
		if (tag != null) {
			if (tag.length() < length) {
				return tag;
			} else {
				return tag.substring(0, length);
			}
		} 		
		return tag;
	}
	
	public static List<Dataset> query(ActiveAssociation assoc, Dataset ds, DcmSrvCfg dcmSrvCfg) 
	throws DcmServiceException {
		ArchiveLogMessage alm = new ArchiveLogMessage(new Action("WS_MWL"), "web service modality worklist query");
		// Cloned because concurrent queries would otherwise share one parser; the clones are used
		// both to format request fields and to parse response fields.
		SimpleDateFormat dateFormatter = (SimpleDateFormat) MWLClient.dateFormatter.clone();
		SimpleDateFormat timeFormatter = (SimpleDateFormat) MWLClient.timeFormatter.clone();
		// Declared outside the loop and reassigned for every service name; each name gets its own
		// lookup.
		MwlWebServiceConfig config = null;
		try {
	        // MWL web service configs of the device, by name
	        HashMap<String, MwlWebServiceConfig> configs = DcmDeviceCfg.getInstance().getMwlWebServiceConfigs();
	        
	        //send the query to the worklists specified for the AET
	        DcmSrvNetworkAeCfg netCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor( assoc.getAssociation().getCalledAET() );
	        // Raw list whose elements are cast to WsWorklist; each entry may name several
	        // services, and every name is queried in turn.
	        ArrayList cfgList = netCfg.getOnlyIfWsWorklistList( assoc.getAssociation().getCallingAET() );
	        List<Dataset> results = new ArrayList<Dataset>();
	        for( int i = 0; i<cfgList.size(); i++ ) {
	            String[] sendWs = ((WsWorklist)cfgList.get(i)).getSendWs();
	            for( String s : sendWs ) {
	            	config = configs.get(s);
	            	// An unknown service name falls back to the "DEFAULT" config; if that is also
	            	// absent the name is logged as an error and skipped.
	            	if( config == null ) {
	            		config = configs.get( "DEFAULT" );
		                if( config == null ) {
		                	alm.addError("Couldn't find any config for MwlWebService "+s);
	            			continue;
		                }
	                }
	            	// When true, absent attributes are written and missing sequences created; when
	            	// false, only attributes the modality sent as keys are overwritten.
	            	boolean insertAll = config.getReturnAll();
	            	
	                // call the web service
	    			config.installProxy();
	    			// The config's proxy is installed before the cached service is fetched, and
	    			// setupConnection must run on the port before the request is sent.
	    			Service service = (Service) WebserviceCache.getService(config.getUrl().toString(), 0);
	    			ZISHMEDDICOMWL port = service.getBinding();   			           
	                config.setupConnection((BindingProvider)port);
	    			IshmedDicomWl mwlRequest = new IshmedDicomWl();

	    			//Associationdata
	    			mwlRequest.setIHost( assoc.getAssociation().getSocket().getInetAddress().getHostAddress() );
	    			
	    			//MWL Stuff
	    			Dataset spsItem = ds.getItem(0x00400100);
	    			// A query without this sequence item gets an empty one, so the reads below run
	    			// against an item instead of a null reference.
	    			if (spsItem == null) {
	    				spsItem = dcmObjFact.newDataset();
	    			}
	    			mwlRequest.setIAetitle(  checkValue(spsItem.getString(0x00400001), CHAR_16) );
	    			
	    			
	    			Date[] dateRange = spsItem.getDateRange(0x00400002);
	    			if (dateRange != null) {
		    			String dateRangeString = spsItem.getString(0x00400002);
		    			// A value with a hyphen is a range whose ends are each optional and set
		    			// separately; a single value fills only the start field. The time block
		    			// below follows the same rule.
		    			if (dateRangeString.contains("-")) {
		    				if (dateRange[0] != null) {
			    				mwlRequest.setIDatuvon(dateFormatter.format(dateRange[0]));
		    				}
		    				if (dateRange[1] != null) {
			    				mwlRequest.setIDatubis(dateFormatter.format(dateRange[1]));
		    				}
		    			} else {
		    				mwlRequest.setIDatuvon(dateFormatter.format(dateRange[0]));
		    			}
	    			}
	    			
	    			Date[] timeRange = spsItem.getDateRange(0x00400003);
	    			if (timeRange != null) {
		    			String timeRangeString = spsItem.getString(0x00400003);
		    			if (timeRangeString.contains("-")) {
		    				if (timeRange[0] != null) {
			    				mwlRequest.setIZeitvon(timeFormatter.format(timeRange[0]));
		    				}
		    				if (timeRange[1] != null) {
			    				mwlRequest.setIZeitbis(timeFormatter.format(timeRange[1]));
		    				}
		    			} else {
		    				mwlRequest.setIZeitvon(timeFormatter.format(timeRange[0]));
		    			}
	    			}
	    			// Free-text request fields are cut to 16 or 64 characters with checkValue
	    			// before being sent.
	    			mwlRequest.setIAccno(checkValue(ds.getString(0x00080050), CHAR_64));
	    			mwlRequest.setIScPerformPhysician(checkValue(spsItem.getString(0x00400006), CHAR_64));
	    			mwlRequest.setIModalitytype(checkValue(spsItem.getString(0x00080060), CHAR_16));
	    			mwlRequest.setIPatientname(checkValue(ds.getString(0x00100010), CHAR_64));
	    			mwlRequest.setIPatnr(checkValue(ds.getString(0x00100020), CHAR_64));
	    			mwlRequest.setIReqprocid(checkValue(ds.getString(0x00401001), CHAR_16));
	    			
	    			IshmedDicomWlResponse response = null;

	    			// At FINE level the full request dump is attached; otherwise only URL, user
	    			// and proxy settings are logged.
	    			String logMessage = "sending web serivce mwl\nurl: "+config.getUrl()+"\n"+"webservice user: "+config.getWebserviceUser()+"\n"+config.getProxyConfig().toString();
	    			if(alm.shouldLog(Level.FINE)) {
	    				alm.addFine(logMessage, mwlRequest.dump());
	    			}
	    			else {
	    				alm.addInfo(logMessage);
	    			}

	    			try {
		    			// do query
	    				response = port.ishmedDicomWlOp(mwlRequest);
	    				String rm = "call to web service mwl returned code "+response.getReturnCode()+"\n";
	    				if(alm.shouldLog(Level.FINE)) {
	    					// The service's error message table is appended line by line only at
	    					// FINE level; at INFO just the return code is logged.
	    					List<N1WsMsg> rlist = response.getTableOfErrormessages().getItem();
	    					for (N1WsMsg m : rlist) {
								rm += m.getMessageClassId() + " - " + m.getMessageNumber() + " - " + m.getMessageText() + "\n"; 
							}
		    				alm.addFine(rm);
		    			}
		    			else {
		    				alm.addInfo(rm);
		    			}
	    			}
	    			catch(Exception e) {
	    				// A failed call is logged and the loop moves on to the next service name,
	    				// keeping results already gathered from earlier services.
	    				alm.addError("error during web service call mwl", e);
	    				continue;
	    			}
	    			List<N2Radwl> list = response.getEtN2Radwl().getItem();
	    			// Second result table; its entries are matched to each row in handleExt23 and
	    			// carry extra attributes.
	    			List<N2Radwl1> ext23 = response.getEtN2Radwlext23().getItem();
	    			Iterator<N2Radwl> it = list.iterator();
	    			while (it.hasNext()) {
	    				N2Radwl n2RadWl = it.next();
	    				Dataset dataset = dcmObjFact.newDataset();
	    				
	    				// Copy all informations from CFIND SCU dataset
	    				dataset.putAll(ds);

	    				// Get SPSItem dataset and add returned informations
	    				spsItem = getSeqItem(dataset, 0x00400100, insertAll);
	    				if (spsItem != null) {
	    					if (insertAll || spsItem.contains(0x00400001)) {
		    					spsItem.putAE(0x00400001, n2RadWl.getN2Rad00400001());
	    					}
	    					
			    			// Each date or time field is parsed separately; a bad value is logged
			    			// and leaves the copied query value in place while the row is still
			    			// returned.
			    			try {
			    				if (insertAll || spsItem.contains(0x00400002)) {
					    			spsItem.putDA(0x00400002, dateFormatter.parse(n2RadWl.getN2Rad00400002()));
			    				}
							} catch (ParseException e) {
								alm.addError("could not parse SPS date "+n2RadWl.getN2Rad00400002(), e);
							} 
			    			try {
			    				if (insertAll || spsItem.contains(0x00400003)) {
					    			spsItem.putTM(0x00400003, timeFormatter.parse(n2RadWl.getN2Rad00400003()));
			    				}
							} catch (ParseException e) {
								alm.addError("could not parse SPS time "+n2RadWl.getN2Rad00400003(), e);
							} 
			    			if (insertAll || spsItem.contains(0x00080060)) {
		    					spsItem.putCS(0x00080060, n2RadWl.getN2Rad00080060());
			    			}
			    			if (insertAll || spsItem.contains(0x00400006)) {
		    					spsItem.putPN(0x00400006, n2RadWl.getN2Rad00400006());
			    			}
			    			if (insertAll || spsItem.contains(0x00400007)) {
		    					spsItem.putLO(0x00400007, n2RadWl.getN2Rad00400007());
			    			}
			    			if (insertAll || spsItem.contains(0x00400010)) {
		    					spsItem.putSH(0x00400010, n2RadWl.getN2Rad00400010());
			    			}
			    			if (insertAll || spsItem.contains(0x00400011)) {
		    					spsItem.putSH(0x00400011, n2RadWl.getN2Rad00400011());
			    			}
			    			
		    				// Once the code sequence item exists, both code values are written
		    				// without a per-attribute presence check.
		    				Dataset spsCodeSeq = getSeqItem(spsItem, 0x00400008, insertAll);
		    				if (spsCodeSeq != null) {
		    					spsCodeSeq.putSH(0x00080100, n2RadWl.getCodeValueSps());
		    					spsCodeSeq.putSH(0x00080102, n2RadWl.getCodeSchemeSps());
		    				}
			    			
			    			if (insertAll || spsItem.contains(0x00400012)) {
		    					spsItem.putLO(0x00400012, n2RadWl.getN2Rad00400012());
			    			}
			    			if (insertAll || spsItem.contains(0x00400009)) {
		    					spsItem.putSH(0x00400009, n2RadWl.getN2Rad00400009());
			    			}
			    			if (insertAll || spsItem.contains(0x00321070)) {
		    					spsItem.putLO(0x00321070, n2RadWl.getN2Rad00321070());
			    			}
	    				}
	    				if (insertAll || dataset.contains(0x00401001)) {
	    					dataset.putSH(0x00401001, n2RadWl.getN2Rad00401001());
	    				}
	    				if (insertAll || dataset.contains(0x00321060)) {
	    					dataset.putLO(0x00321060, n2RadWl.getN2Rad00321060());
	    				}
	    				
    					Dataset reqProcCodeSeq = getSeqItem(dataset, 0x00321064, insertAll);
	    				if (reqProcCodeSeq != null) {
	    					reqProcCodeSeq.putSH(0x00080100, n2RadWl.getCodeValueRp());
	    					reqProcCodeSeq.putSH(0x00080102, n2RadWl.getCodeSchemeRp());
	    				}
	    				if (insertAll || dataset.contains(0x0020000D)) {
	    					dataset.putUI(0x0020000D, n2RadWl.getN2Rad0020000D());
	    				}
		    			
						Dataset refStudySeq = getSeqItem(dataset, 0x00081110, insertAll);
	    				if (refStudySeq != null) {
	    					refStudySeq.putUI(0x00081150, n2RadWl.getN2Rad00081150());
	    					refStudySeq.putUI(0x00081155, n2RadWl.getN2Rad00081155());
	    				}
	    				if (insertAll || dataset.contains(0x00401003)) {
	    					dataset.putSH(0x00401003, n2RadWl.getN2Rad00401003());
	    				}
	    				if (insertAll || dataset.contains(0x00401004)) {
	    					dataset.putLO(0x00401004, n2RadWl.getN2Rad00401004());
	    				}
	    				if (insertAll || dataset.contains(0x00321030)) {
	    					dataset.putLO(0x00321030, n2RadWl.getN2Rad00321030());
	    				}
	    				if (insertAll || dataset.contains(0x00080050)) {
	    					dataset.putSH(0x00080050, n2RadWl.getN2Rad00080050());
	    				}
	    				if (insertAll || dataset.contains(0x00321032)) {
	    					dataset.putPN(0x00321032, n2RadWl.getN2Rad00321032());
	    				}
	    				if (insertAll || dataset.contains(0x00080090)) {
	    					dataset.putPN(0x00080090, n2RadWl.getN2Rad00080090());
	    				}
	    				if (insertAll || dataset.contains(0x00380010)) {
	    					dataset.putLO(0x00380010, n2RadWl.getAdmissionId());
	    				}
	    				if (insertAll || dataset.contains(0x00380300)) {
	    					dataset.putLO(0x00380300, n2RadWl.getCurrentPatient());
	    				}
						
						Dataset refPatientSeq = getSeqItem(dataset, 0x00081120, insertAll);
						if (refPatientSeq != null) {
		    				refPatientSeq.putUI(0x00081150, n2RadWl.getSopClassUid());
		    				refPatientSeq.putUI(0x00081155, n2RadWl.getSopInstanceUid());
						}
	    				if (insertAll || dataset.contains(0x00100010)) {
	    					dataset.putPN(0x00100010, n2RadWl.getN2Rad00100010());
	    				}
	    				if (insertAll || dataset.contains(0x00100020)) {
	    					dataset.putLO(0x00100020, n2RadWl.getN2Rad00100020());
	    				}
	    				try {
		    				if (insertAll || dataset.contains(0x00100030)) {
		    					dataset.putDA(0x00100030, dateFormatter.parse(n2RadWl.getN2Rad00100030()));
		    				}
						} catch (ParseException e) {
							alm.addError("could not parse birth date "+n2RadWl.getN2Rad00100030(), e);
						}
	    				if (insertAll || dataset.contains(0x00100040)) {
	    					dataset.putCS(0x00100040, n2RadWl.getN2Rad00100040());
	    				}
	    				if (insertAll || dataset.contains(0x00101030)) {
	    					dataset.putDS(0x00101030, n2RadWl.getN2Rad00101030());
	    				}
	    				if (insertAll || dataset.contains(0x00403001)) {
	    					dataset.putLO(0x00403001, n2RadWl.getN2Rad00403001());
	    				}
	    				if (insertAll || dataset.contains(0x00380500)) {
	    					dataset.putLO(0x00380500, n2RadWl.getN2Rad00380500());
	    				}
	    				if (insertAll || dataset.contains(0x001021C0)) {
	    					dataset.putUS(0x001021C0, n2RadWl.getN2Rad001021C0());
	    				}
	    				if (insertAll || dataset.contains(0x00102000)) {
	    					dataset.putLO(0x00102000, n2RadWl.getN2Rad00102000());
	    				}
	    				if (insertAll || dataset.contains(0x00102110)) {
	    					dataset.putLO(0x00102110, n2RadWl.getN2Rad00102110());
	    				}
	    				if (insertAll || dataset.contains(0x00380050)) {
	    					dataset.putLO(0x00380050, n2RadWl.getN2Rad00380050());
	    				}
	    				if (insertAll || dataset.contains(0x00180015)) {
	    					dataset.putCS(0x00180015, n2RadWl.getN2Rad00180015());
	    				}
	    				
		    			// Written for every row regardless of insertAll, unlike the attributes
		    			// around it.
		    			dataset.putCS(0x00080005, n2RadWl.getN2Rad00080005());
		    			
		    			// Runs last so that extra attributes can override values set above for the
		    			// same tags.
		    			handleExt23(n2RadWl, ext23, dataset, insertAll);
		    			
						// dump return data set
						try {
							dataset.dumpDataset(System.out, null);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// add result data set
						alm.addFine("returning dataset to modality", Util.getDsDump( dataset, alm, Level.FINE));
	    				// One dataset per response row; every row from every service is gathered
	    				// into a single list.
	    				results.add(dataset);
	    			}         
	            }
	        }
	        return results;
		}
		finally {
			// The collected log entries are written once, whether query returns normally or
			// throws.
			alm.log();
		}
	}
	
	/**
	 * Returns the first item of the sequence at tag; when it is absent, a new sequence with one
	 * empty item is created only if insertAll is true, otherwise null is returned and callers skip
	 * that sequence.
	 */
	private static Dataset getSeqItem(Dataset ds, int tag, boolean insertAll) {
		Dataset retDs = ds.getItem(tag);
		System.out.println(Integer.toHexString(tag) + " " + insertAll);
		System.out.println(retDs);
		if (retDs == null && insertAll) {
			retDs = ds.putSQ(tag).addNewItem();
		}
		return retDs;
	}
	/**
	 * Each row starts a fresh stack holding only its own dataset, so sequence nesting never
	 * carries over from one row to the next.
	 */
	private static void handleExt23(N2Radwl n2RadWl, List<N2Radwl1> ext23, Dataset ds, boolean insertAll) {
		Vector<Dataset> seqTrace = new Vector<Dataset>();
		seqTrace.add(ds);
		for (N2Radwl1 ext23Entry : ext23) {
			if (isSameData(ext23Entry, n2RadWl)) {
				handleExt23Entry(seqTrace, ext23Entry, insertAll);
			}
		}
	}
	/**
	 * An extra-table entry belongs to a row only when all seven key fields match.
	 */
	private static boolean isSameData(N2Radwl1 ext23Entry, N2Radwl n2RadWl) {
		return 
		n2RadWl.getMandt().equals(ext23Entry.getMandt()) &&
		n2RadWl.getDokar().equals(ext23Entry.getDokar()) &&
		n2RadWl.getDoknr().equals(ext23Entry.getDoknr()) &&
		n2RadWl.getDokvr().equals(ext23Entry.getDokvr()) &&
		n2RadWl.getLfddok() == ext23Entry.getLfddok() &&
		n2RadWl.getDeviceid().equals(ext23Entry.getDeviceid()) &&
		n2RadWl.getPacsid().equals(ext23Entry.getPacsid()); 
	}
	// tag string holds group at positions 6-9 and element from position 11
	private static int getTag(String ext23Tag) {
		// Takes four hex digits from positions 6-9 and the rest from position 11, skipping
		// position 10; digits "0040" and "0100" give 0x00400100, which is 4194560.
		return Integer.parseInt(ext23Tag.substring(6,10) + ext23Tag.substring(11), 16);
	}	
	/**
	 * Entries must arrive in document order: "SQ" pushes a sequence item, "SE" pops it, and any
	 * other type writes a value into the item on top of the stack.
	 */
	private static void handleExt23Entry(Vector<Dataset> seqTrace, N2Radwl1 ext23Entry, boolean insertAll) {
		Dataset ds = seqTrace.lastElement();
		if (ext23Entry.getType().equals("SQ")) {
			int tag = getTag(ext23Entry.getTag());
			System.out.println("Adding Sequence:" + tag);
			// A null is pushed when the parent is null or no item was created, so the stack depth
			// still matches the later "SE" and the values inside that sequence are skipped.
			seqTrace.add(ds != null ? getSeqItem(ds, tag, insertAll) : null);
		} else if (ext23Entry.getType().equals("SE")) {
			System.out.println("Sequence end");
			seqTrace.removeElementAt(seqTrace.size() -1);
		} else {
			if (ds != null) {
				int tag = getTag(ext23Entry.getTag());
				if (insertAll || ds.contains(tag)) {
					System.out.println("Adding Entry:" + tag + " Data: " + ext23Entry.getValue());
					// putXX is used because the extra table gives no value representation for
					// plain entries.
					ds.putXX(tag, ext23Entry.getValue());
				}
			}
		}
	}
}
