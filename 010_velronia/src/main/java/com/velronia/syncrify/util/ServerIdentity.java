/*
 * Keeps the server's encryption key, creation date and host name in a properties XML file in the
 * config folder, AES-encrypted with a key derived through FileUtil.toKey. The singleton loads on
 * creation. readConfigText first writes a fresh file through save when none exists, then reads and
 * decrypts it, and load parses the three values. The setters change only the in-memory values,
 * since save runs only when the file is missing.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

/**
 * This class is responsible for the server's identity: its encryption key, creation date and host name.
 * */
public class ServerIdentity {

	private static ServerIdentity instance = null;
	private static final String PROPERTY_CIPHER_KEY = FileUtil.toKey(StringDecoder.decode(""));
	private static final String ENCRYPTION_KEY_KEY = "encryptionKey";
	private static final String CREATION_DATE_KEY = "creationDate";
	private static final String HOST_NAME_KEY = "hostName";

	private String encryptionKey;
	private long creationDate;
	private String hostName;
	/**
	 * Set only after all three values parse; it stays false when the text is empty or parsing
	 * throws.
	 */
	private boolean loaded;

	public long getCreationDate() {
		return this.creationDate;
	}

	/**
	 * Falls back to a decoded constant when the network lookup gives null or an empty name.
	 */
	private String detectHostName() {
		String detectedViaNetwork = NetworkUtils.getHostName2(true);
		if (detectedViaNetwork != null && detectedViaNetwork.isEmpty() == false) {
			return detectedViaNetwork;
		}

		return StringDecoder.decode("");
	}

	private ServerIdentity() {
		load();
	}

	public static ServerIdentity getInstance() {
		if (instance == null) {
			instance = new ServerIdentity();
		}

		return instance;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Each call writes a new random key and the current time, not the fields; a failure is only
	 * logged, and readConfigText then finds the file still absent.
	 */
	private void save(File configFile) {
		Properties properties = new Properties();
		properties.put(ENCRYPTION_KEY_KEY, generateEncryptionKey());
		properties.put(CREATION_DATE_KEY, "" + System.currentTimeMillis());
		properties.put(HOST_NAME_KEY, "" + detectHostName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.storeToXML(out, StringDecoder.decode(""), "UTF-8");
			String xmlThatNeedsEncryption = out.toString("UTF-8");
			String encryptedString = com.velronia.commons.util.AesFileCipher.encryptString(xmlThatNeedsEncryption, PROPERTY_CIPHER_KEY);
			FileUtil.writeText(configFile, encryptedString);
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getHostName() {
		return this.hostName;
	}

	/**
	 * Keeps the 16-character length, since each character maps to exactly one; e.g. a1b1 becomes
	 * a2b2.
	 */
	private String generateEncryptionKey() {
		String randomString = FileUtil.randomString(16);
		StringBuffer out = new StringBuffer(); // every '1' is replaced by '2'
		for (int i=0; i<randomString.length(); i++) {
			if (randomString.charAt(i) == '1') {
				out.append('2');
			} else {
				out.append(randomString.charAt(i));
			}
		}
		return out.toString();
	}

	/**
	 * Returns the encryption key; an error is logged when it is missing.
	 * */
	public String getEncryptionKey() {
		// The key is returned even when missing, so callers can get null.
		if (this.encryptionKey == null || this.encryptionKey.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		return this.encryptionKey;
	}

	private void load() {
		try {
			String xmlText = this.readConfigText();
			// Empty text covers both a file that could not be written and a failed decryption; the
			// notice is sent and loaded stays false.
			if (xmlText == null || xmlText.isEmpty()) {
				ThrottledAlertSender mailer = ThrottledAlertSender.getInstance();
				mailer.sendConfigNotice();
				return;
			}

			Properties properties = new Properties();
			properties.loadFromXML(FileUtil.toStream(xmlText));
			this.encryptionKey = properties.getProperty(ENCRYPTION_KEY_KEY);
			// A missing creation date makes parseLong throw, which is caught after encryptionKey
			// is already set, leaving loaded false.
			this.creationDate = Long.parseLong(properties.getProperty(CREATION_DATE_KEY));
			this.hostName = properties.getProperty(HOST_NAME_KEY);
			this.loaded = true;
		} catch (Exception e) {
			LoggingFW.log(50000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	public String readConfigText() {
		File configFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (!configFile.exists()) {
			this.save(configFile);
		}

		// Checked again because save may have failed.
		if (!configFile.exists()) {
			LoggingFW.log(50000, this, StringDecoder.decode(""));
			return "";
		} 

		try {
			String xmlText = FileUtil.readString(configFile, "UTF-8");
			return com.velronia.commons.util.AesFileCipher.decryptString(xmlText, PROPERTY_CIPHER_KEY);
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return "";
		}
	}
}
