/*
 * Rewrites the text bodies of a MIME message through a StringTransform: plain-text bodies go
 * through untransform, HTML bodies go through transform, and nested multiparts are walked.
 * transform parses raw bytes, applies header edits, delegates to transformMessage and serializes
 * the result. transformMessage handles a single-body or multipart message and saves the changes,
 * while transformMultipart recurses over body parts. A null return from the StringTransform means
 * leave that body as it is.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class MessageTransformer {

	/**
	 * @param msgBody a MIME message
	 * @param transformer
	 * @param headers headers to add, or to replace where already present
	 * @return
	 * the transformed message, or null if it was not modified or could not be parsed
	 */
	public byte[] transform( final byte[] msgBody, StringTransform transformer, List<NameValuePair> headers) {
		ByteArrayInputStream bais = new ByteArrayInputStream(msgBody);
		try {
			MimeMessage msg = EmailValidator.parseMessage(bais);
			if ( headers != null && headers.size() > 0 ) {
				for ( NameValuePair nvp : headers ) {
					// getHeader with a delimiter returns null only when the header is absent; a
					// header that is already present is replaced by setHeader, which drops all of
					// its earlier values.
					if ( msg.getHeader(nvp.getName(), StringDecoder.xor_decode("")) == null ) {
						msg.addHeader(nvp.getName(), RawMail.encodeUtf8Text(nvp.getValue()));
					} else {
						msg.setHeader(nvp.getName(), RawMail.encodeUtf8Text(nvp.getValue()));
					}
				}
			}
			// Header edits alone produce no output: when no body changed, null is returned and the
			// parsed message with its new headers is discarded.
			if( !transformMessage(msg, transformer)) {
				return null;
			}
			return EmailValidator.toBytes(msg);
		}catch (MessagingException e) {
			// Parse and serialization failures are logged and give null, the same result as an
			// unchanged message.
			LoggingFW.log(40000, this, StringDecoder.xor_decode("") + 
					e.getMessage());
			return null;
		}
	}
	
	/**
	 * <code>transformMessage</code>
	 * <br>	 
	 *
	 * @param message
	 * @param transformer
	 * @return
	 * a boolean indicating whether the message was modified or not. If the message
	 * was modified, its changes are saved.  
	 */
	public boolean transformMessage(MimeMessage message, StringTransform transformer) {
		boolean aChange = false;
		try {
			Object content = message.getContent();
			if ( content instanceof String ) {
				String body = null;
				String contentType = message.getContentType();
				if ( contentType == null ) {
					contentType = "text/plain";
				}
				// indexOf rather than equals lets types with parameters match, for example
				// text/plain; charset=UTF-8.
				if ( contentType.toLowerCase().indexOf("text/plain") >= 0) {
					body = transformer.untransform((String)content);
				} else if ( contentType.toLowerCase().indexOf("text/html") >= 0) {
					body = transformer.transform((String)content);
				} else {
					// some type which is not text-based. Its content is set back unchanged
					body = ((String)content);
				}
				// Any non-null body counts as a change, including the unchanged body of a non-text
				// type, so such messages are still saved and returned.
				if ( body != null ) {
					message.setContent(body, contentType);
					aChange = true;
				}
			} else if ( content instanceof Multipart ) {
				aChange = transformMultipart((Multipart)content, transformer);
			}
			// saveChanges runs only here, at the top level, so it also covers the parts that
			// transformMultipart changed.
			if ( !aChange ) {
				return aChange;
			}
			message.saveChanges();
			return aChange;
		} catch ( IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xor_decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.xor_decode("") + e.getMessage());
		}
		// Reached only after a logged exception; if saveChanges itself threw, aChange is already
		// true and is returned as true.
		return aChange;
	}
	
	/**
	 * Returns true when a part at any depth was changed; it never calls saveChanges and lets
	 * exceptions reach transformMessage.
	 */
	public boolean transformMultipart ( Multipart multipart, StringTransform transformer) 
		throws MessagingException, IOException {
		boolean aChange = false;		
		for ( int i = 0; i < multipart.getCount(); i++ ) {
			BodyPart bodyPart = multipart.getBodyPart(i);
			// Only parts with no Content-Disposition header are touched, so both inline and
			// attachment parts keep their content.
			if ( bodyPart.getDisposition() == null ) {
				if ( bodyPart instanceof MimeBodyPart ) {
					MimeBodyPart mimeBodyPart = (MimeBodyPart)bodyPart;
					// A nested multipart, such as multipart/alternative inside multipart/mixed, is
					// handled by recursion, and its result is merged into aChange.
					if ( mimeBodyPart.getContent() instanceof Multipart ) {
						if ( transformMultipart((Multipart)mimeBodyPart.getContent(), transformer)) {
							aChange = true;
						}
					} else if ( mimeBodyPart.isMimeType("text/plain")) {
						String body = transformer.untransform((String)mimeBodyPart.getContent());
						if ( body != null ) {
							mimeBodyPart.setContent(body, "text/plain");
							aChange = true;
						}						
					} else if ( mimeBodyPart.isMimeType("text/html")) {
						String body = transformer.transform((String)mimeBodyPart.getContent());
						if ( body != null ) {
							mimeBodyPart.setContent(body, "text/html");
							aChange = true;
						}						
					} 
				}
			}
		}
		return aChange;
	}
}
