package com.velronia.commons.letsencrypt;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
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

import unnamed.StringDecoder;

public class LetsEncryptManager {

    protected static final String LOG_TAG = "LetsEncrypt";

    /**
     * Full path to the certificate
     */
    public static final String CERT_FILE_PATH_KEY = "certFilePath";

    /**
     * Specifies the challenge type.
     */
    public static final String CHALLENGE_TYPE_KEY = "challengeType";

    /**
     * The directory containing the certificate
     */
    public static final String DIR_NAME = "letsEncrypt";

    /**
     * Domain name used to register the certificate for
     */
    public static final String HOST_NAME_KEY = "hostName";

    /**
     * The date certificated is obtained
     */
    public static final String REG_DATE_KEY = "regDate";

    /**
     * The date certificate expires
     */
    public static final String EXP_DATE_KEY = "expDate";

    /**
     * Specifies the time after which an attempt should be made to renew the
     * certificate in milli seconds from January 1, 1970 (i.e. classic Epoch
     * time).
     */
    public static final String RENEWAL_AFTER_KEY = "renewalAfter";

    /**
     * Name of the file storing the properties associated with the certificate
     */
    protected static final String PROPERTIES_FILE_NAME = "properties.dat";

    /**
     * The key where the webroot directory is saved in the properties file
     */
    public static final String WEB_ROOT_PATH_KEY = "webRootPath";

    /**
     * Specifies if the backend server (LetsEncrypt or Staging)
     */
    public static final String STAGING_KEY = "staging";

    /**
     * Specifies the location of the certificates on the disk
     */
    public static final String LOCATION_KEY = "location";

    /**
     * The time before which the certificate won't be valid.
     */
    public static final String NOT_BEFORE_KEY = "notBefore";

    /**
     * The time after key.
     */
    public static final String NOT_AFTER_KEY = "notAfter";

    protected Properties properties = new Properties();

    /**
     * Loads the properties from the file system. The directory is created if
     * it does not exist, and defaults are used if the properties file does
     * not exist.
     * 
     * @throws IOException
     *             On errors loading the file
     */
    public void loadProperties() throws IOException {

        File dir = new File(DIR_NAME);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!getPropertiesFile().exists()) {
            setDefaults();
        } else {
            FileInputStream fis = new FileInputStream(getPropertiesFile());
            properties.load(fis);
            fis.close();
        }
    }

    protected void setDefaults() {
        properties.put(REG_DATE_KEY, "");
        properties.put(EXP_DATE_KEY, "");
        properties.put(CERT_FILE_PATH_KEY, "");
    }

    /**
     * Returns the properties for let's encrypt certificate
     * 
     * @param reload
     *            true to reload the properties from the physical file
     * @return the file saved on the disk. Null if there was error loading it.
     */
    public Properties getProperties(boolean reload) {
        if (reload) {
            try {
                loadProperties();
            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
                return null;
            }
        }
        return properties;
    }

    /**
     * Returns true if the certificate directory and the properties file exist.
     * 
     * @return true if the client is configured.
     */
    public boolean isConfigured() {
        File certDir = new File(DIR_NAME);
        if (certDir.exists()) {
            File propFile = getPropertiesFile();
            return propFile.exists();
        }  else {
        	return false;
        }
    }

    /**
     * Saves the properties to the disk
     * 
     * @throws SynSSLException
     *             if there is error while saving
     */
    public void save() throws SynSSLException {
        try {
            FileOutputStream fos = new FileOutputStream(getPropertiesFile());
            properties.store(fos, StringDecoder.xorDecode(""));
            fos.close();
        } catch (IOException e) {
            throw new SynSSLException(StringDecoder.xorDecode("") + e.getMessage(),
                    112);
        }
    }

    /**
     * 
     * @return The properties without reloading the information from disk
     */
    public Properties getCachedProperties() {
        return (getProperties(false));

    }

    /**
     * Returns the time in milliseconds from January 1, 1970 (classic Epoch) to
     * decide when to upgrade the certificate.
     * 
     * @return Returns the time after which attempts should be made to upgrade
     *         the certificate. 0 if the properties file doesn't exists. 0 is
     *         also returned if some errors occur in extracting information
     *         either from the property file or parsing it. The error will be
     *         logged in the log files by LoggingFW.log() method.
     */
    public long getRenewalAfter() {

        if (!getPropertiesFile().exists()) {
            return 0;
        } else {
            try {
                loadProperties();
            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
                return 0;
            }
            return CommonUtil.parseLong(properties.getProperty(RENEWAL_AFTER_KEY), 0);
        }
    }

    /**
     * Returns the handle of the properties file
     * 
     * @return The handle of the properties file
     */
    public File getPropertiesFile() {
        return (new File(DIR_NAME, PROPERTIES_FILE_NAME));
    }

    /**
     * Runs command line program to fetch certificate
     * 
     * @param path The executable to run
     * @param domain The domain for which the certificate is requested
     * @param csrFile The certificate request file
     * @param crtFile The key file
     * @param resultFile The file receiving the result
     * @throws SynSSLException If the certificate could not be obtained
     */
    protected void runClientCommand(String path, String domain,
            File csrFile, File crtFile, File resultFile) throws SynSSLException {

        boolean isModernCommandLillet = false;

        int version = -1;

        
        if ( System.getProperty(StringDecoder.xorDecode("")) == null ) {
            version = new OpenSSLVersionChecker().checkVersion(path);
            isModernCommandLillet = version >= 3;
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + version);
        } else {
            String str = System.getProperty(StringDecoder.xorDecode(""), "false");
            isModernCommandLillet = str.equalsIgnoreCase(StringDecoder.xorDecode(""));
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + isModernCommandLillet);
        }

        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));

        String cmdLine[] = null;
        if (isModernCommandLillet) {
        	
            cmdLine = new String[] { 
            		path, 
            		StringDecoder.xorDecode(""),
            		StringDecoder.xorDecode(""),
            		StringDecoder.xorDecode(""),
            		StringDecoder.xorDecode(""),
            		csrFile.getAbsolutePath(), 
            			StringDecoder.xorDecode(""),
            				crtFile.getAbsolutePath(), 
            			StringDecoder.xorDecode(""),
            					resultFile.getAbsolutePath(), 
            			StringDecoder.xorDecode(""), 
                        StringDecoder.xorDecode("") + domain };
        } else { // Old Commandline
            cmdLine = new String[] { 
            		path, 
            		StringDecoder.xorDecode(""), 
            		StringDecoder.xorDecode(""), 
            		StringDecoder.xorDecode(""), 
            		csrFile.getAbsolutePath(), 
            			StringDecoder.xorDecode(""),
            					crtFile.getAbsolutePath(), 
            					StringDecoder.xorDecode(""),
            							resultFile.getAbsolutePath(), 
            						StringDecoder.xorDecode(""),
                                     StringDecoder.xorDecode("") + domain };
        }
        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + CommonUtil.join(cmdLine, " "));
        ProcessRunner pr = new ProcessRunner();
        ByteArrayOutputStream bErrOut = new ByteArrayOutputStream();
        ByteArrayOutputStream bStdOut = new ByteArrayOutputStream();

        int retCode = 1;
        if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
            retCode = pr.execute(cmdLine, bStdOut, bErrOut, null, null,
                    0);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String stdOut = new String(bStdOut.toByteArray());
        String errOut = new String(bErrOut.toByteArray());

        if (retCode != 0) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + stdOut + StringDecoder.xorDecode("")
                    + errOut + StringDecoder.xorDecode("") + retCode);

            if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
                // Try to download the certificate from the server instead.

                try {
                    LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
                    boolean resultOK = fetchCertificate(csrFile, crtFile, resultFile, domain);
                    if (resultOK) {
                        return; // Certificate fetched, return normally.
                    }
                } catch (IOException e) {
                    LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
                }
            }
            throw new SynSSLException(StringDecoder.xorDecode("") + errOut, 113);
        }

        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + stdOut);
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + errOut);
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + retCode);
        }

        if (errOut.length() > 0) {
            LoggingFW.log(30000, this, StringDecoder.xorDecode("")
                    + errOut + StringDecoder.xorDecode("") + retCode);
        }

    }

    /**
     * Writes the given contents to temporary files and runs the client on
     * them. The two input files are deleted afterwards; the result file is
     * left for the caller.
     * 
     * @param domain  The domain for which the certificate is to be issued
     * @param pubKey  The content written to the certificate request file
     * @param privKey The content written to the key file
     * @return The file containing the result.
     * @throws SynSSLException Various errors while fetching the certificate.
     *             An error code (see SynSSLException for error codes) is
     *             provided along with the message.
     */
    public File obtainCertificate(String domain, String pubKey, String privKey) throws SynSSLException {
        File csrFile = TempFileManager.getInstance().createDefaultTempFile();
        File crtFile = TempFileManager.getInstance().createDefaultTempFile();
        File resultFile = TempFileManager.getInstance().createDefaultTempFile();

        try {
            // Save the CSR file to the disk
            CommonUtil.writeFile(csrFile, pubKey);
            CommonUtil.writeFile(crtFile, privKey);

            runClient(domain, csrFile, crtFile, resultFile);

        } finally {
            csrFile.delete();
            crtFile.delete();
        }
        return (resultFile);
    }

    private boolean fetchCertificate(File csrFile, File crtFile, File resultFile, String domain) throws IOException {
        HttpClient client = new HttpClient();

        String url = StringDecoder.xorDecode("");

        String csrStr = CommonUtil.readFile(csrFile);
        String crtStr = CommonUtil.readFile(crtFile);

        Map<String, String> params = new Hashtable<String, String>();
        params.put(StringDecoder.xorDecode(""), csrStr);
        params.put("", crtStr);
        params.put("", domain);
        params.put(StringDecoder.xorDecode(""), CommonUtil.getClientInfo());

        boolean receivedFile = client.downloadFile(resultFile, url, params, 60000);

        if (receivedFile && resultFile.exists() && resultFile.length() > 500) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Runs the client command on the provided CSR file and returns the result
     * in the provided result file.
     * 
     * @param domain
     *            The domain for which the certificate request is to be issued.
     * @param csrFile
     *            The PEM file that contains the certificate request
     * @param crtFile
     *            The CRT file that contains private key associated with the CSR
     * @param resultFile
     *            An empty file. Upon returning from the method, it contains the
     *            result.
     * @throws SynSSLException
     *             on various errors. See SynSSLException for various errors.
     */
    public void runClient(String domain, File csrFile, File crtFile, File resultFile) throws SynSSLException {

        String path = StringDecoder.xorDecode("");

        if (PlatformDetector.isOsFamilyA()) {
            path = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            if (!new File(path).exists()) {
                throw new SynSSLException(StringDecoder.xorDecode(""), 113);
            }
        }
        runClientCommand(path, domain, csrFile, crtFile, resultFile);
    }

    /**
     * Deletes cached files from the directory of the properties file, if that
     * directory exists.
     */
    public void clearCache() {
        File dirFile = getPropertiesFile().getParentFile();

        if (dirFile.exists()) {
            LoggingFW.log(20000, this, StringDecoder.xorDecode(""));

            File tmp = new File(dirFile, StringDecoder.xorDecode(""));
            tmp.delete();
            tmp = new File(dirFile, StringDecoder.xorDecode(""));
            tmp.delete();
            tmp = new File(dirFile, StringDecoder.xorDecode(""));
            tmp.delete();
            tmp = new File(dirFile, StringDecoder.xorDecode(""));
            tmp.delete();
        }
    }

}
