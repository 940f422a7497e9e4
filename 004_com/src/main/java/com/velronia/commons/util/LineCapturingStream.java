/*
 * Passes each byte on to the wrapped stream, if one was given, while collecting the bytes since
 * the last line feed, so the most recently completed line can be read back as trimmed text.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LineCapturingStream extends OutputStream {

	private ByteArrayOutputStream buffer;
	private String lastLine;
	private OutputStream out;
	private boolean closed=false;
	
	public LineCapturingStream(OutputStream out){
		this.out=out;
		buffer=new ByteArrayOutputStream();
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// Byte 10 ends a line and is not stored; trim then drops a carriage return before it, so
		// writing "ab\r\n" leaves "ab".
		if (b== 10){ // New line character has been reached
			// capture the line and reset the buffer.
			try {
				lastLine=new String (buffer.toByteArray(), "UTF-8");
				lastLine=lastLine.trim();
			} catch (UnsupportedEncodingException e) {
				lastLine=new String (buffer.toByteArray());
				lastLine=lastLine.trim();
			}
			// A fresh buffer starts the next line; bytes after the last line feed are not reported
			// until another one arrives.
			buffer=new ByteArrayOutputStream();
		}else{
			buffer.write(b);
		}
		// Every byte is forwarded, the line feed included.
		if (out!=null) out.write(b);
	}

	public String getLastLine() {
		// Empty until the first line feed has been written.
		if (lastLine == null)
			return "";
		return lastLine;
	}
	
	public boolean  isClosed(){
		return closed;
	}
	
	public void close(){
		closed=true;
		// Any IOException from closing the wrapped stream is ignored.
		if (out!=null) try{ out.close(); }catch(IOException ioExp){} 
	}
	
}
