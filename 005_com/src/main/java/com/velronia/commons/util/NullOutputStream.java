package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that redirects all output to an EMPTY black hole. Like /dev/null
 * This is generally used when an output stream is required but the content is
 * not to be used 
 *
 */
public class NullOutputStream extends OutputStream {

    public void write(byte bytes[], int off, int len) {
    }

    public void write(int b)
        throws IOException {
    }

    public void write(byte bytes[]) {
    }

}
