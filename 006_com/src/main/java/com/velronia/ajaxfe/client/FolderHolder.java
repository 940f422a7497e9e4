/*
 * Describes a named entry at a path, with a directory flag and an int of further flags, and orders
 * entries by name. Both constructors mark the entry as a directory until setDirectory says
 * otherwise.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FolderHolder implements Serializable, Comparable<FolderHolder> {

	protected String name;
	protected String path;
	protected boolean directory;
	protected int flags;
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public String getPath () {
		return path;
	}
	
	public int getFlags() {
		return flags;
	}
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The directory flag picks a prefix for each side, and the prefixed names are compared
	 * ignoring case; a null name takes part as the text "null" through string concatenation.
	 */
	@Override
	public int compareTo(FolderHolder o) {
		String v1 = (this.isDirectory() ?  StringDecoder.decode("") : StringDecoder.decode("")) + name;
		String v2 = (o.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode("")) + o.name;
		return v1.compareToIgnoreCase(v2);
	}

	public FolderHolder() {
		directory = true;
	}

	public FolderHolder(String name, String path) {
		this.name = name;
		this.path = path;
		this.directory = true;
	}

	public String getName() {
		return name;
	}
	
}
