package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Class to hold various configuration parameters on the client side
 */
public class ConfigParamHolder implements Serializable {
	private String successUrl;
	private String failureUrl;
	private String uploadUrl;
	private String csrfParamForUpload;
	private boolean allowDragDropFileUpload;
	private String dndUploadWhenNotSupported;
	private String dndUploadLabelMessage;
	private boolean allowComments = true;
	private String landingAreaStyleName;
	private String labelForUserComments;
	private String csrfToken;

	private long serverTime;

	// This method returns the SuccessUrl that needs to be called when the upload is completed
	public String getSuccessUrl() {
		return successUrl;
	}
	
	public void setFailureUrl(String failureUrl) {
		this.failureUrl = failureUrl;
	}
	
	public String getFailureUrl() {
		return failureUrl;
	}
	
	public String getUploadUrl() {
		if (csrfParamForUpload!=null && !csrfParamForUpload.isEmpty()) {
			// Append the csrf token to the upload url
			return new StringBuilder(String.valueOf(uploadUrl))
				.append(StringDecoder.decode(""))
				.append(getCsrfToken()).toString(); 
		} else
			return uploadUrl;
	}
	
	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}

	private String getCsrfToken() {
		// Builds a random prefix followed by the configured csrf token and a checksum
		char[] chars = StringDecoder.decode("").toCharArray();
		long num = Random.nextInt(Integer.MAX_VALUE) * 4931L;
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			int position = Random.nextInt(chars.length - 1);
			buff.append(chars[position]);
		}
		if (csrfToken == null) {
			csrfToken = "";
		}
		buff.append(StringDecoder.decode("")).append(csrfToken);
		
		return num + "" + buff.toString() + "" + buff.toString().hashCode() * 4999L + "" + csrfToken;
	}
	
	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}

	public void setAllowDragDropFileUpload(boolean allowDragDropFileUpload) {
		this.allowDragDropFileUpload = allowDragDropFileUpload;
	}
	
	public boolean isAllowDragDropFileUpload() {
		return allowDragDropFileUpload;
	}

	public void setDndUploadWhenNotSupported(String dndUploadWhenNotSupported) {
		this.dndUploadWhenNotSupported = dndUploadWhenNotSupported;
	}
	
	public String getDndUploadWhenNotSupported() {
		return dndUploadWhenNotSupported;
	}

	public void setDndUploadLabelMessage(String dndUploadLabelMessage) {
		this.dndUploadLabelMessage = dndUploadLabelMessage;
	}

	public String getDndUploadLabelMessage() {
		return dndUploadLabelMessage;
	}

	/**
	 * Indicates whether users should be allowed to specify comments about an upload file
	 * Default is TRUE
	 * @param allowComments
	 */
	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}
	
	/**
	 * Returns indication as to whether users are allowed to specify comments about a file being uploaded
	 */
	public boolean isAllowComments() {
		return allowComments;
	}
	

	/**
	 * Sets the name of the custom style class to be used for highlighting the area when a file is dropped over
	 * the rectangle area
	 * @param landingAreaStyleName
	 */
	public void setLandingAreaStyleName(String landingAreaStyleName) {
		this.landingAreaStyleName = landingAreaStyleName;
	}
	
	public String getLandingAreaStyleName() {
		return landingAreaStyleName;
	}

	/**
	 * Returns text of the label that will appear before users can specify any message about the file that
	 * they want to upload to the server. A default text is returned when none is set.
	 */
	public String getLabelForUserComments() {
		if (labelForUserComments==null)
			return StringDecoder.decode("");
		else
			return labelForUserComments;
	}
	
	public void setLabelForUserComments(String labelForUserComments) {
		this.labelForUserComments = labelForUserComments;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	
	public long getServerTime() {
		return serverTime;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}
	
}
