/*
 * Key strings for stored quick-share values: the public link holder, the news-shown marker, the
 * uploading file and the upload folder name.
 */
package com.velronia.wefmanager.settings;

public interface QuickShareKeys {
	public static final String pubLinkHolderKey = "QSPubLinkHolder";
	public static final String newsDisplayedKey = "NewsHassBeenDisplayed";
	public static final String uploadingFileKey = "InhouseUserUploadingFileForQS";
	public static final String uploadFolderNameKey = "QSFolderName4Upload";
}
