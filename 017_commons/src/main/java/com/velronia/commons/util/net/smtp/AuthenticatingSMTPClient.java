package com.velronia.commons.util.net.smtp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An SMTPClient that logs in (AUTH PLAIN, else AUTH LOGIN, as the server's EHLO offers them)
 * before MAIL FROM.
 */
public class AuthenticatingSMTPClient extends SMTPClient {
	private String userId;
	private String password;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected boolean handleVerbsBeforeMailFrom(StringBuffer failureReason) {
		if (userId == null || userId.isEmpty()) return true;
		try {
			if ((capabilities & 0x10) == 0x10) {
				String token = "\0" + userId + "\0" + (password == null ? "" : password);
				if (sendCommand("AUTH PLAIN", b64(token)) == 235) return true;
			} else if ((capabilities & 8) == 8) {
				if (sendCommand("AUTH LOGIN") == 334 && sendCommand(b64(userId)) == 334
						&& sendCommand(b64(password == null ? "" : password)) == 235) return true;
			} else {
				failureReason.append("The server offers no AUTH PLAIN or AUTH LOGIN.");
				return false;
			}
			failureReason.append(getReplyString().trim());
			return false;
		} catch (IOException e) {
			failureReason.append(e.getMessage());
			return false;
		}
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
