/*
 * Drives the first-run setup of the web application. handle() redirects away once a stored boolean
 * setting is on; otherwise it picks a step from the action parameter: create the admin account,
 * store the admin email and find a mail server, save settings, save SMTP credentials, or finish
 * setup. Each step reads request parameters and writes entries through the AppConfig singleton,
 * setting an entry first and adding it when the set returns false. Results go into request or
 * session attributes before a JSP is dispatched. Saving SMTP credentials leads into
 * checkSetupStatus, which on non-Windows hosts goes straight on to finishSetup and
 * applySetupConfig.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.util.ConfigDrivenScheduler;
import com.velronia.wefmanager.util.firewall.FirewallManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class InitialSetup extends ServletHelperBase {

    private static final String defaultValue = "";

    /*
     * Builds the address links shown after setup and stores them as request attributes.
     * The port part of the host header, if any, is kept.
     */
    private void applySetupConfig() {
        // The null check comes first so that toString() is never called on a missing session
        // attribute; isLogin is true only when the stored value's text equals the decoded
        // constant.
        boolean isLogin = request.getSession().getAttribute("") != null
                && request.getSession().getAttribute("").toString().equals(StringDecoder.decode(""));

        String hostPort = "";
        String hostHeader = request.getHeader(StringDecoder.decode(""));
        // The colon must come after at least one character, and the substring keeps it, so a
        // header of "myhost:8443" gives ":8443", which is appended to the host name in the links.
        if (hostHeader.indexOf(':') > 0) {
            hostPort = hostHeader.substring(hostHeader.indexOf(':'));
        }

        String reset = "";
        String controlledShutdown = "";
        // hostname carries the port taken from the header, while ip uses the same host name
        // without it.
        String hostname = StringDecoder.decode("") + NetworkUtil.getHostName2() + hostPort;
        String ip = StringDecoder.decode("") + NetworkUtil.getHostName2();
        try {
            // When adding the entry returns false, the existing entry is overwritten with the same
            // decoded value instead.
            if (!AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""),
                    (short) 4)) {
                AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            if (isLogin) {
                AppConfig.getInstance().setConfigValue("", "");
                // The reset link is only built for the logged-in case and goes in front of the
                // other links in the final attribute.
                reset = StringDecoder.decode("") + ip + StringDecoder.decode("") + ip
                        + StringDecoder.decode("");
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            // saveConfig only runs when none of the earlier calls threw; on InvalidInputException
            // the changes are not saved here and the message is logged at level 40000.
            AppConfig.getInstance().saveConfig();
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, e.getMessage());
        }
        // This is built outside the try block, so the attribute is set even when the config update
        // failed; reset is empty unless isLogin held.
        controlledShutdown = reset + StringDecoder.decode("") + hostname + StringDecoder.decode("") + hostname + StringDecoder.decode("");

        request.setAttribute(StringDecoder.decode(""), controlledShutdown);
    }

    /**
     * Stores the submitted value, user, password, number and SSL flag only when the main value is
     * non-blank, and then shows the install path page in either case.
     */
    private void saveSettings() {

        InitialSetup setup = this;
        String value = setup.request.getParameter(StringDecoder.decode(""));
        String smtpUser = setup.request.getParameter("");
        String smtpPassword = setup.request.getParameter("");
        String sslEnabled = setup.request.getParameter(StringDecoder.decode(""));

        // A missing or unparsable parameter falls back to 0, and that 0 is what gets stored as
        // "0".
        int head = com.velronia.commons.util.FileUtil.parseIntOrDefault(setup.request.getParameter(StringDecoder.decode("")), 0);

        if (value != null && value.trim().length() > 0) {

            try {
                if (!AppConfig.getInstance().setConfigValue("", value)) {
                    AppConfig.getInstance().addConfigValue("", value,
                            (short) 1);
                }
                // The set call gets "" in place of a null user, but the add call that follows
                // receives the raw parameter.
                if (!AppConfig.getInstance().setConfigValue("",
                        smtpUser == null ? "" : smtpUser)) {
                    AppConfig.getInstance().addConfigValue("", smtpUser,
                            (short) 1);
                }
                if (!AppConfig.getInstance().setConfigValue("",
                        smtpPassword == null ? "" : smtpPassword)) {
                    AppConfig.getInstance().addConfigValue("", smtpPassword,
                            (short) 1);
                }
                if (!AppConfig.getInstance().setConfigValue("", "" + head)) {
                    AppConfig.getInstance().addConfigValue("", "" + head,
                            (short) 2);
                }
                if (!AppConfig.getInstance().setConfigValue("", sslEnabled)) {
                    AppConfig.getInstance().addConfigValue("", sslEnabled, (short) 1);
                }

            } catch (InvalidInputException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
            }

        }

        // This runs even when the value was blank and nothing was stored, so the next page is
        // still shown.
        setup.resolveInstallPath();

    }

    /**
     * Stores the port, the server address, the address to show and whether the
     * server address can be edited as request attributes.
     */
    private void setResultAttributes(int head, String certainty, String likelihood, boolean subjectAvailable) {
        request.setAttribute(StringDecoder.decode(""), head);
        request.setAttribute(StringDecoder.decode(""), certainty);
        // The flag is stored as the text "true" or "false", not as a Boolean.
        request.setAttribute(StringDecoder.decode(""), "" + subjectAvailable);
        request.setAttribute("", likelihood);
    }

    /**
     * On Windows the path is an environment variable joined with a decoded subfolder, falling back
     * to a fixed path when the variable is unset or empty; macOS and every other system use their
     * own fixed paths.
     */
    private void resolveInstallPath() {
        InitialSetup setup;
        String dirPath = null;
        if (OSInfo.isWindows()) {
            dirPath = System.getenv().get(StringDecoder.decode(""));
            if (dirPath == null || dirPath.isEmpty()) {
                dirPath = StringDecoder.decode("");
                setup = this;
            } else {
                dirPath = new File(dirPath, StringDecoder.decode("")).getAbsolutePath();
                setup = this;
            }
        } else if (OSInfo.isMacOs()) {
            dirPath = StringDecoder.decode("");
            setup = this;
        } else {
            dirPath = StringDecoder.decode("");
            setup = this;
        }
        setup.request.setAttribute(StringDecoder.decode(""), dirPath);
        dispatchToJsp(StringDecoder.decode(""));
    }

    private void saveAdminEmail() {

        String adminEmail = request.getParameter("");
        // A missing or invalid address sets the error attribute and shows the form again without
        // storing anything.
        if (adminEmail == null || !MailUtils.isValidEmail(adminEmail)) {
            request.setAttribute(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            dispatchToJsp(StringDecoder.decode(""));
            return;
        }

        try {
            if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(adminEmail).toString())) {
                AppConfig.getInstance().addConfigValue("", new StringBuilder().append(adminEmail).toString(), (short) 1);
            }
        } catch (InvalidInputException e) {
            // A failure to store the address is logged, but the mail server check below still
            // runs.
            LoggingFW.log(40000, this, e.getMessage(), e);
        }

        // Only the presence of the parameter counts, so an empty value still means checked.
        boolean checkSendAs = request.getParameter(StringDecoder.decode("")) != null;
        checkMailServer(adminEmail, checkSendAs);
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Picks a mail server and port for the domain of <code>adminEmail</code>
     * and stores the result as request attributes.
     * 
     * @param adminEmail
     *            the address whose domain is checked
     * @param concatIsChecked
     *            whether to take the first server found on port 25
     */
    private void checkMailServer(String adminEmail, boolean concatIsChecked) {

        String subjectDomain = MailUtils.extractDomain(adminEmail);
        String fallbackDomain = MailUtils.getFallbackDomain(adminEmail);

        // A null domain becomes "" so that the equalsIgnoreCase checks below cannot fail on null.
        if (subjectDomain == null) {
            subjectDomain = "";
        }

        // Domains matched here skip the DNS lookup and use port 587 with a fixed server, leaving
        // the address editable; the third case shows the fallback domain instead of the full
        // address.
        if (subjectDomain.equalsIgnoreCase(StringDecoder.decode("")) || subjectDomain.equalsIgnoreCase(StringDecoder.decode(""))) {
            setResultAttributes(587, StringDecoder.decode(""), adminEmail, true);
            return;
        }

        if (subjectDomain.equalsIgnoreCase(StringDecoder.decode(""))) {
            setResultAttributes(587, StringDecoder.decode(""), adminEmail, true);
            return;
        }

        if (subjectDomain.equalsIgnoreCase(StringDecoder.decode(""))) {
            setResultAttributes(587, StringDecoder.decode(""), fallbackDomain, true);
            return;
        }

        List results = DnsLookup.lookupMx(null, subjectDomain);

        // If less than 1 result, don't do anything
        if (results.size() > 0) {

            // If concat is checked, return the first one on port 25
            if (concatIsChecked) {
                setResultAttributes(25, ((MxRecord) results.get(0)).getHost(), "", false);
                return;
            }

            // Each record is tried on 587 and then on 25, and the first success stops the loop.
            // For records [a, b], where a fails both ports and b passes on 25, the result is b on
            // port 25. If none succeeds, no result attributes are set.
            Iterator iterator = results.iterator();
            while (iterator.hasNext()) {
                MxRecord record = (MxRecord) iterator.next();
                if (checkServerCapability(record, 587)) {
                    return;
                }

                if (checkServerCapability(record, 25)) {
                    return;
                }
            }

        }
    }

    @Override
    public boolean handle() {

        // Once the stored setting is on, every action is skipped and the request is redirected.
        if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
            sendRedirect(StringDecoder.decode(""));
            return true;
        }

        // Set before any branch, so every page this handler dispatches sees this attribute.
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

        String action = request.getParameter(StringDecoder.decode(""));
        // Two different action values both lead to saveAdminEmail, and a missing or unknown action
        // shows the default page.
        if (action != null && action.equals(StringDecoder.decode(""))) {
            showSetupPage();
            logPortCheck();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            createAdminUser();
        }
        else if (action != null && action.equals(StringDecoder.decode(""))) {
            saveAdminEmail();
        }
        else if (action != null && action.equals(StringDecoder.decode(""))) {
            saveAdminEmail();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            saveSettings();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            finishSetup();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            saveSmtpSettings();
        } else {
            showPage();
        }

        return true;
    }

    /**
     * Connects to the local host address with a 500 ms timeout; any IOException, whether a refusal
     * or a timeout, is reported as closed.
     */
    private boolean isPortOpen(int port) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getLocalHost(), port), 500);
            socket.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private void createAdminUser() {

        /*
         * If the password is missing, show the setup page again with an error
         */
        String adminPwd = request.getParameter(StringDecoder.decode(""));
        String confirmPwd = request.getParameter(StringDecoder.decode(""));
        String adminEmail = request.getParameter(StringDecoder.decode(""));
        // trim() makes whitespace-only passwords count as missing, while the match check below
        // compares the untrimmed values.
        if (adminPwd == null || adminPwd.trim().length() == 0 || confirmPwd == null || confirmPwd.trim().length() == 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showSetupPage();
            return;
        }

        if (!adminPwd.equals(confirmPwd)) {
            request.setAttribute(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            showSetupPage();
            return;
        }

        /*
         * Create the admin account and save it
         */
        com.velronia.sradef.config.SecurityManager.getInstance().addUser("", adminPwd, adminEmail, 2);
        // Writes the security configuration with the new account before the success page is
        // dispatched.
        com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
        dispatchToJsp(StringDecoder.decode(""));

    }

    private void logPortCheck() {

        long start = System.currentTimeMillis();
        if (start > 0) {
            request.getSession().setAttribute("", "");
            return;
        }
        boolean httpPortClosed = true;
        if (isPortOpen(80)) {
            request.getSession().setAttribute("", "");
            httpPortClosed = false;
        } else {
            request.getSession().setAttribute("", StringDecoder.decode(""));
        }
        LoggingFW.log(20000, this,
                StringDecoder.decode("") + (httpPortClosed ? StringDecoder.decode("") : StringDecoder.decode("")) +
                        StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode(""));
    }

    private void showSetupPage() {
        // Adds a random token to the page when the setting is enabled
        if (AppConfig.getInstance().getBooleanValue("")) {
            // The token is 16 units long and is stored as a request attribute, so it only lasts
            // for this page view.
            request.setAttribute(StringDecoder.decode(""), FileUtil.randomToken(16));
        }
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Probes the mail server of <code>dns</code> on <code>port</code>.
     * If the probe fails or the expected capability is missing, it returns false.
     * Otherwise, it makes request.setAttribute(..) calls and returns <b>true</b>.
     * @param dns the mail server record
     * @param port the port to probe
     * @return true if the request attributes were set
     */
    private boolean checkServerCapability(MxRecord dns, int port) {

        String likelihood = dns.getHost();
        // The result is a bit mask: 0 means the probe failed, and only bit value 4 is accepted.
        // For example, 6 (binary 110) contains 4 and sets the attributes, while 3 (binary 011)
        // returns false.
        int result = new JavaMailWrapper().checkCapabilities(likelihood, port);

        if (result == 0) {
            return false;
        }

        if ((result & 4) == 4) {
            setResultAttributes(port, likelihood, "", true);
            return true;
        }

        return false;
    }

    private void saveSmtpSettings() {

        try {
            String userPwd = request.getParameter(StringDecoder.decode(""));
            String userName = request.getParameter(StringDecoder.decode(""));
            if (userName == null) {
                userName = "";
            }

            if (!AppConfig.getInstance().setConfigValue("", userName)) {
                AppConfig.getInstance().addConfigValue("", userName,
                        (short) 1);
            }

            // Null values become "" before both the set and the add calls, unlike in saveSettings.
            if (userPwd == null) {
                userPwd = "";
            }
            if (!AppConfig.getInstance().setConfigValue("", userPwd)) {
                AppConfig.getInstance().addConfigValue("", userPwd, (short) 1);
            }

        } catch (InvalidInputException e) {
            // Intentionally ignoring the exception
        }

        // Runs even if storing the credentials threw, because that exception is ignored above.
        checkSetupStatus();
    }

    private void showPage() {
        dispatchToJsp(StringDecoder.decode(""));
    }

    private void finishSetup() {

        // Checkboxes count as checked when present, whatever their value.
        boolean cfgLimits = request.getParameter(StringDecoder.decode("")) != null;
        boolean openPorts = request.getParameter(StringDecoder.decode("")) != null;
        String interfaces = request.getParameter(StringDecoder.decode(""));

        if (openPorts && interfaces != null && interfaces.equals("")) {
            FirewallManager.getInstance().enableConfiguredPorts();
        }
        
        // The setting is stored before the scheduler applies the limits; if storing throws, the
        // limits are not applied.
        if (cfgLimits) {
            try {
                if (!AppConfig.getInstance().setConfigValue("",
                        StringDecoder.decode(""))) {
                    AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""),
                            (short) 4);
                }
                new ConfigDrivenScheduler().applyConfiguredLimits();
            } catch (InvalidInputException e) {
                // Intentionally ignoring the exception
            }
         
        }

        // Called before dispatch so that the links it stores as attributes are there on the final
        // page.
        applySetupConfig();
        dispatchToJsp(StringDecoder.decode(""));
    }

    private void checkSetupStatus() {

        if (!OSInfo.isWindows()) {
            finishSetup();
            return;
        }

        // Status 1, status 200 and any other value each set a different value of the same
        // attribute before the status page is shown.
        int status = FirewallManager.getInstance().getFirewallStatus();
        InitialSetup setup;
        if (status == 1) {
            setup = this;
            setup.request.setAttribute(StringDecoder.decode(""), "");
        } else if (status == 200) {
            setup = this;
            setup.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            setup = this;
            setup.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        setup.dispatchToJsp(StringDecoder.decode(""));
    }
}
