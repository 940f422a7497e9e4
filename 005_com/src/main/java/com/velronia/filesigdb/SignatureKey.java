/*
 * Identifies file content by a 32-character hash held as bytes together with a file length. It
 * serves as a hashtable key: equals compares both parts and hashCode combines them. parse reads
 * the text form at the start of a line: 32 hash characters, one separator character, then the
 * decimal size up to a closing ')'.
 */
package com.velronia.filesigdb;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import unnamed.StringDecoder;

public class SignatureKey {

    protected static final String TAG = "FileSigKey";
    protected byte[] hashBytes;
    protected long size;

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * A null line or one shorter than 32 characters leaves both fields unset.
     */
    public SignatureKey(String line) {
        parse(line);
    }

    /**
     * Returns the index just after ')' so the caller can keep parsing from there, or -1 on
     * failure. For example, 32 hash characters, "(", "1024" and ")" give size 1024 and return 38.
     */
    public int parse(String line) {
        if (line == null || line.length() < 32)
            return -1;

        try {
            hashBytes = line.substring(0, 32).getBytes("UTF-8");
            // If no ')' follows, indexOf gives -1, substring throws, and the handler below returns
            // -1.
            int size_end = line.indexOf(')', 32);
            size = Long.parseLong(line.substring(33, size_end));
            return size_end + 1;
        } catch (StringIndexOutOfBoundsException e) {
            LoggingFW.log(10000, TAG, StringDecoder.xorDecode("") + line + StringDecoder.xorDecode("") + e.getMessage());
            return -1;
        } catch (UnsupportedEncodingException e) {
            LoggingFW.log(10000, TAG, StringDecoder.xorDecode("") + line + StringDecoder.xorDecode("") + e.getMessage());
            return -1;
        } catch (Throwable t) {
            LoggingFW.log(10000, TAG, StringDecoder.xorDecode("") + line + StringDecoder.xorDecode("") + t.getMessage());
            return -1;
        }
    }

    @Override
    public int hashCode() {
        // Equal keys have equal hash text and size, so the joined string gives equal codes, which
        // hashtable lookups rely on.
        return (getHash() + size).hashCode();
    }

    public String getHash() {
        try {
            return new String(hashBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(hashBytes);
        }
    }

    @Override
    public boolean equals(Object sig) {
        if (sig instanceof SignatureKey) {
            SignatureKey s = (SignatureKey) sig;
            // Compares the raw hash bytes, so both keys must encode their hash the same way to
            // match.
            return (Arrays.equals(s.hashBytes, this.hashBytes) && s.size == this.size);
        } else {
            return false;
        }
    }

    public SignatureKey(String sum, long size) {
        this.hashBytes = sum.getBytes();
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String toLine() {
        return getHash() + "-" + size;
    }

    public void setHash(String hash) {
        this.hashBytes = hash.getBytes();
    }
}
