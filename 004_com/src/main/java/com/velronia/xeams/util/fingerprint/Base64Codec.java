package com.velronia.xeams.util.fingerprint;

/**
 * Base64-like URL-safe encoding utilities.
 *
 * Uses a custom 64-character alphabet (A-Z, a-z, 0-9, '-', and '_').
 * A group of up to 3 hex chars is packed into 12 bits (two 6-bit symbols).
 */
public class Base64Codec {

    // Custom 64-symbol alphabet; last two chars are '-' and '_'
    private static final char[] ALPHABET = new char[64];

    static {
        int i = 0;
        // 'A'-'Z'
        for (int k = 0x0; k <= 0x19; k++){
            int j = k + 0x41;
            ALPHABET[i++] = (char) (j & 0xFF);
        }
        // 'a'-'z'
        for (int k = 0x1A; k <= 0x33; k++){
            int j = k + 0x47;
            ALPHABET[i++] = (char) (j & 0xFF);
        }
        // '0'-'9'
        for (int k = 0x34; k <= 0x3D; k++){
            int j = k - 0x4;
            ALPHABET[i++] = (char) (j & 0xFF);
        }
        // '-' and '_'
        ALPHABET[i++] = '-';
        ALPHABET[i++] = '_';
    }

    /**
     * Parses up to 3 hexadecimal characters into a 12-bit integer, reversing the
     * bit order of each nibble. If the input has fewer than 3 characters, missing
     * ones are treated as 0.
     *
     * X1 X2 X3 (3-hex chars) - 0000_0000_0000 (12-bit chars)
     *
     * @param z up to 3 hex characters
     * @return a 12-bit integer packed from the given hex characters
     */
    private static int parseTriplet(String z) {
        if (z == null) return 0;
        int x, y, yy, m, mm, n, nn;
        x = Integer.parseInt(z.substring(0, 1), 16);
        y = z.length() >= 2 ? Integer.parseInt(z.substring(1, 2), 16) : 0;
        yy = z.length() >= 3 ? Integer.parseInt(z.substring(2, 3), 16) : 0;

        // reverse the bits of each nibble
        x = reverseNibble(x);
        y = reverseNibble(y);
        yy = reverseNibble(yy);
        m = x;
        mm = y;
        nn = yy;

        n = (m << 8) | (mm << 4) | nn;

        return n;
    }

    private static int reverseNibble(int nibble) {
        int n = 0;
        // Bit 1 of nibble should become bit 4 and so on
        n = n | ((nibble & 8) >>> 3); // first bit
        n = n | ((nibble & 4) >>> 1); // second bit
        n = n | ((nibble & 2) << 1); // third bit
        n = n | ((nibble & 1) << 3); // fourth bit
        return n;
    }

    /**
     * Encodes a hex string into a URL-safe Base64-like string using a custom alphabet.
     *
     * Process:
     *  - Traverse input in chunks of up to 3 characters.
     *  - Each chunk is parsed as a 12-bit number (X1 X2 X3, nibbles bit-reversed).
     *  - That 12-bit number is split into two 6-bit values, which index into ALPHABET.
     *
     * @param input a String of hex digits
     * @return URL-safe Base64-esque representation
     */
    public static String encode(String input) {
        // The input string should be a hex string where each character is a valid hex digit
        // 'count' tracks how many 6-bit segments we store.
        if (input == null)
            return null;
        int[] dataArray = new int[(input.length() * 2) / 3 + (input.length() * 2) % 3];
        for (int i = 0, count = 0, l = input.length(); i < l; i += 3) {
            String subString = input.substring(i, Math.min(i + 3, input.length()));
            // parseTriplet converts up to 3 hex chars into a 12-bit number
            int three6Bit = parseTriplet(subString);
            // Split into two 6-bit values:
            int twelveBit = (three6Bit & 0xFC0) >>> 6; // First 6 bits
            dataArray[count++] = twelveBit;
            twelveBit = three6Bit & 0x3F; // Remaining 6 bits
            dataArray[count++] = twelveBit;
        }
        // Now map each 6-bit value to a char from ALPHABET
        String converted = "";
        for (int i = 0; i < dataArray.length; i++) {
            char ch = ALPHABET[dataArray[i]];
            converted += ch;
        }
        return converted;
    }
}
