/*
 * Manages a letsEncrypt working folder, resolved against the process's current directory, plus
 * certificate creation through an external OpenSSL executable. The folder holds a properties file
 * that loadProperties reads into the shared properties object and saveProperties writes back.
 * createCertificateFile2 writes the request strings to temporary files and hands them to
 * generateCertificate, which picks the executable. runLetsEncryptClient then chooses an argument
 * form from the detected version, runs the command, and on failure may fall back to
 * submitCertificateFiles, which downloads the certificate over HTTP. Load before saving, because
 * only loadProperties creates the folder.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class LetsEncryptService
{
	/**
	 * Keys stored in the properties file. This class itself touches only CERT_FILE_PATH, REG_DATE,
	 * EXP_DATE and RENEWAL_AFTER.
	 */
	public static final String CERT_FILE_PATH = "certFilePath";

	protected static final String PROPERTIES_FILE_NAME = "properties.dat";

	public static final String HOST_NAME = "hostName";

	public static final String WEB_ROOT_PATH = "webRootPath";

	public static final String EXP_DATE = "expDate";

	public static final String STAGING = "staging";

	protected static final String LOG_TAG = "LetsEncrypt";

	public static final String RENEWAL_AFTER = "renewalAfter";

	public static final String REG_DATE = "regDate";

	public static final String CHALLENGE_TYPE = "challengeType";

	public static final String NOT_BEFORE = "notBefore";

	/** Folder name for storing letsEncrypt properties and junk */
	public static final String LETS_ENCRYPT_DIR = "letsEncrypt";

	public static final String NOT_AFTER = "notAfter";

	public static final String LOCATION = "location";
	
	
	/**
	 * In-memory cache shared by every method here: loadProperties fills it, initDefaultProperties
	 * seeds it, saveProperties writes it out, and getProperties hands out this same instance.
	 */
	protected Properties properties = new Properties();
	
	/**
	 * True only when both the folder and the properties file exist; nothing is read or created.
	 */
	public boolean isInitialized()
	{
		File f = new File(LETS_ENCRYPT_DIR);
		if (f.exists())
			return getPropertiesFile().exists();
		else
			return false;
	}
	
	/**
	 * Writes the whole cache. A missing folder makes the FileOutputStream constructor fail, and
	 * that IOException is rethrown as EC_GENERIC_IO_EXCEPTION.
	 */
	public void saveProperties() throws SynSSLException
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos,unnamed.G.L(""));
			fos.close();
		}
		catch (IOException e)
		{
			throw new SynSSLException(unnamed.G.L("") + e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION);
		}
	}
	
	/**
	 * A relative path, so its location depends on the process's working directory.
	 */
	public File getPropertiesFile()
	{
		return new File(LETS_ENCRYPT_DIR, PROPERTIES_FILE_NAME);
	}
	
	protected void runLetsEncryptClient(String openSSLPath, String email, File csrFile, File accountKeyFile, File certFile) throws SynSSLException
	{
		// Decide which command form to use: detect the openssl version unless a system property specifies it.
		boolean isReq3;
		if (System.getProperty(unnamed.G.L("")) == null)
		{
			OpenSSLVersionChecker checker = new OpenSSLVersionChecker();
			int versionStatus = checker.checkVersion(openSSLPath);
			// Status 3 or 1000 selects the twelve-element form. Status 1 and the failure codes -1,
			// -2 and -3 select the eleven-element form, so an undetectable version falls back to
			// the shorter form.
			isReq3 = versionStatus >= 3;
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + versionStatus);
		}
		else
		{
			// Only a case-insensitive match of the property value selects the twelve-element form.
			isReq3 = System.getProperty(unnamed.G.L(""), "false").equalsIgnoreCase(unnamed.G.L(""));
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + isReq3);
		}
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L(""));
		String final_args[];
		if(isReq3)
		{
			// The two forms differ only by one extra option before the CSR path; the file paths
			// and the email entry follow in the same order.
			final_args = new String[]{openSSLPath,
					unnamed.G.L(""),
					unnamed.G.L(""),
					unnamed.G.L(""),
					unnamed.G.L(""),
					csrFile.getAbsolutePath(),
					unnamed.G.L(""),
					accountKeyFile.getAbsolutePath(),
					unnamed.G.L(""),
					certFile.getAbsolutePath(),
					unnamed.G.L(""),
					unnamed.G.L("") + email
					};
		}
		else
		{
			final_args = new String[]{
					openSSLPath,
					unnamed.G.L(""),
					unnamed.G.L(""),
					unnamed.G.L(""),
					csrFile.getAbsolutePath(),
					unnamed.G.L(""),
					accountKeyFile.getAbsolutePath(),
					unnamed.G.L(""),
					certFile.getAbsolutePath(),
					unnamed.G.L(""),
					unnamed.G.L("") + email
					};
		}
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + FileUtil.join(final_args, " "));
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		int exitCode;
		// Unless this property holds the expected value, the command is not run. exitCode becomes
		// 1, so control goes straight to the failure branch with empty output buffers.
		if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L("")))
		{
			exitCode  = pr.execute(final_args, stdout, stderr, null, null, 0);
			try {
				// Waits two seconds after execute returns, before the buffers are decoded.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
			exitCode = 1;
		// Decoded with the platform default charset.
		String stdoutText = new String(stdout.toByteArray());
		String stderrText = new String(stderr.toByteArray());
		
		if (exitCode  != 0)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + stdoutText + unnamed.G.L("") + stderrText + unnamed.G.L("") + exitCode );
			
			// The HTTP fallback is tried only when this property holds the expected value. A true
			// result returns normally; a false result or an IOException falls through to the throw
			// carrying stderr.
			if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L("")))
			{
				try {
					LoggingFW.log(20000, this, unnamed.G.L(""));
					boolean success = submitCertificateFiles(csrFile, accountKeyFile, certFile, email);
					if (success)
						return;
				}
				catch (IOException e)
				{
					LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
				}
			}
			
			throw new SynSSLException(unnamed.G.L("") + stderrText, SynSSLException.EC_PFX_CONVERSION_ERROR);
		}
		else
		{
			if (LoggingFW.isDebugEnabled(LOG_TAG))
			{
				LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + stdoutText);
				LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + stderrText);
				LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + exitCode);
			}
		}
		// Reached only after exit code 0; output on stderr is logged but does not fail the call.
		if (stderrText.length() > 0)
		{
			LoggingFW.log(30000, this, unnamed.G.L("") + stderrText + unnamed.G.L("") + exitCode);
		}
		
	}
	
	public void generateCertificate(String openSSLPath, File csrFile, File accountKeyFile, File certFile) throws SynSSLException
	{
		String openSSLExeFile = unnamed.G.L("");
		
		// On isCategoryZero systems, the executable path comes from a system property and must
		// exist, else EC_PFX_CONVERSION_ERROR is thrown before anything runs; elsewhere a fixed
		// value is used.
		if(OsDetector.isCategoryZero())
		{
			openSSLExeFile = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
			File f = new File(openSSLExeFile);
			if (f.exists() == false)
				throw new SynSSLException(unnamed.G.L(""), SynSSLException.EC_PFX_CONVERSION_ERROR);
		}
		
			
		runLetsEncryptClient(openSSLExeFile, openSSLPath, csrFile, accountKeyFile, certFile);
	}

	/**
	 * Properties.load merges into the existing cache and does not clear it, so keys absent from
	 * the file keep their in-memory values. A missing file only seeds defaults.
	 */
	public void loadProperties() throws IOException
	{
		// Create the folder, just in case
		File path = new File(LETS_ENCRYPT_DIR);
		if (!path.exists())
			path.mkdirs();
		
		if (!getPropertiesFile().exists())
		{
			initDefaultProperties();
			return;
		}
		
		FileInputStream fis = new FileInputStream(getPropertiesFile());
		this.properties.load(fis);
		fis.close();
	}
	
	/**
	 * The two input temp files are deleted in the finally block even when generation throws.
	 * certFile is not deleted: on success it is returned for the caller to own, and on an
	 * exception it is left behind.
	 */
	public File createCertificateFile2(String openSSLPath, String csrStringFile, String csrPem) throws SynSSLException
	{
		File csrFile = TempFileManager.getInstance().createDefaultTempFile();
		File csrPemFile = TempFileManager.getInstance().createDefaultTempFile();
		File certFile = TempFileManager.getInstance().createDefaultTempFile();
		
		// Need to write the input strings to the files so they can be passed onto OpenSSL
		try {
			FileUtil.writeStringToFile(csrFile, csrStringFile);
			FileUtil.writeStringToFile(csrPemFile, csrPem);
			// Now we have to invoke OPEN SSL and create the cert file
			generateCertificate(openSSLPath, csrFile, csrPemFile, certFile);
		} finally {
			csrFile.delete();
			csrPemFile.delete();
		}
		
		return certFile;
	}
	
	public void deleteCertificateFiles()
	{
		File dir = getPropertiesFile().getParentFile();
		if (!dir.exists())
			return;
		
		// Each delete result is ignored, so absent files are skipped silently.
		LoggingFW.log(20000, this, unnamed.G.L(""));
		(new File(dir, unnamed.G.L(""))).delete();
		(new File(dir, unnamed.G.L(""))).delete();
		(new File(dir, unnamed.G.L(""))).delete();
		(new File(dir, unnamed.G.L(""))).delete();
	}
	

	/**
	 * With forceLoad the cache is reloaded first, and null is returned if that fails. Otherwise
	 * the cached object is returned without touching disk, and callers that change it must call
	 * saveProperties to persist it.
	 */
	public Properties getProperties(boolean forceLoad)
	{
		if (forceLoad)
		{
			try {
				loadProperties();
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
				return null;
			}
		}
		return this.properties;
	}
	
	public Properties getCachedProperties()
	{
		return getProperties(false);
	}
	
    /**
     * Returns 0 when the file is missing or reloading fails, and passes 0 as the fallback for an
     * absent value. Reloading also refreshes the shared cache as a side effect.
     */
    public long getRenewalAfter() 
    {
    	if (getPropertiesFile().exists() == false)
    		return 0;
    	try {
			loadProperties();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
			return 0;
		}
        return FileUtil.parseLong(this.properties.getProperty(RENEWAL_AFTER), 0);
    }
	


    
    protected void initDefaultProperties()
    {
    	// Only these three keys are set; other cached entries are left untouched.
    	this.properties.put(REG_DATE, "");
    	this.properties.put(EXP_DATE, "");
        this.properties.put(CERT_FILE_PATH, "");
    }
    
    /**
	 * Sends the CSR and account key to a remote service and downloads the certificate into certFile.
	 * @return true if a certificate larger than 500 bytes was received
	 */
	private boolean submitCertificateFiles(File csrFile, File accountKeyFile, File certFile, String openSSLPath) throws IOException
	{
		HttpClient client = new HttpClient();
		String urlStr = unnamed.G.L("");
		String csr = FileUtil.readFile(csrFile);
		String accKey = FileUtil.readFile(accountKeyFile);
		
		Map<String, String> params = new Hashtable<String, String>();

		params.put(unnamed.G.L(""), csr);
		params.put("", accKey);
		params.put("", openSSLPath);
		params.put(unnamed.G.L(""), FileUtil.getClientIdentifier());

		// Passes 60 * 1000 = 60000 as the timeout argument.
		boolean success = client.downloadFileWithParams(certFile, urlStr, params, 60 * 1000);
		
		// Both conditions must hold: a reported success whose file is 500 bytes or smaller, for
		// example 300 bytes, still returns false.
		if (success == false || (certFile.exists() && certFile.length() > 500) == false)
		{
			return false;
		}
		return true;
	}
	

}
