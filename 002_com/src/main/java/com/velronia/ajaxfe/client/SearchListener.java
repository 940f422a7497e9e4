/*
 * Callback for SearchDialog's criteria; unset dates arrive as 0.
 */
package com.velronia.ajaxfe.client;

public interface SearchListener {
	void onSearch(String name, String extension, long startDate, long endDate);
}
