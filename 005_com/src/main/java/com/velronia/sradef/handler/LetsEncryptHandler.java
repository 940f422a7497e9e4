/*
 * Runs the web flow that obtains a Let's Encrypt certificate, turns it into a PFX keystore through
 * OpenSSL, and points the server configuration at it; it also runs the unattended renewal of that
 * certificate. An interactive request enters through handle, which picks a step from a request
 * parameter: verifyInput checks that the host is reachable, displayTermsForLetsEncrypt stores a
 * LetsEncryptParamHolder in the session, createCert reads it back, and for DNS challenges
 * createCertAfterDnsAdded finishes with the signer that createCert left in the session. Renewal
 * runs from registerAutoRenewWithEndOfDayTask through autoRenew on a background thread to
 * autoRenewIfNecessary and createCertAutoRun, with settings read back from the stored properties.
 * The signer is loaded reflectively by loadSignerFromJar, and subclasses supply the PFX paths, the
 * product name, e-mail sending and the restart hook.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.CertificateSigner;
import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.LetsEncryptParams;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.SettingOption;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Request handler base that subclasses finish by supplying the PFX file locations, product name,
 * e-mail delivery and, optionally, restartProcess and childHandler; the request field inherited
 * from BaseRequestHandler must be set before any interactive step runs.
 */
public abstract class LetsEncryptHandler extends BaseRequestHandler {

    /**
     * The three challenge types that handle and the methods below compare against: "other" serves
     * the HTTP challenge from a web root the user names, "self" serves it from WEB_ROOT_DIR, and
     * "dns" needs TXT records the administrator adds by hand.
     */
    protected static final String CHALLENGE_TYPE_OTHER = "other";
    protected static final String CHALLENGE_TYPE_SELF = "self";
    protected static final String CHALLENGE_TYPE_DNS = "dns";

    /**
     * Read once when the class loads, from the "password" system property or a fixed default; the
     * same value protects every PFX file created here and is written into the SSL configuration by
     * saveConfigAfterCreation.
     */
    protected static final String CERT_PASSWORD = System.getProperty("password", "password");
    protected static final String LETS_ENCRYPT_THANKS_JSP = "LetsEncryptThanks.jsp";
    protected static final String LETS_ENCRYPT_INTRO_JSP = "LetsEncryptIntro.jsp";
    /**
     * Session keys shared across requests: the params key holds the LetsEncryptParamHolder from
     * displayTermsForLetsEncrypt, and the worker key holds the configured CertificateSigner that
     * createCert leaves for createCertAfterDnsAdded.
     */
    protected static final String LETS_ENCRYPT_SESSION_PARAMS = "LetsEncryptSessionParams";
    protected static final String LETS_ENCRYPT_SESSION_WORKER = "LetsEncryptSessionWorker";
    private static final String LOG_TAG = "LetsEncHandler";
    
    /**
     * Relative to the process working directory; used as the challenge web root for the "self"
     * type and as the default web root in getLetsEncryptParams.
     */
    protected static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT";
    
    /**
     * Negative codes that the remote verifier may report in confirmPort80IsOpen, which also
     * returns EC_UNEXPECTED_ERROR itself when the reply is not XML or the fetch fails.
     */
    public static final int EC_UNEXPECTED_ERROR = -1;
    public static final int EC_HOST_NOT_RESOLVED = -2;
    public static final int EC_URL_MALFORMED = -3;
    public static final int EC_CONNECTION_TIMED_OUT = -4;
    public static final int EC_GENERIC_IO_ERROR = -5;
    public static final int EC_ILLEGAL_ARGS = -6;
    public static final int EC_SSL_EXCEPTION = -7;
    public static final int EC_GENERIC_ERROR = -100;
    /**
     * Compared against the return value of sendEmail; a match is only logged and never changes the
     * renewal status.
     */
    protected static final int EMAIL_FAILED = 3;
    
    
    
    /**
     * Inner (non-static) class, so instances belong to a handler; the outer class writes
     * websiteRootPath directly in createCert and createCertAutoRun to swap in a user-chosen web
     * root after construction.
     */
    public class LetEncryptParamImpl implements LetsEncryptParams {

        private String websiteRootPath;
        private String workingDirPath;
        private String certificateAuthorityUri;
        private String adminEmail;
        private String domainName;
        public LetEncryptParamImpl(String emailAddr, String domainNames, String workingDirPath, String webRootPath, LetsEncryptParams.LetsEncryptCertType certType){
            this.adminEmail = emailAddr;
            this.domainName = domainNames;
            this.workingDirPath = workingDirPath;
            this.websiteRootPath = webRootPath;
            // Any certificate type other than production selects the ACME staging endpoint, so the
            // testing type never reaches the production authority.
            this.certificateAuthorityUri = (certType == LetsEncryptParams.LetsEncryptCertType.production)? StringDecoder.xorDecode("") : "acme://letsencrypt.org/staging";
                    
        }
        
        @Override
        public String getWorkingDirPath(){
            return workingDirPath;
        }
        
        @Override
        public String getWebsiteRootSirPath(){
            return websiteRootPath;
        }
        
        @Override
        public String getAdminEmail(){
            return adminEmail;
        }
        
        
        @Override
        public String getCertificateAuthorityURI(){
            return certificateAuthorityUri;
        }
        
        
        
        @Override
        public String getDomainName(){
            return domainName;
        }        
    }
    
    
    /**
     * Mutable carrier for the choices made on the intro page, kept in the session between requests
     * and also rebuilt from stored properties for renewal and PFX conversion.
     */
    public class LetsEncryptParamHolder {

        public String webRootPath;

        
        public String challengeType;
        public String hostName;
        public boolean staging;
        
        /**
         * Needs a non-empty host name and challenge type; webRootPath may stay null because the
         * "self" and "dns" types do not use it. createCertAutoRun does nothing but return a
         * failure message when this is false.
         */
        public boolean isValid(){
            
            if (hostName == null || hostName.length() <= 0 || challengeType == null || challengeType.length() <= 0){
                return false;
            }
            
            return true;
        }
    }
    
    
    
    /**
     * Registers a job with the end-of-day runner; each run calls autoRenew, which starts its own
     * thread, so the runner is not blocked by a renewal.
     */
    public void registerAutoRenewWithEndOfDayTask(){
        
        EndOfDayTask job = new EndOfDayTask(){

            @Override
            public void runEndOfDayTask() {
                autoRenew();
            }

            @Override
            public String getEodTaskName() {
                return StringDecoder.xorDecode("");
            }
        };
        
        EndOfDayRunner.getInstance().addTask(job);
    }
    
    
    /**
     * Rebuilds the PFX keystore from the stored certificate without contacting the authority
     * again: it loads the saved properties, rebuilds the holder and params, and calls only
     * createCertificateFile. The result always points back to the intro page, and a label is set
     * when the properties cannot be loaded or the signer fails.
     */
    protected SettingOption testPfxConverstion(){
        
        SettingOption cnf = new SettingOption();
        cnf.setValue(LETS_ENCRYPT_INTRO_JSP);

        LetsEncryptManager manager = new LetsEncryptManager();
        try {
            manager.loadProperties();
        } catch (IOException e1) {
            cnf.setLabel(StringDecoder.xorDecode(""));
            return cnf;
        }
        
        LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
        holder.challengeType = manager.getCachedProperties().getProperty("challengeType");
        holder.hostName = manager.getCachedProperties().getProperty("hostName");
        // The staging flag is stored as text, so it is compared against the marker string that
        // displayThanks writes for a staging certificate.
        holder.staging = manager.getCachedProperties().getProperty("staging").equals(StringDecoder.xorDecode(""));
        holder.webRootPath = manager.getCachedProperties().getProperty("webRootPath");
        
        LetEncryptParamImpl params = getLetsEncryptParams(holder.hostName, holder.staging);    
        
        CertificateSigner signer = loadSignerFromJar();
        
        try {
            signer.configure(params);
            // Output goes to the temporary PFX path; saveConfigAfterCreation then names the final
            // path, and renamePfxIfNecessary is what moves the temporary file there.
            File fileFromOpenSSL = signer.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            if (!fileFromOpenSSL.exists()){
                return cnf;
            }
            
            saveConfigAfterCreation(fileFromOpenSSL, holder);            
            
        } catch (SynSSLException e) {
            // Shows the signer's message with its error code appended, so the user sees which step
            // failed.
            cnf.setLabel(e.getMessage() + StringDecoder.xorDecode("") + e.getErrorCode());
            
        } catch (InvalidInputException e) {        
            // An InvalidInputException from saving the configuration is only printed; the user
            // still gets the intro page with no label.
            e.printStackTrace();
        }
        
        return cnf;
    }
    
    
    protected abstract String getPfxFilePathTemp();
    
    
    /**
     * Runs the same renewal check as the nightly job, but synchronously, and turns its status from
     * 0 to 4 into a label for the intro page; a status outside that range leaves the label unset.
     */
    protected SettingOption runAutoRenewManually(){
        
        SettingOption progress = new SettingOption();
        
        int status = autoRenewIfNecessary();
        
        if (status == 0){
            progress.setLabel(StringDecoder.xorDecode(""));
        }else if (status == 1){
            progress.setLabel(StringDecoder.xorDecode(""));            
        }else if (status == 2){
            progress.setLabel(StringDecoder.xorDecode(""));
        }else if (status == 3){
            progress.setLabel(StringDecoder.xorDecode(""));
        }else if (status == 4){
            progress.setLabel(StringDecoder.xorDecode(""));
        }
                
        progress.setValue(LETS_ENCRYPT_INTRO_JSP);
        return progress;      
    }
    
    
    protected abstract String getProductName();
    

    
    /**
     * Records the renewal schedule in the signer's properties, saves them, and fills the request
     * with what the thanks page shows. The renewal time is now plus a number of days taken from a
     * system property, 80 by default: 80 × 86,400,000 ms = 6,912,000,000 ms ahead, which is what
     * autoRenewIfNecessary later compares against the clock.
     */
    protected void displayThanks(boolean autoRenewed, SettingOption cnf, LetsEncryptParamHolder holder, CertificateSigner signer){
        
        
        int intDaysAhead = CommonUtil.parseIntOrDefault(System.getProperty(""), 80);
        signer.getCachedProperties().put("challengeType", holder.challengeType + "");
        signer.getCachedProperties().put("renewalAfter", (System.currentTimeMillis() + (86400000L * intDaysAhead)) + "");
        signer.getCachedProperties().put("webRootPath", (holder.webRootPath == null)? "" : holder.webRootPath);
        signer.getCachedProperties().put("hostName", holder.hostName);
        // Stored as text; autoRenewIfNecessary and testPfxConverstion read this value back to
        // decide whether the certificate was a staging one.
        signer.getCachedProperties().put("staging", (holder.staging) ? StringDecoder.xorDecode("") : "false");
        

        try {
            // A failed save is only logged, so the page still shows success but the next renewal
            // may not find the stored schedule.
            signer.save();
        } catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
        }
        
        
        String hostName = holder.hostName;
        // When an SSL port is configured and it is not 443, a separator and the port are appended
        // to the displayed host name, for example port 8443 gives the host followed by 8443, so
        // the link on the page works; a port of 0 or less sets a separate attribute for the page
        // instead.
        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443){
            hostName += StringDecoder.xorDecode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
        }

        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0){
            request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        }
                
        // Shows the absolute form of the same relative "letsEncrypt" working directory that
        // getLetsEncryptParams hands to the signer.
        request.setAttribute(StringDecoder.xorDecode(""), new File("letsEncrypt").getAbsolutePath());
        request.setAttribute(StringDecoder.xorDecode(""), autoRenewed + "");
        request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatTimestamp(System.currentTimeMillis() + (86400000L * intDaysAhead)));
        request.setAttribute(StringDecoder.xorDecode(""), hostName);
        request.setAttribute("staging", holder.staging + "");
        cnf.setValue(LETS_ENCRYPT_THANKS_JSP);        
    }

        
    /**
     * Builds signer parameters from configuration: the admin e-mail is passed only when
     * EmailAddressUtil accepts it, otherwise null, and isTesting picks the staging endpoint
     * through the certificate type.
     */
    protected LetEncryptParamImpl getLetsEncryptParams(String website, boolean isTesting){
        
        String emailAddress = null;

        if (EmailAddressUtil.isValid(AppConfig.getInstance().getStringValue("adminEmail"))){
            emailAddress = AppConfig.getInstance().getStringValue("adminEmail");
        }
        
        LetsEncryptParams.LetsEncryptCertType type = (isTesting)? LetsEncryptParams.LetsEncryptCertType.testing : LetsEncryptParams.LetsEncryptCertType.production;
        LetEncryptParamImpl params = new LetEncryptParamImpl(emailAddress, website, "letsEncrypt", WEB_ROOT_DIR, type);
        return params;
    }
    
    
    /**
     * A system property overrides the OpenSSL location; without it the location depends only on
     * the platform family.
     */
    protected String getPathForOpenSSL(){
        
        String path = (System.getProperty(StringDecoder.xorDecode("")));
        if (path != null){
            return path;
        }
        
        if (PlatformDetector.isOsFamilyA()){
            return StringDecoder.xorDecode("");
            
        }else{
            return StringDecoder.xorDecode("");
        }
    }
    
    
    /**
     * Downloads OpenSSL in a background thread when the platform needs it and it is not present yet
     */
    public void downloadOpenSSLIfNecessary(){
        // Only platform family A needs a downloaded OpenSSL; on other platforms, and when the
        // target file already exists, nothing happens.
        if (!PlatformDetector.isOsFamilyA()){
            return;
        }
        
        File f = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        if (f.exists()){
            return;
        }
        
        // The download runs on its own thread so the opening page is rendered without waiting; a
        // failure there is only logged by downloadOpenSSL.
        Runnable job = new Runnable(){

            @Override
            public void run() {
                downloadOpenSSL();
            }
        };
        
        Thread t = new Thread(job);
        t.start();
        
    }
    
    
    /**
     * Second step of the interactive flow. It needs the holder that displayTermsForLetsEncrypt put
     * in the session and sends the user back to the intro page when it is missing or the signer
     * cannot be loaded. HTTP challenge types are finished within this request; DNS stops after the
     * challenges are listed.
     */
    protected SettingOption createCert(){

        SettingOption cnf = new SettingOption();         
        LetsEncryptParamHolder holder =(LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS);
        if (holder == null){
            cnf.setLabel(StringDecoder.xorDecode(""));
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
        }
        
        LetEncryptParamImpl params = getLetsEncryptParams(holder.hostName, holder.staging);
         
        
        try {
            
            // Only the "other" type uses the web root the user entered; "self" keeps the
            // WEB_ROOT_DIR default set in getLetsEncryptParams.
            if (holder.challengeType.equals(CHALLENGE_TYPE_OTHER)){
                params.websiteRootPath = holder.webRootPath;
            }
            
            CertificateSigner signer = loadSignerFromJar();
            
            if (signer == null){
                cnf.setLabel(StringDecoder.xorDecode(""));
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                return cnf;
            }
            
            signer.configure(params);

            if (holder.challengeType.equals(CHALLENGE_TYPE_DNS)){                

                // The first challenge is also exposed under its own attributes; the loop then
                // copies every challenge into name/value pairs so the page can list all records
                // the administrator must create.
                List<Challenge> challenges = (List<Challenge>) signer.getChallenges();

                request.setAttribute(StringDecoder.xorDecode(""), challenges.get(0).getName());
                request.setAttribute(StringDecoder.xorDecode(""), challenges.get(0).getValue());

                List<String[]> more = new ArrayList<String[]>();
                for(Challenge c : challenges){
                    String[] chlg = new String[2];
                    chlg[0] = c.getName();
                    chlg[1] = c.getValue();
                    more.add(chlg);           
                }                
                
                request.setAttribute(StringDecoder.xorDecode(""), more);

                // Keep the signer in the session so that createCertAfterDnsAdded
                // can finish the certificate once the DNS records are in place

                request.getSession().setAttribute(LETS_ENCRYPT_SESSION_WORKER, signer);
                
                
                // Returning here leaves the certificate unfinished; the next request must call
                // createCertAfterDnsAdded, which relies on the signer stored in the session just
                // above.
                cnf.setEnabled(true);
                cnf.setValue(StringDecoder.xorDecode(""));
                return cnf;                
            }
              
            
            // For the HTTP types the certificate is requested and converted in one go;
            // displayThanks then runs whether or not the PFX file was produced.
            signer.renewCertificate();
            File fileFromOpenSSL = signer.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            
            if (fileFromOpenSSL.exists()){
                saveConfigAfterCreation(fileFromOpenSSL, holder);
            }
            
            displayThanks(false, cnf, holder, signer);
                
        } catch (SynSSLException e) {            
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + e.getErrorCode());
            cnf.setLabel(e.getMessage());
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            
        } catch (Throwable e) {            
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") +  e.getMessage() + StringDecoder.xorDecode("") + e.getClass().getName());
            cnf.setLabel(e.getMessage());
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
        }
         
        
        return cnf;
        
    }

    /**
     * Moves the temporary PFX onto the final path, deleting any existing final file first. It
     * returns true only when the rename succeeds, and false when there is no temporary file, the
     * delete fails, or the rename fails.
     */
    public boolean renamePfxIfNecessary(){
        File f = new File(getPfxFilePathTemp());
        if (f.exists()){
            File f2 = new File(getPfxFilePath());
            if (f2.exists()){
                if (!f2.delete()){
                    LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f2 + StringDecoder.xorDecode(""));
                    return false;
                }
            }
            
            boolean ok = f.renameTo(f2);
            if (ok){
                return true;
            }else{
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f + StringDecoder.xorDecode("") + f2 + StringDecoder.xorDecode(""));
            }
        }        
        
        return false;
    }
    
    
    /**
     * Picks the notification text. DNS renewals get a fixed text naming the product. Success with
     * diffResult, success without it, and failure each try their own template file in the config
     * folder and fall back to built-in text when the file is absent or cannot be read. Only the
     * failure fallback includes errorMsg.
     */
    protected String getEmailBody(String website, String challengeType, String errorMsg, boolean successful, boolean diffResult){
        
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)){
            return StringDecoder.xorDecode("") + getProductName() + StringDecoder.xorDecode("") + StringDecoder.xorDecode("");
        }
        
        if (successful){
            
            if (diffResult){
                File template = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
                if (template.exists()){
                    try {
                        return CommonUtil.readTextFile(template);
                    } catch (IOException e) {
                        LoggingFW.log(40000, this, StringDecoder.xorDecode("") + template + StringDecoder.xorDecode("") + e.getMessage());
                    }
                }
                
                return StringDecoder.xorDecode("") + website + StringDecoder.xorDecode("") + getProductName() + StringDecoder.xorDecode("");
            }
            
            File template = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
            if (template.exists()){
                try {
                    return CommonUtil.readTextFile(template);
                } catch (IOException e) {
                    LoggingFW.log(40000, this, StringDecoder.xorDecode("") + template + StringDecoder.xorDecode("") + e.getMessage());
                }
            }
            
            return StringDecoder.xorDecode("") + website + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + getProductName() + StringDecoder.xorDecode("");
        }
        
        File template = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
        if (template.exists()){
            try {
                return CommonUtil.readTextFile(template);
            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + template + StringDecoder.xorDecode("") + e.getMessage());
            }
        }
        
        return StringDecoder.xorDecode("") + website + StringDecoder.xorDecode("") + errorMsg;
    }
    
    /**
     * Three subjects: one for DNS regardless of status, one for success, one for failure.
     */
    protected String getEmailSubject(String challengeType, boolean status){
        
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)){
            return StringDecoder.xorDecode("");
        }
        
        if (status){
            return StringDecoder.xorDecode("");
        }
        
        return StringDecoder.xorDecode("");
    }
    
    protected abstract int sendEmail(String adminEmail, String emailSubject, String emailBody);
    protected abstract String getPfxFilePath();
    
    /**
     * Creates a small file with a random name in the given directory
     * @param webRoot is the directory
     * @return the created file
     */
    protected File createTestFile(String webRoot) {
        // Eight random alphanumeric characters plus a fixed suffix make the name, so repeated
        // checks do not collide; confirmPort80IsOpen checks that the file exists and is not empty,
        // and deletes it when done.
        String fileName = CommonUtil.randomAlphanumeric(8) + StringDecoder.xorDecode("");
        File txtFile = new File(webRoot, fileName);
        CommonUtil.writeTextFile(txtFile, StringDecoder.xorDecode(""));

        return txtFile;
    }
    

    
    /**
     * Creates a new manager on each call, so the value is read fresh; autoRenewIfNecessary and
     * handleOpening treat 0 as "no certificate set up yet".
     */
    public long getNextRenewalDate(){
        LetsEncryptManager manager = new LetsEncryptManager();
        return manager.getRenewalAfter();
    }
    
    /**
     * Shows the opening page; kept as a separate method so a subclass can handle its own function
     * value differently.
     */
    protected SettingOption processCustomResponse(){
        SettingOption option = handleOpening();        
        return option;
    }
    
    
    /**
     * Leaves request unset; none of the methods on the auto-renew path shown here read request,
     * whereas the interactive steps need the other constructor.
     */
    public LetsEncryptHandler(){
        
    }
    
    public LetsEncryptHandler(HttpServletRequest request){        
        this.request = request;
    }
    

    
    /**
     * Saves the user's choices in the session before anything else, so createCert can find them
     * later, then asks the signer for the authority's registration URI, which the terms page
     * shows. Failure to load or configure the signer returns the user to the intro page.
     */
    protected void displayTermsForLetsEncrypt(SettingOption cnf, String hostName, String challengeType, String webRootPath, boolean isTesting){
        
        LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
        holder.hostName = hostName;
        holder.challengeType = challengeType;
        holder.webRootPath = webRootPath;
        holder.staging = isTesting;
        
        request.getSession().setAttribute(LETS_ENCRYPT_SESSION_PARAMS, holder);   

        CertificateSigner signer;
        
        try {            
            signer = loadSignerFromJar();
            if (signer == null){
                cnf.setLabel(StringDecoder.xorDecode(""));
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                return;
            }
            
            signer.configure(getLetsEncryptParams(hostName, isTesting));
            URI uri = signer.getRegistrationUri();            
            request.setAttribute(StringDecoder.xorDecode(""), uri.toString());
            cnf.setValue(StringDecoder.xorDecode(""));
            
        } catch (SynSSLException e) {
            cnf.setLabel(e.getMessage());
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
        }
        
    }
    
    /**
     * Returns 
     * 0 if no certificate has been set up yet 
     * 1 if it is not the time to renew yet 
     * 2 if the challenge type is DNS and the administrator was e-mailed instead 
     * 3 if the certificate was renewed 
     * 4 on error
     * @return the status code
     */
    protected int autoRenewIfNecessary(){
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
        // Example: with a stored renewal time in the future this returns 1 at once; with 0 it
        // returns 0; only a time at or before now goes on to renew.
        long renewalDate = getNextRenewalDate();
        
        if (renewalDate == 0){
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
            return 0;
        }
        
        
        if (renewalDate > System.currentTimeMillis()){
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
            return 1;
        }
        
        LetsEncryptManager manager = new LetsEncryptManager();
        try {
            manager.loadProperties();
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
            return 4;
        }
   
        int status;
        
        String challengeType = manager.getCachedProperties().getProperty("challengeType");
        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + challengeType);
        
        // DNS certificates cannot be renewed unattended, because new TXT records are needed, so
        // the administrator is only e-mailed and 2 is returned whatever the e-mail result.
        if (challengeType.equals(CHALLENGE_TYPE_DNS)){

            LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
            
            String subject = getEmailSubject(challengeType, true);
            String body = getEmailBody("", challengeType, null, true, false);
            status = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body);

            if (status == EMAIL_FAILED){
                LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            }
            
            return 2;
        }
        
        LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
        
        CertificateSigner signer = loadSignerFromJar();
        
        // Renewal works from the signer's own stored properties rather than from the manager
        // loaded above; if they cannot be loaded the renewal stops with status 4.
        if (signer.loadProperties(true) == null){
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            return 4;
        }
        
        
        LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
        holder.challengeType = signer.getCachedProperties().getProperty("challengeType");
        holder.hostName = signer.getCachedProperties().getProperty("hostName");
        holder.staging = signer.getCachedProperties().getProperty("staging", StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode(""));
        holder.webRootPath = signer.getCachedProperties().getProperty("webRootPath");
        
        // Properties saved for a "self" certificate may have no web root, so the fixed
        // WEB_ROOT_DIR is used, matching what confirmPort80IsOpen used when the certificate was
        // first set up.
        if (holder.challengeType.equalsIgnoreCase(CHALLENGE_TYPE_SELF) && (holder.webRootPath == null || holder.webRootPath.isEmpty())){
            holder.webRootPath = WEB_ROOT_DIR;
        }
        
        String errorMsg = createCertAutoRun(signer, holder);
        // createCertAutoRun returns null only when renewal succeeded; any other value is the
        // message put in the failure e-mail.
        boolean successful = (errorMsg == null);          
             
        if (!successful){
            
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + errorMsg);
            
            String body = getEmailBody(holder.hostName, challengeType, errorMsg, false, false);
            String subject = getEmailSubject(challengeType, successful);
            status = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body);

            if (status == EMAIL_FAILED){
                LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            }
            
            return 4;
        }

        LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
        
        String body = getEmailBody(holder.hostName, challengeType, null, successful, true);
        String subject = getEmailSubject(challengeType, successful);
        status = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body);

        if (status == EMAIL_FAILED){
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
        }
        
        // Called only after a successful renewal, so a subclass can reload the server with the new
        // keystore; the default does nothing.
        restartProcess();
        
        return 3;                
    }
    
    
    /**
     * Switches the server's SSL settings to the PFX keystore at the final path with CERT_PASSWORD.
     * The password name is registered as encrypted before its value is set, and the whole
     * configuration is saved at the end.
     */
    protected void saveConfigAfterCreation(File fileFromOpenSSL, LetsEncryptParamHolder holder) throws InvalidInputException {
        AppConfig.getInstance().addEncryptedName("SslCertificatePassword");
        AppConfig.getInstance().setConfigValue("SslCertificateFileName", getPfxFilePath(), (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertificatePassword", CERT_PASSWORD, (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertKeystoreType", StringDecoder.xorDecode(""), (short) 1);
        AppConfig.getInstance().saveConfig();
    }
    
    /**
     * Hook for subclasses; autoRenewIfNecessary calls it after a successful renewal.
     */
    protected void restartProcess(){
        // do nothing
    }
    
    /**
     * Unattended renewal. With a valid holder it configures the signer with the holder's web root,
     * renews, schedules the next renewal 80 days ahead unless a system property gives another
     * count, writes the temporary PFX and updates the configuration. It returns null on success
     * and a non-null message in every other case, including an invalid holder.
     */
    protected String createCertAutoRun(CertificateSigner signer, LetsEncryptParamHolder holder){
        
        try {            

            if (holder.isValid()){
                 
                LoggingFW.log(20000, this, StringDecoder.xorDecode("") + holder.hostName + StringDecoder.xorDecode("") + holder.staging);
                LetEncryptParamImpl params = getLetsEncryptParams(holder.hostName, holder.staging);
                params.websiteRootPath = holder.webRootPath;
                
                signer.configure(params);            
                signer.renewCertificate();
                            
                int intDaysAhead = CommonUtil.parseIntOrDefault(System.getProperty(""), 80);
                signer.getCachedProperties().put("renewalAfter", (System.currentTimeMillis() + (86400000L * intDaysAhead)) + "");
            
                LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
                
                File serverKeystore = signer.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
                if (serverKeystore.exists()){
                    saveConfigAfterCreation(serverKeystore, holder);
                }
                
                return null;
            }
        
        }catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + e.getErrorCode());
            return e.getMessage();
            
        }catch (NullPointerException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""), e);
            return StringDecoder.xorDecode("");
            
        } catch (Throwable e) {            
            LoggingFW.log(40000, this, e.getClass().getName() + StringDecoder.xorDecode("") +  e.getMessage(), e);
            return e.getMessage();
        }
 
        return StringDecoder.xorDecode("");
        
    }
 
    
    
    /**
     * Hook for subclasses, called before the page is dispatched
     */
    protected void childHandler(){
    }

    /**
     * Creates a test file under the web root and asks a remote verifier
     * whether that file can be fetched from the given domain.
     * Returns 1 when the file was reachable
     * @param webRootPath
     * @return the status code
     */
    protected int confirmPort80IsOpen(String domainName, SettingOption cnf, String webRootPath, String challengeType){
        
        // "self" always serves from WEB_ROOT_DIR, whatever path the caller passed.
        if (challengeType.equals(CHALLENGE_TYPE_SELF)){
            webRootPath = WEB_ROOT_DIR;
        }
                
        // Create test file
        
        File txtFile = createTestFile(webRootPath);

        // A missing or empty test file means the web root cannot be written to, so the check stops
        // with 0 before any network call.
        if (!txtFile.exists()){
            cnf.setLabel(StringDecoder.xorDecode("") + webRootPath + StringDecoder.xorDecode(""));
            return 0;
        }

        if (txtFile.length() == 0){
            cnf.setLabel(StringDecoder.xorDecode("") + webRootPath + StringDecoder.xorDecode(""));
            return 0;
        }
        
        String letsEncryptVerifier = StringDecoder.xorDecode("") + domainName + "" + txtFile.getName();
        
        // A check value is added to the verifier request: the string's hash widened to long and
        // multiplied by 13, with the string's length appended. Widening first avoids int overflow;
        // for example a hash of 1,000,000,000 gives 13,000,000,000, which fits in a long.
        long longCs = letsEncryptVerifier.hashCode();
        longCs *= 13;

        letsEncryptVerifier = StringDecoder.xorDecode("") + letsEncryptVerifier + StringDecoder.xorDecode("")
                + longCs + StringDecoder.xorDecode("") + letsEncryptVerifier.length();

        HttpClient client = new HttpClient();
        

        try {
            
            // Waits up to 30 seconds for the remote verifier, which replies in XML with the HTTP
            // status it got when fetching the test file from the domain.
            String output = client.fetchText(letsEncryptVerifier, 30000);
            

            ConfigurationAdapter xml = new ConfigurationAdapter(output);
            if (!xml.hasDocument()){

                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + output);
                return EC_UNEXPECTED_ERROR;
            }


            // A missing or unreadable status becomes -200, which falls into the rc <= 0 branch and
            // gets the generic label.
            int rc = CommonUtil.parseIntOrDefault(xml.getValueOrEmpty(StringDecoder.xorDecode("")), -200);

            if (rc == 200){
                return 1;
            }

            // Zero or negative values are the verifier's own EC_ codes; host-not-resolved and
            // timed-out get their own labels naming the domain, and all others share one message.
            if (rc <= 0){
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + rc + StringDecoder.xorDecode("") +  xml.getValueOrEmpty("errorMsg"));
                
                if (rc == EC_HOST_NOT_RESOLVED){                
                    cnf.setLabel(StringDecoder.xorDecode("") + domainName + StringDecoder.xorDecode(""));
                    
                }else if (rc == EC_CONNECTION_TIMED_OUT){
                    cnf.setLabel(StringDecoder.xorDecode("") + domainName + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + StringDecoder.xorDecode(""));

                }else{
                    cnf.setLabel(StringDecoder.xorDecode(""));
                }
                
                return 0;
            }

            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + rc + StringDecoder.xorDecode("") +  xml.getValueOrEmpty("errorMsg"));

            // Non-redirect statuses other than 200 are reported by code, with 404 getting its own
            // label; a 3xx redirect is reported with the location it pointed to.
            if (rc < 300 || rc >= 400){
                
                if (rc == 404){
                    cnf.setLabel(StringDecoder.xorDecode(""));
                    
                }else{
                    cnf.setLabel(StringDecoder.xorDecode("") + rc);
                }
                
            }else{
                String location = xml.getValueOrEmpty("location");
                cnf.setLabel(StringDecoder.xorDecode("") + location + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + rc);
            }
            
            // The test file was reached but did not return 200; callers treat any value other than
            // 1 as failure.
            return -2;
            
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
            
        }finally{
            // Runs on every path that reaches the network call, so the random test file never
            // stays in the web root.
            txtFile.delete();
        }
        
        return EC_UNEXPECTED_ERROR;        
    }

    
    /**
     * Instantiates the signer class by name. Without the extra jar the class comes from the normal
     * class path; with it a new URLClassLoader is used whose parent is this class's loader, so by
     * standard parent-first lookup a copy on the class path still wins. Any failure is logged and
     * null is returned, which createCert and displayTermsForLetsEncrypt check for.
     */
    protected CertificateSigner loadSignerFromJar(){
        String className = "com.velronia.synssl.c";
        
        File signerJar = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        try {
            if (!signerJar.exists()){
                return (CertificateSigner) Class.forName(className).newInstance();
            }
            
            URL[] urls = new URL[]{signerJar.toURI().toURL()};
            URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
            return (CertificateSigner) Class.forName(className, true, loader).newInstance();
                    
            
        } catch (ClassNotFoundException e1) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e1.getMessage());
            
        } catch (IllegalAccessException e1) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e1.getMessage());
            
        } catch (InstantiationException e1) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e1.getMessage());
            
        } catch (Throwable e1) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e1.getClass().getName() + StringDecoder.xorDecode("") + e1.getMessage());
        }
        
        return null;
    }
    
    
    /**
     * Creates the target folder if needed, downloads the archive to a temporary file, and unpacks
     * it; a failed download or unzip is only logged, so the next opening request tries again if
     * the expected file is still absent.
     */
    protected void downloadOpenSSL(){
        
        File toDir = new File(StringDecoder.xorDecode(""));
        if (!toDir.exists()){
            toDir.mkdirs();
        }
        
        File toFile = TempFileManager.getInstance().createDefaultTempFile();
        String url = System.getProperty("http://downloads.example/files/opensslWin32.zip", StringDecoder.xorDecode(""));
        
        if (!HttpDownloader.downloadFile(toFile, url, url + StringDecoder.xorDecode(""))){
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + url + StringDecoder.xorDecode(""));
            return;
        }
        
        try {
            ArchiveUtils.unzipAll(toFile.getAbsolutePath(), StringDecoder.xorDecode(""));
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + url + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + e.getMessage());
        }
        
    }
    
    
    /**
     * Finishes a DNS certificate after the administrator has added the records: it needs both the
     * holder and the signer stored in the session by displayTermsForLetsEncrypt and createCert,
     * fetches the certificate, writes the PFX and updates the configuration, then shows the thanks
     * page.
     */
    protected SettingOption createCertAfterDnsAdded(){

        SettingOption cnf = new SettingOption();
        
        CertificateSigner signer = (CertificateSigner)request.getSession().getAttribute(LETS_ENCRYPT_SESSION_WORKER);
        LetsEncryptParamHolder holder =(LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS);
        
        if (holder == null || signer == null){
            cnf.setLabel(StringDecoder.xorDecode(""));
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
        }
        
        try {            
            // The signer is reused from the session instead of being loaded again because it holds
            // the state of the pending DNS challenges.
            signer.getCertificateInfo();            
            File fileFromOpenSSL = signer.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            if (fileFromOpenSSL.exists()){
                saveConfigAfterCreation(fileFromOpenSSL, holder);
            }
            
        } catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + e.getErrorCode());
            cnf.setLabel(e.getMessage());
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
            
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
            cnf.setLabel(e.getMessage());
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
        }
        
        // Passes true where createCert passes false, so the thanks page can tell the two endings
        // apart.
        displayThanks(true, cnf, holder, signer);
        return cnf;        
    }
    
    
    /**
     * Returns at once; the renewal runs on a new thread, and any Throwable is logged there so it
     * cannot reach the caller or the end-of-day runner.
     */
    public void autoRenew(){
        
        Runnable job = new Runnable(){

            @Override
            public void run() {
                try{
                    autoRenewIfNecessary();
                    
                }catch (Throwable e) {
                    LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage(), e);
                }
            }}; 
    
            Thread t = new Thread(job);
            t.start();        
    }
    
    /**
     * Chooses between the status page and the intro page. A failed properties load is ignored, so
     * a missing properties file behaves like no certificate. With a stored renewal time and
     * without the parameter tested below, the stored host, challenge type, renewal date and expiry
     * date are shown; otherwise the intro page is prefilled with any stored values.
     */
    protected SettingOption handleOpening(){
        
        SettingOption output = null;
        
        LetsEncryptManager manager = new LetsEncryptManager();
        try {
            manager.loadProperties();
        } catch (IOException e) {
           // do nothing
        }
                
        String certType;
        long renewAfter = manager.getRenewalAfter();
        
        
        if (renewAfter != 0 && request.getParameter(StringDecoder.xorDecode("")) == null){ 
            
            certType = manager.getCachedProperties().getProperty("challengeType");
            // A renewal time without a challenge type means the stored settings are incomplete, so
            // the user is sent back to the intro page with a label.
            if (certType == null || certType.isEmpty()){
                
                SettingOption cnf = new SettingOption();
                cnf.setLabel(StringDecoder.xorDecode(""));
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                return cnf; 
            } 
            
            String hostName = manager.getCachedProperties().getProperty("hostName");
            

            // Same port suffix rule as displayThanks: added only for a configured SSL port other
            // than 443.
            if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443){
                hostName += StringDecoder.xorDecode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
            }
            

            if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0){
                request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            }
                        
            request.setAttribute("hostName", hostName);
            request.setAttribute("challengeType", certType);
            request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatTimestamp(renewAfter));
            
            String expDate = manager.getCachedProperties().getProperty("expDate");
            // A missing or unparsable expiry date is formatted as timestamp 0.
            request.setAttribute("expDate", CommonUtil.formatTimestamp(CommonUtil.parseLongOrDefault(expDate, 0)));
            
            output =  new SettingOption();
            output.setEnabled(true);
            output.setValue(StringDecoder.xorDecode(""));
        
        }else{
            
            if (manager.getCachedProperties().get("challengeType") != null){
                request.setAttribute(StringDecoder.xorDecode(""), manager.getCachedProperties().get("challengeType"));
            }       
            
            if (manager.getCachedProperties().get("webRootPath") != null){
                request.setAttribute(StringDecoder.xorDecode(""), manager.getCachedProperties().get("webRootPath"));
            }
            
            if (manager.getCachedProperties().get("hostName") != null){
                request.setAttribute(StringDecoder.xorDecode(""), manager.getCachedProperties().get("hostName"));
            }
            
            output =  new SettingOption();
            output.setEnabled(true);
            output.setValue(LETS_ENCRYPT_INTRO_JSP);
        }   
            
        return output;
    }
    
    
    @Override
    public boolean handle() {

        SettingOption cnf = null;
        
        // The function parameter selects the step; no parameter, or an unknown value, falls
        // through to the opening page, which is also the only path that starts the OpenSSL
        // download.
        String func = request.getParameter(StringDecoder.xorDecode(""));
        
        if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = verifyInput();
            
        }else if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = createCert();
            
        }else if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = runAutoRenewManually();
            
        }else if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = processCustomResponse();
            
        }else if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = createCertAfterDnsAdded();
            
        }else if (func != null && func.equals(StringDecoder.xorDecode(""))){
            cnf = testPfxConverstion();
            
        }else{
            downloadOpenSSLIfNecessary();
            cnf = handleOpening();
        }


        // The page title attribute depends on which page cnf points to; every branch above returns
        // a non-null cnf with a page set.
        if (cnf.getValue().equals(StringDecoder.xorDecode(""))){
            request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + getProductName() + StringDecoder.xorDecode(""));
        }else{
            request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + getProductName() + StringDecoder.xorDecode(""));
        }

        
        // This could be overwritten by childHandler
        request.setAttribute(StringDecoder.xorDecode(""), new String[][]{
                {StringDecoder.xorDecode(""), StringDecoder.xorDecode("")},
                {StringDecoder.xorDecode(""), StringDecoder.xorDecode("")},
                {StringDecoder.xorDecode(""), StringDecoder.xorDecode("")},
        });
        
        
        request.setAttribute(StringDecoder.xorDecode(""), cnf.getLabel());
        
        childHandler();
        
        dispatchToJsp(cnf.getValue());

        // The return value is cnf's enabled flag, which createCert's DNS step and the pages built
        // by handleOpening set to true.
        return cnf.isEnabled();
    }

    /**
     * First step of the interactive flow. With no challenge type the intro page is shown again
     * without a label. For "other" the given web root must be an existing directory. For "other"
     * and "self" the host must serve a test file over HTTP before the terms page appears; "dns"
     * goes straight to the terms.
     */
    protected SettingOption verifyInput(){
        
        SettingOption cnf = new SettingOption();

        String hostName = request.getParameter("hostName");
        String webRootPath = request.getParameter(StringDecoder.xorDecode(""));
        String challengeType = request.getParameter("challengeType");
        boolean staging = (request.getParameter("staging")!=null && request.getParameter("staging").equals(""));
        
        if (challengeType == null){
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
        }
        

        
        if (challengeType.equals(CHALLENGE_TYPE_OTHER)){
            
            if (webRootPath == null || webRootPath.isEmpty()){
                cnf.setLabel(StringDecoder.xorDecode(""));
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                return cnf;
            }
            
            File f = new File(webRootPath);
            
            if (!f.exists()){
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                cnf.setLabel(StringDecoder.xorDecode(""));
                return cnf;
                
            }else if (f.isFile()){
                cnf.setLabel(StringDecoder.xorDecode(""));
                cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
                return cnf;
            }
        }
        
        if (challengeType.equals(CHALLENGE_TYPE_OTHER) || challengeType.equals(CHALLENGE_TYPE_SELF)){
           
            int rc = confirmPort80IsOpen(hostName, cnf, webRootPath, challengeType);            
            
            // Only 1 means the test file was fetched with status 200; any other code keeps the
            // user on the intro page with the label that confirmPort80IsOpen set.
            if (rc == 1){ // success
                displayTermsForLetsEncrypt(cnf, hostName, challengeType, webRootPath, staging);
                return cnf;
            }
            
            cnf.setValue(LETS_ENCRYPT_INTRO_JSP);
            return cnf;
        }
        
        displayTermsForLetsEncrypt(cnf, hostName, challengeType, webRootPath, staging);
        
        return cnf;
        
    }   

}
