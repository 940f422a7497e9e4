/*
 * Holds one existing public link, filled through setters, and turns it into display text. Dates
 * are formatted through FileUtils. The anchor getters wrap the stored local anchor, internet
 * anchor or link id between fixed decoded fragments. The boolean flags choose between two decoded
 * labels. Getters only read fields, so they work in any order once the setters have run, and a
 * string field left unset appears as "null" inside the concatenated anchors.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

public class ExistingPublicLinkBean {

	/**
	 * Both expiration getters check for the exact value 9999999999999L and return a fixed decoded
	 * text for it instead of formatting it as a date.
	 */
	private long expirationDate;
	private String linkId;
	private String recipientEmail;
	private String recipientName;
	private long creationDate;
	private boolean internet;
	private boolean upload;
	private boolean notify;
	private String creator;
	private String localAnchor;
	private String internetAnchor;
	
    public String getLinkType() {
        if (upload) {
            return "";
        } else {
            return "";
        }
    }
	
    /**
     * Any other value, including 0 when setExpirationDate was never called, goes through
     * FileUtils.formatDate, so the result depends only on that formatter.
     */
    public String getExpirationDate() {
        if (expirationDate == 9999999999999L) {
            return StringDecoder.decode("");
        }
        return FileUtils.formatDate(expirationDate);
    }
	
    public String getExpirationDateWithTime() {
        if (expirationDate == 9999999999999L) {
            return StringDecoder.decode("");
        }
        return FileUtils.formatDateTime(expirationDate);
    }

    /**
     * Because plain concatenation is used, a null localAnchor yields the text "null" between the
     * fragments rather than an exception.
     */
    public String getLocalAnchor() {
        return StringDecoder.decode("") + localAnchor + StringDecoder.decode("") + StringDecoder.decode("")
                + StringDecoder.decode("");
    }
    
    public String getInternetAnchor() {
        return StringDecoder.decode("") + internetAnchor + StringDecoder.decode("") + StringDecoder.decode("")
                + StringDecoder.decode("");
    }
    
    /**
     * Uses linkId, not an anchor field, so this markup stays valid even when neither anchor setter
     * was called.
     */
    public String getRemoveAnchor() {
        return StringDecoder.decode("") + linkId
                + StringDecoder.decode("") + StringDecoder.decode("");
    }
    
    /**
     * The internet flag alone picks the label, and it defaults to false, so the second text is
     * shown until setInternet(true) is called.
     */
    public String getAccessibleFrom() {
        if (internet) {
            return StringDecoder.decode("");
        } else {
            return StringDecoder.decode("");
        }
    }

    /**
     * An unset creationDate stays 0 and is formatted like any other timestamp.
     */
    public String getCreationDate() {
        return FileUtils.formatDate(creationDate); 
    }

    public String getCreationDateWithTime() {
        return FileUtils.formatDateTime(creationDate);
    }

    public String getRecipientEmail() {
        return recipientEmail;
    }

    public boolean isNotify() { 
        return notify; 
    }
    
	public String getCreator() {
		return creator;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public String getLinkId() {
		return linkId;
	}

	public boolean isUpload() { 
		return upload; 
	}

	public void setNotify(boolean b) { 
		notify = b; 
	}

	public void setExpirationDate(long l) { 
		expirationDate = l; 
	}
	
	public void setLocalAnchor(String localAnchor) {
        this.localAnchor = localAnchor;
    }
	
	public void setInternetAnchor(String internetAnchor) {
        this.internetAnchor = internetAnchor;
    }
	
	public void setCreator(String creator) { 
		this.creator = creator; 
	}
	
	public void setCreationDate(long creationDate) { 
		this.creationDate = creationDate; 
	}
	
	public void setRecipientName(String recipientName) { 
		this.recipientName = recipientName; 
	}
	
	public void setRecipientEmail(String recipientEmail) { 
		this.recipientEmail = recipientEmail; 
	}
	
	public void setLinkId(String linkId) { 
		this.linkId = linkId; 
	}
	
	public void setInternet(boolean b) { 
		this.internet = b; 
	}

	public void setUpload(boolean b) { 
		upload = b; 
	}
}
