/*
 * Keeps the settings and state flags of a file uploader and builds the upload URL. The constructor
 * sets the defaults, such as a 90 second timeout and at most 6 files, with multiple selection,
 * drag and drop and resuming turned on. getUploadUrl returns baseName alone unless a prefix is
 * set. With a prefix it appends a fresh token from generateToken, which mixes random characters, a
 * number and the salt. Apart from that, the getters and setters store and return values with no
 * checks.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

/**
 * 
 * Java bean holding the options of the uploader.
 *
 */
public class UploaderOptions implements Serializable {
	/**
	 * Start of every URL returned by getUploadUrl; if it is null, the plain branch returns null
	 * and the token branch starts with the text null.
	 */
	private String baseName;
	private int maxFiles;
	private boolean autoStart;
	private int timeoutSeconds;
	private String tempDir;
	private String serverUrl;
	private String fieldName;
	private String emptyText;
	private boolean showList;
	private boolean visibleButtons;
	private boolean autoUpload;
	private String title;
	private String errorMessage;
	private boolean progressVisible;
	/**
	 * The flags cancelled, busy, ready and uploading hold runtime state rather than settings;
	 * nothing here reads them apart from their getters.
	 */
	private boolean cancelled = false;
	/**
	 * Only its emptiness matters here: getUploadUrl adds a token when it is non-null and
	 * non-empty, but never puts the prefix itself into the URL.
	 */
	private String prefix;
	private boolean compact;
	private boolean dragDrop;
	/**
	 * Appended to each token; generateToken replaces a null salt with an empty string and keeps
	 * that value in the field.
	 */
	private String salt;
	private boolean active = true;
	private int fileCount;
	private boolean busy = false;
	private boolean prompt = false;
	private String fileFilter;
	private boolean confirmRemove;
	private boolean removable;
	private String dropText;
	private boolean ready;
	private boolean multiple;
	private boolean visible;
	private boolean allowEdit;
	private String[] extensions;
	private boolean resumable;
	private boolean showSize;
	private boolean uploading;
	
	/**
	 * Fields not set here keep Java defaults: strings are null, fileCount is 0, and flags such as
	 * compact, allowEdit, prompt and progressVisible are false.
	 */
	public UploaderOptions() {
		visibleButtons = true;
		autoStart = true;
		removable = true;
		dragDrop = true;
		resumable = true;
		showList = true;
		showSize = true;
		ready = true;
		cancelled = false;
		autoUpload = false;
		confirmRemove = false;
		visible = true;
		multiple = true;
		timeoutSeconds = 90;
		maxFiles = 6;
		uploading = false;
		// The default texts are fixed English strings; setDropText and setEmptyText replace them.
		dropText = "Drag files here to upload or click the upload button to select one or more files.";
		emptyText = "Click the button on right to upload files";
	}
	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;
	}
	public boolean isReady() {
		return ready;
	}
	public String getTitle() {
		return title;
	}
	public String getDropText() {
		return dropText;
	}
	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}
	public boolean isVisibleButtons() {
		return visibleButtons;
	}

	public boolean isConfirmRemove() {
		return confirmRemove;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public boolean isAllowEdit() {
		return allowEdit;
	}

	public void setVisibleButtons(boolean visibleButtons) {
		this.visibleButtons = visibleButtons;
	}

	public boolean isBusy() {
		return busy;
	}
	
	public boolean isUploading() {
		return uploading;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isProgressVisible() {
		return progressVisible;
	}

	public boolean isCompact() {
		return compact;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isPrompt() {
		return prompt;
	}
	// Builds a token from random characters, their hash and the salt
	private String generateToken() {
		char[] chars = unnamed.b.g("").toCharArray();
		// The int from Random is below Integer.MAX_VALUE and is widened before the multiply by
		// 4931L, so n is a non-negative long that cannot overflow; for example, 1,000 gives
		// 4,931,000.
		long n = Random.nextInt(Integer.MAX_VALUE) * 4931L;
		
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			buff.append(chars[Random.nextInt(chars.length - 1)]);
		}
		if (salt == null) {
			salt = "";
		}
		// The salt is appended to buff before the hash is taken, so it affects both the hash and
		// the end of the token.
		buff.append(unnamed.b.g("")).append(salt);
		
		// The token joins n, buff, buff's hashCode times 4999L, and the salt again; the hash may
		// be negative, so that part can carry a minus sign.
		String s = n + "" + buff.toString() + "" + buff.toString().hashCode() * 4999L + "" + salt;
		return s;
	}
	
	public void setShowList(boolean showList) {
		this.showList = showList;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public boolean isAutoUpload() {
		return autoUpload;
	}

	public String getFileFilter() {
		return fileFilter;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isShowSize() {
		return showSize;
	}

	public boolean isShowList() {
		return showList;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}

	public void setDragDrop(boolean dragDrop) {
		this.dragDrop = dragDrop;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isActive() {
		return active;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public String getEmptyText() {
		return emptyText;
	}

	public void setResumable(boolean resumable) {
		this.resumable = resumable;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setShowSize(boolean showSize) {
		this.showSize = showSize;
	}

	public void setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
	}
	
	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setConfirmRemove(boolean confirmRemove) {
		this.confirmRemove = confirmRemove;
	}

	/**
	 * Each call with a prefix builds a new random token, so two calls usually return different
	 * URLs; keep the returned value if the same URL is needed twice.
	 */
	public String getUploadUrl() {
		if (prefix != null && !prefix.isEmpty()) {
			return baseName + unnamed.b.g("") + generateToken();
		} else {
			return baseName;
		}
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setAutoUpload(boolean autoUpload) {
		this.autoUpload = autoUpload;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Stored as given; no check against fileCount happens here.
	 */
	public void setMaxFiles(int maxFiles) {
		this.maxFiles = maxFiles;
	}

	public void setDropText(String dropHereText) {
		this.dropText = dropHereText;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public boolean isResumable() {
		return resumable;
	}

	public boolean isDragDrop() {
		return dragDrop;
	}
}
