package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class LengthPrefixedStreams {

	/**
	 * This method is used to read a long value from a given input stream.
	 * 
	 * @param in
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public static long readLong (InputStream in) throws VelroniaException, IOException{
		DeltaMerger engine=new DeltaMerger();
		return engine.readLong64(in);

	}
	/**
	 * Method used to write a given long value.
	 * 
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void writeLong(OutputStream out, long num) throws IOException{
		out.write(ByteCodec.longToBytes(num));
	}
	
	/**
	 * This method is used to read an int value from a given input stream.
	 * 
	 * @param in
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public static int readInt (InputStream in) throws VelroniaException, IOException{
		DeltaMerger engine=new DeltaMerger();
		return engine.readInt(in);
	}

	/**
	 * Method used to read a length prefixed string from a given input stream.
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public static String readString(InputStream in) throws IOException,
			VelroniaException {
		int len = readInt(in);
		if (len < 0) {
			throw new VelroniaException("Invalid string length: " + len);
		}
		ByteArrayOutputStream ary = new ByteArrayOutputStream();
		int ch, pos = 0;
		while (pos < len) {
			// Read a byte
			ch = in.read();
			if (ch == -1) {
				throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(
						len)
						.append(StringDecoder.decode("")).append(
								pos + 1).toString());
			}
			ary.write(ch);
			pos++;
		}
		String s = new String(ary.toByteArray(),"UTF-8"); 
		return s;
	}
	/**
	 * Method used to write a given length prefixed string.
	 * 
	 * @param out
	 * @param data
	 * @throws IOException
	 */
	public static void writeString(OutputStream out, String data)
    throws IOException
   {
       byte bary[] = data.getBytes("UTF-8");           
       writeInt(out, bary.length);
       out.write(bary);
   }
	/**
	 * Method used to write a given int value.
	 * 
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void writeInt(OutputStream out, int num) throws IOException{
		out.write(ByteCodec.intToBytes(num));
	}
	
}
