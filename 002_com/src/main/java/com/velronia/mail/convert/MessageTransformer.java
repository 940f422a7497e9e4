package com.velronia.mail.convert;

import com.velronia.http.client.KeyValuePair;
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

/**
 *  The transformer takes an email (as a byte array) and filters the contents of the email by invoking a content codec on
 *  the text and html parts of the email. It can also inject header entries into the email.
 */
public class MessageTransformer {

	/**
	 * Reads the contents of the email and transforms it using the specified codec. Each MIME part is scanned for 
	 * text/plain and text/html. If either is present, then the codec is invoked; codec can modify the contents of the 
	 * email content. Header entries are also injected into the email. 
	 * @return the transformed email, or null if nothing was changed or the email could not be read
	 */
	public byte[] transform (byte contents[], StringCodec codec, List<KeyValuePair> addedHeaders) { 
		ByteArrayInputStream bais = new ByteArrayInputStream(contents);
		
		try {
			MimeMessage message = ContentTypeParser.parseMessage(bais);
			if (addedHeaders != null && addedHeaders.size() > 0) {
				Iterator <KeyValuePair> i = addedHeaders.iterator();
				while (i.hasNext()) {
					KeyValuePair pair = i.next();
					if (message.getHeader(pair.getKey(), StringDecoder.decode("")) == null) {
						message.addHeader(pair.getKey(), MailMessage.encodeUtf8 (pair.getValue()));
					} else {
						message.setHeader (pair.getKey(), MailMessage.encodeUtf8(pair.getValue()));
					}
				}
			}
			if (!filterMessage (message, codec)) return null;
			
			return ContentTypeParser.toByteArray(message);
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+me.getMessage());
		}
		
		return null;
	}

	public boolean filterMessage(MimeMessage message, StringCodec codec) {
		boolean updated = false;
		try {
			Object content = message.getContent();
			if (content instanceof String) {
				String encoded = null;
				String ct = message.getContentType();
				if (ct == null) ct = "text/plain";
				
				if (ct.toLowerCase().indexOf("text/plain") >= 0) {
					encoded = codec.encode ((String)content);
				} else if (ct.toLowerCase().indexOf("text/html") >= 0) {
					encoded = codec.decode((String)content); 
				} else {
					encoded = (String) content;
				}
				if (encoded != null) {
					updated = true;
					message.setContent(encoded, ct);
				}
			} else if (content instanceof Multipart) {
				Multipart multipart = (Multipart) content;
				updated = filterMultipart(multipart, codec);
			}
			
			if (updated) {
				message.saveChanges();
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ioe.getMessage());
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+me.getMessage());
		}
		return updated;
	}
	
	/**
	 * Goes through all the parts of a MIME encoded email and filters them individually
	 * @return true if any part was changed
	 */
	public boolean filterMultipart(Multipart mp, StringCodec codec) throws MessagingException, IOException {
		boolean updated = false;
		int count = 0;
		while (count < mp.getCount()) {
		    BodyPart bodyPart = mp.getBodyPart(count);

		    if (bodyPart.getDisposition() == null && bodyPart instanceof MimeBodyPart) {
		    	MimeBodyPart mbp = (MimeBodyPart) bodyPart;
		    	if (mbp.getContent() instanceof Multipart) {
		    		if (filterMultipart ((Multipart) mbp.getContent(), codec)) updated = true;
		    	} else if (mbp.isMimeType("text/plain")) {
		    		String stringContent = (String) mbp.getContent();
		    		String encoded = codec.encode(stringContent);
		    		if (encoded != null) {
		    			mbp.setContent(encoded, "text/plain");
		    			updated = true;
		    		}
		    	} else if (mbp.isMimeType("text/html")) {
		    		String stringContent = (String) mbp.getContent();
		    		String decoded = codec.decode(stringContent);
		    		if (decoded != null) {
		    			mbp.setContent(decoded, "text/html");
		    			updated = true;
		    		}
		    	}
		    } 

		    count++;
		}
		
		return updated;
	}

	
}
