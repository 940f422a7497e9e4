package com.velronia.xeams.cluster;

import java.io.File;

/**
 * A bean to hold the information about the file to be synced.
 *
 */
public class ClusterFile {

	public File getFile() {
		return file;
	}

	File file;
	int sequence;
	String fileName;
	int size;

	public int getSequence() {
		return sequence;
	}
}
