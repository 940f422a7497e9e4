/*
 * Gets a signed certificate for CSR contents by running an external command-line tool, and can
 * fall back to an HTTP post when that fails. It also keeps a small Properties store on disk.
 * requestCertificate writes the CSRs to temp files, obtainCertificate picks the executable, and
 * runClient builds an argument list whose layout depends on the tool's major version. The
 * properties field is shared state: loadProperties fills it from letsEncrypt/properties.dat or
 * with defaults, and saveProperties writes it back.
 */
package com.velronia.letsencrypt;

import com.velronia.http.HttpClient;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.util.TempFileManager;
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
    public static final String REG_DATE="regDate";
    public static final String EXP_DATE="expDate";
    public static final String HOST_NAME="hostName";
    public static final String RENEWAL_AFTER="renewalAfter";
    public static final String CERT_FILE_PATH="certFilePath";
    public static final String WEB_ROOT_PATH="webRootPath";
    public static final String NOT_BEFORE="notBefore";
    public static final String NOT_AFTER="notAfter";
    public static final String STAGING="staging";
    public static final String LOCATION="location";
    public static final String LETS_ENCRYPT="letsEncrypt";
    public static final String CHALLENGE_TYPE = "challengeType";
	protected static final String PROPERTIES_FILE_NAME = "properties.dat";
	protected static final String LOG_TAG = "LetsEncrypt";
    
    /**
     * Properties.load only adds keys, so repeated loads merge into this object without clearing
     * earlier entries.
     */
    protected Properties properties = new Properties();
    
    /**
     * On Windows the executable path comes from a system property and must exist, otherwise
     * CODE_REQUEST is thrown; on other platforms the command is passed on without checking.
     */
    public void obtainCertificate(String csrDesc, File csrA, File csrB, File certFile) throws LetsEncryptException {
        String command=StringDecoder.decode("");
        if (Platform.isWindows()) {
            command = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            if (!(new File(command).exists())) {
                throw new LetsEncryptException(StringDecoder.decode(""), LetsEncryptException.CODE_REQUEST);
            }
        }
        
        runClient(command, csrDesc, csrA, csrB, certFile);
    }
    
    /**
     * Missing keys such as RENEWAL_AFTER stay absent, so reading them returns null.
     */
    protected void setDefaults() {
        properties.put(REG_DATE, "");
        properties.put(EXP_DATE, "");
        properties.put(CERT_FILE_PATH, "");
    }
    
    public Properties getProperties() {
        return getProperties(false);
    }
    
    /**
     * The CSR temp files are deleted in finally even when obtainCertificate throws; the
     * certificate temp file is kept and returned, so the caller owns it.
     */
    public File requestCertificate(String keyDescription, String csrA, String csrB) throws LetsEncryptException {
        File csrFileA = TempFileManager.getInstance().createTempFileDefault();
        File csrFileB = TempFileManager.getInstance().createTempFileDefault();
        File certFile = TempFileManager.getInstance().createTempFileDefault();
        
        try {
            FileUtils.writeFile(csrFileA, csrA);
            FileUtils.writeFile(csrFileB, csrB);
            obtainCertificate(keyDescription, csrFileA, csrFileB, certFile);
        } finally {
            csrFileA.delete();
            csrFileB.delete();
        }
        
        return certFile;
    }
    
    /**
     * The path is relative, so it resolves against the working directory.
     */
    public File getPropertiesFile() {
        return new File(LETS_ENCRYPT, PROPERTIES_FILE_NAME);
    }
    
    public void saveProperties() throws LetsEncryptException {
        try {
            FileOutputStream fos = new FileOutputStream(getPropertiesFile());
            properties.store(fos, StringDecoder.decode(""));
            fos.close();
        } catch (IOException e) {
            throw new LetsEncryptException(StringDecoder.decode("")+e.getMessage(), LetsEncryptException.CODE_STORE);
        }
    }

    /**
     * Returns 0 when there is no properties file or loading fails; otherwise it parses
     * renewalAfter with 0 given as the fallback.
     */
    public long getRenewalAfter() {
        if (!getPropertiesFile().exists()) {
            return 0;
        }
        
        try {
            loadProperties();
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
            return 0;
        }
        
        return FileUtils.parseLong(properties.getProperty(RENEWAL_AFTER), 0L);
    }

    /**
     * Without the override property, OpenSslVersionChecker decides the layout: any result of 3 or
     * more selects the newer one. For example, 1000 picks it, while 1 and the negative error codes
     * pick the older one. With the property set, the value must match, ignoring case.
     */
    protected void runClient(String command, String csrFileDesc, File csrFileA, File csrFileB, File certFile) throws LetsEncryptException {
        String[] cmd;
        boolean openSSLv3=false;
        
        if (System.getProperty(StringDecoder.decode(""))==null) {
            int vers = new OpenSslVersionChecker().checkVersion(command);
            openSSLv3 = (vers>=3);
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+vers);
        } else {
            openSSLv3=System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""));
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+openSSLv3);
        }
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
        // The newer layout has one extra argument before the first CSR path, giving 12 elements
        // against 11; the paths and description keep the same order.
        if (openSSLv3) {
            cmd = new String[]{command, StringDecoder.decode(""), 
                    StringDecoder.decode(""), StringDecoder.decode(""), 
                    StringDecoder.decode(""), csrFileA.getAbsolutePath(), 
                    StringDecoder.decode(""), csrFileB.getAbsolutePath(), 
                    StringDecoder.decode(""), certFile.getAbsolutePath(), 
                    StringDecoder.decode(""), StringDecoder.decode("")+csrFileDesc};
        } else {
            cmd = new String[]{command, StringDecoder.decode(""), 
                    StringDecoder.decode(""), StringDecoder.decode(""), 
                    csrFileA.getAbsolutePath(), StringDecoder.decode(""), 
                    csrFileB.getAbsolutePath(), StringDecoder.decode(""), 
                    certFile.getAbsolutePath(), StringDecoder.decode(""), StringDecoder.decode("")+csrFileDesc};
        }
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+FileUtils.join(cmd, StringDecoder.decode("")));
        ProcessRunner runner = new ProcessRunner();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // res starts at 1, so if the property check below skips execution, the result counts as a
        // non-zero failure.
        int res=1;
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            res = runner.execute(cmd, out, err, null, null, 0);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        String o1 = new String(out.toByteArray());
        String e1 = new String(err.toByteArray());
        // Returning after a successful HTTP post is the only way out of a failure here; otherwise
        // CODE_REQUEST is thrown with the stderr text.
        if (res!=0) {
            LoggingFW.log(40000, this, StringDecoder.decode("")+o1+StringDecoder.decode("")+e1+StringDecoder.decode("")+res);
    
            // Fall back to posting the request over HTTP
            if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
                try {
                    LoggingFW.log(20000, this, StringDecoder.decode(""));
                    if (postCertificateRequest(csrFileA, csrFileB, certFile, csrFileDesc))
                        return; // We have obtained the file
                } catch (IOException ioe) {
                    LoggingFW.log(40000, this, StringDecoder.decode("")+ioe.getMessage());
                }
            throw new LetsEncryptException(StringDecoder.decode("")+e1, LetsEncryptException.CODE_REQUEST);
        }
        
        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+o1);
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+e1);
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+res);
        }
        
        // A zero exit code with stderr output still counts as success; the output is only logged
        // at level 30000.
        if (e1.length()>0) {
            LoggingFW.log(30000, this, StringDecoder.decode("")+e1+StringDecoder.decode("")+res);
        }
    }
    
    /**
     * Sends both CSR texts, the description and the client info to downloadFileWithHeaders, which
     * writes the response into certFile. Success needs a true result and an existing file of more
     * than 500 bytes, so a 500-byte response is rejected.
     */
    private boolean postCertificateRequest(File csrFileA, File csrFileB, File certFile, String desc) throws IOException {
        HttpClient httpClient = new HttpClient();
        String url = StringDecoder.decode("");
        String csrA = FileUtils.readFile(csrFileA);
        String csrB = FileUtils.readFile(csrFileB);
        // Hashtable throws NullPointerException for a null value, so desc must not be null.
        Map map = new Hashtable();
        map.put(StringDecoder.decode(""), csrA);
        map.put(StringDecoder.decode(""), csrB);
        map.put("", desc);
        map.put(StringDecoder.decode(""), FileUtils.getClientInfo());
        boolean flag = httpClient.downloadFileWithHeaders(certFile, url, map, 60000);
        if (flag==false) return false;
        if (certFile.exists()==false) return false;
        if (certFile.length()<=500) return false;
        return true;
    }

    /**
     * Returns the shared object itself, so edits by callers reach saveProperties. With load true,
     * it returns null if reading fails.
     */
    public Properties getProperties(boolean load) {
        if (load) {
            try {
                loadProperties();
            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
                return null;
            }
        }
        return properties;
    }

    /**
     * Creates the letsEncrypt directory first, then either applies defaults when no file exists or
     * merges in the file's entries.
     */
    public void loadProperties() throws IOException {
        File certDir = new File(LETS_ENCRYPT);
        if (certDir.exists()==false)
            certDir.mkdirs();
        
        if (!getPropertiesFile().exists()) {
            setDefaults();
            return;
        }
        
        FileInputStream fis = null;
        fis = new FileInputStream(getPropertiesFile());
        properties.load(fis);
        fis.close();
    }
    
}
