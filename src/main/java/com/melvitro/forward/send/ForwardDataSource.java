/*
 * Streams a DICOM file from disk as the dataset of a network transfer. The constructor opens the
 * file and parses it up to the pixel data header. It also lets the listener add a referenced MPPS
 * item. writeTo writes the dataset in the requested transfer syntax in one of three ways:
 * decompressing, copying encapsulated fragments, or copying the pixel bytes as they are. It then
 * appends the attributes that follow the pixel data. The file stream stays open between the two
 * calls, positioned at the pixel data value, so writeTo can run once per instance, after which the
 * file is closed.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dcm.codec.DecompressCmd;
import com.melvitro.util.flreadwrite.FLReader;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.FileImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.DataSource;

public class ForwardDataSource implements DataSource {

	/**
	 * Factories shared by all instances.
	 */
	private static final DcmParserFactory parserFact = DcmParserFactory.getInstance();
	private static final DcmObjectFactory objFact = DcmObjectFactory.getInstance();

    /**
     * Sized from the forward group's connect settings; copy uses it as the chunk size.
     */
    private byte[] buffer;
    private Dataset ds;
    private DcmParser parser;
    private FileImageInputStream fiis;
    /**
     * Milliseconds the last writeTo took, measured in its finally block.
     */
    private long lastTimeFile = 0;
    private long lastDecompressTime = 0;
	private ArchiveLogMessage log;
	private ForwardDsListener listener=null;

   public ForwardDataSource(File file,StoreForwardGroupCfg forwardGrCfg,ArchiveLogMessage log,ForwardDsListener listener)
   			throws Exception{
   	buffer = new byte[forwardGrCfg.getConnectSettings().getBufferSize()];
	   try {
		   FLReader reader = new FLReader();
		   this.log = log;
		   this.listener = listener;
		   DcmDeviceCfg.getInstance();
		   fiis = reader.openFileImageInput(file,log,true);
		   parser = parserFact.newDcmParser(fiis);
		   ds = objFact.newDataset();
		   parser.setDcmHandler(ds.getDcmHandler());
		   // Parsing stops at PixelData with its element header read but not its value, which
		   // leaves fiis at the start of the pixel bytes for writeTo.
		   parser.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
		   if(listener!=null){
		   		// A non-null UID returned by the listener becomes an item in the Referenced
		   		// Performed Procedure Step Sequence, with the MPPS SOP class.
		   		String mppsUid=listener.datasetParsed(ds);
		   		if(mppsUid!=null){
		   			log.fine("add MPPS UID "+mppsUid+" to RefPPSSeq store dataset");
	    	        Dataset refPPSseg = ds.putSQ(Tags.RefPPSSeq).addNewItem();
	    	        refPPSseg.putUI(Tags.RefSOPInstanceUID,mppsUid);
	    	        refPPSseg.putUI(Tags.RefSOPClassUID,UIDs.ModalityPerformedProcedureStep);
		   		}
		   }
		} catch (Exception e) {
				// On failure the file is closed before rethrowing. On success it stays open for
				// writeTo.
				if(fiis!=null) fiis.close();
				throw e;
		}

 	}

	/**
	 * @return Returns the ds.
	 */
	public Dataset getDs() {
		return ds;
	}

	public String getSopClassUId(){
		return ds.getString(Tags.SOPClassUID);
	}

	public String getSopInstUId(){
		return ds.getString(Tags.SOPInstanceUID);
	}

	public String getTsUId(){
		// The transfer syntax of the stored file, which may differ from the one writeTo is asked
		// to use.
		return ds.getFileMetaInfo().getTransferSyntaxUID();
	}
	public void writeTo(OutputStream out, String tsUID) throws IOException {
		DcmEncodeParam enc = DcmEncodeParam.valueOf(tsUID);
		long stop = System.currentTimeMillis();
	   if(listener!=null){
	   		listener.startStore(ds);
	   }
	    try {
			// Parsing ended without reaching pixel data, so the dataset is already complete and is
			// written in one go.
			if (parser.getReadTag() != Tags.PixelData) {
				ds.writeDataset(out, enc);
				return;
			}

			// -1 means undefined length, i.e. encapsulated pixel data stored as fragments.
			int len = parser.getReadLength();
			int bitsAllocated = ds.getInteger(Tags.BitsAllocated);
			// Example: a file stored with undefined-length pixel data sent in a native,
			// non-encapsulated syntax takes this branch and is decompressed.
			if (len == -1 && !enc.encapsulated) {
				log.addFine("ForwardDataSource writeTo - NOT encapsulated & readLen -1 / create new DecompressCmd parser.getReadLength() >"+parser.getReadLength());
				log.addInfo("ForwardDataSource writeTo - start Decompress from :"+ds.getFileMetaInfo().getTransferSyntaxUID() + " to :" + tsUID + ", bitsAllocated :" + bitsAllocated + ", use PixelData.VR 'OW'");
				DecompressCmd cmd = new DecompressCmd(ds,
						ds.getFileMetaInfo().getTransferSyntaxUID(), parser);
	            // get decompressed pixeldata length
				len = cmd.getPixelDataLength();
				//write dataset header
				ds.writeDataset(out, enc);
				//write pixeldata header
				ds.writeHeader(out, enc, Tags.PixelData, VRs.OW,(len + 1) & ~1);
				try {
					long stopD = System.currentTimeMillis();
					cmd.decompress(enc.byteOrder, out);
					  bitsAllocated = ds.getInteger(Tags.BitsAllocated);
                    log.addInfo("decompressed in : " + (System.currentTimeMillis()-stopD));
				} catch (IOException e) {
					throw e;
                } catch (Throwable e) {
                    throw new RuntimeException("Decompression failed:", e);
                }
				// The header announced an even length, computed as (len + 1) & ~1. Example: 1001
				// decompressed bytes give a header of 1002, and one zero byte is appended here.
				if ((len & 1) != 0)
					out.write(0);
			} else {
	            // get pixeldata length - not decompressed
				// write dataset header </Pixel Header>
				ds.writeDataset(out, enc);

				// Undefined length and an encapsulated target: the fragments are copied as they
				// are, without re-encoding.
				if (len == -1) {
					// handle encoded (compressed!?) content.
					log.addInfo("ForwardDataSource writeTo - IS encapsulated & readLen -1 / bitsAllocated :" + bitsAllocated + ", use PixelData.VR 'OB'");
					ds.writeHeader(out, enc, Tags.PixelData, VRs.OB, len);
					// Each parseHeader reads the next item header. The loop ends at the first
					// non-Item tag, which is the sequence delimiter.
					parser.parseHeader();
					while (parser.getReadTag() == Tags.Item) {
						len = parser.getReadLength();

						// writer header Item
						ds.writeHeader(out, enc, Tags.Item, VRs.NONE, len);
						// copy pixel data
						copy(fiis, out, len, buffer);
						parser.parseHeader();
					}
					// write SequenceDelimitationItem
					// note parser already read SequenceDelimitationItem header
					// from stream
					ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
				}
				else {
	                // compressed or not, simply copy pixel data
					log.addInfo("ForwardDataSource writeTo - readLen is '" + len + "' / bitsAllocated :" + bitsAllocated + ", use PixelData.VR 'OW'");
					// Defined length: the value bytes are copied as they are, always with VR OW.
					ds.writeHeader(out, enc, Tags.PixelData, VRs.OW, len);
					copy(fiis, out, len, buffer);
				}
			}
	        // Parses the rest of the file, then writes only the attributes from PixelData onward,
	        // so nothing before the pixel data is written twice.
	        parser.parseDataset(parser.getDcmDecodeParam(), -1);
	        ds.subSet(Tags.PixelData, -1).writeDataset(out, enc);
		} catch (IOException ex) {
			throw ex;
		} finally {
	    // Runs on success and on failure: the time is recorded, the file is closed with close
	    // errors ignored, and endStore is still called.
	    lastTimeFile = System.currentTimeMillis() - stop;
	    try {
		    fiis.close();
	    } catch (IOException ignore) {

	    }
		 if(listener!=null){
		   		listener.endStore(ds);
		   }
		}
	}

	/**
	 * Reads chunks of at most buffer.length. Example: totLen 10000 with a 4096 buffer gives reads
	 * of 4096, 4096 and 1808 when each read is full. A totLen of 0 copies nothing, and an early
	 * end of file throws EOFException.
	 */
	private void copy(FileImageInputStream fiis, OutputStream out, int totLen, byte[] buffer)
            throws IOException {
        int len;
        int toRead = totLen;
        while (toRead > 0) {
            len = fiis.read(buffer, 0, Math.min(toRead, buffer.length));
            if (len == -1)
                throw new EOFException();
            out.write(buffer, 0, len);
            toRead -= len;
        }
    }
	public long getLastDecompressTime() {
		return lastDecompressTime;
	}

	public long getLastTimeFile() {
		return lastTimeFile;
	}

}
