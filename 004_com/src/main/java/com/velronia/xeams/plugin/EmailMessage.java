package com.velronia.xeams.plugin;

import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

public interface EmailMessage 
{
	public byte[] getOriginalRawMessage();

	String getFrom();

	/**	Returns the email address of the sender.	*/
	String getFromEmail();

	String[] getAllRecipients();
	
	/**	Returns the sender header.	*/
	String getSenderHeader();

	/**	Returns the subject line.	*/
	String getSubject();

	/**	Returns the main body of the message in original raw form, HTML or plain text.	*/
	String getMainBody();
	
	/**	Returns the trimmed body of the message.	*/
	String getTrimmedBody();

	/**	Returns the IP address of the server sending email from	 */
	String getSendersIP();

	/**	Typically returned values would be: somemail.com	*/
	String extractDomain();
	
	/**	Typically values would be gmail.com	*/
	String extractDomain(String senderIPs);
	
	/**	Use the SMTP hello command as opposed to the hello command in the email. The hello command in the email is often same as the target domain.
	 * @return		hello line without the HELO or EHLO keywords
	 */
	String getHelloCommand();

	/**	Returns the date on which this email was sent.	 */
	Date getSentDate();
	
	/**	Returns the address given in the SMTP MAIL FROM command.	*/
	String getSmtpMailFrom();

	/**	Returns the IPs of the servers through which this email message travelled.	*/
	List<String> relayServerIP();
	
	/**	Returns the value of a header as a string.*/
	public String 	getHeader(String name, String defVal);
	
	/**	Returns true if this message is a non-delivery report.	*/
	boolean isNDR();

	public MimeMessage getMimeMessage();
	
	public boolean isBodyInHtml();
	
	public String getContentType();
}
