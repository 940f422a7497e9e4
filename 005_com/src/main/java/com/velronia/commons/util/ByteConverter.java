/*
 * Converts primitives, primitive arrays and strings to and from big-endian byte arrays, with the
 * most significant byte first. The fixed-width decoders such as bytesToInt and bytesToLong are the
 * building blocks: the array decoders slice their input into fixed-size groups and hand each group
 * to them, while the encoders build each element with intToBytes, longToBytes and similar, then
 * copy it into place. Boolean and string arrays carry a 4-byte count prefix so their decoders know
 * how many elements follow. Bad input mostly yields null for array results and zero or false for
 * scalar ones rather than an exception.
 */
package com.velronia.commons.util;

/*
 * Static helpers to pack values into big-endian byte arrays and unpack them again.
 */
public class ByteConverter {

	/**
	 * Writes the high byte first, so 0x1234 becomes {0x12, 0x34}, the layout that pairBytesToShort
	 * reverses.
	 */
	public static byte[] shortToBytes( short v ) {
		byte[] bytes = new byte[ 2 ] ;
        bytes[0] = (byte) ((v >> 8) & 0xFF);;
        bytes[1] = (byte) ((v >> 0) & 0xFF);;
        return bytes;
	}

	/**
	 * Reads only the first byte: any non-zero value is true, and null or empty input counts as
	 * false, matching the single 0/1 byte that booleanToBytes writes.
	 */
	public static boolean toBoolean( byte[] b ){
		if ( b == null || b.length == 0 ){
			return false ;
		}else if ( b[ 0 ] == 0 ){
			return false ;
		}
		return true ;
	}
	
	/**
	 * Packs the flags as bits after a 4-byte count, most significant bit first within each byte.
	 */
	public static byte[] booleanArrayToBytes(boolean[] b) {
		if ( b == null ){
			return null ;
		}

		byte[] lengthBytes = intToBytes( b.length ) ;
		// The payload is the flag count rounded up to whole bytes: 10 flags need 10/8 + 1 = 2
		// bytes, so 6 bytes in total, with the unused low bits left zero.
		byte[] result = new byte[ lengthBytes.length + (b.length/8 + (b.length%8 == 0? 0 : 1)) ] ;
		System.arraycopy( lengthBytes, 0, result, 0, lengthBytes.length ) ;
		int index = lengthBytes.length ;
		
		int i = 0 ;
		// bitIndex walks from 7 down to 0 inside the current byte, then resets while index moves
		// on, so flags {true, false, true} give 0b10100000 in the first payload byte.
		int bitIndex = 7 ;
		while( i < b.length ){
			result[ index ] = (byte) (result[index] | ((b[ i ] ? 1 : 0) << bitIndex )) ;
			bitIndex -- ;
			if ( bitIndex < 0 ){
				bitIndex = 7 ;
				index ++ ;
			}
			i++ ;
		}
		
		return result;
	}

	/**
	 * Returns 0 for null or empty input instead of throwing.
	 */
	public static byte firstByte( byte[] b ){
		if ( b == null || b.length == 0 ){
			return 0 ;
		}
		return b[0] ;
	}
	
	/**
	 * Layout is a 4-byte element count, then one 4-byte byte length per element, then the encoded
	 * strings back to back; a null element is stored with length 0 and no bytes.
	 */
	public static byte[] stringArrayToBytes(String[] theStringArray) {
		
		// if null don't do anything
		if ( theStringArray == null ){
			return null ;
		}
		
		// convert to bytes array, but preserve the length data, 4 Bytes
		byte[] arrayOfStringSizeInBytes = intToBytes( theStringArray.length );		
		int byteArraySize = arrayOfStringSizeInBytes.length ;

		// preserve length data for array of strings. 4 bytes
		int[] stringSizesInBytes = new int[ theStringArray.length ] ;
		// For {"ab", null} the size grows to 4 (count) + 8 (two lengths) + 2 ("ab") = 14 bytes.
		byteArraySize += stringSizesInBytes.length * 4 ; // each entry will be an int, and it takes 4 bytes

		// preserve string as bytes
		byte[][] stringInBytes = new byte[ theStringArray.length ][] ;
		for( int i = 0 ; i < theStringArray.length ; i++ ){
			if ( theStringArray[ i ] != null ){
				// stringToBytes uses the platform default charset, so the byte length can differ
				// from the character count, and decoding must use the same charset.
				stringInBytes[ i ] = stringToBytes( theStringArray[ i ] ) ;
				stringSizesInBytes[ i ] = stringInBytes[ i ].length ;
				byteArraySize += stringInBytes[ i ].length ;
			}else{
				stringSizesInBytes[ i ] = 0 ;
				stringInBytes[ i ] = new byte[ 0 ] ;
			}
		}
		
		byte[] returnBytes = new byte[ byteArraySize ] ;
		int currentPtr = 0 ;
		System.arraycopy(arrayOfStringSizeInBytes, 0, returnBytes, 0, 4 ) ;
		currentPtr += 4 ;

		// Store the lengths
		byte[] lengthInBytes = intArrayToBytes( stringSizesInBytes ) ;
		System.arraycopy( lengthInBytes, 0, returnBytes, currentPtr, lengthInBytes.length ) ;
		currentPtr += lengthInBytes.length ;
				
		// Store the strings in bytes
		for( byte[] element : stringInBytes ){
			System.arraycopy( element, 0, returnBytes, currentPtr, element.length ) ;
			currentPtr+=element.length ;
		}
		
		// done!
		return returnBytes;

	}

	/*
	 * Converts array of bytes to array of longs.
	 * The byte array must have length multiple of 8, else null is returned.
	 */
	public static long[] bytesToLongArray(byte[] b) {
		// Each group of 8 bytes becomes one long via bytesToLong; empty input gives an empty
		// array.
		if ( b == null || b.length % 8 != 0 ){
			return null ;
		}
		
		long[] result = new long[ b.length / 8] ;
		for( int i = 0 ; i < result.length ; i++ ){
			// A fresh 8-byte slice is passed because bytesToLong rejects any array whose length is
			// not exactly 8.
			result[ i ] = bytesToLong( new byte[]{ b[ i*8 + 0], b[ i*8 + 1 ], b[ i*8 + 2 ], b[ i*8 + 3 ],
					b[ i*8 + 4], b[ i*8 + 5 ], b[ i*8 + 6 ], b[ i*8 + 7 ] } ) ;
		}
		return result ;
	}
	
	/*
	 * Converts array of bytes to array of float.
	 * The byte array must have length multiple of 4, else null is returned.
	 */
	public static float[] bytesToFloatArray(byte[] b) {
		if ( b == null || b.length % 4 != 0 ){
			return null ;
		}
		
		float[] result = new float[ b.length / 4 ] ;
		for( int i = 0 ; i < result.length ; i++ ){
			result[ i ] = bytesToFloat( new byte[]{ b[ i*4 + 0], b[ i*4 + 1 ], b[ i*4 + 2 ], b[ i*4 + 3 ] } ) ;
		}
		return result ;
	}

	/**
	 * String.getBytes() with no argument encodes with the platform default charset; bytesToString
	 * decodes with the same default.
	 */
	public static byte[] stringToBytes( String s ) {
		if ( s == null ){
			return null ;
		}
		return s.getBytes() ;
	}

	/**
	 * Stores the raw IEEE 754 bits, so NaN payloads survive unchanged, then writes them big-endian
	 * like an int.
	 */
	public static byte[] floatToBytes(float b) {
		return intToBytes( Float.floatToRawIntBits( b ) ) ;
	}

	public static byte[] byteToBytes(byte b) {
		return new byte[]{ b } ;
	}

	public static byte[] booleanToBytes(boolean b) {
		return new byte[]{ (byte) ( b ? 1 : 0 ) } ;
	}

	/**
	 * Each char takes two bytes, high byte first, at offset 2*i.
	 */
	public static byte[] charArrayToBytes(char[] b) {
		if ( b == null ){
			return null ;
		}
		
		byte[] result = new byte[ 2 * b.length ] ;
		int i = 0 ;
		while( i < b.length ){
			System.arraycopy( charToBytes( b[ i ] ), 0, result, 2 * i, 2 ) ;
			i++ ;
		}
		return result ;
	}

	/**
	 * Reverses stringArrayToBytes by reading the count, then the per-element lengths, then slicing
	 * each string in order; returns null when the input is too short for the count, the length
	 * table or any string.
	 */
	public static String[] bytesToStringArray(byte[] bBytes) {

		if ( bBytes == null || bBytes.length < 4 ){
			return null ;
		}
		
		// Get array length
		byte[] lengthBytes = new byte[ 4 ] ;
		System.arraycopy( bBytes, 0, lengthBytes, 0, 4 ) ;
		int arrayLength = bytesToInt( lengthBytes ) ;
		// For a count of 2, at least 4 + 2*4 = 12 bytes are needed before any string data.
		if ( bBytes.length < 4 + arrayLength * 4 ){
			return null ;
		}
		
		byte[] stringSizesInBytesBytes = new byte[ arrayLength * 4 ] ;
		System.arraycopy( bBytes, 4, stringSizesInBytesBytes, 0, stringSizesInBytesBytes.length ) ;
		int[] stringSizesInBytesInt = bytesToIntArray(stringSizesInBytesBytes) ;
		if ( stringSizesInBytesInt == null ){
			return null ;
		}

		String[] returnString = new String[ arrayLength ] ;
		int startPtr = 4 + stringSizesInBytesBytes.length ;
		for( int i = 0 ; i < returnString.length ; i++ ){
			// Elements of length 0 are left null, so an empty string and a null element both
			// decode to null.
			if ( stringSizesInBytesInt[ i ] > 0 ){
				if ( bBytes.length < startPtr + stringSizesInBytesInt[ i ] ){
					return null ;
				}
				byte[] tmp = new byte[ stringSizesInBytesInt[ i ] ] ;
				System.arraycopy( bBytes, startPtr, tmp, 0, tmp.length ) ;
				// startPtr advances only past strings actually read, matching the encoder, which
				// writes no bytes for zero-length entries.
				startPtr += stringSizesInBytesInt[ i ] ;
				returnString[ i ] = bytesToString( tmp ) ;
			}
		}
		
		return returnString;
	}

	/**
	 * Returns 0f for wrongly sized input, which can't be told apart from a stored 0.0f.
	 */
	public static float bytesToFloat(byte[] b) {
		if ( b == null || b.length != Float.BYTES ){
			return 0f ;
		}
		return Float.intBitsToFloat( bytesToInt( b ) ) ;
	}

	/**
	 * Reverses booleanArrayToBytes: the first 4 bytes give the flag count, then bits are read from
	 * byte 4 onwards, most significant bit first.
	 */
	public static boolean[] bytesToBooleanArray(byte[] b2) {
		
		if ( b2 == null || b2.length < Integer.BYTES ){
			return null ;
		}
		
		byte[] b = new byte[]{ b2[ 0 ], b2[ 1 ], b2[ 2 ], b2[ 3 ] } ;
		
		boolean[] result = new boolean[ bytesToInt( b ) ] ;
		
		int index = 4 ;
		int bitIndex = 7 ;
		int i = 0 ;
		while( i < result.length ){
			// Shifting the byte right and masking with 1 isolates one bit; for 0b10100000 and
			// bitIndex 7 the result is 1.
			int oneOrZero = (b2[ index ] >> bitIndex) & 1 ;
			bitIndex -- ;
			result[ i ] = oneOrZero == 1 ? true : false ;
			if ( bitIndex < 0 ){
				bitIndex = 7 ;
				index ++ ;
			}
			i++ ;
		}
		return result ;
	}

	/**
	 * Masking with 0xFF stops a negative byte from sign-extending, so a = 0x12 and b = (byte) 0xFF
	 * give 0x12FF rather than -1.
	 */
	public static short pairBytesToShort( byte a, byte b ){
		short result = (short) ( ( 0xFF & a ) << 8 | ( 0xFF & b ) << 0);
		return result ;
	}
	
	/**
	 * Each 8-byte group becomes one double via bytesToDouble; a length not divisible by 8 gives
	 * null.
	 */
	public static double[] bytesToDoubleArray(byte[] b) {
		if ( b == null ){
			return null ;
		}else if ( b.length % 8 != 0 ){
			return null ;
		}
		
		double[] result  = new double[ b.length / 8 ] ;
		int i = 0 ;
		while( i < result.length ){
			result[ i ] = bytesToDouble(new byte[]{b[ i*8 ], b[ i*8+1 ], b[ i*8+2 ], b[ i*8+3 ],
					b[ i*8+4 ], b[ i*8+5 ], b[ i*8+6 ], b[ i*8+7 ] });
			i++ ;
		}
		return result ;
	}
	
	/**
	 * Big-endian order, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes( int v ) {
		byte[] temp = new byte[]{ (byte) ((v >> 24) & 0xFF), (byte) ((v >> 16) & 0xFF),
				(byte) ((v >> 8) & 0xFF), (byte) ((v >> 0) & 0xFF) } ;
		return temp ;
	}

	/**
	 * Each int occupies four bytes at offset i*4, so the result has exactly 4 * b.length bytes.
	 */
	public static byte[] intArrayToBytes(int[] b) {
		if ( b == null ){
			return null ;
		}
		byte[] result  = new byte[ b.length * 4 ] ;
		int i = 0 ;
		while( i < b.length ){
			byte[] temp = intToBytes( b[ i ] ) ;
			System.arraycopy( temp, 0, result, i*4, 4 ) ;
			i++ ;
		}
		return result ;
	}
	
	/**
	 * The raw bits keep the exact double, including NaN payloads, and longToBytes then writes them
	 * high byte first.
	 */
	public static byte[] doubleToBytes(double b) {
		return longToBytes( Double.doubleToRawLongBits( b ) ) ;
	}

	public static double bytesToDouble(byte[] b) {
		if ( b == null || b.length != Double.BYTES ){
			return 0.0 ;
		}
		return Double.longBitsToDouble( bytesToLong( b ) ) ;
	}

	/**
	 * Each pair of bytes, high byte first, becomes one char; an odd length returns null.
	 */
	public static char[] bytesToCharArray(byte[] b) {
		if ( b == null || b.length % 2 != 0 ){
			return null ;
		}
		char[] result = new char[ b.length / 2 ] ;
		for( int i = 0 ; i < result.length ; i++ ){
			result[ i ] = bytesToChar( new byte[]{ b[ i * 2 + 0 ], b[ i*2 + 1 ] } ) ;
		}
		return result ;
	}
	
	public static byte[] charToBytes( char v ) {
		return new byte[]{ (byte) ((v >> 8) & 0xFF), (byte) ((v >> 0) & 0xFF) } ;
	}

	/**
	 * Returns 0 for null or any length other than 4, so callers can't tell bad input from a stored
	 * zero; each byte is masked with 0xFF before shifting to avoid sign extension.
	 */
	public static int bytesToInt( byte[] b ) {
		if ( b == null || b.length != Integer.BYTES ){
			return 0 ;
		}
        return (int)((0xFF & b [0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);
	}

	/**
	 * Returns the same array instance without copying.
	 */
	public static byte[] passThrough( byte[] b ){
		return b ;
	}

	/**
	 * Accepts exactly two bytes only; anything else gives 0.
	 */
	public static short bytesToShort( byte[] b ){
		if ( b == null || b.length != Short.BYTES ){
			return 0 ;
		}
		return pairBytesToShort( b[ 0 ], b[ 1] ) ;
	}
	

	/**
	 * Splits the input into 4-byte groups; a length not divisible by 4 gives null.
	 */
	public static int[] bytesToIntArray(byte[] bytes) {
		if ( bytes == null || bytes.length % 4 != 0 ){
			return null ;
		}
		int[] result = new int[ bytes.length / 4 ] ;
		for( int i = 0 ; i < result.length ; i++ ){
			result[ i ] = bytesToInt( new byte[]{ bytes[i*4], bytes[i*4+1], bytes[i*4+2], bytes[i*4+3] }) ;
		}
		return result ;
	}

	/**
	 * Decodes with the platform default charset, matching stringToBytes.
	 */
	public static String bytesToString( byte[] b ){
		if ( b == null ){
			return null ;
		}
		return new String( b ) ;
		
	}

	/**
	 * Each long takes 8 bytes at offset i*8.
	 */
	public static byte[] longArrayToBytes(long[] b) {
		if ( b == null ){
			return null ;
		}
		byte[] result = new byte[ b.length * 8 ] ;
		for( int i = 0 ; i < b.length ; i++ ){
			System.arraycopy( longToBytes( b[ i ] ), 0, result, i*8, 8) ;
		}
		return result ;
	}

	/**
	 * Each float takes 4 bytes at offset i*4, encoded by floatToBytes.
	 */
	public static byte[] floatArrayToBytes(float[] b) {
		if ( b == null ){
			return null ;
		}
		byte[] result = new byte[ b.length * 4 ] ;
		for( int i = 0 ; i < b.length ; i++ ){
			System.arraycopy( floatToBytes( b[ i ] ), 0, result, i*4, 4) ;
		}

		return result ;
	}

	/**
	 * Each short takes 2 bytes at offset i*2, encoded by shortToBytes.
	 */
	public static byte[] shortArrayToBytes(short[] b) {
		if ( b == null ){
			return null ;
		}
		byte[] result = new byte[ b.length * 2 ] ;
		for( int i = 0 ; i < b.length ; i++ ){
			System.arraycopy( shortToBytes( b[ i ] ), 0, result, i*2, 2) ;
		}
		return result ;
	}

	/**
	 * Each pair of bytes becomes one short via bytesToShort; an odd length returns null.
	 */
	public static short[] bytesToShortArray(byte[] b) {
		if ( b == null || b.length % 2 != 0 ){
			return null ;
		}
		short[] result = new short[ b.length / 2 ] ;
		for( int i = 0 ; i < result.length ; i++ ){
			result[ i ] = bytesToShort(new byte[]{ b[ i*2 ], b[ i*2+1 ] } ) ;
		}
		return result ;
	}

	/**
	 * Each double takes 8 bytes at offset i*8, encoded by doubleToBytes.
	 */
	public static byte[] doubleArrayToBytes(double[] b) {
		if ( b == null ){
			return null ;
		}
		byte[] result = new byte[ b.length * 8 ] ;
		for( int i = 0 ; i < b.length ; i++ ){
			System.arraycopy( doubleToBytes( b[ i ] ), 0, result, i*8, 8) ;
		}
		return result ;
	}

	/**
	 * Each value is cast to long before the shift, because an int shifted by 56 would use only the
	 * low 5 bits of the count (56 & 31 = 24) and misplace the byte.
	 */
	public static long bytesToLong( byte[] b ){
		if ( b == null || b.length != Long.BYTES ){
			return 0l ;
		}
        return ((long)(0xFF & b[0]) << 56 |
        		(long)(0xFF & b[1]) << 48 |
        		(long)(0xFF & b[2]) << 40 |
        		(long)(0xFF & b[3]) << 32 |
        		(long)(0xFF & b[4]) << 24 |
        		(long)(0xFF & b[5]) << 16 |
        		(long)(0xFF & b[6]) << 8  |
        		(long)(0xFF & b[7]) << 0);
	} 		
		
	/**
	 * Returns the same instance, like passThrough.
	 */
	public static byte[] echoBytes( byte[] v ){
		return v ;
	}

	/**
	 * v >> 56 brings the top byte down, and the 0xFF mask with the cast keeps just the low 8 bits
	 * of each shifted value.
	 */
	public static byte[] longToBytes( long v) {
		byte[] temp = new byte[]{ (byte) ((v >> 56) & 0xFF), (byte) ((v >> 48) & 0xFF),
				(byte) ((v >> 40) & 0xFF), (byte) ((v >> 32) & 0xFF),
				(byte) ((v >> 24) & 0xFF), (byte) ((v >> 16) & 0xFF),
				(byte) ((v >> 8) & 0xFF), (byte) ((v >> 0) & 0xFF) } ;
		return temp ;
	}

	/**
	 * Requires exactly two bytes; otherwise it returns the zero char.
	 */
	public static char bytesToChar( byte[] b ){
		if ( b == null || b.length != 2 ){
			return 0 ;
		}
        return (char) ((b[0] & 0xFF) << 8 | (b[1]& 0xFF) << 0);
	}

}
