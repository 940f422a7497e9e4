/*
 * Describes one file or folder entry in a mobile listing, with its name, path and an image source
 * chosen by entry type.
 */
package com.velronia.syncrify.bean;

import com.velronia.syncrify.audit.SyncrifyFileManagerServer;

import java.io.File;

import unnamed.StringDecoder;

public class FileFolderHolder4MobileDevices {
	private boolean file;
	private String name;
	private String path;
	
	public void setName (final String s) {
		this.name = s;
	}
	
	public void setFile(boolean file) {
		this.file = file;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getName () {
		return this.name;
	}
	
	public boolean isFile() {
		return file;
	}
	public String getPath() {
		return path;
	}
	
	public String getImageSrc () {
		// Files get an icon path looked up from their name, while folders all get the same fixed
		// string.
		if (this.file) {
			return new SyncrifyFileManagerServer().getImagePath (new File (this.name),  1);
		} else {
			return StringDecoder.decode("");
		}
		
	}

}
