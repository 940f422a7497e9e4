/*
 * Submits a request to a remote server in up to three steps and turns the answers into integer
 * result codes. submit first sends a GET with the product, a timestamp token and either the
 * message and email or, when the policy allows anonymous use, a shifted timestamp; a status of 1
 * yields an auth token. Next, each payload file is posted Base64-encoded. Finally the distribution
 * data is posted, and its status becomes the result. A status other than 1 at any step ends the
 * sequence and is returned as is.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringTable;

public class RemoteLicenseValidator {
	protected static final int RESULT_BAD_RESPONSE = -3;
	protected static final int RESULT_NETWORK_ERROR = -1;
	public static final int RESULT_VALID = 2;
	protected static final int RESULT_INVALID_KEY = -103;
	public static final int RESULT_EXPIRED = -105;
	protected static final int RESULT_FILE_ERROR = -104;
	protected static final int RESULT_FILE_TOO_LARGE = -102;
	protected static final int RESULT_PARSE_ERROR = -101;
	protected static final int RESULT_IO_ERROR = -2;
	public static final int RESULT_OK = 1;
	public static final int RESULT_LIMIT_REACHED = -106;
	public static final int RESULT_NOT_ALLOWED = -107;
	protected static final int RESULT_ERROR = -4;
	public static final int RESULT_NO_SERVER = -100;

	protected long subtractFiveDays(long timestamp) {
		// Subtracts 5000 × 24 × 60 × 60 × 1000 = 432,000,000,000 ms, that is 5000 days.
		return  timestamp - 5000L * 24 * 60 * 60 * 1000;
	}
	
	public int sendForEachRecipient(int product, String email, String message,
			String application, String secret, String distributorName,
			String userName, String userEmail, boolean requestValidity,
			AnonymousPolicy sendSubject, List<File> payloadFiles) {
		if (distributorName == null) {
			// With no recipients, there is nobody to notify
			return 0;
		}

		// Only the last recipient's result is returned; RESULT_NO_SERVER remains when the text
		// yields no lines.
		int actualResult = RESULT_NO_SERVER;
		for (String individualRecipient : FileUtil.splitLines(distributorName)) {
			actualResult = submit(product, email, message, application, secret,
					individualRecipient, userName, userEmail, payloadFiles, requestValidity, sendSubject);
		}

		return actualResult;
	}

	protected long parseDigits(String in) {
		if (in == null)
			return -1;

		StringBuffer digits = new StringBuffer();
		// Keeps only digit characters, then parses them with RESULT_IO_ERROR (-2) as the fallback;
		// null input gives -1 before any parsing.
		for (char ch : FileUtil.normalize(in).toCharArray()) {
			if (Character.isDigit(ch)) {
				digits.append(ch);
			}
		}
		return FileUtil.parseLongOr(digits.toString(), RESULT_IO_ERROR);
	}
	
	protected String buildTimestampToken() {
		long now = System.currentTimeMillis();
		String in = now + "";
		StringBuffer out = new StringBuffer();
		int i = 0;
		for (char ch : FileUtil.normalize(in).toCharArray()) {
			out.append(ch);
			// i is tested before it is incremented, so padding follows characters 1, 4, 7, 10 and
			// 13. The 13 digits of the current milliseconds therefore become five groups, the
			// first of them a single digit.
			if (i++ % 3 == 0) {
				out.append(FileUtil.padding(2));
			}
		}
		
		
		return out.toString();
	}

	private int submit(int product, String email, String message,
			String application, String secret, String distributorName,
			String userName, String userEmail, List<File> payloadFiles,
			boolean requestValidity, AnonymousPolicy sendSubject) {
		HttpFetcher m = new HttpFetcher();
		String nbt = buildTimestampToken();
		String base = StringTable.decode("");
		try {
			String urlStr = base + StringTable.decode("") + nbt;
			urlStr += StringTable.decode("") + product;
			urlStr += StringTable.decode("") + message;
			urlStr += StringTable.decode("")
					+ URLEncoder.encode(email, "");

			// In anonymous mode the URL is rebuilt from the start: the message and email are
			// dropped, and the token's digits are sent shifted back by subtractFiveDays.
			if (sendSubject != null && sendSubject.isAnonymousAllowed()) {
				urlStr = base + StringTable.decode("") + nbt;
				urlStr += StringTable.decode("") + product;
				urlStr += StringTable.decode("") + subtractFiveDays(parseDigits(nbt));
			}
			
			
			String response = m.readTextWithTimeout(urlStr, 50000);
			XmlConfig x = new XmlConfig(response);
			if (!x.isLoaded()) {
				LoggingFW.log(
						40000,
						this,
						 StringTable.decode(""));
				return RESULT_PARSE_ERROR;
			}

			int requestStatus = 0;
			String tempString = x.getValue(StringTable.decode(""));
			// parseStatus gets RESULT_INVALID_KEY as the default for a missing or unparsable
			// status.
			requestStatus = FileUtil.parseStatus(tempString,
					RESULT_INVALID_KEY);

			// Only status 1 continues. Every other value, whether sent by the server or the
			// default, goes back to the caller unchanged.
			switch (requestStatus) {
			default:
				return requestStatus;
			case 1:
				break;
			}

			/*
			 * Server has accepted the request.
			 */
			String authToken = x.getValue(StringTable.decode(""));

			/*
			 * Send files
			 */
			if (payloadFiles != null) {
				for (File f : payloadFiles) {
					if (!f.exists()) {
						LoggingFW.log(
								40000,
								this,
								 StringTable.decode("")
										+ f.getAbsolutePath());
						return RESULT_FILE_ERROR;
					}

					// Files over 10 × 1024 × 1024 = 10,485,760 bytes are refused before they are
					// read, with the same RESULT_FILE_ERROR as a missing file.
					if (f.length() > 10 * 1024 * 1024) {
						LoggingFW.log(
								40000,
								this,
								 StringTable.decode("")
										+ f.getAbsolutePath());
						return RESULT_FILE_ERROR;
					}

					Map<String, String> params = new HashMap<String, String>();
					params.put(StringTable.decode(""), authToken);
					params.put(StringTable.decode(""), "");
					params.put(StringTable.decode(""), f.length() + "");
					params.put(StringTable.decode(""), f.getName());

					byte[] b = FileUtil.readBytes(f);
					/* Send the file content as Base-64 encoded stream */
					char[] b64 = Base64Util.encode(b);
					params.put(StringTable.decode(""), new String(b64));

					m = new HttpFetcher();
					// Each upload gets a timeout value of 600000, twelve times the 50000 used for
					// the first request.
					response = m.postFormTextEncoded(base, params, "", 600000);
					XmlConfig xf = new XmlConfig(response);
					if (!xf.isLoaded()) {
						LoggingFW.log(40000, this,  StringTable.decode(""));
						return RESULT_PARSE_ERROR;
					}

					requestStatus = FileUtil.parseStatus(
							xf.getValue(StringTable.decode("")),
							RESULT_INVALID_KEY);
					switch (requestStatus) {
					default:
						return requestStatus;
					case 1:
						break;
					}

				}
			}

			/*
			 * Send distribution data
			 */
			Map<String, String> m2 = new HashMap<String, String>();
			m2.put(StringTable.decode(""), authToken);
			m2.put(StringTable.decode(""), application);
			// A null secret is sent as an empty value rather than left out.
			m2.put(StringTable.decode(""), secret == null ? "" : secret);
			m2.put("", distributorName);
			m2.put(StringTable.decode(""), userName);
			m2.put(StringTable.decode(""), userEmail);
			m2.put(StringTable.decode(""), requestValidity ? "" : "");

			m = new HttpFetcher();
			response = m.postForText(base, m2);

			XmlConfig xm = new XmlConfig(response);
			if (!xm.isLoaded()) {
				LoggingFW.log(40000, this, StringTable.decode(""));
				return RESULT_PARSE_ERROR;
			}
			return FileUtil.parseStatus(
					xm.getValue(StringTable.decode("")), RESULT_INVALID_KEY);

		} catch (IOException e) {
			LoggingFW.log(40000, this,
					 StringTable.decode("") + e.getClass().getName()
							+ StringTable.decode("") + e.getMessage());
			// Any IOException from the requests or file reads is logged with its class name and
			// reported as RESULT_FILE_TOO_LARGE.
			return RESULT_FILE_TOO_LARGE;
		}
	}
}
