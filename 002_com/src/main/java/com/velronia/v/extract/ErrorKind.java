package com.velronia.v.extract;

/**
 * Why an extraction failed (NONE when it did not).
 */
public enum ErrorKind {
	NONE, FILE_NOT_FOUND, EXTRACTION_FAILED, IO_ERROR, UNEXPECTED
}
