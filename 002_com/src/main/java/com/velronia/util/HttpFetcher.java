/*
 * fetch starts a recursive walk through fetchFollowingRedirects, which picks connectPlain or
 * exchangeSecure for each hop. Both open a socket and call exchange, which writes the request,
 * reads the status line, headers and body, and returns them in an ExchangeResult that is copied
 * into an HttpResponse. A 3xx response with a target header is resolved against the current URL
 * and fetched at the next hop. The innermost response is passed back up through finishChain, and
 * fetch reverses the redirect chain once the recursion is done. As a ValueCodec, decodeValue
 * depends on the source field, which processMessage or setSource must set first.
 */
package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.mail.convert.MailMessage;
import com.velronia.mail.convert.MessageTextReplacer;
import com.velronia.mail.convert.ValueCodec;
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

/**
 * Fetches a URL over a raw HTTP or HTTPS socket, parses the status line, headers and body, and
 * follows redirects up to a fixed limit. An HTTPS connection whose handshake fails is retried
 * without certificate checks and reported as not secure. Also serves as the value codec when
 * rewriting MIME messages.
 */
public class HttpFetcher implements ValueCodec {

	// =====================================================================
	// Constants
	// =====================================================================
	private static final String CRLF = "\r\n";

	/**
	 * Used only when the URL has no explicit port, since URL.getPort then returns -1.
	 */
	private static final int DEF_PORT_HTTP = 80;
	private static final int DEF_PORT_HTTPS = 443;

	/**
	 * Hops are counted from 1, so with 20 a fetch makes at most 20 requests and follows at most 19
	 * redirects.
	 */
	private static final int MAX_REDIRECTS = 20;


	// =====================================================================
	// Fields
	// =====================================================================
	private HeaderDecoder source;

	// =====================================================================
	// Public API
	// =====================================================================
	public HttpResponse fetch(String urlStr) {
		HttpResponse selectionText = fetchFollowingRedirects(urlStr, 1);
		if (selectionText == null)
			return null;
		// The recursion set the final target as the URL; this overwrites it with the originally
		// requested URL.
		selectionText.setUrl(urlStr);

		// Reversed once, at the top level, after every nested hop has returned.
		Collections.reverse(selectionText.getRedirectChain());

		return selectionText;
	}

	// =====================================================================
	// Fetch plan
	// =====================================================================
	private HttpResponse fetchFollowingRedirects(String urlStr, int hop) {
		// Each hop gets its own response object, and failures are recorded on it with setError
		// instead of being thrown.
		HttpResponse httpResponse = new HttpResponse();

		try {
			URL parsed = new URL(urlStr);
			String host = parsed.getHost();
			int port = parsed.getPort();
			String pathWithQuery = buildPath(parsed);

			boolean useHttps = parsed.getProtocol().equalsIgnoreCase(unnamed.b.g(""));
			if (useHttps)
				httpResponse.setUseHttps(true);
			ExchangeResult exResponse = useHttps
					? exchangeSecure(urlStr, host, port, pathWithQuery)
					: connectPlain(urlStr, host, port, pathWithQuery);

			httpResponse.setStatusLine(exResponse.statusLine);
			httpResponse.setHeaders(exResponse.headers);
			httpResponse.setBody(exResponse.body);
			httpResponse.setSecure(exResponse.secure);
			httpResponse.setCertificates(exResponse.certificates);
			httpResponse.setPath(parsed.getPath());
			httpResponse.setHost(host);

			// Set at the limit hop even when that hop's status is not a redirect.
			httpResponse.setRedirectLimitReached(hop >= MAX_REDIRECTS);

			// Only codes from 300 to 399 go on to redirect handling; 200 or 404, for example,
			// return directly.
			if ((httpResponse.getStatusCode() < 300) || (httpResponse.getStatusCode() >= 400))
				return httpResponse;
			if (hop >= MAX_REDIRECTS)
				return httpResponse;

			String location = httpResponse.getHeader("");
			// A redirect without the target header is returned as it is.
			if (location == null)
				return httpResponse;
			String target;

			try {
				// Works for absolute urls
				new URL(location);
				// The value parses as an absolute URL, so it is used unchanged; a
				// MalformedURLException means it is relative.
				target = location;
			} catch (MalformedURLException ex) {
				if (location.startsWith("")) {
					// A rooted target keeps the current scheme and host, and the port only when
					// the original URL gave one (getPort is not negative).
					target = parsed.getProtocol() + unnamed.b.g("") + parsed.getHost() + (parsed.getPort() < 0 ? "" : unnamed.b.g("") + parsed.getPort()) + location;
				} else {
					// The simplest representation of a relative path:
					String specifiedPath = parsed.getPath();
					if (specifiedPath != null) {
						String[] tokens = FileUtils.splitPath(specifiedPath);
						StringBuffer sb = new StringBuffer();
						// The last path segment is dropped, so the relative target resolves
						// against the current path's directory.
						for (int i = 0; i < tokens.length - 1; i++)
							sb.append("").append(tokens[i]);
						target = parsed.getProtocol() + unnamed.b.g("") + parsed.getHost() + (parsed.getPort() < 0 ? "" : unnamed.b.g("") + parsed.getPort()) + sb.toString() + "" + location;
					} else {
						target = parsed.getProtocol() + unnamed.b.g("") + parsed.getHost() + (parsed.getPort() < 0 ? "" : unnamed.b.g("") + parsed.getPort()) + "" + location;
					}
				}
			}
			// An error on a later hop is returned inside the chained response, not on this hop's
			// response.
			HttpResponse chained = fetchFollowingRedirects(target, hop + 1);
			chained.finishChain();
			chained.setUrl(target);
			return chained;
		} catch (MalformedURLException ex) {
			// Each exception type gets its own error prefix, but all are recorded the same way and
			// return this hop's response.
			httpResponse.setError(unnamed.b.g("") + ex.getMessage());
			return httpResponse;
		} catch (UnknownHostException ex) {
			httpResponse.setError(unnamed.b.g("") + ex.getMessage());
			return httpResponse;
		} catch (IOException ex) {
			httpResponse.setError(unnamed.b.g("") + ex.getMessage());
			return httpResponse;
		} catch (ErrorCodeException ex) {
			httpResponse.setError(unnamed.b.g("") + ex.getMessage());
			return httpResponse;
		}
	}

	private String buildPath(URL parsed) {
		String file = parsed.getPath();
		String query = parsed.getQuery();
		// An empty or missing path leaves only the query part; the query separator is added only
		// when a query exists.
		String pathWithQuery = (file == null || file.isEmpty() ? "" : file) + (query == null ? "" : unnamed.b.g("") + query);
		return pathWithQuery;
	}

	private ExchangeResult connectPlain(String fullUrlStr, String host, int port, String pathWithQuery) throws UnknownHostException, IOException, ErrorCodeException {
		// Ports of 0 or below fall back to 80.
		int effectivePort = (port > 0) ? port : DEF_PORT_HTTP;
		SocketFactory factory = SocketFactory.getDefault();
		Socket sock = factory.createSocket(host, effectivePort);
		return exchange(host, effectivePort, pathWithQuery, sock);
	}

	private ExchangeResult exchange(String host, int effectivePort, String pathWithQuery, Socket sock) throws IOException, ErrorCodeException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())));
		// println ends each request line with the platform line separator, and the final empty
		// println ends the header block.
		writer.println(unnamed.b.g("") + pathWithQuery + unnamed.b.g(""));
		writer.println(unnamed.b.g("") + host);
		writer.println(unnamed.b.g(""));
		writer.println(unnamed.b.g(""));
		writer.println(unnamed.b.g(""));
		writer.println();
		writer.flush();

		// PrintWriter does not throw on write errors, so checkError is the only place a failed
		// send shows up; it becomes an ErrorCodeException naming the host and port.
		if (writer.checkError())
			throw new ErrorCodeException(unnamed.b.g("") + host + unnamed.b.g("") + effectivePort);

		// Read and parse the response
		BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		// The first non-empty line becomes the status line and later lines become headers, until
		// an empty line or the end of the stream.
		String responseStatusLine = null;
		StringBuffer sbHeaders = new StringBuffer();
		String line;

		// Read until we get to blank line
		while ((line = reader.readLine()) != null) {
			if (line != null && !line.isEmpty()) {
				if (responseStatusLine == null)
					responseStatusLine = line;
				else
					sbHeaders.append(line).append(CRLF);
			} else
				break;
		}

		// Parse response and capture headers
		HttpResponse httpResponse = new HttpResponse();
		// This response is used only to parse the headers and ask hasBody; it is not returned.
		httpResponse.setHeaders(sbHeaders.toString());
		httpResponse.parseHeaders();

		StringBuffer sbBody = new StringBuffer();
		if (httpResponse.hasBody()) {
			// The body is read until the stream ends, so the call returns only when the server
			// closes the connection or a read times out. Each line is rejoined with CRLF whatever
			// the original line endings were.
			while ((line = reader.readLine()) != null)
				sbBody.append(line).append(CRLF);
		}

		reader.close();
		writer.close();
		sock.close();

		ExchangeResult exResponse = new ExchangeResult();
		// The status line stays null if the server sent nothing; secure and certificates are left
		// at their defaults for the caller to fill.
		exResponse.statusLine = responseStatusLine;
		exResponse.headers = sbHeaders.toString();
		exResponse.body = sbBody.toString();
		return exResponse;
	}

	private ExchangeResult exchangeSecure(String fullUrlStr, String host, int port, String pathWithQuery) throws UnknownHostException, IOException, ErrorCodeException {
		// Ports of 0 or below fall back to 443.
		int effectivePort = (port > 0) ? port : DEF_PORT_HTTPS;
		SSLSocketFactory sslfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		boolean usingCustomFactory = false;
		SSLSocket sslsocket = (SSLSocket) sslfactory.createSocket(host, effectivePort);

		// Filled by the listener once the handshake completes; the listener is attached only to
		// the first socket, so a fallback connection reports no certificates.
		final List<X509Certificate> certs = new ArrayList<X509Certificate>();

		try {
			sslsocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
				@Override
				public void handshakeCompleted(HandshakeCompletedEvent arg0) {
					try {
						X509Certificate[] sslcerts = arg0.getPeerCertificateChain();
						for (X509Certificate x509Certificate : sslcerts) {
							certs.add(x509Certificate);
						}

					} catch (SSLPeerUnverifiedException ex) {
						LoggingFW.log(40000, this, unnamed.b.g("") + ex.getMessage());

					}
				}
			});
			// Handshaking explicitly makes certificate failures surface here, before any request
			// bytes are written.
			sslsocket.startHandshake();

		} catch (IOException ex) {
			// For some reason the server currently doesn't have a verified certificate. A connection to it
			// wouldn't be possible with default factory, so a custom factory is required that ignores the errors.
			if (ex instanceof SSLHandshakeException) {
				// Only a handshake failure switches to a second socket built from
				// createTrustAllFactory.
				SSLSocketFactory unsecuredFactory = createTrustAllFactory();
				sslsocket = (SSLSocket) unsecuredFactory.createSocket(host, effectivePort);
				sslsocket.startHandshake();
				usingCustomFactory = true;
			}
		}

		// The 8-second read timeout applies only to HTTPS sockets; a timed-out read surfaces as an
		// IOException that becomes the hop's error.
		sslsocket.setSoTimeout(8000);
		ExchangeResult result = exchange(host, effectivePort, pathWithQuery, sslsocket);
		// The result is marked not secure exactly when the fallback factory was used.
		result.secure = !(usingCustomFactory);
		result.certificates = certs;
		return result;
	}

	/**
	 * Carries one exchange's raw parts from exchange and exchangeSecure back to
	 * fetchFollowingRedirects.
	 */
	private static class ExchangeResult {
		public String statusLine;
		public String headers;
		public String body;
		public boolean secure;
		public List<X509Certificate> certificates;
	}

	// =====================================================================
	// TLS helpers
	// =====================================================================
	private SSLSocketFactory createTrustAllFactory() {

		// The trust manager's check methods accept any chain without throwing; if the context
		// cannot be built, the error is logged and null is returned.
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {

			}

			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {

			}
		} };
		SSLSocketFactory factory;
		try {
			SSLContext sc = SSLContext.getInstance("SSL");

			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			factory = sc.getSocketFactory();
			return factory;
		} catch (NoSuchAlgorithmException ex) {
			LoggingFW.log(40000, this, unnamed.b.g("") + ex.getMessage());
			return null;
		} catch (KeyManagementException ex) {
			LoggingFW.log(40000, this, unnamed.b.g("") + ex.getMessage());
			return null;
		}
	}

	// =====================================================================
	// Setters
	// =====================================================================
	public void setSource(HeaderDecoder source) {
		// Used by decodeValue; processMessage also overwrites it.
		this.source = source;
	}

	// =====================================================================
	// Message processing
	// =====================================================================
	public byte[] processMessage(HeaderDecoder source, byte[] messageBytes) {
		// The source is stored before rewriting because this object is passed as the codec, and
		// decodeValue reads the field.
		this.source = source;
		MimeMessage mimeMessage = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(messageBytes);
		try {
			mimeMessage = ContentTypeParser.parse(bais);
			MessageTextReplacer t = new MessageTextReplacer();
			boolean changed = t.rewriteMessageWithRules(mimeMessage, this);
			// Returns bytes only when a rule changed the message; an unchanged message or a parse
			// failure both return null.
			if (changed)
				return ContentTypeParser.toBytes(mimeMessage);

			try {
				MailMessage oMailMessageIn = new MailMessage(messageBytes);
				String sMessage = oMailMessageIn.asString();
				String subject = MailMessage.getHeaderValue(sMessage, "");
				String from = MailMessage.getHeaderValue(sMessage, "");
				String to = MailMessage.getHeaderValue(sMessage, "");
				LoggingFW.log(30000, this, unnamed.b.g("") + from + unnamed.b.g("") + subject + unnamed.b.g("") + to);
			} catch (Throwable tt) {
				LoggingFW.log(30000, this, unnamed.b.g("") + tt.getMessage());
			}

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage());
			return null;
		}
		return null;

	}

	// =====================================================================
	// Codec
	// =====================================================================
	@Override
	public String encodeValue(String input) {
		// Encoding is the identity; only decoding does work.
		return input;
	}

	@Override
	public String decodeValue(String input) {
		// Each call builds a new MimeDecoder that uses the current source.
		return new MimeDecoder().decode(input, source);
	}

	// =====================================================================
	// Hash helpers
	// =====================================================================
	public static int hashOf(String url) {
		// The hash is String.hashCode of the URL plus a fixed suffix.
		String str = url + unnamed.b.g("");
		return str.hashCode();
	}

	public static boolean hashMatches(String upstreamUrl, int previousUrlHashCode) {
		// Equal hashes do not prove equal URLs, since different strings can share a hash code.
		int queryHashCode = hashOf(upstreamUrl);
		if (queryHashCode == previousUrlHashCode)
			return true;
		else
			return false;
	}
}
