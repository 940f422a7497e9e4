/*
 * Converts Java primitives, their arrays and strings to and from byte arrays, with multi-byte
 * values always written big-endian (most significant byte first). Array encoders concatenate
 * fixed-width element encodings, while the boolean-array and string-array formats start with a
 * 4-byte element count built by intToBytes. Decoders check length first and return 0, false or
 * null for null or badly sized input instead of throwing. Float and double go through their raw
 * bit patterns and reuse the int and long routines, so those routines carry the byte order for the
 * whole class.
 */
package com.velronia.util;

/**
 * The ByteConverter for java datatypes
 */
public class ByteConverter {

    // ---------------------------------------------------------------------------
    // ---- BYTE
    // ---------------------------------------------------------------------------
    public static byte[] asBytes(byte[] value) {
	// Returns the caller's array itself, not a copy, so a write through either reference is seen
	// through both.
	return value;
    }

    /**
     * Same pass-through as asBytes: the result is the argument reference.
     */
    public static byte[] identityBytes(byte[] value) {
	return value;
    }

    public static byte[] byteToBytes(final byte value) {
	return new byte[] { value };
    }

    /**
     * Null and empty input both give 0, so a stored zero byte cannot be told apart from missing
     * input.
     */
    public static byte firstByte(byte[] values) {
	if ((values != null) && (values.length != 0)) {
	    return values[0];
	}

	return 0;
    }

    // ---------------------------------------------------------------------------
    // ---- BOOLEAN
    // ---------------------------------------------------------------------------
    public static byte[] bool_2_bytes(final boolean value) {
	// One byte per boolean: true becomes 1 and false becomes 0.
	return new byte[] { (byte)((value) ? 1 : 0) };
    }

    /**
     * Only the first byte is read, and any nonzero value counts as true, e.g. 0x02 or 0xFF as well
     * as the 1 that bool_2_bytes writes.
     */
    public static boolean bytes_2_bool(byte[] values) {
	if ((values == null) || (values.length == 0)) {
	    return false;
	}

	if (values[0] == 0) {
	    return false;
	} else {
	    return true;
	}
    }

    // ---------------------------------------------------------------------------
    // ---- BOOLEAN_ARRAY
    // ---------------------------------------------------------------------------
    public static byte[] boolArrayToBytes(boolean[] values) {
	// An empty array is still encoded, giving just the 4-byte count of zero.
	if (values == null) {
	    return null;
	}

	int numOfBooleans = values.length;

	// 4 bytes to store the actual number of booleans values
	// (int) numOfBoolean / 8 + (numOfBooleans % 8 ? 1 : 0) to store
	// all values
	byte[] bytes = new byte[4 + numOfBooleans / 8
		+ ((numOfBooleans % 8 != 0) ? 1 : 0)];

	// Size is 4 count bytes plus one byte per started group of 8, e.g. 10 values give 4 + 1 + 1 =
	// 6 bytes and 3 values give 4 + 0 + 1 = 5.
	System.arraycopy(intToBytes(numOfBooleans), 0, bytes, 0, 4);

	int byteIndex = 4; // index to bytes
	int booleanIndex = 8 - 1; // index to booleans

	for (int i = 0; i < values.length; i++) {
	    // Bits are packed most significant first, e.g. {true, false, true} makes byte 4 equal
	    // 0b10100000 (0xA0). OR-ing works because Java zero-fills a new array, and the unused low
	    // bits of the last byte stay 0.
	    bytes[byteIndex] |= ((values[i] ? 1 : 0) << booleanIndex);
	    booleanIndex--;

	    if (booleanIndex < 0) { // we finished with the current byte
		booleanIndex = 8 - 1; // rewind
		byteIndex++; // move to the next byte
	    }
	}

	return bytes;
    }

    public static boolean[] bytesToBoolArray(byte[] values) {
	// At least the 4-byte count prefix must be present before any bit is read.
	if ((values == null) || (values.length < 4)) {
	    return null;
	}

	// first 4 bytes of the array holds the number of boolean values
	int arraySize = bytesToInt(new byte[] { values[0], values[1], values[2],
		values[3] });
	boolean[] values2Return = new boolean[arraySize];

	int byteIndex = 4;
	int booleanIndex = 8 - 1;
	for (int i = 0; i < values2Return.length; i++) {
	    // Reads bit 7 first to mirror boolArrayToBytes; the loop stops at the stored count, so
	    // padding bits in the last byte are never read.
	    values2Return[i] = (((values[byteIndex] >> booleanIndex) & 1) == 1);
	    booleanIndex--;

	    if (booleanIndex < 0) { // we finished with the current byte
		booleanIndex = 8 - 1; // rewind
		byteIndex++; // move to the next byte
	    }
	}

	return values2Return;
    }

    // ---------------------------------------------------------------------------
    // ---- NUMAERIC
    // ---------------------------------------------------------------------------

    public static byte[] longToBytes(final long value) {
	// Big-endian, e.g. 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
	return new byte[] { (byte)((value >> 56) & 0xff),
		(byte)((value >> 48) & 0xff), (byte)((value >> 40) & 0xff),
		(byte)((value >> 32) & 0xff), (byte)((value >> 24) & 0xff),
		(byte)((value >> 16) & 0xff), (byte)((value >> 8) & 0xff),
		(byte)((value >> 0) & 0xff), };
    }

    public static long bytesToLong(byte[] values) {
	// Exactly 8 bytes are required; anything else gives 0, the same as an encoded zero.
	if ((values == null) || (values.length != 8)) {
	    return 0;
	}

	// Each byte is masked with 0xff before widening, because a negative byte such as 0xFF (-1)
	// would otherwise sign-extend to all ones and overwrite the higher bits.
	return (((long)(values[0] & 0xff) << 56)
		| ((long)(values[1] & 0xff) << 48)
		| ((long)(values[2] & 0xff) << 40)
		| ((long)(values[3] & 0xff) << 32)
		| ((long)(values[4] & 0xff) << 24)
		| ((long)(values[5] & 0xff) << 16)
		| ((long)(values[6] & 0xff) << 8)
		| ((long)(values[7] & 0xff) << 0));
    }

    public static long[] bytesToLongArray(byte[] values) {
	// The length must be a multiple of 8; an empty array passes and yields an empty long array.
	if ((values == null) || ((values.length % 8) != 0)) {
	    return null;
	}

	long[] longs = new long[values.length / 8];
	for (int i = 0; i < longs.length; i++) {

	    // The 8-byte slice is copied out so bytesToLong's exact-length check is met.
	    long long2Add = bytesToLong(new byte[] {values[i * 8],
		    values[i * 8 + 1], values[i * 8 + 2], values[i * 8 + 3],
		    values[i * 8 + 4], values[i * 8 + 5], values[i * 8 + 6],
		    values[i * 8 + 7] });

	    longs[i] = long2Add;
	}

	return longs;
    }

    public static byte[] longArrayToBytes(final long[] values) {
	if (values == null) {
	    return null;
	}

	// Element i occupies bytes i*8 to i*8+7, in array order.
	byte[] bytes = new byte[values.length * 8];
	for (int i = 0; i < values.length; i++) {
	    System.arraycopy(longToBytes(values[i]), 0, bytes, i * 8, 8);
	}

	return bytes;
    }

    public static byte[] intToBytes(final int value) {
	// Big-endian, e.g. 258 (0x102) becomes {0x00, 0x00, 0x01, 0x02}.
	return new byte[] { (byte)((value >> 24) & 0xff),
		(byte)((value >> 16) & 0xff), (byte)((value >> 8) & 0xff),
		(byte)((value >> 0) & 0xff), };
    }

    public static int bytesToInt(byte[] values) {
	if ((values == null) || (values.length != 4)) {
	    return 0;
	}

	// Reverses intToBytes, e.g. {0, 0, 1, 2} gives 258; the 0xff masks keep negative bytes from
	// sign-extending over the higher bits.
	return (((values[0] & 0xff) << 24) | ((values[1] & 0xff) << 16)
		| ((values[2] & 0xff) << 8) | ((values[3] & 0xff) << 0));
    }

    public static byte[] intArrayToBytes(final int[] values) {
	if (values == null) {
	    return null;
	}

	// Four bytes per int at offset i*4, so {1, 258} encodes to 8 bytes.
	byte[] bytes = new byte[values.length * 4];
	for (int i = 0; i < values.length; i++) {
	    System.arraycopy(intToBytes(values[i]), 0, bytes, i * 4, 4);
	}

	return bytes;
    }

    public static int[] bytesToIntArray(byte[] values) {
	// The length must be a multiple of 4, otherwise the result is null rather than a partial
	// array.
	if ((values == null) || ((values.length % 4) != 0)) {
	    return null;
	}

	int[] ints = new int[values.length / 4];
	for (int i = 0; i < ints.length; i++) {

	    int int2Add = bytesToInt(new byte[] {values[i * 4],
		    values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3] });

	    ints[i] = int2Add;
	}

	return ints;
    }

    public static byte[] shortToBytes(final short value) {
	// Two bytes high first, e.g. -2 (0xFFFE) becomes {0xFF, 0xFE}.
	return new byte[] { (byte)((value >> 8) & 0xff),
		(byte)((value >> 0) & 0xff), };
    }

    public static short bytesToShort(byte[] values) {
	if ((values == null) || (values.length != 2)) {
	    return 0;
	}

	// The int result is at most 65535, and the cast keeps the low 16 bits, restoring the sign:
	// {0xFF, 0xFE} gives 65534, which becomes -2.
	return (short)(((values[0] & 0xff) << 8) | ((values[1] & 0xff) << 0));
    }

    public static byte[] shortArrayToBytes(final short[] values) {
	if (values == null) {
	    return null;
	}

	byte[] bytes = new byte[values.length * 2];
	for (int i = 0; i < values.length; i++) {
	    // Element i goes to bytes i*2 and i*2+1.
	    System.arraycopy(shortToBytes(values[i]), 0, bytes, i * 2, 2);
	}

	return bytes;
    }

    public static short[] bytesToShortArray(byte[] values) {
	if ((values == null) || ((values.length % 2) != 0)) {
	    return null;
	}

	short[] shorts = new short[values.length / 2];
	for (int i = 0; i < shorts.length; i++) {

	    short short2Add = bytesToShort(new byte[] { values[i * 2],
		    values[i * 2 + 1], });

	    shorts[i] = short2Add;
	}

	return shorts;
    }

    public static byte[] charToBytes(final char value) {
	// Same layout as shortToBytes for a UTF-16 code unit, e.g. 'A' (0x41) becomes {0x00, 0x41}.
	return new byte[] { (byte)((value >> 8) & 0xff),
		(byte)((value >> 0) & 0xff), };
    }

    public static char bytesToChar(byte[] values) {
	if ((values == null) || (values.length != 2)) {
	    return 0;
	}

	// char is unsigned, so values 0x8000 and above come back unchanged without a sign step.
	return (char)(((values[0] & 0xff) << 8) | ((values[1] & 0xff) << 0));
    }

    public static byte[] charArrayToBytes(final char[] values) {
	if (values == null) {
	    return null;
	}

	byte[] bytes = new byte[values.length * 2];
	for (int i = 0; i < values.length; i++) {
	    System.arraycopy(charToBytes(values[i]), 0, bytes, i * 2, 2);
	}

	return bytes;
    }

    public static char[] bytesToCharArray(byte[] values) {
	if ((values == null) || ((values.length % 2) != 0)) {
	    return null;
	}

	char[] chars = new char[values.length / 2];
	for (int i = 0; i < chars.length; i++) {

	    char char2Add = bytesToChar(new byte[] { values[i * 2],
		    values[i * 2 + 1], });

	    chars[i] = char2Add;
	}

	return chars;
    }

    public static byte[] floatToBytes(final float value) {
	// The raw bit pattern keeps NaN payloads exact, e.g. 1.0f is 0x3F800000 and encodes to {0x3F,
	// 0x80, 0x00, 0x00}.
	return intToBytes(Float.floatToRawIntBits(value));
    }

    public static float bytesToFloat(byte[] values) {
	// Wrong length gives 0.0f, the same as a real encoded zero.
	if ((values == null) || (values.length != 4)) {
	    return 0;
	}

	return Float.intBitsToFloat(bytesToInt(values));
    }

    public static byte[] floatArrayToBytes(final float[] values) {
	if (values == null) {
	    return null;
	}

	byte[] bytes = new byte[values.length * 4];
	for (int i = 0; i < values.length; i++) {
	    System.arraycopy(floatToBytes(values[i]), 0, bytes, i * 4, 4);
	}

	return bytes;
    }

    public static float[] bytesToFloatArray(byte[] values) {
	if ((values == null) || ((values.length % 4) != 0)) {
	    return null;
	}

	float[] floats = new float[values.length / 4];
	for (int i = 0; i < floats.length; i++) {

	    float float2Add = bytesToFloat(new byte[] { values[i * 4],
		    values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3], });

	    floats[i] = float2Add;
	}

	return floats;
    }

    public static byte[] doubleToBytes(final double value) {
	// The raw 64-bit pattern goes through longToBytes, e.g. 1.0 is 0x3FF0000000000000 and encodes
	// to {0x3F, 0xF0, 0, 0, 0, 0, 0, 0}.
	return longToBytes(Double.doubleToRawLongBits(value));
    }

    public static double bytesToDouble(byte[] values) {
	if ((values == null) || (values.length != 8)) {
	    return 0;
	}

	return Double.longBitsToDouble(bytesToLong(values));
    }

    public static byte[] doubleArrayToBytes(final double[] values) {
	if (values == null) {
	    return null;
	}

	byte[] bytes = new byte[values.length * 8];
	for (int i = 0; i < values.length; i++) {
	    System.arraycopy(doubleToBytes(values[i]), 0, bytes, i * 8, 8);
	}

	return bytes;
    }

    public static double[] bytesToDoubleArray(byte[] values) {
	if ((values == null) || ((values.length % 8) != 0)) {
	    return null;
	}

	double[] doubles = new double[values.length / 8];
	for (int i = 0; i < doubles.length; i++) {

	    double double2Add = bytesToDouble(new byte[] { values[i * 8],
		    values[i * 8 + 1], values[i * 8 + 2], values[i * 8 + 3],
		    values[i * 8 + 4], values[i * 8 + 5], values[i * 8 + 6],
		    values[i * 8 + 7] });

	    doubles[i] = double2Add;
	}

	return doubles;
    }

    // ---------------------------------------------------------------------------
    // ---- TEXT
    // ---------------------------------------------------------------------------
    public static byte[] stringToBytes(final String value) {
	if (value == null) {
	    return null;
	}

	// Uses the platform default charset, so bytesToString must run under the same default to
	// rebuild the text, and the byte count can exceed the char count for non-ASCII text.
	return value.getBytes();
    }

    public static String bytesToString(byte[] values) {
	if (values == null) {
	    return null;
	}

	// Decodes with the platform default charset, mirroring stringToBytes.
	return new String(values);
    }

    public static byte[] stringArrayToBytes(String[] values) {
	if (values == null) {
	    return null;
	}

	// first 4 bytes to hold the number of strings
	int stringsTotalLength = 4;

	// integer array to hold length of each string
	int[] stringDimensions = new int[values.length];
	stringsTotalLength += stringDimensions.length * 4;

	byte[][] stringBytes = new byte[values.length][];

	for (int i = 0; i < values.length; i++) {
	    // A null element is stored with length 0 and no data, the same as an empty string, so both
	    // come back from bytesToStringArray as null.
	    if (values[i] != null) {
		stringBytes[i] = stringToBytes(values[i]);
		stringDimensions[i] = stringBytes[i].length;
		stringsTotalLength += stringBytes[i].length;
	    } else {
		stringDimensions[i] = 0;
		stringBytes[i] = new byte[] {};
	    }
	}

	byte[] bytes = new byte[stringsTotalLength]; // initialize the
	// buffer to hold the
	// whole array

	int pos = 0; // keep track of where we are in the buffer

	System.arraycopy(intToBytes(values.length), 0, bytes, pos, 4); // hold
	// the
	// number
	// of
	// strings
	pos += 4;

	// The lengths block is what lets the decoder split the data, because strings are written with
	// no separators.
	byte[] dimensionBytes = intArrayToBytes(stringDimensions);
	System.arraycopy(dimensionBytes, 0, bytes, pos, dimensionBytes.length);
	pos += dimensionBytes.length;

	// Data follows in element order, starting at offset 4 + count*4.
	for (byte[] element : stringBytes) {
	    System.arraycopy(element, 0, bytes, pos, element.length);
	    pos += element.length;
	}

	return bytes;
    }

    public static String[] bytesToStringArray(byte[] values) {
	if ((values == null) || (values.length < 4)) {
	    return null;
	}

	byte[] bytesCountHolder = new byte[4];
	System.arraycopy(values, 0, bytesCountHolder, 0, 4);
	// Reads the count from the first 4 bytes; the check below needs the full lengths block before
	// any data is read.
	int stringsCount = bytesToInt(bytesCountHolder);

	// no point to continue since the string doesn't hold any useful
	// through data bytes
	if (values.length < 4 + stringsCount * 4) {
	    return null;
	}

	// Copies the count*4 length bytes that start right after the count.
	byte[] stringsLengthCountHolder = new byte[stringsCount * 4];
	System.arraycopy(values, 4, stringsLengthCountHolder, 0,
		stringsLengthCountHolder.length);

	int[] stringsLengths = bytesToIntArray(stringsLengthCountHolder);
	if (stringsLengths == null) {
	    return null;
	}

	String[] strings = new String[stringsCount];

	// Data starts after the count and the lengths block, e.g. 2 strings give offset 4 + 2*4 = 12.
	int stringStartIndex = 4 + stringsCount * 4; // 4 bytes to hold the
	// number of strings +
	// stringCount * 4
	// bytes to hold the
	// length of each
	// string

	for (int i = 0; i < stringsCount; i++) {
	    // A length of 0 leaves the slot null and does not move the offset.
	    if (stringsLengths[i] > 0) {
		// not enough filed to grab a new string value
		if (values.length < stringStartIndex + stringsLengths[i]) {
		    // Truncated data discards the whole result, not just the affected string.
		    return null;
		}

		byte[] dataHolder = new byte[stringsLengths[i]];

		System.arraycopy(values, stringStartIndex, dataHolder, 0,
			stringsLengths[i]);

		// The offset advances by each string's length, so strings must be read in stored order.
		stringStartIndex += stringsLengths[i]; // move index for next
		// string

		strings[i] = bytesToString(dataHolder);
	    }
	}

	return strings;
    }
}
