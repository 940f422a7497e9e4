/*
 * Copies every byte written to up to two output streams, first then second, and passes flush on to
 * both. Null streams are skipped.
 */
package com.velronia.commons.util.net.imap.server;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
    private OutputStream first;
    private OutputStream second;

    public TeeOutputStream(OutputStream outputStream, OutputStream outputStream2) {
        // Passing the same stream twice keeps only one reference, so each byte reaches that stream
        // once instead of twice.
        if (outputStream == outputStream2) {
            outputStream2 = null;
        }
        this.first = outputStream;
        this.second = outputStream2;
    }

    @Override
    public void write(int w) throws IOException {
        if (this.first != null) {
            this.first.write(w);
        }
        if (this.second != null) {
            this.second.write(w);
        }
    }

    @Override
    public void flush() throws IOException {
        if (this.first != null) {
            this.first.flush();
        }
        if (this.second != null) {
            this.second.flush();
        }
    }

    @Override
    public void write(byte[] byteArray, int n, int n2) throws IOException {
        // If the first stream throws, the call stops before the second stream receives the bytes.
        if (this.first != null) {
            this.first.write(byteArray, n, n2);
        }
        if (this.second != null) {
            this.second.write(byteArray, n, n2);
        }
    }
}
