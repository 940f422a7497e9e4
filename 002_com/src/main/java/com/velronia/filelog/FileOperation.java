package com.velronia.filelog;

/** The file operations an event can record (the constants this package's callers name). */
public enum FileOperation {
	INITIAL, LOGIN, READ, WRITE, COPY, PASTE, DELETE, RENAME, UPLOAD, KEY_STROKE, CUSTOM
}
