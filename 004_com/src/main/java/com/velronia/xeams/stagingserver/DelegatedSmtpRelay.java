/*
 * Decides whether the next-hop SMTP server accepts a recipient, and keeps the per-domain delegated
 * hosts that take the place of an MX lookup. The one shared instance loads the delegated list from
 * an XML file in the config directory when it is built. saveDomain and removeDomain edit the
 * in-memory list and then rewrite the whole file through saveConfig. relayMessage takes the host
 * from that list or from the domain's MX record and runs an SMTP mailbox check. It may probe port
 * 2525 once per domain, and it can remember accepted recipients in a primary or secondary set
 * cache so later calls skip the network.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.commons.util.net.ProtocolListener;
import com.velronia.commons.util.net.SmtpVerifier;
import com.velronia.commons.util.xml.XmlReader;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.bean.DelegatedSmtpConfigHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.LowerCaseSetCache;
import com.velronia.xeams.util.MailTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Determines whether a recipient address is accepted by the next hop, using either the configured delegated hosts or the
 * mail exchanger of the recipient's domain.
 */
public class DelegatedSmtpRelay {

    /**
     * Outcome of the port 2525 probe, keyed by recipient domain, where an absent key means
     * untested. Entries last until clearPortStates, and only the MX path of relayMessage reads
     * them to pick a port.
     */
    private Hashtable<String, Short> portStates = new Hashtable<String, Short>();

    /**
     * Codes returned by relayMessage, where RELAYED and RELAYED_ALT match the primary and
     * secondary recipient caches it fills.
     */
    public static final int RESULT_RELAYED = 1;
    public static final int RESULT_RELAYED_ALT = 2;
    public static final int RESULT_NOT_RELAYED = 0;
    public static final int RESULT_SKIPPED = 3;
    public static final int RESULT_UNDETERMINED = 4;

    /**
     * Delegated hosts matched by domain name ignoring case; the same list object is handed out by
     * getDelegatedHosts and written by saveConfig.
     */
    private List<DelegatedSmtpConfigHolder> delegatedHosts = new ArrayList<DelegatedSmtpConfigHolder>();

    private static DelegatedSmtpRelay instance = null;

    private static final String EMPTY = "";

    /**
     * Values stored in portStates: only REQUIRED changes behaviour, by replacing the MX port with
     * 2525, while OK and REFUSED just stop the probe from running again.
     */
    private static final short STATE_UNTESTED = 0;
    private static final short STATE_PORT_2525_OK = 1;
    private static final short STATE_PORT_2525_REQUIRED = 2;
    private static final short STATE_PORT_2525_REFUSED = 3;

    /**
     * Built lazily on the first call, and the constructor reads the config file, so the list
     * reflects the file as it was at that moment.
     */
    public static DelegatedSmtpRelay getInstance() {
        if (instance == null) {
            instance = new DelegatedSmtpRelay();
        }
        return instance;
    }

    /**
     * A missing file leaves the list empty with no log entry, and an error while parsing is logged
     * while any entries added before it stay in the list.
     */
    private void loadConfig() {
        if (getConfigFile().exists() == false) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(getConfigFile());
            try {
                XmlReader reader = new XmlReader(fis);
                NodeList nodes = reader.selectDocumentNodes(unnamed.h.k(""));
                for (int i = 0; i < nodes.getLength(); i++) {
                    String domain = reader.evaluate2(nodes.item(i), EMPTY);
                    String host = reader.evaluate2(nodes.item(i), EMPTY);
                    String port = reader.evaluate2(nodes.item(i), EMPTY);

                    // Entries with a blank domain are dropped, because lookups match on the domain
                    // name.
                    if (domain == null || domain.trim().isEmpty()) {
                        continue;
                    }

                    // A port that is not an integer falls back to 25, so "587" gives 587 while
                    // "abc" or an empty value gives 25.
                    int p = 25;
                    if (TGlob.isValidInteger(port)) {
                        p = Integer.parseInt(port);
                    }
                    delegatedHosts.add(new DelegatedSmtpConfigHolder(domain, host, p));
                }

            } catch (Exception e) {
                LoggingFW.log(40000, this, unnamed.h.k("") + getConfigFile() + unnamed.h.k("") + e.getMessage());
            }
            fis.close();
        } catch (IOException e) {
            LoggingFW.log(40000, this, unnamed.h.k("") + getConfigFile() + unnamed.h.k("") + e.getMessage());
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller skip saveConfig and reach the
     * file only on the next save.
     */
    public List<DelegatedSmtpConfigHolder> getDelegatedHosts() {
        return delegatedHosts;
    }

    /**
     * Removes only the first case-insensitive match and saves right away; returns false with no
     * write when nothing matches.
     */
    public boolean removeDomain(String domainName) {
        for (int i = 0; i < delegatedHosts.size(); i++) {
            if (delegatedHosts.get(i).getDomainName().equalsIgnoreCase(domainName)) {
                delegatedHosts.remove(i);
                saveConfig();
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the domain into configuration - this may add or update an existing domain.
     *
     * If an existing domain was updated, the number of configured domains is returned. If the domain was added, the new
     * number of configured domains is returned as a negative value.
     *
     * @param domainName
     * @param host
     * @param port
     * @return
     */
    public int saveDomain(String domainName, String host, int port) {
        // Every entry matching the domain is updated, because the loop does not break; e.g. with 3
        // entries, updating an existing domain returns 3 and adding a new one returns -4. The file
        // is saved in both cases.
        int result = 0;
        boolean added = true;

        for (DelegatedSmtpConfigHolder h : delegatedHosts) {
            if (h.getDomainName().equalsIgnoreCase(domainName)) {
                h.setHostName(host);
                h.setPort(port);
                added = false;
            }
        }

        result = delegatedHosts.size();
        if (added) {
            result++;
            delegatedHosts.add(new DelegatedSmtpConfigHolder(domainName, host, port));
            result *= -1;
        }
        saveConfig();
        return result;
    }

    /**
     * Forgets all probe results so the next relayMessage call for each domain probes port 2525
     * again; any Throwable from clear is swallowed.
     */
    public void clearPortStates() {
        try {
            portStates.clear();
        } catch (Throwable t) {
            // Ignored
        }
    }

    /**
     * Rebuilds the whole document from the in-memory list, one child per holder with domain, host
     * and port in list order, and overwrites the config file.
     */
    public void saveConfig() {
        XmlWriter writer = new XmlWriter(unnamed.h.k(""));

        Element root = writer.getDocument().createElement(unnamed.h.k(""));
        for (Iterator<DelegatedSmtpConfigHolder> iterator = delegatedHosts.iterator(); iterator.hasNext();) {
            DelegatedSmtpConfigHolder holder = iterator.next();
            XmlWriter xml1 = new XmlWriter(writer.getDocument(), root, unnamed.h.k(""));
            xml1.addTextElement(EMPTY, holder.getDomainName());
            xml1.addTextElement(EMPTY, holder.getHostName());
            xml1.addLongElement(EMPTY, holder.getPort());
        }

        writer.appendNode(root);

        writer.savePretty(getConfigFile());
    }

    /**
     * Returns null when no entry matches, which sends relayMessage to the MX lookup.
     */
    private DelegatedSmtpConfigHolder findHost(String domainName) {
        for (DelegatedSmtpConfigHolder h : delegatedHosts) {
            if (h.getDomainName().equalsIgnoreCase(domainName)) {
                return h;
            }
        }
        return null;
    }

    /**
     * Constructs this object and fetches the configuration from the file.
     */
    private DelegatedSmtpRelay() {
        loadConfig();
    }

    /**
     * Resolved against AppConfig.getConfigPath() on every call, so loading and saving use the path
     * current at that time.
     */
    private File getConfigFile() {
        return new File(AppConfig.getConfigPath(), unnamed.h.k(""));
    }

    /**
     * Determines if the given email address (recipient) would be relayed.
     *
     * @param sender
     * @param recipient
     * @return RESULT_RELAYED, RESULT_RELAYED_ALT, RESULT_NOT_RELAYED or RESULT_SKIPPED,
     */
    public int relayMessage(String sender, String recipient) {

        // With next-hop validation off, no host is contacted and no cache is read or written.
        if (AppConfig.getInstance().isValidateRecipientWithNextHop() == false) {
            return RESULT_SKIPPED;
        }

        String property = System.getProperty("", unnamed.h.k(""));
        // The recipient cache is used only when a system property equals a fixed value, ignoring
        // case; it governs both the lookups here and the additions after a successful check.
        boolean useRecipientCache = property.equalsIgnoreCase(unnamed.h.k(""));

        // Check whether this recipient was already verified earlier.
        if (useRecipientCache && LowerCaseSetCache.getInstance().containsPrimary(recipient)) {
            return RESULT_RELAYED;
        }

        if (useRecipientCache && LowerCaseSetCache.getInstance().containsSecondary(recipient)) {
            return RESULT_RELAYED_ALT;
        }

        String domain = MailTool.getDomain(recipient);

        // Find domain in the list
        DelegatedSmtpConfigHolder holder = findHost(domain);

        // Did not find the domain in the configuration. Try to determine MX records for the domain.
        String host = null;
        int port = 0;
        // Domains without a delegated entry go through the MX path.
        if (holder == null) {

            // A system property can turn off MX lookups, so that only delegated domains are
            // checked.
            if (System.getProperty("", "").equals(unnamed.h.k(""))) {
                return RESULT_SKIPPED;
            }

            // The resolver returns one MX string, from which it then splits out the port and the
            // host.
            String mxRecord = LocalDnsResolver.getInstance().resolve(domain);
            port = LocalDnsResolver.getInstance().getPort(mxRecord);
            host = LocalDnsResolver.getInstance().getMxHostPart(mxRecord);

            // check if we should use port 2525 instead
            Short state = portStates.get(domain);
            if (state != null) {
                // A domain earlier found to require 2525 overrides the MX port; OK or REFUSED
                // keeps the MX port.
                if (state == STATE_PORT_2525_REQUIRED) {
                    port = 2525;
                }
            }

        } else {
            host = holder.getHostName();
            port = holder.getPort();
        }

        // No usable host, from either source, is logged and counted as not relayed rather than
        // skipped.
        if (host == null || host.isEmpty()) {
            LoggingFW.log(40000, "", unnamed.h.k("") + recipient + unnamed.h.k(""));
            return RESULT_NOT_RELAYED;
        }

        // A session id from a persistent counter, right-padded to 9 characters, tags every
        // protocol line of this check; each call uses up one counter value.
        final String sbId = TGlob.padStringR(String.valueOf(PersistentCounter.getInstance().increment(unnamed.h.k(""))), 9, ' ');

        // Logs each line sent and received at level 10000 with the session id, treating a null
        // line as empty.
        ProtocolListener listener = new ProtocolListener() {
            @Override
            public void receivedFromServer(String s) {
                if (s == null) {
                    s = "";
                }
                LoggingFW.log(10000, "", unnamed.h.k("") + sbId + unnamed.h.k("") + s.trim());
            }

            @Override
            public void sentToServer(String s) {
                if (s == null) {
                    s = "";
                }
                LoggingFW.log(10000, "", unnamed.h.k("") + sbId + unnamed.h.k("") + s.trim());
            }
        };

        LoggingFW.log(10000, "", unnamed.h.k("") + host + unnamed.h.k("") + port);

        SmtpVerifier verifier = new SmtpVerifier(listener);
        // In this method code 5 ends at once as not relayed, 1 and 4 count as relayed, and 2
        // counts as relayed-alt; 0 and any other code end as not relayed, with 0 also logging the
        // reply code and stage.
        int ret = verifier.verifyMailbox(host, sender, recipient, port, true);

        if (ret == 5) {
            return RESULT_NOT_RELAYED;
        }

        if (AppConfig.getInstance().isDrvEnabledOnPort2525ForExchange()) {
            // Probe port 2525 once per domain and remember the outcome.
            if (ret == 4 || ret == 1) {
                // The probe runs only when the option is on, the first result is 1 or 4, and the
                // domain is untested. It checks an address at the domain built from a fixed local
                // part, and results 0, 1 and 2 store OK, REFUSED and REQUIRED. Any other result
                // stores nothing, so the next call probes again.
                if (portStates.get(domain) == null || portStates.get(domain).shortValue() == STATE_UNTESTED) {

                    int o = verifier.verifyMailbox(host, sender, unnamed.h.k("") + domain, 2525, true);

                    if (o == 0) {
                        LoggingFW.log(20000, "", unnamed.h.k("") + host + unnamed.h.k("") + domain);
                        portStates.put(domain, STATE_PORT_2525_OK);

                    } else if (o == 1) {
                        LoggingFW.log(30000, "", unnamed.h.k("") + host + unnamed.h.k("") + domain + unnamed.h.k(""));
                        portStates.put(domain, STATE_PORT_2525_REFUSED);

                    } else if (o == 2) {
                        LoggingFW.log(20000, "", unnamed.h.k("") + host + unnamed.h.k("") + domain);
                        portStates.put(domain, STATE_PORT_2525_REQUIRED);
                        // Only a first result of 1 is checked again on 2525, and the new code
                        // replaces ret; if that recheck returns 5, no later branch matches and the
                        // method returns RESULT_NOT_RELAYED.
                        if (ret == 1) {
                            // Verify the recipient again on port 2525
                            ret = verifier.verifyMailbox(host, sender, recipient, 2525, true);
                        }
                    }
                }
            }
        }

        // Only successes are cached, so a rejected recipient is checked against the server on
        // every call.
        if (ret == 1 || ret == 4) {
            if (useRecipientCache) {
                LowerCaseSetCache.getInstance().addPrimary(recipient);
            }
            LoggingFW.log(10000, "", recipient + unnamed.h.k("") + host);
            return RESULT_RELAYED;
        }

        if (ret == 2) {
            if (useRecipientCache) {
                LowerCaseSetCache.getInstance().addSecondary(recipient);
            }
            LoggingFW.log(10000, "", recipient + unnamed.h.k("") + host);
            return RESULT_RELAYED_ALT;
        }

        if (ret == 0) {
            LoggingFW.log(30000, "", unnamed.h.k("") + recipient + unnamed.h.k("") + verifier.getLastReplyCode() + unnamed.h.k("") + verifier.getStage());
        }

        // Every code not handled above ends here as not relayed.
        LoggingFW.log(40000, "", unnamed.h.k("") + recipient + unnamed.h.k(""));
        return RESULT_NOT_RELAYED;
    }

}
