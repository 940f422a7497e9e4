/*
 * Plain mutable holder that pairs a temporary File with the original file name it was created for;
 * both start null and neither is validated.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class TempFileHolderForUUCP {

	private File tempFile;

	private String originalFileName;

	public String getOriginalFileName() {
		return originalFileName;
	}

	public File getTempFile() {
		return tempFile;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

}
