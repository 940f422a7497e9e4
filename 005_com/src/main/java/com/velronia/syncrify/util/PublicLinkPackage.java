/*
 * Models a link package that is read from and written to an XML configuration. The File
 * constructor parses recipient data, password, flags, server URL and a file list through
 * ConfigurationAdapter, and savePackage writes the same keys to a fresh temp file. The config
 * file's location anchors the stored names: createFileBeans and addSiblingFiles resolve against
 * its parent directory. They therefore only produce results for packages built with the File
 * constructor. buildLink and getExpiryMillis derive values from serverUrl and expiryDays, and
 * savePackage does not write expiryDays.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.PublicLinkFileBean;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the data model for a link package
 * 
 * 
 */
public class PublicLinkPackage {
    /**
     * Element names shared by loadFromFile and savePackage; a package written by savePackage can
     * be read back only while both use these same names.
     */
    private static final String UPLOAD_TO_HOME_DIR_KEY = "UploadToHomeDir";
    private static final String REC_KEY = "RecipientName";
    private static final String FILES_KEY = "Files";
    private static final String ONE_FILE_KEY = "OneFile";
    private static final String RECIPIENT_EMAIL_KEY = "RecipientEmail";
    private static final String PASSWORD_KEY = "Password";
    private static final String PACKAGE_HOLDER_KEY = "PackageHolder";
    private static final String SERVER_URL_KEY = "ServerUrl";
    private static final String DIRECTION_RECEIVE_KEY = "DirectionReceive";
    private static final String SEND_EMAIL_KEY = "SendEmail";
    private String recipientName;
    private String recipientEmail;
    private String password;
    /**
     * Days until expiry; zero or negative means no expiry in getExpiryMillis, and the value is
     * neither loaded from nor saved to the XML.
     */
    private int expiryDays;
    private boolean sendEmail;
    private boolean receiveMode;
    private boolean uploadToHomeDir;
    private String serverUrl;
    /**
     * Names as stored in the XML; createFileBeans resolves them against the config file's
     * directory, while getFileNames resolves them as given.
     */
    private List<String> files = new ArrayList<String>();
    /**
     * Set only by the File constructor, so it stays null for packages built with the no-arg
     * constructor.
     */
    private File configFile;


    /**
     * Parses the file at once and throws IOException when reading fails or the text holds no XML
     * document.
     */
    public PublicLinkPackage(File file) throws IOException {
        configFile = file;
        loadFromFile(configFile);
    }
    
    public PublicLinkPackage() {
    }

    /**
     * Returns a file in the same directory as the given one, named after it
     * with a suffix appended.
     */
    public static File getSidecarFile(File destDir) {
        // The suffix is appended to the full name in the same parent directory; for a bare name
        // with no parent, File accepts the null parent and the result is a bare name too.
        return new File(destDir.getParentFile(), destDir.getName() + StringDecoder.xorDecode(""));
    }

    /**
     * Loads the package from a configuration file
     * @param file
     * @throws IOException
     */
    private void loadFromFile(File file) throws IOException {
        String xml = CommonUtil.readFileToString(file, "UTF-8");
        
        ConfigurationAdapter config = new ConfigurationAdapter (xml);
        // The check runs before any field is assigned, so a failed load leaves the object with no
        // parsed data.
        if (!config.hasDocument()) {
            throw new IOException(StringDecoder.xorDecode("") + file + StringDecoder.xorDecode(""));
        }    
        
        recipientName = config.getValueOrEmpty(REC_KEY);
        recipientEmail = config.getValueOrEmpty(RECIPIENT_EMAIL_KEY);
        password = config.getValueOrEmpty(PASSWORD_KEY);
        // A flag is true only when its element text equals a fixed word ignoring case; a missing
        // element yields empty text and therefore false.
        sendEmail = config.getValueOrEmpty(SEND_EMAIL_KEY).equalsIgnoreCase(StringDecoder.xorDecode(""));
        receiveMode = config.getValueOrEmpty(DIRECTION_RECEIVE_KEY).equalsIgnoreCase(StringDecoder.xorDecode(""));
        serverUrl = config.getValueOrEmpty(SERVER_URL_KEY);
        uploadToHomeDir = config.getValueOrEmpty(UPLOAD_TO_HOME_DIR_KEY).equalsIgnoreCase(StringDecoder.xorDecode(""));
        
        // Appends to the list, which is still empty here because loading happens once from the
        // constructor.
        files.addAll(config.getChildTextList(FILES_KEY, ONE_FILE_KEY));
    }
    
    public long getExpiryMillis() {
        // Example: 3 days gives now plus 3 × 86400000 = 259200000 ms. The long literal keeps the
        // product from overflowing int for large day counts.
        if (expiryDays <= 0) return 0;
        return System.currentTimeMillis() + expiryDays * 86400000L;
    }
    
    /**
     * Starts from serverUrl; the local-host branch keeps it and sets its own tail prefix,
     * otherwise a non-empty HostNameForPBLinks setting replaces the base. A base such as "srv/" is
     * joined as-is, while "srv" gets "/" inserted before the tail.
     */
    public String buildLink(String randomToken, boolean useLocalHost) {
        String base = serverUrl;
        String tail = StringDecoder.xorDecode("") + randomToken;

        if (useLocalHost) {
            base = serverUrl;
            tail = StringDecoder.xorDecode("") + randomToken;
        } else {
            String hostName = AppConfig.getInstance().getStringValue("HostNameForPBLinks", "");
            if (hostName != null && hostName.length() > 0) {
                base = hostName;
            }
        }
        
        if (base.endsWith("/")) {
            return base + tail;
        } else {
            return base + "/" + tail;
        }
        
    }
    
    /**
     * Returns the names of the files in this package. Directories are listed
     * by the name of their sidecar file.
     * 
     * @return The file names
     */
    public List<String> getFileNames() {
        List<String> list = new ArrayList<String>();
        for (String str : files) {
            File file = new File(str);
            // The path is resolved as given, so relative names are checked against the process
            // working directory; directory entries are reported under their sidecar name.
            if (file.isDirectory()) {
                String sidecar = getSidecarFile(file).getName();
                list.add(sidecar);
            } else {
                list.add(file.getName());
            }
        }
        return list;
    }
    
    
    public List<PublicLinkFileBean> createFileBeans(String token) {
        List<PublicLinkFileBean> result = new ArrayList<PublicLinkFileBean>();
        // Each stored name is resolved against the config file's directory, and names with no
        // existing file are skipped. The anchor carries the UTF-8 name in Base64 after the token.
        for (String fileName : files) {
            String encodedName;
            try {
                // Without a config file every entry is skipped, so the result is an empty list.
                if (configFile == null) continue;
                File file = new File(configFile.getParentFile(), fileName);
                if (file.exists()) {
                    PublicLinkFileBean bean = new PublicLinkFileBean();
                    encodedName =new String(Base64FileUtil.encodeBase64(fileName.getBytes(Charset.forName("UTF-8"))));
                    
                    // Base64 output can contain '+', '/' and '=', which become %2B, %2F and %3D so
                    // the name survives inside a link.
                    encodedName = URLEncoder.encode(encodedName, "UTF-8");
                    bean.setFileAnchor(StringDecoder.xorDecode("") +token + StringDecoder.xorDecode("") + encodedName);
                    bean.setFileName(fileName);
                    bean.setLastModified(CommonUtil.formatDate(file.lastModified()));
                    bean.setSize(CommonUtil.formatSize(file.length()));
                    result.add(bean);
                }
            } catch (UnsupportedEncodingException e) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            }
                
            
        }
        
        return result;
    }
    
    
    /**
     * Saves the package as an XML configuration and returns that file
     * @return The File onto which the package was saved as an XML configuration
     */
    public File savePackage() {
        // Writes every loaded key except expiry, under the PackageHolder root element.
        XmlWriter writer = new XmlWriter(PACKAGE_HOLDER_KEY);
        writer.addTextElement(REC_KEY, getRecipientName());
        writer.addTextElement(RECIPIENT_EMAIL_KEY, getRecipientEmail());
        writer.addTextElement(PASSWORD_KEY, getPassword());
        writer.addBooleanElement(SEND_EMAIL_KEY, getSendEmail());
        writer.addBooleanElement(DIRECTION_RECEIVE_KEY, getReceiveMode());
        writer.addTextElement(SERVER_URL_KEY, getServerUrl());
        writer.addBooleanElement(UPLOAD_TO_HOME_DIR_KEY, getUploadToHomeDir());
        // Writes the list from getFileNames, so directories are stored under their sidecar names
        // and paths are reduced to their last name element.
        writer.addListElements(FILES_KEY, ONE_FILE_KEY, getFileNames(), false);
        // This local variable shadows the field, so the package's own configFile stays unchanged
        // after saving.
        File configFile = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
        writer.savePretty(configFile);
        return configFile;
    }

    /**
     * Automatically adds files that are in the same directory as the config file.
     */
    public void addSiblingFiles() {
        if (configFile == null) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            return;
        }

        // Lists every entry of the config file's directory, subdirectories included.
        File[] requestedFiles = configFile.getParentFile().listFiles();

        // Only the config file itself is excluded; names already in the list are appended again
        // rather than merged.
        for (File file : requestedFiles) {
            if (!file.equals(configFile)) {
                files.add(file.getName());
            }
        }
    }


    public String getRecipientName() {
        return recipientName;
    }
    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }
    public String getRecipientEmail() {
        return recipientEmail;
    }
    public void setRecipientEmail(String recipientEmail) {
        this.recipientEmail = recipientEmail;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public boolean getSendEmail() {
        return sendEmail;
    }
    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }
    public boolean getReceiveMode() {
        return receiveMode;
    }
    public void setReceiveMode(boolean direction) {
        this.receiveMode = direction;
    }
    public String getServerUrl() {
        return serverUrl;
    }
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    public int getExpiryDays() {
        return expiryDays;
    }
    public void setExpiryDays(int expiryDays) {
        this.expiryDays = expiryDays;
    }

    /**
     * Returns the live list, so changes by callers affect getFileNames, createFileBeans and
     * savePackage.
     */
    public List<String> getFiles() {
        return files;
    }

    public boolean getUploadToHomeDir() {
        return uploadToHomeDir;
    }
    public void setUploadToHomeDir(boolean uploadToHomeDir) {
        this.uploadToHomeDir = uploadToHomeDir;
    }

}
