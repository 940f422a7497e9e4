package com.velronia.xeams.transformers;

import com.velronia.xeams.users.User;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Whose message a transformer works on: the local user it was matched to and how (signed in, by sender,
 * by recipient, or none), with the SMTP client's address and HELO name, the address it goes to and its
 * transform id.
 */
public class MessageSource {

	public enum TransUserType { TU_AUTHENTICATED, TU_BASED_ON_SENDER, TU_BASED_ON_RECIPIENT, TU_NOT_FOUND }

	public final User user;
	public final TransUserType userType;
	public String clientIp = "";
	public String helo = "";
	public String toAddress;
	public String transformId;

	public MessageSource(User user, TransUserType userType) {
		this.user = user;
		this.userType = userType;
	}

	/** The message's decoded Subject, or "" if it has none. */
	public String extractSubject(byte[] content) {
		try {
			String subject = new InternetHeaders(new ByteArrayInputStream(content)).getHeader("Subject", " ");
			return subject == null ? "" : MimeUtility.decodeText(subject);
		} catch (MessagingException | UnsupportedEncodingException e) {
			return "";
		}
	}
}
