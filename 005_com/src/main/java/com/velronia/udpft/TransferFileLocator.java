/*
 * Maps path, host and name to temp, output or block files, and takes a callback with length and
 * size for each transferred block.
 */
package com.velronia.udpft;

import java.io.File;

public interface TransferFileLocator {
	File getTempFile(String rootPath, String host, String shortName);
	File getOutputFile(String rootPath, String host, String fileName);
	File getBlockFile(int bid, long crc, String fileStore);
	void onBlockTransferred (int length, int size);
}
