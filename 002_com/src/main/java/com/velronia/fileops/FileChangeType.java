package com.velronia.fileops;

/** What happened to a watched file (the constants DirectoryWatcher and PathHandler name). */
public enum FileChangeType {
	CREATED, MODIFIED, DELETED, OTHER
}
