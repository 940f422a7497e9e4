package com.velronia.commons.net.mail;

import org.apache.commons.httpclient.NameValuePair;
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
 * Transforms the text content of a MIME message using a StringCodec
 * 
 */
public class MessageTransformer {


	public MessageTransformer(){
	}
	
	/**
	 * Uses the specified StringCodec for transforming the content of the 
	 * source block specified as a byte array into a new byte array. If 
	 * anything fails, the method returns null to the caller 
	 * 
	 * @param source
	 * @param codec
	 * @param additionalHeaders
	 * @return the transformed message bytes, or null
	 */
	public byte[] transform( byte[] source, StringCodec codec, List<NameValuePair> additionalHeaders){
		
		ByteArrayInputStream is = new ByteArrayInputStream( source );
		try
		{
			MimeMessage mimeMessage = EmailAddressUtil.parseMessage( is );
			
			/* Add or replace the additional headers */
			if ( additionalHeaders != null && additionalHeaders.size() > 0){
				
				for (Iterator iterator = additionalHeaders.iterator(); iterator.hasNext();) {
					NameValuePair nvPair = (NameValuePair) iterator.next();
					
					if ( mimeMessage.getHeader( nvPair.getName(), ",") == null ){
						mimeMessage.addHeader( nvPair.getName(), MailMessage2.encodeHeaderText( nvPair.getValue()));
					} else {
						mimeMessage.setHeader( nvPair.getName(), MailMessage2.encodeHeaderText( nvPair.getValue()));
					}
				}
			}
	    
			/* Transform the message if it needs to be */
			if ( !transformMessage( mimeMessage, codec ))
			{
				return null;
			}			
			return EmailAddressUtil.messageToBytes(mimeMessage);
		}
		catch (MessagingException | java.io.IOException e){
		  LoggingFW.log(40000,this, StringDecoder.decode("")+e.getMessage());
	  }
		
		return null;
	}
	
	/**
	 * Transforms the text/plain and text/html content of the specified message with 
	 * the specified codec
	 * 
	 * @param message
	 * @param codec
	 * @return true if the message was modified
	 */
	public boolean transformMessage( MimeMessage message, StringCodec codec){
		
		boolean modified = false;
		
		// Deal with only multipart/* and text/* mime types. Anything else is ignored
		try {
			Object object = message.getContent();
	    
			if ( object instanceof String ) {
				String newStr = null;
				
				String contentType = message.getContentType();
				if ( contentType == null ) contentType = "text/plain";
				
				if ( contentType.toLowerCase().indexOf("text/plain") >= 0 )
				{
					newStr = codec.decode((String)object);	
				}
				else if ( contentType.toLowerCase().indexOf("text/html") >= 0 )
				{
					newStr = codec.encode((String)object);	
				}
				else
				{
					newStr = (String)object;
				}
				
				if ( newStr != null ){
					message.setContent( newStr, contentType );
					modified = true;
				}
			
			} else if (object instanceof Multipart) {
				Multipart multipart = (Multipart)object;
				modified = transformParts( multipart, codec );
			} 
			
			if ( modified ){
				message.saveChanges();
			}
		} catch ( IOException e ){
		  LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
		}catch ( MessagingException e ){
		  LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
		}
		
		return modified;
	}

	/**
	 * Transforms the parts in a multi-part message by going through each part 
	 * (inner message) and updating it appropriately  
	 * 
	 * @param multipart
	 * @param codec
	 * @return true if any part was modified
	 * @throws MessagingException
	 * @throws IOException
	 */
	public boolean transformParts(Multipart multipart, StringCodec codec) throws  MessagingException, IOException
	{
		boolean modified = false;
		
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			if ( part.getDisposition() == null && part instanceof MimeBodyPart ){
				MimeBodyPart mimePart = (MimeBodyPart)part;
				if ( mimePart.getContent() instanceof Multipart ){
					Multipart multPart = (Multipart)mimePart.getContent();
					if ( transformParts( multPart, codec )){
						modified =true;
					}
				} else if (mimePart.isMimeType("text/plain") ) { // Only if it is text/plain
		      String newStr = codec.decode((String)mimePart.getContent());
		      if ( newStr != null ){
		        mimePart.setContent( newStr, "text/plain");
		        modified = true;
		      }
        } else if (mimePart.isMimeType("text/html") ) { // Only if it is text/html
          String newStr = codec.encode((String)mimePart.getContent());
          if ( newStr != null ){
            mimePart.setContent( newStr, "text/html");
            modified = true;
          }
        }
			}
		}
		
		return modified;
	}
}
