/*
 * Holds client-side configuration: top-level folders, window and upload texts, URLs, and
 * permission flags for file operations, links, search and versioning, each with a getter and
 * setter. The constructor fills in defaults, so every flag has a value even if only some setters
 * are called. getUploadUrl is the one accessor with logic: when an upload CSRF parameter is
 * configured, it appends a freshly generated token built from random characters and the stored
 * csrfToken.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable{
	
	/**
	 * Stored and returned as the same array reference, with no copy.
	 */
	private String[] topLevelFolders;
	private String windowTitle;
	private int trialPeriodOver;
	/**
	 * Not set in the constructor, so this flag, fileLockingEnabled and mandatoryPasswordForPBLinks
	 * all start false.
	 */
	private boolean isProfessional;
	private boolean allowNewFolderCreation;
	private boolean allowPublicLinks;
	private boolean allowVersioning;
	private boolean allowFileRename;
	private boolean allowFileDeletion;
	private boolean allowSynchronization;
	private boolean allowSearching;
	private boolean allowSearchingContents;
	private String usageTip;
	private boolean notifyCreator;
	private String uploadUrl;
	private String uploadMessage;
	/**
	 * The constructor leaves this alone, so drag-and-drop upload stays off until
	 * setAllowDragDropUpload(true) is called.
	 */
	private boolean allowDragDropUpload = false;
	private String uploadMessageWhenDndNotSupported;

	private boolean allowRemoteZipping;
	private boolean allowRemoteUnzipping;
	private boolean allowRemoteCopy;
	private boolean allowRemotePaste;
	private boolean allowRemoteCut;;
	private int numDaysToGoBackForSearch;
	private boolean fileLockingEnabled;
	private boolean allowFileNote;
	private int pubLinkExpIndex;
	private String previewUrl;
	private boolean questionBeforeDownload;
	private String downloadUrl;
	private boolean mandatoryPasswordForPBLinks;
	
	private String defaultSubjectDownload;;
	private String defaultSubjectUpload;;
	/**
	 * Only whether this is empty is checked: null or empty leaves the upload URL bare, and any
	 * other value makes getUploadUrl append a token. The value itself is never put into the URL.
	 */
	private String csrfParamForUpload;
	
	/**
	 * Each token that getCsrfToken builds embeds the value set here twice.
	 */
	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}
	
	private String csrfToken; // CSRF token appended to the upload url
	
	public boolean isNotifyCreator() {
		return notifyCreator;
	}

	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
	}

	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}

	public boolean isAllowFileDeletion() {
		return allowFileDeletion;
	}

	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}

	public boolean isAllowRemoteCopy() {
		return allowRemoteCopy;
	}
	
	public void setAllowRemoteCopy(boolean allowRemoteCopy) {
		this.allowRemoteCopy = allowRemoteCopy;
	}
	
	public void setUploadMessageWhenDndNotSupported(
			String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}

	public void setProfessional(boolean isProfessional) {
		this.isProfessional = isProfessional;
	}

  
	/**
	 * getUploadUrl uses this value only as an on/off switch.
	 */
	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}

	public boolean isAllowSynchronization() {
		return allowSynchronization;
	}

	public boolean isAllowDragDropUpload() {
		return allowDragDropUpload;
	}

	public void setAllowFileRename(boolean allowFileRename) {
		this.allowFileRename = allowFileRename;
	}

	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}
	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}
	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}

	/**
	 * Each call with a configured parameter builds a new token, so two calls return different
	 * URLs; uploadUrl itself is never changed.
	 */
	public String getUploadUrl() {
		
		// Get csrf token and add to the upload url only
		// if it is required
		if (csrfParamForUpload == null || csrfParamForUpload.isEmpty()) {
			return uploadUrl;
		}
		
		// A decoded constant joins the URL and the token.
		return uploadUrl + StringDecoder.decode( "" ) + getCsrfToken();
	}

	public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
		this.allowNewFolderCreation = allowNewFolderCreation;
	}

	public boolean isAllowRemoteUnzipping() {
		return allowRemoteUnzipping;
	}
	
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
	public String getUploadMessage() {
		return uploadMessage;
	}
	
	public boolean isFileLockingEnabled() {
		return fileLockingEnabled;
	}
	public void setAllowSynchronization(boolean allowSynchronization) {
		this.allowSynchronization = allowSynchronization;
	}
	
	public boolean isAllowRemoteCut() {
		return allowRemoteCut;
	}

	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}

	public void setNotifyCreator(boolean notifyCreator){
		this.notifyCreator=notifyCreator;
	}

	public boolean isMandatoryPasswordForPBLinks() {
		return mandatoryPasswordForPBLinks;
	}

	public String getDefaultSubjectDownload() {
		return defaultSubjectDownload;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String[] getTopLevelFolders() {
		return topLevelFolders;
	}

	public int getNumDaysToGoBackForSearch() {
		return numDaysToGoBackForSearch;
	}

	public void setAllowFileDeletion(boolean allowFileDeletion) {
		this.allowFileDeletion = allowFileDeletion;
	}

	public String getDefaultSubjectUpload() {
		return defaultSubjectUpload;
	}

	public boolean isAllowSearchingContents() {
		return allowSearchingContents;
	}

	public boolean isAllowSearching() {
		return allowSearching;
	};
	
	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}
	
	public void setAllowSearching(boolean allowSearching) {
		this.allowSearching = allowSearching;
	}
	
	public void setAllowRemoteZipping(boolean allowRemoteZipping) {
		this.allowRemoteZipping = allowRemoteZipping;
	}
	
	public boolean isAllowRemotePaste() {
		return allowRemotePaste;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	/**
	 * Defaults turn on file deletion, rename, new folders, public links, versioning, creator
	 * notification, and remote copy, cut, paste, zip and unzip. They turn off file notes,
	 * searching, content search, synchronization and the question before download.
	 */
	public ConfigParamHolder(){
		
		allowFileDeletion = true;
		allowFileNote = false;
		allowFileRename = true;
		allowNewFolderCreation = true;
		allowPublicLinks = true;
		allowRemoteCopy = true;
		allowRemoteCut = true;
		allowRemotePaste = true;
		allowRemoteUnzipping = true;
		allowRemoteZipping = true;
		allowSearching = false;
		allowSearchingContents = false;
		allowSynchronization = false;
		allowVersioning = true;
		notifyCreator = true;
		// These ints get no range check in their setters, so any value passed in is kept as is.
		numDaysToGoBackForSearch = 90;
		pubLinkExpIndex = 6;
		questionBeforeDownload = false;
		// Fixed English defaults that setUploadMessage and setUploadMessageWhenDndNotSupported
		// replace.
		uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";
		uploadMessageWhenDndNotSupported = "Click the button on right to upload files";
	}
	public void setUploadUrl( String uploadUrl ) {
		this.uploadUrl = uploadUrl;
	}
	public void setAllowRemoteUnzipping(boolean allowRomoteUnzipping) {
		this.allowRemoteUnzipping = allowRomoteUnzipping;
	}
	public boolean isProfessional() {
		return isProfessional;
	}
	public String getUsageTip() {
		return usageTip;
	}
	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}
	public void setFileLockingEnabled(boolean fileLockingEnabled) {
		this.fileLockingEnabled = fileLockingEnabled;
	}
  public void setPreviewUrl(String previewUrl) {
  	this.previewUrl = previewUrl;
  }
	public void setAllowRemoteCut(boolean allowRemoteCut) {
		this.allowRemoteCut = allowRemoteCut;
	}
	
	/**
	 * Generate a reasonably unique CSRF token
	 */
	private String getCsrfToken() {
		
		String chars = StringDecoder.decode( "" );
    
    char arr[] = chars.toCharArray();
    
    // GWT's Random.nextInt(bound) returns 0 to bound-1. Multiplying by 4931 in a long cannot
    // overflow; for example, 2 becomes 9862.
    long seed = Random.nextInt( Integer.MAX_VALUE );
    
    seed = seed * 4931;
    
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<20; i++){
    	sb.append( arr[Random.nextInt( arr.length - 1 )]);
    }

    // A null token is replaced with an empty one and stored back in the field, so later calls also
    // see it as empty.
    if ( csrfToken == null ){
    	csrfToken = "";
    }
    
    sb.append(StringDecoder.decode( "" )).append(csrfToken);
    
    String tokeninfo = "";
    tokeninfo += seed + "";
    tokeninfo += sb.toString() + "";
    // hashCode is widened to long before multiplying, so the product cannot overflow. For example,
    // a hash of -3 gives -14997, and the minus sign becomes part of the token text.
    tokeninfo += ((long)sb.toString().hashCode() * 4999) + "";
    tokeninfo += csrfToken;
    
    return tokeninfo;
	}
	public void setDownloadUrl(String downloadUrl) {
		
		this.downloadUrl = downloadUrl;
	}
	public boolean isAllowNewFolderCreation() {
		return allowNewFolderCreation;
	}
	public void setTopLevelFolders(String[] topLevelFolders) {
		this.topLevelFolders = topLevelFolders;
	}
	public void setMandatoryPasswordForPBLinks(boolean mandatoryPublicLinkPassword) {
		this.mandatoryPasswordForPBLinks = mandatoryPublicLinkPassword;
	}
	public String getUploadMessageWhenDndNotSupported() {
		return uploadMessageWhenDndNotSupported;
	}
	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
	}
	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}
	public void setAllowDragDropUpload(boolean allowDragDropUpload) {
		this.allowDragDropUpload = allowDragDropUpload;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public boolean isAllowFileNote() {
		return allowFileNote;
	}
	public void setAllowSearchingContents(boolean allowSearchingContents) {
		this.allowSearchingContents = allowSearchingContents;
	}
	public boolean isAllowFileRename() {
		return allowFileRename;
	}
	public void setNumDaysToGoBackForSearch(int numDaysToGoBackForSearch) {
		this.numDaysToGoBackForSearch = numDaysToGoBackForSearch;
	}
	public boolean isAllowRemoteZipping() {
		return allowRemoteZipping;
	}
	
	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}
	
	public void setAllowRemotePaste(boolean allowRemotePaste) {
		this.allowRemotePaste = allowRemotePaste;
	}
	
	public boolean isAllowVersioning() {
		return allowVersioning;
	}

	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}
}
