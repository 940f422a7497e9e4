package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * This contains the configuration parameters for the file upload utility
 * 
 */
@SuppressWarnings("serial")
public class ConfigParamHolder implements Serializable {

	/**
	 * When not empty, a Csrf token gets added to the upload URL. <br/><br/>
	 * NULL if no security token needs to be sent to the server. 
	 */
	private String csrfParamForUpload;

	/**
	 * This is the URL which gets invoked for uploading files
	 */
	private String uploadUrl;
	
	/**
	 * True when we will not use the form. The default is false.
	 */
	private boolean allowDragDropFileUpload;
	
	/**
	 * A label to display on the page when drag & drop is not supported.
	 */
	private String dndUploadWhenNotSupported;
	
	/**
	 * The label to show as the drop target
	 */
	private String dndUploadLabelMessage;
	

	/**
	 * After the upload is complete, this is the url to redirect the user to
	 */
	private String successUrl = null;
	
	/**
	 * In case of failure, this is the url to redirect the user to 
	 */
	private String failureUrl = null;

	private long serverTime;
	
	private boolean allowComments = true;

	/**
	 * Bordering style of the area where users can drop the file 
	 */
	private String landingAreaStyleName;

	/**
	 * The label next to the file comment area
	 */
	private String labelForUserComments;

	/**
	 * Csrf token which is embedded in the token added to the uploadUrl.
	 */
	private String csrfToken;
	

	public String getDndUploadWhenNotSupported() {
		return dndUploadWhenNotSupported;
	}

	public String getDndUploadLabelMessage() {
		return dndUploadLabelMessage;
	}


	/**
	 * Sets the Csrf token which is embedded in the token added to the uploadUrl.
	 */
	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	public void setDndUploadWhenNotSupported(String dndUploadWhenNotSupported) {
		this.dndUploadWhenNotSupported = dndUploadWhenNotSupported;
	}

	/**
	 * Generates a new Csrf token each time the uploadUrl is requested.
	 *  This is done to protect the file uploading operation.
	 */
	private String getCsrfToken() {
		String origChars = StringDecoder.decode("");
		char[] chars = origChars.toCharArray();
		String tempToken1 = String.valueOf(Random.nextInt(Integer.MAX_VALUE));
		tempToken1 = String.valueOf(Long.parseLong(tempToken1) * 4931);
		StringBuffer tempToken2 = new StringBuffer();
		for (int i= 0, j = 0; i < 20; i++) {
			j = Random.nextInt(chars.length - 1);
			tempToken2.append(chars[j]);
		}
		if (this.csrfToken == null) {
			this.csrfToken = "";
		}
		tempToken2.append(StringDecoder.decode("")).append(this.csrfToken);
		String tempToken3 = String.valueOf(tempToken2.toString().hashCode());
		tempToken3 = String.valueOf(Long.parseLong(tempToken3)*4999);
		return tempToken1 + "" + tempToken2.toString() + "" + tempToken3 + "" + this.csrfToken;
	}

	public void setAllowDragDropFileUpload(boolean allowDragDropFileUpload) {
		this.allowDragDropFileUpload = allowDragDropFileUpload;
	}

	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}

	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}

	public boolean isAllowComments() {
		return allowComments;
	}

	public String getUploadUrl() {
		if (csrfParamForUpload != null && !csrfParamForUpload.isEmpty()) {
			// Generate a new Csrf token on every request
			return uploadUrl + StringDecoder.decode("") + getCsrfToken();
		} else {
			return uploadUrl;
		}
	}

	public void setFailureUrl(String failureUrl) {
		this.failureUrl = failureUrl;
	}

	public String getLandingAreaStyleName() {
		return landingAreaStyleName;
	}

	public void setLandingAreaStyleName(String landingAreaStyleName) {
		this.landingAreaStyleName = landingAreaStyleName;
	}

	public String getSuccessUrl() {
		return successUrl;
	}

	public String getLabelForUserComments() {
		if (labelForUserComments == null) {
			return StringDecoder.decode("");
		} else {
			return labelForUserComments;
		}
	}

	public String getFailureUrl() {
		return failureUrl;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setLabelForUserComments(String labelForUserComments) {
		this.labelForUserComments = labelForUserComments;
	}

	public void setDndUploadLabelMessage(String dndUploadLabelMessage) {
		this.dndUploadLabelMessage = dndUploadLabelMessage;
	}

	public boolean isAllowDragDropFileUpload() {
		return allowDragDropFileUpload;
	}

	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}

	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}

	

}
