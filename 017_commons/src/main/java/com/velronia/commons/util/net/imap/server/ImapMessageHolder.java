/*
 * Carries one IMAP message's UID, sequence index, flags and internal date, plus a file name held
 * as bytes, and supplies the message content from one of two sources. If an ImapFileReader is set,
 * getMessage and getMessageInputStream pass the decoded name to that reader; otherwise getMessage
 * reads the named file from disk and getMessageInputStream returns null. cleanup deletes the named
 * file only after setCleanup has been called. The file name must be set before any of these three
 * methods runs, because each decodes it.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A message is read either through an ImapFileReader (which reads the message
 * via readMessageFile()), OR
 * 
 * directly from a file on disk (as represented by the file name). That file is
 * deleted by cleanup() if setCleanup() was called beforehand.
 */
public class ImapMessageHolder {

	protected long uid;
	protected byte[] messageFileName;
	protected long messageIndex;
	protected ImapFileReader messageFileReader = null;

	/**
	 * Stays false until setCleanup is called, so cleanup leaves files that must persist untouched.
	 */
	protected boolean cleanupNeeded=false;
	protected List<String> flag;
	protected long internalDate;
	
	public ImapMessageHolder() {
	}

	public void cleanup() {
		if (cleanupNeeded) {
			File tempFile = new File(new String(messageFileName));
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}
	public List<String> getFlag() {
		return flag;
	}

	public String getFlagString() {
		// Each flag gets a backslash prefix and a trailing space: for [Seen, Deleted] the buffer
		// holds "\Seen \Deleted " and trim drops the last space. A null or empty list yields an
		// empty string.
		StringBuffer bf = new StringBuffer();
		if (flag != null) {
			for (int i = 0; i < flag.size(); i++) {
				bf.append("\\" + flag.get(i) + " ");
			}
		}
		return bf.toString().trim();
	}


	public InputStream getMessageInputStream() {
		if (messageFileReader != null) {
			return messageFileReader.getInputStreamForTheMessage(new String(messageFileName));
		} else {
			return null;
		}
	}
	
	public byte[] getMessage() {
		try {
			if (messageFileReader != null) {
				LoggingFW.log(10000, this, "Will read message from messageFileReader");

				byte[] answer=messageFileReader.readMessageFile(new String(messageFileName));
				if (answer != null) {
					LoggingFW.log(10000, this, "Total byte count: " + answer.length);
				}
				return answer;
			} else {
				String diskFile = new String(messageFileName);
				LoggingFW.log(10000, this, "Will read message disk. Message file name: " + diskFile);
				return TGlob.readFileToBytes(diskFile);
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return null;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return null;
		} 
	}
	public long getMessageIndex() {
		return messageIndex;
	}

	public long getUid() {
		return uid;
	}

	public void setCleanup() {
		cleanupNeeded=true;
	}

	public void setFlag(List<String> flag) {
		this.flag = flag;
	}

	public void setMessageFileName(byte[] fileName) {
		this.messageFileName = fileName;
	}


	public void setMessageFileReader(ImapFileReader fileReader) {
		this.messageFileReader = fileReader;
	}

	public void setMessageIndex(long messageIndex) {
		this.messageIndex = messageIndex;
	}

	
	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * @return Message date in epoch time
	 */	
	public long getInternalDate() {
		return internalDate;
	}

	/**
	 * @param internalDate Message date in epoch time
	 */
	public void setInternalDate(long internalDate) {
		this.internalDate = internalDate;
	}
	
}
