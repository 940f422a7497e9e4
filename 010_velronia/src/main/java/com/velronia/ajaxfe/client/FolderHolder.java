/*
 * Describes one entry of a folder listing by name and path, with a directory flag and integer
 * flags, and defines how entries sort against each other.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FolderHolder implements Serializable, Comparable<FolderHolder> {

	protected String path;
	protected String name;
	protected boolean directory;
	protected int flags;

	public FolderHolder() {
		// Both constructors default to a directory, so file entries must call setDirectory(false).
		this.directory = true;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public int getFlags() {
		return flags;
	}

	@Override
	public int compareTo(FolderHolder another) {
		// Each side gets one of two decoded prefixes, chosen by isDirectory, and the prefixed
		// names are compared ignoring case, so the prefix decides the order before the name does.
		return ((this.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode("")) + this.name)
				.compareToIgnoreCase((another.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode("")) + another.name);
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FolderHolder(String name, String path) {
		this.name = name;
		this.path = path;
		this.directory = true;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public String getPath() {
		return this.path;
	}

	public boolean isDirectory() {
		return this.directory;
	}
	
	public String getName() {
		return this.name;
	}
}
