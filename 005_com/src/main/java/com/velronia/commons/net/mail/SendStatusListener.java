package com.velronia.commons.net.mail;

/**
 * Receives status notifications while a mail is being sent.
 */
public interface SendStatusListener
{
	/**
	 * Status code reported while sending
	 * 
	 * @param nStatus Status code
	 */
	public void onStatusCode (int nStatus);
	
	/**
	 * Error code reported while sending
	 * 
	 * @param nErrorCode Error code
	 */
	public void onErrorCode (int nErrorCode);

	/**
	 * Descriptive message reported while sending
	 * 
	 * @param strMessage Descriptive message
	 */
	public void onMessage (String strMessage);
}
