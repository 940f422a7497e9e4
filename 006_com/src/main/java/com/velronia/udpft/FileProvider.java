package com.velronia.udpft;

import java.io.File;

/**
 * Resolves the files of the transfer cache: the program hands one to
 * {@link FileCache#setResolver(FileProvider)} (the file server's <code>UftFileProvider</code>).
 */
public interface FileProvider {

	File getFileForDownload(String userId, String pwd, String rootMappedFolderPK);

	File getFileForUpload(String userId, String pwd, String rootMappedFolderPK);

	File getFileBySize(int units, long size, String rootMappedFolderPK);
}
