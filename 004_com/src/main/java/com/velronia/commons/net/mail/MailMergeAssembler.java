package com.velronia.commons.net.mail;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Builds one message of a mail merge from the campaign's message: the tokens of its subject and of its text parts
 * (plain and HTML) are replaced by the recipient's values through the codec, and the given headers are set.
 * The outbound queue makes one for each recipient of a merge list.
 */
public class MailMergeAssembler {

	/**
	 * @param raw     the campaign's message in its RFC 822 form
	 * @param codec   decodes a text into the text with the recipient's values in place of the tokens
	 * @param headers the headers to set (name and value), in their order
	 * @return the recipient's message in its RFC 822 form, null when the message cannot be read or written
	 */
	public byte[] transform(byte[] raw, StringCodec codec, List<NameValuePair> headers) {
		try {
			MimeMessage msg = EmailAddressUtil.toMimeMessage(raw);
			String subject = msg.getSubject();
			if (subject != null) {
				msg.setSubject(codec.decode(subject), "UTF-8");
			}
			replaceText(msg, codec);
			if (headers != null) {
				for (NameValuePair pair : headers) {
					msg.setHeader(pair.getName(), pair.getValue());
				}
			}
			msg.saveChanges();
			return EmailAddressUtil.messageToBytes(msg);
		} catch (MessagingException | IOException e) {
			return null;
		}
	}

	private void replaceText(Part part, StringCodec codec) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				replaceText(mp.getBodyPart(i), codec);
			}
		} else if ((part.isMimeType("text/plain") || part.isMimeType("text/html")) && part.getFileName() == null) {
			String type = part.getContentType();
			String charset = new javax.mail.internet.ContentType(type).getParameter("charset");
			String text = codec.decode(String.valueOf(part.getContent()));
			part.setContent(text, part.isMimeType("text/html") ? "text/html; charset=" + (charset == null ? "UTF-8" : charset)
					: "text/plain; charset=" + (charset == null ? "UTF-8" : charset));
		}
	}
}
