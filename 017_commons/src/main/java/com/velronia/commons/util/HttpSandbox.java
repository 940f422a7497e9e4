package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAttachmentModifier;
import com.velronia.commons.net.mail.EmailAttachmentParser;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Fetches a web page, either HTTP or HTTPS.
 */
public class HttpSandbox implements EmailAttachmentModifier {
	private TagTransformer transformer;
	
	class PageHolder {
		String firstLine;
		String header;
		String body;
		boolean sslCertTrusted;
		List<X509Certificate> trustedCertChain;
	}
	
	/**
	 * Check the integrity of an URL by checking its hash.
	 * 
	 * <br/>
	 * The algorithm for generating the hash is:
	 *  <ul>
	 *  	<li>Append a salt: #Xeams</li>
	 *  	<li>Calculate the hash</li>
	 *  </ul> 
	 *  
	 * @param url
	 * @param hash
	 * @return
	 */
	public static boolean confirmUrlHash(String url, int hash) {
		int expected = HttpSandbox.createUrlHash(url);
		if (expected == hash) {
			return true;
		}
		
		return false;
	}
	
	public static int createUrlHash(String url) {
		return (url + "#Xeams").hashCode();
	}
	
	public HttpSandboxResult fetch(String urlStr) {
		HttpSandboxResult results = fetchRecursively(urlStr, 1);
		if (results != null) {
			results.addPreviousLocations(urlStr);
			
			/*
			 * Reverse the order of adding locations
			 */
			Collections.reverse(results.getPreviousLocations());
		}
		
		return results;
	}

	private PageHolder fetchHeaderAndBody(String host, int port, String queryAndPath, Socket socket) throws IOException, VelroniaException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
		out.println("GET " + queryAndPath + " HTTP/1.0");
		out.println("Host: " + host);
		out.println("user-agent: Mozilla/5.0 (Windows NT 10.0; WOW64; rv:53.0) Gecko/20100101 Firefox/53.0");  
		out.println("accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"); 
		out.println("accept-language: en-US,en;q=0.5");
		out.println();
		out.flush();

		if (out.checkError()) {
			throw new VelroniaException("Unable to write to socket. Host: " + host + ", port: " + port);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		/*
		 * First line in the response is special, usually reading something
		 * like this: HTTP/1.1 200 OK
		 */
		String firstLine = null;

		/*
		 * Read the header. An empty line is the delimiter between the header
		 * and the body.
		 */
		String oneLine;
		StringBuffer headerBuffer = new StringBuffer();
		while ((oneLine = in.readLine()) != null) {
			if (oneLine.isEmpty()) {
				break;
			} else if (firstLine == null) {
				firstLine = oneLine;
			} else {
				headerBuffer.append(oneLine).append("\r\n");
			}
		}
		
		/*
		 * Read the body till EOF, but only for text content. Binary bodies
		 * are skipped.
		 */
		HttpSandboxResult temp = new HttpSandboxResult();
		temp.setHeader(headerBuffer.toString());
		temp.assignDetails();
		StringBuffer bodyBuffer = new StringBuffer();
		if (temp.isText()) {
			while ((oneLine = in.readLine()) != null) {
				bodyBuffer.append(oneLine).append("\r\n");
			}
		}
		in.close();
		out.close();
		socket.close();
		
		PageHolder pHolder = new PageHolder();
		pHolder.firstLine = firstLine;
		pHolder.header = headerBuffer.toString();
		pHolder.body = bodyBuffer.toString();
		
		return pHolder;
	}
	
	private PageHolder fetchPage(String urlStr, String host, int port, String queryAndPath) throws UnknownHostException, IOException, VelroniaException {
		if (port <= 0) {
			port = 80;
		}
		
		/*
		 * Get a socket from a factory.
		 */
		SocketFactory factory = SocketFactory.getDefault();
		Socket socket = factory.createSocket(host, port);

		return fetchHeaderAndBody(host, port, queryAndPath, socket);
	}
	
	private HttpSandboxResult fetchRecursively(String urlStr, int depth) {
		String host = "";
		HttpSandboxResult results = new HttpSandboxResult();
		try {
			URL url = new URL(urlStr);
			host = url.getHost();
			int port = url.getPort();
			String queryAndPath = ((url.getPath() == null || url.getPath().isEmpty()) ? "/" : url.getPath()) + (url.getQuery() == null ? "" : "?" + url.getQuery());
			
			PageHolder pHolder;
			if (url.getProtocol().equalsIgnoreCase("https")) {
				results.setSecure(true);
				pHolder = fetchSecurePage(urlStr, host, port, queryAndPath);
			} else {
				pHolder = fetchPage(urlStr, host, port, queryAndPath);
			}
			
			/*
			 * The first line is where the HTTP response is embedded, either
			 * success or failure, e.g. HTTP/1.1 404 Not Found
			 */
			results.parseFirstLine(pHolder.firstLine);
			results.setHeader(pHolder.header);
			results.setBody(pHolder.body);
			results.setSslCertTrusted(pHolder.sslCertTrusted);
			results.setTrustedCertChain(pHolder.trustedCertChain);
			results.setFilePath(url.getPath());
			results.setHost(host);
			results.setInfiniteLoop(depth >= 20);

			if (results.getResponseCode() >= 300 && results.getResponseCode() < 400 && depth < 20) {
				String location = results.getHeader("location");
				if (location != null) {
					try {
						new URL(location);
					}
					catch (MalformedURLException e) {
						/*
						 * The location is not an absolute URL. Infer it from
						 * the original URL: if it starts with /, prepend the
						 * protocol and host of the original URL; otherwise
						 * also prepend the directory of the original path.
						 */
						if (location.startsWith("/")) {
							location = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()) + location;
						} else {
							String uPath = url.getPath();
							if (uPath != null) {
								String components[] = TGlob.getFileComponents(uPath);
								StringBuffer uBuffer = new StringBuffer();
								for (int i=0; i<components.length-1; i++) {
									uBuffer.append("/").append(components[i]);
								}
								location = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()) + uBuffer.toString() + "/" + location;  
							} else {
								location = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()) + "/" + location;
							}
						}
					}
					results = fetchRecursively(location, depth+1);
					results.incrementForwardCount();
					
					/*
					 * These are added in the reverse order. fetch() will 
					 * reverse the order. That is needed in order to capture
					 * the URLs in the original order.
					 */
					results.addPreviousLocations(location);
				}
			}
		}
		catch (MalformedURLException e) {
			results.setError("Malformed URL: " + e.getMessage());
		} catch (UnknownHostException e) {
			results.setError("Unknown Host: " + e.getMessage());
		} catch (IOException e) {
			results.setError("Generic IO Exception: " + e.getMessage());
		}
		catch (VelroniaException e) {
			results.setError("Generic Error: " + e.getMessage());
		}

		return results;
	}
	
	private PageHolder fetchSecurePage(String urlStr, String host, int port, String queryAndPath) throws UnknownHostException, IOException, VelroniaException {
		if (port <= 0) {
			port = 443;
		}

		boolean certTrusted = true;
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
		List<X509Certificate> trustedCertChain = new ArrayList<X509Certificate>();
		try {
			socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			    @Override
			    public void handshakeCompleted(HandshakeCompletedEvent event) {
			        try {
			            X509Certificate[] certs = event.getPeerCertificateChain();
			            for (X509Certificate cert : certs) {
			                trustedCertChain.add(cert);
			            }
			        } catch (SSLPeerUnverifiedException e) {
			            LoggingFW.log(40000, this, "SSL cert unverified: " + e.getMessage()); 
			        }
			    }
			});
			socket.startHandshake();
		}
		catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				/*
				 * The certificate could not be validated. Retry without the
				 * security check and mark the certificate as not trusted.
				 */
				factory = getGullibleFactory();
				socket = (SSLSocket) factory.createSocket(host, port);
				socket.startHandshake();
				certTrusted = false;
			}
		}
		socket.setSoTimeout(8000);
		
		PageHolder answer = fetchHeaderAndBody(host, port, queryAndPath, socket);
		answer.sslCertTrusted = certTrusted;
		answer.trustedCertChain = trustedCertChain;
		return answer;
	}
	
	/**
	 * Creates an SSL socket factory that accepts any server certificate.
	 * Returns null if the factory cannot be created.
	 */
	private SSLSocketFactory getGullibleFactory() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				@Override
				public void checkClientTrusted(
				    java.security.cert.X509Certificate[] certs, String authType) {
					// Do nothing
				}
				@Override
				public void checkServerTrusted(
				    java.security.cert.X509Certificate[] certs, String authType) {
					// Do nothing
				}
		    }
		};

		// Install the all-trusting trust manager
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			return sc.getSocketFactory();
		}
		catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, "Unable to create gullible SSL factory. " + e.getMessage()); 
		}
		catch (KeyManagementException e) {
			LoggingFW.log(40000, this, "Unable to create gullible SSL factory due to KeyMangement. " + e.getMessage()); 
		}
		
		return null;
	}
	
	public void setTransformer(TagTransformer transformer) {
		this.transformer = transformer;
	}
	
	@Override
	public String getModifiedHtmlBody(String original) {
		return new HtmlAnchorWrapper().transform(original, transformer);
	}

	@Override
	public String getModifiedTextBody(String original) {
		/*
		 * Plain text bodies are left unchanged
		 */
		return original;
	}
	
	/**
	 * Rewrites the HTML body of the given raw message using the transformer.
	 * Returns the modified message, or null if it could not be modified.
	 * @param transformer
	 * @param input
	 */
	public byte[] wrapMessage(TagTransformer transformer, byte[] input) {
		/*
		 * Create a MimeMessage.
		 */
		this.transformer = transformer;
		InputStream source = new ByteArrayInputStream(input);
		try {
			MimeMessage modifiedMsg = JavaMailWrapper.createMimeMessageFromStream(source);
			EmailAttachmentParser parser = new EmailAttachmentParser();
			if (parser.modifyMessageBody(modifiedMsg, this)) {
				return JavaMailWrapper.getRfc822Bytes(modifiedMsg);
			} else {
				try {
					EmailBodyBytes ebb = new EmailBodyBytes(input);
					String header = ebb.getMessageHeader();
					String to = EmailBodyBytes.getOneHeaderValue(header, "X-SMRecipient");
					String from = EmailBodyBytes.getOneHeaderValue(header, "From");
					String subject = EmailBodyBytes.getOneHeaderValue(header, "Subject");
					LoggingFW.log(30000, this, "Unable to create sandboxing for an email from " + from + ", to: " + to + ", subject: " + subject);
				}
				catch (Throwable t) {
					LoggingFW.log(30000, this, "Unable to create log for sandboxing. Error: " + t.getMessage());
				}
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to create MimeMessage from source. " + e.getMessage());
		}
		
		return null;
	}
}
