/*
 * Captures a file's modification time, size, directory flag and path, either parsed from a record
 * string or read from a local File. toRecordString writes the fields in the order parseRecord
 * reads them, so a snapshot can be rebuilt from its record, while toString renders a fixed-width
 * listing line instead.
 */
package com.velronia.syncrify.ping;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * A file snapshot class for reading an incoming file record string and also
 * for generating such a record on local system
 * 
 * 
 */
public class FileSnapshot {
	private long lastModified;
	private long length;
	private boolean directory;
	private String path;

	public FileSnapshot(String record) throws InvalidInputException {
		parseRecord(record);
	}

	/**
	 * A null file leaves every field at its default: path null, time and length 0, directory
	 * false.
	 */
	public FileSnapshot(File file) {
		if (file == null)
			return;
		this.path = file.getAbsolutePath();
		if (file.exists()) {
			this.lastModified = file.lastModified();
			this.length = file.length();
			this.directory = file.isDirectory();
		} else {
			// A file that does not exist gets -1 for both time and length, which tells it apart
			// from an existing empty file of length 0; directory stays false.
			this.lastModified = -1L;
			this.length = -1L;
		}
	}

	public long getLastModified() {
		return this.lastModified;
	}

	public long getLength() {
		return this.length;
	}

	public String getPath() {
		return this.path;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String toRecordString() {
		return StringDecoder.decode("") + this.lastModified + "" + this.length + "" + (this.directory ? "" : "") + "" + path;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// The date is padded on the right to 22 characters, and the size or directory label is
		// padded on the left to 14, so sizes line up at their right edge.
		buffer.append(FileUtil.padRight(FileUtil.formatDate(lastModified), 22, ' '));
		if (this.directory)
			buffer.append(FileUtil.padLeft(StringDecoder.decode(""), 14, ' '));
		else {
			buffer.append(FileUtil.padLeft(FileUtil.formatSize(length), 14, ' '));
		}
		buffer.append(StringDecoder.decode("")).append(path);
		return buffer.toString();
	}

	/**
	 * Parses an incoming FileSnapshot record string. Its tokens are:<br>
	 * [Marker] [LastModified] [Length] [Directory flag] [Path Of File]
	 * 
	 * @param record Incoming record string
	 * @throws InvalidInputException
	 */
	private void parseRecord(String record) throws InvalidInputException {
		CommandLine commandLine = new CommandLine(record, ""); //$NON-NLS-1$
		if (commandLine.getTokenCount() < 2)
			throw new InvalidInputException(
					StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		// Token 0 must equal the record marker; any other first token rejects the whole record,
		// and the message quotes the record.
		if (!(commandLine.getToken(0).equals(""))) { //$NON-NLS-1$
			throw new InvalidInputException(
					StringDecoder.decode("") + record);
		}
		try {
			this.lastModified = Long.parseLong(commandLine.getToken(1));
			this.length = Long.parseLong(commandLine.getToken(2));
			// Only the value 1 means directory; any other integer gives false.
			this.directory = (Integer.parseInt(commandLine.getToken(3)) == 1 ? 
					true : false);
			this.path = commandLine.getRemainder(3);
		} catch (NumberFormatException e) {
			// A non-numeric time, length or flag is rethrown as InvalidInputException with the
			// record appended.
			throw new InvalidInputException(StringDecoder.decode("")
					+ record);
		}
	}
}
