/*
 * Describes one file or folder entry for a mobile device listing by its name, path and a flag
 * telling whether it is a file.
 */
package com.velronia.syncrify.bean;

import com.velronia.syncrify.fileserver.SyncrifyFileServer;

import java.io.File;

import unnamed.StringDecoder;

public class FileFolderHolder4MobileDevices {

	private String name;
	private String path;
	private boolean file;

	public void setFile(boolean file) {
		this.file = file;
	}

	public boolean isFile() {
		return this.file;
	}

	public String getPath() {
		return this.path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageSrc() {
		if (file) {
			// The image is looked up from a File built on the name, not the path, with the
			// argument 1; folders get a fixed decoded string instead.
			return (new SyncrifyFileServer()).getImagePath(new File(name), 1);
		} else {
			return StringDecoder.decode("");
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}
}
