package com.velronia.xeams.plugin;

import com.velronia.commons.net.mail.MailMessage2;

public interface CustomMessageProcessor 
{
	/**	This routine allows you to override the default message processing on an incoming email.
	 * 	@param msg			- Current incoming message.
	 * 	@param actionValue	- Action value.
	 *  @return				- The message to continue with, possibly modified.
	 */
	public MailMessage2 handleCustomProcessing(MailMessage2 msg, String actionValue);
}
