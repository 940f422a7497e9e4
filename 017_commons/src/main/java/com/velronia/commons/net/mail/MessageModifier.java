/*
 * Lets a MessageModifierWorker rewrite the text bodies of a MIME message, optionally after setting
 * headers. The byte-array modify parses the raw bytes, applies the header list, then calls the
 * MimeMessage modify. That method sends a single-part text body straight to the worker, or walks a
 * multipart through parseMultipart. A worker returning null leaves that body as it is; saveChanges
 * and re-serialization happen only when something changed.
 */
package com.velronia.commons.net.mail;

import org.apache.commons.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class MessageModifier {
	

	/**
	 * @param rawMessage
	 * @param worker
	 * @param modifiedHeaders
	 * @return a byte array representing the message with modified headers and/or body after calling methods
	 * 		from MessageModifierWorker interface, or null if the body was not modified.
	 */
	public byte[] modify(byte[] rawMessage, MessageModifierWorker worker, List<NameValuePair> modifiedHeaders) {
		
		InputStream is = new ByteArrayInputStream(rawMessage);
		MimeMessage mm;
		try {
			mm = JavaMailWrapper.createMimeMessageFromStream(is);
			
			// Each listed header is added when absent and otherwise set, which replaces all of its
			// existing values. Values pass through EmailBodyBytes.getEncodedHeader first.
			if (modifiedHeaders != null && modifiedHeaders.size() >0) {
				for (NameValuePair oneHeader : modifiedHeaders) {
					// Add missing headers, replace existing ones
					if (mm.getHeader(oneHeader.getName(),",") == null) {
						mm.addHeader(oneHeader.getName(), EmailBodyBytes.getEncodedHeader(oneHeader.getValue()));
					} else {
						mm.setHeader(oneHeader.getName(), EmailBodyBytes.getEncodedHeader(oneHeader.getValue()));
					}
				}
			}
			
			// Header changes alone produce no output. When the body is unchanged, this returns
			// null and the edited headers are dropped together with the parsed message.
			if (! modify(mm, worker)) {				
				return null;
			} else {
				return JavaMailWrapper.getRfc822Bytes(mm);
			}
						
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to create mimeMessage from raw bytes. " + e.getMessage());
		}  
		
		return null;
	}
	
	/**
	 * Returns whether the body changed. Parsing or I/O failures are logged and give false, unless
	 * they occur after a change was already recorded.
	 */
	public boolean modify(MimeMessage aMimeMessage, MessageModifierWorker aWorker) {
		
		boolean modified = false;
		
		try {
			
			Object content = aMimeMessage.getContent();
			if (content instanceof String) {
				
				String modifiedContent = null;				
				
				String contentType = aMimeMessage.getContentType();
				// A missing Content-Type is treated as plain text.
				if (contentType == null) {
					contentType = "text/plain";
				}
				
				// The match is a substring test on the lowercased header, so "text/plain;
				// charset=UTF-8" selects the plain text worker method.
				if (contentType.toLowerCase().indexOf("text/plain") >= 0) {
					modifiedContent = aWorker.modifyPlainTextBody((String) content);	
				} else if (contentType.toLowerCase().indexOf("text/html") >= 0) {
					modifiedContent = aWorker.modifyHtmlBody((String) content);
				} else {
					// A string body of any other type is passed back unchanged. Because it is
					// non-null, it is still re-set and counted as modified, which triggers
					// saveChanges.
					modifiedContent = (String) content;
				}
				
				if (modifiedContent != null) {
					aMimeMessage.setContent(modifiedContent, contentType);
					modified = true;
				}
				
			} else if (content instanceof Multipart) {
				
				modified = parseMultipart((Multipart) content, aWorker);
				
			} 

			if (modified) {
				aMimeMessage.saveChanges();
			}
						
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to modify a mimeMessage. " + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to handle a mimeMessage. " + e.getMessage());
		} 
		
		return modified;
	}
	
	/**
	 * Walks the parts recursively and returns true if any text part anywhere beneath was replaced.
	 * It does not save the message; saveChanges is left to the caller.
	 */
	public boolean parseMultipart(Multipart aPart, MessageModifierWorker aWorker) throws MessagingException, IOException {
        
		boolean modified = false;
		
		BodyPart bp;
		MimeBodyPart mbp;

		// handle the nested multipart
        //
		for (int i = 0; i < aPart.getCount(); i++) {
            bp = aPart.getBodyPart(i);
            String disposition = bp.getDisposition();
            // Parts with any disposition, such as attachments and inline parts, are skipped, so
            // only MimeBodyParts without a disposition reach the worker.
            if (disposition==null && bp instanceof MimeBodyPart) { // handle text
            	mbp = (MimeBodyPart)bp;
            	if (mbp.getContent() instanceof Multipart) {
        			if (parseMultipart((Multipart)mbp.getContent(), aWorker)) {
        				modified = true;
        			}
            	} else if (mbp.isMimeType("text/plain")) {
            		String body = (String) mbp.getContent();
            		String modifiedBody = aWorker.modifyPlainTextBody(body);
            		if (modifiedBody != null) {
                		mbp.setContent(modifiedBody, "text/plain");
                		modified = true;            			
            		}
            	} else if (mbp.isMimeType("text/html")) {
            		String body = (String) mbp.getContent();
            		String modifiedBody = aWorker.modifyHtmlBody(body);
            		if (modifiedBody != null) {
                		mbp.setContent(modifiedBody, "text/html");
                		modified = true;
            		}
            	} 
            } // EOF handle text
        } // EOF handle multipart
		
		return modified;
	}

	
}
