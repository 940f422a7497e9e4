package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RulesDirectories;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** The record of the users' successful logins: one line each (time, user, client address, protocol, secure) in the log folder. */
public class LoginHistory {

	/** Where a login came from. */
	public enum LoginSource { IMAP, POP3 }

	private static final File FILE = new File(RulesDirectories.LOG_DIR, "LoginHistory.log");

	public void record(String clientIp, String email, LoginSource source, boolean secure) {
		synchronized (FILE) {
			FILE.getParentFile().mkdirs();
			try (Writer w = new FileWriter(FILE, true)) {
				w.write(TGlob.formatDate(System.currentTimeMillis()) + "\t" + email + "\t" + clientIp + "\t" + source
						+ "\t" + secure + TGlob.LINE_SEP);
			} catch (IOException e) {
				LoggingFW.log(30000, this, FILE + ": " + e.getMessage());
			}
		}
	}
}
