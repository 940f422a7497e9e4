package com.velronia.app.result;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/** Opens the URL and returns the response's header fields (the status line under the null key). */
public class DnsResolver {

	public Map<String, List<String>> lookup(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.connect();
		return c.getHeaderFields();
	}
}
