/*
 * Carries one file's contents with a count and timestamp: writeBody sends count, timestamp, length
 * and the file bytes, and readBody reads them back in the same order, spooling the bytes into a
 * temporary file. When that write fails or its length differs, the temporary file is deleted and
 * contentFile stays null, so callers must check for null.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileContentResponse extends SyncResponse  {
	
	private int count = 0;
	

	private long timestamp;
	private long size;
	private File contentFile;
	
	public FileContentResponse( int version, long timeout) {
		super( version, timeout);
	}
	
	public void setContentFile( File file) {
		this.contentFile = file;
	}
	
	@Override
	public int getCode() {
		return 14;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		// Set only by readBody; writeBody sends the file's current length instead.
		return size;
	}
		
	/**
	 * Returns the content file, which may be null after readBody.
	 */
	public File checkFreeSpace() {
		return contentFile;
	}

	/**
	 * Returns the stored, adjusted timestamp, not the value passed to setTimestamp.
	 */
	public long computeVersion() {
		return timestamp;
	}

	@Override
	public void serve(HttpServletRequest requestServlet,
			HttpServletResponse responseServlet, InputStream is,
			OutputStream os) throws IOException {
	}
	
	public final static int MODE_0 = 0;
	public final static int MODE_1 = 1;
	public final static int MODE_2 = 2;
	public final static int MODE_3 = 3;
	

	/**
	 * This file content message does not have any headers.
	 */
	@Override
	protected void parseBody(String strValue) {
	}

	@Override
	protected String getHeaderText() {
		return "";
	}
	
	@Override
	protected void writeBody(OutputStream os) throws IOException {
		
		// The order here must match readBody: int count, long timestamp, long length, then the raw
		// bytes.
		writeInt( os, count);
		writeLong( os, timestamp);
		if ( contentFile != null && contentFile.exists()) {
			writeLong( os, contentFile.length());
			CommonUtil.copyFileToStream( contentFile, os);
		} else {
			// A null or missing file goes out as length 0, which readBody turns into a null
			// contentFile without reading any bytes.
			writeLong( os, 0);
		}
	}

	@Override
	protected void readBody( InputStream eis) throws VelroniaException, IOException {
		count = readInt( eis);
		timestamp = readLong( eis);
		size = readLong( eis);
				
		if ( size > 0) {
			contentFile = TempFileManager.getInstance().createTempFileWithInfix( StringDecoder.xorDecode( ""));
			if ( !CommonUtil.writeLimitedStream( contentFile, size, eis)) {
				LoggingFW.log(40000, this,
						StringDecoder.xorDecode( ""));
				contentFile.delete();
				contentFile = null;
				return;
			}
			
			// For example, size 1000 with only 990 bytes written also discards the file.
			if ( contentFile.length() != size) {
				LoggingFW.log(40000, this,
						StringDecoder.xorDecode( ""));
				contentFile.delete();
				contentFile = null;
			}
		} else {
			contentFile = null;
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void writeStatus( OutputStream os, int code, String strStatusMessage) {
	}

	/**
	 * Stores the given timestamp after adjusting it with adjustBytes.
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp) {
		// The value is passed through adjustBytes, so getters return the adjusted value.
		this.timestamp = adjustBytes( timestamp, 2);
	}

	
}
