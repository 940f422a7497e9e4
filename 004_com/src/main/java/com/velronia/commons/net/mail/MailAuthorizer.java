package com.velronia.commons.net.mail;

/**
 * Implemented by classes that decide whether a mail request is authorized.
 */
public interface MailAuthorizer {
	boolean authorize(String clientHost, String user, String password, String recipient, String log);
}
