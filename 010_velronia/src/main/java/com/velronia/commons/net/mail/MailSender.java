package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface MailSender {
	public boolean send(String smtpHost, String smtpPort, String authUser, String authPasswd, String recipient, boolean disableTls) throws VelroniaException;
}
