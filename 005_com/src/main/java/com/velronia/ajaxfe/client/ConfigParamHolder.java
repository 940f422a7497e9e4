/*
 * Serializable holder for client-side configuration: permission flags, URLs, messages and limits,
 * filled through setters and read through getters. Most permission flags default to true, while
 * searching, content search, file notes, synchronization and drag-and-drop upload default to
 * false. getUploadUrl is the only method that computes anything. When a CSRF upload parameter is
 * set, it appends a token that getCsrfToken builds freshly on each call with GWT's Random and the
 * server-supplied token.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable {
	private String windowTitle;
	
	/**
	 * These flags start true, so each feature stays enabled unless a setter turns it off.
	 */
	private boolean allowFileDeletion = true ;
	private boolean allowFileRename = true ;
	private boolean allowRemotePaste = true ;
	private boolean allowRemoteCut = true ;
	private boolean allowRemoteCopy = true ;
	private boolean allowRemoteZipping = true ;
	private boolean allowRemoteUnzipping = true ;
	private boolean allowPublicLinks = true ;
	private boolean allowNewFolderCreation = true ;
	private String downloadUrl;
	private String previewUrl;
	/**
	 * Default upload prompt, used until setUploadMessage replaces it; the no-drag-and-drop message
	 * below works the same way.
	 */
	private String uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";
	private String[] topLevelFolders ;
	private boolean questionBeforeDownload = false;
	private String defaultSubjectUpload;
	private String defaultSubjectDownload;
	/**
	 * Default search span of 90 days; the setter accepts any int, with no range check.
	 */
	private int numDaysToGoBackForSearch = 90 ;
	private boolean notifyCreator = true ;
	private String uploadMessageWhenDndNotSupported = "Click the button on right to upload files" ;
	private boolean isProfessional ;
	private String usageTip;
	private String uploadUrl ;
	private boolean allowVersioning = true;
	/**
	 * Stored as an int rather than a flag and returned exactly as set.
	 */
	private int trialPeriodOver ; 
	private boolean fileLockingEnabled ;
	/**
	 * Server-supplied token. getCsrfToken appends it to every generated token and turns null into
	 * an empty string.
	 */
	private String csrfToken ;
	/**
	 * When non-null and non-empty, getUploadUrl appends a generated token to the upload URL.
	 */
	private String csrfParamForUpload;
	/**
	 * Off by default, unlike the permission flags above.
	 */
	private boolean allowSearching = false ;
	/**
	 * Defaults to index 6 and is stored as given.
	 */
	private int pubLinkExpIndex = 6 ;
	private boolean allowSearchingContents = false ;
	private boolean mandatoryPasswordForPBLinks ;
	private boolean allowFileNote = false ;
	private boolean selectFoldersForSelectAll = true ;
	private boolean allowSynchronization = false ;
	private boolean allowDragDropUpload = false ;
	
	public boolean isAllowFileNote() {
		return allowFileNote ;
	}

	/**
	 * Joins four parts as strings: a random number times 4931, then a buffer, then the buffer's
	 * hashCode times 4999, then the server token. The buffer holds 20 random characters from a
	 * decoded alphabet, a decoded separator and the server token. For example, a random value of 2
	 * starts the token with 9862.
	 */
	private String getCsrfToken() {
		char[] chars = StringDecoder.decode("").toCharArray() ;
		// The long literal keeps the product from overflowing int: a value near Integer.MAX_VALUE
		// times 4931 is about 1.06e13, far above the int maximum of about 2.1e9.
		long a = Random.nextInt(Integer.MAX_VALUE) * 4931L ;
		StringBuffer buf = new StringBuffer() ;
		for (int i=0; i<20; i++){
			int ind = Random.nextInt(chars.length-1);
			buf.append(chars[ind]) ;
		}
		
		// This also writes the empty string back to the field, so later calls and getters see an
		// empty token instead of null.
		if (csrfToken == null){
			csrfToken = "" ;
		}
		
		buf.append(StringDecoder.decode("")) ;
		buf.append(csrfToken) ;
		
		// hashCode can be negative, so the middle number may carry a minus sign; int times 4999L
		// is computed as a long and cannot overflow.
		String token = a+""+buf.toString()+""+(buf.toString().hashCode() * 4999L)+""+csrfToken ;
		
		return token ; 
	}
	public String getDefaultSubjectUpload() {
		return defaultSubjectUpload;
	}

	public boolean isAllowFileRename() {
		return allowFileRename;
	}

	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}


	public boolean isAllowRemoteCut() {
		return allowRemoteCut;
	}


	public boolean isAllowVersioning() {
		return allowVersioning;
	}

	public int getNumDaysToGoBackForSearch() {
		return numDaysToGoBackForSearch;
	}
	public boolean isProfessional() {
		return isProfessional;
	}
	public void setSelectFoldersForSelectAll(boolean selectFoldersForSelectAll) {
		this.selectFoldersForSelectAll = selectFoldersForSelectAll;
	}
	public boolean isMandatoryPasswordForPBLinks() {
		return mandatoryPasswordForPBLinks;
	}
	public boolean isAllowRemoteUnzipping() {
		return allowRemoteUnzipping;
	}
	public boolean isAllowNewFolderCreation() {
		return allowNewFolderCreation;
	}
	public void setUploadMessageWhenDndNotSupported(
			String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}


	public boolean isAllowRemoteZipping() {
		return allowRemoteZipping;
	}


	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}


	public void setAllowRemoteUnzipping(boolean allowRemoteUnzipping) {
		this.allowRemoteUnzipping = allowRemoteUnzipping;
	}


	public void setAllowRemoteCut(boolean allowRemoteCut) {
		this.allowRemoteCut = allowRemoteCut;
	}


	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}
	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}
	public void setMandatoryPasswordForPBLinks(
			boolean mandatoryPasswordOnPBUploadLink) {
		this.mandatoryPasswordForPBLinks = mandatoryPasswordOnPBUploadLink;
	}


	/**
	 * Stores the caller's array by reference; getTopLevelFolders returns that same array, so
	 * changes to it show up in both places.
	 */
	public void setTopLevelFolders(String[] topLevelFolders) {
		this.topLevelFolders = topLevelFolders;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	/**
	 * Every call makes a new token, so two calls return different URLs. Without the CSRF
	 * parameter, uploadUrl comes back unchanged, null included.
	 */
	public String getUploadUrl() {
		if (csrfParamForUpload != null && ! csrfParamForUpload.isEmpty()){
			return uploadUrl+StringDecoder.decode("")+getCsrfToken() ;
		}
		return uploadUrl;
	}

	public void setAllowFileDeletion(boolean allowFileDeletion) {
		this.allowFileDeletion = allowFileDeletion;
	}

	public void setNumDaysToGoBackForSearch(int numDaysToGoBackForSearch) {
		this.numDaysToGoBackForSearch = numDaysToGoBackForSearch;
	}


	public void setAllowRemoteZipping(boolean allowRemoteZipping) {
		this.allowRemoteZipping = allowRemoteZipping;
	}


	public boolean isAllowRemoteCopy() {
		return allowRemoteCopy;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}


	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}


	public boolean isAllowFileDeletion() {
		return allowFileDeletion;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}


	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}

	public void setAllowRemotePaste(boolean allowRemotePaste) {
		this.allowRemotePaste = allowRemotePaste;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getUploadMessage() {
		return uploadMessage;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
	}

	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}

	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}

	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}

	public boolean isAllowDragDropUpload() {
		return allowDragDropUpload;
	}
	public boolean isAllowSearching() {
		return allowSearching;
	}
	public String getWindowTitle() {
		return windowTitle;
	}

	public void setAllowRemoteCopy(boolean allowRemoteCopy) {
		this.allowRemoteCopy = allowRemoteCopy;
	}

	public void setProfessional(boolean isProfessional) {
		this.isProfessional = isProfessional;
	}

	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}

	public boolean isSelectFoldersForSelectAll() {
		return selectFoldersForSelectAll;
	}
	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}
	public void setAllowSynchronization(boolean allowSynchronization) {
		this.allowSynchronization = allowSynchronization;
	}



	public void setAllowSearching(boolean allowSearching) {
		this.allowSearching = allowSearching;
	}


	public boolean isAllowRemotePaste() {
		return allowRemotePaste;
	}



	public void setAllowDragDropUpload(boolean dragdropUpload) {
		this.allowDragDropUpload = dragdropUpload;
	}
	/**
	 * Content search has its own flag and does not depend on allowSearching here.
	 */
	public void setAllowSearchingContents(boolean allowSearchingContents) {
		this.allowSearchingContents = allowSearchingContents;
	}

	public String getUploadMessageWhenDndNotSupported() {
		return uploadMessageWhenDndNotSupported;
	}
	public void setAllowFileRename(boolean allowFileRename) {
		this.allowFileRename = allowFileRename;
	}
	public boolean isFileLockingEnabled() {
		return fileLockingEnabled;
	}
	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}
	public String getDefaultSubjectDownload() {
		return defaultSubjectDownload;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String[] getTopLevelFolders() {
		return topLevelFolders;
	}


	public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
		this.allowNewFolderCreation = allowNewFolderCreation;
	}


	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
	}


	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}

	/**
	 * Defaults to true when never set.
	 */
	public void setNotifyCreator(boolean notifyCreator) {
		this.notifyCreator = notifyCreator;
	}

	public String getUsageTip() {
		return usageTip;
	}

	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}

	public boolean isNotifyCreator() {
		return notifyCreator;
	}
	public void setFileLockingEnabled(boolean fileLockingEnabled) {
		this.fileLockingEnabled = fileLockingEnabled;
	}

	public boolean isAllowSearchingContents() {
		return allowSearchingContents;
	}
	public boolean isAllowSynchronization() {
		return allowSynchronization;
	}

}
