/*
 * Converts primitives, their arrays, booleans and strings to and from byte arrays, always high
 * byte first. Decoders mask each byte with 0xff before shifting it into place, and encoders shift
 * right and keep the low eight bits. Single-value decoders return zero, false or the null char on
 * null or wrong-length input, while array decoders return null. Array decoders cut the input into
 * fixed-width groups and pass each group to the matching single-value decoder. Boolean and string
 * arrays carry a four-byte count prefix, written by booleansToBytes and stringsToBytes and read
 * back by bytesToBooleans and bytesToStrings.
 */
package com.velronia.commons.util;

/**
 * <p> Encodes and decodes various data structures into bytes and vice versa.
 * This class includes methods for turning arrays and primitives to bytes and back.
 * </p>
 */

public class ByteCodec {

    /**
     * a becomes the high byte and b the low byte, and the cast keeps the low 16 bits. For example,
     * 0x80 and 0x01 give 0x8001, which as a short is -32767.
     */
    public static short joinToShort(byte a, byte b) {
        int a01 = a;
        int ba2 = b;
        // Mask with 0xff to drop the sign extension of each byte
        a01 &= 0x000000ff;
        ba2 &= 0x000000ff;
        return (short) (a01 << 8 | ba2 << 0);
    }

    /**
     * Null or empty input gives 0 instead of throwing.
     */
    public static byte firstByte(byte[] bytes) {
        return (bytes == null || bytes.length == 0) ? 0x0 : bytes[0];
    }

    /**
     * Only an array of exactly two bytes is decoded. Any other length, including a longer array,
     * gives 0, which looks the same as an encoded zero.
     */
    public static short bytesToShort(byte[] bytes) {
        return (bytes == null || bytes.length != 2) ? 0 : joinToShort(bytes[0],
        bytes[1]);
    }

    /**
     * Example: {0x00,0x00,0x01,0x02} gives 258. The top byte lands on the sign bit, so
     * {0xFF,0xFF,0xFF,0xFE} gives -2.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes == null || bytes.length != 4) ?
        0 :
        (0xff & bytes[0]) << 24 | (0xff & bytes[1]) << 16 | (0xff & bytes[2]) << 8 | (0xff & bytes[3]) << 0;
    }

    /**
     * The cast to long comes before each shift. On an int, Java reduces shift distances modulo 32,
     * so the shifts of 32 and more would wrap.
     */
    public static long bytesToLong(byte[] bytes) {
        return (bytes == null || bytes.length != 8) ?
        0 :
        (long) (0xff & bytes[0]) << 56 | (long) (0xff & bytes[1]) << 48 | (long) (0xff & bytes[2]) << 40
        | (long) (0xff & bytes[3]) << 32 | (long) (0xff & bytes[4]) << 24 | (long) (0xff & bytes[5]) << 16
        | (long) (0xff & bytes[6]) << 8 | (long) (0xff & bytes[7]) << 0;
    }

    /**
     * Any nonzero first byte means true, and bytes after the first are ignored.
     */
    public static boolean bytesToBoolean(byte[] bytes) {
        return (bytes == null || bytes.length == 0) ? false : bytes[0] != 0;
    }

    /**
     * Uses the platform default charset, as stringToBytes does, so a round trip needs the same
     * default on both sides.
     */
    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes);
    }

    /**
     * Returns the same array reference it was given.
     */
    public static byte[] bytesToBytes(byte[] bytes) {
        return bytes;
    }

    /**
     * Decodes as an unsigned 16-bit value, so {0x00,0x41} gives 'A'.
     */
    public static char bytesToChar(byte[] bytes) {
        return (bytes == null || bytes.length != 2) ? (char) 0 :
        (char) ((0xff & bytes[0]) << 8 | (0xff & bytes[1]) << 0);
    }

    /**
     * Reinterprets the four bytes as float bits, the inverse of floatToBytes. A wrong length gives
     * 0.0f.
     */
    public static float bytesToFloat(byte[] bytes) {
        return (bytes == null || bytes.length != 4) ? 0.0f : Float.intBitsToFloat(
        bytesToInt(bytes));
    }

    /**
     * Reinterprets the eight bytes as double bits, the inverse of doubleToBytes. A wrong length
     * gives 0.0.
     */
    public static double bytesToDouble(byte[] bytes) {
        return (bytes == null || bytes.length != 8) ? 0.0 : Double.longBitsToDouble(
        bytesToLong(bytes));
    }

    /**
     * An odd length gives null rather than a truncated result, and an empty array gives an empty
     * short array.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        if (bytes == null || bytes.length % 2 != 0) {
            return null;
        }
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // Pair i starts at offset i*2, and its first byte is the high byte.
            shorts[i] = bytesToShort(new byte[] {bytes[i * 2], bytes[i * 2 + 1]});
        }
        return shorts;
    }

    /**
     * Example: 8 bytes give two ints, read from offsets 0 and 4. A length that is not a multiple
     * of 4 gives null.
     */
    public static int[] bytesToInts(byte[] bytes) {
        if (bytes == null || bytes.length % 4 != 0) {
            return null;
        }
        int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = bytesToInt(new byte[] {bytes[i * 4], bytes[i * 4 + 1],
            bytes[i * 4 + 2], bytes[i * 4 + 3]
            });
        }
        return ints;
    }

    /**
     * Each group of eight bytes becomes one long. A length that is not a multiple of 8 gives null.
     */
    public static long[] bytesToLongs(byte[] bytes) {
        if (bytes == null || bytes.length % 8 != 0) {
            return null;
        }
        long[] longs = new long[bytes.length / 8];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = bytesToLong(new byte[] {bytes[i * 8], bytes[i * 8 + 1],
            bytes[i * 8 + 2], bytes[i * 8 + 3],
            bytes[i * 8 + 4], bytes[i * 8 + 5],
            bytes[i * 8 + 6], bytes[i * 8 + 7]
            });
        }
        return longs;
    }

    /**
     * Each group of four bytes is decoded through bytesToFloat.
     */
    public static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null || bytes.length % 4 != 0) {
            return null;
        }
        float[] floats = new float[bytes.length / 4];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = bytesToFloat(new byte[] {bytes[i * 4], bytes[i * 4 + 1],
            bytes[i * 4 + 2], bytes[i * 4 + 3]
            });
        }
        return floats;
    }

    /**
     * Null input and a length that is not a multiple of 8 both give null.
     */
    public static double[] bytesToDoubles(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else if (bytes.length % 8 != 0) {
            return null;
        }
        double[] doubles = new double[bytes.length / 8];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = bytesToDouble(new byte[] {bytes[i * 8], bytes[i * 8 + 1],
            bytes[i * 8 + 2], bytes[i * 8 + 3],
            bytes[i * 8 + 4], bytes[i * 8 + 5],
            bytes[i * 8 + 6], bytes[i * 8 + 7]
            });
        }
        return doubles;
    }

    /**
     * Each pair of bytes becomes one char, high byte first.
     */
    public static char[] bytesToChars(byte[] bytes) {
        if (bytes == null || bytes.length % 2 != 0) {
            return null;
        }
        char[] chars = new char[bytes.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = bytesToChar(new byte[] {bytes[i * 2], bytes[i * 2 + 1]});
        }
        return chars;
    }

    /**
     * The layout is a four-byte count, then one bit per boolean, most significant bit first.
     * Example: count 3 followed by 0xA0 (1010 0000) gives true, false, true.
     */
    public static boolean[] bytesToBooleans(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        // The count alone decides the array length. Trailing pad bits in the last byte are never
        // read.
        int length = bytesToInt(new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
        boolean[] values = new boolean[length];
        // Bit data starts right after the four count bytes.
        int pos = 4;
        // iterate over each boolean, being careful to increment the
        // pos offset at the right times.
        for (int i = 0, shift = 7; i < values.length; i++) {
            // test the value of the bit here
            int bit = (bytes[pos] >> shift) & 0x1;
            shift--;
            values[i] = bit == 1;
            // once all eight bits of a byte are used, reset the shift
            // and move on to the next byte
            if (shift < 0) {
                // After bit 0 of a byte is read, the next boolean reads bit 7 of the following
                // byte.
                shift = 7;
                pos++;
            }
        }
        return values;
    }

    /**
     * The layout is a four-byte count n, then n four-byte byte lengths, then the string bytes back
     * to back. Example: 00000002 | 00000002 | 00000000 | 'a' 'b' decodes to {"ab", null}.
     */
    public static String[] bytesToStrings(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        // first four bytes should be the size of the array...
        byte[] sizeBytes = new byte[4];
        System.arraycopy(bytes, 0, sizeBytes, 0, 4);
        int size = bytesToInt(sizeBytes);
        int offset = 4;
        // next int*size bytes should be the string lengths, in bytes...
        if (bytes.length < offset + (size * 4)) {
            // Gives null when the length table does not fit in the input.
            return null;
        }
        byte[] lengthBytes = new byte[size * 4];
        System.arraycopy(bytes, offset, lengthBytes, 0, lengthBytes.length);
        int[] lengths = bytesToInts(lengthBytes);
        if (lengths == null) {
            return null;
        }
        // okay, we have the lengths, let's check the string lengths
        offset += lengthBytes.length;
        // Entries with length zero or less stay null, so an empty string written by stringsToBytes
        // decodes as null.
        String[] strings = new String[size];
        for (int i = 0; i < size; i++) {
            if (lengths[i] > 0) {
                // Gives null when a string would run past the end of the input.
                if (bytes.length < offset + lengths[i]) {
                    return null;
                }
                byte[] stringBytes = new byte[lengths[i]];
                System.arraycopy(bytes, offset, stringBytes, 0, lengths[i]);
                // The offset advances only for positive lengths. This matches the encoder, which
                // writes no bytes for null entries.
                offset += lengths[i];
                strings[i] = bytesToString(stringBytes);
            }
        }
        return strings;
    }

    /**
     * Writes 1 or 0, and bytesToBoolean reads back any nonzero first byte as true.
     */
    public static byte[] booleanToBytes(boolean b) {
        return new byte[] { (byte)(b ? 0x1 : 0x0)
        };
    }

    /**
     * Encodes with the platform default charset.
     */
    public static byte[] stringToBytes(String str) {
        return str == null ? null : str.getBytes();
    }

    public static byte[] byteToBytes(byte b) {
        return new byte[] { b
        };
    }

    /**
     * Returns the same array reference it was given.
     */
    public static byte[] byteArrayToBytes(byte[] bytes) {
        return bytes;
    }

    /**
     * Example: 'A' (0x0041) gives {0x00,0x41}, the inverse of bytesToChar.
     */
    public static byte[] charToBytes(char ch) {

        // High byte first
        return new byte[] { (byte)(0xff & (ch >> 8)),
        (byte)(0xff & (ch >> 0))
        };
    }

    /**
     * Example: -2 gives {0xFF,0xFE}. The mask keeps only the eight bits for each slot, even though
     * >> carries the sign.
     */
    public static byte[] shortToBytes(short sh) {

        // High byte first

        return new byte[] { (byte)(0xff & (sh >> 8)),
        (byte)(0xff & (sh >> 0))
        };
    }

    /**
     * Example: 258 gives {0x00,0x00,0x01,0x02}.
     */
    public static byte[] intToBytes(int i) {
        // High byte first, matching bytesToInt
        return new byte[] {
        (byte)(0xFF & (i >> 24)),
        (byte)(0xFF & (i >> 16)),
        (byte)(0xFF & (i >> 8)),
        (byte)(0xFF & (i >> 0))
        };
    }

    /**
     * The shifts are on a long, so distances up to 56 reach the top byte.
     */
    public static byte[] longToBytes(long l) {
        // High byte first, matching bytesToLong
        return new byte[] {
        (byte)(0xFF & (l >> 56)),
        (byte)(0xFF & (l >> 48)),
        (byte)(0xFF & (l >> 40)),
        (byte)(0xFF & (l >> 32)),
        (byte)(0xFF & (l >> 24)),
        (byte)(0xFF & (l >> 16)),
        (byte)(0xFF & (l >> 8)),
        (byte)(0xFF & (l >> 0))
        };
    }

    /**
     * floatToRawIntBits keeps NaN bit patterns exactly, so bytesToFloat gets back the same bits.
     */
    public static byte[] floatToBytes(float f) {
        return intToBytes(Float.floatToRawIntBits(f));
    }

    /**
     * doubleToRawLongBits keeps NaN bit patterns exactly for bytesToDouble.
     */
    public static byte[] doubleToBytes(double d) {
        return longToBytes(Double.doubleToRawLongBits(d));
    }

    /**
     * Short i goes to offset i*2, so the output is twice the input length. Empty input gives an
     * empty array.
     */
    public static byte[] shortsToBytes(short[] shs) {
        if (shs == null) {
            return null;
        }
        byte[] bytes = new byte[shs.length * 2];
        for (int i = 0; i < shs.length; i++) {
            byte[] sbytes = shortToBytes(shs[i]);
            System.arraycopy(sbytes, 0, bytes, i * 2, 2);
        }
        return bytes;
    }

    /**
     * Int i goes to offset i*4.
     */
    public static byte[] intsToBytes(int[] ints) {
        if (ints == null) {
            return null;
        }
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < ints.length; i++) {
            byte[] ibytes = intToBytes(ints[i]);
            System.arraycopy(ibytes, 0, bytes, i * 4, 4);
        }
        return bytes;
    }

    /**
     * Long i goes to offset i*8.
     */
    public static byte[] longsToBytes(long[] longs) {
        if (longs == null) {
            return null;
        }
        byte[] bytes = new byte[longs.length * 8];
        for (int i = 0; i < longs.length; i++) {
            byte[] lbytes = longToBytes(longs[i]);
            System.arraycopy(lbytes, 0, bytes, i * 8, 8);
        }
        return bytes;
    }

    /**
     * Float i goes to offset i*4, as its raw int bits.
     */
    public static byte[] floatsToBytes(float[] floats) {
        if (floats == null) {
            return null;
        }
        byte[] bytes = new byte[floats.length * 4];
        for (int i = 0; i < floats.length; i++) {
            byte[] fbytes = floatToBytes(floats[i]);
            System.arraycopy(fbytes, 0, bytes, i * 4, 4);
        }
        return bytes;
    }

    /**
     * Double i goes to offset i*8, as its raw long bits.
     */
    public static byte[] doublesToBytes(double[] doubles) {
        if (doubles == null) {
            return null;
        }
        byte[] bytes = new byte[doubles.length * 8];
        for (int i = 0; i < doubles.length; i++) {
            byte[] dbytes = doubleToBytes(doubles[i]);
            System.arraycopy(dbytes, 0, bytes, i * 8, 8);
        }
        return bytes;
    }

    /**
     * Char i goes to offset i*2, high byte first.
     */
    public static byte[] charsToBytes(char[] chars) {
        if (chars == null) {
            return null;
        }
        byte[] bytes = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            byte[] cbytes = charToBytes(chars[i]);
            System.arraycopy(cbytes, 0, bytes, i * 2, 2);
        }
        return bytes;
    }

    /**
     * Output length is 4 + ceil(n/8). Example: 10 booleans take 4 + 1 + 1 = 6 bytes.
     */
    public static byte[] booleansToBytes(boolean[] bools) {
        if (bools == null) {
            return null;
        }
        byte[] lbytes = intToBytes(bools.length);
        // Adds one extra byte when n is not a multiple of 8, to hold the leftover bits.
        byte[] tempBytes = new byte[lbytes.length + bools.length / 8 +
        ((bools.length % 8 != 0) ? 1 : 0)];
        System.arraycopy(lbytes, 0, tempBytes, 0, lbytes.length);
        int pos = lbytes.length;
        // iterate over each boolean, being careful to increment the
        // pos offset at the right times.
        for (int i = 0, shift = 7; i < bools.length; i++) {
            int bval = 0;
            if (bools[i]) {
                bval = 1;
            }
            // The new array starts zeroed, so OR sets only the true bits and unused low bits of
            // the last byte stay 0.
            tempBytes[pos] |= (bval << shift);
            shift--;
            // once all eight bits of a byte are used, reset the shift
            // and move on to the next byte
            if (shift < 0) {
                shift = 7;
                // After eight booleans, the next value goes into bit 7 of the next byte.
                pos++;
            }
        }
        return tempBytes;
    }

    /**
     * Writes the layout that bytesToStrings reads: the count, the byte length of each string, then
     * all string bytes back to back.
     */
    public static byte[] stringsToBytes(String[] strings) {
        if (strings == null) {
            return null;
        }
        byte[] sizeBytes = intToBytes(strings.length);
        int cumulativeLength = 0;
        cumulativeLength += sizeBytes.length;
        // size (in bytes) of each String
        int[] lengths = new int[strings.length];
        // Reserves four bytes per length entry.
        cumulativeLength += lengths.length * 4;
        // Array of string bytes, so we don't have to convert each twice...
        byte[][] stringBytes = new byte[strings.length][];
        // how long does this sucker need to be?
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                // Each string is encoded once here, and the stored bytes are reused for both its
                // length and the final copy.
                stringBytes[i] = stringToBytes(strings[i]);
                lengths[i] = stringBytes[i].length;
                cumulativeLength += stringBytes[i].length;
            } else {
                // A null entry is written as length 0 with no bytes.
                lengths[i] = 0;
                stringBytes[i] = new byte[0];
            }
        }
        // Total size is 4 + 4n + the sum of byte lengths. Example: {"ab", null} takes 4 + 8 + 2 =
        // 14.
        byte[] totalBytes = new byte[cumulativeLength];
        byte[] tempBytes = null;
        // size...
        System.arraycopy(sizeBytes, 0, totalBytes, 0, 4);
        // lengths...
        tempBytes = intsToBytes(lengths);
        // The length table follows the four count bytes.
        System.arraycopy(tempBytes, 0, totalBytes, 4, tempBytes.length);
        // String data starts after the count and the length table.
        int index = 4 + tempBytes.length;
        // strings...
        for (byte[] stringByteArray : stringBytes) {
            // Strings are joined with no separators, so only the length table can split them apart
            // again.
            System.arraycopy(stringByteArray, 0, totalBytes, index,
            stringByteArray.length);
            index += stringByteArray.length;
        }
        return totalBytes;
    }

}//end class ByteCodec
