/*
 * Serializable set of client-side settings: permission flags for file operations, service URLs,
 * upload messages, and search and public-link parameters. The UI fills it through setters and
 * reads it through getters. The constructor sets defaults, allowing most file operations but
 * leaving notes, synchronization and searching off. Only getUploadUrl does more than return a
 * field. When a CSRF parameter name is set, it appends a token that getCsrfToken builds afresh
 * from GWT Random values and the stored csrfToken.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable
{
	private boolean isProfessional;
	private String[] topLevelFolders;
	private boolean allowFileNote;
	private boolean allowFileRename;
	private boolean allowSynchronization;
	private boolean allowNewFolderCreation;
	private boolean allowSearchingContents;
	private boolean allowSearching;
	private boolean allowVersioning;
	private boolean allowPublicLinks;
	private boolean fileLockingEnabled;
	private boolean allowRemoteCut;
	private boolean allowRemotePaste;
	private boolean allowRemoteCopy;
	private boolean allowRemoteZipping;
	private boolean allowRemoteUnzipping;
	private boolean allowFileDeletion;
	/**
	 * Initialised here rather than in the constructor, so drag-and-drop upload is off unless
	 * setAllowDragDropUpload turns it on.
	 */
	private boolean allowDragDropUpload = false;
	private boolean notifyCreator;
	private boolean questionBeforeDownload;
	private boolean mandatoryPasswordForPBLinks;
	private int pubLinkExpIndex;
	
	/**
	 * Set to 90 by the constructor.
	 */
	private int numDaysToGoBackForSearch;
	
	private int trialPeriodOver;
	private String uploadMessage;
	private String uploadMessageWhenDndNotSupported;
	private String uploadUrl;
	private String downloadUrl;
	private String previewUrl;
	private String usageTip;
	private String windowTitle;
	private String defaultSubjectUpload;
	private String defaultSubjectDownload;
	/**
	 * When null or empty, getUploadUrl returns the plain upload URL with no token.
	 */
	private String csrfParamForUpload;
	/**
	 * Copied into every generated token; null is treated as empty.
	 */
	private String csrfToken;
	
	public void setNumDaysToGoBackForSearch(int numDaysToGoBackForSearch) {
		this.numDaysToGoBackForSearch = numDaysToGoBackForSearch;
	}
	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}
	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
	}
	public void setAllowSearching(boolean allowSearching) {
		this.allowSearching = allowSearching;
	}
	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}
	public boolean isAllowSearchingContents() {
		return allowSearchingContents;
	}
	public boolean isAllowFileNote() {
		return allowFileNote;
	}
	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public void setAllowRemoteUnzipping(boolean allowRemoteUnzipping) {
		this.allowRemoteUnzipping = allowRemoteUnzipping;
	}
	public void setAllowSynchronization(boolean allowSynchronization) {
		this.allowSynchronization = allowSynchronization;
	}
	public String getDefaultSubjectUpload() {
		return defaultSubjectUpload;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	/**
	 * Each call with a CSRF parameter set draws new random values, so two calls return different
	 * URLs, and a caller needing one stable URL must keep the returned string.
	 */
	public String getUploadUrl() {
		if ((csrfParamForUpload != null)&&(!csrfParamForUpload.isEmpty())) {
			return this.uploadUrl+StringDecoder.decode("")+getCsrfToken();  
		} else {
			return this.uploadUrl;
		}
	}
	public String getUsageTip() {
		return usageTip;
	}
	public void setAllowFileDeletion(boolean allowFileDeletion) {
		this.allowFileDeletion = allowFileDeletion;
	}
	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
	}
	public void setMandatoryPasswordForPBLinks(boolean mandatoryPasswordForPBLinks) {
		this.mandatoryPasswordForPBLinks = mandatoryPasswordForPBLinks;
	}
	public boolean isAllowFileDeletion() {
		return allowFileDeletion;
	}
	public boolean isMandatoryPasswordForPBLinks() {
		return mandatoryPasswordForPBLinks;
	}
	public String getWindowTitle() {
		return windowTitle;
	}
	public void setAllowRemoteCut(boolean allowRemoteCut) {
		this.allowRemoteCut = allowRemoteCut;
	}
	public void setProfessional(boolean isProfessional) {
		this.isProfessional = isProfessional;
	}
	public boolean isAllowSynchronization() {
		return allowSynchronization;
	}
	public boolean isAllowRemoteZipping() {
		return allowRemoteZipping;
	}
	
	/**
	 * Builds the token as rand, then a 20-character random string followed by a separator and
	 * csrfToken, then that string's hash code times 4999, then csrfToken again. The stored token
	 * therefore appears twice in the result.
	 */
	private String getCsrfToken() {
		String id = "";
		char[] chars = StringDecoder.decode("").toCharArray();
		// The multiplier is long, so the product cannot overflow int: a draw of 1,000,000 gives
		// 4,931,000,000, which is larger than Integer.MAX_VALUE.
		long rand = Random.nextInt(Integer.MAX_VALUE) * 4931L;
		StringBuffer sb = new StringBuffer();
		// The 20 characters are drawn independently from the decoded alphabet, so repeats are
		// allowed.
		for (int i = 0; i < 20; i++) {
			int c = Random.nextInt(chars.length-1);
			sb.append(chars[c]);
		}
		// Without this, appending a null token would insert the text "null".
		if (csrfToken == null) {
			csrfToken = "";
		}
		sb.append(StringDecoder.decode(""));
		sb.append(csrfToken);
		// The final token has rand, the random string, a number based on the hash code of the random string, and the csrf token
		id =  rand + ""+ sb.toString() + ""+ sb.toString().hashCode() * 4999L + "" + csrfToken;
		return id;
	}	

	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}

	public boolean isAllowDragDropUpload() {
		return allowDragDropUpload;
	}

	/**
	 * Fields not set here keep Java defaults: fileLockingEnabled, isProfessional and
	 * mandatoryPasswordForPBLinks are false, pubLinkExpIndex is 6, and the URLs are null until
	 * their setters run.
	 */
	public ConfigParamHolder() {
		// Set defaults
		allowFileDeletion = true;
		allowNewFolderCreation = true;
		allowFileRename = true;
		allowVersioning = true;
		allowRemoteCopy = true;
		allowRemotePaste = true;
		allowPublicLinks = true;
		allowRemoteCut = true;
		allowFileNote = false;
		allowSynchronization = false;
		allowSearching = false;
		allowSearchingContents = false;
		notifyCreator = true;
		questionBeforeDownload = false;
		allowRemoteZipping = true;
		allowRemoteUnzipping = true;
    	// These two defaults are replaced whenever setUploadMessage or
    	// setUploadMessageWhenDndNotSupported is called.
    	uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";
    	uploadMessageWhenDndNotSupported = "Click the button on right to upload files";		
		numDaysToGoBackForSearch = 90;
		// Public-link expiry is stored as an index, not as a duration.
		pubLinkExpIndex = 6;
	}
	public void setTopLevelFolders(String[] topLevelFolders) {
		this.topLevelFolders = topLevelFolders;
	}
	public boolean isFileLockingEnabled() {
		return fileLockingEnabled;
	}
	public boolean isAllowRemoteUnzipping() {
		return allowRemoteUnzipping;
	}
	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}
	public int getNumDaysToGoBackForSearch() {
		return numDaysToGoBackForSearch;
	}
	public boolean isAllowRemoteCut() {
		return allowRemoteCut;
	}
	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}
	public String getUploadMessageWhenDndNotSupported() {
		return uploadMessageWhenDndNotSupported;
	}
	public String getUploadMessage() {
		return uploadMessage;
	}
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}
	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}
	public void setFileLockingEnabled(boolean fileLockingEnabled) {
		this.fileLockingEnabled = fileLockingEnabled;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setAllowRemotePaste(boolean allowRemotePaste) {
		this.allowRemotePaste = allowRemotePaste;
	}
	public boolean isAllowNewFolderCreation() {
		return allowNewFolderCreation;
	}
	public void setAllowRemoteCopy(boolean allowRemoteCopy) {
		this.allowRemoteCopy = allowRemoteCopy;
	}
	public boolean isAllowFileRename() {
		return allowFileRename;
	}
	public void setUploadMessageWhenDndNotSupported(String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}
	public boolean isNotifyCreator() {
		return notifyCreator;
	}
	public void setAllowDragDropUpload(boolean allowDragDropUpload) {
		this.allowDragDropUpload = allowDragDropUpload;
	}
	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}
	public boolean isAllowSearching() {
		return allowSearching;
	}
	public String getDefaultSubjectDownload() {
		return defaultSubjectDownload;
	}
	public void setAllowRemoteZipping(boolean allowRemoteZipping) {
		this.allowRemoteZipping = allowRemoteZipping;
	}
	public void setAllowSearchingContents(boolean allowSearchingContents) {
		this.allowSearchingContents = allowSearchingContents;
	}
	public void setAllowFileRename(boolean allowFileRename) {
		this.allowFileRename = allowFileRename;
	}
	public boolean isAllowVersioning() {
		return allowVersioning;
	}
	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}
	public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
		this.allowNewFolderCreation = allowNewFolderCreation;
	}
	public void setNotifyCreator(boolean notifyCreator) {
		this.notifyCreator = notifyCreator;
	}
	public boolean isAllowRemoteCopy() {
		return allowRemoteCopy;
	}
	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}
	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}
	public boolean isProfessional() {
		return isProfessional;
	}
	/**
	 * Returns the stored array itself, so changes made by a caller are seen by this holder.
	 */
	public String[] getTopLevelFolders() {
		return topLevelFolders;
	}
	public boolean isAllowRemotePaste() {
		return allowRemotePaste;
	}
}
