/*
 * Converts between byte arrays and Base64 text using a 64-character alphabet plus a padding
 * character. encode packs each group of three input bytes into 24 bits and emits four characters.
 * decode first counts the usable characters to size its output, then rebuilds the bytes six bits
 * at a time.
 */
package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

public class Base64 {
	
	/**
	 * encode uses index 64 for padding, so the decoded string must hold at least 65 characters.
	 */
	private static char[] 	encodingTable = StringDecoder.decode( "" ).toCharArray();
    private static byte[] 	decodingTable = new byte[256];
    
    static {
        // Every entry starts at -1, meaning "not a Base64 digit". decode skips such characters,
        // for example '=' or whitespace.
        for (int i = 0; i < 256; i++){
            decodingTable[i] = (byte)-1;
        }

        for (int i = 'A'; i <= 'Z'; i++){
            decodingTable[i] = (byte)(i - 'A');
        }

        for (int i = 'a'; i <= 'z'; i++){ 
            decodingTable[i] = (byte)(i - 'a' + 26);
        }

        for (int i = '0'; i <= '9'; i++){
            decodingTable[i] = (byte)(i - '0' + 52);
        }

        decodingTable['+'] = 62;
        decodingTable['/'] = 63;
    }

    /*
     * encode a byte array to Base64 format and return an array of chars
     */
    public static char[] encode( byte[] input ) {
    	
        // Four characters are produced per started group of three bytes; for example, 4 input
        // bytes give ((4+2)/3)*4 = 8 characters.
        int oLen = ((input.length + 2) / 3) * 4; 
        char[] out = new char[oLen];
        
        int ip = 0;
        int op = 0;
        
        while (ip < input.length) {
        	
            boolean hasSecond = false;
            boolean hasThird = false;
            int val = (input[ip] & 0xff) << 8;
            if (ip + 1 < input.length) {
                val |= input[ip + 1] & 0xff;
                hasSecond = true;
            }
            val <<= 8;
            if (ip + 2 < input.length) {
                val |= input[ip + 2] & 0xff;
                hasThird = true;
            }
            // entry 64 of the table stands in for missing input bytes
            out[op + 3] = encodingTable[hasThird ? (val & 0x3F) : 64];
            val >>= 6;
            out[op + 2] = encodingTable[hasSecond ? (val & 0x3F) : 64];
            val >>= 6;
            // The top two sextets always come from real bits, because the first byte of a group
            // always exists.
            out[op + 1] = encodingTable[val & 0x3F];
            val >>= 6;
            out[op] = encodingTable[val & 0x3F];
            ip += 3;
            op += 4;
        }
        
        return out;
    }
    
    /**
     * decode a Base64 encoded char array to a byte array
     */
    public static byte[] decode(char[] data ) {
        int tempLen = data.length;
        for (int ix=0; ix<data.length; ix++) {
            if ((data[ix] > 255) || decodingTable[data[ix]] < 0) {
                --tempLen; // ignore non-valid chars and padding
            }
        }

        // Each 4 valid characters yield 3 bytes; a remainder of 3 adds 2 bytes, a remainder of 2
        // adds 1, and a remainder of 1 adds nothing. For example, 6 valid characters give 3 + 1 =
        // 4 bytes.
        int len = (tempLen / 4) * 3;
        if ((tempLen % 4) == 3) {
            len += 2;
        }
        if ((tempLen % 4) == 2) {
            len += 1;
        }

        byte[] out = new byte[len];

        int shift = 0;
        int accum = 0;
        int index = 0;
        for (int ix=0; ix<data.length; ix++)
        {
            int value = (data[ix] > 255) ? -1 : decodingTable[data[ix]];

            if ( value >= 0 ) {
                accum <<= 6;
                shift += 6;
                accum |= value;
                // Once 8 or more bits are pending, the top 8 are written out, and shift keeps the
                // count of leftover bits below 8.
                if ( shift >= 8 ) {
                    shift -= 8;
                    out[index++] = (byte)((accum >> shift) & 0xff);
                }
            }
        }
        // Checks the number of bytes written in the second pass against the size computed in the
        // first.
        if (index != out.length) {
            throw new Error(StringDecoder.decode("") + index + StringDecoder.decode("") + out.length + StringDecoder.decode(""));
        }

        return out;
    }
}
