/*
 * Carries one file entry over the transfer protocol: an entry type, a timestamp and optional file
 * content. readBody takes the type, timestamp and size from the stream in that order, then copies
 * the content into a temp file. writeBody sends the same fields in the same order, followed by the
 * content. A null file means no content was received or none is to be sent.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileEntry2 extends ProtocolResponse
{
	public final static int TYPE_NONE = 0;
	
	public final static int TYPE_FILE = 1;
	
	public final static int TYPE_DIR  = 3;
	
	public final static int TYPE_LINK = 2;
	
	private int type = TYPE_NONE;
	
	private File file;
	
	private long size;

	private long timestamp3;

	public long getTimestamp3() {
		return timestamp3;
	}

	/**
	 * Returns the file held by this entry, or null when no content arrived or the copy was
	 * discarded.
	 */
	public File checkQuota() {
		return file;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream stream, OutputStream out) throws IOException {
	}


	/**
	 * Returns the entry type, one of the TYPE_ constants when set through setType.
	 */
	public int getBuildVersion() {
		return type;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public void writeEntry(OutputStream out, int itemIndex, String errMessage) {
	}


	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		type = readVersion(in);
		timestamp3 = readContentLength(in);
		size = readContentLength(in);
		// A size of zero or below means no content follows, so no temp file is created.
		if (size > 0) {
			file = TempFileManager.getInstance().createTempFileOnExit(unnamed.G.L(""));
			if(FileUtil.readToFile(file, size, in)) {
				// The copy reported success but the length differs, so the partial temp file is
				// deleted.
				if(file.length() != size) {
					LoggingFW.log(40000, this, unnamed.G.L(""));
					file.delete();
					file = null;
				}
			}else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
				file.delete();
				file = null;
			}
		} else {
			file = null;
		}
	}


	public long getSize() {
		return size;
	}

	@Override
	protected void setDetail(String msg) {
	}

    public FileEntry2(int clientId, long startTime) {
    	super(clientId, startTime);
	}

    @Override
	protected void writeBody(OutputStream out) throws IOException {
    	writeInt(out, type);
    	writeLong(out, timestamp3);
    	// A missing file is sent as size 0, which readBody turns back into a null file.
    	if (file == null || !file.exists()) {
    		writeLong(out, 0);
    		return;
    	}

    	writeLong(out, file.length());
    	FileUtil.writeFileTo(file, out);
	}

	
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public int getRevision() {
		return 14;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public void setTimestamp3(long timestamp3) {
		// The stored value is passed through adjustOffset first, so the getter does not return the
		// raw argument.
		this.timestamp3  = adjustOffset(timestamp3, 2);
	}
	
}
