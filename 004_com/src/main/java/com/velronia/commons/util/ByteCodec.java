package com.velronia.commons.util;

public class ByteCodec {
	
///// identity byte[] methods //////////////////////////////////////////////////////////////
	
	/**
	 * Encode a byte array as a byte array (the identity).
	 * 
	 * @param val - The value.
	 * @return A byte array
	 */
	public static byte[] asBytes(final byte[] val) {
		return val;
	}
	
	/**
	 * Decode a byte array as a byte array (the identity).
	 * 
	 * @param buffer - A buffer
	 * @return The byte array
	 **/
	
	public static byte[] identity(final byte[] buffer) {
		return buffer;
	}

///// short //////////////////////////////////////////////////////////////////////////////

	/**
	 * Encode a short as a byte array.
	 * 
	 * @param val - The value.
	 * @return A byte array
	 */
	
	public static byte[] shortToBytes(final short val) {
		return new byte[] {
		(byte) (val >> 8),                                                                
		(byte) (val >> 0)
		};
	}

	
	/**
	 * Decode a short value from a byte array. 
	 * 
	 * @param buffer - A buffer containing the value.
	 * @return A short
	 */
	public static short bytesToShort(final byte[] buffer) {
		if (buffer == null || buffer.length != 2) {
			return 0;
		} else {
			return joinBytesToShort(buffer[0], buffer[1]);
		}
	}
	
	public static short[] bytesToShorts(final byte[] buffer) {
		if (buffer == null || buffer.length % 2 != 0) {
			return null;
		} else {
			final short[] r = new short[buffer.length / 2];
			for (int i = 0; i < r.length; i++) {				
				r[i] = bytesToShort(new byte[] {
					buffer[i*2], buffer[i*2+1]		
				});
			}
			return r;
		}
	}
		
	public static byte[] shortsToBytes(final short[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 2];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					shortToBytes(buffer[i]),
					0, r, i*2, 2);				
			}
			return r;
		}
	}
	
///// common short helper methods /////////////////////////////////////////////////////////

	public static short joinBytesToShort(final byte a, final byte b) {
		return (short) (((0xff & a) << 8) |
						 (0xff & b) << 0);
	}

///// char ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Encode a char as a byte array.
	 * 
	 * @param val - The value.
	 * @return A byte array
	 */
	public static byte[] charToBytes(final char val) {
		return new byte[] {
			(byte) (val >> 8),                                                                
			(byte) (val >> 0)
		};
	}
	
	/**
	 * Decode a char from a byte array. 
	 * 
	 * @param buffer - A buffer containing the value.
	 * @return A char
	 */
	public static char bytesToChar(final byte[] buffer) {
		if (buffer == null || buffer.length != 2) {
			return 0;
		} else {
			return (char) (
				((0xff & buffer[0]) << 8) |
				((0xff & buffer[1]) << 0));
		}
	}
	
	public static char[] bytesToChars(final byte buffer[]) {
		if (buffer == null || buffer.length % 2 != 0) {
			return null;
		} else {
			final char[] r = new char[buffer.length / 2];
			for (int i = 0; i < r.length; i++) {
				r[i] = bytesToChar(new byte[] {
					buffer[i*2], buffer[i*2+1]		
				});
			}
			return r;
		}
	}

	public static byte[] charsToBytes(final char[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 2];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					charToBytes(buffer[i]),
					0, r, i*2, 2);				
			}
			return r;
		}
	}

///// integer ////////////////////////////////////////////////////////////////////////////

	/**
	 * Encode a int value as byte array.
	 * 
	 * @param val - The int value.
	 * @return A byte array
	 */
	public static byte[] intToBytes(final int val) {
		return new byte[] {
			(byte) (val >> 24),
			(byte) (val >> 16),
			(byte) (val >> 8),
			(byte) (val >> 0),
		};
	}

	public static byte[] intsToBytes(final int[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 4];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					intToBytes(buffer[i]),
					0, r, i*4, 4);				
			}
			return r;
		}
	}

	/**
	 * Decode a int value from a byte array. 
	 * 
	 * @param bytes - An array of bytes containing the int value to be decoded.
	 * @return A int value
	 */
	public static int bytesToInt(final byte bytes[]) {
		if (bytes == null || bytes.length != 4) {
			return 0;
		} else {
			return (int) (
				((0xff & bytes[0]) << 24) |
				((0xff & bytes[1]) << 16) |
				((0xff & bytes[2]) << 8)  |
				((0xff & bytes[3]) << 0));
		}
	}
	
	public static int[] bytesToInts(final byte[] buffer) {
		if (buffer == null || buffer.length % 4 != 0) {
			return null;
		} else {
			final int[] r = new int[buffer.length / 4];
			for (int i = 0; i < r.length; i++) {
				r[i] = bytesToInt(new byte[] {
					buffer[i*4], buffer[i*4+1], buffer[i*4+2], buffer[i*4+3]		
				});
			}
			return r;
		}
	}


///// long ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Encode a long value as byte array.
	 * 
	 * @param val - The long value.
	 * @return A byte array
	 */
	public static byte[] longToBytes(long val) {
		return new byte[] {
			(byte) (val >> 56),
			(byte) (val >> 48),
			(byte) (val >> 40),
			(byte) (val >> 32),
			(byte) (val >> 24),
			(byte) (val >> 16),
			(byte) (val >> 8),
			(byte) (val >> 0),
		};
	}
		
	public static byte[] longsToBytes(final long[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 8];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					longToBytes(buffer[i]),
					0, r, i*8, 8);				
			}
			return r;
		}
	}
	
	/**
	 * Decode a long value from a byte array. 
	 * 
	 * @param bytes - An array of bytes containing the long value to be decoded.
	 * @return A long value
	 */
	public static long bytesToLong(final byte bytes[]) {
		if (bytes == null || bytes.length != 8) {
			return 0;
		} else {
			return (long) (
				((long) (0xff & bytes[0]) << 56) |
				((long) (0xff & bytes[1]) << 48) |
				((long) (0xff & bytes[2]) << 40) |
				((long) (0xff & bytes[3]) << 32) |
				((long) (0xff & bytes[4]) << 24) |
				((long) (0xff & bytes[5]) << 16) |
				((long) (0xff & bytes[6]) << 8)  |
				((long) (0xff & bytes[7]) << 0));
		}
	}
	
	/**
	 * Decode a long[] value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the long values to be decoded.
	 * @return A long[] value
	 */
	public static long[] bytesToLongs(final byte[] buffer) {
		if (buffer == null || buffer.length % 8 != 0) {
			return null;
		} else {
			final long[] r = new long[buffer.length / 8];
			for (int i = 0; i < r.length; i++) {
				r[i] = bytesToLong(new byte[] {
					buffer[i*8], buffer[i*8+1], buffer[i*8+2], buffer[i*8+3],
					buffer[i*8+4], buffer[i*8+5], buffer[i*8+6], buffer[i*8+7]
				});
			}
			return r;
		}
	}
	
///// float //////////////////////////////////////////////////////////////////////////////

	/**
	 * Encode a float as byte array.
	 * The float is converted to a int by an invocation of {@link Float#floatToRawIntBits(float)}.
	 * 
	 * @param val - The float value.
	 * @return A byte array
	 */
	public static byte[] floatToBytes(final float val) {
		return intToBytes(Float.floatToRawIntBits(val));
	}
	
	/**
	 * Decode a float value from a byte array. 
	 * 
	 * @param bytes - An array of bytes containing the float value to be decoded.
	 * @return A float value
	 */
	public static float bytesToFloat(final byte bytes[]) {
		if (bytes == null || bytes.length != 4) {
			return 0;
		} else {
			return Float.intBitsToFloat(bytesToInt(bytes));
		}
	}

		
	/**
	 * Decode a float[] value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the float values to be decoded.
	 * @return A float[] value
	 */
	public static float[] bytesToFloats(final byte[] buffer) {
		if (buffer == null || buffer.length % 4 != 0) {
			return null;
		} else {
			final float[] r = new float[buffer.length / 4];
			for (int i = 0; i < r.length; i++) {
				r[i] = bytesToFloat(new byte[] {
					buffer[i*4], buffer[i*4+1], buffer[i*4+2], buffer[i*4+3]
				});
			}
			return r;
		}
	}
	
	public static byte[] floatsToBytes(final float[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 4];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					floatToBytes(buffer[i]),
					0, r, i*4, 4);				
			}
			return r;
		}
	}
	
///// double /////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Encode a double as byte array.
	 * 
	 * The double is converted to a long using {@link Double#doubleToRawLongBits(double)}.
	 * @param val - The double value.
	 * @return A byte array
	 */
	public static byte[] doubleToBytes(final double val) {
		return longToBytes(Double.doubleToRawLongBits(val));
	}
	
	/**
	 * Decode a double value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the double value to be decoded.
	 * @return A double value
	 */
	public static double bytesToDouble(final byte[] buffer) {
		if (buffer == null || buffer.length != 8) {
			return 0;
		} else {
			return Double.longBitsToDouble(bytesToLong(buffer));
		}
	}
	
	public static byte[] doublesToBytes(final double[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			final byte[] r = new byte[buffer.length * 8];
			for (int i = 0; i < buffer.length; i++) {
				System.arraycopy(
					doubleToBytes(buffer[i]),
					0, r, i*8, 8);				
			}
			return r;
		}
	}

	/**
	 * Decode a double[] value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the double values to be decoded.
	 * @return A double[] value
	 */
	public static double[] bytesToDoubles(final byte[] buffer) {
		if (buffer == null) {
			return null;
		} else if (buffer.length % 8 != 0) {
			return null;
		} else {
			final double[] r = new double[buffer.length / 8];
			for (int i = 0; i < r.length; i++) {
				r[i] = bytesToDouble(new byte[] {
					buffer[i*8], buffer[i*8+1], buffer[i*8+2], buffer[i*8+3],
					buffer[i*8+4], buffer[i*8+5], buffer[i*8+6], buffer[i*8+7]
				});
			}
			return r;
		}
	}

///// byte ///////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Encode a byte as byte array.
	 * 
	 * @param val - The byte value.
	 * @return A byte array
	 */
	public static byte[] byteToBytes(final byte val) {
		return new byte[] {
			val
		};
	}
	
	/**
	 * Decode a byte value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the byte value to be decoded.
	 * @return A byte value
	 */
	public static byte bytesToByte(final byte[] buffer) {
		if (buffer == null || buffer.length == 0) {
			return 0;
		} else {
			return buffer[0];
		}
	}
	
///// boolean ////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Encode a boolean as byte array.
	 * 
	 * @param val - The boolean value.
	 * @return A byte array
	 */
	public static byte[] booleanToBytes(final boolean val) {
		return new byte[] {
			(byte) (val ? 1 : 0)
		};
	}
	
	/**
	 * Decode a boolean value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the boolean value to be decoded.
	 * @return A boolean value
	 */
	public static boolean bytesToBoolean(final byte[] buffer) {
		if (buffer == null || buffer.length == 0) {
			return false;
		} else {
			return buffer[0] != 0;
		}
	}

///// boolean[] //////////////////////////////////////////////////////////////////////////
	
	/**
	 * Encode a boolean array as byte array: the length as an int,
	 * followed by the values packed as bits, highest bit first.
	 * 
	 * @param val - The boolean values.
	 * @return A byte array
	 */
	public static byte[] booleansToBytes(final boolean[] val) {
		if (val == null) {
			return null;
		} else {
			final byte[] lb = intToBytes(val.length);
			final byte[] x = new byte[lb.length + val.length / 8 + 
			                          (val.length % 8 != 0 ? 1 : 0)];
			System.arraycopy(lb, 0, x, 0, lb.length);
			int l = lb.length;
			int b = 0x7;
			for (int i = 0; i < val.length; i++) {
				x[l] |= (val[i] ? 1 : 0) << b;										
				if (--b < 0) {
					b = 0x7;
					l++;
				}
			}
			return x;
		}
	}
	
	/**
	 * Decode a boolean array from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the boolean values to be decoded.
	 * @return A boolean array
	 */
	public static boolean[] bytesToBooleans(final byte[] buffer) {
		if (buffer == null || buffer.length < 4) {
			return null;
		} else {
			final boolean[] v = new boolean[
			    bytesToInt(new byte[] {
			    	buffer[0], buffer[1], buffer[2], buffer[3]		
			    })];
			int b = 0x7;
			int l = 4;
			for (int i = 0; i < v.length; i++) {
				v[i] = ((buffer[l] >> b) & 0x1) == 1;										
				if (--b < 0) {
					b = 0x7;
					l++;
				}
			}
			return v;
		}
	}

///// string /////////////////////////////////////////////////////////////////////////////

	public static byte[] stringToBytes(final String val) {
		if (val == null) {
			return null;
		} else {
			return val.getBytes();
		}
	}
	
	/**
	 * Decode a string value from a byte array. 
	 * 
	 * @param buffer - An array of bytes containing the string value to be decoded.
	 * @return A string value
	 */
	public static String bytesToString(final byte[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			return new String(buffer);  
		}
	}

	public static byte[] stringsToBytes(final String[] buffer) {
		if (buffer == null) {
			return null;
		} else {
			int size = 0;
						
			final byte[] s = intToBytes(buffer.length);
			size += s.length;
						
			final int[] ls = new int[buffer.length];
			size += ls.length * 4;
			
			final byte[][] ll = new byte[buffer.length][];
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] != null) {
					ll[i] = stringToBytes(buffer[i]);
					ls[i] = ll[i].length;
					size += ll[i].length;
				} else {
					ls[i] = 0;
					ll[i] = new byte[0];
				}
			}
						
			final byte[] b = new byte[size];
						
			int l = 0; 
			
			System.arraycopy(s, 0, b, l, 4);
			l += 4;

			final byte[] xls = intsToBytes(ls);			
			System.arraycopy(xls, 0, b, l, xls.length);
			l += xls.length;
						
			for (final byte[] ll1 : ll) {
				System.arraycopy(ll1, 0, b, l, ll1.length);
				l += ll1.length;		
			}
			
			return b;
		}
	}


	public static String[] bytesToStrings(final byte[] buffer) {
		if (buffer == null || buffer.length < 4) {
			return null;
		} else {
			final byte[] s = new byte[4];
			System.arraycopy(buffer, 0, s, 0, 4);
			final int r[] = new int[bytesToInt(s)];
			
			if (buffer.length < (4 + r.length * 4)) {
				return null;
			} else {
				final byte[] t = new byte[r.length * 4];
				System.arraycopy(buffer, 4, t, 0, t.length);
				
				final int[] rl = bytesToInts(t);
				if (rl == null) {
					return null;
				} else {
					final String[] r2 = new String[r.length];
					int l = s.length + rl.length * 4;
					for (int i = 0; i < r.length; i++) {
						if (rl[i] <= 0) {
							r2[i] = null;
						} else {
							if (buffer.length < (l + rl[i])) { 
								return null;
							}	else {
								final byte[] x = new byte[rl[i]];
								System.arraycopy(buffer, l, x, 0, rl[i]);
								l += rl[i];
								r2[i] = bytesToString(x);
							}
						}
					}
					
					return r2;
				}
			}
		}			
	}


}
