/*
 * Turns a plain-text mail message into HTML. The raw bytes of a MailMessage are parsed with
 * ContentTypeParser. A text/plain body, at the top level or as a multipart body part, is
 * HTML-escaped, wrapped and re-typed as text/html, and the whole message is serialised again.
 * convert returns null when nothing was converted; errors are logged, not thrown.
 */
package com.velronia.mail.convert;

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

import com.velronia.commons.util.logging.LoggingFW;
public class PlainToHtmlConverter {

	private static final String COMPONENT_NAME = "MessageConverterPlainToHtml";
	
	public byte[] convert(MailMessage p) {
		byte[] convertedBody = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(p.raw);
			
			MimeMessage msg = ContentTypeParser.parseMessage(in);
			String ct = msg.getContentType();
			ContentType type = new ContentType(ct);
			LoggingFW.log(10000, COMPONENT_NAME, StringDecoder.decode("") + type.getBaseType()); 
			
			if (type.getBaseType().equalsIgnoreCase("text/html") || type.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
				// No conversion needed
			} else if (type.getBaseType().equalsIgnoreCase("text/plain")) {						
				escapeHtmlBody(msg);
				// saveChanges rewrites Content-Type and related headers to match the new HTML
				// content before serialising; without it the old text/plain header would be
				// written out.
				msg.saveChanges(); // update headers
				convertedBody = ContentTypeParser.toByteArray(msg);
			} else {
				Object o = msg.getContent();
				if (o != null) {
					if (o instanceof Multipart) {
						Multipart multipart = (Multipart) o;
						int count = multipart.getCount();
						// Parts are scanned in order and the first text part decides: with parts
						// [text/plain, text/html], part 0 is converted; with [text/html,
						// text/plain], the loop stops at part 0 and returns null.
						for (int i = 0; i < count; i++) {
							BodyPart bp = multipart.getBodyPart(i);
							String ctStr = bp.getContentType();
							ContentType ctBp = new ContentType(ctStr);
							
							if (ctBp.getBaseType().equalsIgnoreCase("text/html") || ctBp.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
								// No conversion needed
								break;
							} else if (ctBp.getBaseType().equalsIgnoreCase("text/plain")) {
								escapeHtmlBody(bp);
								// Headers are updated on the enclosing message, not only on the
								// changed part.
								msg.saveChanges(); // update headers
								convertedBody = ContentTypeParser.toByteArray(msg);
								break;
							} 
							LoggingFW.log(10000, COMPONENT_NAME , StringDecoder.decode("") + ctBp.getBaseType());
						}
					}
				}
			}
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
		
		return convertedBody;
	}
	
	
	/**
	 * Escape HTML body and store back into the same Part.
	 * Assumes caller will update headers using msg.saveChanges().
	 * @param part	Message or BodyPart
	 * @return true if the body was escaped; false otherwise 
	 */
	boolean escapeHtmlBody(Part part) {
		try {
			// The cast expects text content; any other content type throws ClassCastException,
			// which is not caught here but reaches the Throwable handler in convert.
			String msgBody = (String) part.getContent();
			
			//Escape characters
			msgBody = StringEscapeUtils.escapeHtml(msgBody);
			
			// Wrap the escaped text
			StringBuffer buffy = new StringBuffer();

			buffy.append(StringDecoder.decode("")).append(msgBody).append(StringDecoder.decode(""));
			
			part.setContent(buffy.toString(), "text/html");

			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
		return false;
	}
}
