/*
 * Fetches a URL over raw sockets, plain or TLS, and follows 3xx redirects recursively to a depth
 * of 20, gathering status, headers, body, certificates and the redirect chain into an
 * HttpResponse. Both sendHttps and sendPlainHttp open a socket and pass it to sendRequest, which
 * writes the request, reads the reply and closes the socket. As a Transformer2, the class also
 * serves mail processing. extractMessageBody parses raw bytes into a MimeMessage and hands it to
 * MailAttachmentProcessor with this object, whose revert rewrites HTML attributes using the shared
 * LineMapper field; apply returns text unchanged.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailAttachmentProcessor;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.Transformer2;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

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
import javax.security.cert.X509Certificate;

public class UrlFetcher implements Transformer2 {

	/**
	 * Mapper used by revert; setContext and every extractMessageBody call overwrite it, so the
	 * most recent caller's mapper is the one in effect.
	 */
	private LineMapper context;

	/**
	 * Send an HTTP request and return the header and body. This assumes the
	 * connection has been made and it is ready to send the HTTP request.
	 */
	private Reply sendRequest(String host, int port, String path, Socket sock) throws IOException, VelroniaException {
		PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())));

		pw.println(StringDecoder.decode("") + path + StringDecoder.decode(""));
		pw.println(StringDecoder.decode("") + host);
		pw.println(StringDecoder.decode(""));
		pw.println(StringDecoder.decode(""));
		pw.println(StringDecoder.decode(""));

		pw.println(); // Terminate the request with an empty line

		pw.flush();

		// PrintWriter never throws on write failure, so checkError is the only signal that the
		// request did not go out; it is turned into a VelroniaException.
		if (pw.checkError())
			throw new VelroniaException(StringDecoder.decode("") + host + StringDecoder.decode("") + port);

		// Collect the reply into a string
		BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		String line = null;
		StringBuffer header = new StringBuffer();

		// read header
		String statusLine = null;
		// The first non-empty line becomes the status line and each later one is appended with
		// CRLF until an empty line or end of stream; e.g. "HTTP/1.1 302 Found", "Location: x", ""
		// gives header "Location: x\r\n".
		while ((line = br.readLine()) != null) {
			if (line.isEmpty())  // empty line terminates the header
				break;
			if (statusLine == null) {  // the first line is status line
				statusLine = line;
				continue;
			}
			header.append(line).append("\r\n");
		}
		// This HttpResponse only decides through parseStatus and hasBody whether a body is read;
		// it is not returned.
		HttpResponse res = new HttpResponse();
		res.setHeaders(header.toString());
		res.parseStatus();

		// read body
		StringBuffer body = new StringBuffer();
		if (res.hasBody()) {
			// The body is read until end of stream, so this waits for the server to close the
			// connection or for the socket timeout; every line is re-terminated with CRLF.
			while ((line = br.readLine()) != null)
				body.append(line).append("\r\n");
		}
		// The socket is closed here, so each Socket passed in serves exactly one request.
		br.close();

		pw.close();

		sock.close();

		Reply reply = new Reply();
		reply.statusLine = statusLine;
		reply.headers = header.toString();
		reply.body = body.toString();

		return reply;
	}

	/**
	 * A wrapper class for response from an HTTP request
	 */
	private static class Reply {
		/**
		 * True unless sendHttps fell back to the accept-all factory; plain HTTP leaves it false.
		 */
		boolean secure;
		/**
		 * Filled by the handshake listener in sendHttps; stays null for plain HTTP.
		 */
		List<X509Certificate> certificates;
		String headers;
		String body;
		String statusLine;
	}

	@Override
	public String apply(String text) {
		return text;
	}

	/**
	 * Sends an HTTPS request and return the reply. If the handshake fails, the
	 * request is repeated without certificate validation and the reply is
	 * marked as not secure.
	 */
	private Reply sendHttps(String origurl, String host, int port, String pageQuery) throws UnknownHostException,
			IOException, VelroniaException {
		// URL.getPort returns -1 when the URL names no port, so 443 is used then.
		if (port <= 0)
			port = 443;

		boolean secure = true;
		
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket sock = (SSLSocket) factory.createSocket(host, port);

		// Final so the anonymous listener can add to it once the handshake completes.
		final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {

				@Override
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					try {
						X509Certificate[] c = event.getPeerCertificateChain();
						for (X509Certificate cert : c) {
							certificates.add(cert);
						}
					} catch (SSLPeerUnverifiedException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					}
				}
			});

			sock.startHandshake(); // This may throw the exception with the
									// non-verified certificate
		} catch (IOException e) {
			// On SSLHandshakeException the request moves to a new socket whose factory accepts any
			// certificate, and secure becomes false. The listener was registered only on the first
			// socket, so certificates keeps whatever it had gathered. Other IOExceptions are
			// caught with no action, and the first socket is used.
			if (e instanceof SSLHandshakeException) {
				secure = false;

				SSLSocketFactory insecureFactory = createTrustAllSocketFactory();

				sock = (SSLSocket) insecureFactory.createSocket(host, port);
				sock.startHandshake();
			}
		}

		// The 8-second read timeout applies to every readLine in sendRequest; a timeout becomes an
		// IOException that fetchFollowingRedirects records as an error.
		sock.setSoTimeout(8000);

		Reply reply = sendRequest(host, port, pageQuery, sock);
		reply.secure = secure;
		reply.certificates = certificates;

		return reply;
	}

	public static boolean hashEquals(String word, int hashVal) {
		int h = urlHash(word);
		if (h == hashVal) {
			return true;
		}
		return false;
	}

	/**
	 * Each recursion level adds its redirect target after the deeper call returns, so the chain
	 * comes back innermost first. For a→b→c the chain is [c,b]; adding a gives [c,b,a], and
	 * reversing gives [a,b,c].
	 */
	public HttpResponse fetchReversed(String url) {
		HttpResponse res = fetchFollowingRedirects(url, 1);
		// For reverse redirect, the requested url will be the first one in the
		// chain
		if (res != null) {
			res.addToChain(url);
			Collections.reverse(res.getChain());
		}

		return res;
	}

	public static int urlHash(String url) {
		return ("" + url + StringDecoder.decode("")).hashCode();
	}

	/**
	 * Each failure is recorded with setError on the returned object instead of being thrown, so a
	 * non-null response always comes back.
	 */
	private HttpResponse fetchFollowingRedirects(String url, int redirectCount) {
		HttpResponse res = new HttpResponse();
		try {
			URL caturl = new URL(url);
			String host = caturl.getHost();
			int port = caturl.getPort();

			String path = caturl.getPath();
			if (path == null || path.isEmpty())
				path = "";

			String query = caturl.getQuery();
			String pagePluserQuery = path + (query == null ? "" : StringDecoder.decode("") + query);

			Reply reply;
			// Only a protocol matching this comparison goes through sendHttps and marks the
			// response chunked; every other protocol uses a plain socket.
			if (caturl.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) {
				res.setChunked(true);
				reply = sendHttps(url, host, port, pagePluserQuery);
			} else {
				reply = sendPlainHttp(url, host, port, pagePluserQuery);
			}

			res.setStatusLine(reply.statusLine);
			res.setHeaders(reply.headers);
			res.setBody(reply.body);
			res.setSecure(reply.secure);
			res.setCertificates(reply.certificates);
			res.setPath(caturl.getPath());
			res.setHost(host);
			// When true, a 3xx response is returned as is; starting from 1, at most 19 redirects
			// are followed.
			res.setRedirectLimitReached(redirectCount >= 20);

			// The recursive result replaces res, so this level's status, headers and body are
			// dropped in favour of the final response.
			if (res.getStatusCode() >= 300 && res.getStatusCode() < 400 && redirectCount < 20) {
				String next = res.getHeader("");
				if (next != null) {
					// Constructing a URL tests whether next is absolute; a MalformedURLException
					// means it is relative and must be rebuilt from the current protocol, host and
					// port, with the port left out when it is -1.
					try {
						// Try absolute URL
						new URL(next);
					} catch (MalformedURLException e) {
						// Not an absolute URL, try relative
						if (next.startsWith("")) {
							next = caturl.getProtocol() + StringDecoder.decode("") + caturl.getHost()
									+ (caturl.getPort() < 0 ? "" : StringDecoder.decode("") + caturl.getPort()) + next;
						} else {
							// Every segment from FileUtil.splitPath except the last is rejoined,
							// which resolves next against the current path's parent instead of the
							// page itself.
							String parentCat = caturl.getPath();
							if (parentCat != null) {
								String[] pcat = FileUtil.splitPath(parentCat);
								StringBuffer pc = new StringBuffer();
								for (int i=0; i<pcat.length-1; i++) {
									pc.append("").append(pcat[i]);
								}
								next = caturl.getProtocol() + StringDecoder.decode("") + caturl.getHost()
										+ (caturl.getPort() < 0 ? "" : StringDecoder.decode("") + caturl.getPort()) + pc.toString() + "" +next;
							} else {
								next = caturl.getProtocol() + StringDecoder.decode("") + caturl.getHost()
										+ (caturl.getPort() < 0 ? "" : StringDecoder.decode("") + caturl.getPort()) + "" + next;
							}
						}
					}

					// Nested failures arrive as a response with its error set, so setRedirected
					// and addToChain still run on it.
					res = fetchFollowingRedirects(next, redirectCount + 1);
					res.setRedirected();
					res.addToChain(next);
				}
			}
		} catch (MalformedURLException e) {
			res.setError(StringDecoder.decode("") + e.getMessage());
		} catch (UnknownHostException e) {
			res.setError(StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			res.setError(StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
			res.setError(StringDecoder.decode("") + e.getMessage());
		}

		return res;
	}


	/**
	 * Transforms the given message with this object and returns the resulting
	 * bytes, or null if the message was not transformed.
	 * 
	 * @param lm
	 *            Line mapper object
	 * @param content
	 *            A raw message
	 */
	public byte[] extractMessageBody(LineMapper lm, byte[] content) {

		// Set before transformMessage so that any revert call made through this Transformer2
		// during the transformation uses this mapper.
		this.context = lm;

		ByteArrayInputStream is = new ByteArrayInputStream(content);
		try {
			MimeMessage messageOrig = MailUtils.parseMessage(is);

			// A true result means the message was changed and is re-serialized; otherwise the
			// headers are only logged and null is returned.
			if (new MailAttachmentProcessor().transformMessage(messageOrig, this)) {
				return MailUtils.toBytes(messageOrig);
			}
			
			try {
				// RawMessage serves only to log content type, charset and transfer encoding;
				// catching Throwable means these diagnostics cannot prevent the null return.
				RawMessage rm = new RawMessage(content);
				String raw = rm.getText();
				
				String contentType = RawMessage.getHeaderValue(raw, "");
				String charset = RawMessage.getHeaderValue(raw, "");
				String transferEncoding = RawMessage.getHeaderValue(raw, "");
				
				LoggingFW.log(30000, this, StringDecoder.decode("") + charset + StringDecoder.decode("") + contentType
						+ StringDecoder.decode("") + transferEncoding);
			} catch (Throwable e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		} catch (MessagingException e) {
			// Parse failure is logged at level 40000 and the method returns null.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return null;
	} 


	public void setContext(LineMapper lm) {
		this.context = lm;
	}

	/**
	 * Creates a socket factory that accepts any server certificate.
	 */
	private SSLSocketFactory createTrustAllSocketFactory() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
			}

			// An empty check throws nothing, so any server chain is accepted.
			public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
			}
		} };

		// Install the all-trusting trust manager
		try {
			// The null key managers leave the default in place. If the context cannot be created
			// or initialized, the failure is logged and the method returns null.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());

			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (KeyManagementException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return null;
	}

	@Override
	public String revert(String text) {
		// Uses the mapper stored in context, which setContext or extractMessageBody must set
		// beforehand.
		String chck = new HtmlRewriter().rewriteAttributes(text, context);

		return chck;
	}

	private Reply sendPlainHttp(String origurl, String host, int port, String pageQuery) throws UnknownHostException,
			IOException, VelroniaException {
		if (port <= 0)
			port = 80;

		// Here getPort's -1 for a missing port becomes the default 80.
		Socket sock = SocketFactory.getDefault().createSocket(host, port);

		Reply reply = sendRequest(host, port, pageQuery, sock);

		return reply;
	}
}
