/*
 * Writes a string as a 4-byte length followed by its UTF-8 bytes, the layout that
 * SafeDataInputStream.readString reads back.
 */
package com.velronia.commons.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SafeDataOutputStream extends DataOutputStream {

    public SafeDataOutputStream(OutputStream out) {
        super(out);
    }

    public void writeString(String input) throws IOException {
        byte[] theBytes;
        try {
            theBytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            theBytes = input.getBytes();
        }
        // The prefix counts bytes, not characters: "é" has length 1 but writes 2.
        writeInt(theBytes.length);
        write(theBytes);
    }
}
