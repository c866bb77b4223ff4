/*
 * Checks the transfer syntax at construction and, for colour JPEG, rewrites the attributes to
 * interleaved RGB before any pixels are read. decompress then pulls item headers from the parser,
 * collects fragments into frames, decodes each with rleDecode or Image I/O and writes native bytes
 * in the requested byte order, holding one codec permit throughout.
 */
package com.melvitro.dcm.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;

/**
 * Decompresses encapsulated pixel data (RLE Lossless, JPEG Baseline) while it is read: the parser
 * stands on the pixel data header; decompress reads its items and writes the native pixel data.
 * The constructor sets the attributes of the native image (photometric interpretation).
 */
public class DecompressCmd extends CodecCmd {

	private final DcmParser parser;

	public DecompressCmd(Dataset ds, String tsuid, DcmParser parser) {
		super(ds, tsuid);
		this.parser = parser;
		if (!isRLE(tsuid) && !isJpegBaseline(tsuid))
			throw new IllegalArgumentException("No decompressor for transfer syntax " + tsuid);
		if (isJpegBaseline(tsuid) && samples == 3) {
			ds.putCS(Tags.PhotometricInterpretation, "RGB");
			ds.putUS(Tags.PlanarConfiguration, 0);
		}
	}

	/** Reads the items up to the sequence delimiter and writes all frames natively. */
	public void decompress(ByteOrder byteOrder, OutputStream out) throws Exception {
		codecs().acquire();
		try {
			InputStream in = parser.getInputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			boolean first = true;
			int done = 0;
			parser.parseHeader();
			while (parser.getReadTag() == Tags.Item) {
				byte[] frag = new byte[parser.getReadLength()];
				readFully(in, frag);
				// The first item is always taken as the offset table and skipped, whatever its
				// length.
				if (first) {
					first = false; // basic offset table
				} else if (frames == 1) {
					pending.write(frag);
				} else {
					writeFrame(frag, byteOrder, out);
					done++;
				}
				parser.parseHeader();
			}
			if (frames == 1 && pending.size() > 0) {
				writeFrame(pending.toByteArray(), byteOrder, out);
				done++;
			}
			// Any mismatch between decoded and declared frames fails the run.
			if (done != frames)
				throw new IOException("Decompression: " + done + " frames found, " + frames + " expected");
		} finally {
			codecs().release();
		}
	}

	private void writeFrame(byte[] frag, ByteOrder byteOrder, OutputStream out) throws IOException {
		byte[] frame = new byte[frameLength];
		if (isRLE(tsuid)) {
			rleDecode(frag, frame, rows * columns, samples, bitsAllocated / 8);
		} else {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(frag));
			if (img == null)
				throw new IOException("JPEG fragment could not be decoded");
			for (int p = 0; p < rows * columns; p++) {
				int rgb = img.getRGB(p % columns, p / columns);
				// Gray values come from band 0 of the raster, colour from the packed RGB value.
				if (samples == 1)
					frame[p] = (byte) img.getRaster().getSample(p % columns, p / columns, 0);
				else {
					frame[p * 3] = (byte) (rgb >> 16);
					frame[p * 3 + 1] = (byte) (rgb >> 8);
					frame[p * 3 + 2] = (byte) rgb;
				}
			}
		}
		// Decoded samples are little endian; swapping makes 16-bit output match a big-endian
		// target.
		if (byteOrder == ByteOrder.BIG_ENDIAN && bitsAllocated == 16)
			for (int i = 0; i + 1 < frame.length; i += 2) {
				byte t = frame[i];
				frame[i] = frame[i + 1];
				frame[i + 1] = t;
			}
		out.write(frame);
	}
}
