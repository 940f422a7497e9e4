package com.velronia.commons.ant;

import org.apache.commons.httpclient.Credentials;
import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.DigestScheme;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.Profiler;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.SubnetMaskCalculator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.lang.ArrayUtils;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * <p>
 * Static helpers for running Ant builds, HTTP parsing and authentication,
 * host network information and regular expression matching.
 */
public class NetworkUtils {
	
	/**
	 * Runs the default target of the given build file.
	 * <p>
	 * 
	 * @param buildFile the file name of the build file
	 * @param buildListener unused
	 * @param target unused; the default target is always run
	 */
	@SneakyThrows
	public static void runAntBuild(String buildFile, BuildListener buildListener, String target)  {
	    
		// Create a new ant project but do not run the default target yet.
		final Project project = new Project();
		
		//
		// Ensure that the build file exists on disk
		//
		File buildFileObj = null;
		// The file is checked before any parsing, so a missing file fails with a message naming
		// it. @SneakyThrows lets checked exceptions from here and from Ant leave without a throws
		// clause.
		if ((buildFileObj = new File(buildFile)).exists()) {
			
			// Make the name of the build file known to the build
			project.setUserProperty("ant.file", buildFileObj.getAbsolutePath());
			
		} else 
			throw new VelroniaException("Build file " + buildFile + " not found");
			
		
		//
		// Prepare the project by parsing the build file
		//
		project.init();
		// init must run before parsing, so that Ant's built-in tasks and types are defined when
		// the file is read.
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		// Registering the helper under "ant.projectHelper" lets tasks that read this reference,
		// such as import, parse further files with the same helper.
		project.addReference("ant.projectHelper", helper);
		helper.parse(project, buildFileObj);

		//
		// Now, run the default target in the build file.
		//
		project.executeTarget(project.getDefaultTarget());
	}
	
	
	/**
	 * Encodes the specified string into an array of bytes using the US-ASCII character
	 * encoding. This encoding is widely used by Internet protocols.
	 * 
	 * @param data a string containing only US-ASCII characters.
	 * @return a byte array, possibly zero-length.
	 */
	public static byte[] toAsciiBytes(String data) {

		if (data == null)
			throw new IllegalArgumentException("Parameter may not be null");
		
		try {
			
			// Characters outside US-ASCII are not rejected; getBytes replaces each with '?'. An
			// empty string gives a zero-length array.
			return data.getBytes("US-ASCII");

		} catch (UnsupportedEncodingException uee) {
			
			// This should never happen.
			LoggingFW.log(30000, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + "US-ASCII" + 
					 ". System default encoding used"); 
			// This fallback uses the platform default charset, so the bytes may differ between
			// hosts if it is ever reached.
			return data.getBytes();
		}		
	}
	
	
	/**
	 * Decodes the specified byte array into a string using the US-ASCII character
	 * encoding. This encoding is widely used by Internet protocols.
	 * 
	 * @param data a byte array, possibly zero-length
	 * @param offset ignored; decoding always starts at index 0
	 * @param length the number of bytes to decode
	 * @return the decoded string
	 */
	public static String decodeAscii(byte data[], int offset, int length) {
	
		if (data == null)
			 throw new IllegalArgumentException("Parameter may not be null");
		
		try {

			// length is counted from index 0 and must not exceed data.length, or an
			// IndexOutOfBoundsException is thrown. Bytes above 0x7F decode to U+FFFD.
			return new String(data, 0, length, "US-ASCII");
		
		} catch (UnsupportedEncodingException uee) {
		
			// This should never happen.
			LoggingFW.log(30000, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + "US-ASCII" + 
					 ". System default encoding used"); 
			return new java.lang.String(data, 0, length);
		}		
		
	}
	
	
	/**
	 * Encodes the specified string into an array of bytes using the HTTP default
	 * (ISO-8859-1) character encoding.
	 * 
	 * @param data the string to encode.
	 * @param charset ignored; ISO-8859-1 is always used.
	 * @return a byte array, possibly zero-length.
	 */
	public static byte[] toLatin1Bytes(String data, String charset) {

		if (data == null)
			 throw new IllegalArgumentException("Parameter may not be null");
		
		String charsetName = "ISO-8859-1";
		
		try {

			// Characters above U+00FF are not rejected; getBytes replaces them with '?'.
			return data.getBytes(charsetName);
			
		} catch (UnsupportedEncodingException uee1) {
			LoggingFW.log(30000, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + charsetName + 
						". HTTP default encoding used"); 
		}
		try {
			
			return data.getBytes("ISO-8859-1");
			
		} catch (UnsupportedEncodingException uee) {
			
			// This should never happen.
			LoggingFW.log(30000, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + "ISO-8859-1" + 
					 ". System encoding used"); 
			return data.getBytes();
		}
	}
	
	/**
	 * Decodes the specified byte array into a string using the US-ASCII character
	 * encoding. This encoding is widely used by Internet protocols.
	 * 
	 * @param data a byte array, possibly zero-length
	 * @param offset ignored; decoding always starts at index 0
	 * @param length the number of bytes to decode
	 * @return the decoded string
	 */
	public static String decodeAsciiStrict(byte data[], int offset, int length) {
	
		if (data == null)
			 throw new IllegalArgumentException("Parameter may not be null");
		
		try {

			// Decodes exactly as decodeAscii does, but a missing US-ASCII charset is an error here
			// instead of a fallback.
			return new String(data, 0, length, "US-ASCII");
		
		} catch (UnsupportedEncodingException uee) {
			
			// This should never happen.
			throw new RuntimeException("HttpClient requires ASCII support");
			
		}		
	}
	
	
	
	/**
	 * Reads an LF terminated line (optionally CRLF) from the specified inputstream.
	 * The line is decoded as US-ASCII and returned without the line terminator.
	 * 
	 * @param is the stream to be read from
	 * 
	 * @return the line or null if end of stream was reached and no more data is available
	 * @throws IOException in case an I/O error occurs
	 */
	public static String readHttpLine(InputStream is) throws IOException {

		LoggingFW.log(10000, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readLine()");
		LoggingFW.log(10000, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readRawLine()");
		
		int b = -1;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Bytes are read one at a time, so nothing past the LF is taken from the stream. Whatever
		// follows the line, such as the next header or the body, stays unread for the next caller.
		while ((b = is.read()) >= 0) {
			buf.write(b);
			if (b == '\n') {
				break;
			}
		}
		byte[] rawdata = null;
		// null is returned only when the stream ended before any byte was read. A bare "\n" gives
		// "", and a final line with no LF is returned as read.
		if (buf.size() == 0) {
			return null;
		}
		rawdata = buf.toByteArray();
		
		// strip CR and LF from the end
		int i = rawdata.length;
		int j = 0;
		// Only a trailing LF or CRLF is removed; a lone CR is kept. For "Host: a\r\n" the buffer
		// holds 9 bytes, j becomes 2 and the 7 bytes of "Host: a" are decoded.
		if (i > 0 && (rawdata[i - 1] == '\n')) {
			j++;
		
			if (i > 1 && (rawdata[i - 2] == '\r')) {
				j++;
			}
		}
		return decodeAscii(rawdata, 0, i-j);		
	}
	
	
	/**
	 * Parses headers reading them from the given stream. 
	 * The headers block is terminated by the empty line. Multiple occurrences of 
	 * the same header are supported.
	 * <p>
	 * 
	 * @param is stream from which the headers are to be read
	 * @return an array of headers
	 * @throws IOException in case an I/O error occurs
	 * 
	 */
	public static Header[] parseHeaders(InputStream is) throws IOException {
	
		LoggingFW.log(10000, "com.velronia.commons.net.httpclient.HttpParser", "enter HeaderParser.parseHeaders(HttpConnection, HeaderGroup)");

		
		ArrayList headers = new ArrayList();
		final char FOLD_CHAR1= ' ';
		final char FOLD_CHAR2 = '\t';
		String name = null;
		String line = null;
		StringBuffer value = null;
		while ((line = readHttpLine(is)) != null) {
			// An empty line ends the header block, and the bytes after it are left in the stream.
			if (line.length() < 1)
				break;

			// Header name or header value continuation?
			if ((line.charAt(0) == FOLD_CHAR1) || 
					(line.charAt(0) == FOLD_CHAR2)) {
				
				// Continutation of the previously declared header value.
				if (value != null) {
					// Folded lines are trimmed and joined with one space, so "X-A: one" followed
					// by "\t two" gives the value "one two". A folded line before any header is
					// dropped because value is still null.
					value.append(' ');
					value.append(line.trim());
				}
					
			} else {

				// Turn the previously read header (now completely read) into a header object. Take care
				//  of special case when this is the first header in the queue.
				if (name != null) {
					// A header is stored only once the next header line, or the end of the block,
					// shows that its value is complete. Repeated names each become their own
					// Header, in the order they arrived.
					headers.add(new Header(name, value.toString()));
				}
				
				// Read the new header name and begin working with its value
				int i = line.indexOf(":");
				// Any non-folded line without a colon aborts the whole parse, and the headers read
				// so far are discarded. Names and values are trimmed, so "X-A :  v " gives "X-A"
				// and "v", and "X-A:" gives an empty value.
				if (i < 0) {
					throw new HttpException("Unable to parse header: " + line);
				} else {
					name = line.substring(0, i).trim();
					value = new StringBuffer(line.substring(i+1).trim());
				}			
			}
		}
		
		// Put the last header in the chain into the header queue
		if (name != null) 
			headers.add(new Header(name, value.toString()));

		return (Header[]) headers.toArray(new Header[headers.size()]);
	}
	
	/**
	 * Parses a challenge string to extract authentication scheme.
	 * 
	 * @param challengeData header element containing the challenge
	 * @return the lower-cased name of the authentication scheme
	 * @throws MalformedChallengeException is thrown if the authentication challenge
	 * is malformed
	 */
	public static String parseAuthScheme(final String challengeData) 
		throws org.apache.commons.httpclient.auth.MalformedChallengeException {
		
		if (challengeData == null)
			 throw new IllegalArgumentException("Challenge may not be null");
		
		// The scheme name is everything before the first space, lower-cased. 'Digest realm="x"'
		// gives "digest" and "NTLM" gives "ntlm". A challenge that starts with a space gives an
		// empty name and is rejected.
		int i = challengeData.indexOf(' ');
		String s = null;
		
		if (i == -1) {
			s = challengeData;
		} else {
			s = challengeData.substring(0, i);
		}
		if (s.equals(""))
			throw new org.apache.commons.httpclient.auth.MalformedChallengeException("Invalid challenge: " + challengeData);

		return s.toLowerCase();
	}

	/**
	 * Parses the parameters that follow the scheme name of a challenge into a map keyed by the
	 * lower-cased parameter name. For 'Digest Realm="a,b", nonce=xyz, stale' the map is realm ->
	 * a,b, nonce -> xyz and stale -> null. Values keep their case, and a repeated name keeps its
	 * last value.
	 */
	public static Map parseChallengeParams(final String challengeData) 
			throws org.apache.commons.httpclient.auth.MalformedChallengeException {
		
		if (challengeData == null)
			 throw new IllegalArgumentException("Challenge may not be null");
		
		int i = challengeData.indexOf(' ');
		// A challenge with no space, such as "Basic", is rejected here rather than giving an empty
		// map. "Basic " with a trailing space gives an empty map, because the loop below never
		// runs.
		if (i == -1)
			throw new org.apache.commons.httpclient.auth.MalformedChallengeException("Invalid challenge: " + challengeData);

		// The switch below uses the literal 1 for key and val for 0, so these two values must not
		// change.
		final int val = 0;
		final int key = 1;
		int state = key;
		i++;
		
		StringBuffer tmp = new StringBuffer();
		Map authParams = new HashMap();
		int len = challengeData.length();
		String name = null;
		String value = null;
		boolean inQuote = false;
		boolean gotIt = false;
		
		while (i < len) {
			int ch = challengeData.charAt(i++);
			
			switch (state) {
			case 1:						// key
				switch (ch) {
				case '=':
					name = tmp.toString().trim();
					state = val;
					tmp.setLength(0);
					break;
					
				case ',':
					name = tmp.toString().trim();
					state = key;
					value = null;
					gotIt = true;
					tmp.setLength(0);
					break;
					
				default:
					tmp.append((char) ch);
				}
				
				// When the input ends in the middle of a key, that key is stored even without "=",
				// with a null value.
				if (i == len) {
					name = tmp.toString().trim();
					state = key;
					value = null;
					gotIt = true;
				}
				break;
				
			case val: // value
				// Inside quotes every character, including a comma, is kept until the closing
				// quote. That is how "a,b" stays one value instead of ending the parameter early.
				if (inQuote) {
					tmp.append((char) ch);
					if (ch == '\"')
						inQuote = false;
				} else {
					switch (ch) {
					case ',':
						value = tmp.toString().trim();
						state = key;
						gotIt = true;
						tmp.setLength(0);
						break;
					default:
						// Leading whitespace before a value is dropped, so a quote opens a quoted
						// value only when it is the first character kept.
						if (tmp.length() == 0) {
							// A quote only opens a quoted value at its start
							if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
								tmp.append((char) ch);
								if (ch == '\"')
									inQuote = true;
							}
						} else {
							tmp.append((char) ch);
						}
					}
				}
				
				// The last value needs no trailing comma; it is stored when the input runs out.
				if (i == len) {
					value = tmp.toString().trim();
					state = key;
					gotIt = true;
				}
				
				break;
			}
			 
			if (gotIt) {
				// An empty name, as from the leading comma in 'Digest , realm=x', makes the whole
				// challenge malformed.
				if ((name == null) || name.equals(""))
					throw new org.apache.commons.httpclient.auth.MalformedChallengeException("Invalid challenge: " + challengeData);

				// Surrounding quotes are removed only when both ends are quotes and the value has
				// at least two characters, so a lone '"' is kept as it is.
				if (value != null) {
					int length = value.length();
					if (length > 1  &&  
							 value.charAt(0) == '"'  &&  value.charAt(length - 1) == '"') 
						value = value.substring(1, length - 1);
				}
				
				authParams.put(name.toLowerCase(), value);
				state = key;
				gotIt = false;
			}
	
		}
		
		return authParams;
	}
	
	/**
	 * This method selects an <i>authentication scheme</i> from those supported by us
	 * out of the challenges sent by the server.
	 * 
	 * @param challenges The values of the WWW-Authenticate/Proxy-Authenticate HTTP
	 * response headers. Each will represent the challenge issued by the Web server with
	 * respect to a particular <i>authentication scheme</i>--for example, 'Basic',
	 * 'Digest', or 'NTLM'.
	 * 
	 * @return A new authentication scheme.
	 * 
	 * @throws UnsupportedOperationException if none of the authentication schemes
	 * that the server offers is supported.
	 * 
	 * @throws MalformedChallengeException if an invalid challenge is encountered
	 */	
	public static AuthScheme selectAuthScheme(final Header[] challenges) 
		throws org.apache.commons.httpclient.auth.MalformedChallengeException
	{
		
		LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.selectAuthScheme(Header[])");
	
		if (challenges == null)
			throw new IllegalArgumentException("Array of challenges may not be null");
		
		if (challenges.length == 0) 
			throw new IllegalArgumentException("Array of challenges may not be empty");
		
		// The order of the supported schemes is important!
		AuthScheme authscheme = null;
		String challenge = null;
		String id = null;
		
		// Map of challenges by scheme id
		final Map challengemap = new HashMap(challenges.length);

		// Every challenge is parsed before any scheme is chosen, so one malformed challenge throws
		// even when another scheme would be usable. Challenges naming the same scheme overwrite
		// each other, and the last one wins.
		for (int i = 0; i < challenges.length; i++) {
			challenge = challenges[i].getValue();
			id = parseAuthScheme(challenge);
			challengemap.put(id, challenge);
		}

		// Now, iterate through all authetication schemes we support and see if we were given a challenge by the server
		for (int i=0; i < 1; i++) {
		
			// Preference is fixed at NTLM, then Digest, then Basic, whatever order the server sent
			// them in. Only the challenge for the chosen scheme is passed on.
			if ((challenge = (String) challengemap.get("ntlm")) != null) {
				authscheme = new NTLMScheme(challenge);
			} else if ((challenge = (String) challengemap.get("digest")) != null) {
				authscheme = new DigestScheme(challenge);
			} else if ((challenge = (String) challengemap.get("basic")) != null) {
				authscheme = new BasicScheme(challenge);
			} else {
				throw new UnsupportedOperationException("Authentication scheme(s) not supported: " + challengemap.toString());
			}
		}

		return authscheme;
	}
	
	
	/**
	 * Shared by authenticateDefault and authenticateProxyDefault. Looks up credentials for any
	 * realm (null) at the connection or proxy host and sets a Basic header from them. Returns
	 * false when no credentials are stored or encoding gives null; credentials of any other type
	 * throw instead.
	 */
	private static boolean
	authenticateInternal(
		HttpMethod method,
		HttpConnection conn, 
		HttpState state, 
		boolean proxy) 
		throws AuthenticationException
	{
		if (method == null)
			 throw new IllegalArgumentException("HTTP method may not be null");
		
		if (state == null)
			throw new IllegalArgumentException("HTTP state may not be null");

		String host = null;
		// With conn null, the host passed to the credentials lookup is null.
		if (conn != null)
			host = proxy ? conn.getProxyHost() : conn.getHost();
		
		Credentials cred 
			= proxy 
			? state.getProxyCredentials(null, host) 
			: state.getCredentials(null, host);
		if (cred == null) {
			return false;

		} else {
			if (cred instanceof UsernamePasswordCredentials) {
				String authstr 
					= BasicScheme.authenticate((UsernamePasswordCredentials)cred);
				if (authstr != null) {
					method.setRequestHeader(
							proxy 
							? "Proxy-Authorization" 
							: "Authorization", 
							authstr);
					return true;
				} else {
					return false;
				}
			} else {
				throw new org.apache.commons.httpclient.auth.AuthenticationException(
						"Credentials cannot be used for basic authentication: "
							+ cred.toString());
			}
		}
	}
	
	/**
	 * This method populates the Authorization response header with appropriate 
	 * credentials. In the first step identifies the realm and looks up the credentials
	 * from the HTTP state instance. Can only process {@link com.velronia.commons.net.httpclient.UsernamePasswordCredentials}.
	 * <p>
	 * @param method the HTTP method instance.
	 * @param conn HTTP connection to be used for authentication. If NULL, then no
	 *        Host header will be used.
	 * @param state HTTP state.
	 * @return true if a Basic WWW-Authorization header was added to the method, 
	 * and related credentials were found in the HTTP state; false otherwise.
	 */
	public static boolean
	authenticateDefault(
			HttpMethod method,
			HttpConnection conn,
			HttpState state) 
		throws AuthenticationException
	{
		
		LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateDefault(HttpMethod, HttpConnection, HttpState)");

		return authenticateInternal(method, conn, state, false);
	}
	
	
	/**
	 * This method populates the Proxy-Authorization response header with appropriate 
	 * credentials. In the first step identifies the realm and looks up the credentials
	 * from the HTTP state instance. Can only process {@link com.velronia.commons.net.httpclient.UsernamePasswordCredentials}.
	 * 
	 * @param method the HTTP method instance.
	 * @param conn HTTP connection to be used for authentication. If NULL, then no
	 *        Host header will be used.
	 * @param state HTTP state.
	 * @return true if a Basic Proxy-Authorization header was added to the method, 
	 * and related credentials were found in the HTTP state; false otherwise.
	 */
	public static boolean
	authenticateProxyDefault(
			HttpMethod method,
			HttpConnection conn,
			HttpState state) 
			
		throws AuthenticationException
	{
		LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateProxyDefault(HttpMethod, HttpState)");
			
		return authenticateInternal(method, conn, state, true);
	}
	
	
	/**
	 * Shared by authenticate and authenticateProxy. Unlike authenticateInternal, missing
	 * credentials throw here rather than returning false. A false result means only that the
	 * scheme produced no header.
	 */
	private static boolean
	authenticateSchemeInternal(
		AuthScheme authscheme, 
		HttpMethod method,
		HttpConnection conn,
		HttpState state,
		boolean proxy) 
		throws AuthenticationException
	{
		if (authscheme == null)
			 throw new IllegalArgumentException("Authentication scheme may not be null");
		
		if (method == null)
			 throw new IllegalArgumentException("HTTP method may not be null");
		
		if (state == null)
			throw new IllegalArgumentException("HTTP state may not be null");

		//
		// Use the proxy host for proxies; otherwise the virtual host if set, falling back
		// to the connection host
		// 
		String host = null;
		
		if (conn != null) {
			if (proxy) {
				host = conn.getProxyHost();
			} else {
				// A virtual host takes precedence over the connection host for server
				// authentication, while a proxy always uses the proxy host.
				host = conn.getVirtualHost();
				if (host == null) 
					host = conn.getHost();
			}
		}

		String realm = authscheme.getRealm();

		// The message is built only when debug logging is on for this category, so the string work
		// is skipped otherwise.
		if (LoggingFW.isDebugEnabled("org.apache.commons.httpclient.auth.HttpAuthenticator")) {
			
			StringBuffer buffer = new StringBuffer();
			buffer.append("Authenticating with the "); 
			if (realm == null) {
				buffer.append("default");
			} else {
				buffer.append('\'');
				buffer.append(realm);
				buffer.append('\'');
			}
			
			buffer.append(" authentication realm at ");
	    	buffer.append(host);
	    	LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", buffer.toString());
		}
		
		// When the challenge names no realm, the host is used as the realm key, so credentials
		// stored under the host name are found.
		Credentials credentials 
			= proxy 
			? state.getProxyCredentials(realm == null ? host : realm, host) 
			: state.getCredentials(realm == null ? host : realm, host);

		if (credentials == null)
			throw new org.apache.commons.httpclient.auth.AuthenticationException("No credentials available for the '"
			  + authscheme.getRealm() + "' authentication realm at " + host);

		String authstr = authscheme.authenticate(credentials, method.getPath(), method.getQueryString());
		if (authstr != null) {
			method.setRequestHeader(
				proxy 
				?  "Proxy-Authorization" 
				:  "Authorization", 
				authstr);
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * This method populates the Authorization response header based on the given authentication
	 * scheme and realm information supplied by the HTTP state instance.
	 * 
	 * @param authscheme the authentication scheme.
	 * @param method the HTTP method instance.
	 * @param conn HTTP connection to be used for authentication. If NULL, then no
	 *        Host header will be used.
	 * @param state HTTP state.
	 * @return true if an Authorization header was added to the method, 
	 * and related credentials were found in the HTTP state; false otherwise.
	 */
	public static boolean
	authenticate(
			AuthScheme authscheme, 
			HttpMethod method,
			HttpConnection conn,
			HttpState state) 
		throws AuthenticationException
	{
		
		LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticate(AuthScheme, HttpMethod, HttpConnection, HttpState)");
	
		return authenticateSchemeInternal(authscheme, method, conn, state, false);
	}

	
	/**
	 * This method populates the Proxy-Authorization response header based on the given authentication
	 * scheme and proxy cedentials information supplied by the HTTP state instance.
	 * 
	 * @param authscheme the authentication scheme.
	 * @param method the HTTP method instance.
	 * @param conn HTTP connection to be used for authentication. If NULL, then no
	 *        Host header will be used.
	 * @param state HTTP state.
	 * @return true if a Proxy-Authorization header was added to the method, 
	 * and related credentials were found in the HTTP state; false otherwise.
	 */
	public static boolean
	authenticateProxy(
			AuthScheme authscheme, 
			HttpMethod method,
			HttpConnection conn,
			HttpState state) 
			
		throws AuthenticationException
	{
		
		LoggingFW.log(10000, "org.apache.commons.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateProxy(AuthScheme, HttpMethod, HttpState)");
	
		return authenticateSchemeInternal(authscheme, method, conn, state, true);
	}

	/**
	 * Returns an array of IPs (for example, 192.168.0.120) currently assigned to the 
	 * host. 
	 * 
	 * @return the IPs in String format, or <code>null</code> if the interfaces
	 * could not be read. 
	 */
	public static String[] getLocalIpAddresses() {

		NetworkInterface ni = null;
		String[] retValue = null;
		
		// The list that will hold all found IPs
		List ips = new ArrayList(10);
		
		try {
			Enumeration eni = NetworkInterface.getNetworkInterfaces();
			while (eni.hasMoreElements()) {
				ni = (NetworkInterface) eni.nextElement();
				Enumeration ieni = ni.getInetAddresses();
				while (ieni.hasMoreElements()) {
					// Addresses of every interface are listed, including loopback, interfaces that
					// are down and IPv6, in the order the JVM reports them. IPv6 text may carry a
					// '%' scope suffix.
					ips.add(((InetAddress) ieni.nextElement()).getHostAddress());
				}
			}
			
			retValue = (String[]) ips.toArray(new String[1]);
			
		} catch (SocketException se) {

			// Unable to read the interfaces, so return null.
		}
		return retValue;
	}
	
	/**
	 * Scans the host for default gateway IPs. If gateway IPs are found, they are returned in a non-null list (possibly 
	 * empty) as String objects.
	 * 
	 * @return possibly empty list containing gateway IPs as strings. 
	 */
	public static List getDefaultGateways() {
		
		// Get default gateway for Windows
		if (isWindows())
			return getGatewaysFromIpconfig();
		
		// If Linux
		boolean isLinux = (System.getProperty("os.name").toLowerCase().indexOf("inux") >= 0) ? true : false;
		// "inux" matches any os.name containing "linux" after lower-casing. Windows is checked
		// first, and other systems get an empty list, never null.
		if (isLinux) 
			return getGatewaysFromNetstat();

		// If Mac OS X
		boolean isMacOSX = (System.getProperty("os.name").toLowerCase().indexOf("mac os") >= 0) ? true : false;
		if (isMacOSX) 
			return getGatewaysFromNetstat();

		return new ArrayList(1);
	}
	
	// Returns a possibly empty list
	private static List getGatewaysFromNetstat() {
		
		ProcessRunner crunner = new ProcessRunner();
		StringBuffer sbuffer = new StringBuffer();
		// A negative return code or empty output gives an empty list; nothing else about the
		// command's result is checked.
		int returnCode = crunner.runCapture(new String[]{"netstat", "-rn"}, sbuffer, null);
		if (returnCode < 0 || sbuffer.length() == 0) 
			return new ArrayList(1);

		List retList = new ArrayList();

		LineNumberReader reader = new LineNumberReader(new StringReader(sbuffer.toString()));

		String line = null;
		DelimitedList dl = null;
		// On an error the failing line is skipped and reading resumes with the next one
		while (true) {
			try {
				while ((line = reader.readLine()) != null) {

					if ((line.toLowerCase().indexOf("default") >= 0) || (line.indexOf("0.0.0.0") >=0)) {
						dl = new DelimitedList(line, " ");
						if (TGlob.isValidIP(dl.getToken(1))) {
							retList.add(dl.getToken(1));
							continue;
						}
					}
				}

				return retList;

			} catch (Exception e) {

				LoggingFW.log(40000, "HostInfo", 
						"Unable to extract default gateway on Windows. " + e.getMessage());
			}
		}

	}

	// Returns a possibly empty list
	private static List getGatewaysFromIpconfig() {
		
		ProcessRunner crunner = new ProcessRunner();
		StringBuffer sbuffer = new StringBuffer();
		Integer returnCode = null;
		int rc = crunner.runCapture(new String[]{"ipconfig"}, sbuffer, null);
		if (rc < 0 || sbuffer.length() == 0) 
			return new ArrayList(1);

		List retList = new ArrayList();

		LineNumberReader reader = new LineNumberReader(new StringReader(sbuffer.toString()));
		
		String line = null;
		int position = 0;
		// On an error the failing line is skipped and reading resumes with the next one
		while (true) {
			try {
				while ((line = reader.readLine()) != null) {

					// A host may report several default gateways
					if (line.toLowerCase().indexOf("default gateway") >= 0 ) {
						
						// Everything after the first colon is trimmed and kept, so a line with
						// nothing after the colon adds an empty string. The label match ignores
						// case.
						position = line.indexOf(':');
						if (position > 0) 
							retList.add(line.substring(position + 1).trim());
					}
				}

				return retList;

			} catch (Exception e) {

				// Should really never happen as we are reading from a StringReader object.
				LoggingFW.log(40000, "HostInfo", 
						"Unable to extract default gateway on Windows. " + e.getMessage());
			}
		}

	}

	/**
	 * Returns the first valid IP address of the host other than 127.0.0.1. 
	 * 
	 * @return a non-null IP address or 127.0.0.1 
	 */
	public static String getLocalHostAddress() {

		String[] addresses = getLocalIpAddresses();
		
		// We were unable to get IP address
		if (addresses == null)
			return "127.0.0.1";
		
		for (int i=0; i < addresses.length; i++) {
			if (!addresses[i].equals("127.0.0.1") && TGlob.isValidIP(addresses[i])) 
				return addresses[i];
		}
		
		return "127.0.0.1";
	}
	
	
	/**
	 * Returns subnet masks associated with the non-loopback addresses of the host. 
	 * The result will come back as a List of String objects. The list may be 
	 * empty in case of error. 
	 * 
	 * @return a non-null list containing subnet masks in String format. 
	 */
	public static List getSubnetMasks() {

		List ips = new ArrayList();
		SubnetMaskCalculator smc = null;
		
		// An exception ends the scan, but the masks collected before it are still returned.
		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface) en.nextElement();
				List ifaces = iface.getInterfaceAddresses();
				Iterator iter = ifaces.iterator();
				while (iter.hasNext()) {
					InterfaceAddress ifaceAddress = (InterfaceAddress) iter.next();
					
					// Skip loopback IPs	
					if (ifaceAddress.getAddress().isLoopbackAddress()) 
						continue;
					
					short prefixLen = ifaceAddress.getNetworkPrefixLength();
					smc = new SubnetMaskCalculator();
					String mask= smc.getSubnetMask(prefixLen).trim();
					if (!TGlob.isValidIP(mask) || mask.equals("0.0.0.0"))
						continue;
					
					ips.add(smc.getSubnetMask(ifaceAddress.getNetworkPrefixLength()));
				}
				
			}
		} catch (Exception e) {

			// Should really never happen.
			LoggingFW.log(40000, "HostInfo", 
					"Unable to compute subnet mask. " + e.getMessage());
		}

		return ips;
	}
	
	
	/**
	 * Returns true if the given IP belong to one of the interfaces on the local host.
	 * 
	 * @param address IP address in string format. The address may be IPv4 or IPv6
	 * @return true if the given IP address belongs to one of the local interfaces
	 * or is a loopback address.
	 */
	
	public static boolean isLocalIp(String address) {

		if (address == null || address.trim().length() <= 0) 
			return false;
		
		// The IPv6 loopback is matched by prefix, so a scope suffix after it still counts. Other
		// addresses are compared as exact strings against the text in getLocalIpAddresses.
		if (address.equals("127.0.0.1") || address.startsWith("0:0:0:0:0:0:0:1")) 
			return true;
		
		String[] ips = getLocalIpAddresses();
		
		// We were unable to find any interfaces on the host, so sorry.
		if (ips == null)
			return false;
		
		for (int i=0; i < ips.length; i++) {
			if (ips[i].equals(address))
				return true;
		}
		return false;
		
	}
		
	/**
	 * Builds HTML option elements for the local IP addresses. The first option is
	 * "All Unassigned", which is selected when the given IP is null or blank. An address
	 * equal to the given IP is selected. If the given IP is not blank and none of the local
	 * addresses matches it, it is appended as a selected option of its own.
	 * 
	 * @param ip the IP address to select
	 * @return the option elements; never <code>null</code>
	 */
	
	public static String buildAddressOptions(String ip) {

		boolean gotAddress = false;
		String tmp = null;
		String addresses[] = getLocalIpAddresses();  
		StringBuffer buffer = new StringBuffer(512);

		// If no binding has not been specified
		if (ip != null && ip.trim().length() != 0) {
			buffer.append("<option value=\"All Unassigned\">All Unassigned</option>\r\n");
		} else {
			buffer.append("<option value=\"\" selected>All Unassigned</option>\r\n");
			gotAddress = true;
		}

		if (addresses != null) {
			for (int i=0; i < addresses.length; i++) {
				// If we've got the address then put mark it as "selected"
				if ((ip != null) && addresses[i].equals(ip)) {
						buffer.append("<option value=\"").append(addresses[i]).append("\" selected>").append(addresses[i]).append("</option>\r\n");
						gotAddress = true;
	   				} else {
					buffer.append("<option value=\"").append(addresses[i]).append("\" >").append(addresses[i]).append("</option>\r\n");
				}
			}
		}
		
		// An IP was specified, but none of the current interfaces has it.
		// We have to put it on the list, so at least it's listed. Otherwise the list will be missing this object
		// and we will overwrite the current properties if the user does not pick the current IP address.
		if (!gotAddress) {
			if (ip != null) 
				buffer.append("<option value=\"").append(ip).append("\" selected>").append(ip).append("</option>\r\n");
		}
		
		tmp = buffer.toString();
		buffer = null;
		return tmp;
	}

	/**
	 * Returns <code>true</code> if the current OS is Windows.
	 * 
	 * @return <code>true</code> if the current OS is Windows.
	 */
	public static boolean isWindows() {
		
		final String cTest = "windows";
		return System.getProperty("os.name").toLowerCase().indexOf(cTest) >= 0;
		
	}

	/**
	 * Returns <code>true</code> if the HTTP status code is success. Success status
	 * codes are in the range of 2xx.
	 * 
	 * @param httpStatusCode the status code to be examined.
	 * @return <code>true</code> if it is a success code;<code>false</code> if it is not. 
	 */
	public static boolean isSuccessStatus(int httpStatusCode) {
		
		// 200 and 299 count as success; 199 and 300 do not.
		return (httpStatusCode >= 200 && httpStatusCode < 300);
		
	}
	
	/**
	 * Extracts the text that was inside the HTML that matched the given regular
	 * expression. For example, given:
	 * <pre>
	 * Last Name:<input type="text" name="LastName" size="19" maxlength="64" style="background: url(../../CpMain/bg_textarea.gif); border-width: 1; border-color: #000000">
	 * </pre>
	 * and the regular expression:
	 * "(?<=<input type="text" name="LastName")(.*?)(?=>)" 
	 * then this method will return as as example:
	 * <pre>
	 *  size="19" maxlength="64" style="background: url(../../CpMain/bg_textarea.gif); border-width: 1; border-color: #000000"
	 * </pre>
	 * just what was matches. Note that if a single list is extracted using the wrong
	 * regular expression, the resulting string is a bit misleading.  
	 * 
	 * @param fullString the string to be searched
	 * @param regex regular expression that looks for a specific tag.
	 * @return the extracted value or an empty string if extraction failed
	 * @see #findAllMatches(String, String, List)
	 */
	public static String regexExtract(String fullString, String regex) {
		
		// The token returned by start must be handed back to stop. The group 1 passed on has no
		// effect, because findFirstMatch returns the whole match.
		String token = Profiler.getInstance().start("Regex Extract - " + regex, false);
		String first = findFirstMatch(fullString, regex, 1);
		Profiler.getInstance().stop(token);
		return first;
	
	}
	
	/**
	 * Finds first match of the given regular expression within the given source
	 * string. The search is case insensitive.
	 * 
	 * @param source string to be searched through
	 * @param regex regular expression that looks for a specific tag.
	 * @param group ignored; the whole match is returned
	 * @return the extracted string occurrence or an empty string if no match was found
	 * or the regular expression is invalid.
	 * @see #firstMatchPosition(String, String)
	 */
	public static String findFirstMatch(String source, String regex, int group) {

		  String aStr = null;
		  
		  // Compile regular expression
		  try {
			  Pattern p =  Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		      Matcher mtch = p.matcher(source);
		      
		      // An empty match, no match and an invalid expression all return "", so callers
		      // cannot tell them apart.
		      if (!mtch.find())
		    	  return "";		// Not found
		      
		      aStr = source.substring(mtch.start(), mtch.end());  
		      					
			  return(aStr);
			  
		  } catch (PatternSyntaxException pse) {
			  LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression");
			  return "";
		  }
	}

	/**
	 * Returns the position of the first occurrence of the specified regular expression
	 * in the given string. 
	 * 
	 * @param fullString string to be searched
	 * @param expression regular expression to apply
	 * @return the position of the first occurrence of the specified regular expression in the given string
	 * starting at position 0. If the regular expression was not found, -1 is returned.
	 * @see #findFirstMatch(String, String, int)
	 */
	public static int firstMatchPosition(String fullString, String expression) {
		
		List list = new ArrayList(5);
		// All matches are collected only to read the first. -1 covers both no match and an invalid
		// expression.
		int status = findAllMatches(fullString, expression, list);
		
		// Error
		if (status <= 0 || list.size() == 0)
			return -1;
		
		// Should never get error
		RegexMatch match = (RegexMatch) list.get(0);
		
		// Should really never happen
		if (match == null)
			return -1;
		else
			return match.getStart();
		
	}
	
	/**
	 * Returns true if the regular expression is found in the given string, ignoring case.
	 * 
	 * @param fullString string to be searched
	 * @param expression regular expression to apply
	 * @return true if the regular expression is found in the given string
	 */
	public static boolean matchesRegex(String fullString, String expression) {
		
		return regexSearch(fullString, expression, false);
	}
	
	/**
	 * Performs case sensitive or insensitive search on the specified regular
	 * expression.
	 * 
	 * @param fullString the string to be searched
	 * @param expression the regular expression
	 * @param caseSensitive <code>true</code> if the search has to be case sensitive; 
	 * <code>false</code> otherwise
	 * @return <code>true</code> if the specified string is found.
	 */
	public static boolean regexSearch(String fullString, 
                                            String expression, boolean caseSensitive)  {

			 String tmp = Profiler.getInstance().start("Regex.Search(2) - " + expression, false);  
		   try {
			  Pattern ptn = null;
			  if (caseSensitive) {
		        ptn = Pattern.compile(expression, 0);
			  } else {
		      	ptn = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			  }  

		      Matcher mtch = ptn.matcher(fullString);

		      return (mtch.find()) ? true : false;
		  } catch (PatternSyntaxException pse) {
			  LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + expression + "' is not a valid regular expression");
			  return false;
		  } finally {
		      // Stopping the profiler in finally closes the timing on every path, including an
		      // invalid expression.
		      Profiler.getInstance().stop(tmp);
		  }
	}
	

	/**
	 * Finds all occurrences of the given regular expression, ignoring case, and returns
	 * them inside the <code>List</code> as RegexMatch objects. The RegexMatch object includes such 
	 * data as the start position of the match, the end position, text that was matched and a
	 * list of captured groups. 
	 * <p>
	 * The method returns a positive number to indicate how many matches were found, 0 if
	 * none and -1 if an error occurred. 
	 * <p>
	 * @param text text to search for.
	 * @param expression regular expression to be looked for.
	 * @param results the results buffer to be filled and returned.
	 * @return returns a positive number to indicate how many matches were found, 0 if
	 * none and -1 if an error occurred.
	 * @see RegexMatch
	 */
	public static int findAllMatches (String text, String expression, List results) {
		
		// Sanity checks
		if (results == null) { 
			LoggingFW.log(40000, "com.velronia.commons.util.regex.MatchingEngine", "The results arrayList is null. Cannot continue");
			// This return comes before the profiler starts, so no timing is recorded for it.
			return -1;
		}

		String tmp = Profiler.getInstance().start("Regex.Search(3) - " + expression, false);  
		  
		try {
			  int matchCount = 0;
			  Pattern ptn = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			  
			  Matcher mt = ptn.matcher(text);
			  RegexMatch match = null; 
			  
			  while (mt.find()) {
				  
				  match = new RegexMatch(mt.start(), mt.end(), text.substring(mt.start(), mt.end()));
				  for (int i=0; i < mt.groupCount(); i++) 
					  match.addGroup(mt.group(i));
					  
				  // Matches are appended to results, which is not cleared first. The returned
				  // count covers only this call.
				  results.add(match);
				  ++matchCount;
			  }
			  return matchCount;
			  
		  } catch (PatternSyntaxException pse) {
			  LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + expression + "' is not a valid regular expression");
			  return -1;
			  
		  } finally {
		      Profiler.getInstance().stop(tmp);
		  }
	}
	
	/**
	 * Sets the name of the link to help file in the request object as an attribute called
	 * "helpLink". 
	 *
	 * @param req current request
	 * @param link link to help file that is to appear as the destination of the
	 * graphics to be displayed in the header.
	 */
	public static void setHelpLink(HttpServletRequest req, String link) {

		req.setAttribute("helpLink", link);
		// Every call also sets "showHtmlPreview" to "true" on the request.
		req.setAttribute("showHtmlPreview", "true");

	}
	
	/**
	 * Splits body into non-empty tokens. A null body gives null and an empty body gives an empty
	 * array. A null delimiter splits on whitespace and a single character splits on that
	 * character. A longer string treats each of its characters as a delimiter, not the string as a
	 * sequence. Runs of delimiters never give empty tokens: ("a,,b,", ",") gives ["a","b"] and
	 * ("a;b,c", ",;") gives ["a","b","c"].
	 */
	public static String[] splitTokens(String body, String delimiter) {

		// If the body is NULL, then return null.
		if (body == null)
			return null;
		
	    int len = body.length();

	    // If zero length then quit
	    if (len == 0)
			return ArrayUtils.EMPTY_STRING_ARRAY;
	    
	    List list = new ArrayList();
	    int i = 0;
	    int start = 0;
	    boolean match = false;
	    int ntokens = 1;
	    
	    // If the delimiter string is NULL, then we do whitespace-delimited tokenization
	    if (delimiter == null) {
	    	
			while (i < len) {
			    if (Character.isWhitespace(body.charAt(i))) {
			        if (match) {
			            if (ntokens++ == -1) {
			                i = len;
			            }
			            list.add(body.substring(start, i));
			            match = false;
			        }
			        start = ++i;
			        continue;
			    }
			    match = true;
			    i++;
			}
	    	
	    } else if (delimiter.length() == 1) {
	    	char separator = delimiter.charAt(0);
			while (i < len) {
			    if (body.charAt(i) == separator) {
			        if (match) {
			            if (ntokens++ == -1) {
			                i = len;
			            }
			            list.add(body.substring(start, i));
			            match = false;
			        }
			        start = ++i;
			        continue;
			    }
			    match = true;
			    i++;
			}
	    } else {
	    	
			// An empty delimiter string matches no character, so the whole body becomes one token.
			while (i < len) {
			    if (delimiter.indexOf(body.charAt(i)) >= 0) {
			        if (match) {
			            if (ntokens++ == -1) {
			                i = len;
			            }
			            list.add(body.substring(start, i));
			            match = false;
			        }
			        start = ++i;
			        continue;
			    }
			    match = true;
			    i++;
			}
		  }
	    // The last token has no delimiter after it, so it is added here.
	    if (match) {
	        list.add(body.substring(start, i));
	    }
	    return (String[]) list.toArray(new String[list.size()]);
	}

}
