/*
 * Keeps certificate settings in a shared Properties map that is loaded from properties.dat in a
 * relative working directory and written back only by updateProperties, so edits made through
 * getProperties() stay in memory until updateProperties runs. It also turns a PEM certificate and
 * private key into a password-protected PKCS12 file by running OpenSSL. Before building the
 * command line it works out whether the binary is version 3 or later, so that it can add -legacy.
 * If the run fails, it can post the files to a remote conversion service before raising
 * SynSSLException.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.ProcessStarter;
import com.velronia.commons.util.TGlob;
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

public class LetsEncryptSkeletonSigner
{

	/**
	 * Keys into sslManagerProperties, except WORKING_DIR_PATH, which is a directory name resolved
	 * against the process's current directory.
	 */
	public static final String CERT_FILE_PATH = "certFilePath";
	public static final String CHALLENGE_TYPE = "challengeType";
	public static final String EXPIRATION_DATE = "expDate";
	public static final String HOST_NAME = "hostName";
	protected static final String PROP_FILE_NAME = "properties.dat";
	public static final String REGISTRATION_DATE = "regDate";
	public static final String RENEWAL_AFTER = "renewalAfter";
	public static final String WEB_ROOT_PATH = "webRootPath";
	public static final String WORKING_DIR_PATH = "letsEncrypt";
	public static final String STAGING = "staging";
	public static final String NOT_AFTER_DATE = "notAfter";
	public static final String NOT_BEFORE_DATE = "notBefore";
	public static final String LOCATION = "location";

	protected static final String LOG_STR = "LetsEncrypt";

	protected Properties sslManagerProperties = new Properties();

	/**
	 * Called only when properties.dat is absent; any entries already in the map are kept, because
	 * put only adds or replaces these three keys.
	 */
	protected void createNewSetOfProperties()
	{
		sslManagerProperties.put(REGISTRATION_DATE, "");
		sslManagerProperties.put(EXPIRATION_DATE, "");
		sslManagerProperties.put(CERT_FILE_PATH, "");
	}

	/**
	 * Returns 0 when properties.dat is missing or unreadable, otherwise the renewalAfter value
	 * parsed by TGlob.extractLong with 0 as its second argument.
	 */
	public long getNextRenewalDate()
	{
		File f = getPropertyFile();
		// Checking first means a missing file creates no directory and no default properties.
		if (!f.exists())
		{// Most likely account is not set up yet!
			return 0;
		}
		try
		{
			initiallizeProperties();
		}
		catch (IOException e) 
		{
			LoggingFW.log(40000, this, "Unable to read " + PROP_FILE_NAME + ". Error: " + e.getMessage());
			return 0;
		}
		return TGlob.extractLong(sslManagerProperties.getProperty(RENEWAL_AFTER), 0);
	}

	public Properties getProperties()
	{
		return getProperties(false);
	}

	/**
	 * Without refresh the in-memory map is returned untouched, and it stays empty until something
	 * loads it; with refresh a read failure returns null, so callers must check for it.
	 */
	public Properties getProperties(boolean refresh)
	{
		if (refresh)
		{
			try
			{
				initiallizeProperties();
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, "Unable to load " + PROP_FILE_NAME + " file. " + e.getMessage());
				return null;
			}
		}
		return sslManagerProperties;
	}

	public File getPropertyFile()
	{
		return new File(WORKING_DIR_PATH, PROP_FILE_NAME);
	}

	/**
	 * Properties.load merges into the existing map without clearing it, so keys deleted from the
	 * file survive a reload.
	 */
	public void initiallizeProperties() throws IOException
	{
		// create the working directory if it doesn't exist.
		// if properties.dat doesn't exist start with a default set of properties,
		// otherwise load the file.
		File f = new File(WORKING_DIR_PATH);
		if (!f.exists())
		{
			f.mkdirs();
		}
		File p = getPropertyFile();
		if (!p.exists())
		{
			createNewSetOfProperties();
		}
		else
		{
			FileInputStream in = new FileInputStream(getPropertyFile());
			sslManagerProperties.load(in);
			in.close();
		}
	}

	/**
	 * retrieves whether or not properties.dat has already been created 
	 */
	public boolean isConfigExists() 
	{
		// Unlike initiallizeProperties, this only checks and creates nothing.
		File f = new File(WORKING_DIR_PATH);
		if (f.exists()) 
		{
			if (getPropertyFile().exists()) 
			{
				return true;
			}
		}
		return false;
	}

	public void removeAccount()
	{
		// The parent is the working directory; properties.dat itself is kept, and failed deletions
		// are ignored.
		File f = getPropertyFile().getParentFile();
		if (f.exists())
		{
			LoggingFW.log(20000, this, "Removing existing domain-chain certs.");
			new File(f, "domain-chain.crt").delete();
			new File(f, "domain.csr").delete();
			new File(f, "domain.key").delete();
			new File(f, "user.key").delete();
		}
	}

	public void spawnOpenSSL(String certPass, File certFile, File privateKeyForDomain, File conOutputFile) throws SynSSLException
	{
		// On non-Windows systems the bare name is left to the process launcher to locate; on
		// Windows the path comes from openssl.exe.location and must exist.
		String openSSLPath = "openssl";
		if (OSInfo.isWindows())
		{
			openSSLPath = System.getProperty("openssl.exe.location", "extapp\\openssl.exe");
			File fConf = new File(openSSLPath);
			if (!fConf.exists())
			{
				throw new SynSSLException("OpenSSL.exe not found", SynSSLException.EC_PFX_CONVERSION_ERROR);
			}
		}
		spawnOpenSSL(openSSLPath, certPass, certFile, privateKeyForDomain, conOutputFile);
	}
	
	protected void spawnOpenSSL(String openSSLPath, String certPass, File certFile, File privateKeyForDomain, File conOutputFile) throws SynSSLException
	{
		
		boolean openSSLVersionIsThreePlus = false;
		// When use.openssl.three is set it overrides detection and only "true" in any case selects
		// the 3.x form. Otherwise the checker's error results -1, -2 and -3 count as below 3,
		// while its 1000 counts as 3 or later.
		if (System.getProperty("use.openssl.three") == null)
		{
			int version = new OpenSSLVersionChecker().checkVersion(openSSLPath);
			openSSLVersionIsThreePlus = version >= 3;
			LoggingFW.log(10000, LOG_STR, "OpenSSL version: " + version);
		}
		else
		{
			openSSLVersionIsThreePlus = System.getProperty("use.openssl.three", "false").equalsIgnoreCase("true");
			LoggingFW.log(10000, LOG_STR, "OpenSSL version 3: " + openSSLVersionIsThreePlus);
		}
		
		String[] cmdLine;
		LoggingFW.log(10000, LOG_STR, "Spawning openSSL");

		if (openSSLVersionIsThreePlus) 
		{
			// -legacy makes OpenSSL 3 write the PKCS12 file with its older encryption algorithms,
			// as 1.x did.
			cmdLine = new String[]{
					openSSLPath, 
					"pkcs12", 
					"-legacy", 
					"-export", 
					"-in", 
					certFile.getAbsolutePath(), 
					"-inkey", 
					privateKeyForDomain.getAbsolutePath(), 
					"-out", 
					conOutputFile.getAbsolutePath(),
					"-password",
					"pass:" + certPass
			};
		}
		else 
		{
			cmdLine = new String[]{
					openSSLPath, 
					"pkcs12", 
					"-export", 
					"-in", 
					certFile.getAbsolutePath(), 
					"-inkey", 
					privateKeyForDomain.getAbsolutePath(), 
					"-out", 
					conOutputFile.getAbsolutePath(),
					"-password",
					"pass:" + certPass
			};

		}

		// keep the password out of the log
		String[] logCmdLine = cmdLine.clone();
		// Both command forms end with the password, so masking the last element hides it; new
		// arguments must go before it.
		logCmdLine[logCmdLine.length - 1] = "pass:****";
		LoggingFW.log(10000, LOG_STR, "Running: " + TGlob.arrayToStr(logCmdLine, " "));

		ProcessStarter ps = new ProcessStarter();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		// Any value other than "true" skips the run and forces retCode 1, sending control down the
		// failure path with empty output.
		boolean useOpenSSL = System.getProperty("use.local.copy.of.openssl", "true").equals("true");
		int retCode;
		if (useOpenSSL) 
		{
			retCode = ps.spawnChild(cmdLine, stdout, stderr, null, null, 0);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
		else 
		{
			retCode = 1;
		}
		
		String stdOutput = new String(stdout.toByteArray());
		String stdError = new String(stderr.toByteArray());
		if (retCode != 0)
		{
			LoggingFW.log(40000, this, "Error running openssl: " + stdOutput + "\r\nError: " + stdError + "\r\nExitCode: " + retCode);

			// The fallback is on unless the property is set to something other than "true"; an
			// exception follows unless the service produced a file.
			boolean track = System.getProperty("use.velronia.pfx.conversion.upon.failure", "true").equals("true");
			if (track)
			{
				try {
					LoggingFW.log(20000, this, "Will use web service for conversion to PFX");
					boolean success = createPFXThroughVelronia(certFile, privateKeyForDomain, conOutputFile, certPass);
					if (success)
					{
						return;
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, "Unable to use web service for PFX conversion. " + e.getMessage());
				}
			}

			throw new SynSSLException("Unable to create PKCS12 file. " + stdError, SynSSLException.EC_PFX_CONVERSION_ERROR);
		}

		if (LoggingFW.isDebugEnabled(LOG_STR))
		{
			LoggingFW.log(10000, LOG_STR, "StdOut: " + stdOutput);
			LoggingFW.log(10000, LOG_STR, "StdError: " + stdError);
			LoggingFW.log(10000, LOG_STR, "Return Code: " + retCode);
		}

		// Output on stderr with exit code 0 is only logged as a warning, not treated as failure.
		if (stdError.length() > 0)
		{	
			LoggingFW.log(30000, this, "openssl error/warning: " + stdError + ". RetCode: " + retCode );
		}
	}

	private boolean createPFXThroughVelronia(File certFile, File privKey, File outputFile, String certPass) throws IOException 
	{
		HttpPostAndGetRoutines poster = new HttpPostAndGetRoutines();
		String serverUrl = "https://pfxgen.example/WebApp/PfxGen.jsp";
		String certFileStr = TGlob.getFileContents(certFile);
		String privKeyStr = TGlob.getFileContents(privKey);
		Map<String, String> parameters = new Hashtable<String, String>();
		parameters.put("s", certFileStr);
		parameters.put("p", privKeyStr);
		parameters.put("pwd", certPass);
		
		parameters.put("m", TGlob.createMagicWord());
		boolean success = poster.downloadFileViaPost(outputFile, serverUrl, parameters, 60000);
		// A response of 500 bytes or less counts as failure even when the download reports
		// success.
		if (success && outputFile.exists() && outputFile.length() > 500) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The two input temp files are deleted in finally, even when conversion throws; the returned
	 * output file is left for the caller.
	 */
	public File spawnOpenSSL(String certPass, String certInPEM, String privKeyPEM) throws SynSSLException
	{
		File certFile = TempFileManager.getInstance().createTempFile();
		File privKey = TempFileManager.getInstance().createTempFile();
		File outputFile = TempFileManager.getInstance().createTempFile();
		try
		{
			TGlob.saveToFile(certFile, certInPEM);
			TGlob.saveToFile(privKey, privKeyPEM);
			spawnOpenSSL(certPass, certFile, privKey, outputFile);
		}
		finally
		{
			certFile.delete();
			privKey.delete();

		}
		return outputFile;

	}

	public void updateProperties() throws SynSSLException
	{
		try
		{

			// Rewrites the whole in-memory set; if the working directory is missing, the
			// IOException is wrapped with EC_GENERIC_IO_EXCEPTION.
			FileOutputStream out = new FileOutputStream(getPropertyFile());
			sslManagerProperties.store(out, "LetsEncrypt Property File");
			out.close();
		}
		catch (IOException e)
		{
			throw new SynSSLException("Unable to update property file. " + e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION);
		}
	}
}
