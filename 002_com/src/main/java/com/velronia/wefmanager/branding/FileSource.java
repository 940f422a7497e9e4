/*
 * Pairs a file path with a label and an on/off flag. readContent loads the file through
 * ContentLoader only while the source is enabled; otherwise it returns fixed text and does not
 * touch the file.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.io.ContentLoader;

import java.io.File;

public class FileSource {
	
	private String path;
	private String label;
	private boolean enabled;
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String readContent() {
		if( enabled) {
			// The path must be set before this runs on an enabled source, because a null path
			// makes the File constructor throw a NullPointerException.
			return new ContentLoader().readFile(new File(this.path), 1);
		}
		else {
			return unnamed.b.g("");
		}
	}
	
	public String getPath() {
		return this.path;
	}

}
