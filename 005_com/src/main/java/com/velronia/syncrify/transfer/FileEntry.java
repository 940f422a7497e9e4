/*
 * Holds one listing item (a name, a size and a modified value) and moves it to and from a stream
 * as two longs followed by a string, in the same order for reading and writing. A failed read is
 * logged and leaves size -1 and modified 0, which is the pair FileListing2 reads as the end of a
 * listing.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileEntry {
	private static final long ALT_MARKER = -3000;
	public static final long SPECIAL_MARKER = -3001;

	private String name;
	private long size;
	private long modified;

	/**
	 * Creates an entry from just a name. The size is set to 0 and the modified value to SPECIAL_MARKER.
	 * 
	 * @param name
	 */
	public static FileEntry fromName(String name) {
		FileEntry entry = new FileEntry();
		entry.name = name;
		entry.size = 0;
		// Entries built from a name alone carry SPECIAL_MARKER as their modified value, which no
		// file timestamp written by FileListing2 can equal, since negative timestamps are replaced
		// there.
		entry.modified = SPECIAL_MARKER;
		return entry;
	}

	public String getName() {
		return name;
	}

	public void readFrom(InputStream in, boolean replaceFolderSeparator) {
		try {
			size = SyncResponse.readLong(in);
			modified = SyncResponse.readLong(in);

			name = SyncResponse.readString(in, 1048576);
			// When replaceFolderSeparator is false the name is kept exactly as read; only
			// otherwise does it pass through SyncResponse.normalizePath.
			if (!replaceFolderSeparator) {
				return;
			}
			name = SyncResponse.normalizePath(name, 1);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// Failure leaves size -1 and modified 0, the same pair the listing terminator carries,
			// so a reading loop stops on a broken entry.
			size = -1;
			modified = 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			size = -1;
			modified = 0;
		}
	}

	/**
	 * I/O errors are logged and not rethrown, so the caller cannot tell that the write failed;
	 * index only appears in the log text.
	 */
	public void writeTo(OutputStream out, int index) {
		try {
			SyncResponse.writeLong(out, size);
			SyncResponse.writeLong(out, modified);
			SyncResponse.writeString(out, name);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + index + unnamed.F.c("") + e.getMessage());
		}
	}

	public void setModified(long l) {
		modified = l;
	}

	public long getSize() {
		return size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void logDetails() {
		LoggingFW.log(20000, this, unnamed.F.c("") + name + unnamed.F.c("") + size + unnamed.F.c("") + modified);
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getModified() {
		return modified;
	}
}
