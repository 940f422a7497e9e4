package com.velronia.syncrify.client;

public class FileMetadata {

	public static final short TYPE_FILE=1;
	public static final short TYPE_FOLDER=2;

	/** The path of the entry */
	private String path;
	
	/** Whether the entry should be ignored */
	private boolean ignored;
	
	/** The size of the entry */
	private long size;
	
	/** The checksum of the entry */
	private String checksum;
	
	/** The type of this file entry */
	private short state = TYPE_FILE;

	/** Whether the entry has been modified */
	private boolean modified;
	
	/** Whether this object has been modified */
	private boolean dirty;
	
	/** Whether this object has been marked as deleted */
	private boolean deleted;

	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param ignored the ignored to set
	 */
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * @param deleted the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 *  @return type
	 */
	public short getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(short state) {
		this.state = state;
	}

	/**
	 * @param dirty the dirty to set
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return the modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @return the ignored
	 */
	public boolean isIgnored() {
		return ignored;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * @param checksum the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	

	/** Whether the restored entry is made read-only, and whether its older versions are restored too */
	private boolean readOnly;
	private boolean versioned;
	private long version;

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isVersioned() {
		return versioned;
	}

	public void setVersioned(boolean versioned) {
		this.versioned = versioned;
	}

	/** @param version the time of the version to restore */
	public void setVersion(long version) {
		this.version = version;
	}
}
