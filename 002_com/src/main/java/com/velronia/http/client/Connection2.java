package com.velronia.http.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP request and its response, as HttpClient drives it: RequestOptions.send opens it, then the status, headers
 * and body are read. Written from its caller (HttpClient); impl.SocketConnection implements it.
 */
public interface Connection2 {

	void setDoInput(boolean doInput);

	void setFollowRedirects(boolean follow);

	RequestUrl getUrl();

	void setRequestHeader(String name, String value);

	/** Sends the request with the given options (timeouts, proxy and its login). */
	void open(RequestOptions options) throws IOException;

	int getStatusCode();

	String getStatusLine();

	boolean isRedirect();

	Header2[] getResponseHeaders();

	/** The first response header of that name (case ignored), or null. */
	Header2 getResponseHeader(String name);

	InputStream getInputStream() throws IOException;

	byte[] getBody() throws IOException;

	String getBodyText() throws IOException;

	void disconnect();
}
