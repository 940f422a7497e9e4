package com.velronia.ajaxfe.client;

/**
 * What the file manager's FileUploadStatusWindow asks to stop the uploads and to
 * show an error; stood nowhere, written from its calls.
 */
public interface UploadAbortHandler {

	void abortUploads(String fileName);

	void showMessage(String title, String message);
}
