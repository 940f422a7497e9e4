package com.velronia.v.extract;

/**
 * The stage an extraction is at.
 */
public enum ExtractStatus {
	NOT_STARTED
}
