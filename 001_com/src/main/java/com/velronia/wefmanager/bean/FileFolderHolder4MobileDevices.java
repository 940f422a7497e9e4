/*
 * Describes one file or folder entry in a mobile listing: a display name, a path, and a flag
 * telling whether the entry is a file.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.files.WefFileManagerServer;

import unnamed.StringDecoder;

import java.io.File;

public class FileFolderHolder4MobileDevices {

	private String name, file;
	private boolean fileFlag;

	public void setFile(boolean isFile) {
		this.fileFlag = isFile;
	}

	/**
	 * A file gets its icon path from a new WefFileManagerServer, looked up from the name rather
	 * than the path and with the argument 1; a folder gets one fixed decoded value.
	 */
	public String getImageSrc() {
		if (fileFlag) {
			return new WefFileManagerServer().getImagePath(new File(name),
					1);
		} else {
			return StringDecoder.decode("");
		}
	}

	public boolean isFile() {
		return fileFlag;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return file;
	}

	public void setPath(String file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}
}
