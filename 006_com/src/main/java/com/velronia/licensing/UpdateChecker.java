package com.velronia.licensing;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * The information from an online query
 *
 */
public class UpdateChecker {

	// The value sent with the last query
	private String serverUrl;

	// Sent to the server with each query
	private int retries;

	// The current version
	private float updateVersion;

	// Current status code
	private int statusCode;

	// The information, such as error message
	private String message;

	// TRUE if the check is up to date
	private boolean upToDate;

	// TRUE if the check failed
	private boolean failed;

	// The expiry time reported by the server
	private long expiryTime;

	// The progress value
	private float progress;


	/**
	 * Constructor
	 */
	public UpdateChecker(int retries) {
		this.retries = retries;
	}


	public boolean checkForUpdate(String licence) {

		String w = StringDecoder.decode("");

		String x = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") + w);

		String y = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") + w);

		// Query the first server and fall back to the second one if that fails
		try {
            return queryServer(x, licence);
		} catch (VelroniaException e) {
			try {
				return queryServer(y, licence);
			} catch (VelroniaException e1) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
			}
		}
		return false;
	}



	private boolean queryServer(String url, String licence) throws VelroniaException {
		HttpClient c = new HttpClient();
		Map<String, String> v = new HashMap<String, String>();
		v.put(StringDecoder.decode(""), licence.trim());
		v.put("", retries + "");

		serverUrl = licence.trim();

		try {
			url = c.postFormTextWithTimeout(url, v, "", 60000);
		} catch (IOException e) {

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

		// See if the response is valid
		XmlConfig x = new XmlConfig(url);
		if (x.isLoaded()) {

			try {

				// The outer status must be 1
				int e = FileUtils.parseInt(x.getValue(""), 0);
				if (e != 0x01) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e);

					failed = true;
					return false;
				}

				// Got OK, now extract and decrypt the payload
				String encryptedPayload = x.getValue("");
				String base64Payload = new String(Base64Codec.decode(encryptedPayload.toCharArray()), "");
				String plainTextPayload = FileCipher.decryptText(base64Payload, "");
				x = new XmlConfig(plainTextPayload);
				if (x.isLoaded()) {
					statusCode = Integer.parseInt(x.getValue(StringDecoder.decode("")));
					if (statusCode == 1) {
						updateVersion = Float.parseFloat(x.getValue(""));
						upToDate = x.getValue(StringDecoder.decode("")).equals("");
						expiryTime = Long.parseLong(x.getValue(StringDecoder.decode("")));
						return true;
					} else if (statusCode == 2) {
						message = "";
					} else if (statusCode == 3) {
						message = "";
					} else if (statusCode == 4) {
						message = "";
					}
					return false;
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e + StringDecoder.decode("") + encryptedPayload);
					failed = true;
					return false;

				}
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getClass().getName());
			}
		} else {
			// Bad output format
			LoggingFW.log(40000, this, StringDecoder.decode("") + url);
			failed = true;
		}

        return false;
	}


	/**
	 * Getter
	 */
	public boolean isFailed() {
		return failed;
	}


	/**
	 * Getter
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Getter
	 */
	public int getStatusCode() {
		return statusCode;
	}


	/**
	 * Setter
	 */
	public void setProgress(float p) {
		progress = p;
	}


	/**
	 * Getter
	 */
	public float getProgress() {
		return progress;
	}

	// Getter
	public float getUpdateVersion() {
		return this.updateVersion;
	}

	// Getter
	public boolean isUpToDate() {
		return this.upToDate;
	}

	// Expiration time
	public long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Getter
	 */
	public String getServerUrl() {
		return serverUrl == null ? "" : serverUrl;
	}
}
