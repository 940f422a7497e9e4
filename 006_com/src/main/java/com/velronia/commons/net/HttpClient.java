package com.velronia.commons.net;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.regex.RegexMatcher;
import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpClient {
	static class HttpResponse {
		private HttpURLConnection connection;
		private OutputStreamWriter writer;
		private InputStream inputStream;
		private int responseCode;

		public void close() throws IOException {
			if (inputStream != null)
				inputStream.close();
			if (writer != null)
				writer.close();
		}

		/** Return connection object */
		public HttpURLConnection getConnection() {
			return connection;
		}

		/** Return output stream writer object */
		public OutputStreamWriter getWriter() {
			return writer;
		}

		/** Return input stream object */
		public InputStream getInputStream() {
			return inputStream;
		}
	}

	/** Default: Do nothing. Override to rewrite the Url */
	protected String rewriteUrl(String url) {
		return url;
	}

	/**
	 * Fetches text from the given URL, decoding it with the given charset.
	 * 
	 * @param urlString
	 *            http urlString to use
	 * @param charset
	 *            charset of the response
	 * @return response text
	 * @throws IOException
	 *             if an IO error occurs.
	 */
	public String fetchText(String urlString, Charset charset) throws IOException {
		HttpResponse resp = openResponse(urlString, true);
		StringBuffer sb = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getInputStream(), charset));

		String s;
		while ((s = reader.readLine()) != null)
			sb.append(s).append("\r\n");

		resp.getInputStream().close();
		reader.close();

		return sb.toString();
	}

	/**
	 * Connects to the given URL. Call this method with timeout to force a read
	 * timeout.
	 * 
	 * @param url
	 *            URL to connect
	 * @param type
	 *            TYPE_OCTET_STREAM, TYPE_FORM_URLENCODED or METHOD_GET
	 * @param readTimeout
	 *            Read timeout in milliseconds, ignored if not positive
	 * @return An instance of HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection openConnection2(String url, int type, int readTimeout) throws MalformedURLException, IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();

		if (getProxyHost() != null && !"".equals(getProxyHost().trim()) && getProxyUser().length() > 0 && getProxyPassword().length() > 0) {
			String user = getProxyUser();
			String password = getProxyPassword();
			String s = user + StringDecoder.decode("") + password;
			String enc = new String(Base64Codec.encode(new String(s).getBytes()));
			String encodedStr = StringDecoder.decode("") + enc;
			con.setRequestProperty("Proxy-Authorization", encodedStr);
		}

		con.setDoInput(true);
		if (type != METHOD_GET)
			con.setDoOutput(true);
		con.setUseCaches(false);
		con.setDefaultUseCaches(false);

		if (fileName != null && fileName.length() > 0)
			con.setRequestProperty(StringDecoder.decode(""), fileName);

		if (type == TYPE_OCTET_STREAM) {
			con.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (type == TYPE_FORM_URLENCODED) {
			con.setRequestProperty("Content-Type", StringDecoder.decode(""));
		}

		String agent = System.getProperty(USER_AGENT_PROPERTY, "");
		if (agent.length() > 0)
			con.setRequestProperty(StringDecoder.decode(""), agent);

		/*
		 * Copy all additional headers
		 */
		if (requestHeaders.size() > 0) {
			Iterator iter = requestHeaders.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = requestHeaders.get(key);
				con.setRequestProperty(key, value);
			}
		}

		if (readTimeout > 0)
			con.setReadTimeout(readTimeout);
		return con;
	}

	/**
	 * Saves the body of a successful response into a file.
	 * 
	 * @param f
	 *            target file
	 * @param resp
	 *            response to read
	 * @param pl
	 *            progress listener, may stop the download
	 * @param append
	 *            append to the file instead of overwriting it
	 * @return true if the expected length was received
	 * @throws NumberFormatException
	 */
	public boolean saveResponse(File f, HttpResponse resp, ProgressListener pl, boolean append) throws NumberFormatException, IOException {
		if (resp.connection.getResponseCode() >= 200 && resp.connection.getResponseCode() < 300) {
			String lengthStr = resp.connection.getHeaderField(StringDecoder.decode(""));
			long length = resp.connection.getContentLength();

			if (lengthStr != null && FileUtils.isNumeric(lengthStr))
				length = Long.parseLong(lengthStr);

			FileOutputStream out = new FileOutputStream(f, append);
			BufferedOutputStream bos = new BufferedOutputStream(out);

			int n = 0;
			long completed = 0;
			if (append)
				completed = f.length();
			try {
				byte buf[] = new byte[4096];

				while ((n = resp.inputStream.read(buf)) != -1) {
					completed += n;
					bos.write(buf, 0, n);
					if (pl != null && !pl.downloadStatusUpdate(length, completed, n))
						break;
				}
			} catch (IOException ie) {
				throw ie;
			} finally {
				LoggingFW.log(10000, this, StringDecoder.decode("") + completed);
				bos.flush();
				bos.close();
				out.close();
			}

			return length > 0 ? (length == completed) : true;
		} else {
			return false;
		}
	}

	public static final int TYPE_OCTET_STREAM = 1;
	public static final int TYPE_FORM_URLENCODED = 2;
	public static final int METHOD_GET = 3;
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";

	private int lastResponseCode;

	private Map<String, String> requestHeaders = new Hashtable<String, String>();

	/**
	 * Adds request header that is used on each connection
	 */
	public void addHeader(String key, String value) {
		requestHeaders.put(key, value);
	}

	public int getLastResponseCode() {
		return lastResponseCode;
	}

	/**
	 * Fetches text
	 */
	public String fetchTextWithTimeout(String urlString, int timeout) throws IOException {
		HttpResponse resp = openResponseWithTimeout(urlString, true, timeout);
		BufferedReader reader;
		StringBuffer sb = new StringBuffer(4096);
		reader = new BufferedReader(new InputStreamReader(resp.getInputStream()));

		String s;
		while ((s = reader.readLine()) != null) {
			sb.append(s).append("\r\n");
		}
		resp.getInputStream().close();
		reader.close();

		return sb.toString();
	}

	/**
	 * This may execute the method more than once
	 */
	public boolean downloadFollowRedirects(File f, String urlString, ProgressListener pl, boolean append) throws IOException {
		HttpResponse resp = openResponse(urlString, true);

		// follow at most 10 redirects
		int times = 0;
		while (times < 10) {
			times++;
			int code = resp.connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == 307) {
				String newUrl = resp.connection.getHeaderField(StringDecoder.decode(""));
				resp = openResponse(newUrl, true);
			} else {
				break;
			}
		}

		return saveResponse(f, resp, pl, append);
	}

	/**
	 * 
	 * Extracts file name from given response's header
	 * 
	 * @param connection
	 * @return File name or null
	 */
	public static String extractFileName(HttpURLConnection connection) {
		String h = connection.getHeaderField(StringDecoder.decode(""));

		if (h != null && h.length() != 0) {
			String s = RegexMatcher.findMatch(h, StringDecoder.decode(""));
			if (s != null && s.length() > 0) {
				return s;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Connects to the given URL with a read timeout of two hours.
	 * 
	 * @param urlString
	 *            URL to connect
	 * @param type
	 *            TYPE_OCTET_STREAM, TYPE_FORM_URLENCODED or METHOD_GET
	 * @return An instance of HttpURLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection openConnectionWithType(String urlString, int type) throws MalformedURLException, IOException {
		return openConnection2(urlString, type, 7200000);
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Posts form with no timeout and returns the response.
	 * 
	 * @param urlString
	 *            URL to post
	 * @param formParams
	 *            key/value pair of parameters
	 * @return Response
	 * @throws IOException
	 */
	public HttpResponse postForm(String urlString, Map<String, String> formParams) throws IOException {
		return postFormWithTimeout(urlString, formParams, 0);
	}

	/**
	 * Posts form and reads the response to byte array
	 * 
	 * @return byte array
	 * @throws IOException
	 */
	public byte[] postFormBytes(String urlString, Map<String, String> formParams, int timeout) throws IOException {
		HttpResponse resp = postFormWithTimeout(urlString, formParams, timeout);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int n;

		while ((n = resp.getInputStream().read(buf, 0, 1024)) != -1) {
			out.write(buf, 0, n);
		}

		resp.close();

		if (resp.responseCode >= 400) {
			// Do not return the bytes of an error response.
			return "ERROR".getBytes();
		}
		return out.toByteArray();
	}

	/**
	 * Gets response for the given url and downloads the file to the local disk.
	 * This may execute the method more than once.
	 * 
	 * @param f
	 *            target file on the disk
	 * @param urlString
	 *            url to download
	 * @return true if download succeeded, false otherwise
	 * @throws IOException
	 */
	public boolean downloadFile(File f, String urlString, ProgressListener pl) throws IOException {
		return downloadFollowRedirects(f, urlString, pl, false);
	}

	/**
	 * Posts form and returns the response as a String
	 * 
	 * @return Answer as a String
	 * @throws IOException
	 */
	public String postFormText(String urlString, Map<String, String> formParams) throws IOException {
		return postFormTextWithCharset(urlString, formParams, null);
	}

	/**
	 * Opens connection to the given URL. Redirection response code may not be
	 * handled with separate call to this method
	 * 
	 * @param urlString
	 *            URL string
	 * @param isGetMethod
	 *            Set to true for GET request
	 * @return Response
	 * @throws IOException
	 */
	public HttpResponse openResponse(String urlString, boolean isGetMethod) throws IOException {
		return openResponseWithTimeout(urlString, isGetMethod, 7200000);
	}

	public HttpResponse openResponseWithTimeout(String urlString, boolean isGetMethod, int readTimeout) throws IOException {
		HttpResponse resp = new HttpResponse();

		HttpURLConnection con = openConnection2(urlString, METHOD_GET, readTimeout);
		OutputStreamWriter wr = null;
		if (!isGetMethod)
			wr = new OutputStreamWriter(con.getOutputStream());

		resp.connection = con;
		resp.responseCode = con.getResponseCode();
		lastResponseCode = resp.responseCode;
		resp.inputStream = con.getInputStream();
		resp.writer = wr;
		return resp;
	}

	/**
	 * Connects using given URL and gathers all headers as a Map collection,
	 * together with the response code.
	 * 
	 * @param url Web URL
	 * @return List of headers
	 * @throws IOException When something goes wrong
	 */
	public Map<String, List<String>> getResponseHeaders(String url) throws IOException {
		HttpURLConnection con = openConnectionWithType(url, HttpClient.METHOD_GET);
		Map<String, List<String>> map = con.getHeaderFields();
		Map<String, List<String>> newMap = new HashMap<String, List<String>>();

		List<String> list = new ArrayList<String>();
		list.add("" + con.getResponseCode());
		newMap.put(StringDecoder.decode(""), list);
		newMap.putAll(map);

		con.disconnect();
		return newMap;
	}

	/**
	 * Does not send the user name to proxy server if proxy host is not set
	 */
	protected String getProxyHost() {
		return System.getProperty(StringDecoder.decode(""), "");
	}

	protected String getProxyPassword() {
		return System.getProperty(StringDecoder.decode(""), "");
	}

	protected String getProxyUser() {
		return System.getProperty(StringDecoder.decode(""), "");
	}

	public HttpClient(String fileName) {
		this.fileName = fileName;
	}
	
	private String fileName;
	
	/**
	 * Extracts file name from the response header and updates file name
	 */
	private void updateFileNameFrom(HttpResponse obj) {
		String name = extractFileName(obj.getConnection());
		if (name != null ) {
			fileName = name;
		}
	}

	public HttpClient() {
		
	}
	
	public boolean downloadFileSimple(File f, String urlString) throws IOException {
		return downloadFile(f, urlString, null);
	}

	private OutputStreamWriter writeFormParams(URLConnection connection, Map<String, String> formParams) throws IOException {
		Iterator iter = formParams.keySet().iterator();
		StringBuffer sb = new StringBuffer();

		while (iter.hasNext()) {
			String name = (String) iter.next();
			String value = formParams.get(name);

			if (value == null)
				continue;

			if (sb.length() > 0)
				sb.append(StringDecoder.decode(""));

			sb.append(URLEncoder.encode(name, "UTF-8")).append(StringDecoder.decode("")).append(URLEncoder.encode(value, "UTF-8"));
		}

		OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
		wr.write(sb.toString());
		wr.flush();
		return wr;
	}

	public byte[] fetchBytes(String urlString) throws IOException {
		URL url = new URL(urlString);
		
		if(url.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) {
			return FileUtils.readBytes(url.openStream());
		}

		HttpResponse resp = openResponse(urlString, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int n;

		while ((n = resp.getInputStream().read(buf, 0, 1024)) != -1) {
			out.write(buf, 0, n);
		}

		resp.close();
		return out.toByteArray();
	}

	/**
	 * Posts form and downloads the resulting file
	 * 
	 * @param f
	 *            target file
	 * @param urlString
	 *            Form URL
	 * @param formParams
	 *            Key/value pair of parameters to be set
	 * @param timeout
	 *            Read timeout in milliseconds
	 * @return true if success
	 * @throws IOException
	 *             If an IOException occurs
	 */
	public boolean downloadForm(File f, String urlString, Map<String, String> formParams, int timeout) throws IOException {
		HttpResponse resp = postFormWithTimeout(urlString, formParams, timeout);
		return saveResponse(f, resp, null, false);
	}

	/**
	 * Posts form and returns the response as a String
	 * 
	 * @return Answer as a String
	 * @throws IOException
	 */
	public String postFormTextWithCharset(String urlString, Map<String, String> formParams, String charset) throws IOException {
		return postFormTextWithTimeout(urlString, formParams, charset, 0);
	}

	/**
	 * 
	 * Posts form with timeout.
	 * 
	 * @param urlString
	 *            URL to post
	 * @param formParams
	 *            key/value paris of parameters
	 * @param timeout
	 *            timeout in milliseconds
	 */
	public HttpResponse postFormWithTimeout(String urlString, Map<String, String> formParams, int timeout) throws IOException {
		HttpURLConnection con = openConnectionWithType(urlString, TYPE_FORM_URLENCODED);

		if (timeout > 0) {
			con.setReadTimeout(timeout);
		}

		OutputStreamWriter wr = writeFormParams(con, formParams);
		HttpResponse resp = new HttpResponse();

		int code = con.getResponseCode();
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + urlString + StringDecoder.decode("") + code);
		}

		resp.connection = con;
		resp.responseCode = con.getResponseCode();
		lastResponseCode = resp.responseCode;
		resp.inputStream = con.getInputStream();
		resp.writer = wr;

		return resp;
	}

	/**
	 * Fetches text from given url with default timeout (2 Hours!)
	 * 
	 * @see fetchTextWithTimeout
	 */
	public String fetchTextFromUrl(String urlX) throws IOException {
		int defaultTimeOut = 7200000; // read timeout: 2 hours
		return fetchTextWithTimeout(urlX, defaultTimeOut);
	}

	public String postFormTextWithTimeout(String urlString, Map<String, String> formParams, String charset, int timeout) throws IOException {
		HttpResponse resp = postFormWithTimeout(urlString, formParams, timeout);
		StringBuffer sb = new StringBuffer();

		BufferedReader reader;

		if (charset != null) {
			reader = new BufferedReader(new InputStreamReader(resp.getInputStream(), charset));
		} else {
			reader = new BufferedReader(new InputStreamReader(resp.getInputStream()));
		}

		String s;

		while ((s = reader.readLine()) != null) {
			sb.append(s).append("\r\n");
		}
		
		updateFileNameFrom(resp);
		reader.close();
		resp.close();

		return sb.toString();
	}
}
