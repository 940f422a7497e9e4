/*
 * Holds one recently used entry with its descriptive strings and a timestamp, and reports how old
 * it is. Its natural order is newest first.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

public class RecentItem implements Comparable<RecentItem> {

	private String title;
	private String label;
	private String owner;
	private String kind;
	private String location;
	private long timestamp;

	public RecentItem() {
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The larger timestamp sorts first, so 2000 comes before 1000, and equal timestamps compare as
	 * 0. Comparing instead of subtracting keeps large long differences from overflowing the int
	 * result.
	 */
	@Override
	public int compareTo(RecentItem o) {
		if( this.timestamp > o.timestamp) {
			return -1;
		}
		if( this.timestamp < o.timestamp) {
			return 1;
		}
		return 0;
	}

	public void setLabel(String t) {
		this.label = t;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setLocation(String token) {
		this.location = token;
	}

	public void setKind(String mime) {
		this.kind = mime;
	}

	public String getLabel() {
		return this.label;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return this.owner;
	}

	/**
	 * Age is the current time minus the timestamp in milliseconds, formatted and followed by a
	 * fixed suffix. A timestamp in the future gives a negative age.
	 */
	public String getAge() {

		long age = System.currentTimeMillis() - this.timestamp;
		return FileUtils.formatDuration(age) + unnamed.b.g("");
	}

	public String getLocation() {
		return this.location;
	}

	public String getKind() {
		return this.kind;
	}
	
	public void setTimestamp(long stamp) {
		this.timestamp = stamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
