package com.velronia.commons.net.mail;

import app.support.FileUtils;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * <p>A MIME message that can generate its own message id in the format
 * &lt;id@domain&gt;, using a configured domain.
 * 
 * <h1>System Properties</h1>
 * <ul><li><b>custom.outbound.message-id.domain</b> Should be set to the domain
 * for which outbound messages should be generated. Default value if this property
 * is not specified is null. In other words, if the property is not set, the 
 * option for creating message id is turned off.</li></ul>
 *
 */
public final class CustomMessageIdMimeMessage extends MimeMessage
{
	public CustomMessageIdMimeMessage(Session s)
	{
		super(s);
	}
   /**
    * Sets the <code>Message-ID</code> header to &lt;id@domain&gt; when the
    * domain property is set and no message id exists yet. An existing
    * message id is left unchanged. Without the property the default
    * behaviour of <code>MimeMessage</code> is used.
    * 
    * @exception MessagingException if there was an error
    */
   @Override
   protected final void updateMessageID() throws MessagingException
   {
      // The property is read on every call, so a change at runtime applies to the next update of
      // the message id.
      if ( System.getProperty("custom.outbound.message-id.domain") == null ){
         super.updateMessageID();
         return;
      }

      String id;
      // getHeader joins several Message-ID values with commas; any value at all keeps the existing
      // id.
      if ((id = getHeader("Message-ID", ",")) != null)
         return;

      String domain = System.getProperty("custom.outbound.message-id.domain");
      setHeader("Message-ID", "<"+FileUtils.randomUuid() +"@"+ domain +">");
   }
   
}
