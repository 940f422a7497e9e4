package com.velronia.xeams.users;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.db.RecordCursor;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.mailinglist.MailingList;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.rulesengine.BypassList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.util.LicenseManager2;

import unnamed.StringDecoder;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Use this class to collect list of recipients that can be communicated with
 * 
 */
public class RecipientCollector {

    private static RecipientCollector instance = null;
    private long cacheStamp; // Time stamp kept through the setter/getter
    private long lastRefreshTime = 0; // Keep track of when the list was last fetched
    private int cachedCount;

    public static final int SOURCE_USER = 1;
    public static final int SOURCE_REPORT = 2;
    public static final int SOURCE_OTHER = 3;
    public static final int SOURCE_SYSTEM_LIST = 4;
    public static final int SOURCE_MAILING_LIST = 5;

    private static final String EMPTY_TEXT = "";

    /**
     * Populates the passed in list and also returns a count of the number of entries in it.
     * 
     * @param entries
     *            Can be null
     * @param excludeAddressesInBypassList
     */
    public synchronized int collectRecipients(List<UserEntry> entries, boolean excludeAddressesInBypassList) {

        /**
         * Check if we need to flip the bypass list
         */
        if (AppConfig.getInstance().isFlipBypassListToInclusion()) {
            List<String> e = BypassList.getInstance().getEntries();
            if (entries != null) {
                for (String s : e) {
                    entries.add(new UserEntry(s, SOURCE_USER));
                }
            }
            return e.size(); // Return the number of entries on the by-pass list
        }

        /**
         * For server type 1, or when filtering is restricted to local users, just list the local users
         */
        if (AppConfig.getInstance().getServerType() == 1 || AppConfig.getInstance().isRestrictFilteringToLocalUsers()) {
            cachedCount = collectUserAddresses(entries, excludeAddressesInBypassList);
            return cachedCount;
        }

        /**
         * Otherwise collect the addresses from the recent reports
         */
        int refreshDelayInMins = 30;
        try {
            refreshDelayInMins = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        } catch (Exception e) {
            // Do Nothing use defaults
        }

        if (entries == null && ((lastRefreshTime + (60000L * refreshDelayInMins)) > System.currentTimeMillis())) {
            return cachedCount;
        }

        // ////////////////////////////////////////////
        // Refresh time elapsed, load things from disk
        // ///////////////////////////////////////////
        Set<String> addresses = new HashSet<String>();
        collectReportTypes(1, addresses);

        if (AppConfig.getInstance().isMultiDomain()) {
            int ids[] = ProfileSelectorRegistry.getInstance().getProfileIds();
            if (ids != null) {
                for (int id : ids) {
                    collectReportTypes(id, addresses);
                }
            }
        }

        // Build the list of users we communicated with based on the addresses collected from the reports
        normalizeAddresses(addresses);

        // Now process the addresses and remove those that we should not be displaying
        int a = addresses.size();
        int b = UserRepository.getInstance().getAllUsers().size();
        int c = DistributionListRegistry.getInstance().getListsWithUnknownMembers().size();
        int d = MailingListManager.getInstance().getLists().size();
        int total = b + c + d;
        if (a < total) {
            cachedCount = collectAddresses(entries);
            return cachedCount;
        }

        // ///////////////////////////////////////////////////////
        // First get all the subscribers and include those as well
        // //////////////////////////////////////////////////////
        Set<String> subscribers = loadSubscriberEmails();

        // Now put searched and recent communication
        for (Iterator<String> it = addresses.iterator(); it.hasNext();) {
            String address = it.next();
            if (address == null) {
                continue;
            }
            try {
                // Check if the user is registered?
                boolean skip = false;

                User authenticatedUser = UserRepository.getInstance().resolveUser(address);
                if (authenticatedUser != null && authenticatedUser.isAssociatedAddressForLicensing(address)) {
                    skip = true;
                }

                // Check if this is a subscriber?
                if (skip == false && subscribers.contains(address)) {
                    skip = true;
                }

                if (skip == false) {
                    skip = (address.startsWith("") || address.startsWith("") || address.startsWith("") || address.startsWith(""));
                }
                if (skip == false) {
                    if (BypassList.getInstance().isListed(address)) {
                        skip = true;
                    }
                }

                if (skip) {
                    // Skip this address
                    it.remove();
                    continue;
                }
            } catch (Throwable e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + address + StringDecoder.decode("") + e.getMessage());
            }
        }

        if (entries != null) {
            for (String address : addresses) {
                if (address == null) {
                    continue;
                }
                entries.add(new UserEntry(address, SOURCE_REPORT));
            }
        }

        cachedCount = addresses.size();

        // Add the ones that are in distribution lists as well
        List<String> dl = DistributionListRegistry.getInstance().getListsWithUnknownMembers();
        for (Iterator<String> it = dl.iterator(); it.hasNext();) {
            String address = it.next();
            if (addresses.contains(address)) {
                continue;
            }

            cachedCount++;
            if (entries != null) {
                entries.add(new UserEntry(address, SOURCE_SYSTEM_LIST));
            }
        }

        // Add the mailing list as well
        for (Iterator<MailingList> it = MailingListManager.getInstance().getLists().iterator(); it.hasNext();) {
            MailingList ml = it.next();
            if (addresses.contains(ml.getListAddress())) { // The mailing list address has already been added as part
                                                           // of the report
                continue;
            }
            cachedCount++;
            if (entries != null) {
                entries.add(new UserEntry(ml.getListAddress(), SOURCE_MAILING_LIST));
            }
        }

        // Sort it
        if (entries != null) {
            Collections.sort(entries);
        }

        lastRefreshTime = System.currentTimeMillis();
        return cachedCount;
    }

    public void setCacheStamp(long ts) {
        this.cacheStamp = ts;
    }

    /**
     * Returns the cache time stamp
     * 
     */
    public long getCacheStamp() {
        return cacheStamp;
    }

    /**
     * Collects list of recipients that we have communicated with
     * 
     * @param id
     * @param dateOffset
     *            0 for the current report
     */
    private List<String> loadReportAddresses(int id, int dateOffset) {
        ReportCollector collector = null;
        if (dateOffset == 0) {
            collector = ReportsManager.getInstance().getCurrentCollector(id);
        } else {
            boolean decrypted = false;
            boolean error = false;
            String reportPath = ReportsManager.getInstance().buildDatedFilePath(id, dateOffset, EMPTY_TEXT);
            File reportFile = new File(reportPath);
            if (reportFile.exists()) {
                AesFileCipher enc = new AesFileCipher();
                if (enc.getFileStatus(reportFile) == 1) {
                    File decryptedFile = TempFileManager2.getInstance().createTempFile();
                    try {
                        enc.processFile(reportFile, decryptedFile, LicenseManager2.encryptionKey, false);
                        reportFile = decryptedFile;
                        decrypted = true;
                    } catch (Exception e) {
                        LoggingFW.log(40000, EMPTY_TEXT, e.getMessage());
                        error = true;
                    }
                }

                // Open the report
                List<String> userEmails = new ArrayList<>();
                if (!error && TGlob.fillSetWithFileEntries(userEmails, reportFile, true)) {
                    if (decrypted) {
                        reportFile.delete();
                    }
                    return userEmails;
                }
            }

            // Otherwise load the collector from the report file
            reportPath = ReportsManager.getInstance().buildFilePath(id, dateOffset);
            collector = ReportsManager.getInstance().loadCollectorFromPath(reportPath);
        }

        if (collector == null) {
            return new ArrayList<String>();
        }

        List<String> c = new ArrayList<String>();
        List<String> userEmails = collector.getAllUserEmails();
        Set<User> processedUsers = new HashSet<User>();
        for (Iterator<String> it = userEmails.iterator(); it.hasNext();) {
            String emailAddress = it.next();
            if (emailAddress == null) {
                continue;
            }
            emailAddress = emailAddress.trim().toLowerCase();
            User ue = UserRepository.getInstance().resolveUser(emailAddress);
            if (ue == null) { // User is no longer available; may have been removed
                c.add(emailAddress);
            } else {
                if (!processedUsers.contains(ue)) {
                    c.add(emailAddress);
                    processedUsers.add(ue);
                }
            }
        }

        return c;
    }

    private Map<String, Integer> sortByCount(Map<String, Integer> unsortMap, final boolean ascending) {
        List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>(unsortMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                if (ascending) {
                    return (o1.getValue()).compareTo(o2.getValue());
                } else {
                    return (o2.getValue()).compareTo(o1.getValue());
                }
            }
        });

        Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
        for (Iterator<Map.Entry<String, Integer>> it = list.iterator(); it.hasNext();) {
            Map.Entry<String, Integer> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Just collects list of all users, excluding those in the bypass list
     * 
     * @param emailsFound
     *            Can be null
     */
    private int collectAddresses(List<UserEntry> emailsFound) {
        return collectUserAddresses(emailsFound, true);
    }

    /**
     * Loads the e-mail addresses of the subscribers from the database
     */
    private Set<String> loadSubscriberEmails() {
        Set<String> subscribers = new HashSet<String>();

        // Load the subscribers
        Connection connection = null;
        try {
            connection = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return subscribers;
        }

        RecordCursor m = new RecordCursor(connection);
        try {
            m.refresh();
            for (int i = 0; i < m.size(); i++) {
                String subscriber = m.current().getEMAIL();
                if (subscriber != null) {
                    subscribers.add(subscriber.toLowerCase());
                }
                m.moveToNext();
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        } finally {
            ConnectionPool.getInstance().release(connection);
        }
        return subscribers;
    }

    private RecipientCollector() {
        cachedCount = 0;
        cacheStamp = 0;
    }

    /**
     * Removes distribution list aliases from the entries and replaces addresses that resolve to a known user with that
     * user's first available email address.
     * 
     * @param entries
     */
    private void normalizeAddresses(Set<String> entries) {
        Iterator<String> entryIterator = entries.iterator();
        List<String> other = new ArrayList<String>();
        List<String> remove = new ArrayList<String>();
        while (entryIterator.hasNext()) {
            String entry = entryIterator.next();

            // Check if the entry is a distribution list. If it is then discard it
            if (DistributionListRegistry.getInstance().containsAlias(entry)) {
                remove.add(entry);
                continue;
            }

            // Overwrite the email collected in the report with what we have on file
            User user2 = UserRepository.getInstance().resolveUser(entry);
            if (user2 == null) {// This user no longer resides in the database; user may have been removed. Just move
                                // on.
                continue;
            }
            if (user2.getFirstAvailableEmailAddress().equalsIgnoreCase(entry)) {
                continue; // Do not exclude email address of the same person
            }

            // Replace the entry with the user's email address
            other.add(user2.getFirstAvailableEmailAddress());
            remove.add(entry); // Queue it for removal later on
        }
        entries.removeAll(remove); // Remove the items
        entries.addAll(other); // Add the ones that replaced the removed addresses
    }

    /**
     * Returns a reference to the singleton class
     */
    public static RecipientCollector getInstance() {
        if (instance == null) {
            instance = new RecipientCollector();
        }

        return instance;
    }

    /**
     * Returns the total number of recipients that can be communicated with.
     */
    public int countRecipients() {
        return RecipientCollector.getInstance().collectRecipients(null, true);
    }

    private int collectReportTypes(int type, Set<String> addresses) {
        try {
            addresses.addAll(loadReportAddresses(type, 0)); // Add the current report
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
        }
        try {
            addresses.addAll(loadReportAddresses(type, -1)); // Add the email addresses from the older reports
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
        }
        try {
            addresses.addAll(loadReportAddresses(type, -2));
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
        }
        try {
            addresses.addAll(loadReportAddresses(type, -3));
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
        }
        try {
            addresses.addAll(loadReportAddresses(type, -4));
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
        }
        return addresses.size();
    }

    /**
     * Collects the registered users, distribution lists and mailing lists and returns their count
     */
    private int collectUserAddresses(List<UserEntry> entries, boolean excludeAddressesInBypassList) {
        // Also, now start collecting addresses
        int count = 0;
        List<User> allUsers = UserRepository.getInstance().getAllUsers();
        if (allUsers == null) {
            return 0;
        }

        for (Iterator<User> it = allUsers.iterator(); it.hasNext();) {
            User user1 = it.next();
            try {
                String emailAddress = user1.email.toLowerCase().trim();
                if (excludeAddressesInBypassList && BypassList.getInstance().isListed(emailAddress)) {
                    continue; // Do not include this one as it is marked in the bypass list
                }
                count++;
                if (entries != null) {
                    UserEntry entry = new UserEntry(emailAddress, SOURCE_USER);
                    if (!EmailAddressUtil.isEmailAddress(emailAddress)) {
                        entry.setDisplayName(user1.getFirstAvailableEmailAddress());
                    }
                    entries.add(entry);
                }
            } catch (Throwable e) {
                // Log and skip this user
                LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
                continue;
            }
        }

        // Add the ones that are in distribution lists
        List<String> dl = DistributionListRegistry.getInstance().getListsWithUnknownMembers();
        for (Iterator<String> it = dl.iterator(); it.hasNext();) {
            String distributionAddr = it.next();
            if (BypassList.getInstance().isListed(distributionAddr)) {
                continue;
            }

            count++;
            if (entries != null) {
                entries.add(new UserEntry(distributionAddr, SOURCE_SYSTEM_LIST));
            }
        }

        // Add the mailing list as well
        for (Iterator<MailingList> it = MailingListManager.getInstance().getLists().iterator(); it.hasNext();) {
            MailingList ml = it.next();
            if (BypassList.getInstance().isListed(ml.getListAddress())) {
                continue;
            }
            count++;
            if (entries != null) {
                entries.add(new UserEntry(ml.getListAddress(), SOURCE_MAILING_LIST));
            }
        }
        return count;
    }

    public String getMostCommonDomain() {
        try {
            // Collect everyone and their friends
            List<UserEntry> entries = new ArrayList<UserEntry>();
            collectRecipients(entries, true);
            if (entries.size() == 0) {
                return EMPTY_TEXT;
            }

            Map<String, Integer> domains = new HashMap<String, Integer>();
            for (Iterator<UserEntry> it = entries.iterator(); it.hasNext();) {
                UserEntry userEntry = it.next();
                String address = EmailAddressUtil.extractAddress(userEntry.getDisplayName());

                if (address == null) {
                    continue;
                }
                if (address.isEmpty()) {
                    continue;
                }

                address = address.toLowerCase();
                int count = 0;
                if (domains.containsKey(address)) {
                    count = domains.get(address);
                }
                domains.put(address, count + 1);
            }

            if (domains.size() == 0) {
                return EMPTY_TEXT;
            }

            domains = sortByCount(domains, false);
            return domains.keySet().iterator().next();
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return EMPTY_TEXT;
        }
    }
}
