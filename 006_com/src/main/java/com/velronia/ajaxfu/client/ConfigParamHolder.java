/*
 * A serializable holder for the upload settings the server sends over GWT RPC: URLs, drag-and-drop
 * and comment switches, label texts, a style name, server time and CSRF data. When a CSRF
 * parameter name is set, getUploadUrl appends a freshly generated token string, so each call
 * returns a different URL.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable {
	/**
	 * Comments are on by default unless the server sends false.
	 */
	private boolean allowComments = true;
	private String uploadUrl;
	private String failureUrl;
	private String successUrl;
	private boolean allowDragDropFileUpload;
	private String labelForUserComments;
	private String dndUploadLabelMessage;
	private String landingAreaStyleName;
	private String dndUploadWhenNotSupported;
	private long serverTime;
	private String csrfParamForUpload;
	private String csrfToken;
	
	
	public String getDndUploadLabelMessage() {
		return dndUploadLabelMessage;
	}
	public void setDndUploadLabelMessage(String dndUploadLabelMessage) {
		this.dndUploadLabelMessage = dndUploadLabelMessage;
	}
	/**
	 * A null label falls back to a decoded default text.
	 */
	public String getLabelForUserComments() {
		if(labelForUserComments==null)
			return StringDecoder.decode(""); //$NON-NLS-1$
		else
			return labelForUserComments;
	}
	public void setLabelForUserComments(String labelForUserComments) {
		this.labelForUserComments = labelForUserComments;
	}
	public boolean isAllowDragDropFileUpload() {
		return allowDragDropFileUpload;
	}
	public void setAllowDragDropFileUpload(boolean allowDragDropFileUpload) {
		this.allowDragDropFileUpload = allowDragDropFileUpload;
	}
	public boolean isAllowComments() {
		return allowComments;
	}
	public void setAllowComments(boolean allowComments) {
		this.allowComments = allowComments;
	}
	/**
	 * A null or empty CSRF parameter name returns the bare URL. Otherwise the URL is followed by a
	 * decoded separator and a new getCsrfToken value.
	 */
	public String getUploadUrl() {
		if(csrfParamForUpload==null || csrfParamForUpload.isEmpty())
			return uploadUrl;
		else
			return uploadUrl + StringDecoder.decode("") + getCsrfToken();
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public String getSuccessUrl() {
		return successUrl;
	}
	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}
	public String getFailureUrl() {
		return failureUrl;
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
	public String getDndUploadWhenNotSupported() {
		return dndUploadWhenNotSupported;
	}
	public void setDndUploadWhenNotSupported(String dndUploadWhenNotSupported) {
		this.dndUploadWhenNotSupported = dndUploadWhenNotSupported;
	}
	public long getServerTime() {
		return serverTime;
	}
	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}
	public String getCsrfParamForUpload(){
		return this.csrfParamForUpload;
	}
	
	public void setCsrfToken(String token) {
		csrfToken = token;
	}
	
	/*
	 * Builds a new value on every call.
	 * Format: <scaled random number> + <20 random characters, separator, token> + <scaled hash of that text> + <token>
	 */
	private String getCsrfToken(){
		char[] ranges = StringDecoder.decode("").toCharArray();
		// A random int below Integer.MAX_VALUE is multiplied by 4931 as a long, so it cannot
		// overflow. For example, 2147483646 * 4931 is about 1.06e13.
		long firstRandomInteger = Random.nextInt(Integer.MAX_VALUE);
		firstRandomInteger = firstRandomInteger * 4931;
				
		StringBuffer secondRandomRange = new StringBuffer();
		int secondRandomRangeMaxLength=20;
		for(int i=0; i<secondRandomRangeMaxLength; i++) {
			// The index never exceeds ranges.length - 2. Twenty characters are drawn this way.
			int index = Random.nextInt(ranges.length-1);
			secondRandomRange.append(ranges[index]);
		}
		
		// A null token becomes "", so the text never contains "null".
		if(csrfToken==null)
			csrfToken="";
		secondRandomRange.append(StringDecoder.decode("")).append(csrfToken);
		String secondRandomRangeStr = secondRandomRange.toString();
		// hashCode can be negative, and widening it to long before multiplying avoids int
		// overflow. For example, -7 * 4999 = -34993, so this part may carry a minus sign.
		long secondRandomRangeHash = secondRandomRangeStr.hashCode();
		secondRandomRangeHash = secondRandomRangeHash * 4999;
		
		
		// The "" pieces only force string joining. The token appears twice: once inside the hashed
		// middle text and once at the end.
		return firstRandomInteger + "" + secondRandomRangeStr + "" + secondRandomRangeHash + "" + csrfToken;
	}
}
