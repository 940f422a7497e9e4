package com.velronia.commons.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SafeDataInputStream extends DataInputStream {

    public SafeDataInputStream(InputStream in) {
        super(in);
    }

    public String readString() throws IOException {
        // String is expected in UTF-8 encoding

        int size;
        size = readInt();
        if (size > 5242880) {
            /*
             * Refuse oversized lengths so that corrupt input does not cause
             * a huge allocation.
             */
            throw new IOException("String size is too big. " + size);
        }
        byte[] data = new byte[size];
        readFully(data, 0, size);

        String answer;
        answer = new String(data, "UTF-8");

        return answer;
    }
}
