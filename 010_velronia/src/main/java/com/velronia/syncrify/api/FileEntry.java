/*
 * Pairs a local file with the size and time of its backed-up copy, derives a status by comparing
 * the two, and turns that status into display text. A backedUpSize of -1 marks an entry with no
 * backup, which getStatus reports as new and the backed-up size and time strings treat as absent.
 * Entries compare and are equal by absolute path, so sorting orders them by path.
 */
package com.velronia.syncrify.api;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.Localizer;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Encapsulates the name and state of a file either backed up or being backed up
 * 
 *
 */

public class FileEntry implements Comparable<FileEntry> {
	
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_NEW = 1; // not backed up yet
	public static final int STATUS_MISSING = 2; // missing on the client
	public static final int STATUS_OLDER = 3; // modified but older than the backed up copy
	public static final int STATUS_NEWER = 4; // is newer than the backed up copy
	public static final int STATUS_MODIFIED = 5; // is of a different size
	public static final int STATUS_UNCHANGED = 6; // backed up copy is current
		
	/**
	 * Stays -1 until setBackedUpSize is called; getStatus and the backed-up strings read -1 as no
	 * backup copy.
	 */
	private long backedUpSize = -1;
	private long backedUpTime;
	private File file;
	
	/**
	 * Largest gap in milliseconds between local and backed-up times still treated as the same
	 * time; read once at class load from a system property, and a value that is not an integer
	 * makes Integer.parseInt throw during class initialisation.
	 */
	private static long timeTolerance = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	public void setFile(File file) {
		this.file = file;
	}
	
	public String getBackedUpSizeString() {
		if (this.backedUpSize == -1) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatSize(backedUpSize);
	}
	
	public String getBackedUpTimeString() {
		// Tests backedUpSize, not backedUpTime, so a time set without a size still shows as no
		// backup.
		if (this.backedUpSize == -1) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatDate(this.backedUpTime);
	}
	
	public void setBackedUpSize(long backedUpSize) {
		this.backedUpSize = backedUpSize;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getLastModifiedString() {
		if (!file.exists()) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatDate(file.lastModified());
	}
	
	public void setBackedUpTime(long backedUpTime) {
		this.backedUpTime = backedUpTime;
	}
	
	public long getBackedUpSize() {
		return backedUpSize;
	}
	
	public long getBackedUpTime() {
		return backedUpTime;
	}
	
	/**
	 * Two entries match when their files share an absolute path; backed-up size and time play no
	 * part.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FileEntry) {
			return this.file.getAbsolutePath().equals(((FileEntry)obj).file.getAbsolutePath());
		}
		return false;
	}
	
	public String getStatusDescription() {
		switch (getStatus()) {
		case STATUS_NEW:
			return StringDecoder.decode("");
		case STATUS_MISSING:
			return StringDecoder.decode("");
		case STATUS_NEWER:
			return StringDecoder.decode("");
		case STATUS_OLDER:
			return StringDecoder.decode("");
		case STATUS_UNCHANGED:
			return StringDecoder.decode("");
		case STATUS_MODIFIED:
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}
	
	public String getSizeString() {
		if (!file.exists()) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatSize(this.file.length());
	}
	
	public String toString() {
		return this.file.getAbsolutePath() + StringDecoder.decode("") + getStatusDescription();
	}
		
	@Override
	public int compareTo(FileEntry o) {
		return this.file.getAbsolutePath().compareTo(o.file.getAbsolutePath());
	}
	
	/**
	 * Checks run in order: no file, file gone, no backup size, then time, then size. With a
	 * tolerance of 2000, local time 10000 and backed-up time 11500 differ by 1500, so the times
	 * count as the same and size decides between modified and unchanged; a backed-up time of 13000
	 * differs by 3000 and, the local time being earlier, gives older.
	 */
	public int getStatus() {
		if (this.file == null) {
			return STATUS_UNKNOWN;
		} else if (!this.file.exists()) {
			return STATUS_MISSING;
		} else if (backedUpSize == -1){
			return STATUS_NEW;
		} else {
			boolean isTimeSame = Math.abs (this.file.lastModified() - backedUpTime) < timeTolerance;
			if (!isTimeSame) {
				if (this.file.lastModified() < backedUpTime) {
					return STATUS_OLDER;
				}
				return STATUS_NEWER;
			}
			
			// Reached only when the times agree within tolerance, so a size difference is reported
			// as modified rather than newer or older.
			if (file.length() != backedUpSize) {
				return STATUS_MODIFIED;
			}
			return STATUS_UNCHANGED;
		}
	}
	
	/**
	 * Each status maps to a localized message wrapped in decoded prefix and suffix text; any other
	 * status, such as unknown, falls through to the last line.
	 */
	public String getStatusMessage() {
		switch (getStatus()) {
		case FileEntry.STATUS_NEW:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		case FileEntry.STATUS_MISSING:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		case FileEntry.STATUS_OLDER:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		case FileEntry.STATUS_NEWER:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		case FileEntry.STATUS_MODIFIED:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		case FileEntry.STATUS_UNCHANGED:
			return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
		}
		return StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("");
	}
}
