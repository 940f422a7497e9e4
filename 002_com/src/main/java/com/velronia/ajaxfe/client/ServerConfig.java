/*
 * Holds upload and delete URLs, a page size that defaults to 1, and two item type codes.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ServerConfig implements Serializable {
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FOLDER = 2;
	
	public String uploadUrl;
	public String deleteUrl;
	public int pageSize = 1;
}
