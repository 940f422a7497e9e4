/*
 * Reads at most a fixed number of bytes from a wrapped stream, using the byte count kept by
 * commons-io CountingInputStream to work out how many remain. Reads, skips and available each cap
 * themselves at the limit minus the bytes counted, and reads report end of stream once nothing
 * remains.
 */
package com.velronia.commons.util.net.imap.server;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class LimitedInputStream
extends CountingInputStream {
    private final long limit;

    @Override
    public int read(byte[] byteArray, int n, int n2) throws IOException {
        return this.available() <= 0 ? -1 : super.read(byteArray, n, Math.min(n2, this.available()));
    }

    public LimitedInputStream(InputStream inputStream, long l) {
        super(inputStream);
        this.limit = l;
    }

    @Override
    public int read() throws IOException {
        return this.available() <= 0 ? -1 : super.read();
    }

    /**
     * Skips l bytes, then allows l2 minus l bytes. For example, slice(in, 10, 25) allows 15, and
     * an l2 below l gives a limit of 0.
     */
    public static LimitedInputStream slice(InputStream inputStream, long l, long l2) throws IOException {
        if (l != 0L) {
            inputStream.skip(l);
        }
        return new LimitedInputStream(inputStream, Math.max(0L, l2 - l));
    }

    @Override
    public long skip(long l) throws IOException {
        return super.skip(Math.max(Math.min(l, this.remaining()), 0L));
    }

    private long remaining() {
        return this.limit - this.getCount();
    }

    @Override
    public int available() {
        return (int)Math.min(this.remaining(), Integer.MAX_VALUE);
    }
}
