/*
 * Read-only contract exposing an alert's filter strings, the subject, body, sender and recipients
 * of the alert, its score and a display name; implementations decide how the values are stored.
 */
package com.velronia.xeams.bean;

public interface AlertHolderBean {
	
	public String getIpFilter();

	public String getAttachmentFilter();
	
	public boolean isAttacheOriginal();

	
	public String getSubjectFilter();
	
	public String getBodyFilter();
	
	public String getSenderFilter();
	
	public String getRecipientFiler();
	
	public String getAlertSubject();
	
	public String getAlertBody();
	
	public String getAlertSender();
	
	public String getAlertRecipients();

	public int getAlertScore();
	
	public String getFriendlyName();
}
