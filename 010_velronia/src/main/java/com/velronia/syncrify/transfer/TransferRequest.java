/*
 * Answers a client request by its mode: 10 streams a job's result file once, 6 reports job
 * progress, and 2 streams a temporary file for one named entry of the job. Every branch first
 * looks up the client's active job in JobRegistry and answers with a TextResponse2 error if it is
 * missing or stale. When the requested data is not ready, the reply is a new TransferRequest with
 * the same mode, active set to false and the job's details as payload. On the wire the body holds
 * the mode, the active flag and the payload, in that order.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.ChecksumFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringCodec;

/**
 * Represents the 'TransferRequest' sequence.   
 */
public class TransferRequest extends ProtocolResponse {

	/**
	 * Selects the branch in service; only 10, 6 and 2 are handled, so the default 0 or any other
	 * value gets the error reply.
	 */
	private int mode=0; 
	/**
	 * Sent as 1 or 0 by writeBody; every reply built in this class sets it to false.
	 */
	private boolean active;
	private String label;
	private String payload;
	private static final String EMPTY="";

	
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res, InputStream is, OutputStream os) throws IOException {
		
		if (this.mode == 10) {
			sendIfPresent(os);
			return;
		}
		if (this.mode == 6) {
			sendFromCache(os);
			return;
		}
		if (this.mode == 2) {
			sendVersionedFile(os);
			return;
		}
		// Unsupported mode
		LoggingFW.log(40000, EMPTY, StringCodec.decode(""));
		// Result code 3 is also used below when the client has no job or a stale one.
		TextResponse2 tr = new TextResponse2(this.clientId,0);
		tr.setResult(3, StringCodec.decode(""));
		tr.writeHeader(os);
	}


	@Override
	public int getRevision() {
		return 16;
	}


	@Override
	public void writeEntry(OutputStream os, int version, String value) {
	}
	

	public TransferRequest(int clientId, long uid) {
		super(clientId, uid);
	}

	/**
	 * Returns the active flag as read from the body or set by setActive; nothing is computed here.
	 */
	public boolean checkQuota() {
		return this.active;
	}


	/**
	 * Answers with the job's details while the job is unfinished, otherwise with
	 * a message carrying the requested file name.
	 * 
	 * @param os
	 * @throws IOException
	 */
	private void sendFromCache(OutputStream os) throws IOException {
		SyncTaskStatus pjp = null;

		pjp = JobRegistry.getInstance().getActiveJob(this.clientId);

		if (pjp==null) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId);
			TextResponse2 tr = new TextResponse2(this.clientId,0);
			tr.setResult(3, StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
		else if (pjp.isStale()) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId);
			TextResponse2 tr = new TextResponse2(this.clientId, 0);
			tr.setResult(3, StringCodec.decode("")
			+JobRegistry.systemLimit
			+StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
		
		// Only reached once the job exists and is not stale, so rejected jobs are never touched.
		JobRegistry.getInstance().touchJob(this.clientId);


		// While the job runs, the client gets its details back under the same mode rather than a
		// final answer.
		if (!pjp.isFinished()) {
			TransferRequest tr = new TransferRequest(this.clientId,0);
			tr.setMode(this.mode);
			tr.setActive(false);
			tr.setPayload(pjp.getDetails());
			tr.writeHeader(os);
			return;
		}

		// A finished job is answered with a plain message that carries the file name from
		// getFileName.
		TextResponse md = new TextResponse(this.clientId,0);
		md.setMessage(StringCodec.decode("")+this.getFileName());
		md.writeHeader(os);		
		
	}


	public void setActive(boolean value) {
		this.active = value;	
	}


	public void setPayload(String value) {
		this.payload = value;		
	}


	public int getMode() {
		return this.mode;
	}



	public void setMode(int value) {this.mode=value;}


	/**
	 * Returns the payload, the same string that writeBody sends and readBody fills.
	 */
	public String getBuildVersion() {
		return this.payload;
	}

	
	@Override
	protected void writeBody(OutputStream os) throws IOException {
		// The field itself is set to EMPTY, so after a write getBuildVersion returns EMPTY rather
		// than null.
		if (this.payload==null) {
			this.payload = EMPTY;
		}

		// The write order must match readBody: mode, active, payload.
		writeInt(os,this.mode);
		writeInt(os,this.active?1:0);

		writeString(os, this.payload);
	}


	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		this.mode = readVersion(is);
		// Only the value 1 yields true; 0, 2 or any other value all read as false.
		this.active = (readVersion(is)==1?true:false);
		// The limit passed to readString is 1<<20, that is 1048576.
		this.payload = readString(is,1<<20);
	}


	@Override
	protected String getHeaderText() {
		// From run mode 2 upward the header shows the current thread name; below that it shows the
		// label, or "" while no label is set.
		if (RunMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else {
			return this.label==null?"":this.label;
		}
	}


	@Override
	protected void setDetail(String detail) {
		// Stores the label that getHeaderText returns in the lower run modes.
		this.label = detail;	
	}


	private void sendIfPresent(OutputStream os) throws IOException {
		File file = null;
		SyncTaskStatus p = null;

		p = JobRegistry.getInstance().getActiveJob(this.clientId);

		if (p==null) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId);
			TextResponse2 tr = new TextResponse2(this.clientId,0);
			tr.setResult(3, StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
		else if (p.isStale()) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId);
			TextResponse2 tr = new TextResponse2(this.clientId, 0);
			tr.setResult(3, StringCodec.decode("")
			+JobRegistry.systemLimit
			+StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}

		// A job that is not recursive gets its details back instead of a file.
		if (!p.isRecursive()) {
			TransferRequest tr = new TransferRequest(this.clientId,0);
			tr.setMode(this.mode);
			tr.setActive(false);
			tr.setPayload(p.getDetails());
			tr.writeHeader(os);
			return;
		}
		
		String fileName = p.getDisplayName();
		// The job's display name is used as the file path; a null name falls back to a fixed
		// decoded path.
		file = new File(fileName==null?StringCodec.decode(""):fileName);
		if (file.exists()) {
			// The file's raw bytes go to the stream without a response header.
			FileUtil.copyToStream(file, os);
			// The name is cleared and the file deleted after sending, so a repeat request no
			// longer uses this path.
			p.setDisplayName(null);
			file.delete();
		}	else {
			TextResponse2 tr = new TextResponse2(this.clientId,0);
			tr.setResult(3, StringCodec.decode(""));
			tr.writeHeader(os);
		}
	}


	
	private void sendVersionedFile(OutputStream os) throws IOException {

		SyncTaskStatus pjp = null;

		pjp = JobRegistry.getInstance().getActiveJob(this.clientId);

		if (pjp==null) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId);
			TextResponse2 tr = new TextResponse2(this.clientId,0);
			tr.setResult(3, StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
		else if (pjp.isStale()) {
			// Unlike the other branches, this log line also records the job's folder path.
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.clientId+StringCodec.decode("")+pjp.getFolderPath());
			TextResponse2 tr = new TextResponse2(this.clientId, 0);
			tr.setResult(3, StringCodec.decode("")
			+JobRegistry.systemLimit
			+StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
			
		JobRegistry.getInstance().touchJob(this.clientId);

		// A file unknown to the job is answered with an error
		ChecksumFileInfo cfi = pjp.getEntry(this.getFileName());
		// A name the job does not know gets result code 2, and this reply carries this.uid where
		// the checks above send 0.
		if (cfi==null) {
			LoggingFW.log(40000, EMPTY, StringCodec.decode("")+this.getFileName() + StringCodec.decode("")+this.clientId+StringCodec.decode("")+pjp.getFolderPath());
			TextResponse2 tr = new TextResponse2(this.clientId,this.uid);
			tr.setResult(2, StringCodec.decode(""));
			tr.writeHeader(os);
			return;
		}
		
		LoggingFW.log(10000, EMPTY, StringCodec.decode("")+cfi.getTargetFile().getName()+StringCodec.decode("")+this.getFileName());
		
		// Verified entries are answered with the job's details instead of the file
		if (cfi.isVerified()) {
			TransferRequest tr = new TransferRequest(this.clientId,this.uid);
			tr.setMode(this.mode);
			tr.setActive(false);
			tr.setPayload(pjp.getDetails());
			tr.writeHeader(os);
			LoggingFW.log(10000, EMPTY, StringCodec.decode("") + cfi.getTargetFile().getName()+StringCodec.decode("")+this.getFileName());
			return;
		}

		SyncDownloadHandler download = null;
		// The handler is built with this request's client and uid; createTempFile supplies the
		// file that is streamed.
		download = new SyncDownloadHandler(this.clientId,this.uid);

		File file = download.createTempFile();
		if (file.exists()) {
			LoggingFW.log(10000, EMPTY, StringCodec.decode("")+cfi.getTargetFile().getName()+StringCodec.decode("") + file.getName());
			FileUtil.copyToStream(file, os);
			// Flushing before delete ensures all bytes are pushed out before the temporary file is
			// removed.
			os.flush();

			file.delete();

			if (cfi != null) {
				// recordEvent with code 7 is called only for entries marked as changed.
				if (cfi.isChanged()) {
					JobRegistry.getInstance().recordEvent(this.clientId, this.getFileName(), 7);
				}
			}
		}
		else {
			// A missing temporary file is answered with result code 2, like an unknown entry.
			LoggingFW.log(40000,this,StringCodec.decode("")+file.getName()+StringCodec.decode("")+file.getAbsolutePath()+StringCodec.decode("")+this.getFileName()+StringCodec.decode("")+cfi.getTargetFile().getName());
			TextResponse2 tr = new TextResponse2(this.clientId,this.uid);
			tr.setResult(2, StringCodec.decode(""));
			tr.writeHeader(os);
		}
	}

	
	/**
	 * The file name is localized text slot 0, with EMPTY as the default.
	 */
	private String getFileName() {
		return getLocalizedText(0, EMPTY);
	}



}
