/*
 * Rewrites the text bodies of a raw MIME message with a TextCodec2, sending plain text through
 * encodeText and HTML through decodeText. filterMessage parses the bytes and applies custom
 * headers. filterContent then handles a single body, or hands multipart content to
 * filterMultipart, which recurses into nested parts. A null result from the codec leaves that body
 * unchanged.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class MailTextFilter {

	public byte[] filterMessage(byte[] message, TextCodec2 codec, List<NameValuePair> customHeaders) {
		ByteArrayInputStream bais = new ByteArrayInputStream(message);
		try {
			MimeMessage msg = MimeWriter.readMessage(bais);
			if(customHeaders != null && customHeaders.size() > 0) {
				Iterator<NameValuePair> iter = customHeaders.iterator();
				while(iter.hasNext()) {
					NameValuePair v = iter.next();
					// An absent header is added, while a present one is replaced, which drops all
					// of its earlier values.
					if(msg.getHeader(v.getName(), StringDecoder.decode("")) == null) {
						msg.addHeader(v.getName(), MailMessage.encodeHeaderText(v.getValue()));
					} else {
						msg.setHeader(v.getName(), MailMessage.encodeHeaderText(v.getValue()));
					}
				}
			}
			// Null is returned both when parsing fails and when no body changed, so header edits
			// on their own produce no output.
			if(filterContent(msg, codec)){
				return MimeWriter.toByteArray(msg);
			}
			return null;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}
	
	
	public boolean filterContent(MimeMessage msg, TextCodec2 codec) {
		
		boolean changesMade = false;
		try {
			String text = null;
			Object content = msg.getContent();
			if(content instanceof String) {
				String contentType = msg.getContentType();
				if(contentType == null) {
					contentType = "text/plain";
				}
				// The match ignores case and works on substrings, so a type that carries
				// parameters such as charset still matches.
				if(contentType.toLowerCase().indexOf("text/plain")>=0) {
					text = codec.encodeText((String) content);
				} else if(contentType.toLowerCase().indexOf("text/html")>=0) {
					text = codec.decodeText((String) content);
				} else {
					// Other string types are kept as they are but still count as a change, which
					// triggers saveChanges and reserialization.
					text = (String) content;
				}
				if(text != null) {
					changesMade = true;
					msg.setContent(text, contentType);
				}
			} else if(content instanceof Multipart) {
				changesMade = filterMultipart((Multipart) content, codec);
			}
			if(changesMade){
				msg.saveChanges();
			}
			return changesMade;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		// This line is reached only after an exception, and changesMade may already be true if a
		// body was replaced before the failure.
		return changesMade;
	}
	
	
	
	public boolean filterMultipart(Multipart multipart, TextCodec2 codec) throws MessagingException, IOException {
		
		boolean changesMade = false;
		for(int i = 0; i < multipart.getCount(); i++) {
			BodyPart bodyPart = multipart.getBodyPart(i);
			// Any part with a disposition is skipped, whether attachment or inline, and so is any
			// body part that is not a MimeBodyPart.
			if(bodyPart.getDisposition() != null) {
				continue;
			}
			if(bodyPart instanceof MimeBodyPart) {
				MimeBodyPart mbp = (MimeBodyPart) bodyPart;
				if(mbp.getContent() instanceof Multipart){
					if(filterMultipart((Multipart) mbp.getContent(), codec)) changesMade = true;
				} else if(mbp.isMimeType("text/plain")) {
					String text = codec.encodeText((String) mbp.getContent());
					if(text != null) {
						mbp.setContent(text, "text/plain");
						changesMade = true;
					}
				} else if(mbp.isMimeType("text/html")) {
					String text = codec.decodeText((String) mbp.getContent());
					if(text != null) {
						mbp.setContent(text, "text/html");
						changesMade = true;
					}
				}
			}
		}
		return changesMade;
	}

}
