package com.velronia.ajaxfe.client;

/**
 * What the file version dialog hands back to the page that opened it: messages to show and the
 * version of a file to download.
 */
public interface VersionDialogHandler {

	void showMessage(String title, String message);

	void downloadVersionedFile(String fileName, int version, String password);
}
