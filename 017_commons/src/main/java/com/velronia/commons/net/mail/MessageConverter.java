/*
 * Rewrites an email whose readable body is plain text so that the body becomes HTML, and returns
 * the re-serialized message bytes. convertPlainToHtml parses the raw bytes and checks the
 * top-level content type. For a multipart it also checks the direct parts in order, then hands the
 * first plain text part to modifyPlainToHtml, which escapes the text and wraps it in a pre block.
 * A null result means nothing was changed: HTML was already present, no plain text part was found,
 * or parsing failed.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Converts plain text body parts of an email to HTML.
 * Messages that already contain HTML are left unchanged.
 */
public class MessageConverter {
	
	private static final String LOG_STR = "MessageConverterPlainToHtml";

	public byte[] convertPlainToHtml(EmailBodyBytes aInput) {

		try {
			
			InputStream is = new ByteArrayInputStream(aInput.rawEmail);
			MimeMessage mm = JavaMailWrapper.createMimeMessageFromStream(is);
			
			String cType = mm.getContentType();
			ContentType ct = new ContentType(cType);
			LoggingFW.log(10000, LOG_STR, "Top content type: " + ct.getBaseType());
			// A text/html or multipart/alternative top level is left alone. A top-level text/plain
			// body is converted in place, and saveChanges runs so the new content and its headers
			// are written out.
			if (ct.getBaseType().equalsIgnoreCase("text/html") ||
				ct.getBaseType().equalsIgnoreCase("multipart/alternative")) {
				// Already HTML
				return null;				
			} else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
				// Simple text message
				modifyPlainToHtml(mm);

				// Save changes so the modified content is written out
				mm.saveChanges();
				return JavaMailWrapper.getRfc822Bytes(mm);
			}
				
			// Any other top-level type is handled only when its content is a Multipart; anything
			// else yields null.
			Object topContent = mm.getContent();			
			if (! (topContent instanceof Multipart)) {
				// Unknown structure
				return null;
			}
			
			// Convert only the first plain text part; give up if HTML is found first
			Multipart mp = (Multipart) topContent;
			int totalParts = mp.getCount();
			BodyPart innerPart;
			// Only direct children are examined. The first HTML or alternative part stops the loop
			// with null, and the first plain part is converted. Other types, such as attachments
			// or nested multiparts, are logged and skipped, and a multipart with no text part
			// falls through to null.
			for (int i=0; i<totalParts; i++) {
				innerPart = mp.getBodyPart(i);
				String innerCt = innerPart.getContentType();
				ct = new ContentType(innerCt);
				if (ct.getBaseType().equalsIgnoreCase("text/html") || 
					ct.getBaseType().equalsIgnoreCase("multipart/alternative")) {
					// Already HTML
					return null;
				} else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
					modifyPlainToHtml(innerPart);
					
					// Save changes so the modified content is written out
					mm.saveChanges();
					return JavaMailWrapper.getRfc822Bytes(mm);					
				} else {
					LoggingFW.log(10000, LOG_STR, "\t" + ct.getBaseType());
				}
			}

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to convert email in plain text to HTML due to MessagingException: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to convert email in plain text to HTML due to IOException: " + e.getMessage());
		} catch (Throwable t) {
			// Any other failure is also logged and turned into a null result, including a
			// ClassCastException from a non-String body in modifyPlainToHtml.
			LoggingFW.log(40000, this, "Unable to convert email in plain text to HTML due to " + t.getClass().getName() + ". Error: " + t.getMessage());
		}

		return null;
	}
	
	/**
	 * Escapes markup so the text displays literally, then sets it as the part's HTML content; "a <
	 * b" becomes "<html><body><pre>a &lt; b</pre></body></html>". Returns false after logging when
	 * the content cannot be read or replaced.
	 */
	boolean modifyPlainToHtml(Part aExisting) {
		try {
			String plainText = (String) aExisting.getContent();
			plainText = StringEscapeUtils.escapeHtml(plainText);
			String html = "<html><body><pre>" + plainText + "</pre></body></html>";
			aExisting.setContent(html, "text/html");
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to convert MimePart from plain text to html due to IOException: " + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to convert MimePart from plain text to html due to MessagingException: " + e.getMessage());
		}
		
		return false;
	}

}
