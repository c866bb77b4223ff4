/*
 * Shared single factory that builds DcmParser objects over a stream, first adapting an
 * ImageInputStream into an InputStream.
 */
package org.dcm4che.data;

import java.io.InputStream;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmParserFactory (dcm4che is served by no registry).
 */
public class DcmParserFactory {

    private static final DcmParserFactory INSTANCE = new DcmParserFactory();

    private DcmParserFactory() {
    }

    public static DcmParserFactory getInstance() {
        return INSTANCE;
    }

    public DcmParser newDcmParser(InputStream in) {
        return new DcmParser(in);
    }

    /** A parser reading straight from the image input stream (no read-ahead). */
    public DcmParser newDcmParser(final javax.imageio.stream.ImageInputStream iis) {
        return new DcmParser(new InputStream() {
            public int read() throws java.io.IOException {
                return iis.read();
            }

            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return iis.read(b, off, len);
            }

            public long skip(long n) throws java.io.IOException {
                return iis.skipBytes(n);
            }
        });
    }
}
