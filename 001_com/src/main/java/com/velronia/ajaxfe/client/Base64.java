package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

public class Base64
{
	private static char[] ALPHABET = StringDecoder.decode("").toCharArray();

	// Maps a character to its 6-bit value, or -1 for characters that are not part of the encoding
	private static byte[] DECODE_TABLE = new byte[256];

	static
	{
		for (int i = 0; i < 256; i++) {
			DECODE_TABLE[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			DECODE_TABLE[i] = (byte)(i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			DECODE_TABLE[i] = (byte)(26 + i - 'a');
		}
		for (int i = '0'; i <= '9'; i++) {
			DECODE_TABLE[i] = (byte)(52 + i - '0');
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	public static char[] encode( byte[] src )
	{
		// Create buffer
		char[] destination = new char[ ((src.length + 2) / 3) * 4 ];

		int destIdx = 0;

		// Each group of up to three input bytes becomes four output characters
		for( int srcIdx = 0; srcIdx < src.length; srcIdx += 3 )
		{
			boolean hasSecond = false;
			boolean hasThird = false;

			int code = ( (0xff & src[srcIdx]) << 8 );
			if ( srcIdx+1 < src.length )
			{
				code |= ( 0xff & src[srcIdx+1] );
				hasSecond = true;
			}
			code <<= 8;
			if ( srcIdx+2 < src.length )
			{
				code |= ( 0xff & src[srcIdx+2] );
				hasThird = true;
			}

			// Missing input bytes are written as the alphabet entry at index 64
			destination[destIdx + 3] = ALPHABET[hasThird ? (code & 0x3f) : 64];
			code >>= 6;
			destination[destIdx + 2] = ALPHABET[hasSecond ? (code & 0x3f) : 64];
			code >>= 6;
			destination[destIdx + 1] = ALPHABET[code & 0x3f];
			code >>= 6;
			destination[destIdx + 0] = ALPHABET[code & 0x3f];

			// move onto the next block
			destIdx += 4;
		}

		// return the filled destination
		return destination;
	}

	public static byte[] decode( char[] input )
	{
		// Count only the characters that carry data
		int length = input.length;
		for( int ix = 0; ix < input.length; ix++ )
		{
			if ( input[ix] > 255 || DECODE_TABLE[ input[ix] ] < 0 )
				length--;
		}

		int len = (length / 4) * 3;
		if ( length % 4 == 3 )
			len += 2;
		if ( length % 4 == 2 )
			len += 1;

		byte[] result = new byte[ len ];

		int shift = 0;
		int accum = 0;
		int r = 0;

		for( int ix = 0; ix < input.length; ix++ )
		{
			int value = input[ix] > 255 ? -1 : DECODE_TABLE[ input[ix] ];
			if ( value >= 0 )                       // Skip over non-code
			{
				shift += 6;                         // We add 6 bits
				accum = ((accum << 6) | value);
				if ( shift >= 8 )
				{
					shift -= 8;                     // Subtract 8 bits
					result[r++] = (byte)((accum >> shift) & 0xff);
				}
			}
		}

		if( r != result.length )
			throw new Error(StringDecoder.decode("") + r + StringDecoder.decode("") + result.length + StringDecoder.decode("") );

		return result;
	}
}
