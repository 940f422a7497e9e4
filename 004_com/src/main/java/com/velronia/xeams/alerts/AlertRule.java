/*
 * Holds the settings of one alert rule: the filters (sender, recipient, IP, attachment, subject,
 * body) that decide which messages match, and the alert to send when one does (recipients, sender,
 * subject, body template, score, and whether to attach the original). Setters fill the rule, for
 * example AlertRulesStore.readAlertRule when loading from XML, and the AlertHolderBean getters
 * expose it to callers. Every string field starts as non-null text, so a new rule returns empty
 * strings or the default subject and body until a setter changes them.
 */
package com.velronia.xeams.alerts;

import com.velronia.xeams.bean.AlertHolderBean;

// ************************************************************************
// CLASS
// ************************************************************************
/**
 * This class represents an alert rule
 */
public class AlertRule implements AlertHolderBean {

	private String alertRecipients = ""; //$NON-NLS-1$
	/**
	 * Starts at 0; a rule loaded by AlertRulesStore gets 0 when its stored score element yields no
	 * value.
	 */
	private int alertScore = 0;
	/**
	 * Defaults to attaching the original message.
	 */
	private boolean attacheOriginal = true;
	private String alertSender = ""; //$NON-NLS-1$
	
	private String friendlyName = ""; //$NON-NLS-1$
	private String senderFilter = ""; //$NON-NLS-1$
	private String recipientFilter = ""; //$NON-NLS-1$
	private String ipFilter = ""; //$NON-NLS-1$
	private String attachmentFilter = ""; //$NON-NLS-1$
	private String subjectFilter = "";	 //$NON-NLS-1$
	private String bodyFilter = ""; //$NON-NLS-1$
	/**
	 * Default notification text uses CRLF line breaks and ##NAME## markers; nothing in this class
	 * replaces the markers, so they stay as literal text in the stored body.
	 */
	private String alertBody = "An email sent from ##SENDER## to ##RECIPIENT## violated company policies. The original message is attached. Further details about this message is shown below\r\n\r\n" + //$NON-NLS-1$
			  "Sender's IP Address: ##IP_ADDRESS##\r\n" + //$NON-NLS-1$
			  "Subject: ##SUBJECT##\r\n" + //$NON-NLS-1$
			  "Violation rule name: ##FRIENDLY_NAME##\r\n" + //$NON-NLS-1$
			  "Violation reason: ##VIOLATION_REASON##"; //$NON-NLS-1$	
	/**
	 * Default subject; it is replaced whenever a rule is loaded from the store.
	 */
	private String alertSubject = "Policy alert notification"; //$NON-NLS-1$
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	public void setAlertScore(int alertScore) {
		this.alertScore = alertScore;
	}
	
	@Override
	public String getAlertRecipients() {
		return alertRecipients;
	}

	public void setSenderFilter(String senderFilter) {
		this.senderFilter = senderFilter;
	}

	@Override
	public String getIpFilter() {
		return ipFilter;
	}

	public void setIpFilter(String ipFilter) {
		this.ipFilter = ipFilter;
	}

	public void setAttacheOriginal(boolean attacheOriginal) {
		this.attacheOriginal = attacheOriginal;
	}

	public void setAlertSender(String alertSender) {
		this.alertSender = alertSender;
	}

	/**
	 * Stores the value as given, with no trimming or null check.
	 */
	public void setAlertRecipients(String alertCecipients) {
		this.alertRecipients = alertCecipients;
	}

	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}

	public void setSubjectFilter(String filterSubject) {
		this.subjectFilter = filterSubject;
	}

	@Override
	public String getSubjectFilter() {
		return subjectFilter;
	}

	@Override
	public int getAlertScore() {
		return alertScore;
	}

	@Override
	public String getAlertSubject() {
		return alertSubject;
	}

	@Override
	public String getAlertBody() {
		return alertBody;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public boolean isAttacheOriginal() {
		return attacheOriginal;
	}
	
	@Override
	public String getAttachmentFilter() {
		return attachmentFilter;
	}

	public void setAlertSubject(String alertSubject) {
		this.alertSubject = alertSubject;
	}

	@Override
	public String getSenderFilter() {
		return senderFilter;
	}

	@Override
	public String getRecipientFiler() {
		return recipientFilter;
	}

	@Override
	public String getBodyFilter() {
		return bodyFilter;
	}

	public void setRecipientFilter(String filterRecipient) {
		this.recipientFilter = filterRecipient;
	}

	public void setAttachmentFilter(String filterAttachmentName) {
		this.attachmentFilter = filterAttachmentName;
	}

	@Override
	public String getAlertSender() {
		return alertSender;
	}

	public void setBodyFilter(String filterBody) {
		this.bodyFilter = filterBody;
	}

}
