package com.velronia.app.util.net.smtp;

import com.velronia.http.util.SmtpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The SMTP client that logs in (AUTH LOGIN) after EHLO, before the envelope, with a user and key.
 */
public class SmtpClientWithAuth extends SmtpClient {

	private String authUser;
	private String authKey;

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	/** Logs in; on a refusal the transcript gets the server's reply and the message is not sent. */
	@Override
	protected boolean acceptsContent(StringBuffer transcript) {
		try {
			if (sendRawCommand("AUTH LOGIN") != 334 || sendRawCommand(encode(authUser)) != 334
					|| sendRawCommand(encode(authKey)) != 235) {
				transcript.append(getLastResponse());
				return false;
			}
			return true;
		} catch (IOException e) {
			transcript.append(e.getMessage());
			return false;
		}
	}

	private static String encode(String s) {
		return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
	}
}
