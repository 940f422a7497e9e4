package com.velronia.xeams.transform;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.PlainToHtmlConverter;

/**
 * Transforms a message before the rules engine files it in a folder: when asked, a plain-text message (or the
 * plain-text part of a mixed one) is turned into HTML through {@link PlainToHtmlConverter}.
 */
public class MessageTransformer {

	/**
	 * @param data the message
	 * @param toHtml whether plain text is turned into HTML
	 * @param profileId the profile of the engine that files the message
	 * @return the transformed message, or null when nothing was changed
	 */
	public byte[] transform(byte[] data, boolean toHtml, int profileId) {
		if (!toHtml) {
			return null;
		}
		return new PlainToHtmlConverter().convert(new MailMessage2(data));
	}
}
