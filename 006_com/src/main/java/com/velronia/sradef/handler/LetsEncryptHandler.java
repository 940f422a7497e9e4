/*
 * Runs a multi-step web flow for getting a Let's Encrypt certificate, and an unattended daily
 * renewal of it. handle() reads an action parameter and passes control to one step method. Each
 * step returns a ValueHolder2: its value names the JSP to forward to, its label carries a user
 * message, and its enabled flag becomes handle's result. Between requests, the host name,
 * challenge type, web root path and staging flag travel in the HTTP session as a
 * LetsEncryptParamHolder, and the DNS flow also parks its configured certificate manager there. A
 * successful issue exports a PFX to a temporary path, writes keystore settings to AppConfig and
 * records renewal properties, while subclasses supply the product name, PFX paths and mail
 * sending.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.LetsEncryptParams;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.FileDownloader;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.ValueHolder2;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public abstract class LetsEncryptHandler extends BaseRequestHandler {
    protected static final String CHALLENGE_TYPE_OTHER = "other";
    protected static final String LETS_ENCRYPT_INTRO_JSP = "LetsEncryptIntro.jsp";
    protected static final String CHALLENGE_TYPE_SELF = "self";
    public static final int EC_UNEXPECTED_ERROR = -1;
    protected static final String LETS_ENCRYPT_THANKS_JSP = "LetsEncryptThanks.jsp";
    protected static final String LETS_ENCRYPT_SESSION_PARAMS = "LetsEncryptSessionParams";
    public static final int EC_ILLEGAL_ARGS = -6;
    private static final String LOG_TAG = "LetsEncHandler";
    protected static final String LETS_ENCRYPT_SESSION_WORKER = "LetsEncryptSessionWorker";
    protected static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT";
    public static final int EC_GENERIC_ERROR = -100;
    public static final int EC_CONNECTION_TIMED_OUT = -4;
    /**
     * autoRenewIfNecessary compares the result of sendEmail against this value to decide whether
     * to log a mail failure.
     */
    protected static final int EMAIL_FAILED = 3;
    public static final int EC_HOST_NOT_RESOLVED = -2;
    public static final int EC_URL_MALFORMED = -3;
    protected static final String CHALLENGE_TYPE_DNS = "dns";
    /**
     * Read once from the "password" system property when the class loads, with "password" as the
     * default. The same value is passed to every PFX export and written to AppConfig as the
     * keystore password.
     */
    protected static final String CERT_PASSWORD = System.getProperty("password", "password");
    public static final int EC_SSL_EXCEPTION = -7;
    public static final int EC_GENERIC_IO_ERROR = -5;

    /**
     * Checks that the host is reachable over plain HTTP by writing a random test file into the web
     * root and fetching a URL built from the host name and the file name. Returns 1 when the
     * response reports status 200. Returns 0 when the file could not be written or the response
     * reports a non-positive status. Returns -1 when the response is not loadable XML or an
     * IOException occurs. Returns -2 for any positive status other than 200. Every result except 1
     * and -1 also puts a message in the holder's label.
     */
    protected int confirmPort80IsOpen(String hostName, ValueHolder2 valueHolder2, String webRootPath, String challengeType) {
        String webRootPathToUse = webRootPath;
        // The "self" challenge ignores the supplied path and always serves from the built-in web
        // root.
        if (challengeType.equals(CHALLENGE_TYPE_SELF)) {
            webRootPathToUse = WEB_ROOT_DIR;
        }
        File testFile;
        // A missing or empty file means the write did not succeed, so the method names the
        // directory in the label and returns before any network call.
        if (!(testFile = createTestFile(webRootPathToUse)).exists() || testFile.length() == 0L) {
            valueHolder2.setLabel(StringDecoder.decode("") + webRootPathToUse + StringDecoder.decode(""));
            return 0;
        }
        String string;
        long hashCode;
        // The int hash is stored in a long, so multiplying it by 13L cannot overflow. For example,
        // a hash of 100 puts 1300 into the query, followed by the length of the concatenated
        // string.
        hashCode = (string = StringDecoder.decode("") + hostName + "" + testFile.getName()).hashCode();
        string = StringDecoder.decode("") + string + StringDecoder.decode("") + (hashCode * 13L) + StringDecoder.decode("") + string.length();
        HttpClient httpClient = new HttpClient();
        try {
            String fetchTextWithTimeout;
            XmlConfig xmlConfig;
            int parseIntOrDefault;
            // Waits at most 30000 ms. The response must parse as XML, otherwise the raw text is
            // logged and -1 is returned.
            if (!(xmlConfig = new XmlConfig(fetchTextWithTimeout = httpClient.fetchTextWithTimeout(string, 30000))).isLoaded()) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + fetchTextWithTimeout);
                return -1;
            }
            // A status that is missing or not numeric becomes -200. That value falls into the
            // non-positive branch below, which hits the final else and returns 0.
            if ((parseIntOrDefault = FileUtils.parseIntOrDefault(xmlConfig.getValue(StringDecoder.decode("")), -200)) == 200) {
                return 1;
            }
            if (parseIntOrDefault > 0) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + parseIntOrDefault + StringDecoder.decode("") + xmlConfig.getValue("errorMsg"));
                // A 3xx redirect reports the target from the "location" element together with the
                // code, and 404 gets its own message. Every positive non-200 status returns -2.
                if (parseIntOrDefault >= 300 && parseIntOrDefault < 400) {
                    valueHolder2.setLabel(StringDecoder.decode("") + xmlConfig.getValue("location") + StringDecoder.decode("") + StringDecoder.decode("") + parseIntOrDefault);
                    return -2;
                }
                if (parseIntOrDefault == 404) {
                    valueHolder2.setLabel(StringDecoder.decode(""));
                    return -2;
                }
                valueHolder2.setLabel(StringDecoder.decode("") + parseIntOrDefault);
                return -2;
            }
            LoggingFW.log(40000, this, StringDecoder.decode("") + parseIntOrDefault + StringDecoder.decode("") + xmlConfig.getValue("errorMsg"));
            // The values -2 and -4 equal EC_HOST_NOT_RESOLVED and EC_CONNECTION_TIMED_OUT, so the
            // label names the host for those two cases.
            if (parseIntOrDefault == -2) {
                valueHolder2.setLabel(StringDecoder.decode("") + hostName + StringDecoder.decode(""));
            } else if (parseIntOrDefault == -4) {
                valueHolder2.setLabel(StringDecoder.decode("") + hostName + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode(""));
            } else {
                valueHolder2.setLabel(StringDecoder.decode(""));
            }
            return 0;
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return -1;
        } finally {
            // Runs on every path that reaches the try block, so the test file is removed whether
            // the check passed, failed or threw.
            testFile.delete();
        }
    }

    /**
     * Builds the landing page. Saved certificate properties are loaded, and a load failure is
     * ignored so the client's current state is used. If a renewal time is recorded and a
     * particular request parameter is absent, the page shows the existing certificate. It reports
     * it as enabled when a challenge type was saved, and as a labelled intro page otherwise. In
     * every other case the intro form is pre-filled from whichever saved properties exist, and the
     * result is enabled.
     */
    protected ValueHolder2 handleOpening() {
        com.velronia.commons.letsencrypt.LetsEncryptClient letsEncryptClient = new com.velronia.commons.letsencrypt.LetsEncryptClient();
        try {
            letsEncryptClient.loadProperties();
        } catch (IOException ignore) {
            // continue without saved certificate properties
        }
        long renewalAfter;
        if ((renewalAfter = letsEncryptClient.getRenewalAfter()) != 0L && request.getParameter(StringDecoder.decode("")) == null) {
            String property;
            if ((property = letsEncryptClient.getProperties().getProperty("challengeType")) != null && !property.isEmpty()) {
                String string = letsEncryptClient.getProperties().getProperty("hostName");
                // The SSL port is appended only when it is configured as a positive value other
                // than 443. For example, 8443 yields the host name, a separator, then 8443. Port
                // 443 or an unset port (-1) leaves the bare host name.
                if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0
                        && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
                    string = string + StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
                }
                // An unconfigured SSL port (0 or below, default -1) adds an extra attribute for
                // the page.
                if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
                    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                request.setAttribute("hostName", string);
                request.setAttribute("challengeType", property);
                request.setAttribute(StringDecoder.decode(""), FileUtils.formatTimestamp(renewalAfter));
                // A missing or unparsable expDate is formatted as timestamp 0.
                request.setAttribute("expDate", FileUtils.formatTimestamp(FileUtils.parseLongOrDefault(letsEncryptClient.getProperties().getProperty("expDate"), 0L)));
                ValueHolder2 valueHolder2;
                (valueHolder2 = new ValueHolder2()).setEnabled(true);
                valueHolder2.setValue(StringDecoder.decode(""));
                return valueHolder2;
            }
            ValueHolder2 valueHolder21;
            (valueHolder21 = new ValueHolder2()).setLabel(StringDecoder.decode(""));
            valueHolder21.setValue(LETS_ENCRYPT_INTRO_JSP);
            return valueHolder21;
        }
        // Each form attribute is set only when that property was saved, so absent values leave the
        // field empty.
        if (letsEncryptClient.getProperties().get("challengeType") != null) {
            request.setAttribute(StringDecoder.decode(""), letsEncryptClient.getProperties().get("challengeType"));
        }
        if (letsEncryptClient.getProperties().get("webRootPath") != null) {
            request.setAttribute(StringDecoder.decode(""), letsEncryptClient.getProperties().get("webRootPath"));
        }
        if (letsEncryptClient.getProperties().get("hostName") != null) {
            request.setAttribute(StringDecoder.decode(""), letsEncryptClient.getProperties().get("hostName"));
        }
        ValueHolder2 valueHolder22;
        (valueHolder22 = new ValueHolder2()).setEnabled(true);
        valueHolder22.setValue(LETS_ENCRYPT_INTRO_JSP);
        return valueHolder22;
    }

    /**
     * Builds a fresh client and reads its renewal time without calling loadProperties.
     * autoRenewIfNecessary treats a result of 0 as meaning no certificate has been issued.
     */
    public long getNextRenewalDate() {
        return new com.velronia.commons.letsencrypt.LetsEncryptClient().getRenewalAfter();
    }

    /**
     * Hook that handle calls after all request attributes are set and just before the JSP
     * dispatch. It does nothing here.
     */
    protected void childHandler() {
    }

    /**
     * Handles one of the dispatch actions. By default it just shows the landing page, and a
     * subclass can override it.
     */
    protected ValueHolder2 processCustomResponse() {
        return handleOpening();
    }

    /**
     * A DNS challenge always gets one fixed body, whatever the success or autoRun flags say,
     * because autoRenewIfNecessary mails it instead of renewing. For the other challenge types, a
     * template file in the config folder, chosen by success and autoRun, replaces the built-in
     * text when it exists and can be read. If the read fails, the error is logged and the built-in
     * text with the host name is used. The failure body also carries errorCode.
     */
    protected String getEmailBody(String hostName, String challengeType, String errorCode, boolean success, boolean autoRun) {
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
            return StringDecoder.decode("") + getProductName() + StringDecoder.decode("") + StringDecoder.decode("");
        }
        File file;
        if (success) {
            if (autoRun) {
                if ((file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""))).exists()) {
                    try {
                        return FileUtils.readFileToString(file);
                    } catch (IOException e) {
                        LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
                    }
                }
                return StringDecoder.decode("") + hostName + StringDecoder.decode("") + getProductName() + StringDecoder.decode("");
            }
            if ((file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""))).exists()) {
                try {
                    return FileUtils.readFileToString(file);
                } catch (IOException e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
                }
            }
            return StringDecoder.decode("") + hostName + StringDecoder.decode("") + StringDecoder.decode("") + getProductName() + StringDecoder.decode("");
        }
        if ((file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""))).exists()) {
            try {
                return FileUtils.readFileToString(file);
            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
            }
        }
        return StringDecoder.decode("") + hostName + StringDecoder.decode("") + errorCode;
    }

    /**
     * Path that every exportPfx call writes the new PFX to. renamePfxIfNecessary later moves it to
     * getPfxFilePath.
     */
    protected abstract String getPfxFilePathTemp();

    /**
     * Validates the first form step. With no challenge type, the intro page is shown again without
     * a message. The "other" type needs a non-empty path to an existing directory on the server.
     * Any type other than "other" or "self", such as DNS, skips the HTTP reachability test and
     * goes straight to the next step.
     */
    protected ValueHolder2 verifyInput() {
        ValueHolder2 valueHolder2 = new ValueHolder2();
        String parameter = request.getParameter("hostName");
        String parameter2 = request.getParameter(StringDecoder.decode(""));
        String parameter3 = request.getParameter("challengeType");
        boolean b = request.getParameter("staging") != null && request.getParameter("staging").equals("");
        if (parameter3 == null) {
            valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
            return valueHolder2;
        }
        if (parameter3.equals(CHALLENGE_TYPE_OTHER)) {
            if (parameter2 == null || parameter2.isEmpty()) {
                valueHolder2.setLabel(StringDecoder.decode(""));
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return valueHolder2;
            }
            final File file;
            if (!(file = new File(parameter2)).exists()) {
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                valueHolder2.setLabel(StringDecoder.decode(""));
                return valueHolder2;
            }
            // The path must be a directory, because the test file and the challenge files are
            // written inside it.
            if (file.isFile()) {
                valueHolder2.setLabel(StringDecoder.decode(""));
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return valueHolder2;
            }
        }
        if (!parameter3.equals(CHALLENGE_TYPE_OTHER) && !parameter3.equals(CHALLENGE_TYPE_SELF)) {
            displayTermsForLetsEncrypt(valueHolder2, parameter, parameter3, parameter2, b);
            return valueHolder2;
        }
        // Only result 1 moves on. For 0 and -2, confirmPort80IsOpen has already set a label.
        // Result -1 returns to the intro page with no label.
        if (this.confirmPort80IsOpen(parameter, valueHolder2, parameter2, parameter3) == 1) {
            displayTermsForLetsEncrypt(valueHolder2, parameter, parameter3, parameter2, b);
            return valueHolder2;
        }
        valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
        return valueHolder2;
    }

    /**
     * Creates the certificate manager by reflection from the class named in className. When the
     * jar file is absent, the class comes from this handler's own class loader. Otherwise a
     * URLClassLoader is built over the jar with this class's loader as parent. Parent-first
     * delegation means a copy of the class on the parent's path wins over the one in the jar. Any
     * failure is logged and null is returned, and every caller checks for null except
     * testPfxConverstion.
     */
    protected com.velronia.commons.letsencrypt.CertificateManager loadSignerFromJar() {
        final String className = "com.velronia.synssl.A";
        final File path_TO_SIGNER = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            if (!path_TO_SIGNER.exists()) {
                return (com.velronia.commons.letsencrypt.CertificateManager) Class.forName(className).newInstance();
            }
            final URL[] array = new URL[1];
            final int n = 0;
            final URL toURL = path_TO_SIGNER.toURI().toURL();
            array[n] = toURL;
            final URLClassLoader urlClassLoader = new URLClassLoader(array, this.getClass().getClassLoader());
            final String s = className;
            final boolean b = true;
            final ClassLoader classLoader = urlClassLoader;
            return (com.velronia.commons.letsencrypt.CertificateManager) Class.forName(s, b, classLoader).newInstance();
        } catch (ClassNotFoundException ex2) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex2.getMessage());
        } catch (IllegalAccessException ex3) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex3.getMessage());
        } catch (InstantiationException ex4) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex4.getMessage());
        } catch (Throwable t) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
        }
        return null;
    }

    /**
     * Picks one of three fixed subjects, checked in this order: DNS challenge, success, failure.
     */
    protected String getEmailSubject(String challengeType, boolean success) {
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
            return StringDecoder.decode("");
        }
        if (success) {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }

    /**
     * Records the finished request in the manager's properties and saves them, then fills the
     * thanks page. A save failure is only logged, and the page is still shown. The flag b is true
     * when called from the DNS path and false from createCert. The enabled flag is left untouched.
     */
    protected void displayThanks(boolean b, ValueHolder2 valueHolder2, LetsEncryptParamHolder letsEncryptParamHolder, com.velronia.commons.letsencrypt.CertificateManager certificateManager) {
        // The renewal interval in days comes from a system property, with 80 as the default. For
        // 80 days that is 80 × 86,400,000 = 6,912,000,000 ms. The long literal matters, because
        // the same product in int would overflow once the day count passes 24.
        int renewDays = FileUtils.parseIntOrDefault(System.getProperty(""), 80);
        certificateManager.getProperties().put("challengeType", String.valueOf(letsEncryptParamHolder.challengeType));
        certificateManager.getProperties().put("renewalAfter", String.valueOf(System.currentTimeMillis() + 86400000L * renewDays));
        String string = letsEncryptParamHolder.webRootPath;
        // Properties is a Hashtable and rejects null values, so a missing web root is stored as an
        // empty string.
        if (letsEncryptParamHolder.webRootPath == null) {
            string = "";
        }
        certificateManager.getProperties().put("webRootPath", string);
        certificateManager.getProperties().put("hostName", letsEncryptParamHolder.hostName);
        certificateManager.getProperties().put("staging", letsEncryptParamHolder.staging ? StringDecoder.decode("") : "false");
        try {
            certificateManager.saveProperties();
        } catch (SynSSLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        String string2 = letsEncryptParamHolder.hostName;
        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0
                && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
            string2 = string2 + StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
        }
        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        // Reports the absolute location of the relative "letsEncrypt" working directory, which
        // depends on the process's current directory.
        request.setAttribute(StringDecoder.decode(""), new File("letsEncrypt").getAbsolutePath());
        request.setAttribute(StringDecoder.decode(""), String.valueOf(b));
        request.setAttribute(StringDecoder.decode(""), FileUtils.formatTimestamp(System.currentTimeMillis() + 86400000L * renewDays));
        request.setAttribute(StringDecoder.decode(""), string2);
        request.setAttribute("staging", String.valueOf(letsEncryptParamHolder.staging));
        valueHolder2.setValue(LETS_ENCRYPT_THANKS_JSP);
    }

    /**
     * Runs the renewal check on a new thread so the caller, such as the end-of-day task, does not
     * wait for network work. Any Throwable is logged so that a failure does not vanish with the
     * thread. Inside run, "this" is the Runnable, not the handler.
     */
    public void autoRenew() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    autoRenewIfNecessary();
                } catch (Throwable t) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage(), t);
                }
            }
        }).start();
    }

    /**
     * Saves the form choices in the session before contacting the certificate authority, so
     * createCert can read them on the next request. It then sets up a manager and exposes its
     * directory URI to the page. A missing manager or a SynSSLException sends the user back to the
     * intro page with a message.
     */
    protected void displayTermsForLetsEncrypt(ValueHolder2 valueHolder2, String hostName, String challengeType, String webRootPath, boolean staging) {
        LetsEncryptParamHolder holder;
        (holder = new LetsEncryptParamHolder()).hostName = hostName;
        holder.challengeType = challengeType;
        holder.webRootPath = webRootPath;
        holder.staging = staging;
        // The same key as LETS_ENCRYPT_SESSION_PARAMS, which createCert and
        // createCertAfterDnsAdded read.
        request.getSession().setAttribute("LetsEncryptSessionParams", holder);
        try {
            com.velronia.commons.letsencrypt.CertificateManager instantiate = this.loadSignerFromJar();
            if (instantiate == null) {
                valueHolder2.setLabel(StringDecoder.decode(""));
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return;
            }
            instantiate.setup(this.getLetsEncryptParams(hostName, staging));
            final URI directoryUri;
            final String string = (directoryUri = instantiate.getDirectoryUri()).toString();
            request.setAttribute(StringDecoder.decode(""), string);
            valueHolder2.setValue(StringDecoder.decode(""));
        } catch (SynSSLException ex) {
            valueHolder2.setLabel(ex.getMessage());
            valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
        }
    }

    /**
     * Leaves request unassigned in this class. autoRenewIfNecessary and the concrete methods of
     * this class that it calls never read request.
     */
    public LetsEncryptHandler() {
    }

    /**
     * The name is an 8-character random token plus a fixed suffix. writeText's outcome is not
     * returned, so the caller detects a failed write by checking that the file exists and is not
     * empty.
     */
    protected File createTestFile(String webRootPathToUse) {
        final String string = FileUtils.randomToken(8) + StringDecoder.decode("");
        final File file = new File(webRootPathToUse, string);
        FileUtils.writeText(file, StringDecoder.decode(""));
        return file;
    }

    /**
     * A system property, when set, overrides the platform-dependent default location of the
     * OpenSSL executable passed to exportPfx.
     */
    protected String getPathForOpenSSL() {
        String string = null;
        if ((string = System.getProperty(StringDecoder.decode(""))) != null) {
            return string;
        }
        if (PlatformDetector.isOsFamilyA()) {
            string = StringDecoder.decode("");
        } else {
            string = StringDecoder.decode("");
        }
        return string;
    }

    /**
     * Only the first matching action runs. A missing or unknown action shows the landing page, and
     * first starts the background OpenSSL download when it is needed. The page title depends on
     * which JSP was chosen, and the label is passed to the page as its message. Each step method
     * here sets a value on every path. An override of processCustomResponse must do the same, or
     * the equals call below throws NullPointerException.
     */
    @Override
    public boolean handle() {
        ValueHolder2 handleOpening;
        final String parameter;
        if ((parameter = request.getParameter(StringDecoder.decode(""))) != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = verifyInput();
        } else if (parameter != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = createCert();
        } else if (parameter != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = runAutoRenewManually();
        } else if (parameter != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = processCustomResponse();
        } else if (parameter != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = createCertAfterDnsAdded();
        } else if (parameter != null && parameter.equals(StringDecoder.decode(""))) {
            handleOpening = testPfxConverstion();
        } else {
            downloadOpenSSLIfNecessary();
            handleOpening = handleOpening();
        }
        if (handleOpening.getValue().equals(StringDecoder.decode(""))) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getProductName() + StringDecoder.decode(""));
        } else {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getProductName() + StringDecoder.decode(""));
        }
        request.setAttribute(StringDecoder.decode(""), new String[][]{{"Home", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}, {StringDecoder.decode(""), StringDecoder.decode("")}});
        request.setAttribute(StringDecoder.decode(""), handleOpening.getLabel());
        this.childHandler();
        this.dispatchToJsp(handleOpening.getValue());
        return handleOpening.isEnabled();
    }

    /**
     * Moves a freshly exported PFX from the temporary path to the final one. It returns false when
     * there is no temporary file, when the old final file cannot be deleted, or when the rename
     * fails. The old file is deleted first because File.renameTo may fail when the target exists
     * on some platforms.
     */
    public boolean renamePfxIfNecessary() {
        File toRename;
        if (!(toRename = new File(this.getPfxFilePathTemp())).exists()) {
            return false;
        }
        File f;
        if ((f = new File(this.getPfxFilePath())).exists() && !f.delete()) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
            return false;
        }
        if (toRename.renameTo(f)) {
            return true;
        }
        LoggingFW.log(40000, this, StringDecoder.decode("") + toRename + StringDecoder.decode("") + f + StringDecoder.decode(""));
        return false;
    }

    /**
     * Result codes: 0 means no renewal time is recorded, and 1 means renewal is not yet due. 2
     * means a DNS challenge, where the admin is mailed and nothing is renewed. 3 means the
     * certificate was renewed, the admin mailed and restartProcess called. 4 covers unreadable
     * properties, an unavailable manager or a failed issue. runAutoRenewManually maps each code to
     * a label.
     */
    protected int autoRenewIfNecessary() {
        LoggingFW.log(10000, "LetsEncHandler", StringDecoder.decode(""));
        final long nextRenewalDate;
        if ((nextRenewalDate = this.getNextRenewalDate()) == 0L) {
            LoggingFW.log(10000, "LetsEncHandler", StringDecoder.decode(""));
            return 0;
        }
        // Renewal is due once the recorded time is at or before now.
        if (nextRenewalDate > System.currentTimeMillis()) {
            LoggingFW.log(10000, "LetsEncHandler", StringDecoder.decode(""));
            return 1;
        }
        final com.velronia.commons.letsencrypt.LetsEncryptClient letsEncryptClient = new com.velronia.commons.letsencrypt.LetsEncryptClient();
        try {
            letsEncryptClient.loadProperties();
            LoggingFW.log(10000, "LetsEncHandler", StringDecoder.decode(""));
        } catch (IOException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
            return 4;
        }
        final String property;
        LoggingFW.log(10000, "LetsEncHandler", StringDecoder.decode("") + (property = letsEncryptClient.getProperties().getProperty("challengeType")));
        if (property.equals(CHALLENGE_TYPE_DNS)) {
            LoggingFW.log(20000, this, StringDecoder.decode(""));
            final String emailBody = this.getEmailBody("", property, (String) null, true, false);
            final String emailSubject = this.getEmailSubject(property, true);
            final int n = this.sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), emailSubject, emailBody);
            final int n2;
            // A mail failure is only logged. It does not change the returned code.
            if ((n2 = (n == EMAIL_FAILED) ? 1 : 0) != 0) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }
            final int n3 = 2;
            return n3;
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        final com.velronia.commons.letsencrypt.CertificateManager loadSignerFromJar;
        // The manager's saved properties supply the host, challenge type, staging flag and web
        // root, so if either call fails the renewal stops.
        if ((loadSignerFromJar = this.loadSignerFromJar()) == null || loadSignerFromJar.getProperties(true) == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return 4;
        }
        final LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
        holder.challengeType = loadSignerFromJar.getProperties().getProperty("challengeType");
        holder.hostName = loadSignerFromJar.getProperties().getProperty("hostName");
        holder.staging = loadSignerFromJar.getProperties().getProperty("staging", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
        holder.webRootPath = loadSignerFromJar.getProperties().getProperty("webRootPath");
        // Matches what displayThanks stores: a "self" certificate saved with an empty web root
        // falls back to the built-in root.
        if (holder.challengeType.equalsIgnoreCase(CHALLENGE_TYPE_SELF) && (holder.webRootPath == null || holder.webRootPath.isEmpty())) {
            holder.webRootPath = "htdocs/webapps/ROOT";
        }
        final String string;
        // createCertAutoRun returns null on success and an error message otherwise.
        if ((string = this.createCertAutoRun(loadSignerFromJar, holder)) == null) {
            LoggingFW.log(20000, this, StringDecoder.decode(""));
            final String emailBody2 = this.getEmailBody(holder.hostName, property, (String) null, true, true);
            final String emailSubject2 = this.getEmailSubject(property, true);
            final int n5 = 3;
            final int n6;
            // This 3 is the EMAIL_FAILED value. The 3 returned below is the separate "renewed"
            // result code.
            if ((n6 = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), emailSubject2, emailBody2)) == 3) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }
            // Hook that runs after a successful renewal and its mail. It is empty here.
            this.restartProcess();
            return n5;
        }
        LoggingFW.log(40000, this, StringDecoder.decode("") + string);
        final String emailBody3 = this.getEmailBody(holder.hostName, property, string, false, false);
        final String emailSubject3 = this.getEmailSubject(property, false);
        final int n7;
        if ((n7 = this.sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), emailSubject3, emailBody3)) == 3) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
        final int n8 = 4;
        return n8;
    }

    protected void restartProcess() {
    }

    /**
     * Runs the same check as autoRenew, but synchronously on the request thread. Codes outside 0
     * to 4 leave the label unset, and the intro page is always shown.
     */
    protected ValueHolder2 runAutoRenewManually() {
        final ValueHolder2 valueHolder2 = new ValueHolder2();
        final int autoRenewIfNecessary;
        switch (autoRenewIfNecessary = this.autoRenewIfNecessary()) {
            case 0: {
                valueHolder2.setLabel(StringDecoder.decode(""));
                break;
            }
            case 1: {
                valueHolder2.setLabel(StringDecoder.decode(""));
                break;
            }
            case 2: {
                valueHolder2.setLabel(StringDecoder.decode(""));
                break;
            }
            case 3: {
                valueHolder2.setLabel(StringDecoder.decode(""));
                break;
            }
            case 4: {
                valueHolder2.setLabel(StringDecoder.decode(""));
                break;
            }
        }
        valueHolder2.setValue("LetsEncryptIntro.jsp");
        return valueHolder2;
    }

    /**
     * The admin address is passed only when Mailer accepts it as valid, otherwise null. The
     * working directory is the relative "letsEncrypt", and the web root defaults to the built-in
     * root. Callers overwrite websiteRootPath for the "other" challenge type. Staging selects the
     * testing certificate type, which picks the staging authority URI.
     */
    protected LetEncryptParamImpl getLetsEncryptParams(String hostNAme, boolean staging) {
        String stringValue = null;
        if (Mailer.isValidEmailAddress(AppConfig.getInstance().getStringValue("adminEmail"))) {
            stringValue = AppConfig.getInstance().getStringValue("adminEmail");
        }
        final LetEncryptParamImpl letsEncryptParamImpl = new LetEncryptParamImpl(
                stringValue, hostNAme, "letsEncrypt", WEB_ROOT_DIR,
                staging ? LetsEncryptParams.LetsEncryptCertType.testing : LetsEncryptParams.LetsEncryptCertType.production);
        return letsEncryptParamImpl;
    }

    /**
     * Sends one mail. Its result is compared against EMAIL_FAILED.
     */
    protected abstract int sendEmail(String string, String string2, String string3);

    /**
     * Second DNS step, run after the user has published the DNS records. It needs both the
     * parameters and the configured manager that createCert left in the session, and otherwise
     * returns to the intro page with a message. The config is saved only when the exported PFX
     * file exists. The thanks page is shown with flag true whether or not the file exists.
     */
    protected ValueHolder2 createCertAfterDnsAdded() {
        final ValueHolder2 valueHolder2 = new ValueHolder2();
        final com.velronia.commons.letsencrypt.CertificateManager certificateManager = (com.velronia.commons.letsencrypt.CertificateManager) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_WORKER);
        final LetsEncryptParamHolder letsEncryptParamHolder;
        if ((letsEncryptParamHolder = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS)) != null && certificateManager != null) {
            try {
                certificateManager.getCertificate();
                final File pfxFile = certificateManager.exportPfx(this.getPathForOpenSSL(), this.getPfxFilePathTemp(), CERT_PASSWORD);
                if (pfxFile.exists()) {
                    this.saveConfigAfterCreation(pfxFile, letsEncryptParamHolder);
                }
            } catch (SynSSLException ex) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode("") + ex.getErrorCode());
                valueHolder2.setLabel(ex.getMessage());
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return valueHolder2;
            } catch (InvalidInputException ex2) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + ex2.getMessage());
                valueHolder2.setLabel(ex2.getMessage());
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return valueHolder2;
            }
            this.displayThanks(true, valueHolder2, letsEncryptParamHolder, certificateManager);
            return valueHolder2;
        }
        valueHolder2.setLabel(StringDecoder.decode(""));
        valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
        return valueHolder2;
    }

    public LetsEncryptHandler(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Issues a certificate from the parameters that displayTermsForLetsEncrypt stored in the
     * session. For DNS, the manager is set up and its challenges are sent to the page. The first
     * challenge is shown on its own and all challenges as type/URL pairs. The manager is kept in
     * the session for createCertAfterDnsAdded. Other challenge types finish here: the certificate
     * is fetched, the PFX exported, the config saved when the file exists, and the thanks page
     * shown with flag false.
     */
    protected ValueHolder2 createCert() {
        final ValueHolder2 valueHolder2 = new ValueHolder2();
        final LetsEncryptParamHolder letsEncryptParamHolder;
        if ((letsEncryptParamHolder = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS)) == null) {
            valueHolder2.setLabel(StringDecoder.decode(""));
            valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
            return valueHolder2;
        }
        final LetEncryptParamImpl letsEncryptParams = this.getLetsEncryptParams(letsEncryptParamHolder.hostName, letsEncryptParamHolder.staging);
        try {
            // Only "other" uses the path the user entered. "self" keeps the built-in web root set
            // by getLetsEncryptParams.
            if (letsEncryptParamHolder.challengeType.equals(CHALLENGE_TYPE_OTHER)) {
                letsEncryptParams.websiteRootPath = letsEncryptParamHolder.webRootPath;
            }
            final com.velronia.commons.letsencrypt.CertificateManager loadSignerFromJar;
            if ((loadSignerFromJar = this.loadSignerFromJar()) == null) {
                valueHolder2.setLabel(StringDecoder.decode(""));
                valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
                return valueHolder2;
            }
            loadSignerFromJar.setup(letsEncryptParams);
            if (letsEncryptParamHolder.challengeType.equals(CHALLENGE_TYPE_DNS)) {
                final List list = loadSignerFromJar.getChallenges();
                // An empty challenge list makes get(0) throw IndexOutOfBoundsException, which the
                // Throwable clause below turns into a label.
                request.setAttribute(StringDecoder.decode(""), ((Challenge) list.get(0)).getType());
                request.setAttribute(StringDecoder.decode(""), ((Challenge) list.get(0)).getUrl());
                final List<String[]> list2 = new ArrayList<String[]>();
                final Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    final Challenge challenge = (Challenge) iterator.next();
                    list2.add(new String[]{challenge.getType(), challenge.getUrl()});
                }
                request.setAttribute(StringDecoder.decode(""), list2);
                request.getSession().setAttribute(LETS_ENCRYPT_SESSION_WORKER, loadSignerFromJar);
                valueHolder2.setEnabled(true);
                valueHolder2.setValue(StringDecoder.decode(""));
                return valueHolder2;
            }
            loadSignerFromJar.getPendingCertificate();
            final File pfxFile = loadSignerFromJar.exportPfx(this.getPathForOpenSSL(), this.getPfxFilePathTemp(), CERT_PASSWORD);
            if (pfxFile.exists()) {
                this.saveConfigAfterCreation(pfxFile, letsEncryptParamHolder);
            }
            this.displayThanks(false, valueHolder2, letsEncryptParamHolder, loadSignerFromJar);
            return valueHolder2;
        } catch (SynSSLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode("") + ex.getErrorCode());
            valueHolder2.setLabel(ex.getMessage());
            valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
            return valueHolder2;
        } catch (Throwable ex2) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex2.getMessage() + StringDecoder.decode("") + ex2.getClass().getName());
            valueHolder2.setLabel(ex2.getMessage());
            valueHolder2.setValue(LETS_ENCRYPT_INTRO_JSP);
            return valueHolder2;
        }
    }

    /**
     * Starts a download only on platform family A, and only when the expected file is not present.
     * It runs on its own thread so the landing page is not delayed.
     */
    public void downloadOpenSSLIfNecessary() {
        if (PlatformDetector.isOsFamilyA() && !new File(StringDecoder.decode(""), StringDecoder.decode("")).exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadOpenSSL();
                }
            }).start();
        }
    }

    /**
     * Points AppConfig at the final PFX path, not the temporary one that exportPfx wrote, so
     * renamePfxIfNecessary must move the file before the settings match the disk. The password key
     * is registered with addEncryptedName before its value is set. All values are written before a
     * single saveConfig.
     */
    protected void saveConfigAfterCreation(final File pfxFile, final LetsEncryptParamHolder letsEncryptParamHolder) throws InvalidInputException {
        AppConfig.getInstance().addEncryptedName("SslCertificatePassword");
        AppConfig.getInstance().setConfigValue("SslCertificateFileName", this.getPfxFilePath(), (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertificatePassword", LetsEncryptHandler.CERT_PASSWORD, (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertKeystoreType", StringDecoder.decode(""), (short) 1);
        AppConfig.getInstance().saveConfig();
    }

    /**
     * Inserted into mail bodies and the page title.
     */
    protected abstract String getProductName();

    /**
     * Re-exports a PFX from the saved properties without asking for a new certificate, then saves
     * the config if the file was produced. It always returns the intro page. A label is set only
     * when the properties cannot be loaded or SynSSLException is thrown.
     */
    protected ValueHolder2 testPfxConverstion() {
        final ValueHolder2 valueHolder2 = new ValueHolder2();
        valueHolder2.setValue("LetsEncryptIntro.jsp");
        final com.velronia.commons.letsencrypt.LetsEncryptClient letsEncryptClient = new com.velronia.commons.letsencrypt.LetsEncryptClient();
        try {
            letsEncryptClient.loadProperties();
        } catch (IOException ex) {
            valueHolder2.setLabel(StringDecoder.decode(""));
            return valueHolder2;
        }
        final LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
        holder.challengeType = letsEncryptClient.getProperties().getProperty("challengeType");
        holder.hostName = letsEncryptClient.getProperties().getProperty("hostName");
        holder.staging = letsEncryptClient.getProperties().getProperty("staging").equals(StringDecoder.decode(""));
        holder.webRootPath = letsEncryptClient.getProperties().getProperty("webRootPath");
        final LetEncryptParamImpl letsEncryptParams = this.getLetsEncryptParams(holder.hostName, holder.staging);
        final com.velronia.commons.letsencrypt.CertificateManager loadSignerFromJar = this.loadSignerFromJar();
        try {
            loadSignerFromJar.setup(letsEncryptParams);
            final File pfxFile;
            if (!(pfxFile = loadSignerFromJar.exportPfx(this.getPathForOpenSSL(), this.getPfxFilePathTemp(), LetsEncryptHandler.CERT_PASSWORD)).exists()) {
                return valueHolder2;
            }
            this.saveConfigAfterCreation(pfxFile, holder);
        } catch (SynSSLException ex) {
            valueHolder2.setLabel(ex.getMessage() + StringDecoder.decode("") + ex.getErrorCode());
        } catch (InvalidInputException ex2) {
            ex2.printStackTrace();
        }
        return valueHolder2;
    }

    /**
     * Creates the target directory if needed, then downloads an archive into a fresh temporary
     * file. The source location comes from a system property lookup with a StringDecoder default.
     * On success the archive is unzipped into the directory, and unzip errors are logged. A failed
     * download is logged and nothing is extracted.
     */
    protected void downloadOpenSSL() {
        File dir;
        if (!(dir = new File(StringDecoder.decode(""))).exists()) {
            dir.mkdirs();
        }
        final File temp = TempFileManager.getInstance().createDefaultTempFile();
        final String system = System.getProperty("http://xeams.com/files/opensslWin32.zip", StringDecoder.decode(""));
        if (FileDownloader.downloadTo(temp, system, system + StringDecoder.decode(""))) {
            try {
                ZipUtils.unzipArchive(temp.getAbsolutePath(), StringDecoder.decode(""));
            } catch (VelroniaException ex) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + system + StringDecoder.decode("") + StringDecoder.decode("") + ex.getMessage());
            }
            return;
        }
        LoggingFW.log(40000, this, StringDecoder.decode("") + system + StringDecoder.decode(""));
    }

    /**
     * Unattended issue for renewal. It returns null on success and a message otherwise. A holder
     * without a host or challenge type returns a fixed message without contacting the authority. A
     * NullPointerException gets its own fixed message, and any other Throwable returns its own
     * message.
     */
    protected String createCertAutoRun(final com.velronia.commons.letsencrypt.CertificateManager certificateManager, final LetsEncryptParamHolder letsEncryptParamHolder) {
        try {
            if (letsEncryptParamHolder.isValid()) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + letsEncryptParamHolder.hostName + StringDecoder.decode("") + letsEncryptParamHolder.staging);
                final LetEncryptParamImpl letsEncryptParams;
                (letsEncryptParams = this.getLetsEncryptParams(letsEncryptParamHolder.hostName, letsEncryptParamHolder.staging)).websiteRootPath = letsEncryptParamHolder.webRootPath;
                certificateManager.setup(letsEncryptParams);
                certificateManager.getPendingCertificate();
                // The same 80-day default and system property as displayThanks. The new renewal
                // time is put into the properties before the export.
                final int renewDays = FileUtils.parseIntOrDefault(System.getProperty(""), 80);
                certificateManager.getProperties().put("renewalAfter", String.valueOf(System.currentTimeMillis() + 86400000L * renewDays));
                LoggingFW.log(20000, this, StringDecoder.decode(""));
                final File pfxFile;
                if ((pfxFile = certificateManager.exportPfx(this.getPathForOpenSSL(), this.getPfxFilePathTemp(), CERT_PASSWORD)).exists()) {
                    this.saveConfigAfterCreation(pfxFile, letsEncryptParamHolder);
                }
                return null;
            }
        } catch (SynSSLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode("") + ex.getErrorCode());
            return ex.getMessage();
        } catch (NullPointerException ex3) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), ex3);
            return StringDecoder.decode("");
        } catch (Throwable ex4) {
            LoggingFW.log(40000, this, ex4.getClass().getName() + StringDecoder.decode("") + ex4.getMessage(), ex4);
            return ex4.getMessage();
        }
        return StringDecoder.decode("");
    }

    /**
     * Adds a task to the shared end-of-day runner that calls autoRenew, so each daily run starts
     * one background renewal check.
     */
    public void registerAutoRenewWithEndOfDayTask() {
        final EndOfDayTask endOfDayTask;
        EndOfDayRunner.getInstance().addTask(endOfDayTask = new EndOfDayTask() {
            @Override
            public String getEodTaskName() {
                return StringDecoder.decode("");
            }

            @Override
            public void runEndOfDayTask() {
                autoRenew();
            }
        });
    }

    protected abstract String getPfxFilePath();

    /**
     * Supplies the certificate manager with contact, domain, working directory, web root and
     * authority URI. websiteRootPath is private, but the enclosing handler assigns it directly
     * after construction, which Java allows for inner-class members. Production selects a
     * StringDecoder constant as the authority URI. Any other type selects the staging ACME URI.
     */
    public class LetEncryptParamImpl implements LetsEncryptParams {
        private String certificateAuthorityUri;
        final LetsEncryptHandler owner;
        private String domainName;
        private String adminEmail;
        private String websiteRootPath;
        private String workingDirPath;

        @Override
        public String getAdminEmail() {
            return this.adminEmail;
        }

        @Override
        public String getWorkingDirPath() {
            return this.workingDirPath;
        }

        @Override
        public String getWebsiteRootSirPath() {
            return this.websiteRootPath;
        }

        @Override
        public String getCertificateAuthorityURI() {
            return this.certificateAuthorityUri;
        }

        @Override
        public String getDomainName() {
            return this.domainName;
        }

        public LetEncryptParamImpl(final String adminEmail, final String domainName, final String workingDirPath, final String websiteRootPath, final LetsEncryptParams.LetsEncryptCertType letsEncryptCertType) {
            this.owner = LetsEncryptHandler.this;
            this.adminEmail = adminEmail;
            this.domainName = domainName;
            this.workingDirPath = workingDirPath;
            this.websiteRootPath = websiteRootPath;
            this.certificateAuthorityUri = letsEncryptCertType == LetsEncryptParams.LetsEncryptCertType.production ? StringDecoder.decode("") : "acme://letsencrypt.org/staging";
        }
    }

    /**
     * Carries the user's choices in the HTTP session between steps and to renewal. It is a
     * non-static inner class, so each instance holds a reference to the handler that created it.
     * isValid requires only a non-empty host name and challenge type. It does not check
     * webRootPath or staging.
     */
    public class LetsEncryptParamHolder {
        public String challengeType;
        public String hostName;
        final LetsEncryptHandler owner;
        public boolean staging;
        public String webRootPath;

        public boolean isValid() {
            final boolean b;
            if (this.hostName != null && this.hostName.length() > 0 && this.challengeType != null && this.challengeType.length() > 0) {
                b = true;
            } else {
                b = false;
            }
            return b;
        }

        public LetsEncryptParamHolder() {
            this.owner = LetsEncryptHandler.this;
        }
    }
}
