/*
 * Turns a plain-text mail into HTML by escaping its text and setting it as text/html content, then
 * returns the whole message serialized again. convert parses the raw bytes of a MailMessage2 and
 * looks at the top-level content type. It rewrites either the top-level body or the first
 * text/plain child of a multipart. It returns null when the message already holds HTML or an
 * alternative part, when no part qualifies, or after any logged error.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

public class PlainToHtmlConverter {

	private static final String LOG_TAG = "MessageConverterPlainToHtml";

	/**
	 * Casting the content to String throws ClassCastException for non-string content. That
	 * exception is not caught here and reaches the Throwable handler in convert. Returns false
	 * only after logging an I/O or messaging failure.
	 */
	boolean escapeBody(Part Ppart) {
		try {
			String strOriginal = (String) Ppart.getContent();
			StringBuilder sb = new StringBuilder();
			sb.append(StringEscapeUtils.escapeHtml(strOriginal));
			// Replaces both the content and the type of the part: the escaped text, wrapped
			// between two decoded fragments, becomes text/html.
			Ppart.setContent(StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""), "text/html");
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	public byte[] convert(MailMessage2 Pmessage) {
		try {
			MimeMessage mmOriginalMessage;

			ByteArrayInputStream bais = new ByteArrayInputStream(Pmessage.rawBytes);
			mmOriginalMessage = MailUtils.parseMessage(bais);

			String contentType = mmOriginalMessage.getContentType();
			ContentType ct = new ContentType(contentType); 

			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + ct.getBaseType());

			// Only the base type is compared, and case is ignored, so "text/plain; charset=UTF-8"
			// counts as "text/plain".
			if (ct.getBaseType().equalsIgnoreCase("text/html") || ct.getBaseType().equalsIgnoreCase("multipart/alternative")) {
				return null;
			}
			else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
				escapeBody(mmOriginalMessage);
				// saveChanges brings the headers in line with the new content before the message
				// is written out as bytes.
				mmOriginalMessage.saveChanges();

				return MailUtils.toBytes(mmOriginalMessage);
			}
			else {
				Object content = mmOriginalMessage.getContent();
				if (content instanceof Multipart) {
					Multipart mp = (Multipart) content;
					BodyPart bp;
					String contentType2;
					int ic2 = mp.getCount();
					// Only direct children are examined. The loop ends at the first text/html,
					// multipart/alternative or text/plain child. Other types, nested multiparts
					// included, are logged and skipped.
					for (int ix = 0; ix < ic2; ++ix) {
						bp = mp.getBodyPart(ix);
						contentType2 = bp.getContentType();
						ct = new ContentType(contentType2);
						if (ct.getBaseType().equalsIgnoreCase("text/html") || ct.getBaseType().equalsIgnoreCase("multipart/alternative")) {
							return null;
						}
						else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
							escapeBody(bp);
							
							mmOriginalMessage.saveChanges();

							return MailUtils.toBytes(mmOriginalMessage);
						}
						else {
							LoggingFW.log(10000, LOG_TAG, "\t" + ct.getBaseType());
						}
					}
				}
				else {
					return null;
				}
			}
		}
		catch (MessagingException e) { LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); }
		catch (IOException e) { LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); }
		catch (Throwable t) { LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage()); }

		// Reached after a caught exception, or when a multipart has no child that decides the
		// outcome.
		return null;
	}


}
