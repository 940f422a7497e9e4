/*
 * Holds one file version as display strings for a table: the version, the formatted size and the
 * formatted date.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.VersionDialog;

import javafx.beans.property.SimpleStringProperty;

public class FileVersionInfo {
	private SimpleStringProperty version, size, date;
	
	public String getDate() {
		return date.get();
	}
	
	public String getSize() {
		return size.get();
	}
	
	public String getVersion() {
		return version.get();
	}
	
	public FileVersionInfo(int version, long size, long date) {
		// A negative version marks the current file. For example, -1 shows
		// CURRENT_FILE_VERSION_TEXT and 3 shows "3".
		this.version = new SimpleStringProperty((version<0)?VersionDialog.CURRENT_FILE_VERSION_TEXT:version + "");
		this.size 	 = new SimpleStringProperty(CommonUtil.formatSize(size));
		this.date 	 = new SimpleStringProperty(CommonUtil.formatDate(date));
	}
}
