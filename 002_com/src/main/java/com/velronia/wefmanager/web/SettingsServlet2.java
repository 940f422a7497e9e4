/*
 * Handles admin settings requests. process() first runs the base handler, then sets a page message
 * and a breadcrumb table, and finally dispatches on one request parameter to a single action, with
 * loadSettings as the fallback. Each action reads form fields from the inherited request and
 * writes them into shared singletons such as SettingsRegistry, SettingsManager and LicenseCatalog.
 * It then persists them with save() and sets status or error attributes on the request. On normal
 * completion every action reaches redirectTo, most of them through loadSettings or listUsers,
 * which refill the request attributes from stored settings so the saved values show in the same
 * response.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.ldap.DirectoryService2;
import com.velronia.ldap.LdapDirectoryFactory;
import com.velronia.ldap.DirectoryType;
import com.velronia.mail.convert.VerificationCache;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.BitMath;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.auth.SettingsManager;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.filter.MailFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Action handler whose methods all work on the request and response fields inherited from
 * BaseActionHandler, so they are only meaningful while process() is handling a request.
 */
public class SettingsServlet2 extends BaseActionHandler
{
    /**
     * Reads email ID from http request and enables it.
     */
    private void enableUser()
    {
        // If the parameter is missing, emailId is null and the lookup below decides the outcome.
        String emailId = request.getParameter(unnamed.b.g(""));

        FileEntry contact = LicenseCatalog.getInstance().findUser(emailId);

        // A null result from findUser means no matching user. The error attribute is set and
        // control still falls through to listUsers, so the page renders either way.
        if(contact == null)
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));  // If not a valid email address, send error message.
        else
        {
            // 1. enable the email address
            if(!contact.isEnabled())
            {
                // The isEnabled check above skips both the update and the save when the user is
                // already enabled, so repeated requests do not rewrite the catalog.
                contact.setEnabled(true);
                // The entry returned by findUser is changed in place, so saving the catalog picks
                // up the new state without putting the entry back.
                LicenseCatalog.getInstance().save(); // 2. and save to disk
            }
        }

        // Runs on success, no-op and failure alike, so the response always shows the refreshed
        // list of enabled users.
        listUsers();
    }

    /**
     * Reads email ID from http request and disables it.
     */
    private void disableUser()
    {
        // Mirrors enableUser: the same lookup, the opposite flag, and the same listUsers ending.
        String emailId = request.getParameter(unnamed.b.g(""));

        FileEntry contact = LicenseCatalog.getInstance().findUser(emailId);

        // The error text here embeds the submitted id between two fixed fragments. For example, an
        // unknown id appears inside the message shown to the admin.
        if(contact == null)
            request.setAttribute(unnamed.b.g(""), unnamed.b.g("") + emailId + unnamed.b.g(""));  // If not a valid email address, send error message.
        else
        {
            // 1. disable the email address
            if(contact.isEnabled())
            {
                // Skipped when the user is already disabled, which avoids a needless save.
                contact.setEnabled(false);
                LicenseCatalog.getInstance().save(); // 2. and save to disk
            }
        }

        // Always re-lists users, so a disabled user drops out of the list in this same response.
        listUsers();
    }

    /**
     * Adds or removes trusted hosts. Both the host to remove and the host to add are collected from the request.
     */
    private void updateTrustedHost()
    {
        // Removal is handled before addition, so a request carrying both a host to remove and a
        // host to add applies the removal first.
        String removeHost = request.getParameter("");
        // Short-circuit order means removeHost is only called when the parameter exists. The
        // success message and the save happen only when removeHost reports true.
        if(removeHost != null && SettingsManager.getInstance().removeHost(removeHost))
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
            SettingsManager.getInstance().save();
        }

        // The add step runs only when this parameter is present at all. An absent parameter leaves
        // the host list untouched apart from any removal above.
        if(request.getParameter(unnamed.b.g("")) != null)
        {
            String host = request.getParameter(unnamed.b.g(""));

            // A null host sets an error under the literal key "errorMsg", the same key that
            // isSafeAddress uses.
            if(host == null)
                request.setAttribute("errorMsg", unnamed.b.g(""));  // If no host, send error message.
            else
            {
                // isSafeAddress sets its own errorMsg when it rejects the host, so no message is
                // needed on the false path here.
                if(isSafeAddress(host))
                {
                    SettingsManager.getInstance().addHost(host, true);
                    // Saved immediately after addHost, so the new host is persisted even if a
                    // later step fails.
                    SettingsManager.getInstance().save();
                    request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
                }
            }
        }

        // List all trusted hosts.
        request.setAttribute(unnamed.b.g(""), SettingsManager.getInstance().getHosts());
        // The host list attribute is set after both steps, so it reflects any removal and addition
        // made in this request.
        redirectTo(unnamed.b.g(""));
    }

    /**
     * Reads LDAP settings from the http request, adds them to the settings manager
     * and saves to disk. This service reads the following:
     * <pre>
     * adHost = {LDAP/Active directory server}
     * adDomain = {Domain of the directory}
     * adMemberOf = {The expected common name of the group}
     * ldapType = {Type of the directory}
     * uofilter, unattr, rdnattr = {LDAP user filter and attributes}
     * </pre>
     */
    private void saveActiveDirectory()
    {
        // Missing parameters come back as null. The four optional fields below get defaults, but
        // host, domain, common name and group are stored as received.
        String ldapHost = request.getParameter("adHost");
        String ldapDomain = request.getParameter("adDomain");
        String commonName = request.getParameter("");
        String groupName = request.getParameter("adMemberOf");
        String adType = request.getParameter("ldapType") ;
        String unattr = request.getParameter("uofilter") ;
        String ucattr = request.getParameter("unattr") ;
        String rdnattr = request.getParameter("rdnattr") ;

        // A missing ldapType falls back to a fixed default type, and the other LDAP fields fall
        // back to empty strings, so these stored values are never null.
        if(adType == null)
            adType = unnamed.b.g("");
        if(unattr == null)
            unattr = "";
        if(ucattr == null)
            ucattr = "";
        if(rdnattr == null)
            rdnattr = "";

        // Checkbox style: enabled is true whenever the parameter is present, whatever its value,
        // and false when it is absent.
        boolean adEnabled = request.getParameter(unnamed.b.g("")) != null;

        try
        {
            // The domain is only kept for one directory type
            if(!adType.equals(unnamed.b.g("")))
                ldapDomain = "";

            // The third argument follows the pattern used throughout this class: 1 for text
            // values, 2 for integer strings, 4 for "true"/"false" strings.
            SettingsRegistry.getInstance().setIfAbsent("adDomain", ldapDomain, (short) 1);
            SettingsRegistry.getInstance().setIfAbsent("", commonName, (short) 1);
            // ""+adEnabled stores the text "true" or "false", which loadSettings later compares
            // case-insensitively.
            SettingsRegistry.getInstance().setIfAbsent("adEnabled", ""+adEnabled, (short) 4);
            SettingsRegistry.getInstance().setIfAbsent("adHost", ldapHost, (short) 1);
            SettingsRegistry.getInstance().setIfAbsent("adMemberOf", groupName, (short) 1);

            SettingsRegistry.getInstance().setIfAbsent("ldapUOFilter", unattr, (short) 1);
            SettingsRegistry.getInstance().setIfAbsent("ldapUserRDNAttr", rdnattr, (short) 1);
            SettingsRegistry.getInstance().setIfAbsent("ldapUserNameAttr", ucattr, (short) 1);
            // Form parameter names and registry keys differ: uofilter goes to ldapUOFilter, unattr
            // (held in ucattr) goes to ldapUserNameAttr, and rdnattr goes to ldapUserRDNAttr.
            SettingsRegistry.getInstance().setIfAbsent("ldapType", adType, (short) 1);

            // One save after all writes. If any setIfAbsent throws AppCheckedException, the
            // remaining writes and the save are skipped and the catch below runs.
            SettingsRegistry.getInstance().save();

            // Installations below license level 3 get an extra notice attribute after a successful
            // save.
            if(LicenseLimits.getInstance().getLevel() < 3)
                request.setAttribute(unnamed.b.g(""), FileUtils.decode(unnamed.b.g("")));
        }
        catch (AppCheckedException e)
        {
            // Failures are logged with the exception message and reported to the page.
            // loadSettings still runs afterwards.
            LoggingFW.log(40000, this, unnamed.b.g("")+e.getMessage());
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }

        // .. and list all settings
        loadSettings();
    }

    /**
     * Lists the enabled users.
     */
    private void listUsers()
    {
        // The user page also needs the public-links flag, which falls back to a fixed default when
        // it is not stored.
        request.setAttribute("enablePublicLinks", SettingsRegistry.getInstance().getValueOr("enablePublicLinks", unnamed.b.g("") ));

        List<FileEntry> users = LicenseCatalog.getInstance().getUsers();
        Iterator<FileEntry> iter = users.iterator();
        // Initial capacity assumes about half the users are enabled. For example, 10 users give a
        // capacity of 7, and the list grows if more are enabled.
        List<FileEntry> response = new ArrayList<FileEntry>((users.size() / 2)+2);
        while(iter.hasNext())
        {
            FileEntry fe = iter.next();
            // Only enabled entries are forwarded, so disabled users never appear on this page.
            if(fe.isEnabled())
                response.add(fe);
        }

        // The list is attached under "users" before redirecting, so the page receives the filtered
        // copy and not the catalog's own list.
        request.setAttribute("users", response);
        redirectTo(unnamed.b.g(""));
    }

    /**
     * Reads SMTP settings from the http request. Validates the data, adds it to the settings manager
     * and saves to disk. This service reads the following:
     * <pre>
     * inboundSmtpBindingIP = { Binding IP of the SMTP Server}
     * inboundSmtpPort = {Primary SMTP Port}
     * inboundSmtpPort2 = { Secondary SMTP port}
     * inboundSmtpPortSSL = { SSL SMTP port}
     * useSmartHost = { Outbound smart host}
     * addHtmlLinkAsMimeAttachment = { Indicates whether HTML link should be added as MIME attachment}
     * authDelegateEncType = { Delegation - encryption type}
     * authDelegateHost = { Delegation Host}
     * authDelegatePort = { Delegation Port}
     * minEmailSizeForSmtp = {Minimum email size}
     * </pre>
     */
    private void saveSmtpSettings()
    {
        // Unlike the ports below, the binding IP gets no null default, so the form must always
        // send it.
        String inboundSmtpBindingIP = request.getParameter("inboundSmtpBindingIP");
        String inboundSmtpPort = request.getParameter("inboundSmtpPort");
        String inboundSmtpPort2 = request.getParameter("inboundSmtpPort2");
        String inboundSmtpPortSSL = request.getParameter("inboundSmtpPortSSL");
        // Missing or empty ports become "0", so each port value stored below is numeric text.
        if(inboundSmtpPort == null || inboundSmtpPort.isEmpty())
            inboundSmtpPort = "0";
        if(inboundSmtpPort2 == null || inboundSmtpPort2.isEmpty())
            inboundSmtpPort2 = "0";
        if(inboundSmtpPortSSL == null || inboundSmtpPortSSL.isEmpty())
            inboundSmtpPortSSL = "0";
        
        String useSmartHost = request.getParameter("useSmartHost");
        String minEmailSizeForSmtp = request.getParameter("minEmailSizeForSmtp");
        // The three booleans use presence checks: a field that is sent counts as true, an absent
        // one as false.
        boolean enableSmtpProxy = request.getParameter(unnamed.b.g("")) != null;
        boolean replaceInlineHtmlForWeb = request.getParameter("") != null;
        boolean addHtmlLinkAsMimeAttachment = request.getParameter("addHtmlLinkAsMimeAttachment") != null;
        String authDelegateEncType =  request.getParameter("authDelegateEncType");
        String authDelegateHost = request.getParameter("authDelegateHost");
        String authDelegatePort = request.getParameter("authDelegatePort");
        String smtpServerIP = request.getParameter(unnamed.b.g(""));
        String strTriggerProxy = request.getParameter("");

        // 7 is kept when the parameter is missing or not a number. Integer.parseInt(null) also
        // throws NumberFormatException, so an absent field logs a warning and stores 7.
        int nTriggerProxy = 7;
        try { nTriggerProxy = Integer.parseInt(strTriggerProxy); } catch (NumberFormatException e) { LoggingFW.log(30000, this, unnamed.b.g("")); }

        // A binding value equal to a fixed sentinel string is normalised to empty before storing.
        if(inboundSmtpBindingIP.equals(unnamed.b.g("")))
            inboundSmtpBindingIP = "";


        // On a parse failure iSmtpPort stays 0 and an error attribute is set, but saving continues
        // with the raw string.
        int iSmtpPort = 0;
        try
        {
            iSmtpPort = Integer.parseInt(inboundSmtpPort);
        }
        catch (NumberFormatException e)
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }

        // When useSmartHost matches a fixed value and isExternalRelay says the port points back at
        // this server, the method stops before any write and just redisplays the settings.
        if((useSmartHost.equals(unnamed.b.g(""))) && ( ! isExternalRelay(iSmtpPort) ))
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
            loadSettings();
            return;
        }

        // A non-integer delegate port is replaced with "0" and flagged on the page, and the rest
        // of the save proceeds with that value.
        if(!FileUtils.isInteger(authDelegatePort))
        {
            authDelegatePort = "0";
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }

        // The sum of the three ports before saving serves as a change check. For example, 25 + 587
        // + 465 = 1077, compared against the same sum after saving.
        int priorPort = SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPort",0) + SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPort2",0) + SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPortSSL",0);

        try
        {
            // Update-or-add pattern used for every key below: updateValue returning false means
            // the key does not exist yet, so addSetting creates it with a type code.
            if(! SettingsRegistry.getInstance().updateValue("authDelegateEncType", authDelegateEncType) )
                SettingsRegistry.getInstance().addSetting("authDelegateEncType", authDelegateEncType, (short) 2);

            if(! SettingsRegistry.getInstance().updateValue("authDelegateHost", authDelegateHost) )
                SettingsRegistry.getInstance().addSetting("authDelegateHost", authDelegateHost, (short) 1);

            if(! SettingsRegistry.getInstance().updateValue("authDelegatePort", authDelegatePort) )
                SettingsRegistry.getInstance().addSetting("authDelegatePort", authDelegatePort, (short) 2);
            // The verification cache is reconfigured from the same delegate values just stored,
            // parsed from text into ints.
            VerificationCache.getInstance().configure(authDelegateHost, Integer.parseInt( authDelegatePort ), Integer.parseInt( authDelegateEncType ));

            if(! SettingsRegistry.getInstance().updateValue("inboundSmtpBindingIP", inboundSmtpBindingIP) )
                SettingsRegistry.getInstance().addSetting("inboundSmtpBindingIP", inboundSmtpBindingIP, (short) 1);

            if(! SettingsRegistry.getInstance().updateValue("inboundSmtpPort", inboundSmtpPort) )
                SettingsRegistry.getInstance().addSetting("inboundSmtpPort", inboundSmtpPort, (short) 2);

            if(! SettingsRegistry.getInstance().updateValue("inboundSmtpPort2", inboundSmtpPort2) )
                SettingsRegistry.getInstance().addSetting("inboundSmtpPort2", inboundSmtpPort2, (short) 2);  

            if(! SettingsRegistry.getInstance().updateValue("inboundSmtpPortSSL", inboundSmtpPortSSL) )
                SettingsRegistry.getInstance().addSetting("inboundSmtpPortSSL", inboundSmtpPortSSL, (short) 2);

            if(! SettingsRegistry.getInstance().updateValue("useSmartHost", useSmartHost) )
                SettingsRegistry.getInstance().addSetting("useSmartHost", useSmartHost, (short) 4);
            
            if(! SettingsRegistry.getInstance().updateValue("addHtmlLinkAsMimeAttachment", ""+addHtmlLinkAsMimeAttachment) )
                SettingsRegistry.getInstance().addSetting("addHtmlLinkAsMimeAttachment", ""+addHtmlLinkAsMimeAttachment, (short) 4);

            // The form's proxy checkbox is stored under the open-relay key, which loadSettings
            // reads back with getBoolean.
            if(! SettingsRegistry.getInstance().updateValue("inboundSmtpIsOpenRelay", ""+enableSmtpProxy) )
                SettingsRegistry.getInstance().addSetting("inboundSmtpIsOpenRelay", ""+enableSmtpProxy, (short) 4);


            if(! SettingsRegistry.getInstance().updateValue("", ""+replaceInlineHtmlForWeb) )
                SettingsRegistry.getInstance().addSetting("", ""+replaceInlineHtmlForWeb, (short) 4);

            // The trigger value is stored as integer text, either the parsed number or the default
            // 7.
            if(! SettingsRegistry.getInstance().updateValue("", nTriggerProxy+"") )
                SettingsRegistry.getInstance().addSetting("", nTriggerProxy+"", (short) 2);


            if(! SettingsRegistry.getInstance().updateValue("minEmailSizeForSmtp", minEmailSizeForSmtp) )
                SettingsRegistry.getInstance().addSetting("minEmailSizeForSmtp", minEmailSizeForSmtp, (short) 1);

            if(! SettingsRegistry.getInstance().updateValue("XeamsIP", smtpServerIP) )
                SettingsRegistry.getInstance().addSetting("XeamsIP", smtpServerIP, (short) 1);

            // One save persists every update above together, and the success message is only set
            // once that save has run.
            SettingsRegistry.getInstance().save();
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));

            // Values are read back after saving so the comparison uses what the registry now
            // holds, not the raw form strings.
            int currPort1 = SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPort",0);
            int currPort2 = SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPort2",0);
            int currPort3 = SettingsRegistry.getInstance().getIntWithDefault("inboundSmtpPortSSL",0);
            // Workers are stopped and started only when the port sum changed. Otherwise the
            // running workers are left alone.
            if(currPort1 + currPort2 + currPort3 != priorPort)
            {
                // Stop Workers
                MailFilter.getInstance().stopWorkers();

                // Start Workers
                MailFilter.getInstance().startWorkers();
            }
        }
        catch (AppCheckedException e)
        {
            // A failing registry call skips the remaining writes, the save and the worker restart,
            // leaving earlier in-memory updates in place.
            LoggingFW.log(40000, this, unnamed.b.g("")+e.getMessage());
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }

        // Both the success and failure paths end here, so the settings page always reflects the
        // current registry.
        loadSettings();
    }

    /**
     * Lists Active Directory members based on the configuration done in settings.
     */
    private void loadAdMembers()
    {
        // Without a configured host there is nothing to query, so the method reports an error and
        // returns before creating a directory service.
        if(SettingsRegistry.getInstance().getValueOr("adHost", "").equals(""))
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
            redirectTo(unnamed.b.g(""));
            return;
        }

        String adHost = SettingsRegistry.getInstance().getString("adHost");

        List names;
        // The provider is requested for the LDAP directory type, and listNames is then given the
        // stored host.
        DirectoryService2 service = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.LDAP);
        try
        {
            names = service.listNames(adHost);

            // A null or empty result is reported as a message and returns early, so the markup
            // below is only built when there are names.
            if(names == null || names.size() == 0)
            {
                request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
                redirectTo(unnamed.b.g(""));
                return;
            }

            // Builds one string: fixed opening fragments, then each name wrapped in fixed
            // fragments, then a closing fragment. The whole string is passed as a single request
            // attribute.
            StringBuffer buff = new StringBuffer();
            buff.append(unnamed.b.g(""));
            buff.append(unnamed.b.g(""));
            for(int i=0; i < names.size(); i++)
                buff.append(unnamed.b.g("")).append((String)names.get(i)).append(unnamed.b.g(""));
            buff.append(unnamed.b.g(""));
            request.setAttribute(unnamed.b.g(""), buff.toString());
        }
        catch (ErrorCodeException e)
        {
            // Lookup failures are logged and shown as an error, and control then reaches the same
            // redirect as the success path.
            LoggingFW.log(40000, this, unnamed.b.g("")+e.getMessage());
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }

        redirectTo(unnamed.b.g(""));
    }

    /**
     * Puts all settings from the system into request attributes and redirects to the settings page.
     */
    private void loadSettings()
    {
        request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));

        // Shows the absolute path of the data directory from branding settings.
        request.setAttribute(unnamed.b.g(""), BrandingSettings.getInstance().getDataDirectory().getAbsolutePath());
        request.setAttribute("publicIPForUrl", SettingsRegistry.getInstance().getValueOr("publicIPForUrl", ""));
        request.setAttribute("privateIPForUrl", SettingsRegistry.getInstance().getValueOr("privateIPForUrl", ""));
        request.setAttribute("inboundSmtpBindingIP", SettingsRegistry.getInstance().getValueOr("inboundSmtpBindingIP", ""));
        // Ports default to "0" when absent, matching what saveSmtpSettings stores for empty input.
        request.setAttribute("inboundSmtpPort", SettingsRegistry.getInstance().getValueOr("inboundSmtpPort", "0"));
        request.setAttribute("inboundSmtpPort2", SettingsRegistry.getInstance().getValueOr("inboundSmtpPort2", "0"));
        request.setAttribute("inboundSmtpPortSSL", SettingsRegistry.getInstance().getValueOr("inboundSmtpPortSSL", "0"));
        
        request.setAttribute("httpIP", NetworkUtils.formatAddress(SettingsRegistry.getInstance().getString("httpIP")));
        // This overwrites the raw inboundSmtpBindingIP attribute set above with the formatted
        // address, so the later value is what the page sees.
        request.setAttribute("inboundSmtpBindingIP", NetworkUtils.formatAddress(SettingsRegistry.getInstance().getString("inboundSmtpBindingIP")));

        request.setAttribute(unnamed.b.g(""), SettingsRegistry.getInstance().getValueOr("smtpServer",""));
        request.setAttribute("", SettingsRegistry.getInstance().getValueOr("", unnamed.b.g("")));
        request.setAttribute("minEmailSizeForSmtp", SettingsRegistry.getInstance().getValueOr("minEmailSizeForSmtp", ""));
        // Checkbox pattern used for many flags below: the stored text is compared
        // case-insensitively with a fixed value, and the attribute gets a fixed marker string or
        // "".
        request.setAttribute("useSSLForPublicLinks", (SettingsRegistry.getInstance().getValueOr("useSSLForPublicLinks", unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute("enablePublicLinks", (SettingsRegistry.getInstance().getValueOr("enablePublicLinks", unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute(unnamed.b.g(""), (SettingsRegistry.getInstance().getValueOr("", "false").equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute("allowBrowserSwitching", (SettingsRegistry.getInstance().getValueOr("allowBrowserSwitching", unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute("enableNotes", (SettingsRegistry.getInstance().getValueOr("enableNotes", unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute("allowSubDirs4PublicFolders", (SettingsRegistry.getInstance().getValueOr("allowSubDirs4PublicFolders", unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute("", (SettingsRegistry.getInstance().getBoolean("") ? unnamed.b.g("") : ""));
        request.setAttribute("addHtmlLinkAsMimeAttachment", (SettingsRegistry.getInstance().getBoolean("addHtmlLinkAsMimeAttachment") ? unnamed.b.g("") : ""));

        request.setAttribute(unnamed.b.g(""), (SettingsRegistry.getInstance().getValueOr("overwriteExistingFileWhenUploading", "false").equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        request.setAttribute(unnamed.b.g(""), (SettingsRegistry.getInstance().getBoolean("fileLockingEnabled") ? unnamed.b.g("") : ""));
        request.setAttribute("autoRestart", (SettingsRegistry.getInstance().getBoolean("autoRestart") ? unnamed.b.g("") : ""));
        // AutoUpdate counts as on unless the key exists and reads false, so a fresh install
        // without the key shows it enabled.
        boolean autoUp = true;
        if(SettingsRegistry.getInstance().containsKey("AutoUpdate"))
        {
            if(!SettingsRegistry.getInstance().getBoolean("AutoUpdate"))
                autoUp = false;
        }
        request.setAttribute(unnamed.b.g(""), (autoUp ? unnamed.b.g("") : ""));

        // Same default-on rule for showIntroVideo: only an explicit stored false turns it off.
        boolean showVideo = true;
        if(SettingsRegistry.getInstance().containsKey("showIntroVideo"))
        {
            if(!SettingsRegistry.getInstance().getBoolean("showIntroVideo"))
                showVideo = false;
        }
        request.setAttribute("showIntroVideo", (showVideo ? unnamed.b.g("") : ""));

        // Tests the 256 bit of the stored flags value. With no value stored the default 0 makes
        // this false.
        request.setAttribute(unnamed.b.g(""), (BitMath.containsLong(SettingsRegistry.getInstance().getLongWithDefault("flags",0L), 256L) ? unnamed.b.g("") : ""));
        // Inverted compared with the others: the marker is set when disableDragDropUpload is
        // "false", which is also the default.
        request.setAttribute(unnamed.b.g(""), SettingsRegistry.getInstance().getValueOr("disableDragDropUpload", "false").equalsIgnoreCase("false") ? unnamed.b.g("") : "");

        // Numeric settings are read as ints with default 0 and turned back into text for the form.
        request.setAttribute("authDelegateEncType", SettingsRegistry.getInstance().getIntWithDefault("authDelegateEncType", 0)+"");
        request.setAttribute("authDelegateHost", SettingsRegistry.getInstance().getValueOr("authDelegateHost", ""));
        request.setAttribute("authDelegatePort", SettingsRegistry.getInstance().getIntWithDefault("authDelegatePort", 0)+"");

        request.setAttribute(unnamed.b.g(""), SettingsRegistry.getInstance().getValueOr("XeamsIP", ""));
        request.setAttribute("", SettingsRegistry.getInstance().getValueOr("", ""));

        request.setAttribute("adHost", SettingsRegistry.getInstance().getValueOr("adHost", ""));
        request.setAttribute("adDomain", SettingsRegistry.getInstance().getValueOr("adDomain", ""));
        request.setAttribute(unnamed.b.g(""), SettingsRegistry.getInstance().getValueOr("userHomeRoot", ""));
        request.setAttribute("adMemberOf", SettingsRegistry.getInstance().getValueOr("adMemberOf", ""));
        request.setAttribute(unnamed.b.g(""), (SettingsRegistry.getInstance().getValueOr("adEnabled", "false").equalsIgnoreCase(unnamed.b.g("")) ? unnamed.b.g("") : ""));
        // Attribute names unattr, rdnattr and uofilter match the form parameters that
        // saveActiveDirectory reads, so a save followed by this load round-trips each value.
        request.setAttribute("ldapType", SettingsRegistry.getInstance().getValueOr("ldapType", unnamed.b.g("")));
        request.setAttribute("unattr", SettingsRegistry.getInstance().getValueOr("ldapUserNameAttr", ""));
        request.setAttribute("rdnattr", SettingsRegistry.getInstance().getValueOr("ldapUserRDNAttr", ""));
        request.setAttribute("uofilter", SettingsRegistry.getInstance().getValueOr("ldapUOFilter", ""));

        if(SettingsRegistry.getInstance().getBoolean("autoUpdateTemplate4TB"))
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        else
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));


        // License level three or higher clears this attribute, and lower levels set it to a fixed
        // notice.
        if(LicenseLimits.getInstance().hasAtLeastLevelThree())
            request.setAttribute(unnamed.b.g(""), "");
        else
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));

        // The first branch is taken when useSmartHost is stored non-empty but getBoolean reads it
        // as false, or when smtpServer trimmed is empty. For example, useSmartHost "" with
        // smtpServer "mail.local" goes to the else branch.
        if(  ( ! SettingsRegistry.getInstance().getValueOr("useSmartHost", "").equals("") && ! SettingsRegistry.getInstance().getBoolean("useSmartHost"))    ||   ( SettingsRegistry.getInstance().getString("smtpServer").trim().length() <= 0 ) )
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
            request.setAttribute(unnamed.b.g(""), "");
        }
        else
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
            request.setAttribute(unnamed.b.g(""), "");
        }


        // Reflects the open-relay flag that saveSmtpSettings stores from the proxy checkbox.
        if(SettingsRegistry.getInstance().getBoolean("inboundSmtpIsOpenRelay"))
        {
            request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        }
        else
        {
            request.setAttribute(unnamed.b.g(""), "");
        }


        request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
        // Every caller of loadSettings, including the two save methods, ends on this redirect.
        redirectTo(unnamed.b.g(""));
    }

    /**
     * This method handles this service.
     * @return always true.
     */
    @Override
    public boolean process()
    {
        // The base handler runs first, before any attributes or dispatch here.
        super.process();

        putMessage(unnamed.b.g(""));
        // Three label/link rows for the breadcrumb. The middle link goes through encodeURL, which
        // may add the session id for clients without cookies.
        String tableData[][] = new String[][] {
                    {"Home", unnamed.b.g("")},
                    {unnamed.b.g(""),
                            response.encodeURL(unnamed.b.g(""))},
                    {unnamed.b.g(""), unnamed.b.g("")}};

        putTable(tableData);

        // Dispatch on one action parameter. A null or unmatched value falls through to
        // loadSettings, so a plain visit shows the settings page.
        String action = request.getParameter(unnamed.b.g(""));
        if(action != null && action.equals(unnamed.b.g("")))
            saveSmtpSettings();
        else if(action != null && action.equals(unnamed.b.g("")))
            saveActiveDirectory();
        else if(action != null && action.equals(unnamed.b.g("")))
            loadAdMembers();
        else if(action != null && action.equals(unnamed.b.g("")))
            listUsers();
        else if(action != null && action.equals(unnamed.b.g("")))
            enableUser();
        else if(action != null && action.equals(unnamed.b.g("")))
            disableUser();
        else if(action != null && action.equals(unnamed.b.g("")))
            updateTrustedHost();
        else
            loadSettings();
        
        // Returns true on every path, since each action handles its own errors through request
        // attributes.
        return true;
    }

    /**
     * Checks that the address contains no HTML characters and has the expected prefix.
     * @param address a string representation of the address.
     * @return true if the string is a valid address.
     */
    private boolean isSafeAddress(String address)
    {
        // Angle brackets are rejected before the prefix test, with the error text stored under
        // "errorMsg".
        if(address.indexOf('<') >= 0 || address.indexOf('>') >= 0)
        {
            request.setAttribute("errorMsg", unnamed.b.g(""));
            return false;
        }
        else if(address.startsWith(unnamed.b.g("")))
            return true;
        else
        {
            // Any address without the expected prefix is also rejected, with its own message under
            // the same key.
            request.setAttribute("errorMsg", unnamed.b.g(""));
            return false;
        }
    }

    /**
     * Checks whether the given SMTP port would relay to this server itself.
     * @param port SMTP port number
     * @return false if the SMTP server is local and its configured port equals the given port, else true.
     */
    private boolean isExternalRelay(int port)
    {
        // A system property read case-insensitively bypasses the check entirely and makes every
        // port count as external.
        if( System.getProperty(unnamed.b.g(""), "false").equalsIgnoreCase(unnamed.b.g("")) )
            return true;

        // The internal SMTP port comes from the registry with default 0.
        int nInternalSmtpPort = SettingsRegistry.getInstance().getIntWithDefault("", 0);
        String smtpServer = SettingsRegistry.getInstance().getValueOr("smtpServer", "");

        // Returns false only when smtpServer is "localhost" (any case) or a local address, and its
        // port equals the given one. For example, smtpServer "localhost" with port 25 against form
        // port 25 gives false, while form port 2525 gives true.
        if( (smtpServer.equalsIgnoreCase("localhost")  || NetworkUtils.isLocalAddress(smtpServer)) && (nInternalSmtpPort == port) )
        {
            LoggingFW.log(30000, this, unnamed.b.g("") + smtpServer + unnamed.b.g(""));
            return false;
        }

        // A remote smtpServer, or a local one on a different port, is treated as external.
        return true;
    }
}
