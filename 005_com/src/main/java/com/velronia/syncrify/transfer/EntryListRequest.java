/*
 * Carries a counted list of FileEntry records in the binary body. readBody reads an int count
 * followed by that many entries, and writeBody writes the stored count followed by each entry in
 * the list. The text parser, header, status and serve hooks do nothing, so only the binary body
 * carries data.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds a list of file entries.
 */
public class EntryListRequest extends SyncResponse {

	private int count=0;
	private List<FileEntry> entries;

	/**
	 * Constructs the object based on the session id that comes in.
	 * @param sessionID hash code representing the remote system
	 */
	public EntryListRequest(int sessionID, long clientVersion) {
		super(sessionID, clientVersion);
	}
	
	/**
	 * Empty implementation.
	 * @param bodyText
	 */
	@Override
	protected void parseBody(String bodyText) {
	}

	@Override
	protected void readBody(InputStream inputStream) throws VelroniaException, IOException {
		// A negative count makes the loop below run zero times and leaves an empty list;
		// hasValidCount reports that case.
		count = readInt(inputStream);
		entries = new ArrayList<FileEntry>();
			
		for (int num=0; num<count; num++) {
			FileEntry fe = new FileEntry();
			fe.readFrom(inputStream, false);
			entries.add(fe);
		}
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		// The count is written as stored by setCount or readBody, not taken from the list size, so
		// a reader expects exactly that many entries to follow.
		writeInt(out, count);
		if (entries!=null) {
			for (int num=0; num<entries.size(); num++) {
				FileEntry fe = entries.get(num);
				fe.writeTo(out, -1);
			}
		}
	}

	@Override
	public int getCode() {
		return 31;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public void writeStatus(OutputStream out, int statusCode, String statusMessage) {
	}

	public boolean hasValidCount() {
		if (count >= 0)
			return true;
		return false;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream inputStream, OutputStream out) throws IOException {
	}

	public List<FileEntry> checkFreeSpace() {
		return entries;
	}

	public int computeVersion() {
		return count;
	}

	public void setEntries(List<FileEntry> list) {
		this.entries = list;
	}
}
