/*
 * Keeps an encryption key, a creation time and a host name in an encrypted XML properties file in
 * the config folder, and creates that file on first use. getInstance builds the instance lazily,
 * and its constructor calls loadConfig, which calls readConfig. readConfig first writes a new file
 * through writeConfig when none exists, then decrypts the file with a fixed password. loadConfig
 * parses the decrypted XML into the fields and sets loaded only when every step succeeds; failures
 * are logged and leave the fields at their defaults.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import unnamed.StringDecoder;

/**	
 * 
 * This class keeps the encryption key, the creation date and the host name in an encrypted file in the config folder.
 * 
 * 
 */
public class ConfigStore {

	private static final String	HOST_NAME_KEY = "hostName";
	private static final String	ENCRYPTION_KEY_KEY 	= "encryptionKey";
	
	private String		hostName 			= null; 
	
	private String		encryptionKey 	    = null;
	private long		creationDate  		= 0;
	private boolean		loaded				= false;
	
	private final static String CREATION_DATE_KEY = "creationDate";

    private static ConfigStore	instance	= null;
    
    /**
     * writeConfig and readConfig share this password, so changing it makes files already on disk
     * unreadable.
     */
    private static final String password = TimeFormatter.deobfuscate(StringDecoder.decode(""));
	
	/*
	 * Not to be called from the outside. Use getInstance ()
	 */
	private ConfigStore () {
		// Loading happens once, so the fields reflect the file as it was when the instance was
		// first requested.
		loadConfig ();
	}
	public String readConfig() {
		// Step 1: Read the file, creating it first if it does not exist
		File f = getConfigFile();
		// A missing file is created with new values before reading, so the first read on a fresh
		// install returns newly generated settings.
		if (!f.exists()) {
			writeConfig (f);
		}
		// This second check covers a failed write, because writeConfig only logs its errors; the
		// empty string tells loadConfig that nothing was read.
		if (!f.exists()) {
			LoggingFW.log(50000, this, StringDecoder.decode(""));
			return "";
		}
		try {
            String content = FileUtil.readString(f,"UTF-8");
            // Any read or decryption failure, for example a file encrypted with another password,
            // is logged and returned as an empty string instead of being thrown.
            return AesFileCipher.decryptHex(content, password);
		} catch (Exception x){
			LoggingFW.log(40000,this, StringDecoder.decode("") + x.getMessage());
			return "";
        }
	}
	
    /**
     * Returns the host name of this machine or a default value if it is not available.
     */
    private String resolveHostName() {
        String hostName = NetworkUtil.getHostName2();
        // Both null and an empty name fall back to the decoded default, so the stored host name is
        // never empty.
        if (hostName == null || hostName.isEmpty()) {
            hostName = StringDecoder.decode("");
        }
        return hostName;
    }
    
    public void setHostName (String hostName) {
        this.hostName = hostName;
    }

	private void writeConfig(File f) {
		// Step 1: Prepare the properties
		Properties props = new Properties ();
		props.put (ENCRYPTION_KEY_KEY, 	generateEncryptionKey ());
		props.put (CREATION_DATE_KEY, 	System.currentTimeMillis () + "");
		props.put (HOST_NAME_KEY, 		resolveHostName ());
		
		try {
			// Step 2: Write to a string in XML format
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The XML is written as UTF-8 and decoded the same way below, which matches how
			// loadConfig parses it with loadFromXML.
			props.storeToXML(baos, StringDecoder.decode(""), "UTF-8");
			String xml = baos.toString("UTF-8");

            // Step 3: Encrypt xml, save it to file
            xml = AesFileCipher.encryptString(xml, password);
			FileUtil.writeString(f, xml);
			LoggingFW.log(20000,this, StringDecoder.decode("") + f);
			// Diagnostics are sent only after the file has been written, because any exception
			// before this line jumps to the catch.
			AlertNotifier.getInstance().sendDiagnostics();
		} catch (Exception x){
			LoggingFW.log(40000,this, StringDecoder.decode("") + x.getMessage());
		}
	}
	
	private String generateEncryptionKey() {
		String encryptionKey = FileUtil.randomString (16);
		
		StringBuffer buffer = new StringBuffer ();
		for (int i=0; i < encryptionKey.length(); i++) {
			// Each '1' becomes '2' and other characters are copied, so the key keeps its length
			// but never contains '1'; for example "a1b1" becomes "a2b2".
			if (encryptionKey.charAt(i) == '1') {
				buffer.append('2');
			} else {
				buffer.append(encryptionKey.charAt(i));
			}
		}
		return buffer.toString();
	}

	private void loadConfig() {
		try {
			String s = readConfig ();
			// An empty result means readConfig failed; the status report is sent and loaded stays
			// false.
			if (s == null || s.isEmpty ()) {
				AlertNotifier.getInstance ().reportStatus ();
				return;
			}

			Properties props = new Properties ();
			props.loadFromXML(FileUtil.toInputStream(s));
			this.encryptionKey   = props.getProperty (ENCRYPTION_KEY_KEY);
			// Long.parseLong throws if the creation date is missing or not a number; the catch
			// logs it and loaded stays false, although encryptionKey has already been set.
			this.creationDate    = Long.parseLong (props.getProperty(CREATION_DATE_KEY));
			this.hostName        = props.getProperty(HOST_NAME_KEY);
			this.loaded 		 = true;
		} catch (Exception x) {
			LoggingFW.log(50000,this, StringDecoder.decode("") + x.getMessage());
		}
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public static ConfigStore getInstance () {
		if (instance == null) {
			instance = new ConfigStore ();
		}
		return instance;
	}
	
	/**
	 * 
	 * @return True if the configuration was read from disk.
	 */
	public boolean isLoaded () {
		return this.loaded;
	}

	public File getConfigFile() {
		// The file name is fixed, so if it changes, the next read finds no file and writes a new
		// one with a new key.
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	public String getEncryptionKey() {
		// A missing key is logged, but the null or empty value is still returned, so callers must
		// check it.
		if (encryptionKey == null || encryptionKey.isEmpty()) {
			LoggingFW.log(40000,this, StringDecoder.decode(""));
		}
		return encryptionKey;
	}

    public String getHostName() {
        return this.hostName;
    }

	public long getCreationDate() {
		return creationDate;
	}
}
