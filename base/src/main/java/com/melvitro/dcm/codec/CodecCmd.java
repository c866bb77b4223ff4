/*
 * Reads the image geometry from a data set once and shares it with the compress and decompress
 * subclasses, together with a static semaphore that limits how many codec runs happen at once. It
 * also holds the byte-level helpers both sides use: item headers, little-endian integers, full
 * reads, and the RLE segment encoder and decoder built on PackBits.
 */
package com.melvitro.dcm.codec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;

/**
 * Base of the pixel data codecs of the archive: the image geometry of a data set and a limit on
 * how many compressions / decompressions run at the same time. The codecs written here are RLE
 * Lossless (PS3.5 annex G) and, through Java Image I/O, JPEG Baseline for 8 bit images.
 */
public abstract class CodecCmd {

	private static volatile int maxConcurrentCodec = 4;
	/**
	 * Replaced as a whole when the limit changes; subclasses reach it through codecs().
	 */
	private static Semaphore codecs = new Semaphore(maxConcurrentCodec);

	protected final Dataset ds;
	protected final String tsuid;
	protected final int rows, columns, samples, bitsAllocated, frames, frameLength;

	protected CodecCmd(Dataset ds, String tsuid) {
		this.ds = ds;
		this.tsuid = tsuid;
		rows = ds.getInt(Tags.Rows, 0);
		columns = ds.getInt(Tags.Columns, 0);
		samples = ds.getInt(Tags.SamplesPerPixel, 1);
		bitsAllocated = ds.getInt(Tags.BitsAllocated, 8);
		frames = ds.getInt(Tags.NumberOfFrames, 1);
		// Bytes of one native frame, e.g. 512 rows x 512 columns x 1 sample x 2 bytes = 524288;
		// missing Rows or Columns give 0.
		frameLength = rows * columns * samples * (bitsAllocated / 8);
	}

	/** how many codec runs may happen at the same time */
	public static synchronized void setMaxConcurrentCodec(int max) {
		// Zero, negative or unchanged limits are ignored; otherwise a new semaphore with max
		// permits takes over.
		if (max <= 0 || max == maxConcurrentCodec)
			return;
		maxConcurrentCodec = max;
		codecs = new Semaphore(max);
	}

	public static int getMaxConcurrentCodec() {
		return maxConcurrentCodec;
	}

	protected static Semaphore codecs() {
		return codecs;
	}

	/** length of the native pixel data */
	public int getPixelDataLength() {
		return frameLength * frames;
	}

	static boolean isRLE(String tsuid) {
		return UIDs.RLELossless.equals(tsuid);
	}

	static boolean isJpegBaseline(String tsuid) {
		return UIDs.JPEGBaseline.equals(tsuid) || UIDs.JPEGExtended.equals(tsuid);
	}

	static void readFully(InputStream in, byte[] b) throws IOException {
		// InputStream.read may return fewer bytes than asked, so this loops until the buffer is
		// full; end of stream before that raises EOFException.
		int n = 0;
		while (n < b.length) {
			int r = in.read(b, n, b.length - n);
			if (r < 0)
				throw new EOFException();
			n += r;
		}
	}

	static void writeItemHeader(OutputStream out, int len) throws IOException {
		// Item tag (FFFE,E000) as little-endian group and element, then the 32-bit length, low
		// byte first.
		out.write(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xE0, (byte) len, (byte) (len >>> 8),
				(byte) (len >>> 16), (byte) (len >>> 24) });
	}

	// ------------------------------------------------------------------ RLE (PS3.5 annex G)

	/** RLE-encodes one frame (little endian samples, color by pixel) into a fragment. */
	static byte[] rleEncode(byte[] frame, int pixels, int samples, int bytesPerSample) throws IOException {
		// One segment per byte of each sample; for 16-bit data the high byte plane is segment 0
		// and the low byte plane segment 1.
		int segs = samples * bytesPerSample;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] offsets = new int[segs];
		byte[] plane = new byte[pixels];
		for (int s = 0; s < samples; s++) {
			for (int b = bytesPerSample - 1; b >= 0; b--) {
				int seg = s * bytesPerSample + (bytesPerSample - 1 - b);
				for (int p = 0; p < pixels; p++)
					plane[p] = frame[(p * samples + s) * bytesPerSample + b];
				// Offsets count from the fragment start, hence the 64 for the header of 16
				// little-endian integers: the count plus 15 offsets.
				offsets[seg] = 64 + body.size();
				packBits(plane, body);
				// Each segment is padded to even length so the next offset stays even.
				if ((body.size() & 1) != 0)
					body.write(0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeLE32(out, segs);
		for (int i = 0; i < 15; i++)
			writeLE32(out, i < segs ? offsets[i] : 0);
		body.writeTo(out);
		return out.toByteArray();
	}

	private static void packBits(byte[] in, ByteArrayOutputStream out) {
		int i = 0, n = in.length;
		while (i < n) {
			int run = 1;
			while (i + run < n && run < 128 && in[i + run] == in[i])
				run++;
			// A run of two to 128 equal bytes is written as header 1 - run (-1 to -127) followed
			// by the byte.
			if (run >= 2) {
				out.write(1 - run);
				out.write(in[i]);
				i += run;
				continue;
			}
			int start = i;
			int len = 0;
			// A literal stretch of up to 128 bytes stops before a byte that starts a repeat; its
			// header is len - 1 (0 to 127).
			while (i < n && len < 128 && !(i + 1 < n && in[i + 1] == in[i])) {
				i++;
				len++;
			}
			if (len == 0) {
				i++;
				len = 1;
			}
			out.write(len - 1);
			out.write(in, start, len);
		}
	}

	/** Decodes an RLE fragment into one frame (little endian samples, color by pixel). */
	static void rleDecode(byte[] frag, byte[] frame, int pixels, int samples, int bytesPerSample) throws IOException {
		int segs = le32(frag, 0);
		// The segment count must match the sample layout, or the bytes could not be placed in the
		// frame.
		if (segs != samples * bytesPerSample)
			throw new IOException("RLE: " + segs + " segments, expected " + samples * bytesPerSample);
		for (int seg = 0; seg < segs; seg++) {
			int s = seg / bytesPerSample;
			int b = bytesPerSample - 1 - (seg % bytesPerSample);
			int pos = le32(frag, 4 + seg * 4);
			// A segment ends at the next offset, the last one at the fragment end.
			int end = seg + 1 < segs ? le32(frag, 8 + seg * 4) : frag.length;
			int p = 0;
			while (p < pixels && pos < end) {
				int h = frag[pos++];
				// Header 0..127 copies h + 1 literal bytes, -1..-127 repeats the next byte 1 - h
				// times, and -128 is skipped; output stops at pixels.
				if (h >= 0) {
					for (int k = 0; k <= h && p < pixels; k++)
						frame[(p++ * samples + s) * bytesPerSample + b] = frag[pos++];
				} else if (h != -128) {
					byte v = frag[pos++];
					for (int k = 0; k < 1 - h && p < pixels; k++)
						frame[(p++ * samples + s) * bytesPerSample + b] = v;
				}
			}
		}
	}

	static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	static void writeLE32(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}
}
