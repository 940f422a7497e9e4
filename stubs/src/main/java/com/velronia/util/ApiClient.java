package com.velronia.util;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the client of the vendor's web mail relay (a message sent through the vendor's web service when
 * the server's own SMTP sending fails), which is not rebuilt: the service cannot be reached, so nothing is sent.
 */
public class ApiClient {

	/** Sending over the web: -1, the service cannot be reached (1 and 2 would mean sent). */
	public int send(int kind, String company, String key, String from, String fromAlias, String replyTo, String subject,
			String body, boolean html, Condition condition, List<File> attachments) {
		return -1;
	}
}
