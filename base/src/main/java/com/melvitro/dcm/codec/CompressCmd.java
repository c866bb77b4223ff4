/*
 * Validates at creation that the transfer syntax and image fit an encoder, then turns native
 * frames read from a stream into encapsulated items written to another. coerceDataset updates the
 * attributes that the JPEG output changes. compress holds one codec permit for the whole run,
 * brings each frame to little-endian, pixel-interleaved bytes and encodes it with rleEncode or
 * Image I/O.
 */
package com.melvitro.dcm.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Compresses native pixel data into the fragments of an encapsulated transfer syntax (RLE
 * Lossless, or JPEG Baseline for 8 bit images). The caller writes the pixel data header and the
 * sequence delimiter; compress writes the items (empty offset table, one fragment per frame).
 */
public class CompressCmd extends CodecCmd {

	private CompressCmd(Dataset ds, String tsuid) {
		super(ds, tsuid);
	}

	/**
	 * @throws IllegalArgumentException if the transfer syntax or the image is not supported
	 */
	public static CompressCmd createCompressCmd(Dataset ds, String tsuid) {
		CompressCmd c = new CompressCmd(ds, tsuid);
		if (isRLE(tsuid)) {
			// RLE accepts 8 or 16 bits allocated and any number of samples per pixel.
			if (c.bitsAllocated != 8 && c.bitsAllocated != 16)
				throw new IllegalArgumentException("RLE: BitsAllocated " + c.bitsAllocated + " not supported");
			return c;
		}
		if (isJpegBaseline(tsuid)) {
			if (c.bitsAllocated != 8 || (c.samples != 1 && c.samples != 3))
				throw new IllegalArgumentException("JPEG Baseline needs 8 bit gray or RGB images");
			return c;
		}
		throw new IllegalArgumentException("No compressor for transfer syntax " + tsuid);
	}

	/** Sets the attributes the compressed image has (photometric interpretation, lossy flag). */
	public void coerceDataset(Dataset ds) {
		if (isJpegBaseline(tsuid)) {
			if (samples == 3) {
				// Colour JPEG output is declared as YBR_FULL_422 with interleaved pixels; gray
				// images keep their interpretation.
				ds.putCS(Tags.PhotometricInterpretation, "YBR_FULL_422");
				ds.putUS(Tags.PlanarConfiguration, 0);
			}
			ds.putCS(Tags.LossyImageCompression, "01");
		}
	}

	/**
	 * Reads the native pixel data (all frames) and writes the items.
	 *
	 * @return bytes read
	 */
	public int compress(ByteOrder byteOrder, InputStream in, OutputStream out) throws Exception {
		codecs().acquire();
		try {
			// A zero-length first item is an empty basic offset table.
			writeItemHeader(out, 0);
			byte[] frame = new byte[frameLength];
			int planar = ds.getInt(Tags.PlanarConfiguration, 0);
			for (int f = 0; f < frames; f++) {
				readFully(in, frame);
				// Swaps byte pairs so 16-bit samples are little endian, as rleEncode expects.
				if (byteOrder == ByteOrder.BIG_ENDIAN && bitsAllocated == 16)
					for (int i = 0; i + 1 < frame.length; i += 2) {
						byte t = frame[i];
						frame[i] = frame[i + 1];
						frame[i + 1] = t;
					}
				// Planar colour (RRR..GGG..BBB) is reordered to RGBRGB.. since both encoders read
				// pixel-interleaved input.
				if (samples == 3 && planar == 1)
					frame = byPixel(frame);
				byte[] frag = isRLE(tsuid) ? rleEncode(frame, rows * columns, samples, bitsAllocated / 8) : jpeg(frame);
				// Item lengths must be even: a 1001-byte fragment gets length 1002 and one zero
				// byte.
				int len = (frag.length + 1) & ~1;
				writeItemHeader(out, len);
				out.write(frag);
				if (len != frag.length)
					out.write(0);
			}
			// Bytes read, not written: the native length of all frames.
			return frameLength * frames;
		} finally {
			codecs().release();
		}
	}

	private byte[] byPixel(byte[] planes) {
		int n = rows * columns;
		byte[] r = new byte[planes.length];
		for (int p = 0; p < n; p++)
			for (int s = 0; s < 3; s++)
				r[p * 3 + s] = planes[s * n + p];
		return r;
	}

	private byte[] jpeg(byte[] frame) throws IOException {
		BufferedImage img;
		if (samples == 1) {
			img = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
			img.getRaster().setDataElements(0, 0, columns, rows, frame);
		} else {
			img = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
			// Each pixel's three bytes are packed into 0xRRGGBB for setRGB.
			for (int p = 0; p < rows * columns; p++)
				img.setRGB(p % columns, p / columns,
						((frame[p * 3] & 0xff) << 16) | ((frame[p * 3 + 1] & 0xff) << 8) | (frame[p * 3 + 2] & 0xff));
		}
		// next() throws NoSuchElementException if Image I/O has no JPEG writer.
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bout);
		try {
			w.setOutput(ios);
			ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Explicit quality 0.9 rather than the writer's default.
			p.setCompressionQuality(0.9f);
			w.write(null, new IIOImage(img, null, null), p);
		} finally {
			// Closing the cache stream flushes it into bout before its bytes are taken.
			ios.close();
			w.dispose();
		}
		return bout.toByteArray();
	}
}
