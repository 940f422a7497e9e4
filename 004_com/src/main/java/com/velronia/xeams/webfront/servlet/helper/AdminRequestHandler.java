package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.cache.RelationStore;
import com.velronia.commons.cache.Validator;
import com.velronia.commons.exception.InvalidInputException;
import org.apache.commons.httpclient.NameValuePair;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.security.ExpiringToken;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DataCache;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.mailadmin.ListEntry;
import com.velronia.mailadmin.NameValueList;
import com.velronia.mailadmin.PayloadCodec;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.bean.ResourceBean;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.rulesengine.FilterSynchronizer;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.BuddyEnemyManager;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.XML;

import unnamed.StringDecoder;

/**
 * Handles administrative requests. Without admin mode only the report operations are served.
 */
public class AdminRequestHandler {

    private static final String EMPTY_TEXT = "";
    private static final String TAB = "\t";
    private static final String BLANK = "";
    private static final String CRLF = "\r\n";
    private static final String NO_VALUE = "";
    private static final String EMPTY_VALUE = "";

    private CostUpdater dispatcher;

    private boolean adminMode;

    public AdminRequestHandler(CostUpdater dispatcher, boolean adminMode) {
        this.dispatcher = dispatcher;
        this.adminMode = adminMode;
    }

    /**
     * Handles the input request if it passes the authorization check. Without admin mode only the two report
     * operations are handled; in admin mode the operation parameter selects the action to perform.
     * 
     * @param request
     * @param response
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        if (!isAuthorized(request)) {
            // Reject the request
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;

        }

        String op = request.getParameter("");
        if (!adminMode) {
            if (op != null && op.equals(StringDecoder.decode(""))) {
                sendAllUserReports(request, response);
            } else if (op != null && op.equals(StringDecoder.decode(""))) {
                sendDistributionListReport(request, response);
            }
            return;
        }

        if (op == null || op.isEmpty()) {
            dispatcher.displayPage(StringDecoder.decode(""), request, response);
            return;
        }

        // Based on the operation, perform some action

        if (op.equals(StringDecoder.decode(""))) {
            exportUserCredentials(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            createUser(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            deleteUser(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            deleteUsersByDomain(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            addDistributionList(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            deleteDistributionList(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            exportDistributionLists(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            changePassword(request, response);

        } else if (op.equals(StringDecoder.decode(""))) {
            updateDistributionList(request, response);

        } else if (op.equals("")) {
            sendUserReport(request, response);

        } else if (op.equals("")) {
            createUserAccount(request, response);

        } else if (op.equals("")) {
            registerUserEmail(request, response);

        } else if (op.equals("")) {
            updateAssociateEmail(request, response, true);

        } else if (op.equals("")) {
            updateAssociateEmail(request, response, false);

        } else if (op.equals("")) {
            send24HourSummary(request, response);

        } else if (op.equals("")) {
            sendMonthlySummary(request, response);

        } else if (op.equals("")) {
            saveConnectorProfile(request, response);

        } else if (op.equals("")) {
            addStagingEntry(request, response);

        } else if (op.equals("")) {
            importStagingPairs(request, response);

        } else if (op.equals("")) {
            updateStagingEntry(request, response);

        } else if (op.equals("")) {
            processGatewayRequest(request, response);

        } else if (op.equals("")) {
            toggleUserNotify(request, response);

        } else if (op.equals("")) {
            addStagingWithAd(request, response);

        } else if (op.equals("")) {
            sendDistributionListReportByPid(request, response);

        } else if (op.equals("")) {
            setDistributionPidFromRequest(request, response);

        } else if (op.equals("")) {
            deleteStagingEntry(request, response);

        } else if (op.equals("")) {
            deleteConnectorUsers(request, response);

        } else if (op.equals("")) {
            addBuddyEmail(request, response);

        } else if (op.equals("")) {
            countConnectorMatches(request, response);

        } else if (op.equals("")) {
            testRule(request, response);

        } else if (op.equals("")) {
            addUsersFromPackedData(request, response);

        } else if (op.equals("")) {
            loadFilteredUsers(request, response);

        } else if (op.equals("")) {
            importPackedRecords(request, response);

        } else if (op.equals("")) {
            checkStagingEntry(request, response);

        } else if (op.equals("")) {
            checkUserExists(request, response);
        }
    }

    /**
     * authorization checks 1. CSRF token 2. IP address checks
     * 
     * @param request
     * @return
     */
    private boolean isAuthorized(HttpServletRequest request) {
        String clientIp;
        /*
         * If the request contains a valid CSRF token, return true
         */
        if (validateCsrfToken(request))
            return true;

        /*
         * If we don't have the client's IP address, return false
         */
        if ((clientIp = ClientIpResolver.getClientIp(request)) == null)
            return false;

        /*
         * A local address is accepted when the system property has the expected value
         */
        if (NetworkUtils.isLocalAddress(clientIp) //
                && System.getProperty("", "").equals(StringDecoder.decode("")) == true)
            return true;

        /*
         * Accept the address if it equals one of the entries of the allowed hosts file or lies in the network that
         * the entry names by its leading address parts
         */
        String path = AppConfig.getConfigPath() + StringDecoder.decode("");
        File configFile;
        if ((configFile = new File(path)).exists()) {
            ArrayList<String> allowedNetworks;
            TGlob.fillSetWithFileEntries((allowedNetworks = new ArrayList<String>()), configFile);
            for (int n = 0; n < allowedNetworks.size(); n++)
                if (matchesNetwork(clientIp, allowedNetworks.get(n)))
                    return true;
        }

        // The request didn't pass any authorization check - so we return false
        LoggingFW.log(20000, this, StringDecoder.decode("") + clientIp + StringDecoder.decode(""));
        return false;
    }

    /**
     * Tells whether the address equals the entry or starts with it on a boundary between address parts
     * 
     * @param clientIp
     * @param network
     * @return
     */
    private static boolean matchesNetwork(String clientIp, String network) {
        if (network == null || network.isEmpty() || !clientIp.startsWith(network))
            return false;
        if (clientIp.length() == network.length())
            return true;
        char last = network.charAt(network.length() - 1);
        char next = clientIp.charAt(network.length());
        return last == '.' || last == ':' || next == '.' || next == ':';
    }

    /**
     * Validate the supplied CSRF token
     * 
     * @param request
     * @return
     */
    private boolean validateCsrfToken(HttpServletRequest request) {
        String token;
        if ((token = request.getParameter(StringDecoder.decode(""))) != null) {
            ExpiringToken etkn = new ExpiringToken();
            if (etkn.isValid(token) == true)
                return true;
            else {
                LoggingFW.log(30000, this, StringDecoder.decode("") //
                        + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") + token);
            }
        }
        return false;
    }

    /**
     * Creates a new instance of the user.
     * 
     * @param request
     * @param response
     */
    private void createUser(HttpServletRequest request, HttpServletResponse response) {
        String email = request.getParameter("");
        String password = request.getParameter("");
        boolean force;
        force = request.getParameter("") == null ? false : request.getParameter("").equals("");

        // 1. If the email address is missing, stop
        if (email == null || email.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // 2. If the password is missing, stop
        if (password == null || password.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // 3. Extract domain from the email address
        String domain = TGlob.extractDomainFromEmail(email);

        // 4. Check for domain's existence; register it if not already registered
        if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            StagingServerConfig.getInstance().addLocalDomain(domain, EMPTY_TEXT, -1);
            StagingServerConfig.getInstance().saveConfiguration();
        }

        // 5. Stop if the user already exists
        if (UserRepository.getInstance().getUser(email) != null) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // 6. create user
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        user.setNotify(force);
        user.guessProfileId();
        user.setActive(true);
        user.setMadpk(-2);
        user.setServerHostName(AppConfig.getInstance().getPreferredUrlNeverBlank());

        // 7. register
        UserRepository.getInstance().addUser(email, user);
        UserRepository.getInstance().reload();
        dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    /**
     * Updates the user password.
     * 
     * @param request
     * @param response
     */
    private void changePassword(HttpServletRequest request, HttpServletResponse response) {
        String email = request.getParameter("");
        String password = request.getParameter("");

        // 1. If the email address is missing, stop
        if (email == null || email.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // 2. If the password is missing, stop
        if (password == null || password.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        User user;
        if ((user = UserRepository.getInstance().getUser(email)) == null) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // 3. Set the password and reload the repository
        user.setPassword(password);
        UserRepository.getInstance().reload();

        dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    /**
     * Delete the user
     * 
     * @param request
     * @param response
     */
    private void deleteUser(HttpServletRequest request, HttpServletResponse response) {
        String email = request.getParameter("");

        // 1. If the email address is missing, stop
        if (email == null || email.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // Stop if we don't have that user
        if (!UserRepository.getInstance().hasUser(email)) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // Yes we have the user; remove it from the repository
        UserRepository.getInstance().removeUser(email);
        UserRepository.getInstance().reload();
        dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    /**
     * Removes the supplied domain from the staging server, optionally together with all of its users.
     * 
     * @param request
     * @param response
     */
    private void deleteUsersByDomain(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");

        // If the domain is missing, alert the client and return
        if (domain == null || domain.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // Remove the users of the requested domain if asked to
        String delUsers = request.getParameter(StringDecoder.decode(""));
        if (delUsers != null && delUsers.equalsIgnoreCase(StringDecoder.decode(""))) {
            String d, u;
            List<User> users = UserRepository.getInstance().getAllUsers();
            for (int n = 0; n < users.size(); n++) {
                u = users.get(n).getEmail();
                d = TGlob.extractDomainFromEmail(u);
                if (d.equalsIgnoreCase(domain))
                    UserRepository.getInstance().removeUser(u);
            }
        }

        // Remove the domain from the staging server domain list
        if (StagingServerConfig.getInstance().removeLocalDomain(domain)) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
        } else {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
        }

    }

    /**
     * Create a distribution list
     * 
     * @param request
     * @param response
     */
    private void addDistributionList(HttpServletRequest request, HttpServletResponse response) {
        String alias = request.getParameter("");
        String list = request.getParameter("");
        String connectorId = request.getParameter("pid");
        boolean assignOptOutLinks = request.getParameter(StringDecoder.decode("")) == null ? false
                : request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
        int id = 0;
        if (connectorId != null) {
            id = TGlob.strToInt(connectorId, 0);
        }

        // Check for alias; return error if empty
        if (alias == null || alias.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // Check for list; return error if empty
        if (list == null || list.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // See if the alias is valid; return error if invalid
        if (!EmailAddressUtil.isValidAddress(alias)) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        // See if each of the forward entries is valid; return error if invalid
        TokenHolder listItems = new TokenHolder(list, "");
        for (int n = 0; n < listItems.size(); n++) {
            if (!EmailAddressUtil.isValidAddress(listItems.get(n))) {
                dispatcher.dispatchWithMessage("", //
                        StringDecoder.decode("") + listItems.get(n) + StringDecoder.decode(""), request, response);
                return;
            }
        }

        // See if the alias has a registered domain; register if needed

        String domain = TGlob.extractDomainFromEmail(alias);
        if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            StagingServerConfig.getInstance().addLocalDomain(domain, EMPTY_TEXT, -1);
            StagingServerConfig.getInstance().saveConfiguration();
        }

        DistributionListRegistry.getInstance().addList(alias, list, -1, id, assignOptOutLinks);
        DistributionListRegistry.getInstance().save();
        dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    /**
     * Remove a distribution list
     * 
     * @param request
     * @param response
     */
    private void deleteDistributionList(HttpServletRequest request, HttpServletResponse response) {
        String alias = request.getParameter("");
        if (alias == null || alias.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        if (DistributionListRegistry.getInstance().getResolvedRecipients(alias) == null) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        DistributionListRegistry.getInstance().removeAlias(alias);
        DistributionListRegistry.getInstance().save();
        dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    /**
     * Create the new user with the supplied credentials
     * 
     * @param request
     * @param response
     */
    private void createUserAccount(HttpServletRequest request, HttpServletResponse response) {
        String associates = request.getParameter("");
        String userEmail = request.getParameter(StringDecoder.decode(""));
        String password = request.getParameter(StringDecoder.decode(""));
        boolean combineAssociates = request.getParameter(StringDecoder.decode("")) == null ? false
                : request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
        boolean force = request.getParameter(StringDecoder.decode("")) == null ? false
                : request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
        boolean notify = request.getParameter(StringDecoder.decode("")) == null ? false
                : request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

        // 1. If the associates, the e-mail id or the password is missing, send error and return
        if (associates == null || associates.isEmpty() || userEmail == null || userEmail.isEmpty() //
                || password == null || password.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // See if the email id is a valid e-mail address
        if (!EmailAddressUtil.isValidAddress(userEmail)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // Convert string into a list for ease of use
        List<String> addressList = TGlob.csvToList(associates);

        if (!password.equals("")) {

            // See if the domain exists
            String domain = TGlob.extractDomainFromEmail(userEmail);
            if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) {
                writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                return;
            }

            // See if the user email id exists; send error and return if it does
            if (UserRepository.getInstance().getUser(userEmail) != null) {
                writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                return;
            }

            User user = new User();
            user.setEmail(userEmail);
            user.setPassword(password);
            user.setNotify(notify);
            user.guessProfileId();
            user.setActive(true);
            user.setForcePasswordChange(force);
            user.setMadpk(-2);
            user.setServerHostName(EMPTY_TEXT);

            UserRepository.getInstance().addUser(userEmail, user);
            if (combineAssociates) {
                String associateList;
                if ((associateList = request.getParameter(StringDecoder.decode(""))) == null) {
                    /*
                     * Get the domain and the local part of the user's e-mail address
                     */
                    String userDomain = EmailAddressUtil.extractDomain(userEmail);

                    String localPart = EmailAddressUtil.extractLocalPart(userEmail);

                    /*
                     * Register the local part at each of the other supplied domains as an associate address
                     */
                    for (String address : addressList) {
                        if (address.equalsIgnoreCase(userDomain)) {
                            continue;
                        }
                        UserRepository.getInstance().addAssociatedEmail(userEmail,
                                localPart + StringDecoder.decode("") + address);
                    }
                } else {
                    List<String> addresses = TGlob.csvToList(associateList);

                    /*
                     * Register each associate e-mail address
                     */
                    for (String address : addresses) {
                        UserRepository.getInstance().addAssociatedEmail(userEmail, address);
                    }
                }
            }

            if (request.getParameter(StringDecoder.decode("")) == null || //
                    !request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                UserRepository.getInstance().reload();
            }
        }

        // Return the user report
        sendUserReport(request, response);
    }

    /**
     * Checks the staging server for the presence of the domain.
     * 
     * @param request
     * @param response
     */
    private void checkStagingEntry(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");

        // Test for input field
        if (domain == null || domain.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        domain = domain.toLowerCase().trim();
        if (StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            writeResult(request, response, 1, StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
        }
    }

    /**
     * Removes the requested user. If asked to, the domain of the user is removed as well when no other user of that
     * domain remains.
     * <p>
     * The result is sent back through writeResult, either as a JSON object or as request attributes forwarded to a
     * page.
     */
    private void registerUserEmail(HttpServletRequest request, HttpServletResponse response) {

        String email = request.getParameter(StringDecoder.decode(""));
        if (email == null || email.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        boolean mapDomain = request.getParameter(StringDecoder.decode("")) != null && //
                request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? true : false;

        UserRepository.getInstance().removeUser(email);
        UserRepository.getInstance().reload();

        if (mapDomain) {
            String domain = EmailAddressUtil.extractDomain(email);
            List<User> users = UserRepository.getInstance().getUsersByDomains(domain);
            if (users.size() == 0) {
                StagingServerConfig.getInstance().removeLocalDomain(domain);
                DataCache.getInstance().removeDomain(domain);
                StagingServerConfig.getInstance().saveConfiguration();
            }
        }

        // Return the user report
        String formatType = request.getParameter("");
        if (formatType == null) {
            writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
        } else {
            sendUserReport(request, response);
        }
    }

    /**
     * Adds the supplied associate address to the user or removes it from the user. If successful, a user report
     * will be sent.
     * 
     * @param request
     * @param response
     * @param isAdd
     */
    private void updateAssociateEmail(HttpServletRequest request, HttpServletResponse response, boolean isAdd) {
        String domain = request.getParameter("");
        String userEmail = request.getParameter(StringDecoder.decode(""));
        String associateEmail = request.getParameter(StringDecoder.decode(""));

        /*
         * 1. If any of the parameters is missing; give up
         */
        if (domain == null || domain.isEmpty() //
                || userEmail == null || userEmail.isEmpty() || associateEmail == null || associateEmail.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        /*
         * 2. Validate the addresses
         */
        if (!EmailAddressUtil.isValidAddress(userEmail)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (!EmailAddressUtil.isValidAddress(associateEmail)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        String email = associateEmail.toLowerCase();

        /*
         * 3. See if the user exists
         */
        User user;
        if ((user = UserRepository.getInstance().getUser(userEmail)) == null) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        /*
         * 4. Update the user based on isAdd parameter
         */
        if (isAdd) {
            UserRepository.getInstance().addAssociatedEmail(userEmail, email);
        } else {
            user.removeAssociateEmail(email);
        }

        /*
         * 5. Reload the repository
         */
        UserRepository.getInstance().reload();

        sendUserReport(request, response);
    }

    /**
     * Sends the distribution lists.
     * 
     * @param request
     * @param response
     */
    private void sendDistributionListReport(HttpServletRequest request, HttpServletResponse response) {

        String listName = request.getParameter("");
        /*
         * If we don't have a list name, then send report on all lists.
         */
        List<DistributionListHolderBean> lists;
        if (listName == null || listName.isEmpty()) {
            lists = DistributionListRegistry.getInstance().getAllLists();
        } else
            lists = DistributionListRegistry.getInstance().getListsMatchingAlias(listName);

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        for (DistributionListHolderBean list : lists) {
            hashtable.put(list.getAlias(), list.getForwardList());
        }

        XmlWriter xmlWriter = new XmlWriter("");
        xmlWriter.addMapElements("", "", hashtable);

        String xml = xmlWriter.getDeeperXml("", true);

        writeResult(request, response, 1, StringDecoder.decode("") + hashtable.size(), xml);
    }

    private void sendUserReport(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");
        if (domain == null || domain.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // Get all users with the supplied domain
        List<User> users = UserRepository.getInstance().getUsersByDomains(domain);
        Collections.sort(users);

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        for (User user : users) {
            /*
             * Each entry holds the report times, the associated addresses and the notify flag
             */

            ListEntry listEntry = new ListEntry(user.getReportTimesAsString(), user.getAssociatedEmails(), user.isNotify());
            hashtable.put(user.getEmail(), listEntry.serialize());
        }

        XmlWriter xmlWriter = new XmlWriter("");
        xmlWriter.addMapElements("", "", hashtable);

        String xml = xmlWriter.getDeeperXml("", true);

        writeResult(request, response, 1, StringDecoder.decode("") + hashtable.size(), xml);
    }

    /**
     * Transmits the 24-hour summary for the profile matching the first supplied address.
     * 
     * @param request
     * @param response
     */
    private void send24HourSummary(HttpServletRequest request, HttpServletResponse response) {

        String recipients = request.getParameter("");
        if (recipients == null || recipients.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        List<String> list = TGlob.csvToList(recipients);
        int pid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(list.get(0));

        // The report is placed in four separate areas
        StringBuffer report1, report2, report3, report4;
        report1 = new StringBuffer();
        report2 = new StringBuffer();
        report3 = new StringBuffer();
        report4 = new StringBuffer();

        // Build the report
        ResourceBean.get24HourSummaryReport(report1, report2, report3, report4, pid);

        XmlWriter xml = new XmlWriter("");
        xml.addTextElement("", report1.toString());
        xml.addTextElement("", report2.toString());
        xml.addTextElement("", report3.toString());
        xml.addTextElement("", report4.toString());

        String xmlOut = xml.getDeeperXml("", true);

        // Push the text to the client
        writeResult(request, response, 1, StringDecoder.decode(""), xmlOut);
    }

    /**
     * Transmits the monthly summary for the profile matching the first supplied address, optionally for the
     * requested range.
     * 
     * @param request
     * @param response
     */
    private void sendMonthlySummary(HttpServletRequest request, HttpServletResponse response) {

        String address = request.getParameter("");
        int start, finish;
        start = finish = -1;

        if (request.getParameter(StringDecoder.decode("")) != null) {
            start = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), -1);
        }
        if (request.getParameter(StringDecoder.decode("")) != null) {
            finish = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), -1);
        }

        if (address == null || address.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        List<String> recipients = TGlob.csvToList(address);
        int pid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(recipients.get(0));

        // The report is placed in four separate areas
        StringBuffer report1, report2, report3, report4;
        report1 = new StringBuffer();
        report2 = new StringBuffer();
        report3 = new StringBuffer();
        report4 = new StringBuffer();

        // Build the report
        if (start != -1 && finish != -1) {
            ResourceBean.getMonthlySummaryReport(report1, report2, report3, report4, pid, start, finish, 1);
        } else {
            ResourceBean.getMonthlySummaryReport(report1, report2, report3, report4, pid);
        }

        XmlWriter xml = new XmlWriter("");
        xml.addTextElement("", report1.toString());
        xml.addTextElement("", report2.toString());
        xml.addTextElement("", report3.toString());
        xml.addTextElement("", report4.toString());

        String xmlOut = xml.getDeeperXml("", true);

        // Push the text to the client
        writeResult(request, response, 1, StringDecoder.decode(""), xmlOut);
    }

    /**
     * Creates or updates a connector profile. The profile is looked up by the supplied CSV list of addresses; if
     * there is none, a new profile is created and its rule set is reset, otherwise the existing profile is updated.
     * 
     * @param request
     * @param response
     */
    private void saveConnectorProfile(HttpServletRequest request, HttpServletResponse response) {

        String emailAddresses = request.getParameter("");
        if (emailAddresses == null || emailAddresses.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        String wiid = request.getParameter(StringDecoder.decode(""));
        String resourceName = request.getParameter(StringDecoder.decode(""));
        String connectorType = request.getParameter(StringDecoder.decode(""));

        List<String> list = TGlob.csvToList(emailAddresses);

        /*
         * 1. Find a matching profile
         */
        int profileId = ProfileSelectorRegistry.getInstance().matchAnyAddress(list);
        String newAddresses = ProfileSelectorRegistry.getInstance().joinAddresses(list);
        String currentAddresses = newAddresses;

        if (profileId <= 0) {
            int newProfileId = ProfileSelectorRegistry.getInstance().getNextProfileId();
            ProfileSelectorRegistry.getInstance().addProfile(connectorType, //
                    "", newAddresses, 3, //
                    currentAddresses, 3, wiid, resourceName, //
                    newProfileId, true); // profile pk

            ProfileSelectorRegistry.getInstance().persistProfiles();

            RulesRegistry.resetRuleSet(newProfileId);
            profileId = newProfileId;
        } else {
            ProfileSelectorHolder newProfile = ProfileSelectorRegistry.getInstance().findProfileById(profileId);
            if (newProfile == null) {
                writeResult(request, response, -1, StringDecoder.decode(""), EMPTY_TEXT);
                return;
            }

            newProfile.setValues(currentAddresses, newAddresses, connectorType, wiid, resourceName);
            ProfileSelectorRegistry.getInstance().saveProfile(newProfile);
            ProfileSelectorRegistry.getInstance().persistProfiles();
        }

        // Push the profile id to the client
        writeResult(request, response, 1, // Return value
                StringDecoder.decode(""), //
                StringDecoder.decode("") + profileId + StringDecoder.decode(""));
    }

    private void addStagingEntry(HttpServletRequest request, HttpServletResponse response) {
        // Push the domain to the staging server and return the result
        String domain = request.getParameter("");
        String location = request.getParameter(StringDecoder.decode(""));
        boolean noError = request.getParameter(StringDecoder.decode("")) != null
                && request.getParameter(StringDecoder.decode("")).equals("");

        // Test for input fields
        if (domain == null || domain.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // The location is required when the server type is above 1
        boolean isEnterpriseEdition = AppConfig.getInstance().getServerType() > 1;
        if (isEnterpriseEdition && (location == null || location.isEmpty())) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        domain = domain.toLowerCase().trim();
        if (StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            if (noError) {
                writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
            } else {
                writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            }
            return;
        }

        StagingServerConfig.getInstance().addLocalDomain(domain, location, -1);
        StagingServerConfig.getInstance().saveConfiguration();
        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    /**
     * Adds each supplied name/value pair as a domain and location to the staging server, skipping pairs with an
     * empty value and domains that are already registered.
     * 
     * @param request
     * @param response
     */
    private void importStagingPairs(HttpServletRequest request, HttpServletResponse response) {
        String list = request.getParameter(StringDecoder.decode(""));
        if (list == null || list.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        NameValueList nameValueList = new NameValueList(list);
        Iterator<NameValuePair> entries = nameValueList.getPairs().iterator();
        NameValuePair entry;
        while (entries.hasNext()) {
            if ((entry = entries.next()).getName() == null //
                    || entry.getName().isEmpty() || entry.getValue() == null)
                continue;

            if (entry.getValue().isEmpty())
                continue;

            if (StagingServerConfig.getInstance().hasLocalDomain(entry.getName()))
                continue;

            StagingServerConfig.getInstance().addLocalDomain(entry.getName(), entry.getValue(), -1);
        }

        StagingServerConfig.getInstance().saveConfiguration();
        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    /**
     * Updates the location of a domain registered on the staging server.
     * 
     * @param request
     * @param response
     */
    private void updateStagingEntry(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");
        String location = request.getParameter(StringDecoder.decode(""));

        // Test for input fields
        if (domain == null || domain.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (location == null || location.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) { // Not a registered domain
            writeResult(request, response, -2, //
                    StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        StagingServerConfig.getInstance().updateLocalDomain(domain, location, -1);
        StagingServerConfig.getInstance().saveConfiguration();
        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    /**
     * Removes a domain from the staging server.
     * 
     * @param request
     * @param response
     */
    private void deleteStagingEntry(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");
        if (domain == null || domain.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        StagingServerConfig.getInstance().removeLocalDomain(domain);
        StagingServerConfig.getInstance().saveConfiguration();
        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    /**
     * Registers the supplied domain with the staging server if it is not registered yet. The AD index is taken from
     * the request, or else from the first AD when an LDAP lookup is required.
     * 
     * @param request
     * @param response
     */
    private void updateDistributionList(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter(StringDecoder.decode(""));
        String location = request.getParameter(StringDecoder.decode(""));
        String adIndex = request.getParameter(StringDecoder.decode(""));

        // Test for input fields
        if (domain == null || domain.isEmpty()) {
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
            return;
        }

        int mapAdIndex = -1;
        if (adIndex != null) {
            try {
                mapAdIndex = Integer.parseInt(adIndex);
            } catch (NumberFormatException nfe) {
            }
        } else {
            if (AppConfig.getInstance().isLdapLookupRequired()) {
                AdParams params = MultipleAdManager.getInstance().getFirstAD();
                if (params != null) {
                    mapAdIndex = params.getPk();
                }
            }
        }

        if (!StagingServerConfig.getInstance().hasLocalDomain(domain)) {
            StagingServerConfig.getInstance().addLocalDomain(domain, location == null ? EMPTY_TEXT : location,
                    mapAdIndex);
            StagingServerConfig.getInstance().saveConfiguration();

            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
        } else
            dispatcher.dispatchWithMessage("", StringDecoder.decode(""), request, response);
    }

    private void processGatewayRequest(HttpServletRequest request, HttpServletResponse response) {

        String email = request.getParameter(StringDecoder.decode(""));
        String password = request.getParameter(StringDecoder.decode(""));
        String remoteDomain = request.getParameter("");

        String token;
        if ((token = TokenStore.getInstance().createToken(email, password, remoteDomain)) != null) {
            writeResult(request, response, 1, token, EMPTY_TEXT);

        } else {
            writeResult(request, response, -2, EMPTY_TEXT, EMPTY_TEXT);
        }
    }

    private void toggleUserNotify(HttpServletRequest request, HttpServletResponse response) {
        String email = request.getParameter(StringDecoder.decode(""));
        if (email == null || email.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // Toggle the notification settings of the user if it exists
        User user = UserRepository.getInstance().getUser(email);
        if (user != null) {
            user.toggleNotificationSettings();
            UserRepository.getInstance().reload();
        } else
            LoggingFW.log(40000, this, StringDecoder.decode("") + email + StringDecoder.decode(""));

        // Return the user report
        sendUserReport(request, response);
    }

    private void importPackedRecords(HttpServletRequest request, HttpServletResponse response) {

        String data = request.getParameter(StringDecoder.decode(""));
        String rawData;
        int id = TGlob.strToInt(request.getParameter("pid"), -1);

        if (data == null || data.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (id < 100) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        // Decompress the data
        try {
            PayloadCodec codec = new PayloadCodec();
            rawData = codec.decode(data);
        } catch (IOException e) {
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + e.getMessage());
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        } catch (DataFormatException e) {
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + e.getMessage());
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }
        DistributionListRegistry.getInstance().applyMatchingForwards(rawData, id);

        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    private void checkUserExists(HttpServletRequest request, HttpServletResponse response) {

        String user = request.getParameter(StringDecoder.decode(""));
        if (user == null || user.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (UserRepository.getInstance().getUser(user) == null) {
            // Does not exist
            writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
        } else
            writeResult(request, response, 1, StringDecoder.decode(""), StringDecoder.decode(""));
    }

    private void sendDistributionListReportByPid(HttpServletRequest request, HttpServletResponse response) {

        String from = request.getParameter("");

        // Check for customer address; return error if empty
        if (from == null || from.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        int instanceId = resolveConnectorId(from);

        List<DistributionListHolderBean> lists = DistributionListRegistry.getInstance().getByPid(instanceId);

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        for (DistributionListHolderBean list : lists) {
            hashtable.put(list.getAlias(), list.getForwardList());
        }

        XmlWriter xmlWriter = new XmlWriter("");
        xmlWriter.addMapElements("", "", hashtable);

        String xml = xmlWriter.getDeeperXml("", true);

        writeResult(request, response, 1, StringDecoder.decode("") + hashtable.size(), xml);
    }

    /**
     * Removes the alias from the distribution lists of the connector resolved from the supplied addresses.
     * 
     * @param request
     * @param response
     */
    private void setDistributionPidFromRequest(HttpServletRequest request, HttpServletResponse response) {
        String alias = request.getParameter("");

        String from = request.getParameter("");

        // Check for alias and customer address; return error if empty
        if (alias == null || alias.isEmpty() || //
                (from == null || from.isEmpty())) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        int instanceId = resolveConnectorId(from);

        DistributionListRegistry.getInstance().removeAliasForPid(alias, instanceId);
        DistributionListRegistry.getInstance().save();

        sendDistributionListReportByPid(request, response);
    }

    private void countConnectorMatches(HttpServletRequest request, HttpServletResponse response) {
        String senderAddress = request.getParameter("");
        if (senderAddress == null || senderAddress.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        int id = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(StringDecoder.decode("") + senderAddress);

        writeResult(request, response, 1, StringDecoder.decode(""), //
                StringDecoder.decode("") + id + StringDecoder.decode(""));
    }

    /**
     * Compares the supplied rule set with the current rule set of the connector
     * 
     * @param request
     * @param response
     */
    private void testRule(HttpServletRequest request, HttpServletResponse response) {
        // Now get the input
        String xmlContent = request.getParameter(StringDecoder.decode(""));
        int id = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), 0);

        if (id < 100) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (xmlContent != null && xmlContent.length() >= 10) {
            try {
                // The rule set is compressed before transmitting

                String rules;

                /*
                 * Uncompress the data
                 */
                try {
                    PayloadCodec codec = new PayloadCodec();
                    rules = codec.decode(xmlContent);
                } catch (IOException e) {
                    LoggingFW.log(40000, this, //
                            StringDecoder.decode("") + e.getMessage());
                    writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                    return;
                } catch (DataFormatException e) {
                    LoggingFW.log(40000, this, //
                            StringDecoder.decode("") + e.getMessage());
                    writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                    return;
                }

                RulesEngine clientRules = RulesRegistry.getInstance().getRuleSet(id);
                RulesEngine newRules = new RulesEngine(rules);

                if (new FilterSynchronizer().importProfile(clientRules, newRules)) {
                    writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
                } else {
                    writeResult(request, response, -1, StringDecoder.decode(""), EMPTY_TEXT);
                }

            } catch (InvalidInputException ex) {
                writeResult(request, response, -2, StringDecoder.decode("") + ex.getClass().getName(), EMPTY_TEXT);
                return;
            }

        } else { // ruleset NULL or size < 10
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }
    }

    /**
     * Adds the users from the supplied compressed user data to the repository
     * 
     * @param request
     * @param response
     */
    private void addUsersFromPackedData(HttpServletRequest request, HttpServletResponse response) {
        // Now get the input
        String blob = request.getParameter(StringDecoder.decode(""));
        String changeFlag = request.getParameter(StringDecoder.decode(""));
        String name = request.getParameter(StringDecoder.decode(""));
        int profileId = TGlob.strToInt(request.getParameter("pid"), -1);

        if (blob == null || blob.isEmpty() || changeFlag == null || changeFlag.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (profileId < 100) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        try {

            // The user data is compressed before transmitting
            String usersList;

            /*
             * Uncompress the data
             */
            try {
                PayloadCodec codec = new PayloadCodec();
                usersList = codec.decode(blob);
            } catch (IOException e) {
                LoggingFW.log(40000, this, //
                        StringDecoder.decode("") + e.getMessage());
                writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                return;
            } catch (DataFormatException e) {
                LoggingFW.log(40000, this, //
                        StringDecoder.decode("") + e.getMessage());
                writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
                return;
            }

            /*
             * 1. Temporary storage for user entries
             */
            List<User> userList = new ArrayList<User>();

            /*
             * 2. Create a new repository from the data and add its entries
             */
            UserRepository newRepository = new UserRepository(usersList);

            boolean resetPassword;

            resetPassword = changeFlag.equals("");

            UserRepository.getInstance().addUserEntry(newRepository, resetPassword, name, profileId, userList);

        } catch (InvalidInputException ex) {
            writeResult(request, response, -2, ex.getMessage(), EMPTY_TEXT);
            return;
        }

        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    /**
     * Loads the supplied compressed address relationships for the connector
     * 
     * @param request
     * @param response
     */
    private void loadFilteredUsers(HttpServletRequest request, HttpServletResponse response) {
        // Now get the input
        String blob = request.getParameter(StringDecoder.decode(""));
        int profileId = TGlob.strToInt(request.getParameter("pid"), -1);

        if (blob == null || blob.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (profileId < 100) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        String data;

        /*
         * Uncompress the data
         */
        try {
            PayloadCodec codec = new PayloadCodec();
            data = codec.decode(blob);
        } catch (IOException e) {
            LoggingFW.log(40000, this, //
                    StringDecoder.decode("") + e.getMessage());
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        } catch (DataFormatException e) {
            LoggingFW.log(40000, this, //
                    StringDecoder.decode("") + e.getMessage());
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        final Set<String> users = UserRepository.getInstance().getAssociatedEmailsByProfile(profileId);
        try {
            /*
             * Load the address relationships; keys that are not associated addresses of the connector's users are
             * rejected.
             */
            RelationStore relations = new RelationStore(data, new Validator() {

                @Override
                public String validate(String key, String value) {
                    return users.contains(key) ? null : StringDecoder.decode("");
                }
            }, false,
                    false);
            BuddyEnemyManager.getInstance().register(relations);
        } catch (IOException e) {
            LoggingFW.log(40000, this, //
                    StringDecoder.decode("") + profileId);
        }

        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    private void addBuddyEmail(HttpServletRequest request, HttpServletResponse response) {
        String userEmail = request.getParameter(StringDecoder.decode(""));
        String buddyEmail = request.getParameter(StringDecoder.decode(""));

        if (userEmail == null || buddyEmail == null) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        if (!EmailAddressUtil.isValidAddress(buddyEmail)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        /*
         * Look for the user using the email address provided
         */
        User user = UserRepository.getInstance().resolveUser(userEmail);
        if (user == null) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        /*
         * Add the buddy email to this user's buddy list
         */
        user.addEmailToBuddyList(buddyEmail, request);

        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    private void exportUserCredentials(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter(StringDecoder.decode(""));

        PrintWriter pw = getResponseWriter(request, response);

        List<User> users = UserRepository.getInstance().getAllUsers();
        Collections.sort(users);

        pw.println(StringDecoder.decode(""));
        pw.println("");
        pw.println(StringDecoder.decode(""));

        for (int n = 0; n < users.size(); n++) {
            User user = users.get(n);
            if (domain != null && domain.length() > 0 && !TGlob.extractDomainFromEmail(user.getEmail()).equalsIgnoreCase(domain))
                continue;

            pw.println(StringDecoder.decode(""));
            pw.println(StringDecoder.decode("") + user.getEmail() + StringDecoder.decode("") + CRLF);
            pw.println(StringDecoder.decode("") + user.getPassword() + StringDecoder.decode("") + CRLF);
            pw.println(StringDecoder.decode(""));
        }

        pw.println(StringDecoder.decode(""));
        pw.flush();
    }

    /**
     * @param request
     * @param response
     */
    private void exportDistributionLists(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter(StringDecoder.decode(""));
        PrintWriter pw = getResponseWriter(request, response);

        List<String> lists = DistributionListRegistry.getInstance().getAliases();
        Collections.sort(lists);

        pw.println(StringDecoder.decode(""));
        pw.println("");
        pw.println(StringDecoder.decode(""));

        for (int n = 0; n < lists.size(); n++) {
            String alias = lists.get(n);
            if (domain != null && domain.length() > 0 && !TGlob.extractDomainFromEmail(alias).equalsIgnoreCase(domain))
                continue;

            pw.println(StringDecoder.decode(""));
            pw.println(StringDecoder.decode("") + alias + StringDecoder.decode("") + CRLF);
            pw.println(StringDecoder.decode("")
                    + DistributionListRegistry.getInstance().getForwardList(alias) + StringDecoder.decode("") + CRLF);
            pw.println(StringDecoder.decode(""));
        }

        pw.println(StringDecoder.decode(""));
        pw.flush();
    }

    private void deleteConnectorUsers(HttpServletRequest request, HttpServletResponse response) {
        int connectorId;
        String connectorPm = request.getParameter("");

        if (connectorPm == null || connectorPm.isEmpty()) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        connectorId = resolveConnectorId(connectorPm);

        /*
         * Delete all the distribution lists matching the connector id
         */
        if (DistributionListRegistry.getInstance().removeByPid(connectorId) > 0) {
            DistributionListRegistry.getInstance().save();
        }

        /*
         * Get all the users for the supplied value and delete them one at a time
         */
        List<User> users = UserRepository.getInstance().getUsersByDomains(connectorPm);
        for (User user : users) {
            UserRepository.getInstance().removeUser(user.getEmail());
        }

        /*
         * If there was one or more users removed, then reload the repository
         */
        if (users.size() > 0) {
            UserRepository.getInstance().reload();
        }

        ProfileSelectorRegistry.getInstance().deleteProfileById(connectorId);

        writeResult(request, response, 1, StringDecoder.decode(""), EMPTY_TEXT);
    }

    private void sendAllUserReports(HttpServletRequest request, HttpServletResponse response) {
        String domain = request.getParameter("");
        List<User> users;

        if (domain == null || domain.isEmpty()) {
            users = UserRepository.getInstance().getAllUsers();
        } else {
            // Get all users with the supplied domain
            users = UserRepository.getInstance().getUsersByDomains(domain);
        }

        Collections.sort(users);

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        for (User user : users) {
            /*
             * Each entry holds the report times, the associated addresses and the notify flag
             */

            ListEntry listEntry = new ListEntry(user.getReportTimesAsString(), user.getAssociatedEmails(), user.isNotify());
            hashtable.put(user.getEmail(), listEntry.joinMembers());
        }

        XmlWriter xmlWriter = new XmlWriter("");
        xmlWriter.addMapElements("", "", hashtable);

        String xml = xmlWriter.getDeeperXml("", true);

        writeResult(request, response, 1, StringDecoder.decode("") + hashtable.size(), xml);
    }

    /**
     * Creates a distribution list for the connector resolved from the supplied addresses
     * 
     * @param request
     * @param response
     */
    private void addStagingWithAd(HttpServletRequest request, HttpServletResponse response) {

        String alias = request.getParameter("");
        String location = request.getParameter(StringDecoder.decode(""));
        String listAddress = request.getParameter("");
        boolean assignOptoutLinks = request.getParameter(StringDecoder.decode("")) == null ? false
                : request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));

        if (location == null || location.isEmpty() || alias == null || alias.isEmpty() || //
                (listAddress == null || listAddress.isEmpty())) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        int pid = resolveConnectorId(listAddress);
        if (!EmailAddressUtil.isValidAddress(alias)) {
            writeResult(request, response, -2, StringDecoder.decode(""), EMPTY_TEXT);
            return;
        }

        DistributionListRegistry.getInstance().addList(alias, location, -1, pid, assignOptoutLinks);
        DistributionListRegistry.getInstance().save();

        sendDistributionListReportByPid(request, response);
    }

    private void writeResult(HttpServletRequest request, HttpServletResponse response, int status, String message, String data) {

        String format = request.getParameter(StringDecoder.decode(""));
        if (format != null && format.equals(StringDecoder.decode(""))) {
            /*
             * If render in JSON requested, wrap it and send it
             */
            StringBuffer xml = new StringBuffer();
            xml.append("").append(CRLF);
            xml.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(status).append(StringDecoder.decode(""));
            xml.append(StringDecoder.decode("")).append(message).append(StringDecoder.decode(""));
            xml.append(StringDecoder.decode("")).append(data == null ? EMPTY_TEXT : data).append(StringDecoder.decode(""));
            xml.append(StringDecoder.decode(""));

            // Use the XML class to handle the transformation
            String json = XML.toJSONObject(xml.toString()).toString();

            ServletOutputStream os;
            response.setContentType(StringDecoder.decode(""));
            try {
                os = response.getOutputStream();
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
                return;

            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            }
        }

        // Otherwise, or if writing failed, forward the result as request attributes
        request.setAttribute("", new StringBuilder().append(status).toString());
        request.setAttribute("", message);
        request.setAttribute("", data == null ? EMPTY_TEXT : data);

        dispatcher.forward(StringDecoder.decode(""), request, response);
    }

    private PrintWriter getResponseWriter(HttpServletRequest request, HttpServletResponse response) {
        ServletOutputStream os;
        PrintWriter pw;

        response.setContentType(StringDecoder.decode(""));
        try {
            os = response.getOutputStream();
            pw = new PrintWriter(os);
            return pw;

        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
        }
        return null;
    }

    private int resolveConnectorId(String from) {

        List<String> csv = TGlob.csvToList(from);
        int connectorId = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(StringDecoder.decode("") + csv.get(0));

        if (connectorId <= 1) {
            LoggingFW.log(40000, this, //
                    StringDecoder.decode("") + from + StringDecoder.decode(""));
        }
        return connectorId;
    }
}
