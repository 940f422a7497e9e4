package com.velronia.wefmanager.session;

/** Where the files kept for a session (each named with the session id first) are stored: the server's temporary folder. */
public class SessionPaths {
	public static final String PERSISTED_FILES_DIR = System.getProperty("java.io.tmpdir");
}
