/*
 * Rewrites the text bodies of a MIME message through a Replacer: plain-text bodies go through
 * revert and HTML bodies go through apply. A null result from either leaves that body alone.
 * rewriteMessageBytes parses raw bytes, merges extra headers into the message and then calls
 * rewriteMessage. rewriteMessage handles single-part string content itself and hands multipart
 * content to rewriteMultipart, which recurses into nested multiparts. Messaging and I/O errors in
 * the public methods are logged, not thrown.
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

public class ContentRewriter {

    /**
     * Returns true if a body at any nesting depth was replaced. Parts are handled in order, and an
     * exception from any part aborts the whole walk.
     */
    public boolean rewriteMultipart(Multipart content, Replacer replacer) throws  MessagingException, IOException {
    	boolean changed = false;
    	int count = content.getCount();
    	for (int index=0; index < count; index++) {
    		BodyPart part = content.getBodyPart(index);
    		// Parts with a disposition, such as attachments or inline files, are never rewritten.
    		if (part.getDisposition() != null ) {
    			continue;
    		}
    		if (part instanceof MimeBodyPart) {
    			MimeBodyPart bodyPart = (MimeBodyPart) part;
    			// Nested multiparts, for example an alternative part inside a mixed one, are
    			// walked recursively, so only leaf text parts get replaced.
    			if ( bodyPart.getContent() instanceof Multipart) {
    				if ( rewriteMultipart((Multipart)bodyPart.getContent(), replacer )) {
    					changed = true;
    				}
    			} else if ( bodyPart.isMimeType("text/plain")) {
    				String str = replacer.revert( (String)bodyPart.getContent());
    				if ( str != null ) {
    					bodyPart.setContent(str, "text/plain");
    					changed = true;
    				}
    			} else if ( bodyPart.isMimeType("text/html")) {
    				String str = replacer.apply( (String)bodyPart.getContent());
    				if ( str != null ) {
    					bodyPart.setContent(str, "text/html");
    					changed = true;
    				}
    			}
    		}
    	}
    	return changed;
    }
    

    /**
     * Needed to replace the content of a MimeMessage. 
     * @param msg
     * @param replacer
     * @return true if the message was changed
     */
    public boolean rewriteMessage(MimeMessage msg, Replacer replacer ) {
    	boolean changed = false;
    	
    	try {
    		Object obj = msg.getContent();
    		if ( obj instanceof String ) {
    			String str = null;
    			String type = msg.getContentType();
    			// A message with no Content-Type is treated as plain text.
    			if ( type == null ) {
    				type = "text/plain";
    			}
    			// Matching is a case-insensitive substring test, so "text/plain; charset=UTF-8"
    			// counts as plain text, and the full type string with its parameters is passed
    			// back to setContent.
    			if (type.toLowerCase().indexOf("text/plain") >= 0) {
    				str = replacer.revert((String)obj);
    			} else if (type.toLowerCase().indexOf("text/html") >= 0) {
    				str = replacer.apply((String)obj);    				
    			} else {
    				// For any other string type, the body is written back unchanged and the
    				// message is still reported as changed.
    				str = (String) obj;
    			}
    			if ( str != null ) {
    				msg.setContent(str, type);
    				changed = true;
    			}
    		} else if ( obj instanceof Multipart ) {
    			changed = rewriteMultipart((Multipart)obj, replacer);
    		}
    		
    		// saveChanges brings the headers in line with the new content, and it is called only
    		// when a body was replaced.
    		if ( changed ) {
    			msg.saveChanges();
    		}
    		
    	} catch ( IOException e ) {
    		LoggingFW.log( 40000, this,  StringDecoder.decode("") + e.getMessage() );
    	} catch (MessagingException e1 ) {
    		LoggingFW.log( 40000, this,  StringDecoder.decode("") + e1.getMessage() );
    	}
    	
    	// After an exception, the result is whatever was set before it, usually false.
    	return changed;
    }
    
    /**
     * Returns the serialized message only when a body was rewritten. It returns null when nothing
     * changed or parsing failed, so header additions alone are never returned.
     */
    public byte[] rewriteMessageBytes(byte[] content, Replacer replacer, List<NameValuePair> headers) {
    		
       	ByteArrayInputStream bits = new ByteArrayInputStream(content); 
	
    	try {
    		MimeMessage msg = MailUtils.parseMessage( bits);
    		
    		// Add the headers
    		if ( headers != null && headers.size() > 0) {
    			Iterator<NameValuePair> iter = headers.iterator();
    			while ( iter.hasNext() ) {
    				NameValuePair pair = (NameValuePair) iter.next();
    				// A header already present is replaced and a missing one is added, so each
    				// given name ends up with the supplied value, encoded by
    				// RawMessage.encodeUtf8.
    				if ( msg.getHeader(pair.getName(), StringDecoder.decode("")) == null) {
    					msg.addHeader(pair.getName(), RawMessage.encodeUtf8(pair.getValue()));
    				} else {
    					msg.setHeader(pair.getName(), RawMessage.encodeUtf8(pair.getValue()));
    				}
    			}
    		}
    		
    		if ( rewriteMessage(msg, replacer)) {
        		return MailUtils.toBytes(msg);
    		}
    		
    	} catch (MessagingException | IOException e) {
    		LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
    	}
    	
    	
    	return null;
    	
    }
}
