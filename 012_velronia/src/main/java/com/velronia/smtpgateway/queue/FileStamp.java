package com.velronia.smtpgateway.queue;

/**
 * Holds a file's modified time, a count and the file name.
 */
final class FileStamp {
	long modifiedTime = 0L;
	int count = 0;
	String name = null;
}
