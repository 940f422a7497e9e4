package com.velronia.ajaxfu.client;

/**
 * What FileUploadStatusWindow asks to stop the uploads (the upload entry point
 * AjaxFileUpload implements it); stood nowhere, written from its callers.
 */
public interface UploadAbortHandler {

	void abortUploads(String fileName);
}
