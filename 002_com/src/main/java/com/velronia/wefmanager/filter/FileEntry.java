package com.velronia.wefmanager.filter;

/**
 * A message file of the retry queue: how often it was tried, its file name and when it was last tried.
 * Written from its caller (RetryQueue).
 */
class FileEntry {
	int count;
	String path;
	long lastModified;
}
