package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Convert text/plain email to text/html
 */

public class MessageConverter {

	private static final String LOG_NAME = "MessageConverterPlainToHtml";

	boolean convertPlainToHtml(Part p) {
		try {
			String content = (String) p.getContent();
			String content2 = StringEscapeUtils.escapeHtml(content);
			p.setContent(StringDecoder.xorDecode("") + content2
					+ StringDecoder.xorDecode(""), "text/html");
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
		return false;
	}

	/**
	 * @return message in byte[] after conversion
	 */
	public byte[] convertMessage(RawMail rawMail) {
		try {

			ByteArrayInputStream input = new ByteArrayInputStream(rawMail.data);
			MimeMessage message = EmailValidator.parseMessage(input);
			String ct = message.getContentType();
			ContentType type = new ContentType(ct);
			LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + type.getBaseType());

			/*
			 * Since the message is text/html (or another excluded type), lets
			 * do nothing and return null.
			 */
			if (type.getBaseType().equalsIgnoreCase("text/html")
					|| type.getBaseType().equalsIgnoreCase(
							StringDecoder.xorDecode(""))) {
				return null;
			}

			/*
			 * If it is text/plain, lets convert it.
			 */
			else if (type.getBaseType().equalsIgnoreCase("text/plain")) {
				convertPlainToHtml(message);
				message.saveChanges();
				return EmailValidator.toByteArray(message);
			}

			/*
			 * This must be multi-part stuff. Lets walk through each part and
			 * convert text/plain part to text/html
			 */
			else {
				Object content = message.getContent();

				if (content instanceof Multipart) {
					Multipart multi = (Multipart) content;
					int count = multi.getCount();
					for (int i = 0; i < count; i++) {
						BodyPart part = multi.getBodyPart(i);
						String contentType = part.getContentType();
						ContentType type2 = new ContentType(contentType);

						/*
						 * Since text/html has been found as part of one more
						 * parts of the email. Do not modify the email.
						 */
						if (type2.getBaseType().equalsIgnoreCase("text/html")
								|| type2.getBaseType().equalsIgnoreCase(
										StringDecoder.xorDecode(""))) {
							return null;
						}
						
						else if (type2.getBaseType().equalsIgnoreCase(
								"text/plain")) {
							convertPlainToHtml(part);
							message.saveChanges();
							return EmailValidator.toByteArray(message);
						} else {
							LoggingFW.log(10000, LOG_NAME,
									StringDecoder.xorDecode("")
											+ type2.getBaseType());
						}

					}
					return null;
					
				} else {
					return null;
				}
			}

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")
					+ e.getClass().getName() + StringDecoder.xorDecode("")
					+ e.getMessage());
		}
		return null;
	}

}
