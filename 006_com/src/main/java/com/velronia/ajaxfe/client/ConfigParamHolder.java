/*
 * Holds the client-side settings that the RPC call getConfigParameters delivers, as one
 * serializable bean of feature flags, limits, URLs and messages. The constructor sets defaults for
 * most flags, a search window of 90 days and the two upload messages. Everything else keeps Java
 * defaults until a setter runs. Getters and setters read and write single fields, except
 * getUploadUrl. Once a non-empty CSRF upload parameter is set, getUploadUrl appends a freshly
 * built token from the private getCsrfToken. That token embeds the value given to setCsrfToken, so
 * both CSRF setters should run before the upload URL is read.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Implements Serializable so it can travel as the return value of getConfigParameters.
 */
public class ConfigParamHolder implements Serializable {

    /**
     * Set to 90 by the constructor; its setter stores any int as given, including zero or negative
     * values.
     */
    private int numDaysToGoBackForSearch;

    /**
     * The only flag initialised at its declaration; the constructor leaves it alone, so it stays
     * false until setAllowDragDropUpload(true) runs.
     */
    private boolean allowDragDropUpload = false;
    /**
     * The constructor gives every flag here a value except fileLockingEnabled, isProfessional and
     * mandatoryPasswordForPBLinks, which start as false by Java default.
     */
    private boolean allowFileDeletion, allowFileNote, allowFileRename, allowNewFolderCreation, allowPublicLinks, allowRemoteCopy, allowRemoteCut, 
        allowRemotePaste, allowRemoteUnzipping, allowRemoteZipping, allowSearching, allowSearchingContents, allowSynchronization, allowVersioning, 
        fileLockingEnabled, isProfessional, mandatoryPasswordForPBLinks, notifyCreator, questionBeforeDownload, 
        selectFoldersForSelectAll;
    /**
     * pubLinkExpIndex starts at 6 from the constructor and trialPeriodOver at 0; neither setter
     * checks bounds.
     */
    private int pubLinkExpIndex, trialPeriodOver;
    /**
     * Only the two upload messages get defaults; the rest are null until set, so getters such as
     * getWindowTitle or getDownloadUrl can return null.
     */
    private String csrfToken, csrfParamForUpload, defaultSubjectDownload, defaultSubjectUpload, downloadUrl, uploadUrl, previewUrl, 
    uploadMessage, uploadMessageWhenDndNotSupported, usageTip, windowTitle;
    /**
     * Null until setTopLevelFolders runs; the getter returns the stored array itself, so element
     * changes made by one caller are seen by every later reader.
     */
    private String[] topLevelFolders;

    public int getTrialPeriodOver() {
        return trialPeriodOver;
    }

    public String getDefaultSubjectUpload() {
        return defaultSubjectUpload;
    }

    public void setAllowRemoteCut (boolean allowRemoteCut) {
        this.allowRemoteCut = allowRemoteCut;
    }

    /**
     * Each call with a non-empty csrfParamForUpload builds a new random token, so two calls give
     * different URLs. A null or empty parameter returns uploadUrl unchanged. Only the parameter's
     * presence matters here; its text is not put into the URL.
     */
    public String getUploadUrl() {
        if (csrfParamForUpload != null && !csrfParamForUpload.isEmpty()) {
            return uploadUrl + StringDecoder.decode("") + getCsrfToken();
        } else
            return uploadUrl;
    }

    public boolean isProfessional() {
        return isProfessional;
    }

    public void setAllowDragDropUpload(boolean allowDragDropUpload) {
        this.allowDragDropUpload = allowDragDropUpload;
    }

    public boolean isAllowVersioning() {
        return allowVersioning;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getDefaultSubjectDownload() {
        return defaultSubjectDownload;
    }

    public void setAllowRemotePaste (boolean allowRemotePaste) {
        this.allowRemotePaste = allowRemotePaste;
    }

    public void setAllowRemoteCopy (boolean allowRemoteCopy) {
        this.allowRemoteCopy = allowRemoteCopy;
    }

    public boolean isAllowFileRename() {
        return allowFileRename;
    }

    public void setMandatoryPasswordForPBLinks (boolean mandatoryPasswordForPBLinks) {
        this.mandatoryPasswordForPBLinks = mandatoryPasswordForPBLinks;
    }

    public boolean isFileLockingEnabled() {
        return fileLockingEnabled;
    }

    public void setFileLockingEnabled(boolean fileLockingEnabled) {
        this.fileLockingEnabled = fileLockingEnabled;
    }

    public void setAllowVersioning(boolean allowVersioning) {
        this.allowVersioning = allowVersioning;
    }

    public boolean isAllowRemotePaste() {
        return allowRemotePaste;
    }

    public void setSelectFoldersForSelectAll(boolean selectFoldersForSelectAll) {
        this.selectFoldersForSelectAll = selectFoldersForSelectAll;
    }

    public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
        this.allowNewFolderCreation = allowNewFolderCreation;
    }

    public void setAllowRemoteUnzipping (boolean allowRemoteUnzipping) {
        this.allowRemoteUnzipping = allowRemoteUnzipping;
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public boolean isAllowNewFolderCreation() {
        return allowNewFolderCreation;
    }

    public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
        this.questionBeforeDownload = questionBeforeDownload;
    }

    public boolean isAllowFileDeletion() {
        return allowFileDeletion;
    }

    public boolean isAllowRemoteZipping() {
        return allowRemoteZipping;
    }

    public void setAllowFileDeletion(boolean allowFileDeletion) {
        this.allowFileDeletion = allowFileDeletion;
    }

    public boolean isMandatoryPasswordForPBLinks() {
        return mandatoryPasswordForPBLinks;
    }

    public void setAllowRemoteZipping (boolean allowRemoteZipping) {
        this.allowRemoteZipping = allowRemoteZipping;
    }

    public String getCsrfParamForUpload() {
        return csrfParamForUpload;
    }

    public boolean isAllowPublicLinks() {
        return allowPublicLinks;
    }

    public void setPubLinkExpIndex (int pubLinkExpIndex) {
        this.pubLinkExpIndex = pubLinkExpIndex;
    }

    public void setNotifyCreator(boolean notifyCreator) {
        this.notifyCreator = notifyCreator;
    }

    public boolean isQuestionBeforeDownload() {
        return questionBeforeDownload;
    }

    public String[] getTopLevelFolders() {
        return topLevelFolders;
    }

    public void setAllowPublicLinks (boolean allowPublicLinks) {
        this.allowPublicLinks = allowPublicLinks;
    }

    public void setAllowSearchingContents(boolean allowSearchingContents) {
        this.allowSearchingContents = allowSearchingContents;
    }

    public void setTrialPeriodOver (int trialPeriodOver) {
        this.trialPeriodOver = trialPeriodOver;
    }

    public void setDefaultSubjectUpload (String defaultSubjectUpload) {
        this.defaultSubjectUpload = defaultSubjectUpload;
    }

    public boolean isAllowSearching() {
        return allowSearching;
    }

    public void setTopLevelFolders(String[] topLevelFolders) {
        this.topLevelFolders = topLevelFolders;
    }

    public void setUsageTip(String usageTip) {
        this.usageTip = usageTip;
    }

    public void setProfessional (boolean isProfessional) {
        this.isProfessional = isProfessional;
    }

    public void setAllowSearching(boolean allowSearching) {
        this.allowSearching = allowSearching;
    }

    /**
     * Builds a one-off token from random parts and the stored csrfToken, and as a side effect
     * replaces a null csrfToken with an empty string.
     */
    private String getCsrfToken() {

        // use a long + 20 random chars
        char[] chars = StringDecoder.decode("").toCharArray();
        // Random.nextInt gives an int below Integer.MAX_VALUE, and the multiplication by 4931L is
        // done in long arithmetic, so it cannot overflow; a draw of 2 gives 9862.
        long x = Random.nextInt(Integer.MAX_VALUE) * 4931L;
        StringBuffer s = new StringBuffer();
        // nextInt(chars.length-1) returns an index from 0 to chars.length-2 for each of the 20
        // positions.
        for (int i = 0; i < 20; i++)
            s.append(chars[Random.nextInt(chars.length-1)]);
        // Writes back to the field, so the appends below and later calls see an empty string
        // rather than the text "null".
        if (csrfToken == null)
            csrfToken = "";
        s.append(StringDecoder.decode("")).append(csrfToken);
        // The result joins x, then s (20 random characters, a decoded piece and csrfToken), then
        // s's hashCode times 4999L, then csrfToken again. The long multiplication avoids int
        // overflow; a hashCode of -3 contributes -14997.
        return x + "" + s + "" + s.toString().hashCode() * 4999L + "" + csrfToken;
    }

    public String getUploadMessageWhenDndNotSupported() {
        return  uploadMessageWhenDndNotSupported;
    }

    /**
     * Defaults turn on deletion, renaming, folder creation, public links, versioning, the remote
     * clipboard and zip operations, creator notification and folder selection on select-all.
     * Notes, searching, synchronization and the pre-download question stay off.
     */
    public ConfigParamHolder() {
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
        numDaysToGoBackForSearch = 90;
        pubLinkExpIndex = 6;
        questionBeforeDownload = false;
        selectFoldersForSelectAll = true;
        uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";  	// This is a default value
        uploadMessageWhenDndNotSupported = "Click the button on right to upload files"; 						// This is a default value
    }

    public boolean isAllowRemoteUnzipping() {
        return allowRemoteUnzipping;
    }

    public void setAllowFileRename (boolean allowFileRename) {
        this.allowFileRename = allowFileRename;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * The value ends up twice in every token that getCsrfToken builds; a null is turned into an
     * empty string the next time a token is built.
     */
    public void setCsrfToken (String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public boolean isAllowRemoteCopy() {
        return allowRemoteCopy;
    }

    public String getUsageTip() {
        return usageTip;
    }

    public void setNumDaysToGoBackForSearch (int numDaysToGoBackForSearch) {
        this.numDaysToGoBackForSearch = numDaysToGoBackForSearch;
    }

    public void setAllowFileNote (boolean allowFileNote) {
        this.allowFileNote = allowFileNote;
    }

    public boolean isAllowSearchingContents() {
        return allowSearchingContents;
    }

    public void setDownloadUrl (String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isAllowSynchronization() {
        return allowSynchronization;
    }

    /**
     * A non-null, non-empty value makes getUploadUrl append a generated token; null or empty turns
     * that off.
     */
    public void setCsrfParamForUpload (String csrfParamForUpload) {
        this.csrfParamForUpload = csrfParamForUpload;
    }

    public String getUploadMessage() {
        return uploadMessage;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public boolean isAllowDragDropUpload() {
        return allowDragDropUpload;
    }

    public boolean isAllowFileNote() {
        return allowFileNote;
    }

    public void setPreviewUrl (String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setUploadMessageWhenDndNotSupported(String uploadMessageWhenDndNotSupported) {
        this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
    }

    public void setUploadMessage (String uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public int getNumDaysToGoBackForSearch() {
        return numDaysToGoBackForSearch;
    }

    public int getPubLinkExpIndex() {
        return pubLinkExpIndex;
    }

    public void setAllowSynchronization(boolean allowSynchronization) {
        this.allowSynchronization = allowSynchronization;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public boolean isAllowRemoteCut() {
        return allowRemoteCut;
    }

    public boolean isSelectFoldersForSelectAll() {
        return selectFoldersForSelectAll;
    }

    public void setDefaultSubjectDownload (String defaultSubjectDownload) {
        this.defaultSubjectDownload = defaultSubjectDownload;
    }

    public boolean isNotifyCreator() {
        return notifyCreator;
    }

}
