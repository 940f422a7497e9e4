package com.velronia.ajaxfe.client;

/**
 * What PublicLinkDialog hands the link's settings to (stood nowhere; written from its call).
 */
public interface PublicLinkDialogHandler {

	void publicLinkDialogClosed(boolean createNew, int expiry, boolean firstMode, String endUserName,
			String endUserEmail, String ccEmail, String subject, String message, String password, boolean notify);
}
