/*
 * Carries display data for one listed item. It is filled through setters and read back as text for
 * a page: host, path and alias are wrapped in fixed strings, and size and expiry are formatted
 * through FileUtils.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

public class ItemDetails {

	
	private String name;
	private String label;
	private String folder;
	private String path;
	private boolean selected;
	private long size;
	private long expiry;
	private boolean readOnly;
	private boolean hidden;
	private String alias;
	
	private String host;
	
	public void setHidden(boolean hidden) {
		this.hidden= hidden;
	}
	
	public String getHiddenText() {
		if( hidden) {
			return "";
		}
		return "";
	}
	
	public void setReadOnly(boolean readOnly) {	
		this.readOnly = readOnly;
	}

	public void setFolder(String path) {
		this.folder= path;
	}
	
	public void setPath(String path) {
		this.path= path;
	}
	
	public void setAlias(String alias) {
		this.alias= alias;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setLabel(String label) {
		this.label= label;
	}
	/**
	 * The byte count is turned into readable text by FileUtils.formatSize.
	 */
	public String getSizeText() {
		return FileUtils.formatSize(this.size);
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}
	
	/**
	 * The host is placed between fixed strings; a null host is written as the text null.
	 */
	public String getHostUrl() {
		return (unnamed.b.g("")+host+unnamed.b.g("")+unnamed.b.g(""));
	}

	public String getLabel() {
		return this.label;
	}

	/**
	 * Returns one of two fixed strings, chosen by the read-only flag.
	 */
	public String getReadOnlyText() {
		if( readOnly) {
			return unnamed.b.g("");
		}
		return unnamed.b.g("");
	}

	public String getName() {
		return this.name;
	}


	/**
	 * The path is followed by three fixed strings; a null path is written as the text null.
	 */
	public String getPathDisplay() {
		return unnamed.b.g("")+path+unnamed.b.g("")+unnamed.b.g("")+unnamed.b.g("");
	}


	public boolean isHidden() {
		return this.hidden;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * The value 9999999999999L is a special case and gets fixed text; any other value is passed to
	 * FileUtils.formatDate.
	 */
	public String getExpiryText() {
		if( this.expiry == 9999999999999L) {
			return unnamed.b.g("");
		}
		return FileUtils.formatDate(this.expiry);
	}

	public String getFolder() {
		return this.folder;
	}
	
	/**
	 * Same pattern as getPathDisplay but with the alias; a null alias shows as null.
	 */
	public String getAliasText() {
		return unnamed.b.g("")+alias+unnamed.b.g("")+unnamed.b.g("")+unnamed.b.g(""); 
	}


	public String getSizeLabel() {
		return FileUtils.formatDate(this.size);
	}


	public void setHost(String host) {
		this.host = host;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Checks the same special value as getExpiryText, but other values go to formatTimestamp
	 * rather than formatDate.
	 */
	public String getExpiryLabel() {
		if( this.expiry == 9999999999999L) {
			return unnamed.b.g("");
		}
		return FileUtils.formatTimestamp(this.expiry);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
