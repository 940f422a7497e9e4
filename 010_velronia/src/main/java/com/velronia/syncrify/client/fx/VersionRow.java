package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.VersionDialog;

import javafx.beans.property.SimpleStringProperty;

public class VersionRow
{
	private SimpleStringProperty lastModifiedDate;
	private SimpleStringProperty version;
	private SimpleStringProperty fileSize;

	/**
	 * Returns the file version (the current file version text for a negative version).
	 *
	 * @return The file version
	 */
	public String getVersion()
	{
		return version.get();
	}

	/**
	 * Returns the file size
	 *
	 * @return the file size
	 */
	public String getFileSize()
	{
		return fileSize.get();
	}

	/**
	 * Constructor
	 *
	 * @param version The version number to track
	 * @param lastModifiedDate The last modified date
	 * @param fileSize The file size
	 */
	public VersionRow(int version, long lastModifiedDate, long fileSize)
	{
		this.version = new SimpleStringProperty((version < 0 ? VersionDialog.CURRENT_FILE_VERSION_TEXT : String.valueOf(version)));

		// convert date to prettified string
		this.lastModifiedDate = new SimpleStringProperty(FileUtil.formatDate(lastModifiedDate));

		// convert file size to prettified string
		this.fileSize = new SimpleStringProperty(FileUtil.formatSize(fileSize));
	}

	/**
	 * Returns the last modified date
	 *
	 * @return The file last modified date
	 */
	public String getLastModifiedDate()
	{
		return lastModifiedDate.get();
	}
}
