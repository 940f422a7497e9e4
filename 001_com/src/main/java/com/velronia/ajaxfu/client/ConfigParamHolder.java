package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Holds the configuration parameters sent from the server to the client.
 */

public class ConfigParamHolder implements Serializable {

	/**
	 * Url to redirect the user to when the upload succeeded.
	 */
	private String successUrl;
	/**
	 * URL the files are uploaded to.
	 */
	private String uploadUrl;
	/**
	 * URL to redirect user to when the upload failed.
	 */
	private String failureUrl;
	/**
	 * This is the label shown on the text box where the user can enter comments
	 * for files.
	 */
	private String labelForUserComments;
	/**
	 * If allowDragDropFileUpload property is true, then the drag and drop area
	 * is shown; otherwise, an ordinary HTML form.
	 */
	private boolean allowDragDropFileUpload;
	/**
	 * A flag indicating if comments are allowed for files or not. It is
	 * defaulted to TRUE.
	 */
	private boolean allowComments = true;
	/**
	 * A message displayed on the drag and drop area.
	 */
	private String dndUploadLabelMessage;
	/**
	 * The message shown when the DnD upload is not supported for the browser.
	 */
	private String dndUploadWhenNotSupported;
	/**
	 * The server time.
	 */
	private long serverTime;

	/**
	 * The CSRF token returned by the server
	 */
	private String csrfToken;
	
	/**
	 * The CSRF token name (or parameter name) expected by the server
	 */
	private String csrfParamForUpload;
	
	public void setCsrfToken(String x) {
		csrfToken = x;
	}
	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}

	public String getLabelForUserComments() {
		if (labelForUserComments == null) {
			return StringDecoder.decode("");
		}
		return labelForUserComments;
		
	}

	public void setDndUploadWhenNotSupported(String x) {
		dndUploadWhenNotSupported = x;
	}

	public void setCsrfParamForUpload(String string) {
		csrfParamForUpload = string;
	}

	public String getUploadUrl() {

		if (csrfParamForUpload == null || csrfParamForUpload.isEmpty()) {
			return uploadUrl;
		} else {
			return uploadUrl + StringDecoder.decode("") + getCsrfToken();
		}
	}

	public void setSuccessUrl(String x) {
		successUrl = x;
	}

	public void setUploadUrl(String x) {
		uploadUrl = x;
	}

	private String getCsrfToken() {
		
		// Characters the random part of the token is built from
		char[] baseChars = StringDecoder.decode("").toCharArray();
		
		long tokenPrefix = Random.nextInt(Integer.MAX_VALUE) * 4931L;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			int idx = Random.nextInt(baseChars.length-1);
			sb.append(baseChars[idx]);
		}

		if (csrfToken == null) {
			csrfToken = "";
		}		
		
		sb.append(StringDecoder.decode("")).append(csrfToken);		
		return tokenPrefix
				+ "" + sb.toString()
				+ "" + (sb.toString().hashCode() * 4999L)
				+ "" + csrfToken;
	}

	public void setDndUploadLabelMessage(String x) {
		dndUploadLabelMessage = x;
	}

	public String getFailureUrl() {
		return failureUrl;
	}

	public boolean isAllowComments() {
		return allowComments;
	}

	public String getDndUploadWhenNotSupported() {
		return dndUploadWhenNotSupported;
	}

	public void setFailureUrl(String x) {
		failureUrl = x;
	}

	public String getDndUploadLabelMessage() {
		return dndUploadLabelMessage;
	}

	public void setLabelForUserComments(String x) {
		labelForUserComments = x;
	}

	public void setAllowComments(boolean x) {
		allowComments = x;
	}

	/**
	 * Returns the value of the server time
	 * 
	 * @return the server time
	 */
	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long x) {
		serverTime = x;
	}

	public boolean isAllowDragDropFileUpload() {
		return allowDragDropFileUpload;
	}

	public String getSuccessUrl() {
		return successUrl;
	}

	public void setAllowDragDropFileUpload(boolean x) {
		allowDragDropFileUpload = x;
	}

}
