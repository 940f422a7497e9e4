package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>NullOutputStream</code> discards everything written to it.
 * 
 */
public class NullOutputStream extends OutputStream
{
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {	}
	
	/**
	 * Discards the bytes.
	 */
	@Override
	public void write(byte[] b, int off, int len) {}
	
	/**
	 * Discards the bytes.
	 */
	@Override
	public void write(byte[] b) {}
	
}
