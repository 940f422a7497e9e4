/*
 * Submits a request to a remote service in up to three HTTP steps per recipient. First a GET
 * yields a ticket, then one form POST is sent per attachment, and last a final form POST carries
 * the request fields. Each response is parsed as XML, and its status value becomes the int result;
 * the negative constants mark failures found locally. buildTimestampToken, extractNumber and
 * subtractFiveDays produce the key and the number placed in the first URL.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class ServerRequest {
	
	/**
	 * SUCCESS_CODE (1) is the only status that lets postRequest go on to its next step. Any other
	 * parsed server value is passed back unchanged, next to these local codes.
	 */
	protected static final int PARSE_ERROR_CODE = -103;
	protected static final int IO_ERROR_CODE = -102;
	protected static final int ERROR_CODE_4 = -4;
	protected static final int INVALID_RESPONSE_CODE = -101;
	protected static final int FILE_ERROR_CODE = -104;
	public static final int ERROR_CODE_106 = -106;
	protected static final int NO_VALUE_CODE = -1;
	public static final int UNKNOWN_ERROR_CODE = -100;
	public static final int SUCCESS_CODE = 1;
	protected static final int DEFAULT_PARSE_VALUE = -2;
	public static final int ERROR_CODE_105 = -105;
	public static final int ERROR_CODE_107 = -107;
	public static final int RETRY_CODE = 2;
	protected static final int GENERIC_ERROR_CODE = -3;

	/**
	 * csv holds one recipient per line, and a separate request is posted for each one. Only the
	 * last result is returned, so an earlier failure is hidden by a later success. A null csv
	 * returns 0, and if splitLines yields no lines the result is UNKNOWN_ERROR_CODE without
	 * contacting the server.
	 */
	@SuppressWarnings("unchecked")
	public int sendRequest(int version, String url, String userName, String tag, String organization, String csv, String summary, String content, boolean anonymous, AccessSettings accessSettings, List<File> attachments) {
		if (csv == null) {
			return 0;
		}
		int returnValue = UNKNOWN_ERROR_CODE;
		List<String> emails = FileUtils.splitLines(csv);
		for (String email: emails) {
			returnValue = postRequest(version, url, userName, tag, organization, email, summary, content, attachments, anonymous, accessSettings);
		}
		
		return returnValue;
		
	}
	
	/**
	 * Returns at the first step that fails, and creates a new HttpClient for every HTTP call.
	 */
	@SuppressWarnings("unchecked")
	private int postRequest(int version, String url, String userName, String tag, String organization, String recipient, String summary, String content, List<File> attachments, boolean anonymous, AccessSettings accessSettings) {
		HttpClient client = new HttpClient();
		// One key serves both the URL and, in the anonymous case, the number derived from it.
		String key = buildTimestampToken();
		String schemetAndHost = StringDecoder.decode("");
		try {
			String destination = new StringBuilder(String.valueOf(schemetAndHost)).append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(version).append(StringDecoder.decode("")).append(userName).append(StringDecoder.decode("")).append(URLEncoder.encode(url, "")).toString();
			
			// When anonymous access is allowed, the user name and encoded URL are left out. In
			// their place goes the number formed from the key's digits minus 432,000,000,000 (5 ×
			// 86,400,000,000). Example: digits 1000000000000 become 568000000000.
			if (accessSettings != null && accessSettings.isAnonymousAllowed()) {
				long theRealCode = extractNumber(key);
				theRealCode = subtractFiveDays(theRealCode);
				destination = new StringBuilder(String.valueOf(schemetAndHost)).append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(version).append(StringDecoder.decode("")).append(theRealCode).toString();
			}
			
			// The timeout argument is 50000 here and 600000 for each attachment upload; the final
			// POST passes none.
			String resultText = client.fetchTextWithTimeout(destination, 50000);
			XmlConfig doc = new XmlConfig(resultText);
			// A response that cannot be loaded as XML gives INVALID_RESPONSE_CODE, and a missing
			// or non-numeric status gives PARSE_ERROR_CODE through parseIntOrDefault.
			if (!doc.isLoaded()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return INVALID_RESPONSE_CODE;
			}
			int returnValue = FileUtils.parseIntOrDefault(doc.getValue(StringDecoder.decode("")), PARSE_ERROR_CODE);
			if (returnValue != SUCCESS_CODE) {
				return returnValue;
			}
		
			// The ticket from the first step ties every attachment and the final post to the same
			// request.
			String ticket = doc.getValue(StringDecoder.decode(""));
			if (attachments != null) {
				for (Object obj: attachments) {
					File attachment = (File)obj;
					// Checks run per file inside the loop, so a missing or oversized later file
					// ends the call after earlier files were already uploaded.
					if (!attachment.exists()) {
						LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(attachment.getAbsolutePath()).toString());
						return FILE_ERROR_CODE;
					}
					// The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a file of exactly that
					// size still passes.
					if (attachment.length() > 10 * 1024 * 1024) {
						LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(attachment.getAbsolutePath()).toString());
						return FILE_ERROR_CODE;						
					}
					Map parameters = new HashMap();
					parameters.put(StringDecoder.decode(""), ticket);
					parameters.put(StringDecoder.decode(""), "");
					parameters.put(StringDecoder.decode(""), new StringBuilder().append(attachment.length()).toString());
					parameters.put(StringDecoder.decode(""), attachment.getName());
					// The whole file is read into memory and Base64 encoded, so a 10,485,760-byte
					// file becomes about 14 million characters in one form field.
					parameters.put(StringDecoder.decode(""), new String(Base64Codec.encode(FileUtils.readAllBytes(attachment))));
					client = new HttpClient();
					resultText = client.postFormTextWithTimeout(schemetAndHost, parameters, "", 600000);
					doc = new XmlConfig(resultText);
					if (!doc.isLoaded()) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
						return INVALID_RESPONSE_CODE;
					}
					returnValue = FileUtils.parseIntOrDefault(doc.getValue(StringDecoder.decode("")), PARSE_ERROR_CODE);
					if (returnValue != SUCCESS_CODE) {
						return returnValue;
					}
				}
			}
	
			Map parameters = new HashMap();
			parameters.put(StringDecoder.decode(""), ticket);
			parameters.put(StringDecoder.decode(""), tag);
			// A null organization is sent as an empty string, while tag, summary and content are
			// put as given.
			parameters.put(StringDecoder.decode(""), ((organization == null) ? "" : organization));
			parameters.put("", recipient);
			parameters.put(StringDecoder.decode(""), summary);
			parameters.put(StringDecoder.decode(""), content);
			parameters.put(StringDecoder.decode(""), ((anonymous) ? "" : ""));
			
			client = new HttpClient();
			resultText = client.postFormText(schemetAndHost, parameters);
			doc = new XmlConfig(resultText);
			if (!doc.isLoaded()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return INVALID_RESPONSE_CODE;
			}
			
			// The final status is returned as parsed, so the server's own codes reach the caller
			// unchanged.
			return FileUtils.parseIntOrDefault(doc.getValue(StringDecoder.decode("")), PARSE_ERROR_CODE);
		} catch (IOException e) {
			// An IOException from any step, including URLEncoder.encode, is logged with its class
			// and message and reported as IO_ERROR_CODE.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return IO_ERROR_CODE;
		}
	}

	/**
	 * A null code gives NO_VALUE_CODE (-1). Otherwise every non-digit of the normalized text is
	 * dropped and the remaining digits, in order, are parsed as a long, with DEFAULT_PARSE_VALUE
	 * (-2) as the fallback.
	 */
	protected long extractNumber(String code) {
		if (code == null) {
			return NO_VALUE_CODE;
		}
		StringBuffer sb = new StringBuffer();
		for (char ch: FileUtils.normalize(code).toCharArray()) {
			if (Character.isDigit(ch)) {
				sb.append(ch);
			}
		}
		return FileUtils.parseLongOrDefault(sb.toString(), DEFAULT_PARSE_VALUE);		
	}


	/**
	 * Inserts FileUtils.randomPadding(2) after the characters at positions 0, 3, 6 and so on of
	 * the millisecond timestamp string. Example: for "1234567" the result is 1, pad, 234, pad,
	 * 567, pad.
	 */
	protected String buildTimestampToken() {
		String ts = new StringBuilder().append(System.currentTimeMillis()).toString();
		StringBuffer sb = new StringBuffer();
		char ch[] = FileUtils.normalize(ts).toCharArray();
		int count=0;
		for (char echar: ch) {
			sb.append(echar);
			if ((count % 3) == 0) {
				sb.append(FileUtils.randomPadding(2));
			}
			count++;
		}
		return sb.toString();
	}
	
	/**
	 * For the fallback values -1 and -2 from extractNumber the result just becomes more negative;
	 * -1 gives -432,000,000,001.
	 */
	protected long subtractFiveDays(long value) {
		value -= 5 * 86400000000L;
		return value;
	}


}
