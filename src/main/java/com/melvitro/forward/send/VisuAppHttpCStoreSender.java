/*
 * Uploads the instance files listed in the forward object to the configured host as a single
 * chunked multipart/form-data POST, one part per file, read from the directory in the DTO's "DIR"
 * property. Each file is also parsed as a dataset so that it can be logged and counted in the
 * store info handler's series statistics. After the closing boundary, the "id" value in a 200
 * response is cached under VISUAPP_SESSION in that handler, and later sends for the same patient
 * and forward group add it to the URL. Files that were sent are deleted and removed from the
 * instance list, while failed or skipped ones stay in the list.
 */
package com.melvitro.forward.send;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.melvitro.archive.dicom.service.storescp.ForwardLogWritter;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.reader.DataSetReader;

import config.AEData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.dcm4che.data.Dataset;

// Sends the instances to VisuApp as a multipart/form-data upload, like a web browser would.
public final class VisuAppHttpCStoreSender extends CStoreFileOrderSend {
	
	public VisuAppHttpCStoreSender(ForwardObj obj, ForwardGroupHandle orderGroup) {
		super(obj, orderGroup);
	}
		
	/**
	 * send the files via Http to VISUAPP in a single 'POST' request, then cache the
	 * returned VISUAPP_SESSION id and delete the sent files.
	 */
	public void sendViaHttp(AEData aeData) {
		// Kept in the inherited field before any early return, so it is set even when nothing is
		// sent.
		this.aeData = aeData;
		final ArrayList<File> filesToDelete = new ArrayList<File>();
		final ArrayList listInst = obj.getListInstances();
		File dir = null; 
		try {
			// A missing DIR property logs an error and returns before any connection is opened,
			// leaving the instance list unchanged.
			String dirPath = (String) obj.getDto().getProp("DIR");
			if(dirPath == null)
				throw new Exception("VisuAppHttpCStoreSender prop DIR not found ");
			dir = new File(dirPath);
		} catch(Exception e) {
			obj.getLog().addError("VisuAppHttpCStoreSender no DIR path found ", e);
			return;			
		}
		// An empty list returns before connecting, so no empty POST is made.
		if(listInst.size() == 0)
			return;
				
		// let's store files first
		String urlStr = aeData.getHostName();
		// The lookup key is the patient UID followed by the forward group, so every send for that
		// pair finds the session id cached by an earlier send.
		String id  = obj.getDto().getPatUid() + obj.getDto().getForwardGroup();
		StoreInfoHandler tmpInfoHandler = StoreInfoNotifier.getInstance().getNullableStoreInfoHandler(id);
		String visuAppSessionID = null;
		if(tmpInfoHandler != null) {
			visuAppSessionID = (String) tmpInfoHandler.props().get("VISUAPP_SESSION");
			// The id is appended with '&', which continues a query that is already part of the
			// configured host name URL.
			if(visuAppSessionID != null)
				urlStr += "&id="+visuAppSessionID;
		}
		obj.addToInfoBuffer("VisuAppHttpCStoreSender start send Instances - size :"+listInst.size()+", TO URL :"+urlStr+", cached VisuAppSessionID is :"+visuAppSessionID);
		// A random UUID keeps the boundary from matching bytes inside the uploaded files.
		final String Boundary = "TS2VA_"+UUID.randomUUID().toString(); 
		StoreSeriesInfo mailSeriesInfo = null;
		URL url = null;
		HttpURLConnection conn = null;
		OutputStream out = null;
		try { 
			url = new URL(urlStr);
		    conn = (HttpURLConnection) url.openConnection();
			// Chunked streaming writes the body without buffering it or knowing its total length
			// in advance.
			conn.setChunkedStreamingMode(100*1024); // 100 Kbyte transfers
		    conn.setRequestMethod("POST");
		    conn.setRequestProperty("content-type", "multipart/form-data, boundary="+Boundary );
			conn.setRequestProperty("content-length", "0");
			// 5*60*1000 = 300000 ms, i.e. five minutes for both connecting and reading.
			conn.setConnectTimeout(5*60*1000);
			conn.setReadTimeout(5*60*1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			out = conn.getOutputStream();
			out.write("\r\n".getBytes()); // 1 newline
			out.write("\r\n".getBytes()); // 2 newline
			// A stopped group ends the loop early, and the remaining instances are never added to
			// filesToDelete, so they stay queued.
			for(int i=0;i<listInst.size() && !orderGroup.isStopped();i++) {
				// Start timestamp for this instance; both the read time and the send time below
				// are measured from it.
				long stop = System.currentTimeMillis();
				final String iuid = listInst.get(i).toString();
				// A failure on one file is logged and the loop moves on, and that file is neither
				// deleted nor removed from the list.
				try {
					final File file = new File(dir, iuid);
					
					/* read dataset only to feed log and mailHandler */
					final Dataset ds = new DataSetReader().readDataSet(file, false);
					final long dsReadIn = (System.currentTimeMillis() - stop);
					obj.addToInfoBuffer("VisuAppHttpCStoreSender start stream Instance :"+file.getName()+", readDsIn :"+dsReadIn+".ms");
					// now send
					out.write(("--" + Boundary + "\r\n").getBytes());
					out.write(("Content-Disposition: form-data; name=\"Filedata\"; filename=\""+ file.getName()+ "\""+ "\r\n").getBytes());
					out.write("Content-Type: application/octet-stream\r\n".getBytes());
					out.write("\r\n".getBytes());
					final FileInputStream in = new FileInputStream(file);
					FileSystemUtil.copyInOut(in, out);
					out.flush();
					out.write("\r\n".getBytes()); // newline
					final long sendIn = (System.currentTimeMillis() - stop);
					obj.getLog().info("VisuAppHttpCStoreSender Successfully stored file : "+file.getName()+", with size :"+file.length()+", in :"+sendIn);
					ForwardLogWritter.writeLog(ds.getString(0x00080016 /* SOP Class UID */),
						      obj.getDto().getDestination(),obj.getDto().getCalled(),
						      obj.getDto().getPatUid(),ds.getString(0x00100010 /* Patient Name */),
						      obj.getDto().getStyUid(),obj.getDto().getSerUid(),
						      iuid,file.length()+"",sendIn+"");
					
					// Mail and series tracking are set up from the first instance's dataset and
					// only on that index.
					if(i == 0) {
						createMailHandler(obj, ds);
						if(storeInfoHandler != null) {
							obj.getLog().addFine("createMailHandler ... ");
							storeInfoHandler.addStoreInfoListener(this);
							StoreStudyInfo mailStudyInfo = storeInfoHandler.getStyInfo(ds.getString(0x0020000D /* Study Instance UID */), ds);
							mailSeriesInfo = mailStudyInfo.getSerInfo(dir, obj.getDto().getSerUid(), ds);
							// The start time is set only when the handler is not marked old.
							if(!storeInfoHandler.isOld())
								storeInfoHandler.setStartTime(stop);
						} else
							obj.getLog().addFine("VisuAppHttpCStoreSender no  MailHandler found ... ");
					}
					// Stays null when no handler exists, so no series statistics are kept.
					if(mailSeriesInfo != null)
						mailSeriesInfo.addInstance(ds,sendIn,file.length());
					obj.addToInfoBuffer("VisuAppHttpCStoreSender stored iuid :"+iuid+" in :"+(System.currentTimeMillis() - stop));
					filesToDelete.add(file);
				} catch(Exception e) {
					obj.addToInfoBuffer("VisuAppHttpCStoreSender send Instance failed to "+aeData.getHostName()+", with error :"+e.getMessage());
					obj.addError(e);
				}
			}

		} catch(Exception e) {
			obj.addToInfoBuffer("VisuAppHttpCStoreSender send failed  ... "+aeData);
			obj.addError(e);
		} finally {
			// Finalization runs only if the output stream was obtained, and it starts notification
			// even if some instances failed.
			if(out != null) {
				if(storeInfoHandler != null) {
					storeInfoHandler.startNotify();
				}
				try {	
					out.write(("--" + Boundary + "--" + "\r\n").getBytes()); // closing boundary
					out.close();
					
					// Any status other than 200 returns before deletion, so every file stays on
					// disk and in the list.
					if (conn.getResponseCode() != 200) {
				        String res = "ERROR: " + conn.getResponseCode(); 
				        obj.addError(new Exception("VisuAppHttpCStoreSender :"+res));
				        conn.disconnect();
				        return;
				    }
				    // Read output.
				    InputStream in = conn.getInputStream();
				    String res = new String(FileSystemUtil.readBytesFromStream(in));
				    conn.disconnect();
				    obj.addToInfoBuffer("VisuAppHttpCStoreSender RESULT:"+res);
				    // parse result: take the value of the "id" field
					res = res.substring(res.indexOf("\"id\":")+6);
					res = res.substring(0,res.indexOf("\""));
					obj.addToInfoBuffer("VisuAppHttpCStoreSender VISUAPP_SESSION IS :"+res);
					// A differing id only produces a warning, and the returned id is still cached.
					if(visuAppSessionID != null && !res.equals(visuAppSessionID)) 
						obj.getLog().warn("provided VISUAPP_SESSION was '"+visuAppSessionID+"' but returned one is :"+res);
					
					if(storeInfoHandler == null) {
						obj.getLog().warn("having NO storeInfoHandler after CStore - unable to cache VISUAPP_SESSION");
					} else {
						// cache the string
						storeInfoHandler.props().put("VISUAPP_SESSION", res);
					}
					// delete all done 
					for(File f : filesToDelete) {
						boolean deleted = f.delete();
						obj.addToInfoBuffer("VisuAppHttpCStoreSender Delete success file :"+f.getAbsolutePath()+", deleted :"+deleted);
					}
					// The directory is removed only once it is empty; afterwards sent instances
					// are dropped from the list in reverse order so that removals don't shift
					// indices still to be visited.
					if(dir.listFiles().length == 0) {
						boolean deleted = dir.delete();
						obj.addToInfoBuffer("VisuAppHttpCStoreSender NO files left in directory - delete dir :"+dir.getAbsolutePath()+", deleted :"+deleted);
					}
					// only the sent instances are done; the rest stay in the list
					for(int i = listInst.size() - 1; i >= 0; i--)
						if(filesToDelete.contains(new File(dir, listInst.get(i).toString())))
							listInst.remove(i);
				} catch(Exception e) {
					// Errors here are recorded without rethrowing, so the caller isn't told
					// whether deletion or caching happened.
					obj.addToInfoBuffer("VisuAppHttpCStoreSender finalization failed with :"+e.getMessage());
					obj.addError(e);
				}
			
		}
	}
  }
	
}
