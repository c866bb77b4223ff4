/*
 * Sends one stored DICOM file over an association as a DataSource. The constructor parses the file
 * up to the Pixel Data header, filling ds with the attributes before it and leaving parser and
 * fiis positioned on the pixel data. writeTo applies the move conversion, logs identifiers, and
 * writes those attributes. It then sends the pixel data as decompressed data, copied fragments or
 * a copied fixed-length value, and finishes with the trailing attributes. GZwriteTo reopens the
 * file and copies it without conversion or logging.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dcm.codec.DecompressCmd;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.util.Util;
import com.melvitro.util.flreadwrite.FLReader;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.imageio.stream.ImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.DataSource;

class FileDataSource implements DataSource {

    private static final DcmParserFactory pFact = DcmParserFactory.getInstance();
    private static final DcmObjectFactory oFact = DcmObjectFactory.getInstance();
    private final InstanceDto instDto;

    private final byte[] buffer;

    private final File file;

    /**
     * Holds the attributes read before Pixel Data; writeTo later adds the trailing attributes to
     * it.
     */
    private Dataset ds;

    /**
     * After construction this parser sits on the Pixel Data header, so getReadTag and
     * getReadLength describe the value that writeTo must send.
     */
    private DcmParser parser;

    private ImageInputStream fiis;

    private MoveResultHandle moveHandle;

    private ArchiveLogMessage log = null;

    private String calling;
    private DcmSrvCfg dcmSrvCfg;

    public FileDataSource(DcmSrvCfg dcmSrvCfg, InstanceDto instDto, MoveResultHandle moveHandle, String calling, File file)
    throws Exception {
        this.dcmSrvCfg = dcmSrvCfg;
        this.calling = calling;
        this.log = moveHandle.getLog();
        this.instDto = instDto;
        buffer = new byte[this.dcmSrvCfg.getConnectSettings().getBufferSize()];
        this.moveHandle = moveHandle;
        this.file = file;
        try {
            FLReader reader = new FLReader();
            DcmDeviceCfg.getInstance();
            fiis = reader.openFileImageInput(file,log);
            this.parser = pFact.newDcmParser(fiis);
            this.ds = oFact.newDataset();
            parser.setDcmHandler(ds.getDcmHandler());
            // Parsing stops at the Pixel Data tag without reading its value, so the pixel bytes
            // stay unread in fiis for writeTo to stream.
            parser.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
        } catch (Exception e) {
            // On failure the stream is closed, the error logged and rethrown.
            if (fiis != null){
                fiis.close();
            }
            log.addError("FileDataSource Read File Error:"+file,e);
            throw e;
        }
    }

    public Dataset getDs() {
        return ds;
    }

    /* (non-Javadoc)
     * @see org.dcm4che.net.DataSource#writeTo(java.io.OutputStream, java.lang.String)
     */
    public void writeTo(OutputStream out, String tsUID) throws IOException {
        DcmEncodeParam enc = DcmEncodeParam.valueOf(tsUID);
        try {
            // The move handle may rewrite ds for the destination before anything is logged or
            // written; it is skipped when null.
            if (moveHandle != null)
                moveHandle.convert(instDto, ds);
            String pat = ds.getString(Tags.PatientName);
            String sty = ds.getString(Tags.StudyInstanceUID);
            String ser = ds.getString(Tags.SeriesInstanceUID);
            String ins = ds.getString(Tags.SOPInstanceUID);
            this.log.addInfo("Pat: "+pat+" ID: "+ds.getString(Tags.PatientID));
            this.log.addInfo("Sty:  "+sty+"    Ser:"+ser+" "
                    + "   Ins:"+ins);
            if (ArchiveLogMessage.useSTL()){ 
                this.log.stl().addIndexIDs(pat);
                this.log.stl().addIndexIDs(sty);
                this.log.stl().addIndexIDs(ser);
                this.log.stl().addIndexIDs(ins);
            }
            // The full dataset dump is built only when finest logging or the stl trace is enabled.
            if (this.log.shouldLog(Level.FINEST) || (this.log.stl() != null && this.log.stl().shouldLog().trace()) ){
                this.log.bufferTraceMP(Util.getDsDump(ds,log).toString(),"MovedDataset");
            }
            // With no Pixel Data in the file, the parsed attributes are the whole object, so they
            // are written and the method returns; the finally block still closes the stream.
            if (parser.getReadTag() != Tags.PixelData) {
                ds.writeDataset(out, enc);
                return;
            }
            int len = parser.getReadLength();
            int bitsAllocated = ds.getInteger(Tags.BitsAllocated);
            // An undefined length (-1) marks encapsulated source pixel data. When the target
            // transfer syntax is not encapsulated, the fragments must be decompressed rather than
            // copied.
            if ((len == -1)&&(!enc.encapsulated)){
            	log.addFine("FileDataSource writeTo - NOT encapsulated & readLen -1 / create new DecompressCmd parser.getReadLength() >"+parser.getReadLength());
                log.addInfo("FileDataSource writeTo - start Decompress from :"+ds.getFileMetaInfo().getTransferSyntaxUID()+" to :"+tsUID+", bitsAllocated :"+bitsAllocated+", use PixelData.VR 'OW'");
                DecompressCmd cmd = new DecompressCmd(ds, ds.getFileMetaInfo().getTransferSyntaxUID(), parser);
                len = cmd.getPixelDataLength();
                ds.writeDataset(out, enc);
                // DICOM values must have even length, so the header rounds up: a decompressed
                // length of 1001 gives 1002, and the extra byte is written as padding after
                // decompression.
                ds.writeHeader(out, enc, Tags.PixelData, VRs.OW, (len+1)&~1);
                try       			
                {
                	long stop = System.currentTimeMillis();
                	cmd.decompress(enc.byteOrder, out);
                	bitsAllocated = ds.getInteger(Tags.BitsAllocated);
                	log.addInfo("decompressed in : "+(System.currentTimeMillis() - stop));
                } catch (IOException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new RuntimeException("Decompression failed:", e);
                }
                if ((len & 1) != 0) {
                    out.write(0);
                }
            } else {
            	ds.writeDataset(out, enc);
                if (len == -1) {
                	 log.addFine("FileDataSource writeTo - IS encapsulated & readLen -1 / bitsAllocated :"+bitsAllocated+", use PixelData.VR 'OB'");
                    // Fragments are copied byte for byte, item by item, keeping each original item
                    // length, and the sequence is closed with a delimitation item of length zero.
                    ds.writeHeader(out, enc, Tags.PixelData, VRs.OB, len);
                    parser.parseHeader();
                    while (parser.getReadTag() == Tags.Item) {
                        int itemlen = parser.getReadLength();
                        ds.writeHeader(out, enc, Tags.Item, VRs.NONE, itemlen);
                        copy(fiis, out, itemlen, buffer);
                        parser.parseHeader();
                    }
                    ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE,
                            0);
                } else {
                    log.addFine("FileDataSource writeTo - readLen is '" + len+"' / bitsAllocated :"+bitsAllocated+", use PixelData.VR 'OW'");
                    ds.writeHeader(out, enc, Tags.PixelData, VRs.OW, len);
                    copy(fiis, out, len, buffer);
                }
            }
            // Reads the attributes that follow Pixel Data in the file into ds, then writes the
            // subset starting at the Pixel Data tag, which leaves out the attributes already sent
            // before it.
            parser.parseDataset(parser.getDcmDecodeParam(), -1);
            ds.subSet(Tags.PixelData, -1).writeDataset(out, enc);
        }finally{
            try {
                // Closing on every exit, including the early return, means one writeTo call uses
                // up the stream.
                fiis.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copies exactly totLen bytes in buffer-sized chunks; with totLen 10000 and a 4096-byte
     * buffer, full reads move 4096, 4096 and 1808. A stream that ends early throws EOFException
     * instead of sending a short value.
     */
    private void copy(ImageInputStream fiis, OutputStream out, int totLen,
            byte[] buffer) throws IOException {
        int toRead = totLen;
        int len;
        while (toRead > 0) {
            len = fiis.read(buffer, 0, Math.min(toRead, buffer.length));
            if (len == -1)
                throw new EOFException();
            out.write(buffer, 0, len);
            toRead -= len;
        }
    }

    private void copy(InputStream in, OutputStream out, int totLen,
            byte[] buffer) throws IOException {
        int toRead = totLen;
        int len;
        while (toRead > 0) {
            len = in.read(buffer, 0, Math.min(toRead, buffer.length));
            if (len == -1)
                throw new EOFException();
            out.write(buffer, 0, len);
            toRead -= len;
        }
    }

    /**
     * Opens the file again with its own parser and dataset, separate from the constructor's
     * stream, and copies the pixel data with its original VR and length; the move conversion and
     * logging done by writeTo are not applied.
     */
    public void GZwriteTo(OutputStream out, String tsUID) throws IOException {
        DcmEncodeParam enc = DcmEncodeParam.valueOf(tsUID);
        FileInputStream fis = new FileInputStream(file);
        try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            DcmParser parser = pFact.newDcmParser(bis);
            Dataset ds = oFact.newDataset();
            parser.setDcmHandler(ds.getDcmHandler());
            parser.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
            ds.writeDataset(out, enc);
            if (parser.getReadTag() != Tags.PixelData) {
                return;
            }
            int len = parser.getReadLength();
            ds.writeHeader(out, enc, Tags.PixelData, parser.getReadVR(), len);
            if (len == -1) {
                parser.parseHeader();
                while (parser.getReadTag() == Tags.Item) {
                    len = parser.getReadLength();
                    ds.writeHeader(out, enc, Tags.Item, VRs.NONE, len);
                    copy(bis, out, len, buffer);
                    parser.parseHeader();
                }
                ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
            } else {
                copy(bis, out, len, buffer);
            }
            // Clearing ds before parsing the rest of the file makes the final writeDataset send
            // only the attributes after Pixel Data, not the header ones already written.
            ds.clear();
            parser.parseDataset(parser.getDcmDecodeParam(), -1);
            ds.writeDataset(out, enc);
        } finally {
            try {
                fis.close();
            } catch (IOException ignore) {
            }
        }
    }

}
