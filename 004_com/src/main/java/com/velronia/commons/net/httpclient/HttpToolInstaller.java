package com.velronia.commons.net.httpclient;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches over HTTP(S): a page's content, a file, or a file (a tool the server installs) checked against the MD5
 * digest published beside it. Subclasses set a proxy in {@link #configureProxy()} and add their own request headers
 * in {@link #publishServerInfo()}, which runs before each request.
 */
public class HttpToolInstaller {

	/** The request being made: its headers, then the answer's status and body. */
	public static class Connection {
		private final Map<String, String> headers = new LinkedHashMap<>();
		private int statusCode;
		private int contentLength = -1;
		private byte[] bytes = new byte[0];

		public void setHeader(String name, String value) {
			headers.put(name, value);
		}

		public byte[] getBytes() {
			return bytes;
		}
	}

	protected Connection connection = new Connection();
	private final int timeout;
	private Proxy proxy = Proxy.NO_PROXY;
	private HttpURLConnection con;

	public HttpToolInstaller(int timeout) {
		this.timeout = timeout;
	}

	protected void configureProxy() {
	}

	protected void publishServerInfo() {
	}

	protected void setProxy(String host, int port, String uid, String pwd) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		if (uid != null && uid.length() > 0) {
			final PasswordAuthentication auth = new PasswordAuthentication(uid, pwd == null ? new char[0] : pwd.toCharArray());
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? auth : null;
				}
			});
		}
	}

	/** Sends a GET request for the URL; the answer's status and length are then known and its body can be read. */
	public void sendRequest(String url) throws VelroniaException {
		connection = new Connection();
		publishServerInfo();
		try {
			con = (HttpURLConnection) new URL(url).openConnection(proxy);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setInstanceFollowRedirects(true);
			for (Map.Entry<String, String> e : connection.headers.entrySet()) {
				con.setRequestProperty(e.getKey(), e.getValue());
			}
			connection.statusCode = con.getResponseCode();
			connection.contentLength = con.getContentLength();
		} catch (IOException e) {
			throw new VelroniaException(url + ": " + e.getMessage());
		}
	}

	/** @return the body of the answer to the request sent */
	public InputStream getInputStream() throws IOException {
		return connection.statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
	}

	/** Sends a GET request for the URL and returns the body of its answer. */
	public InputStream openStream(String url) throws VelroniaException {
		sendRequest(url);
		try {
			return getInputStream();
		} catch (IOException e) {
			throw new VelroniaException(url + ": " + e.getMessage());
		}
	}

	public void close() {
		if (con != null) {
			con.disconnect();
		}
	}

	/** Sends a GET request for the URL and reads the whole answer into {@link #connection}. */
	public void executeGet(String url) throws IOException {
		try {
			sendRequest(url);
		} catch (VelroniaException e) {
			throw new IOException(e.getMessage());
		}
		try {
			InputStream in = getInputStream();
			if (in != null) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					in.transferTo(out);
					connection.bytes = out.toByteArray();
				} finally {
					in.close();
				}
			}
		} finally {
			close();
		}
	}

	public int getStatusCode() {
		return connection.statusCode;
	}

	public int getContentLength() {
		return connection.contentLength;
	}

	/**
	 * @return the URL's content as text
	 * @param failOnError when set, an answer of status 400 or above throws
	 */
	public String getContent(String url, boolean failOnError, String charset) throws VelroniaException {
		try {
			executeGet(url);
		} catch (IOException e) {
			throw new VelroniaException(url + ": " + e.getMessage());
		}
		if (failOnError && getStatusCode() >= 400) {
			throw new VelroniaException(url + ": " + getStatusCode());
		}
		try {
			return new String(connection.bytes, charset == null ? StandardCharsets.UTF_8.name() : charset);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/** Downloads the URL into the file; @return true when the server answered with success and the file is written */
	public static boolean verifyFile(File file, String url) {
		HttpToolInstaller getter = new HttpToolInstaller(60000);
		try {
			getter.executeGet(url);
			if (getter.getStatusCode() >= 300) {
				LoggingFW.log(30000, getter, url + ": " + getter.getStatusCode());
				return false;
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(getter.connection.bytes);
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(30000, getter, url + ": " + e.getMessage());
			return false;
		}
	}

	/** Downloads the URL into the file and checks it against the MD5 digest (hex text) found at md5Url. */
	public static boolean downloadAndVerify(File file, String url, String md5Url) {
		if (!verifyFile(file, url)) {
			return false;
		}
		try {
			String expected = new HttpToolInstaller(60000).getContent(md5Url, true, null).trim();
			if (expected.length() == 0 || !expected.split("\\s+")[0].equalsIgnoreCase(DigestUtils.getMD5ForAFile(file))) {
				LoggingFW.log(30000, HttpToolInstaller.class.getName(), url + ": MD5 digest does not match");
				return false;
			}
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(30000, HttpToolInstaller.class.getName(), md5Url + ": " + e.getMessage());
			return false;
		}
	}

}
