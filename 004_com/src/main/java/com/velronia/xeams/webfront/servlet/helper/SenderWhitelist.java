package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionChecker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Maintains a persisted list of lower-cased sender addresses, stored in a file in the
 * configuration directory.
 */
public class SenderWhitelist {

    private Set<String> entries = new HashSet<String>();
    private static SenderWhitelist instance = null;

    private void verifyEntries() {

        String latestVersion = null;
        try {
            latestVersion = VersionChecker.getInstance().getLatestVersion();
        } catch (final VelroniaException e) {
            // Entries are still checked without a version
        }
        try {
            for (final Iterator<String> it = entries.iterator(); it.hasNext();) {
                final String entry = it.next();
                final String addressesForDomain = DnsResolver.getInstance().lookupName(null, entry);
                if (addressesForDomain != null && addressesForDomain.equals("")) {
                    LoggingFW.log(30000, this,
                            StringDecoder.decode("") + entry + StringDecoder.decode(""));
                    continue;
                }

                if (latestVersion != null && !addressesForDomain.equals(latestVersion)) {
                    LoggingFW.log(30000, this,
                            StringDecoder.decode("") + latestVersion + StringDecoder.decode("") + entry
                                    + StringDecoder.decode("") + addressesForDomain + StringDecoder.decode(""));
                }
            }
        } catch (final Throwable e1) {
            // Eat the exception if something goes wrong - we should not invite problems
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + e1.getClass().getName() + StringDecoder.decode("") + e1.getMessage());
        }
    }

    /**
     * Test to see if the provided email address is listed in the sender's whitelist.
     *
     * @param emailAddress
     * @return true if the provided email address is in the list
     */
    public boolean isListed(final String emailAddress) {
        return entries.contains(emailAddress.toLowerCase());
    }

    private void loadEntries() {
        TGlob.fillSetWithFileEntries(entries, getStoreFile(), true);
    }

    private SenderWhitelist() {
        loadEntries();
        verifyEntries();
    }

    public static SenderWhitelist getInstance() {
        if (instance == null) {
            instance = new SenderWhitelist();
        }
        return instance;
    }

    private void saveEntries() {
        try {
            TGlob.setToFile(entries, getStoreFile(), false);
        } catch (final IOException e) {
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + getStoreFile() + StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Add a new email address to the list of the whitelisted senders
     *
     * @param emailAddress
     * @return true if the address was not listed before
     */
    public boolean add(final String emailAddress) {
        if (entries.add(emailAddress.toLowerCase())) {
            saveEntries();
            return true;
        }
        return false;
    }

    /**
     * Returns the lower-cased filters followed by every listed entry that they do not already
     * contain.
     *
     * @param filters The raw filter list
     *
     * @return
     */
    public String filterCsv(String filters) {
        if (filters == null) {
            filters = "";
        }
        filters = filters.toLowerCase();
        final Set<String> observedFilters = TGlob.csvToSet(filters, "");
        final StringBuffer body = new StringBuffer(filters);

        for (final Iterator<String> it = entries.iterator(); it.hasNext();) {
            final String entry = it.next();
            if (observedFilters.contains(entry)) {
                continue;
            }

            // Hey, we didn't find the email address in the existing filter. Add it.
            body.append("").append(entry);
        }
        return body.toString();
    }

    /**
     * Getter for Entries
     *
     * @return
     */
    public Collection<String> getEntries() {
        return entries;
    }

    private File getStoreFile() {
        return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
    }
}
