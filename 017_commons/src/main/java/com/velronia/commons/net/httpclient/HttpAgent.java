package com.velronia.commons.net.httpclient;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpAgent {

	public static enum MethodName {
		get, post, put
	};

	private static final String LOG_STR = "HttpAgent";

	protected static String authString = null;

	/**
	 * Downloads a file from a specific URL
	 * 
	 * @param outputFile
	 *            The destination file
	 * @param resourceUrl
	 *            URL from where resource will be downloaded
	 * @return <code>true</code> upon successfull download, <code>false
	 *             </code>else
	 */
	public static boolean downloadFile(File outputFile, String resourceUrl) {
		return downloadFile(outputFile, resourceUrl, null, null);
	}

	public static boolean downloadFile(File outputFile, String resourceUrl,
			String md5Url) {
		boolean result = HttpAgent.downloadFile(outputFile, resourceUrl);
		if (result) {
			try {
				String md5Expected = HttpAgent.fetchUrl(md5Url);
				if (md5Expected == null || md5Expected.length() <= 0) {
					return false;
				}
				
				String md5Actual = DigestUtils.getMD5ForAFile(outputFile);
				if (md5Actual == null) {
					return false;
				} else {
					return md5Actual.trim().equalsIgnoreCase(md5Expected.trim());
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, LOG_STR, "Unable to download "
						+ resourceUrl + ". Error: " + e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Downloads a file from a specific URL
	 * 
	 * @param outputFile
	 *            The destination file
	 * @param resourceUrl
	 *            URL from where resource will be downloaded
	 * @param errorMessage
	 *            A StringBuffer whose values would be set to a human readable
	 *            error message if download fails for any reason. This helps in
	 *            case a user interface wants to display messages to the user.
	 *            May be set to <code>null</code> if you do not want an error
	 *            message to be set.
	 * @param viewer
	 *            DownloadFileStatus used to provide download status. This
	 *            viewer is expected to take two parameters viz., expected size
	 *            and download so far. May be <code>null</code>.
	 * @return <code>true</code> upon successfull download, <code>false
	 *             </code>else
	 */
	public static boolean downloadFile(File outputFile, String resourceUrl,
			StringBuffer errorMessage, DownloadFileStatus viewer) {

		int fileSize = 0;

		try {
			HttpAgent agent = new HttpAgent(60000); // About 60 second time out
			agent.openConnection(resourceUrl);

			int responseCode = agent.getResponseCode();

			if (responseCode >= 200 && responseCode < 300) {
				fileSize = agent.getContentLength();
				if (fileSize < 0) {
					fileSize = 0;
				}

				InputStream is = agent.getInputStream();

				// Wrap it to improve performance
				BufferedInputStream bfInput = new BufferedInputStream(is);

				FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream bfOutput = new BufferedOutputStream(fos);

				int totalBytesReadSoFar = 0;

				byte[] data = new byte[4096]; // Read in 4K chunks
				int bytesRead;
				long currentIteration = 0;
				while ((bytesRead = bfInput.read(data)) != -1) {
					totalBytesReadSoFar += bytesRead;
					bfOutput.write(data, 0, bytesRead);
					currentIteration++;

					// Only report progress if asked for it
					if (viewer != null) {
						if (currentIteration % 15 == 0) { // Every 15 reads
							viewer.updateDownloadStatus(fileSize,
									totalBytesReadSoFar);
						}
					}
				}

				LoggingFW.log(10000, LOG_STR, "Total bytes download: "
						+ totalBytesReadSoFar);

				bfOutput.flush();
				bfOutput.close();
				fos.close();

				agent.disconnect();

				if (viewer != null) {
					viewer.updateDownloadStatus(totalBytesReadSoFar,
							totalBytesReadSoFar);
				}

				if (totalBytesReadSoFar < fileSize) {
					if (errorMessage != null) {
						errorMessage
								.append("Download ended prematurely. Expected size: "
										+ fileSize
										+ ", downloaded size: "
										+ totalBytesReadSoFar);
					}
					return false;
				}

			} else {
				if (errorMessage != null) {
					errorMessage.append("Server returned a "
							+ agent.getResponseCode() + " code for response");
				}

				return false;
			}

			return true;
		} catch (VelroniaException ex) {

			LoggingFW.log(30000, LOG_STR,
					"Could not download resource: " + outputFile.getName()
							+ ". Error detail: " + ex.getMessage());

			if (errorMessage != null) {
				errorMessage.append("Error downloading "
						+ outputFile.getName() + ". Details: "
						+ ex.getMessage());
			}

			return false;
		} catch (IOException ex) {
			LoggingFW.log(30000, LOG_STR,
					"Could not download resource: " + outputFile.getName()
							+ ". Error detail: " + ex.getMessage());

			if (errorMessage != null) {
				errorMessage.append("Error downloading "
						+ outputFile.getName() + ". Details: "
						+ ex.getMessage());
			}

			return false;
		}
	}

	/**
	 * Downloads a file from a specific URL
	 * 
	 * @param outputFileName
	 *            String representing the destination file name
	 * @param resourceUrl
	 *            URL from where resource will be downloaded
	 * @return <code>true</code> upon successfull download, <code>false</code>
	 *         else
	 */
	public static boolean downloadFile(String outputFileName, String resourceUrl) {
		return downloadFile(new File(outputFileName), resourceUrl);
	}

	public static String fetchUrl(String urlStr) throws VelroniaException {

		HttpAgent ha = new HttpAgent(10000); // 10 seconds

		String answer = null;

		answer = ha.fetchHtml(urlStr);

		ha.disconnect();

		return answer;
	}

	public static byte[] fetchUrlWithVerification(String urlString)
			throws VelroniaException {

		HttpAgent ha = new HttpAgent(10000); // 10 seconds

		byte[] answer = null;

		try {
			ha.openConnection(urlString);

			int contentLength = ha.getContentLength();

			int statCode = ha.getResponseCode();

			if (statCode > 300) {
				throw new VelroniaException("Unable to fetch " + urlString
						+ ". Status code = " + statCode);
			}
			answer = ha.method.getResponseBody();

			if (contentLength > 0 && contentLength != answer.length) {
				throw new VelroniaException(
						"Content length did not match. Expected length = "
								+ contentLength + ", actual length = "
								+ answer.length + ", URL = " + urlString);
			}

			return answer;
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	public static void main(String[] args) {

		HttpAgent client = new HttpAgent(5000);
		client.theClient.setTimeout(5000);

		try {
			String url = "http://www.vendor.example/files/WinSQL46Upgradea.zip";

			byte[] answer = fetchUrlWithVerification(url);

			TGlob.saveBytesToFile("c:\\WinSQL46UpgradeDownloaded.zip", answer);

		} catch (VelroniaException ex1) {
			ex1.printStackTrace();
		}

		client = new HttpAgent(5000);

		try {
			String html = client
					.fetchHtml("http://web.bestprorated.com/alqth9nhutslktmid2e8qv9b1",
							true, null);
			System.out.println(html);

			client.disconnect();

			html = client
					.fetchHtml("http://t.gamesandspecialofferstoo.com/a/4574/b/2127/c/5120/u/JOHN.DOE@MAIL.EXAMPLE?http://cpaempire.com/c/4737/CD2131/&dp=0&l=0&p=0");

			System.out.println(html);

			client.disconnect();

			client.openConnection("http://www.vendor.example/files/WinSQL45.zip");

			System.out.println("Path = "
					+ client.method.getHostConfiguration().getHostURL()
					+ " - " + client.method.getPath());
			Header[] allHeaders = client.method.getResponseHeaders();
			for (int i = 0; i < allHeaders.length; i++) {
				System.out.print(allHeaders[i].toString());
			}

			client.disconnect();

		} catch (VelroniaException ex) {
			ex.printStackTrace();
		}

	}

	//
	// Instance variables start
	//
	protected InputStream inputStreamFromServer = null;
	protected HttpClient theClient = new HttpClient();
	protected HttpMethod method;
	protected Header[] responseHeaders;

	//
	// Instance variables end
	//

	public HttpAgent(int timeout) {

		theClient.setConnectionTimeout(timeout);
		theClient.setTimeout(timeout);
	}

	/**
	 * Disconnects from the server and closes any open streams
	 */
	public void disconnect() {

		try {
			if (inputStreamFromServer != null) {
				inputStreamFromServer.close();
			}
		} catch (IOException ioe) {
		}

		if (method != null) {
			method.releaseConnection();
		}
	}

	public String fetchHtml(String urlStr) throws VelroniaException {
		return fetchHtml(urlStr, false, null);
	}

	/**
	 * Fetch the HTML from the given url
	 * 
	 * @return The fetched content
	 * @param urlStr
	 *            The URL from which to fetch contents
	 * @param textOnly
	 *            If <code>true</code>, then pages which are not of type
	 *            text or application/xml will not be fetched
	 * @exception VelroniaException
	 *                Error while fetching page from URL
	 */
	public String fetchHtml(String urlStr, boolean textOnly, String userAgent)
			throws VelroniaException {
		try {
			
			LoggingFW.log(10000, LOG_STR, "Fetching: " + urlStr);

			openConnection(urlStr, userAgent);

			if (getResponseCode() >= 400) {
				LoggingFW.log(30000, this, "Fetching url: " + urlStr
						+ ". Server returned " + getResponseCode());
				return "";
			} else {
				String cType = getContentType();
				LoggingFW.log(10000, LOG_STR, "Content-Type: " + cType);
				if (textOnly) {
					if (getContentType().toLowerCase().startsWith("text")
							|| cType.equalsIgnoreCase("application/xml")) {
						return method.getResponseBodyAsString();
					} else {
						return "";
					}
				} else {
					return method.getResponseBodyAsString();
				}
			}

		} catch (Exception e) {
			throw new VelroniaException("Unable to fetch url " + urlStr
					+ " - ERROR: " + e.getMessage());
		}
	}

	public String fetchHtml(String urlStr, String userAgent)
			throws VelroniaException {
		return fetchHtml(urlStr, userAgent, null);
	}

	/**
	 * Fetches the URL content
	 * 
	 * @param outputHeaders
	 *            Response headers
	 * @param urlStr
	 *            The URL to fetch
	 * @return The url contents
	 * @throws VelroniaException
	 */
	public String fetchHtml(String urlStr, String userAgent,
			Map<String, List<String>> outputHeaders)
			throws VelroniaException {

		String answer = fetchHtml(urlStr, false, userAgent);
		if (outputHeaders != null) {
			// Set the headers
			Header[] rHeaders = getResponseHeaders();

			for (Header oneHeader : rHeaders) {
				String name = oneHeader.getName().toLowerCase();
				String value = oneHeader.getValue();
				List<String> values = outputHeaders.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					outputHeaders.put(name, values);
				}
				values.add(value);
			}
		}

		return answer;
	}

	/**
	 * Fetches an image URL
	 * 
	 * @param urlStr
	 *            The URL to fetch
	 * @return The url contents, or <code>null</code> if the response is not
	 *         an image
	 * @throws VelroniaException
	 *             if any error occurs while fetching the content.
	 */
	public byte[] fetchImage(String urlStr) throws VelroniaException {
		try {

			openConnection(urlStr);

			if (method
					.getResponseHeader("Content-Type") == null
					|| !method
							.getResponseHeader("Content-Type")
							.getValue().startsWith("image")) {
				return null;
			}
			byte[] answer = method.getResponseBody();

			return answer;

		} catch (Exception e) {
			throw new VelroniaException("Unable to fetch url " + urlStr
					+ ". " + e.getMessage());
		}

	}

	/**
	 * If available, gets content length from the response headers
	 * 
	 * @return Value of the Content-Length tag as an int, or <code>0</code> if
	 *         the response header does not exist
	 */
	public int getContentLength() {

		if (method == null
				|| method.getResponseHeader("Content-Length") == null) {
			return 0;
		}

		return Integer.parseInt(method.getResponseHeader(
				"Content-Length").getValue());
	}

	/**
	 * Gets the content type from the response headers
	 * 
	 * @return Value of the Content-Type tag, or an empty string if the response
	 *         header does not exist
	 */
	public String getContentType() {

		if (method == null
				|| method.getResponseHeader("Content-Type") == null) {
			return "";
		}

		return method.getResponseHeader("Content-Type")
				.getValue();
	}

	public HttpClient getHttpClient() {
		return this.theClient;
	}

	/**
	 * Gets the input stream corresponding to the open connection
	 * 
	 * @return InputStream corresponding to the input stream from the server
	 *         after the connection is established
	 */
	public InputStream getInputStream() throws IOException {
		return method.getResponseBodyAsStream();
	}

	public InputStream getInputStream(String urlStr)
			throws VelroniaException {

		HttpMethod method = new GetMethod(urlStr);
		method.setFollowRedirects(true);
		try {
			theClient.executeMethod(method);
			return method.getResponseBodyAsStream();
		} catch (HttpException he) {
			throw new VelroniaException(he.getMessage(), he);
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/**
	 * @return the method
	 */
	public HttpMethod getMethod() {
		return method;
	}

	public int getResponseCode() {

		if (method == null) {
			return 0;
		}

		return method.getStatusCode();
	}

	/**
	 * @return the responseHeaders
	 */
	public Header[] getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Opens a connection using URL passed
	 * 
	 * @throws VelroniaException
	 *             Error opening up connection
	 * 
	 */
	public void openConnection(String urlStr) throws VelroniaException {
		openConnection(MethodName.get, urlStr, 0, null);
	}

	/**
	 * Opens a connection using URL passed
	 * 
	 * @param attemptNumber
	 *            If this is a second or later attempt, this arguments specifies
	 *            the attempt number
	 * @throws VelroniaException
	 *             Error opening up connection
	 * 
	 */
	protected void openConnection(String urlStr, int attemptNumber,
			String userAgent) throws VelroniaException {
		openConnection(MethodName.get, urlStr, attemptNumber, userAgent);
	}

	protected void openConnection(MethodName mName, String urlStr,
			int attemptNumber, String userAgent) throws VelroniaException {

		if (attemptNumber > 5) { // May be infinite loop. Quit
			throw new VelroniaException(
					"Unable to fetch url after 5 redirects. Giving up.");
		}

		if (mName == MethodName.put) {
			method = new PutMethod(urlStr);
		} else if (mName == MethodName.post) {
			method = new PostMethod(urlStr);
		} else {
			method = new GetMethod(urlStr);
		}

		method.setFollowRedirects(true);
		method.setStrictMode(false);

		setCustomHeaders();

		try {

			if (!method.getHostConfiguration().isHostSet()) {
				method.getHostConfiguration().setHost(urlStr);
			}
			if (userAgent != null && userAgent.length() > 0) {
				method.setRequestHeader("user-agent", userAgent);
			}

			setProxyIfRequired();
			theClient.executeMethod(method);

			responseHeaders = method.getResponseHeaders();

			if (isRedirectedToForeignHost(method)) {
				Header locationHeader = method
						.getResponseHeader("location");
				if (locationHeader != null) {
					String redirectLocation = locationHeader.getValue();
					if (redirectLocation != null
							&& redirectLocation.length() > 0) {
						openConnection(mName, redirectLocation,
								attemptNumber + 1, userAgent);
					}
				}
			}

		} catch (HttpException he) {
			throw new VelroniaException(he.getMessage(), he);
		} catch (UnknownHostException ex) {
			throw new VelroniaException(
					"Unknown host " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/**
	 * True when the method's response still is a redirect (one the client did not follow itself)
	 * whose location names another host than the one asked.
	 */
	private static boolean isRedirectedToForeignHost(HttpMethod method) {
		int status = method.getStatusCode();
		Header location = method.getResponseHeader("location");
		if (status < 300 || status >= 400 || location == null) {
			return false;
		}
		try {
			String target = new java.net.URI(location.getValue()).getHost();
			return target != null && !target.equalsIgnoreCase(method.getURI().getHost());
		} catch (Exception e) {
			return false;
		}
	}

	public void openConnection(String urlStr, String userAgent)
			throws VelroniaException {
		openConnection(MethodName.get, urlStr, 0, userAgent);
	}

	protected void setCustomHeaders() {

	}

	protected void setProxy(String proxyHost, int proxyPort, String proxyUid,
			String proxyPwd) {
		if (proxyHost == null || proxyHost.length() == 0) {
			return;
		}

		theClient.getHostConfiguration().setProxy(proxyHost, proxyPort);

		if (proxyUid != null && proxyUid.length() > 0) {
			Credentials creds = new UsernamePasswordCredentials(proxyUid,
					proxyPwd);
			theClient.getState().setProxyCredentials(null, null, creds);
		}
	}

	private void setProxyIfRequired() {
		// Setup proxy
		try {

			if (System.getProperty("proxySet") == null
					|| !System.getProperty("proxySet").equalsIgnoreCase("true")) {
				return;
			}
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			String user = System.getProperty("velronia.http.proxy.user");
			String pass =  System.getProperty("velronia.http.proxy.pwd");		
			if (host != null && TGlob.isValidInteger(port)) {
				setProxy(host, Integer.parseInt(port), user, pass);
			}

		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to set proxy settings. Error: " + t.getMessage());
		}
	}

}
