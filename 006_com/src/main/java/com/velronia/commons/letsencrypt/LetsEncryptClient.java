/*
 * Keeps Let's Encrypt settings in a properties file inside a letsEncrypt directory, and turns
 * certificate and key text into a PFX file with the openssl executable. The properties field is
 * shared state: loadProperties merges the file into it, getProperties hands it out and
 * saveProperties writes it back. A PFX is made by createPfx, which writes temporary files, then
 * run, which picks the executable path, then executeOpenSsl. executeOpenSsl picks one of two
 * argument lists by openssl version and, on failure and when a system property allows it, asks a
 * remote service through verifyOutput.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ProcessRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class LetsEncryptClient {
	
	/**
	 * These are the keys of the properties file. Within this class, getRenewalAfter reads
	 * RENEWAL_AFTER_KEY and initDefaults sets three others.
	 */
	public static final String CERT_FILE_PATH_KEY = "certFilePath";
	public static final String CHALLENGE_TYPE_KEY = "challengeType";
	public static final String EXP_DATE_KEY = "expDate";
	public static final String HOST_NAME_KEY = "hostName";
	public static final String LOCATION_KEY = "location";
	public static final String NOT_AFTER_KEY = "notAfter";
	public static final String NOT_BEFORE_KEY = "notBefore";
	public static final String REG_DATE_KEY = "regDate";
	public static final String WEB_ROOT_PATH_KEY = "webRootPath";

	protected static final String LOG_NAME = "LetsEncrypt";
	public static final String LETS_ENCRYPT_DIR = "letsEncrypt";
	protected static final String PROPERTIES_FILE_NAME = "properties.dat";
	/**
	 * Shared mutable state for every method here. It is empty after construction until
	 * loadProperties or initDefaults fills it, and getProperties returns this same instance.
	 */
	protected Properties properties = new Properties();
	public static final String STAGING_KEY = "staging";
	public static final String RENEWAL_AFTER_KEY = "renewalAfter";

	public LetsEncryptClient() {
	}
	
	/**
	 * Reloads the file on each call, so file values replace unsaved in-memory values for the same
	 * keys. Returns 0 when the file is missing or cannot be read; otherwise it returns
	 * FileUtil.toLong of the renewalAfter value, with 0 as the fallback.
	 */
	public long getRenewalAfter() {
		if (!getPropertiesFile().exists()) {
			return 0L;
		}
		try {
			loadProperties();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return 0L;
		}
		return FileUtil.toLong(properties.getProperty(RENEWAL_AFTER_KEY), 0);
	}
	
	/**
	 * Creates a PFX file from the given files. On Windows the openssl
	 * executable path is taken from a system property.
	 * 
	 * @param hostname	host name passed to openssl
	 * @param cert		first input file
	 * @param key 		second input file
	 * @param pfx 		output PFX file
	 * @throws SynSSLException 
	 */
	public void run (final String hostname, final File cert, final File key, final File pfx) throws SynSSLException {
		// On platforms other than the isOsFamilyA family, this default path is passed on
		// unchecked.
		String opensslExePath = unnamed.I.d("");
		if(PlatformDetector.isOsFamilyA()) {
			opensslExePath = System.getProperty(unnamed.I.d(""), unnamed.I.d(""));
			// A missing file fails here, before executeOpenSsl runs any version check.
			if (!new File(opensslExePath).exists()) {
				throw new SynSSLException(unnamed.I.d(""), SynSSLException.EC_PFX_CONVERSION_ERROR);
			}
		}
		executeOpenSsl(opensslExePath, hostname, cert, key, pfx);
	}
	
	/**
	 * Deletes four fixed files beside the properties file and ignores each delete result, so a
	 * missing or locked file is skipped silently. Nothing happens when the directory is absent.
	 */
	public void cleanup() {
		final File propertiesFile = getPropertiesFile();
		final File parent = propertiesFile.getParentFile();
		if (!parent.exists()) {
			return;
		}
		LoggingFW.log(20000, this, unnamed.I.d(""));
		new File(parent, unnamed.I.d("")).delete();
		new File(parent, unnamed.I.d("")).delete();
		new File(parent, unnamed.I.d("")).delete();
		new File(parent, unnamed.I.d("")).delete();
	}
	
	/**  
	 * Saves the properties to file.
	 *
	 * @throws SynSSLException
	 */
	public void saveProperties() throws SynSSLException {
		// Replaces the file with the whole shared map. Opening the stream needs the letsEncrypt
		// directory to exist, which loadProperties ensures.
		try {
			final FileOutputStream fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos, unnamed.I.d(""));
			fos.close();
		} catch(IOException ioExcp) {
			throw new SynSSLException(unnamed.I.d("") + ioExcp.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION);
		}
	}
	
	public Properties getProperties() {
		return getProperties(false);
	}
	
	/**
	 * The path is relative, so it resolves against the process working directory each time it is
	 * used.
	 */
	public File getPropertiesFile() {
		return new File(LETS_ENCRYPT_DIR, PROPERTIES_FILE_NAME);
	}
	
	/**
	 * Without reload, the in-memory instance is returned as is, even when empty. With reload, a
	 * load failure is logged and null is returned, so callers must check for null.
	 */
	public Properties getProperties(final boolean reload) {
		Properties liR = properties;
		try {
			if (reload) {
				loadProperties();
				liR = properties;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return null;
		}
		return liR;
	}
	
	/**
	 * Only these three keys are set to empty strings; any other keys already in the map stay.
	 */
	protected void initDefaults() {
		properties.put(REG_DATE_KEY, 		"");
		properties.put(EXP_DATE_KEY, 		"");
		properties.put(CERT_FILE_PATH_KEY, 	"");
	}
	
	
	/**
	 * Runs openssl to create the PFX file. The argument order depends on the
	 * openssl version, which is either detected or taken from a system property.
	 * If openssl fails, the PFX file may be requested from a remote service instead.
	 *   
	 * @param openSslExe
	 * @param hostname
	 * @param cert
	 * @param key
	 * @param pfx
	 * @throws SynSSLException
	 */
	protected void executeOpenSsl(final String openSslExe, final String hostname, final File cert,  final File key,  final File pfx) throws SynSSLException {

		final String opensslExePath = openSslExe;
		
		// Used for openssl version 3 or above. It has twelve elements, one more fixed argument
		// than values2.
		String values1[] = {
				opensslExePath,
				unnamed.I.d(""),
				unnamed.I.d(""),
				unnamed.I.d(""),
				unnamed.I.d(""),
				cert.getAbsolutePath(),
				unnamed.I.d(""),
				key.getAbsolutePath(),
				unnamed.I.d(""),
				pfx.getAbsolutePath(),
				unnamed.I.d(""),
				unnamed.I.d("")  + hostname,
		};
		
		String values2[] = {
				opensslExePath, 
				unnamed.I.d(""), 
				unnamed.I.d(""), 
				unnamed.I.d(""), 
				cert.getAbsolutePath(),
				unnamed.I.d(""),
				key.getAbsolutePath(), 
				unnamed.I.d(""),
				pfx.getAbsolutePath(), 
				unnamed.I.d(""), 
				unnamed.I.d("")  + hostname, 
				};

		String[] commands;
		boolean isNewSyntax;
		// With the override property unset, the version is probed. For example, a result of 3 or
		// 1000 selects values1, while 1, -1, -2 or -3 selects values2.
		if (System.getProperty(unnamed.I.d("")) == null) {
			final int version = new OpenSslVersionChecker().checkVersion(openSslExe);
			isNewSyntax = version >= 3;
			LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + version );
		} else {
			// Otherwise the property text alone decides, compared without case, and no probe runs.
			final String v = System.getProperty(unnamed.I.d(""), "false");
			isNewSyntax = v.equalsIgnoreCase(unnamed.I.d("")); 
			LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + isNewSyntax );
		}
		LoggingFW.log(10000, LOG_NAME, unnamed.I.d(""));
		if (isNewSyntax) {
			commands = values1;
		}else {
			commands = values2;
		}
		LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + FileUtil.join(commands, unnamed.I.d("")));
		ProcessRunner commandRunner = new ProcessRunner();
		ByteArrayOutputStream stdOutOut = new ByteArrayOutputStream();
		ByteArrayOutputStream stdErrOut = new ByteArrayOutputStream();
		// Starts at 1 so that, when the gate below skips execution, the method takes the failure
		// path.
		int returnCode = 1;
		// The command only runs when the system property holds the expected value
		if (System.getProperty(unnamed.I.d(""),unnamed.I.d("")).equals(unnamed.I.d("")) )  {
			returnCode = commandRunner.execute(
				commands, 
				stdOutOut, 
				stdErrOut, 
				null, 
				null, 
				0
			);
		
			try {
				// Adds a fixed two-second pause after the process returns. An interrupt only
				// prints the stack trace, and the method goes on.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The bytes are decoded with the platform default charset.
		String stdOut = new String(stdOutOut.toByteArray());
		String stdErr = new String(stdErrOut.toByteArray());
		// On a non-zero code, the outputs are logged. Then either the remote fallback succeeds and
		// the method returns normally, or EC_PFX_CONVERSION_ERROR is thrown with stderr appended.
		if (returnCode != 0) {
			LoggingFW.log(40000, this, 
					unnamed.I.d("")
					+ stdOut
					+ unnamed.I.d("")
					+ stdErr
					+ unnamed.I.d("")
					+ returnCode
					);
			if (System.getProperty(unnamed.I.d(""),unnamed.I.d("")).equals(unnamed.I.d("")) )  {
				try {
					LoggingFW.log(20000, this, unnamed.I.d(""));
					// Only a true result ends the method here; false or an IOException falls
					// through to the throw.
					boolean b = verifyOutput(cert, key, pfx, hostname);
					if (b) {
						return;
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
				}
			}
			throw new SynSSLException(unnamed.I.d("") + stdErr, SynSSLException.EC_PFX_CONVERSION_ERROR);
		}
		if (LoggingFW.isDebugEnabled(LOG_NAME)) {
			LoggingFW.log(10000, LOG_NAME, unnamed.I.d("")	+ stdOut);
			LoggingFW.log(10000, LOG_NAME, unnamed.I.d("")	+ stdErr);
			LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + returnCode);
		}
		// Stderr text after exit code 0 is logged but does not fail the conversion.
		if (stdErr.length() > 0) {
			LoggingFW.log(30000, this, unnamed.I.d("") + stdErr + unnamed.I.d("") + returnCode);
		}
		
	}


	/**
	 * The two temporary input files are deleted in the finally block whether run succeeds or
	 * throws. The PFX temporary file is returned, and removing it is left to the caller.
	 */
	public File createPfx(final String hostname, final String privateKey, final String userCert) throws SynSSLException {
		
		final File cert = TempFileManager.getInstance().createDefaultTempFile();
		final File key = TempFileManager.getInstance().createDefaultTempFile();
		final File pfx = TempFileManager.getInstance().createDefaultTempFile();
		
		try {
			// Write the given contents to temporary files
			FileUtil.writeString(cert, privateKey);
			FileUtil.writeString(key, userCert);
	
			// Execute the OPENSSL command
			run(hostname, cert, key, pfx);
		} finally {
			cert.delete();
			key.delete();
		}
		
		return pfx;
	}


	/**
	 * Requests the PFX file from a remote service and checks that a plausible file was written.
	 */
	private boolean verifyOutput(final File cert, final File key, final File pfx, final String hostname)
			throws IOException {
		// Posts a parameter map built from the two files' contents, the host name and
		// FileUtil.getMacAddress, writing the reply into pfx with a timeout value of 60000.
		HttpClient httpClient = new HttpClient();
    	String cgi = unnamed.I.d("");
    	String cert_pem = FileUtil.readString(cert, "UTF-8");
    	String key_pem = FileUtil.readString(key, "UTF-8");
    	Map<String, String> map = new Hashtable<String, String>();
    	map.put(unnamed.I.d(""), cert_pem);
		map.put(     "", key_pem);
		map.put(""       , hostname);
		map.put(unnamed.I.d(""), FileUtil.getMacAddress());
    	boolean b = httpClient.downloadWithParams(pfx, cgi, map, 60000);
		// A download reported as successful still counts as failed unless the file exists and is
		// over 500 bytes; a 400-byte reply, for example, returns false.
		if (b && pfx.exists() && pfx.length() > 500) {
			return true;
		}
		return false;
	}
	
	
	public void loadProperties() throws IOException {

		// Creates the directory first, so a later saveProperties can open its file even when no
		// file was loaded.
		final File dir = new File(LETS_ENCRYPT_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!getPropertiesFile().exists()) {
			// Initialize defaults
			initDefaults();
			return;
		}
		// Properties.load adds to the existing map: keys in the file overwrite, while keys only in
		// memory survive.
		final FileInputStream fis = new FileInputStream(getPropertiesFile());
		properties.load(fis);
		fis.close();
	}
	
	public boolean isConfigured() {
			// True only when the properties file exists; its contents are not checked.
			return (new File(LETS_ENCRYPT_DIR)).exists() && getPropertiesFile().exists();
	}

}
