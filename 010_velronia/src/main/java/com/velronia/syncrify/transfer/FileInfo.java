/*
 * Carries a file's path, timestamp and length across the protocol, written and read in the order
 * timestamp, length, path. forPath builds an entry with timestamp 0 and length UNSET_SIZE.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileInfo {

	private long timestamp;
	private long length;
	private String path;

	/**
	 * Sentinel length that forPath sets for an entry whose size has not been filled in.
	 */
	public static final long UNSET_SIZE		= -3001;
	private static final long ERROR_SIZE = -3000;

	public void setTimestamp( final long timestamp ){ this.timestamp = timestamp;	}
	public void setPath( final String path ) { this.path = path; }
	public void setLength( final long length ) {this.length = length; }

	public long getTimestamp() {return timestamp; }
	public long getLength() {return length; }
	public String getPath() { return path; }

	public static FileInfo forPath(String safeLocalStr2) {
		FileInfo info = new FileInfo();
		info.path = safeLocalStr2;
		info.timestamp = 0;
		info.length = UNSET_SIZE;
		return info;
	}

	/**
	 * flags appears only in the error log; an IOException is logged rather than thrown, so the
	 * caller cannot tell that a write was partial.
	 */
	public void writeTo(final OutputStream out, final int flags) {
		try {
			ProtocolResponse.writeLong(out, timestamp);
			ProtocolResponse.writeLong(out, length);
			ProtocolResponse.writeString(out, path);
		} catch (IOException e) {
			LoggingFW.log(40000, this,  unnamed.G.L("") + flags + unnamed.G.L("") + e.getMessage() );
		}
	}

	/**
	 * With fileList true, the path's separators are converted after reading; otherwise the path is
	 * kept as sent. On any read failure timestamp becomes -1 and length 0, while path keeps
	 * whatever was last assigned, so callers can test for -1.
	 */
	public void readFrom( final InputStream dataIn, final boolean fileList ) {

		try {
			timestamp =  ProtocolResponse.readContentLength(dataIn);
			length = ProtocolResponse.readContentLength(dataIn);
			path = ProtocolResponse.readString(dataIn, 1048576);
			if ( fileList == false )
				return;

			path = ProtocolResponse.convertSeparators(path, 1 );

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			this.timestamp = -1;
			length = 0;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			this.timestamp = -1;
			length = 0;
		}
	}

	public void logInfo() {
		LoggingFW.log( 20000, this, unnamed.G.L("") + this.path + unnamed.G.L("") + this.timestamp + unnamed.G.L("") + this.length );
	}
}
