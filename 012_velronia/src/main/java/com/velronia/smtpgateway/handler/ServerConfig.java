/*
 * Handles the gateway's settings form, choosing an action from the ctype parameter: add or remove
 * a user, add or remove a relay domain, save the basic server values, add a relay IP and relay
 * flags, remove a relay IP, or set up the default smart host. Each action changes one or more
 * process-wide singletons (UserManager, RelayConfig, LocalDNS, AppConfig, SmartHostRegistry) and
 * saves what it changed. Results and errors reach the page through the infoMessage request
 * attribute. After any action, or none, the current values are read back from those same
 * singletons into request attributes, and the request is forwarded to ServerConfig.jsp.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.smtp.relay.SmartHost;
import com.velronia.commons.util.net.smtp.relay.SmartHostRegistry;
import com.velronia.smtpgateway.queue.RelayConfig;
import com.velronia.smtpgateway.support.UserManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

public class ServerConfig extends WorkerHandler {

    @Override
    public boolean handle() {

        String ctype = request.getParameter("ctype");
        // A missing ctype becomes empty so the equalsIgnoreCase calls below cannot throw; an empty
        // value matches no branch, so the request only renders the current settings.
        if (ctype == null) ctype = "";

        if (ctype.equalsIgnoreCase("addUser")) {

            String userName = request.getParameter("userName");
            String userPwd = request.getParameter("userPwd");
            // Removing before adding lets this branch replace an existing user's password. The
            // removal happens whether or not addUser then succeeds.
            UserManager.getInstance().removeUser(userName);
            // addUser appends its reason for refusing to this buffer, and that text is added to
            // the error message shown on the page.
            StringBuffer sb = new StringBuffer();
            if (UserManager.getInstance().addUser(userName, userPwd, sb)) {
                request.setAttribute("infoMessage", "User has been added successfully");
            } else {
                request.setAttribute("infoMessage", "<strong>ERROR:</strong> Unable to add user. " + sb.toString());
            }
            // Saving runs on both outcomes, so the state after the removal and any add is written
            // out either way.
            UserManager.getInstance().saveUsers();

        } else if (ctype.equalsIgnoreCase("removeuser")) {

            String username = request.getParameter("username");
            if (username != null) {
                UserManager.getInstance().removeUser(username);
                UserManager.getInstance().saveUsers();
            }

        } else if (ctype.equalsIgnoreCase("domain")) {

            String domainName = request.getParameter("domainName");
            String ipAddress = request.getParameter("ipAddress");

            // Only null is checked, so an empty domain name or IP address reaches the stores.
            if (domainName == null) {
                request.setAttribute("infoMessage", "<strong>ERROR:</strong> Cannot add a blank domain name");
            } else if (ipAddress == null) {
                request.setAttribute("infoMessage", "<strong>ERROR:</strong> IP address for the given domain is blank. Please add an IP Address.");
            } else {
                // The domain is added to the relay's allowed list and mapped to the given IP in
                // LocalDNS. Removing it first replaces any earlier mapping for the same name. Both
                // stores are saved.
                RelayConfig.getInstance().addAllowedDomain(domainName);
                LocalDNS.getInstance().remove(domainName);
                LocalDNS.getInstance().add(domainName, ipAddress);
                LocalDNS.getInstance().save();
                RelayConfig.getInstance().save();
            }

        } else if (ctype.equalsIgnoreCase("removedomain")) {

            String domainname = request.getParameter("domainname");
            if (domainname != null) {
                // Only the relay's allowed list is changed here; any LocalDNS entry added with the
                // domain stays.
                RelayConfig.getInstance().removeAllowedDomain(domainname);
                RelayConfig.getInstance().save();
            }

        } else if (ctype.equalsIgnoreCase("basic")) {

            String httpPort = request.getParameter("httpPort");
            String smtpPort = request.getParameter("smtpPort");
            String bindingIP = request.getParameter("bindingIP");
            String retryInterval = request.getParameter("retryInterval");
            String retryCount = request.getParameter("retryCount");
            String ndrEnabled = request.getParameter("ndrEnabled");
            String sendBodyInNDR = request.getParameter("sendBodyInNDR");
            String senderEmailForNdr = request.getParameter("senderEmailForNdr");
            String dnsServer = request.getParameter("dnsServer");

            // Each field is checked on its own and failures pile up here, so one bad field does
            // not stop the others from being checked. Valid fields are already written into
            // AppConfig in memory even when another field fails; only saveConfig below is skipped.
            // Example: httpPort "8080" and smtpPort "abc" sets httpPort, adds the SMTP message,
            // and saves nothing.
            StringBuffer errors = new StringBuffer();

            if (httpPort == null) {
                errors.append("Http port must be a valid integer between 1 and 65000<br>");
            } else {
                try {
                    int nPort = Integer.parseInt(httpPort);
                    // The accepted range is 0 to 65000 inclusive; anything that parses but falls
                    // outside it is refused before AppConfig is touched.
                    if (nPort < 0 || nPort > 65000) {
                        errors.append("Http port must be a valid integer between 1 and 65000<br>");
                    } else {
                        // httpPort is valid integer is within range
                        try {
                            // AppConfig can refuse the value on its own; its message is logged and
                            // added to the page error.
                            AppConfig.getInstance().setConfigValue("httpPort", httpPort);
                        } catch (InvalidInputException e) {
                            LoggingFW.log(40000, this, e.getMessage(), e);
                            errors.append("Http port must be a valid integer between 1 and 65000. " + e.getMessage() + "<br>");
                        }
                    }

                } catch (NumberFormatException e) {
                    errors.append("Http port must be a valid integer between 1 and 65000<br>");
                }
            }

            if (smtpPort == null) {
                errors.append("Smtp port must be a valid integer between 1 and 65000<br>");
            } else {
                try {
                    int nPort = Integer.parseInt(smtpPort);
                    if (nPort < 0 || nPort > 65000) {
                        errors.append("SMTP port must be a valid integer between 1 and 65000<br>");
                    } else {
                        // smtpPort is valid integer is within range
                        try {
                            AppConfig.getInstance().setConfigValue("smtpPort", smtpPort);
                        } catch (InvalidInputException e) {
                            LoggingFW.log(40000, this, e.getMessage(), e);
                            errors.append("Smtp port must be a valid integer between 1 and 65000. " + e.getMessage() + "<br>");
                        }
                    }

                } catch (NumberFormatException e) {
                    errors.append("Smtp port must be a valid integer between 1 and 65000<br>");
                }
            }

            if (retryInterval == null) {
                errors.append("Retry interval must be a valid integer between 0 and 65000<br>");
            } else {
                try {
                    // The same parse and range pattern is used for the retry fields, under the
                    // keys SmtpRetryInterval and SmtpRetryCount.
                    int nPort = Integer.parseInt(retryInterval);
                    if (nPort < 0 || nPort > 65000) {
                        errors.append("Retry interval must be a valid integer between 0 and 65000<br>");
                    } else {
                        //  retryInterval is valid integer is within range
                        try {
                            AppConfig.getInstance().setConfigValue("SmtpRetryInterval", retryInterval);
                        } catch (InvalidInputException e) {
                            LoggingFW.log(40000, this, e.getMessage(), e);
                            errors.append("Retry interval must be a valid integer between 0 and 65000<br>");
                        }
                    }

                } catch (NumberFormatException e) {
                    errors.append("Retry interval must be a valid integer between 0 and 65000<br>");
                }
            }

            if (retryCount == null) {
                errors.append("Retry count must be a valid integer between 0 and 65000<br>");
            } else {
                try {
                    int nPort = Integer.parseInt(retryCount);
                    if (nPort < 0 || nPort > 65000) {
                        errors.append("Retry count must be a valid integer between 0 and 65000<br>");
                    } else {
                        //  retryCount is valid integer is within range
                        try {
                            AppConfig.getInstance().setConfigValue("SmtpRetryCount", retryCount);
                        } catch (InvalidInputException e) {
                            LoggingFW.log(40000, this, e.getMessage(), e);
                            errors.append("Retry count must be a valid integer between 0 and 65000<br>");
                        }
                    }

                } catch (NumberFormatException e) {
                    errors.append("Retry count must be a valid integer between 0 and 65000<br>");
                }
            }

            // The binding IP and NDR sender are stored as received, possibly null.
            try {
                AppConfig.getInstance().setConfigValue("smtpBindingIP", bindingIP);
                // Checkboxes send no parameter when unticked, so presence alone maps to "true" and
                // absence to "false".
                AppConfig.getInstance().setConfigValue("ndrEnabled", ndrEnabled != null ? "true" : "false");
                AppConfig.getInstance().setConfigValue("sendBodyInNDR", sendBodyInNDR != null ? "true" : "false");
                AppConfig.getInstance().setConfigValue("senderEmailForNdr", senderEmailForNdr);

                // A missing or invalid DNS server is stored as empty. A valid one is also set as
                // the JVM system property default.dns.server. That property applies at once to the
                // whole process, even when other errors later skip saveConfig.
                if (dnsServer == null) {
                    dnsServer = "";
                } else if (TGlob.isValidIP(dnsServer) == false) {
                    dnsServer = "";
                } else {
                    System.setProperty("default.dns.server", dnsServer);
                }

                AppConfig.getInstance().setConfigValue("dnsServer", dnsServer);
            } catch (InvalidInputException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                errors.append("Invalid input. " + e.getMessage());
            }

            // The config file is written only if no field produced an error.
            if (errors.length() > 0) {
                request.setAttribute("infoMessage", "<b>Error</b>: " + errors.toString());
            } else {
                AppConfig.getInstance().saveConfig();
                request.setAttribute("infoMessage", "<h4>Values saved successfully</h4>");
            }
        } else if (ctype.equalsIgnoreCase("addRelayIP")) {

            String allowedIP = request.getParameter("allowedIP");
            String enableOpenRelay = request.getParameter("enableOpenRelay");
            String enableAuth = request.getParameter("enableAuth");

            // The IP is added only when it is non-empty and passes TGlob.isValidIP.
            if (allowedIP != null && allowedIP.length() > 0 && TGlob.isValidIP(allowedIP)) {
                RelayConfig.getInstance().addAllowedIp(allowedIP);
            }

            // A non-empty invalid IP stops the flag updates. A missing or empty IP still updates
            // and saves the open-relay and authentication flags. Example: allowedIP "" with
            // enableAuth ticked just turns authentication on.
            if (allowedIP != null && allowedIP.length() > 0 && TGlob.isValidIP(allowedIP) == false) {
                request.setAttribute("infoMessage", "<h4>Error - IP address is invalid</h4>");
            } else {
                // Both flags come from checkbox presence, so an unticked box turns that setting
                // off.
                RelayConfig.getInstance().setRequireAuthentication(enableAuth != null);
                RelayConfig.getInstance().setOpenRelay(enableOpenRelay != null);
                RelayConfig.getInstance().save();
                request.setAttribute("infoMessage", "Values have been added successfully");

            }
        } else if (ctype.equalsIgnoreCase("removeIP")) {

            String ipaddress = request.getParameter("ipaddress");
            if (ipaddress != null) {
                RelayConfig.getInstance().removeAllowedIp(ipaddress);
                RelayConfig.getInstance().save();
            }
        } else if (ctype.equalsIgnoreCase("smartHost")) {

            boolean enableSmartHost = request.getParameter("enableSmartHost") == null ? false : true;
            try {
                // When setConfigValue returns false, the key is created with addConfigValue
                // instead, so the value is stored whether or not the key already existed.
                if (!AppConfig.getInstance().setConfigValue("enableSmartHost", String.valueOf(enableSmartHost))) {
                    AppConfig.getInstance().addConfigValue("enableSmartHost", String.valueOf(enableSmartHost), (short) 4);
                }
                // A single smart host under the friendly name "default" is kept. An existing one
                // is reused and every field is overwritten from the form; otherwise a new one is
                // made.
                SmartHost host = SmartHostRegistry.getInstance().findHost("default");
                if (host == null) {
                    host = new SmartHost();
                }
                host.setFriendlyName("default");
                host.setHostName(request.getParameter("smartHostName"));
                host.setPort(Integer.parseInt(request.getParameter("smartHostPort")));
                host.setUid(request.getParameter("smartHostUID"));
                host.setPassword(request.getParameter("smartHostPWD"));
                host.setSsl(request.getParameter("smartHostSSL") == null ? false : true);
                host.setStartTls(request.getParameter("smartHostStartTLS") == null ? false : true);
                SmartHostRegistry.getInstance().addHost(host, false);
                // The registry and AppConfig are saved after the host is registered, so the enable
                // flag and the host details are written together.
                SmartHostRegistry.getInstance().save();
                AppConfig.getInstance().saveConfig();
            } catch (InvalidInputException e) {
            }

        }

        // This section runs for every ctype. The second argument is the value shown when the key
        // is absent, for example 25 for the SMTP port and 288 for the retry count.
        request.setAttribute("smtpPort", AppConfig.getInstance().getLongValue("smtpPort", 25));
        request.setAttribute("httpPort", AppConfig.getInstance().getLongValue("httpPort", 5050));
        request.setAttribute("smtpRetryInterval", AppConfig.getInstance().getLongValue("SmtpRetryInterval", 10));
        request.setAttribute("smtpRetryCount", AppConfig.getInstance().getLongValue("SmtpRetryCount", 288));
        // The boolean is appended to "" to turn it into the string the page receives.
        request.setAttribute("ndrEnabled", AppConfig.getInstance().getBooleanValue("ndrEnabled") + "");
        request.setAttribute("sendBodyInNDR", AppConfig.getInstance().getBooleanValue("sendBodyInNDR") + "");
        request.setAttribute("senderEmailForNdr", AppConfig.getInstance().getStringValue("senderEmailForNdr"));
        request.setAttribute("dnsServer", AppConfig.getInstance().getStringValue("dnsServer"));
        request.setAttribute("openRelay", RelayConfig.getInstance().isOpenRelay() + "");
        request.setAttribute("requireAuthentication", RelayConfig.getInstance().isRequireAuthentication() + "");

        // The stored binding IP is passed to NetworkUtils.buildAddressOptions, and the attribute
        // holds the returned string rather than the raw IP.
        String bindingIP = AppConfig.getInstance().getStringValue("smtpBindingIP");
        String bindingIpOptions = NetworkUtils.buildAddressOptions(bindingIP);
        request.setAttribute("smtpBindingIP", bindingIpOptions);
        request.setAttribute("userList", UserManager.getInstance().listUsers());
        request.setAttribute("domainList", RelayConfig.getInstance().getAllowedDomains());
        request.setAttribute("allowedIP", RelayConfig.getInstance().getAllowedIps());

        // Smart Host Settings
        request.setAttribute("enableSmartHost", AppConfig.getInstance().getBooleanValue("enableSmartHost") ? "true" : "false");
        SmartHost smartHost = SmartHostRegistry.getInstance().findHost("default");
        // With no valid default host, the form is filled with blanks and port "25".
        if (smartHost == null || !smartHost.isValid()) {
            request.setAttribute("smartHostName", "");
            request.setAttribute("smartHostPort", "25");
            request.setAttribute("smartHostUID", "");
            request.setAttribute("smartHostPWD", "");
            request.setAttribute("smartHostStartTLS", "");
            request.setAttribute("smartHostSSL", "");
        } else {
            request.setAttribute("smartHostName", smartHost.getHostName());
            // Here the port and the two TLS flags are stored as their own types, not as strings
            // like the blank branch above.
            request.setAttribute("smartHostPort", smartHost.getPort());
            request.setAttribute("smartHostUID", smartHost.getUid());
            request.setAttribute("smartHostPWD", smartHost.getPassword());
            request.setAttribute("smartHostStartTLS", smartHost.isStartTls());
            request.setAttribute("smartHostSSL", smartHost.isSsl());
        }

        // The tab name and the JSP forward apply to every action, so the handler always ends on
        // the settings page and returns true.
        request.setAttribute("selectedTab", "Configuration");
        dispatchToJsp("ServerConfig.jsp");
        return true;
    }
}
