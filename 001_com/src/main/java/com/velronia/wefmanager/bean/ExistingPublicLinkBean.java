/*
 * Holds the data of one existing public link; setters fill it and getters format it for pages.
 * Dates are stored as long values and turned into text by FileUtil, with or without time. The
 * anchor getters wrap the stored anchor or link id in fixed decoded text instead of returning it
 * raw.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * An instance of this class represents an existing public link.
 */
public class ExistingPublicLinkBean {

	private String internetAnchor, localAnchor, linkId, creator, recipientName, 
		recipientEmail;
	/**
	 * Both expiration getters check expirationDate against the sentinel 9999999999999L before
	 * formatting.
	 */
	private long creationDate, expirationDate;
	private boolean internet, notify, upload;

	/**
	 * The result depends only on the internet flag; each branch returns its own fixed decoded
	 * text.
	 */
	public String getAccessibleFrom () {
		if (internet) {		
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	public String getLinkId () {
		return linkId;
	}
	/**
	 * The sentinel 9999999999999L gives fixed decoded text instead of a date; any other value,
	 * including 0 when the date was never set, goes to FileUtil.formatDateTime.
	 */
	public String getExpirationDateWithTime() {
		if (expirationDate == 9999999999999L) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatDateTime(expirationDate);		
	}
	
	public boolean isUpload() {
		return upload;
	}
	
	/**
	 * The value is concatenated as is, so an unset internetAnchor shows up as the text null in the
	 * result.
	 */
	public String getInternetAnchor () {
		return StringDecoder.decode("") + internetAnchor + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
	}

	public void setCreator (String creator) {
		this.creator = creator;
	}

	public void setNotify (boolean notify) {
		this.notify = notify;
	}

	public void setRecipientName (String recipientName) {
		this.recipientName = recipientName;
	}

	public void setCreationDate (long creationDate) {
		this.creationDate = creationDate;
	}

	public String getLinkType () {
		if (upload) {
			return "";
		}
		return "";
	}

	public void setRecipientEmail (String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public void setLocalAnchor (String localAnchor) {
		this.localAnchor = localAnchor;
	}
	
	public String getRecipientEmail () {
		return recipientEmail;
	}
	
	public String getCreator () {
		return creator;
	}
	
	public void setInternet (boolean internet) {
		this.internet = internet;
	}

	public String getLocalAnchor () {
		return StringDecoder.decode("") + localAnchor + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
	}
	
	public void setUpload (boolean upload) {
		this.upload = upload;
	}

	public String getRecipientName () {
		return recipientName;
	}	
	
	public String getCreationDate () {
		return FileUtil.formatDate(creationDate);
	}
	
	public void setLinkId (String linkId) {
		this.linkId = linkId;
	}
	
	public void setExpirationDate (long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isNotify() {
		return notify;
	}

	public String getCreationDateWithTime () {
		return FileUtil.formatDateTime(creationDate);		
	}

	public void setInternetAnchor(String internetAnchor) {
		this.internetAnchor = internetAnchor;
	}

	/**
	 * Built from linkId, so setLinkId must be called before this getter is used.
	 */
	public String getRemoveAnchor() {
		return StringDecoder.decode("") + linkId + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
	}

	public String getExpirationDate() {
		if (expirationDate == 9999999999999L) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatDate(expirationDate);		
	}
	
	
}
