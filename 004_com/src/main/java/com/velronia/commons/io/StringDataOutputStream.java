package com.velronia.commons.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class extends the basic DataStream functionality to include specific classes for specific objects.
 * The objects supported by this class are...
 * <ul>
 * <li>String
 * </ul>  
 */
public class StringDataOutputStream extends DataOutputStream {
	
	/**
	 * Instantiates a new string data output stream.
	 *
	 * @param out the output stream to wrap.
	 */
	public StringDataOutputStream(OutputStream out) {
		super(out);
	}
	
	/**
	 * Write string.
	 *
	 * @param str the string to write including the length of the string.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void writeString(String str) throws IOException{
		byte[] b;
		try{
			b = str.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e){
			b = str.getBytes();
		}
		writeInt(b.length);
		write(b);
	}

}
