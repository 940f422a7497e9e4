/*
 * Fetches a URL by writing request lines directly to a socket and reading back the status line,
 * headers and body into an HttpResponse. Redirect responses are followed recursively, with a hop
 * counter that stops at 20. For the secure protocol it first uses the default SSL socket factory
 * and records the peer certificate chain. If the handshake fails, it reconnects with a trust
 * manager that accepts any certificate and marks the response as unverified. As a MailTransform,
 * it parses MIME bytes and lets AttachmentSplitter call back into transform, which rewrites
 * attribute values using the shared settings field.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.AttachmentSplitter;
import com.velronia.commons.net.mail.MailItem;
import com.velronia.commons.net.mail.MailMessageFactory;
import com.velronia.commons.net.mail.MailTransform;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MailConnection  implements MailTransform{

	/**
	 * processMimeMessage overwrites this field and transform reads it, so transform uses whatever
	 * settings were stored most recently.
	 */
	private MailSettings settings;

	private SSLSocketFactory createTrustAllSocketFactory() {

		// Both check methods return without throwing, so every certificate chain is accepted.
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
				} };

		SSLContext sc;
		try {
			// If the context cannot be created or initialised, the failure is logged and null is
			// returned.
			sc = SSLContext.getInstance(unnamed.I.C(""));
			sc.init(null, trustAllCerts, new SecureRandom());
			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		} catch (KeyManagementException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
		return null;
	}

	public void setSettings(MailSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public String plainText(String text) {
		return text;  // no change
	}

	@Override
	public String transform(String plainText) {
		return new AttributeRewriter().rewriteAttributeValues(plainText, settings);
	}
	
	private SocketResponse openPlainSocket(String urlString, String host, int port, String path)
			throws UnknownHostException, IOException, VelroniaException {
		// Zero or less also covers the -1 that URL.getPort returns when the URL has no port.
		if (port <= 0)
			port = 80; // Default plain HTTP port number
		Socket socket = SocketFactory.getDefault().createSocket(host, port);

		return exchangeCommands(host, port, path, socket);
	}

	public static int computeHash(String urlString) {
		// String.hashCode is defined by the language, so the same URL gives the same value on
		// every JVM; hashMatches only compares against this value.
		return (urlString + unnamed.I.C("")).hashCode();
	}

	private SocketResponse openSecureSocket(String urlString, String host, int port, String path)
			throws UnknownHostException, IOException, VelroniaException {
		
		if (port <= 0) {
			port = 443; // Default HTTPS port number
		}
		
		// This flag becomes false only when the trust-all fallback below is used.
		boolean verified = true; // assume the best!!
		SSLSocketFactory javaDefaultFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket javaDefaultSocket = (SSLSocket) javaDefaultFactory.createSocket(host, port);
		// The handshake listener fills this list. The listener is registered only on the first
		// socket, not on the fallback socket.
		List<javax.security.cert.X509Certificate> peerCertificates = new ArrayList<javax.security.cert.X509Certificate>();
		
		try {
			
			javaDefaultSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {

				@Override
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					try {
						
						javax.security.cert.X509Certificate[] certificates = event.getPeerCertificateChain();
						javax.security.cert.X509Certificate certificates_[] = certificates;
						javax.security.cert.X509Certificate certificate = null;
						int start = 0;
						// Every certificate in the peer chain is copied into the list in chain
						// order.
						int end = certificates.length;
						while (start < end) {
							certificate = certificates_[start++];
							peerCertificates.add(certificate);
						}
					} catch (SSLPeerUnverifiedException e) {
						LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
					}
				}
			});

			javaDefaultSocket.startHandshake();

		} catch (IOException e) {
			// Only a handshake failure triggers the fallback. Any other IOException is swallowed,
			// and the original socket is still passed to exchangeCommands.
			if (e instanceof SSLHandshakeException) {
				javaDefaultFactory = createTrustAllSocketFactory();
				javaDefaultSocket = (SSLSocket) javaDefaultFactory.createSocket(host, port);
				javaDefaultSocket.startHandshake();
				verified = false;
			}
		}

		SocketResponse response =  exchangeCommands(host, port, path, javaDefaultSocket);
		response.verified = verified;
		response.peerCertificates = peerCertificates;
		return response;
	}

	private SocketResponse exchangeCommands(String host, int port, String path, Socket s)
			throws IOException, VelroniaException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())));
		out.println(unnamed.I.C("") + path + unnamed.I.C(""));
		out.println(unnamed.I.C("") + host);
		out.println(unnamed.I.C(""));
		out.println(unnamed.I.C(""));
		out.println(unnamed.I.C(""));
		out.println();
		out.flush();

		// PrintWriter does not throw on write errors, so checkError is the only way a failed send
		// is detected here.
		if (out.checkError()) {
			throw new VelroniaException(unnamed.I.C("") + host + unnamed.I.C("") + port);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		String line;
		String statusLine = null;
		StringBuffer headers = new StringBuffer();
		// The first non-empty line becomes the status line, and later lines are joined with CRLF.
		// Reading stops at the blank line or at end of stream.
		while ((line = in.readLine()) != null) {
			if (!line.isEmpty()) {
				if (statusLine == null) {
					statusLine = line;
				} else {
					headers.append(line).append("\r\n");
				}
			} else {
				break;
			}
		}

		StringBuffer contents = new StringBuffer();

		HttpResponse response = new HttpResponse();
		response.setHeaders(headers.toString());
		
		response.parseHeaders();  

		// The body is read only if parseHeaders found content, and reading continues until end of
		// stream, so it finishes only when the server closes the connection.
		if (response.hasContent()) {
			while ((line = in.readLine()) != null) {
				// A line break is appended to every line, including the last one
				contents.append(line).append("\r\n");
			}
		}

		in.close();
		out.close();

		s.close();
		
		
		// Return a socket response
		SocketResponse socketResponse = new SocketResponse();
		socketResponse.statusLine=statusLine;
		socketResponse.headers=headers.toString();
		socketResponse.body=contents.toString();
		
		return socketResponse;

	}

	public static boolean hashMatches(String urlString, int expected) {
		if (computeHash(urlString) == expected)
			return true;
		else return false;
	}

	/**
	 * fetch starts counter at 1 and each redirect adds 1. Once counter reaches 20, no further
	 * redirect is followed and maxRedirectsReached is set to true.
	 */
	private HttpResponse fetchWithRedirects(String urlString, int counter) {

		HttpResponse response = new HttpResponse();
		try {
			URL url = new URL(urlString);
			String host = url.getHost();
			int port = url.getPort(); // -1 if not set
			String path = (url.getPath() == null || url.getPath().isEmpty() ? "" : url.getPath())
					+ (url.getQuery() == null ? "" : "" + url.getQuery());

			SocketResponse raw;
			HttpResponse resp;
			resp = response;
			if (url.getProtocol().equalsIgnoreCase(unnamed.I.C(""))) {
				resp.setSecure(true);
				raw = openSecureSocket(urlString, host, port, path);
			} else {
				raw = openPlainSocket(urlString, host, port, path);
			}

			// Parse and populate the HttpResponse Object
			resp.setStatusLine(raw.statusLine);
			resp.setHeaders(raw.headers);
			resp.setContents(raw.body);
			resp.setVerified(raw.verified);
			resp.setPeerCertificates(raw.peerCertificates);
			resp.setPath(url.getPath());
			resp.setHost(host);
			resp.setMaxRedirectsReached((counter >= 20));

			// Processing for Redirect requests
			if (response.getStatusCode() >= 300 && response.getStatusCode() < 400 && counter < 20) {
				String newLocation = response.getHeader(unnamed.I.C(""));
				if (newLocation != null) {
					try {
						// If the value parses as a URL it is used as is. A MalformedURLException
						// means it is relative and must be rebuilt on this URL's protocol, host
						// and port.
						new URL(newLocation);
					} // Valid URL
					catch (MalformedURLException malException) { // Just a relative URL
						if (newLocation.startsWith("")) {
							newLocation = url.getProtocol() + unnamed.I.C("") + url.getHost()
									+ (url.getPort() < 0 ? "" : ("" + url.getPort())) + newLocation;
						} else {
							String path1 = url.getPath();
							if (path1 == null) {
								// No path in the original URL
								newLocation = url.getProtocol() + unnamed.I.C("") + url.getHost()
										+ (url.getPort() < 0 ? "" : ("" + url.getPort())) + "" + newLocation;
							} else {
								String[] fileComponents = TGlob.getFileComponents(path1);

								StringBuffer parentDir = new StringBuffer();
								// All path components except the last are joined to form the
								// parent, e.g. components a, b, c give a and b.
								for (int i = 0; i < fileComponents.length - 1; i++) {
									parentDir.append("").append(fileComponents[i]);
								}

								// Resolve relative to the parent of the original path
								newLocation = url.getProtocol() + unnamed.I.C("") + url.getHost()
										+ (url.getPort() < 0 ? "" : ("" + url.getPort()))
										+ parentDir.toString()
										+ "" + newLocation;
							}
						}
					}

					// The deeper response replaces this hop's response. Because addRedirect runs
					// after the recursion returns, for u0→u1→u2 it is called with u2, then u1,
					// then u0 from fetch.
					resp = fetchWithRedirects(newLocation, counter + 1);
					resp.markRedirected(); // Important to indicate this was at least one redirect request

					// Add this location to the redirect chain
					resp.addRedirect(newLocation);
					return resp;
				}
			}

		} catch (MalformedURLException e) {
			// Each failure is recorded through setError on the response instead of being thrown.
			// The fields set above remain unset if the failure happened before them.
			response.setError(unnamed.I.C("") + e.getMessage());
		} catch (UnknownHostException e) {
			response.setError(unnamed.I.C("") + e.getMessage());
		} catch (IOException e) {
			response.setError(unnamed.I.C("") + e.getMessage());
		} catch (VelroniaException e) {
			response.setError(unnamed.I.C("") + e.getMessage());
		}
		return response;
	}
	
	/**
	 *  
	 * @param mailSettings 
	 * @param input
	 * @return the rewritten message, or null if nothing was split
	 */
	public byte[] processMimeMessage(MailSettings mailSettings, byte[] input) {
		
		// Live Parsing of the MimeMessage object
		MimeMessage mm;
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		// Storing the settings before split makes transform, called back during splitting, use
		// these settings.
		this.settings = mailSettings;
		try {
			
			mm = MailMessageFactory.createMessage(bais);
			// A true result means the message was changed and is serialised; otherwise the code
			// only logs part details and returns null.
			if (new AttachmentSplitter().split(mm, this)) {

				return MailMessageFactory.toByteArray(mm); // returns the new replacement object
			}

			try {
				MailItem mi = new MailItem(input);
				String contentID = mi.getContentId();

				// Look up details of the part by its Content-ID
				String fileName = MailItem.getValue(contentID, "");
				String contentType = MailItem.getValue(contentID, "");
				String filePath = MailItem.getValue(contentID, "");
				LoggingFW.log(30000, this, unnamed.I.C("") + contentType + unnamed.I.C("") + fileName + unnamed.I.C("") + filePath);

			} catch (Throwable t) {
				// Any failure in the Content-ID lookup is only logged and does not change the null
				// result.
				LoggingFW.log(30000, this, unnamed.I.C("") + t.getMessage());
			}

		} catch (MessagingException e) {
			// A MessagingException from parsing, splitting or serialising is logged and yields
			// null.
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
		return null;
	}
	
	public HttpResponse fetch(String urlString) {
		HttpResponse response = null;
		if ((response = fetchWithRedirects(urlString, 1)) == null) {
			return response;
		}
		// The original URL is added after all redirect hops, before the chain is reversed.
		response.addRedirect(urlString);
		// Reverse the redirect chain to show the final redirect link first and the original URL last
		Collections.reverse(response.getRedirectChain());
		return response;
	}
	
	/**
	 * Carries raw text from exchangeCommands. verified and peerCertificates are set only by
	 * openSecureSocket, so for plain HTTP they stay false and null.
	 */
	private static class SocketResponse {
		String statusLine;
		String headers;
		String body;
		boolean verified;
		List<javax.security.cert.X509Certificate> peerCertificates;
	}

}
