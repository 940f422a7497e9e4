/*
 * Keeps an in-memory, ordered list of mail profiles and answers which profile a message, address
 * or login belongs to. Each profile holds ip, sender and recipient patterns with an operator code,
 * login names, a password and flags. The list is loaded from an XML file under the configuration
 * path and rewritten to it by persistProfiles, which then hands the file to the cluster manager.
 * Lookups walk the list in order, skip deleted entries and return the first matching profile id,
 * with 1 as the default profile and negative values for "no match". Deleting only sets a flag, so
 * list positions used by the index-based methods stay stable; one shared instance comes from
 * getInstance or createInstance.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileSelectorRegistry extends XmlDocumentHelper {

    /**
     * Created on the first getInstance call and replaced outright by createInstance.
     */
    private static ProfileSelectorRegistry instance = null;

    /**
     * Fixed once at class load from AppConfig's configuration path, so a later change to that path
     * is not seen here.
     */
    private static final String configFilePath = AppConfig.getConfigPath() + unnamed.h.k("");

    /**
     * List order is match order: every lookup returns the first active entry that fits. Deleted
     * entries stay in the list, so an index given to the index-based methods keeps naming the same
     * profile.
     */
    private ArrayList<ProfileSelectorHolder> profiles = new ArrayList<ProfileSelectorHolder>();

    /**
     * Operator codes are passed to the holder's search method together with a pattern.
     * OPERATOR_CONTAINS is the value add and update always set for the ip pattern, and it is also
     * handed to every integer read in parseProfileNode.
     */
    public static final int OPERATOR_EXACT = 1;

    public static final int OPERATOR_CONTAINS = 2;

    public static final int OPERATOR_WILDCARD = 3;


    /**
     * Loads the profiles when multi-domain mode is enabled.
     */
    public ProfileSelectorRegistry() {

        // In single-domain mode nothing is loaded and the list stays empty, so matchMessage falls
        // back to 1 for every message.
        if (AppConfig.getInstance().isMultiDomain()) {

            // A failed read is only logged; the instance is still returned and keeps whatever was
            // parsed before the failure.
            if (!loadConfig()) {
                LoggingFW.log(40000, this, unnamed.h.k(""));
            }
        }
    }


    /**
     * The index counts deleted entries too; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public ProfileSelectorHolder getProfileAt(int index) {

        return profiles.get(index);
    }


    /**
     * Builds one holder from the child values of a single profile element and appends it, so
     * profiles keep the order they have in the file.
     */
    private void parseProfileNode(Node profileNode) {

        ProfileSelectorHolder holder = null;

        holder = new ProfileSelectorHolder();

        holder.friendlyName = getEmbeddedNodeValue(profileNode, "");
        holder.ipAddress = getEmbeddedNodeValue(profileNode, unnamed.h.k(""));
        holder.ipOperator = getEmbeddedNodeValueInt(profileNode, unnamed.h.k(""), OPERATOR_CONTAINS);
        holder.profileId = getEmbeddedNodeValueInt(profileNode, "", OPERATOR_CONTAINS);
        holder.recipient = getEmbeddedNodeValue(profileNode, "");
        holder.recipientOperator = getEmbeddedNodeValueInt(profileNode, unnamed.h.k(""), OPERATOR_CONTAINS);
        holder.sender = getEmbeddedNodeValue(profileNode, "");
        holder.senderOperator = getEmbeddedNodeValueInt(profileNode, unnamed.h.k(""), OPERATOR_CONTAINS);
        holder.loginName = getEmbeddedNodeValue(profileNode, unnamed.h.k(""));
        // The stored text is passed through TGlob.encryptString before it is kept.
        // writeProfileNode applies the same call on output, so the in-memory value is always that
        // call's result on the file's text.
        holder.password = TGlob.encryptString(getEmbeddedNodeValue(profileNode, ""));
        // Case-sensitive equals against a fixed value; any other text, including a missing value,
        // leaves the profile active.
        holder.deleted = getEmbeddedNodeValue(profileNode, unnamed.h.k("")).equals(unnamed.h.k(""));
        holder.allowViewingEmails = getEmbeddedNodeValue(profileNode, unnamed.h.k(""), unnamed.h.k("")).equals(unnamed.h.k(""));

        profiles.add(holder);
    }

    /**
     * Reads the profiles from the configuration file.
     *
     * @return False if the configuration file could not be read
     */
    public boolean loadConfig() {

        // A missing file is not an error: the method returns true and the list stays as it is.
        if (!new File(configFilePath).exists()) {

            LoggingFW.log(10000, this, configFilePath + unnamed.h.k(""));
            return true;

        } else {

            LoggingFW.log(10000, this, configFilePath + unnamed.h.k(""));
        }

        // Only a read failure returns false; in that case no profile element is parsed.
        if (!readConfigFile(configFilePath)) {  // reads the entire document

            return false;
        }

        Node profilesNode;

        // Finds the container of the profile elements, searching up to five levels deep. If it is
        // absent the method still returns true, with no profiles added.
        if ((profilesNode = goDeepAndGetElementNode(unnamed.h.k(""), 5)) != null) {

            Node node;

            NodeList nl = profilesNode.getChildNodes();

            for (int i = 0; i < nl.getLength(); i++) {

                node = nl.item(i);

                // Skips the whitespace text nodes that persistProfiles writes as indentation, so
                // only profile elements are parsed.
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    parseProfileNode(node);
                }
            }
        }

        // The list is not cleared first, so profiles parsed here are added after any the list
        // already holds.
        return true;
    }


    /**
     * Returns the first profile id (100 or above) whose recipient matches any
     * of the given addresses, or -1 if none does.
     *
     * @param entries
     * @return
     */
    public int matchAnyAddress(List<String> entries) {

        // Tries the addresses in order and stops at the first one whose result is 100 or more.
        // Results of -1 (no match) and -2 (null address) are skipped, so for [null, x] the null
        // gives -2 and x is tried next.
        int res = -1;

        for (String addr : entries) {

            if ((res = findRecipientProfile(addr)) >= 100) {

                return res;
            }
        }

        return -1;
    }

    /**
     * Returns the id of the first active profile whose recipient matches the
     * address, -1 if none matches, or -2 if the address is null.
     *
     * @param email The recipient's address
     */
    private int findRecipientProfile(String email) {

        String addr;

        if (email == null) {
            return -2;
        }

        // Both branches prepend a fixed text before comparing; which text is used depends on
        // whether the address already starts with a given prefix.
        if (email.startsWith(unnamed.h.k(""))) {

            addr = unnamed.h.k("") + email;

        } else {

            addr = unnamed.h.k("") + email;
        }

        for (int i = 0; i < profiles.size(); i++) {

            ProfileSelectorHolder holder = null;

            if ((holder = (ProfileSelectorHolder) profiles.get(i)).deleted) {

                continue;
            }

            // An empty recipient pattern never matches here, so profiles that select only by ip or
            // sender are passed over.
            if (holder.recipient.length() > 0) {

                if (holder.search(addr, holder.recipient, holder.recipientOperator)) {

                    return holder.profileId;
                }
            }
        }

        return -1;
    }


    /**
     * Adds a new profile.
     *
     * @param senderOperatr
     * @param sender
     */
    public void addProfile(
            String friendlyName,
            String ip,
            String sender,
            int senderOperatr,
            String recipient,
            int recipientOperator,
            String loginName,
            String password,
            int profileId,
            boolean allowViewingEmails
    ) {

        ProfileSelectorHolder holder = null;

        holder = new ProfileSelectorHolder();

        holder.friendlyName = friendlyName;
        holder.ipAddress = ip;
        holder.ipOperator = ProfileSelectorRegistry.OPERATOR_CONTAINS;
        holder.profileId = profileId;
        holder.recipient = recipient;
        holder.recipientOperator = recipientOperator;
        holder.sender = sender;
        holder.senderOperator = senderOperatr;
        holder.loginName = loginName;
        holder.password = password;
        holder.allowViewingEmails = allowViewingEmails;



        profiles.add(holder);

        if (AppConfig.getInstance().isClusterMasterEnabledOld()) {
            MasterFacade.getInstance().alterProfileInSlaves(holder);
        }
    }

    /**
     * Returns 100 plus the number of list entries, deleted ones included, plus one. An empty list
     * makes getProfileIds return null, giving 101; three profiles give 100 + 3 + 1 = 104.
     */
    public int getNextProfileId() {

        int[] a;

        int nid = 100;

        if ((a = getProfileIds()) == null) {

            nid = 100;
        } else {

            nid = nid + a.length;
        }

        return (nid + 1);
    }

    /**
     * Updates the profile at the given index with the specifed values.
     *
     * @param friendlyName
     * @param ip
     * @param sender
     * @param senderOperatr
     * @param recipient
     * @param recipientOperator
     * @param index
     * @return True if the update was successful
     */
    public boolean updateProfile(
            String friendlyName,
            String ip,
            String sender,
            int senderOperatr,
            String recipient,
            int recipientOperator,
            String loginName,
            String password,
            int index,
            boolean allowViewingEmails
    ) {

        ProfileSelectorHolder holder;

        try {

            holder = (ProfileSelectorHolder) profiles.get(index);

            holder.friendlyName = friendlyName;
            holder.ipAddress = ip;
            holder.ipOperator = ProfileSelectorRegistry.OPERATOR_CONTAINS;
            holder.recipient = recipient;
            holder.recipientOperator = recipientOperator;
            holder.sender = sender;
            holder.senderOperator = senderOperatr;
            holder.loginName = loginName;
            holder.password = password;
            holder.allowViewingEmails = allowViewingEmails;

            persistProfiles();

            if (AppConfig.getInstance().isClusterMasterEnabledOld()) {

                MasterFacade.getInstance().alterProfileInSlaves(holder);
            }

            return true;

        } catch (Exception e) {

            LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
            return false;
        }
    }

    /**
     * Changes the first entry with this id, deleted or not, and stores the value as given. It
     * neither writes the file nor notifies slaves.
     */
    public boolean updatePassword(int profileId, String encryptedPassword) {

        ProfileSelectorHolder holder;

        for (int i = 0; i < profiles.size(); i++) {

            holder = (ProfileSelectorHolder) profiles.get(i);

            if (holder.profileId == profileId) {

                holder.password = encryptedPassword;
                return true;
            }
        }

        return false;
    }


    /**
     * Replaces the profile with the same id, or adds and saves it as a new one.
     *
     * @param holder
     */
    public void saveProfile(ProfileSelectorHolder holder) {

        // Ids below 100 are refused, the same range that matchAnyAddress treats as "no match".
        if (holder.profileId < 100) {

            throw new VelroniaRuntimeException(unnamed.h.k(""));
        }


        ProfileSelectorHolder tempHolder;

        for (int i = 0; i < profiles.size(); i++) {

            tempHolder = (ProfileSelectorHolder) profiles.get(i);

            if (tempHolder.profileId == holder.profileId) {

                // Replacing returns here, before persistProfiles, so the file is written only on
                // the path that adds a new profile.
                profiles.set(i, holder);

                return;
            }
        }

        this.profiles.add(holder); // if no code above matched, then the profile is new

        persistProfiles();

    }

    /**
     * Only flags the first entry with this id; the file is not written and slaves are not told.
     */
    public boolean deleteProfileById(int profileId) {

        ProfileSelectorHolder holder = null;

        for (int i = 0; i < profiles.size(); i++) {

            holder = (ProfileSelectorHolder) profiles.get(i);

            if (holder.profileId == profileId) {

                holder.deleted = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Flags the entry at this position and notifies slaves when the old cluster-master setting is
     * on. The file is not rewritten here, and an exception such as a bad index returns false.
     */
    public boolean deleteProfileAt(int i) {

        try {

            ProfileSelectorHolder holder = (ProfileSelectorHolder) profiles.get(i);
            holder.deleted = true;

            if (AppConfig.getInstance().isClusterMasterEnabledOld()) {

                MasterFacade.getInstance().removeProfileInSlaves(holder);
            }

            return true;

        } catch (Exception e) {

            LoggingFW.log(40000, this, unnamed.h.k("") + e);
            return false;
        }
    }

    /**
     * Replaces the inherited document with a freshly built one holding every profile, deleted ones
     * included with their flag, so a deletion survives a reload. The cluster gets the file only
     * when the save succeeds.
     */
    public void persistProfiles() {

        Element e0;
        Node root, pr;
        int i;

        document = createNewDocument();

        root = document.createElement(unnamed.h.k(""));
        document.appendChild(root);

        pr = document.createElement(unnamed.h.k(""));

        for (i = 0; i < profiles.size(); i++) {

            e0 = document.createElement(unnamed.h.k(""));
            writeProfileNode((ProfileSelectorHolder) profiles.get(i), e0);

            pr.appendChild(extraPadding(2));              // add padding spaces
            pr.appendChild(e0);

            // The last profile is followed by shallower padding, so the closing tag of the
            // container lines up one level out.
            if (i == profiles.size() - 1) {
                pr.appendChild(extraPadding(1));          // add padding spaces
            } else {
                pr.appendChild(extraPadding(2));          // add padding spaces
            }
        }

        root.appendChild(extraPadding(1));
        root.appendChild(pr);
        root.appendChild(extraPadding(0));

        if (saveDocument(configFilePath)) {
            ClusterManager.getInstance().distributeFile(configFilePath, 13, false);
        }
    }

    /**
     * Writes the same values parseProfileNode reads, each preceded by padding for indentation.
     * Integers and booleans become text through string concatenation, so booleans are written as
     * "true" or "false".
     */
    private void writeProfileNode(ProfileSelectorHolder holder, Node p) {

        Element e2;

        e2 = document.createElement("");
        e2.appendChild(document.createTextNode(holder.friendlyName));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.ipAddress));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.ipOperator + ""));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement("");
        e2.appendChild(document.createTextNode(holder.profileId + ""));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);


        e2 = document.createElement("");
        e2.appendChild(document.createTextNode(holder.recipient));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.recipientOperator + ""));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement("");
        e2.appendChild(document.createTextNode(holder.sender));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.senderOperator + ""));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        p.appendChild(extraPadding(2));

        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.loginName));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        p.appendChild(extraPadding(2));

        e2 = document.createElement("");
        // The password is passed through TGlob.encryptString on the way out, the same call applied
        // on the way in.
        e2.appendChild(document.createTextNode(TGlob.encryptString(holder.password)));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        p.appendChild(extraPadding(2));
        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.deleted + ""));

        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        p.appendChild(extraPadding(2));
        e2 = document.createElement(unnamed.h.k(""));
        e2.appendChild(document.createTextNode(holder.allowViewingEmails + ""));
        p.appendChild(extraPadding(3));
        p.appendChild(e2);

        p.appendChild(extraPadding(2));
    }

    /**
     * @return Returns an array of profile id, with 0 for deleted profiles.
     */
    public int[] getProfileIds() {

        int[] ids;
        ProfileSelectorHolder holder;

        if (profiles == null || profiles.size() == 0) {
            LoggingFW.log(10000, this, unnamed.h.k(""));
            return null;
        }

        ids = new int[profiles.size()];
        for (int i = 0; i < profiles.size(); i++) {

            if (!(holder = profiles.get(i)).deleted) {

                ids[i] = holder.profileId;

            } else {

                ids[i] = 0;
            }
        }

        return ids;
    }

    /**
     * Null or empty gives an empty string, and a single address gets a fixed prefix. With several
     * addresses each gets that prefix, and a separator goes before an entry only once the buffer
     * holds more than two characters.
     */
    public String joinAddresses(List<String> r_recipients) {

        if (r_recipients == null || r_recipients.size() == 0) {

            return "";

        } else if (r_recipients.size() == 1) {

            return unnamed.h.k("") + r_recipients.get(0);

        } else {

            StringBuffer sb = new StringBuffer();
            sb.append("");

            String recipient;
            Iterator<String> iterator = r_recipients.iterator();

            while (iterator.hasNext()) {

                recipient = (String) iterator.next();

                if (sb.length() > 2) {
                    sb.append("");
                }

                sb.append(unnamed.h.k("")).append(recipient);
            }

            sb.append("");
            return sb.toString();
        }
    }

    /**
     * Skips deleted profiles; when no active profile has the id, a fixed fallback text is
     * returned.
     */
    public String getFriendlyName(int id) {

        ProfileSelectorHolder holder;

        for (int i = 0; i < profiles.size(); i++) {

            holder = (ProfileSelectorHolder) profiles.get(i);

            if (holder.deleted) {

                continue;

            } else if (holder.profileId == id) {

                return holder.friendlyName;
            }

        }

        return unnamed.h.k("");
    }

    /**
     * Indexes count deleted profiles; any failure in the lookup, such as a bad index, gives an
     * empty string.
     */
    public String getRecipient(int i) {

        ProfileSelectorHolder holder = null;

        try {

            holder = (ProfileSelectorHolder) profiles.get(i);

        } catch (Exception e) {

            return "";
        }

        return holder.recipient;
    }

    /**
     * Same lookup rules as getRecipient, returning the sender pattern instead.
     */
    public String getSender(int i) {

        ProfileSelectorHolder holder = null;

        try {

            holder = (ProfileSelectorHolder) profiles.get(i);

        } catch (Exception e) {

            return "";
        }

        return holder.sender;
    }

    /**
     * Same lookup rules, but a bad index gives a fixed fallback text.
     */
    public String getFriendlyNameAt(int i) {

        ProfileSelectorHolder holder = null;

        try {

            holder = (ProfileSelectorHolder) profiles.get(i);

        } catch (Exception e) {

            return unnamed.h.k("");
        }

        return holder.friendlyName;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ProfileSelectorRegistry getInstance() {

        if (instance == null) {
            instance = new ProfileSelectorRegistry();
        }

        return instance;
    }

    /**
     * Builds a new instance and loads the file again into a fresh list; references taken earlier
     * keep pointing at the old instance.
     */
    public static void createInstance() {

        instance = new ProfileSelectorRegistry();
    }

    public int countActiveProfiles() {

        if (profiles == null) {

            return 0;
        }

        int i = 0;

        for (ProfileSelectorHolder holder: profiles) {

            if (!holder.deleted) {

                i++;
            }
        }

        return i;
    }

    /**
     * The active count, a fixed text, then the total with deleted entries, so 2 active among 3
     * stored gives "2", the text, then "3".
     */
    public String getSummary() {

        if (profiles == null) {

            return unnamed.h.k("");
        }

        int c = 0;
        int t = profiles.size();

        for (ProfileSelectorHolder holder: profiles) {

            if (!holder.deleted) {

                c++;
            }
        }

        return c + unnamed.h.k("") + t;
    }

    /**
     * Unlike most lookups this does not skip deleted profiles; null when no entry has the id.
     */
    public ProfileSelectorHolder findProfileById(int profileId) {

        for (ProfileSelectorHolder holder : profiles) {

            if (holder.getProfileId() == profileId) {

                return holder;
            }
        }

        return null;
    }

    /**
     * Given an email address find the profile that matches it.
     *
     * @param to
     * @return
     */
    public int findProfileIdForAddress(String to) {

        // Empty input and single-domain mode both give the default profile 1 without looking at
        // the list.
        if (to == null || to.length() == 0) {

            return 1; // default profile
        }

        if (!AppConfig.getInstance().isMultiDomain()) {

            return 1;
        }

        // If to is not an email address, it may name a user whose
        // associated email addresses are checked instead
        if (!EmailAddressUtil.isValidEmail(to)) {

            User u = UserRepository.getInstance().getUser(to);

            if (u != null) {

                String a_emails[] = u.getAssociatedEmails();

                for (String email : a_emails) {

                    if (EmailAddressUtil.isValidEmail(email)) {

                        int p = findProfileIdForAddress(email);

                        if (p > 1) {

                            return p;
                        }
                    }
                }
            }
        }

        // Reached when no user matched. The text becomes the only recipient in a new context and
        // is matched like a message; the second setSender call replaces the first.
        ArrayList<String> a = new ArrayList(1);
        a.add(to);

        RuleContext ctx = new RuleContext();
        ctx.setSender(to);
        ctx.setSender("");
        ctx.setRecipients(a);

        int r = matchMessage(ctx);

        return r;
    }

    /**
     * Finds the profile matching a single recipient address.
     *
     * @param recipient
     * @return
     */
    public int findProfileIdForRecipient(String recipient) {

        if (recipient == null) {

            return 1;
        }

        // A prefix is added only when missing, and then another fixed text is prepended to the
        // list entry.
        if (!recipient.startsWith(unnamed.h.k(""))) {

            recipient = unnamed.h.k("") + recipient;
        }

        RuleContext ctx = new RuleContext();

        List<String> list = new ArrayList<String>();
        list.add(unnamed.h.k("") + recipient);

        ctx.setRecipients(list);

        return matchMessage(ctx);
    }

    /**
     * Attempts to match the envelop of the message.
     *
     * @param message
     * @return
     */
    public int matchEmail(String message) {

        // Parses the header block of the raw message; if parsing fails the default profile 1 is
        // returned.
        String result;

        InternetHeaders headers;

        RuleContext inp = new RuleContext();
        try {
            headers = new InternetHeaders(TGlob.strToInputStream(message));
        } catch (MessagingException e) {
            return 1;
        }

        try {

            // The ip comes from GatewayIpList applied to the whole message text, not to a header.
            inp.setIpAddress(GatewayIpList.getInstance().resolve(message));
            inp.setSender(headers.getHeader("", ""));

            // this might come with multiple header values separated by comma
            if ((result = headers.getHeader("", "")) != null) {

                // The header may hold several addresses separated by commas, which TGlob.csvToList
                // splits into the recipient list; when it is absent a second header is used.
                inp.setRecipients(TGlob.csvToList(result));

            } else {

                inp.setRecipients(TGlob.csvToList(headers.getHeader("", "")));
            }

            return matchMessage(inp);

        } catch (Throwable t) {

            LoggingFW.log(40000, this, unnamed.h.k("") + headers + unnamed.h.k("") + t.getMessage());
            return 1;
        }
    }

    /**
     * @param inp The ip address, sender and recipients of the message
     * @return The id of the first active profile whose ip address, sender or
     * recipient matches, or 1 (the default profile) if none does.
     */
    public synchronized int matchMessage(RuleContext inp)  {

        // Recipients are joined into one string with a trailing space after each, so ["a","b"]
        // becomes "a b " and a recipient pattern is searched across all of them at once. The
        // counter is never reset, but the method returns as soon as it is positive, so it only
        // reflects the current profile.
        int matches = 0;

        ProfileSelectorHolder holder;

        StringBuffer sb = new StringBuffer(255);

        for (int i = 0; i < inp.getRecipients().size(); i++) {

            sb.append(inp.getRecipients().get(i)).append(" ");
        }


        for (int i = 0; i < profiles.size(); i++) {

            if ((holder = (ProfileSelectorHolder) profiles.get(i)).deleted) {

                continue;
            }

            // An empty pattern is ignored rather than treated as a match.
            if (holder.ipAddress.length() > 0) {

                if (holder.search(inp.getIpAddress(), holder.ipAddress, holder.ipOperator)) {
                    matches++;
                }
            }

            if (holder.sender.length() > 0) {

                if (holder.search(inp.getSender(), holder.sender, holder.senderOperator)) {
                    matches++;
                }
            }

            if (holder.recipient.length() > 0) {

                if (holder.search(sb.toString(), holder.recipient, holder.recipientOperator)) {
                    matches++;
                }
            }

            // One matching criterion is enough: ip, sender and recipient are alternatives, not all
            // required, and the first active profile in list order wins.
            if (matches > 0) {
                return holder.profileId;
            }
        }

        return 1; // not found under any ip, sender or recipient. return default profile
    }

    public static void main(String[] args) {
    }

    /**
     * Deleted profiles are skipped, so an id that belongs only to a deleted profile falls through
     * to the default.
     */
    public boolean allowsViewingEmails(int profileId) {

        ProfileSelectorHolder holder = null;

        for (int i = 0; i < profiles.size(); i++) {

            if ((holder = (ProfileSelectorHolder) profiles.get(i)).deleted) {

                continue;
            }

            if (holder.profileId == profileId) {

                return holder.allowViewingEmails;
            }
        }

        // allowed when no active profile has this id
        return true;
    }

    /**
     * The stored login field is split on '|', so "x|y" accepts both x and y. A null password
     * matches on the name alone; otherwise the stored password must equal the given one exactly.
     * Returns -1 when nothing matches.
     */
    public int findProfileByLogin(String loginName, String password) {

        ProfileSelectorHolder holder;
        TokenHolder loginNames = null;

        for (int i = 0; i < profiles.size(); i++) {

            if ((holder = (ProfileSelectorHolder) profiles.get(i)).deleted) {  // Deleted profiles are skipped

                continue;
            }

            loginNames = new TokenHolder(holder.loginName, '|', false);

            for (int j = 0; j < loginNames.getCount(); j++) {

                String name = loginNames.getItem(j);

                if (password == null) {

                    if (name.equals(loginName)) {

                        return holder.profileId;
                    }

                } else {

                    if (name.equals(loginName) && holder.password.equals(password)) {

                        return holder.profileId;
                    }
                }
            }
        }

        return -1;
    }
}
