package com.velronia.ajaxfe.client;

/**
 * What FileReplaceDialog hands the user's choice to (stood nowhere; written from its calls).
 */
public interface FileReplaceDialogHandler {

	void pasteActionReplaceAllFiles(PasteOptions pasteOptions);

	void pasteActionAbortExistingFiles(PasteOptions pasteOptions);
}
