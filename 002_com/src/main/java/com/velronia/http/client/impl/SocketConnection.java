/*
 * Carries one HTTP request through java.net.HttpURLConnection: the setters only store choices, and
 * open builds the connection from them and the RequestOptions, sends it, and copies the status
 * code, status line and headers into fields. Until open has run those getters give 0, an empty
 * line and no headers. The body is read on the first getBody and cached, and getBodyText decodes
 * that cached copy.
 */
package com.velronia.http.client.impl;

import com.velronia.http.client.Connection2;
import com.velronia.http.client.CookieValue;
import com.velronia.http.client.Header2;
import com.velronia.http.client.HeaderParseException;
import com.velronia.http.client.RequestOptions;
import com.velronia.http.client.RequestUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An HTTP request over java.net.HttpURLConnection. Written from its caller (http.client.HttpClient). */
public class SocketConnection implements Connection2 {

	/**
	 * Kept as an object so the address can still be changed through getUrl before open reads it.
	 */
	private final RequestUrl url;
	/**
	 * Insertion-ordered; setting a name again replaces its earlier value, so one value per name is
	 * sent.
	 */
	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private boolean doInput = true;
	private boolean followRedirects = true;
	private HttpURLConnection http;
	private int statusCode = 0;
	private String statusLine = "";
	private Header2[] responseHeaders = new Header2[0];
	/**
	 * Null until the first getBody; after that the same array is returned without reading again.
	 */
	private byte[] body;

	public SocketConnection(String link) {
		url = new RequestUrl(link);
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public void setFollowRedirects(boolean follow) {
		this.followRedirects = follow;
	}

	public RequestUrl getUrl() {
		return url;
	}

	public void setRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public void open(RequestOptions options) throws IOException {
		RequestOptions.ProxySettings ps = options.getProxy();
		// An unset or empty proxy host means a direct connection; otherwise an HTTP proxy, e.g.
		// host proxy with port 3128 gives proxy:3128.
		Proxy proxy = ps.getHost() == null || ps.getHost().length() == 0 ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ps.getHost(), ps.getPort()));
		// openConnection does not connect yet, so every setting below must be applied before
		// getResponseCode sends the request.
		http = (HttpURLConnection) new URL(url.getSpec()).openConnection(proxy);
		// A timeout of 0, the RequestOptions default, means waiting without limit.
		http.setConnectTimeout(options.getConnectTimeout());
		http.setReadTimeout(options.getReadTimeout());
		http.setDoInput(doInput);
		http.setInstanceFollowRedirects(followRedirects);
		CookieValue login = options.getCredentials().getLogin();
		// The proxy login is sent as a Basic header only when a proxy is used; a null password
		// counts as empty, so user u without one sends the Base64 of "u:".
		if (proxy != Proxy.NO_PROXY && login != null) {
			String pair = login.getUser() + ":" + (login.getPassword() == null ? "" : login.getPassword());
			http.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		// Caller headers are applied after Proxy-Authorization, so a caller header of that name
		// replaces it.
		for (Map.Entry<String, String> e : requestHeaders.entrySet()) http.setRequestProperty(e.getKey(), e.getValue());
		// This call connects, sends the request and reads the status; -1 means no valid status
		// line could be read.
		statusCode = http.getResponseCode();
		if (statusCode < 0) throw new HeaderParseException(url.getSpec());
		// Field 0 is the status line, e.g. "HTTP/1.1 200 OK", and has no key.
		statusLine = http.getHeaderField(0);
		List<Header2> list = new ArrayList<Header2>();
		// Keyed headers start at index 1; the loop stops at the first index with no key.
		for (int i = 1; http.getHeaderFieldKey(i) != null; i++) {
			list.add(new Header2(http.getHeaderFieldKey(i), http.getHeaderField(i)));
		}
		responseHeaders = list.toArray(new Header2[0]);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	/**
	 * Every 3xx status counts, 304 included.
	 */
	public boolean isRedirect() {
		return statusCode >= 300 && statusCode < 400;
	}

	public Header2[] getResponseHeaders() {
		return responseHeaders;
	}

	public Header2 getResponseHeader(String name) {
		for (Header2 h : responseHeaders) {
			if (h.getName().equalsIgnoreCase(name)) return h;
		}
		return null;
	}

	public InputStream getInputStream() throws IOException {
		// Before open there is no connection to read from.
		if (http == null) throw new IOException(url.getSpec());
		// For a status of 400 or more the body is in the error stream; when there is none the
		// normal stream is used, which for such a status typically throws an IOException.
		return statusCode >= 400 && http.getErrorStream() != null ? http.getErrorStream() : http.getInputStream();
	}

	public byte[] getBody() throws IOException {
		if (body == null) {
			try (InputStream in = getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				body = out.toByteArray();
			}
		}
		return body;
	}

	/** The body in the charset the content type names (ISO-8859-1 when it names none). */
	public String getBodyText() throws IOException {
		Charset cs = StandardCharsets.ISO_8859_1;
		String type = http == null ? null : http.getContentType();
		// The search ignores case; e.g. text/html; Charset="UTF-8"; x=1 gives UTF-8 once the
		// quotes are dropped and the text is cut at the next semicolon.
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (at >= 0) {
			try {
				cs = Charset.forName(type.substring(at + 8).replace("\"", "").split(";")[0].trim());
			} catch (RuntimeException e) {
				// an unknown charset name: the default stays
			}
		}
		// Goes through getBody, so it shares the cached bytes with it.
		return new String(getBody(), cs);
	}

	public void disconnect() {
		if (http != null) http.disconnect();
	}
}
