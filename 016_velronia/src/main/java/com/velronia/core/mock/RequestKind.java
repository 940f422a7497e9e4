package com.velronia.core.mock;

/** The request method a MockHttpServletRequest reports. */
public enum RequestKind {
	DEFAULT, POST
}
