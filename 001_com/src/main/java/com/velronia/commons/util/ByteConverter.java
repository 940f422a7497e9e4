package com.velronia.commons.util;

public class ByteConverter {

	public static byte[] boolToBytes(boolean[] boolArray) {

		int byteIndex = 4;
		byte[] bytes = new byte[boolArray.length / 8 + (boolArray.length % 8 != 0 ? 1 : 0) + 4];
		int bitPosition = 7;

		// First 4 bytes hold the number of booleans in big endian format
		byte[] length = intToBytes(boolArray.length);
		// Store the 4 bytes that stores the true length of the array in the first 4
		// bytes of the byte array
		System.arraycopy(length, 0, bytes, 0, 4);

		for (int i = 0; i < boolArray.length; i++) {
			bytes[byteIndex] = (byte) (bytes[byteIndex]
					| (boolArray[i] == true ? (((byte) 1) << bitPosition) : (((byte) 0) << bitPosition)));
			bitPosition--;
			if (bitPosition < 0) {
				bitPosition = 7;
				byteIndex++;
			}
		}
		return bytes;
	}

	public static boolean[] bytesToBools(byte[] bytes) {

		if (bytes == null || bytes.length < 4) {
			return null;
		}

		int byteIndex = 4;
		int bitPosition = 7;

		// First 4 byte is in the big endian number format with the number of booleans
		// in it
		byte[] firstFourBytes = new byte[4];
		System.arraycopy(bytes, 0, firstFourBytes, 0, 4);
		int noOfBools = bytesToInt(firstFourBytes);

		// Continue the calculation from here
		boolean[] boolArr = new boolean[noOfBools];
		for (int i = 0; i < boolArr.length; i++) {
			boolArr[i] = ((bytes[byteIndex] >> bitPosition) & 0x01) == 0x01 ? true : false;
			bitPosition--;
			if (bitPosition < 0) {
				bitPosition = 7;
				byteIndex++;
			}
		}
		return boolArr;

	}

	public static byte[] booleanToBytes(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	public static boolean bytesToBoolean(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return false;
		}
		return bytes[0] != 0;
	}

	public static byte[] byteToBytes(byte value) {
		return new byte[] { value };
	}

	public static byte bytesToByte(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return 0x0;
		}
		return bytes[0];
	}

	// Identity conversion
	public static byte[] asBytes(byte[] bytes) {
		return bytes;
	}

	// Identity conversion
	public static byte[] bytesToBytes(byte[] bytes) {
		return bytes;
	}

	// ================================================================================
	// S T R I N G
	// ================================================================================
	/**
	 * Converts the input string to a byte array
	 * 
	 * @param str The input string to be converted to bytes
	 * @return The byte array of the input string
	 */
	public static byte[] stringToBytes(String str) {
		if (str == null) {
			return null;
		}
		return str.getBytes();
	}

	/**
	 * Converts the supplied byte array to a string objec
	 * 
	 * @param bytes The byte array to be converted to string
	 * @return The string that is represented by the supplied byte array
	 */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes);
	}

	// ================================================================================
	// S T R I N G S
	// ================================================================================

	/**
	 * Converts the supplied string objects and concatenates their output. First 4
	 * bytes of the output represent int that indicate the number of strings in the
	 * byte array. They are followed by 4 bytes per string specifying the length of
	 * the converted string, and then by the converted strings themselves. A null
	 * string is stored with a length of 0. For example, the strings (java, hello)
	 * would look like this: count ==> 0, 0, 0, 2; lengths ==> 0, 0, 0, 4, 0, 0, 0,
	 * 5; data ==> j, a, v, a, h, e, l, l, o
	 * 
	 * @param stringsArray One or more string objects each of which is to be
	 *                     converted to bytes
	 * @return A byte array representing the byte array formed out of the input
	 *         strings
	 */
	public static byte[] stringsToBytes(String[] stringsArray) {

		if (stringsArray == null) {
			return null;
		}

		// Initial 4 bytes represent the array length
		int totalBytes = 0;
		byte[] array = intToBytes(stringsArray.length);
		totalBytes += array.length;

		// int[] contains the length of each string in the input array
		int[] stringLengths = new int[stringsArray.length];
		totalBytes += stringLengths.length * 4; // 4 bytes for int that is the length of the string

		// String[] contains the converted strings to byte arrays
		byte[] stringInBytes[] = new byte[stringsArray.length][];

		// Maintains the string length
		for (int i = 0; i < stringsArray.length; i++) {
			if (stringsArray[i] != null) {
				stringInBytes[i] = stringToBytes(stringsArray[i]);
				stringLengths[i] = stringInBytes[i].length;
				totalBytes += stringInBytes[i].length;
			} else {
				stringLengths[i] = 0;
				stringInBytes[i] = new byte[] {};
			}
		}

		byte[] concat = new byte[totalBytes];
		int nextIndex = 0;

		System.arraycopy(array, 0, concat, nextIndex, array.length);
		nextIndex += array.length;

		array = intsToBytes(stringLengths);
		System.arraycopy(array, 0, concat, nextIndex, array.length);
		nextIndex += array.length;

		for (byte[] next : stringInBytes) {
			System.arraycopy(next, 0, concat, nextIndex, next.length);
			nextIndex += next.length;
		}

		return concat;
	}

	public static String[] bytesToStrings(byte[] bytes) {

		if (bytes == null || bytes.length < 4) {
			return null;
		}

		int startIndex = 0;

		// First 4 bytes represent the number of strings stored in this array
		byte[] countBytes = new byte[4];
		System.arraycopy(bytes, startIndex, countBytes, 0, countBytes.length);
		startIndex += countBytes.length;

		int count = bytesToInt(countBytes);

		if (bytes.length < startIndex + count * 4) {
			return null;
		}

		// Bytes that represent the length of individual strings
		byte[] stringLengths = new byte[count * 4];
		System.arraycopy(bytes, startIndex, stringLengths, 0, stringLengths.length);
		startIndex += stringLengths.length;

		// The actual length of each string in the concatenated bytes
		int[] strLengthArr = bytesToInts(stringLengths);
		if (strLengthArr == null) {
			return null;
		}

		// Convert the individual bytes into strings
		String strArray[] = new String[count];
		for (int i = 0; i < strArray.length; i++) {
			if (strLengthArr[i] <= 0) {
				continue;
			}

			if (bytes.length < startIndex + strLengthArr[i]) {
				return null;
			}

			byte[] strInBytes = new byte[strLengthArr[i]];
			System.arraycopy(bytes, startIndex, strInBytes, 0, strLengthArr[i]);
			startIndex += strLengthArr[i];

			strArray[i] = bytesToString(strInBytes);
		}
		return strArray;
	}

	// ================================================================================
	// D O U B L E(S)
	// ================================================================================
	public static byte[] doubleToBytes(double input) {
		long incoming = Double.doubleToRawLongBits(input);
		byte[] array = longToBytes(incoming);
		return array;
	}

	public static double bytesToDouble(byte[] input) {
		if (input == null || input.length != 8) {
			return 0;
		}
		return Double.longBitsToDouble(bytesToLong(input));
	}

	public static byte[] doublesToBytes(double[] input) {
		if (input == null) {
			return null;
		}

		byte[] array = new byte[8 * input.length];
		int i = 0;

		for (double next : input) {
			// Now copy the converted double into the main array
			System.arraycopy(doubleToBytes(next), 0, array, i++ * 8, 8);
		}
		return array;
	}

	public static double[] bytesToDoubles(byte[] input) {

		if (input == null) {
			return null;
		}

		if (input.length % 8 != 0) {
			return null;
		}

		double[] donut = new double[input.length / 8];

		for (int i = 0; i < donut.length; i++) {
			byte[] donutBytes = { input[i * 8], input[i * 8 + 1], input[i * 8 + 2], input[i * 8 + 3], input[i * 8 + 4],
					input[i * 8 + 5], input[i * 8 + 6], input[i * 8 + 7] };
			donut[i] = bytesToDouble(donutBytes);
		}

		return donut;
	}

	// ================================================================================
	// L O N G(s)
	// ================================================================================
	public static byte[] longToBytes(long value) {
		byte[] array = new byte[] { (byte) ((value >> 56) & 0xFF), (byte) ((value >> 48) & 0xFF),
				(byte) ((value >> 40) & 0xFF), (byte) ((value >> 32) & 0xFF), (byte) ((value >> 24) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) ((value >> 0) & 0xFF) };
		return array;
	}

	/**
	 * Converts an 8 byte big endian array to long
	 */
	public static long bytesToLong(byte[] input) {
		if (input == null || input.length != 8) {
			return 0l;
		}
		return ((long) (0xFF & input[0]) << 56) | ((long) (0xFF & input[1]) << 48) | ((long) (0xFF & input[2]) << 40)
				| ((long) (0xFF & input[3]) << 32) | ((long) (0xFF & input[4]) << 24) | ((long) (0xFF & input[5]) << 16)
				| ((long) (0xFF & input[6]) << 8) | ((long) (0xFF & input[7]) << 0);
	}

	public static byte[] longsToBytes(long[] input) {
		if (input == null) {
			return null;
		}

		byte[] array = new byte[8 * input.length];
		int i = 0;

		for (long next : input) {
			// Now copy the converted long into the main array
			System.arraycopy(longToBytes(next), 0, array, i++ * 8, 8);
		}
		return array;
	}

	/**
	 * Given a byte array, return an array of long values
	 */
	public static long[] bytesToLongs(byte[] input) {
		if (input == null || input.length % 8 != 0) {
			return null;
		}

		long[] longs = new long[input.length / 8];

		for (int i = 0; i < longs.length; i++) {
			byte[] numInBytes = new byte[] { input[i * 8], input[i * 8 + 1], input[i * 8 + 2], input[i * 8 + 3],
					input[i * 8 + 4], input[i * 8 + 5], input[i * 8 + 6], input[i * 8 + 7] };
			longs[i] = bytesToLong(numInBytes);
		}

		return longs;
	}

	// ================================================================================
	// I N T - I N T S
	// ================================================================================
	/**
	 * Converts a single integer into four bytes
	 * 
	 * @param input The integer to be converted
	 * @return The four byte array representation of the input
	 */
	public static byte[] intToBytes(int input) {
		byte[] array = new byte[] { (byte) ((input >> 24) & 0xFF), (byte) ((input >> 16) & 0xFF),
				(byte) ((input >> 8) & 0xFF), (byte) ((input >> 0) & 0xFF) };
		return array;
	}

	/**
	 * Converts byte array to int
	 * 
	 * @param input The byte array to be converted
	 * @return The converted input
	 */
	public static int bytesToInt(byte[] input) {
		if (input == null || input.length != 4) {
			return 0;
		}
		return (0xFF & input[0]) << 24 | (0xFF & input[1]) << 16 | (0xFF & input[2]) << 8 | (0xFF & input[3]) << 0;
	}

	public static byte[] intsToBytes(int[] input) {

		if (input == null) {
			return null;
		}

		byte[] array = new byte[4 * input.length];
		int i = 0;

		for (int next : input) {
			byte[] intBytes = intToBytes(next);
			// Now copy the converted integer into the main array
			System.arraycopy(intBytes, 0, array, i++ * 4, 4);
		}
		return array;
	}

	public static int[] bytesToInts(byte[] input) {
		if (input == null || input.length % 4 != 0) {
			return null;
		}

		int[] nums = new int[input.length / 4];

		for (int i = 0; i < nums.length; i++) {
			byte[] numInBytes = new byte[] { input[i * 4], input[i * 4 + 1], input[i * 4 + 2], input[i * 4 + 3] };
			nums[i] = bytesToInt(numInBytes);
		}

		return nums;
	}

	// ================================================================================
	// S H O R T(S)
	// ================================================================================
	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) ((value >> 0) & 0xFF) };
	}

	public static short bytesToShort(byte[] input) {
		if (input == null || input.length != 2) {
			return 0;
		}
		return (short) ((0xFF & input[0]) << 8 | (0xFF & input[1]) << 0);
	}

	public static byte[] shortsToBytes(short[] input) {

		if (input == null) {
			return null;
		}

		byte[] array = new byte[2 * input.length];
		int i = 0;

		for (short next : input) {
			// Now copy the converted short into the main array
			System.arraycopy(shortToBytes(next), 0, array, i++ * 2, 2);
		}
		return array;
	}

	public static short[] bytesToShorts(byte[] input) {
		if (input == null || input.length % 2 != 0) {
			return null;
		}

		short[] nums = new short[input.length / 2];

		for (int i = 0; i < nums.length; i++) {
			byte[] numInBytes = new byte[] { input[i * 2], input[i * 2 + 1] };
			nums[i] = bytesToShort(numInBytes);
		}

		return nums;
	}

	// ================================================================================
	// C H A R(S)
	// ================================================================================
	public static byte[] charToBytes(char value) {
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) ((value >> 0) & 0xFF) };
	}

	public static char bytesToChar(byte[] input) {
		if (input == null || input.length != 2) {
			return 0;
		}
		return (char) ((0xFF & input[0]) << 8 | (0xFF & input[1]) << 0);
	}

	public static byte[] charsToBytes(char[] input) {
		if (input == null) {
			return null;
		}

		byte[] array = new byte[2 * input.length];
		int i = 0;

		for (char next : input) {
			byte[] charBytes = charToBytes(next);
			// Now copy the converted char into the main array
			System.arraycopy(charBytes, 0, array, i++ * 2, 2);
		}
		return array;
	}

	public static char[] bytesToChars(byte[] input) {
		if (input == null || input.length % 2 != 0) {
			return null;
		}

		char[] chars = new char[input.length / 2];

		for (int i = 0; i < chars.length; i++) {
			byte[] numInBytes = new byte[] { input[i * 2], input[i * 2 + 1] };
			chars[i] = bytesToChar(numInBytes);
		}

		return chars;
	}

	// ================================================================================
	// F L O A T(S)
	// ================================================================================
	public static byte[] floatToBytes(float input) {
		return intToBytes(Float.floatToRawIntBits(input));
	}

	public static float bytesToFloat(byte[] input) {
		if (input == null || input.length != 4) {
			return 0;
		}
		return Float.intBitsToFloat(bytesToInt(input));
	}

	public static byte[] floatsToBytes(float[] input) {

		if (input == null) {
			return null;
		}

		byte[] array = new byte[4 * input.length];
		int i = 0;

		for (float next : input) {
			// Now copy the converted float into the main array
			System.arraycopy(floatToBytes(next), 0, array, i++ * 4, 4);
		}
		return array;
	}

	public static float[] bytesToFloats(byte[] input) {
		if (input == null || input.length % 4 != 0) {
			return null;
		}

		float[] floats = new float[input.length / 4];

		for (int i = 0; i < floats.length; i++) {
			byte[] floatInBytes = new byte[] { input[i * 4], input[i * 4 + 1], input[i * 4 + 2], input[i * 4 + 3] };
			floats[i] = bytesToFloat(floatInBytes);
		}

		return floats;
	}

}
