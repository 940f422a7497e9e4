/*
 * Converts between bytes and Base64 text. decodeTable maps the standard alphabet A-Z, a-z, 0-9, +
 * and / to the values 0 to 63 and marks every other char as invalid. decode skips invalid chars,
 * including padding, and sizes its output from the count of valid ones. encode emits four chars
 * per group of up to three bytes and fills short groups with the table's padding entry.
 */
package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

/**
 * A Base64 Encoder/Decoder.
 */
public class Base64 {
    /**
     * Character encoding table. A number in array becomes index into it;
     * the entry at index 64 is used for padding.
     */
    private static char[] encodeTable = StringDecoder.decode("").toCharArray();

    /** Decoding table; A char from input data becomes index into this array.
     * The value at the index is a value 0-63 in base 64, if it was valid.
     */
    private static byte[] decodeTable;
    static {
            // 256 entries cover every char code below 256; -1 marks a char as not part of the
            // alphabet.
            decodeTable = new byte[256];
            int i = 0;
            for (i = 0; i < 256; i++)
                    decodeTable[i] = -1;
            for (i = 'A'; i <= 'Z'; i++)
                    decodeTable[i] = (byte)(i - 'A');
            for (i = 'a'; i <= 'z'; i++)
                    decodeTable[i] = (byte)( 26 + i - 'a');
            for (i = '0'; i <= '9'; i++)
                    decodeTable[i] = (byte)( 52 + i - '0');
            decodeTable['+'] = 62;
            decodeTable['/'] = 63;
    }

    /**
     * Decode Base64 characters into a byte array.
     *
     * @param encoded characters to be decoded; invalid characters are skipped
     * @return byte[] converted from encoded
     */
    static public byte[] decode(char[] encoded) {
            // Chars above 255 are counted as ignored because they cannot index the 256-entry
            // table.
            int ignoredChars = 0;
            for (int i = 0; i < encoded.length; i++) {
                    if (encoded[i] > 255 ||  decodeTable[encoded[i]] < 0) {
                            ignoredChars ++;
                    }
            }
            // Every four valid chars give three bytes, and a trailing 3 or 2 chars give 2 or 1
            // bytes; for example 10 valid chars give 10/4*3 = 6 plus 1 = 7 bytes, while a single
            // trailing char adds none.
            int decodedSize = (encoded.length - ignoredChars) / 4 * 3;
            if ((encoded.length - ignoredChars) % 4 == 3) decodedSize += 2;
            if ((encoded.length - ignoredChars) % 4 == 2) decodedSize += 1;
            byte[] decoded = new byte[decodedSize];
            int sixbits = 0;
            int bitnum = 0;
            int outnum = 0;
                    for (int i = 0; i < encoded.length; i++) {
                            // The range check must come before the table lookup or a char above
                            // 255 would index past the array.
                            byte value = encoded[i] > 255 ? -1 : decodeTable[encoded[i]];
                            if (value < 0)
                                    continue;

                            // Only the low 14 bits matter, because bitnum stays in 0, 2, 4 or 6;
                            // bits shifted out of the top of the int are never read.
                            sixbits = sixbits << 6 | value;
                            bitnum += 6;

                            // After 6, then 12 (one byte, leaves 4), 10 (leaves 2) and 8 (leaves
                            // 0) bits, each four chars yield exactly three bytes.
                            if (bitnum >= 8) {
                                    bitnum -= 8;
                                    decoded[outnum++] = (byte) (sixbits >> bitnum & 0xFF);
                            }
                    }

                    // Guards that the number of bytes written matches the size computed from the
                    // valid char count.
                    if (outnum != decoded.length) {
                            throw new Error(StringDecoder.decode("") + outnum+ StringDecoder.decode("") + decoded.length+ StringDecoder.decode("") );
                    }
            return decoded;
    }

    static public char[] encode(byte[] original) {
            // Rounds up to whole groups of four chars; for example 4 bytes give (4+2)/3*4 = 8
            // chars.
            char[] encoded = new char[(original.length + 2) / 3 * 4];
            int o = 0;
            int e = 0;

            while (o < original.length) {
                    // Stays true when the group holds only one byte, which pads both of the last
                    // two chars.
                    boolean secondToLastSegment = true;
                    int segment = (original[o++] & 0xFF) << 8;
                    if (o < original.length) {
                            segment |= (original[o++] & 0xFF);
                            secondToLastSegment = false;
                    }
                    // Shifting even when no second or third byte exists keeps the group aligned as
                    // 24 bits, so the four 6-bit fields line up.
                    segment = segment << 8;
                    boolean lastSegment = true;
                    if (o < original.length) {
                            segment |= (original[o++] & 0xFF);
                            lastSegment = false;
                    }
                    // For one byte 0x4D the group is 0x4D0000, which gives the indexes 19 and 16
                    // followed by two padding chars.
                    encoded[e + 3] = (lastSegment ? encodeTable[64] : encodeTable[segment & 0x3F]);
                    segment = segment >> 6;
                    encoded[e + 2] = (secondToLastSegment ? encodeTable[64] : encodeTable[segment & 0x3F]);
                    segment = segment >> 6;
                    encoded[e + 1] = (encodeTable[segment & 0x3F]);
                    segment = segment >> 6;
                    encoded[e + 0] = (encodeTable[segment & 0x3F]);
                    e += 4;
            }
            return encoded;
    }
}
