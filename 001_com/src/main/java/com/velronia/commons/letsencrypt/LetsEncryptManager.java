/*
 * Keeps certificate settings in a properties file under a relative folder, and obtains a
 * certificate by running an external client on a CSR and private key, with an HTTP upload as the
 * fallback when that fails. The in-memory Properties object is shared state: loadProperties adds
 * the file's entries to it or sets defaults when no file exists, and saveProperties writes it
 * back. createPfxFile2 writes the inputs to temporary files and calls issueCertificate, which
 * locates the client and calls runLetsEncryptClient.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class LetsEncryptManager {

	protected Properties properties;
	public static final String EXP_DATE = "expDate";
	public static final String NOT_BEFORE = "notBefore";
	public static final String NOT_AFTER = "notAfter";
	public static final String REG_DATE = "regDate";
	public static final String HOST_NAME = "hostName";
	public static final String LOCATION = "location";
	public static final String CERT_FILE_PATH = "certFilePath";
	public static final String STAGING = "staging";
	public static final String RENEWAL_AFTER = "renewalAfter";
	public static final String LETS_ENCRYPT = "letsEncrypt";
	public static final String CHALLENGE_TYPE = "challengeType";
	public static final String WEB_ROOT_PATH = "webRootPath";
	protected static final String PROPERTIES_FILE_NAME = "properties.dat";
	protected static final String LOG_TAG = "LetsEncrypt";

	public LetsEncryptManager() {
		properties = new Properties();
	}

	/**
	 * 
	 * @param commonName host name
	 * @param CSR certificate signing request
	 * @param domainKey private key
	 * @throws SynSSLException 
	 */
	public File createPfxFile2(String commonName, String CSR, String domainKey) throws SynSSLException {
		// The CSR and key temp files are deleted in the finally block even when issuing throws,
		// but the output file is returned and is the caller's to delete.
		File csr = TempFiles.getInstance().createTempFile();
		File key = TempFiles.getInstance().createTempFile();
		File cer = TempFiles.getInstance().createTempFile();

		try {
			FileUtil.writeFile(csr, CSR);
			FileUtil.writeFile(key, domainKey) ;

			this.issueCertificate(commonName, csr, key, cer);
		} finally {
			csr.delete();
			key.delete();
		}
		return cer;
	}

	public void issueCertificate(String commonName, File csr, File key, File cer) throws SynSSLException {

		// On non-Unix systems the path is used without an existence check. On Unix it comes from a
		// system property with a default and must exist, or issuing fails with
		// EC_PFX_CONVERSION_ERROR.
		String lecPath = StringDecoder.decode("");
		if (OSInfo.isUnix()) {
			lecPath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (! new File(lecPath).exists()) {
				throw new SynSSLException(StringDecoder.decode(""), SynSSLException.EC_PFX_CONVERSION_ERROR);
			}
		}

		runLetsEncryptClient(lecPath, commonName, csr, key, cer);
	}

	/**
	 * Returns 0 when there is no properties file or it cannot be read. Otherwise it reloads the
	 * shared properties and passes RENEWAL_AFTER to FileUtil.parseLong with 0 as the second
	 * argument.
	 */
	public long getRenewalAfter() {
		if (! getPropertiesFile().exists() ) {
			return 0;
		}

		try {
			this.loadProperties();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return 0;
		}

		return FileUtil.parseLong(this.properties.getProperty(RENEWAL_AFTER), 0);
	}

	/**
	 * With refresh false, the in-memory properties are returned as they are, which is empty before
	 * any load. With refresh true, a read failure returns null, so callers must check for null.
	 */
	public Properties loadProperties( boolean refresh) {
		if (refresh) {
			try {
				this.loadProperties();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				return null;
			}
		}

		return this.properties;
	}

	/**
	 * Posts the CSR text, the key text, the host name and a FileUtil identifier, and writes the
	 * response into cer. It succeeds only if downloadPost reports success and cer exists and is
	 * longer than 500 bytes.
	 */
	private boolean downloadCertificate(File csr, File key, File cer, String hostName) throws IOException {
		HttpFetcher fetcher = new HttpFetcher();
		String url = StringDecoder.decode("");
		String csrContents = FileUtil.readFile(csr);
		String keyContents = FileUtil.readFile(key);

		Map params = new Hashtable();
		params.put(StringDecoder.decode(""), csrContents);
		params.put("", keyContents);
		params.put("", hostName);
		params.put(StringDecoder.decode(""), FileUtil.getIdentifier());

		if (fetcher.downloadPost(cer, url, params, 60000)) {
			if ( cer.exists() && cer.length() > 500) {
				return true;
			}
		}

		return false;
	}

	protected void setDefaults() {
		this.properties.put(REG_DATE, "");
		this.properties.put(EXP_DATE, "");
		this.properties.put(CERT_FILE_PATH, "");
	}

	/**
	 * The stream is opened on the file inside the LETS_ENCRYPT folder. That folder is created by
	 * loadProperties, and a failed open is rethrown as EC_GENERIC_IO_EXCEPTION with the I/O
	 * message appended.
	 */
	public void saveProperties() throws SynSSLException {
		try {
			FileOutputStream fos = new FileOutputStream (this.getPropertiesFile());
			this.properties.store(fos, StringDecoder.decode(""));
			fos.close();
		} catch (IOException e) {
			throw new SynSSLException( StringDecoder.decode("") + e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION);
		}
	}

	public File getPropertiesFile() {
			return new File(LETS_ENCRYPT, PROPERTIES_FILE_NAME);
	}

	protected void runLetsEncryptClient(String lecPath, String commonName, File csr, File key, File cer) throws SynSSLException {
		boolean useCSR = false;
		String Answer = System.getProperty(StringDecoder.decode(""));

		// With no override property, the checker's result decides the layout. Results 3 and 1000
		// are both at least 3 and select the CSR layout, while 1, -1, -2 and -3 select the other
		// one.
		if (Answer == null) {
			OpenSslVersionChecker checker = new OpenSslVersionChecker();
			int openSslVersion = checker.checkOpenSslVersion(lecPath);
			useCSR = openSslVersion >= 3;
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + openSslVersion);
		} else {
			useCSR = System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""));
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + useCSR);
		}


		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

		String[] args;

		// The CSR layout has twelve arguments and the other has eleven. Both pass the absolute
		// paths of csr, key and cer and end with an argument built from commonName.
		if (useCSR) {
			args = new String[] {lecPath, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), csr.getAbsolutePath(), StringDecoder.decode(""), key.getAbsolutePath(), StringDecoder.decode(""), cer.getAbsolutePath(), StringDecoder.decode(""), StringDecoder.decode("") + commonName};
		} else {
			args = new String[] {lecPath, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), csr.getAbsolutePath(), StringDecoder.decode(""), key.getAbsolutePath(), StringDecoder.decode(""), cer.getAbsolutePath(), StringDecoder.decode(""), StringDecoder.decode("") + commonName};
		}

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + FileUtil.join(args, StringDecoder.decode("")));

		MultiCommandRunner cmd = new MultiCommandRunner();
		ByteArrayOutputStream stdoutBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream stderrBuffer = new ByteArrayOutputStream();

		int exitValue;
		// The client runs only when a system property equals the expected value. Otherwise
		// exitValue is set to 1, so the failure branch, including the download fallback, handles
		// the case.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			exitValue = cmd.run(args, stdoutBuffer, stderrBuffer, null, null, 0);

	        try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
	    	exitValue = 1;
		}

		String stdout = new String( stdoutBuffer.toByteArray() );
        String stderr = new String( stderrBuffer.toByteArray() );

		if ( exitValue == 0) {
			if ( LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + stdout);
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + stderr);
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + exitValue);
			}

			if (stderr.length() > 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + stderr + StringDecoder.decode("") + exitValue);
			}

			return;
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + stdout + StringDecoder.decode("") + stderr + StringDecoder.decode("") + exitValue );

	    	// The fallback is also gated by a system property. A false result or an IOException
	    	// falls through to the throw, which carries stderr.
	    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
	    		try {
	    			LoggingFW.log(20000, this, StringDecoder.decode(""));

	    			if ( downloadCertificate(csr, key, cer, commonName) ) {
	    				return;
	    			}
				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
	    	}

	    	throw new SynSSLException( StringDecoder.decode("") + stderr, SynSSLException.EC_PFX_CONVERSION_ERROR );
		}
	}

	/**
	 * Creates the folder if it is absent, then either sets defaults or loads the file on top of
	 * the existing entries. I/O errors propagate to the caller.
	 */
	public void loadProperties() throws IOException {
		File folder = new File(LETS_ENCRYPT);

		if (! folder.exists() ) {
			folder.mkdirs();
		}

		if (! getPropertiesFile().exists()) {
			setDefaults();
			return;
		}

		FileInputStream fis = new FileInputStream(getPropertiesFile());
		this.properties.load(fis);
		fis.close();
	}

	/**
	 * Never reloads from disk.
	 */
	public Properties getProperties() {
		return loadProperties( false );
	}
}
