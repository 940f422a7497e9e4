package com.velronia.ajaxfe.client;

/**
 * What SearchDialog hands its search to (stood nowhere; written from its call).
 */
public interface SearchDialogHandler {

	void searchFiles(String namePattern, String content, long startDate, long endDate);
}
