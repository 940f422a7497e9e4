/*
 * Produces a certificate file for a domain from a CSR and a user key, and keeps state in a
 * Properties file under a directory relative to the working directory. createCertificate2 writes
 * the given texts to temporary files and calls generateCertificate, which picks the executable
 * path and hands off to runClient. runClient picks one of two argument layouts from the
 * executable's version and runs it. On failure it may try submitFiles before throwing
 * SynSSLException. The properties field is the shared state: loadProperties fills it,
 * saveProperties writes it back, and the getters read it.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class LetsEncryptManager {
	protected static final String PROPERTIES_FILE_NAME = "properties.dat";
	public static final String 
		DIR_NAME = "letsEncrypt", 
		REG_DATE_KEY = "regDate", 
		EXP_DATE_KEY = "expDate", 
		RENEWAL_AFTER_KEY = "renewalAfter",
		CERT_FILE_PATH_KEY = "certFilePath";

	public static final String 
		STAGING_KEY = "staging", 
		CHALLENGE_TYPE_KEY = "challengeType", 
		HOST_NAME_KEY = "hostName", 
		LOCATION_KEY = "location",
		WEB_ROOT_PATH_KEY = "webRootPath", 
		NOT_BEFORE_KEY = "notBefore", 
		NOT_AFTER_KEY = "notAfter";

	protected static final String LOG_TAG = "LetsEncrypt";

	/**
	 * This is only as current as the last loadProperties call. Properties.load does not clear
	 * existing entries, so keys from earlier loads or defaults stay.
	 */
	protected Properties properties = new Properties();

	public File getPropertiesFile() {
		return new File(DIR_NAME, PROPERTIES_FILE_NAME);
	}

	/**
	 * Returns normally on exit code 0, or when the fallback yields a certificate. Otherwise it
	 * throws EC_PFX_CONVERSION_ERROR with the client's stderr text.
	 */
	protected void runClient(String openSslPath, String domain, File csrFile, File userKey, File certFile) throws SynSSLException {
		boolean newClient;
		// With the property unset, checkVersion decides: 3 or 1000 give newClient true, while 1,
		// -1, -2 and -3 give false. With the property set, a case-insensitive string match decides
		// instead.
		if (System.getProperty(unnamed.h.k("")) == null) {
			int version = new OpenSslVersionChecker().checkVersion(openSslPath);
			newClient = version >= 3; 
			LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + version);
		} else {
			newClient = System.getProperty(unnamed.h.k(""), "false").equalsIgnoreCase(unnamed.h.k(""));
			LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + newClient);
		}
		LoggingFW.log(10000, LOG_TAG, unnamed.h.k(""));
		String[] cmdArray;
		
		if (newClient) {
			// Newer client versions take one more option before the file paths
			cmdArray = new String[] {openSslPath, unnamed.h.k(""), unnamed.h.k(""), unnamed.h.k(""),
					unnamed.h.k(""), csrFile.getAbsolutePath(), unnamed.h.k(""), userKey.getAbsolutePath(),
					unnamed.h.k(""), certFile.getAbsolutePath(), unnamed.h.k(""),
					unnamed.h.k("") + domain};
		} else {
			// The older layout has 11 elements instead of 12 and lacks the extra option before the
			// CSR path.
			cmdArray = new String[] {openSslPath, unnamed.h.k(""), unnamed.h.k(""), unnamed.h.k(""),
					csrFile.getAbsolutePath(), unnamed.h.k(""), userKey.getAbsolutePath(), unnamed.h.k(""),
					certFile.getAbsolutePath(), unnamed.h.k(""),
					unnamed.h.k("") + domain};
		}

		LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + TGlob.arrayToStr(cmdArray, " "));
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int ec;
		// The client runs only when this property's value, with its default applied, matches.
		// Otherwise ec is forced to 1 and the failure path runs.
		if (System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equals(unnamed.h.k(""))) {
			ec = pr.run3(cmdArray, out, err, null, null, 0);
			try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
		} else {
			// Skip running the client and report a failure
			ec = 1;
		}

		String outputStr = new String(out.toByteArray());
		String goodOne = new String(err.toByteArray());
		if (ec != 0) {
			LoggingFW.log(40000, this, unnamed.h.k("") + outputStr + unnamed.h.k("") + goodOne + unnamed.h.k("") + ec);
			// The fallback needs a second property match. A false result or an IOException from
			// submitFiles falls through to the throw.
			if (System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equals(unnamed.h.k(""))) {
				try {
					LoggingFW.log(20000, this, unnamed.h.k(""));
					if (submitFiles(csrFile, userKey, certFile, domain)) {
						return;
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
				}
			}
			throw new SynSSLException(unnamed.h.k("") + goodOne, SynSSLException.EC_PFX_CONVERSION_ERROR);
		} else {
			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + outputStr);
				LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + goodOne);
				LoggingFW.log(10000, LOG_TAG, unnamed.h.k("") + ec);
			}
		}
		// Reached only on exit code 0; stderr text is still logged at level 30000.
		if (goodOne.length() > 0) {
			LoggingFW.log(30000, this, unnamed.h.k("") + goodOne + unnamed.h.k("") + ec);
		}
	}

	/**
	 * Downloads the HTTP reply into certFile with a 60000 argument. It returns true only if the
	 * download reports success and certFile then exists with more than 500 bytes.
	 */
	private boolean submitFiles(File csrFile, File userKey, File certFile, String domain) throws IOException {
		HttpClient client = new HttpClient();
		String url = unnamed.h.k("");
		String csrContent = TGlob.getFileContents(csrFile);
		String userKeyContent = TGlob.getFileContents(userKey);
		Map<String, String> params = new Hashtable<String, String>();
		params.put("", csrContent);
		params.put("", userKeyContent);
		params.put("", domain);
		params.put("", TGlob.createMagicWord());
		boolean rval = client.downloadWithParams(certFile, url, params, 60000);
		if (rval) {
			if (certFile.exists()) {
				if (certFile.length() > 500) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Outside a Mac the path is fixed. On a Mac a system property supplies it, and a missing file
	 * aborts before anything runs.
	 */
	public void generateCertificate(String domain, File csrFile, File userKey, File certFile) throws SynSSLException {
		String openSslPath = unnamed.h.k("");
		if (SystemProperties.isMac()) {
			openSslPath = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
			if (!(new File(openSslPath).exists())) {
				throw new SynSSLException(unnamed.h.k(""), SynSSLException.EC_PFX_CONVERSION_ERROR);
			}
		}
		runClient(openSslPath, domain, csrFile, userKey, certFile);
	}

	/**
	 * renewalAfter is left absent here, so getRenewalAfter relies on the default of 0 that it
	 * passes to TGlob.extractLong.
	 */
	protected void setDefaultProperties() {
		properties.put(REG_DATE_KEY, "");
		properties.put(EXP_DATE_KEY, "");
		properties.put(CERT_FILE_PATH_KEY, "");
	}

	/**
	 * Delete results are ignored, and the directory itself remains.
	 */
	public void cleanUp() {
		File dir = getPropertiesFile().getParentFile();
		if (dir.exists()) {
			LoggingFW.log(20000, this, unnamed.h.k(""));
			new File(dir, unnamed.h.k("")) .delete();
			new File(dir, unnamed.h.k("")) .delete();
			new File(dir, unnamed.h.k("")) .delete();
			new File(dir, unnamed.h.k("")) .delete();
		}
	}

	/**
	 * Returns 0 when there is no properties file or loading fails.
	 */
	public long getRenewalAfter() {
		if (!getPropertiesFile().exists()) {
			return 0;
		}
		try {
			loadProperties();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
			return 0;
		}
		return TGlob.extractLong((String) properties.getProperty(RENEWAL_AFTER_KEY), 0);
	}

	/**
	 * Creating the directory lets a later saveProperties open the file. With no file yet, defaults
	 * are added and nothing is read.
	 */
	public void loadProperties() throws IOException {
		File dir = new File(DIR_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!getPropertiesFile().exists()) {
			setDefaultProperties();
			return;
		}
		FileInputStream fis = new FileInputStream(getPropertiesFile());
		properties.load(fis);
		fis.close();
	}

	/**
	 * An IOException, such as a missing directory when loadProperties never ran, becomes
	 * EC_GENERIC_IO_EXCEPTION.
	 */
	public void saveProperties() throws SynSSLException {
		try {
			FileOutputStream fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos, unnamed.h.k(""));
			fos.close();
		} catch (IOException e) {
			throw new SynSSLException(unnamed.h.k("") + e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION);
		}
	}

	/**
	 * With b true, the properties reload first and null signals a load failure. With b false, the
	 * same in-memory object is returned.
	 */
	public Properties fetchProperties(boolean b) {
		if (b) {
			try {
				loadProperties();
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
				return null;
			}
		}
		return properties;
	}

	public Properties getProperties() {
		return fetchProperties(false);
	}

	public boolean hasSavedState() {
		return new File(DIR_NAME).exists() ? getPropertiesFile().exists() : false;
	}

	/**
	 * The string arguments are file contents, not paths. The CSR and key temp files are deleted
	 * even when generation throws, and the certificate temp file is left for the caller.
	 */
	public File createCertificate2(String domain, String csrFile, String userKey) throws SynSSLException {
		File csrFile2 = TempFileManager2.getInstance().createTempFile();
		File userKey2 = TempFileManager2.getInstance().createTempFile();
		File certFile2 = TempFileManager2.getInstance().createTempFile();
		try {
			TGlob.saveToFile(csrFile2, csrFile);
			TGlob.saveToFile(userKey2, userKey);
			generateCertificate(domain, csrFile2, userKey2, certFile2);
		} finally {
			csrFile2.delete();
			userKey2.delete();
		}
		return certFile2;
	}

}
