package com.velronia.archive;

import java.util.Date;

/** Name, size and modification date of one entry of an archive. */
public class ArchiveEntryInfo {
	public final String name;
	public final long size;
	public final Date modified;

	public ArchiveEntryInfo(String name, long size, Date modified) {
		this.name = name;
		this.size = size;
		this.modified = modified;
	}

}
