/*
 * Holds a 16-byte strong digest of a block together with a length, and renders both as text using
 * the hex form of the digest.
 */
package com.velronia.delta;

import com.velronia.util.FileDigest;
import unnamed.StringDecoder;

import java.io.Serializable;

public class StrongDigest implements Serializable {

    byte[] digest;

    int length = 0;

    public int getLength() {
        return length;
    }

    public String getHexString() {
        return FileDigest.toHex(digest);
    }

    public StrongDigest() {
        digest = new byte[16];
    }

    /**
     * Copies exactly the first 16 bytes of b, so b must hold at least 16 bytes or arraycopy
     * throws.
     */
    void setDigest(byte[] b) {
        System.arraycopy(b, 0, digest, 0, 16);
    }

    public void setLength(int len) {
        length = len;
    }

    public byte[] getDigest() {
        return digest;
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + length + StringDecoder.decode("") + FileDigest.toHex(digest);
    }

}; // end of class StrongDigest
