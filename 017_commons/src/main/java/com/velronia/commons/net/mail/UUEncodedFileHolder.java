/*
 * Mutable holder for a uuencoded temporary File and its attached file name; PartHolder carries one
 * of these in its uuencodedFileHolder field, which is null by default.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class UUEncodedFileHolder {

	private File uuencodedTempFile;
	private String attachedFileName;

	public File getUuencodedTempFile() {
		return uuencodedTempFile;
	}

	public void setUuencodedTempFile(File uuencodedTempFile) {
		this.uuencodedTempFile = uuencodedTempFile;
	}

	public String getAttachedFileName() {
		return attachedFileName;
	}

	public void setAttachedFileName(String attachedFileName) {
		this.attachedFileName = attachedFileName;
	}

}
