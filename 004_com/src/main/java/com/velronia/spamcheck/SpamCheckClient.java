/*
 * Asks a remote HTTP service whether an email address is suspect. check reads a primary and a
 * backup URL from system properties and calls requestVerdict on the primary, turning to the backup
 * only if the primary throws VelroniaException. requestVerdict posts the address and level, checks
 * an outer XML result, then Base64-decodes, AES-decrypts and parses an inner XML payload. Outcomes
 * go into instance fields that later calls overwrite only in part, so read the getters right after
 * each check.
 */
package com.velronia.spamcheck;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * This class queries a remote service to verify if the email address is suspected
 * to be spam or not. 
 */
public class SpamCheckClient {

	/**
	 * level comes from the constructor and is sent as a request parameter on every call.
	 */
	private int level;
	private int resultCode;
	private String statusMessage;
	private float score, threshold;
	private boolean flagged;
	private long timestamp;
	private String address;
	/**
	 * This is only ever set to true, so once any call fails this way it stays true for the life of
	 * the client.
	 */
	private boolean failed;
	
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Returns true only when both the outer result and the inner code equal 1. Transport errors
	 * become VelroniaException, so check can fall back to the backup URL. Faults while parsing the
	 * reply return false without throwing, so the backup is not tried for them.
	 */
	private boolean requestVerdict(final String urlStr, String address) throws VelroniaException {

		HttpClient client = new HttpClient();
		Map<String, String> params = new HashMap<String, String>();		
		params.put("", address.trim());
		params.put("", level + "");

		// email must not be null, because trim throws NullPointerException there and neither
		// method catches it. The trimmed address is stored before the request, so getAddress shows
		// the last address tried even when the call throws.
		this.address = address.trim();

		
	    String response = "";
		try {
			// The 60000 ms limit applies to this one request, so the primary and backup URLs
			// together can take up to two minutes.
			response = client.postTextEncoded(urlStr, params, "", 60000);
		} catch (IOException e) {
			
			// Each IOException kind gets its own message prefix and keeps the cause. All four
			// branches throw, so every transport error lets check try the backup.
			if (e instanceof FileNotFoundException) {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
			} else if (e instanceof SSLHandshakeException) {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
			} else if (e instanceof ConnectException) {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
			} else {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
			}
		}
		
		XmlConfig doc = new XmlConfig(response);
		// If the response cannot be loaded as XML, the code skips to the end of the method, which
		// logs the raw response, sets failed and returns false.
		if (doc.isLoaded()) {
			try {
				int result = TGlob.strToInt(doc.getValue(""), 0);
				// Any outer result other than 1 stops processing here, before the payload is
				// decoded.
				if (result != 1) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + result);
					failed = true;
					return false;
				}
				// the payload is Base64 encoded and encrypted
				String encoded = doc.getValue("");
				// The steps run in a fixed order because each one takes the output of the one
				// before: Base64 to bytes, bytes to a String, AES decryption, then XML parsing.
				byte[] src = Base64FileUtils.decode(encoded.toCharArray());
				String str = new String(src, "");
				str = AesFileCipher.decryptString(str, "");
				doc = new XmlConfig(str);
				if (!doc.isLoaded()) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + result + StringDecoder.decode("") + encoded);
					failed = true;
					return false;
				}
				// resultCode is set before the other values are read, so if a later parse throws,
				// it keeps the new code while score, flagged and timestamp keep their old values.
				resultCode = Integer.parseInt(doc.getValue(StringDecoder.decode("")));
				// Code 1 means a verdict is present and the method returns true whether or not the
				// address is flagged. Callers get the verdict from isFlagged and the number from
				// getScore.
				if (resultCode == 1) {
					this.score = Float.parseFloat(doc.getValue(""));
					flagged = doc.getValue(StringDecoder.decode("")).equals("");
					timestamp = Long.parseLong(doc.getValue(StringDecoder.decode("")));
					return true;
				} else if (resultCode == 2) {
					// Codes 2 to 4 set statusMessage but leave score, flagged and timestamp from
					// earlier calls untouched. Any other code changes none of them and does not
					// set failed.
					statusMessage = "";
				} else if (resultCode == 3) {
					statusMessage = "";
				} else if (resultCode == 4) {
					statusMessage = "";
				}
				return false;
			} catch (Throwable th) {
				// Catching Throwable turns any error in decoding, decryption or number parsing
				// into a logged false. failed is not set on this path.
				LoggingFW.log(40000, this, StringDecoder.decode("") + th.getMessage() + StringDecoder.decode("") + th.getClass().getName());
				return false;
			}
		}
		LoggingFW.log(40000, this, StringDecoder.decode("") + response);
		failed = true;
		return false;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public boolean check(String email) {

		// Each default URL ends with this token. The system properties, when present, replace the
		// whole URL, token included.
		String ACCESS_TOKEN = StringDecoder.decode("");

		String URL = System.getProperty(
				StringDecoder.decode(""), 
				StringDecoder.decode("") + ACCESS_TOKEN
				);

		String URL_BACKUP = System.getProperty(
				StringDecoder.decode(""), 
				StringDecoder.decode("") + ACCESS_TOKEN
				);
		
		try {
			// A false result from the primary is returned as is; only an exception leads to the
			// backup.
			return requestVerdict(URL, email); // First try primary URL
		} catch (VelroniaException se) {
			try {
				return requestVerdict(URL_BACKUP, email); // if primary fails, try backup
			} catch (VelroniaException e1) {			
				// A false result can mean a service code other than 1, a parse fault or two
				// transport failures. Use getResultCode, isFailed and getStatusMessage to tell
				// these apart.
				LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
				return false;
			}
		}
	}

	public String getAddress() {
		if (address == null) {
			return "";
		}
		return address;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public SpamCheckClient(int level) {
		this.level = level;
	}

	public boolean isFlagged() {
		return flagged;
	}
	
	public float getScore() {
		return this.score;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public boolean isFailed() {
		return failed;
	}

	public float getThreshold() {
		return threshold;
	}

}
