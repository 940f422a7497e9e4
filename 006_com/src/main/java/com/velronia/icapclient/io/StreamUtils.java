/*
 * Copies byte streams, reads whole streams, URLs or files into byte arrays, computes file digests
 * and formats byte counts as readable sizes. readBytes and fileChecksum both drain their input
 * through a copy loop and close that input in a finally block, ignoring errors on close.
 * fileChecksum pushes the file's bytes through a DigestOutputStream, and formatDigest then renders
 * the finished digest. Apart from the static copyStream, callers reach the methods through the
 * shared instance from getInstance.
 */
package com.velronia.icapclient.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import unnamed.StringDecoder;

public final class StreamUtils {

    StreamUtils() {
    }

    // Copies until the end of the input stream is reached
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // The first read happens before the loop; each chunk is counted and written, and only -1
        // ends the loop, so a zero-length read does not stop it.
        long total = 0;
        int len;
        byte[] buf= new byte[8192];
        len= in.read(buf);

        for(;;) {
            if (len == -1) {
                break;
            }
            total += len;
            out.write(buf, 0, len);
            len= in.read(buf);
        }
        return total;
    }

    /**
     * Returns 0 without reading if either stream is null; otherwise it stops on the first read
     * that returns 0 or -1 and returns the bytes written up to that point.
     */
    public long copyStreamChecked(InputStream in, OutputStream out)
            throws IOException {
        if (in == null || out == null) {
            return 0;
        }
        long total = 0;
        int len;
        byte[] buf= new byte[8192];
        for (; (len=in.read(buf))>0; ) {
            out.write(buf, 0, len);
            total += len;
        }
        return total;
    }

    /**
     * The input is closed even when copying throws, and a failure on close is swallowed so it
     * cannot hide the copy's own exception.
     */
    public byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStreamChecked(in, out);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        return out.toByteArray();
    }

    public byte[] readBytes(URL url) throws IOException {
        return readBytes(url.openStream());
    }

    public byte[] readFileBytes(File f) throws IOException {
        // The FileInputStream opened here is closed by readBytes.
        return readBytes(new FileInputStream(f));
    }

    public String checksum(File f) throws IOException {
        return fileChecksum("", f);
    }

    public String fileChecksum(String algorithm, File f) throws IOException {
        // An unknown algorithm fails here with IOException before the file is opened.
        MessageDigest digest = getMessageDigest(algorithm);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            // The digest sees every byte as it passes through the DigestOutputStream; the
            // in-memory buffer only receives the copy and is discarded afterwards.
            ByteArrayOutputStream deviNull = new ByteArrayOutputStream();
            DigestOutputStream out = new DigestOutputStream(deviNull, digest);
            copyStream(in, out);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        return formatDigest(algorithm, digest);
    }

    public MessageDigest getMessageDigest(String algorithm)
            throws IOException {
        // Rethrows NoSuchAlgorithmException as IOException with the original as its cause, so
        // callers only deal with IOException.
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IOException(nsae.getMessage(), nsae);
        }
    }

    public String formatDigest(String algorithm, MessageDigest digest) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(StringDecoder.decode(""));
        buffer.append(algorithm);
        buffer.append(StringDecoder.decode(""));
        // The width is twice the digest length, so a 20-byte digest gives 40.
        String fmt = StringDecoder.decode("") + (2*digest.getDigestLength()) + StringDecoder.decode("");
        // digest() completes the hash and resets it, so this call must happen only once per
        // computed digest; BigInteger with signum 1 reads the bytes as a non-negative number.
        String hexstr = String.format(fmt, new BigInteger(1, digest.digest()));
        buffer.append(hexstr);
        return buffer.toString();
    }

    public String formatBinarySize(long bytes) {
        long absBytes;
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is clamped to Long.MAX_VALUE.
        if (bytes == Long.MIN_VALUE) {
            absBytes = Long.MAX_VALUE;
        } else {
            absBytes = Math.abs(bytes);
        }
        if (absBytes < 1024) {
            return String.valueOf(bytes) + StringDecoder.decode("");
        }
        long value = absBytes;
        CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
        // Each step moves to the next unit, 10 bits at a time
        for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccl >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // Only the magnitude is shifted, so the sign is restored here and a negative input prints
        // a negative value.
        value *= Long.signum(bytes);
        return String.format(StringDecoder.decode(""), value / 1024.0, ci.current());
    }

    public String formatDecimalSize(long bytes) {
        // Values strictly between -1000 and 1000 print as whole numbers, without any unit step.
        if (-1000 < bytes && bytes < 1000) {
            return String.valueOf(bytes) + StringDecoder.decode("");
        }
        CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
        // Integer division truncates at each step. For example, 1500000 becomes 1500 after one
        // step, which prints as 1.5 with the second character, while 999949 takes no step and
        // prints as 999.949 with the first character.
        while (bytes <= -999950 || bytes >= 999950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format(StringDecoder.decode(""), bytes / 1000.0, ci.current());
    }

    public static StreamUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
