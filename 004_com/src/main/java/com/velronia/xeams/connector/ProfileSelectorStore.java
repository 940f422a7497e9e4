/*
 * Keeps an in-memory list of profile selector entries read from an XML configuration file. It
 * picks a profile id for a mail by testing the mail's IP address, sender and recipients against
 * each entry's rules, and writes the list back to the file and replicates it across the cluster.
 * One shared instance is created by getInstance or initialize, and its constructor loads the file
 * only in multi-domain mode. Some methods address entries by their position in the list and others
 * by profileId, so the two kinds of key must not be mixed. A result of 1 is the default profile id
 * whenever nothing matches or the input cannot be used.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.net.mail.MailMessageFactory;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.received.ReceivedHeaderParser;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.MailCheckRequest;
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

/**
 * XmlConfig supplies the document field, the read and save calls and the node helpers used
 * throughout this class.
 */
public class ProfileSelectorStore extends XmlConfig {

	/**
	 * The filter is wrapped and then matched as an expression.
	 */
	public static final int WILDCARD_OPERATOR = 1;

	/**
	 * Content matches this expression.
	 */
	public static final int REGEX_OPERATOR = 3;

	/**
	 * Content contains the filter text.
	 */
	public static final int CONTAINS_OPERATOR = 2;

	private static ProfileSelectorStore INSTANCE = null;
	/**
	 * Both loadProfiles and saveProfiles use this one path, and the same path is handed to cluster
	 * replication.
	 */
	private final static String configFile = AppConfig.getConfigPath() + unnamed.I.C("");

	/**
	 * List position is the index that the getXxxAt methods, updateProfile and deleteProfile use.
	 * Deleted entries are only flagged and stay in the list, so positions stay the same.
	 */
	private ArrayList<ProfileSelectorHolder> profiles = new ArrayList<ProfileSelectorHolder>();

	/**
	 * Reads the child values of one profile element into a new holder and appends it to the list.
	 * Missing operator values default to CONTAINS_OPERATOR (2), and a missing profile id defaults
	 * to 2.
	 */
	private void parseProfile(Node child) {
		ProfileSelectorHolder holder = new ProfileSelectorHolder();
		holder.friendlyName			= getEmbeddedNodeValue(child, "");
		holder.ipAddress			= getEmbeddedNodeValue(child, unnamed.I.C(""));
		holder.ipOperator			= getEmbeddedNodeValueInt(child, unnamed.I.C(""), ProfileSelectorStore.CONTAINS_OPERATOR);
		holder.profileId			= getEmbeddedNodeValueInt(child, "", 2);
		holder.recipient			= getEmbeddedNodeValue(child, "");
		holder.recipientOperator	= getEmbeddedNodeValueInt(child, unnamed.I.C(""), ProfileSelectorStore.CONTAINS_OPERATOR);
		holder.sender				= getEmbeddedNodeValue(child, "");
		holder.senderOperator		= getEmbeddedNodeValueInt(child, unnamed.I.C(""), ProfileSelectorStore.CONTAINS_OPERATOR);
		holder.loginName			= getEmbeddedNodeValue(child, unnamed.I.C(""));
		holder.password			= TGlob.encryptString(getEmbeddedNodeValue(child, "")) ;
		// The flag is true only when the element text equals one fixed value; any other text gives
		// false.
		holder.deleted				= getEmbeddedNodeValue(child, unnamed.I.C("")).equals(unnamed.I.C("")) ? true : false;
		holder.allowViewingEmails	= getEmbeddedNodeValue(child, unnamed.I.C(""), unnamed.I.C("")).equals(unnamed.I.C("")) ? true : false;
		profiles.add(holder);
	}

	/**
	 * Tries to locate a profile by treating the given
	 * email as recipient.
	 *
	 * @param email Email recipient or distribution list.
	 * @return Profile Id
	 */
	public int lookupProfileId(String email) {
		// A null address gets the default id 1, the same value matchProfile returns when nothing
		// matches.
		if (email == null)
			return 1;
		if (!email.startsWith(unnamed.I.C(""))) email = unnamed.I.C("") + email;
		// The address becomes the only recipient of a request that has no IP address or sender
		// set, so only recipient rules can match it in matchProfile.
		MailCheckRequest mcr = new MailCheckRequest();
		List<String> list = new ArrayList<String>();
		list.add(unnamed.I.C("") + email);
		mcr.setRecipients(list);
		return matchProfile(mcr);
	}

	public static void main(String[] args) {
	}

	/**
	 * Returns 100 plus the number of entries plus 1. Deleted entries still count because
	 * getProfileIds keeps a 0 slot for them, so 3 entries give 104 and an empty list (null ids)
	 * gives 101. Every result is above the 100 minimum that saveProfile enforces.
	 */
	public int nextProfileId() {
		int pid = 100;
		int[] ids = getProfileIds();
		return ids == null ? pid + 1 : pid + ids.length + 1;
	}

	/**
	 * Replaces any existing instance, so the profiles are read from disk again through the
	 * constructor.
	 */
	public static void initialize() {
		INSTANCE = new ProfileSelectorStore();
	}

	public ProfileSelectorStore() {

		// Outside multi-domain mode the list stays empty, so every match falls back to 1. A failed
		// load is only logged, and the object is still constructed.
		if (AppConfig.getInstance().isMultiDomain()) {
			if (!loadProfiles()) LoggingFW.log(40000, this, unnamed.I.C(""));
		}
	}

	public String getRecipientAt(int index) {
		ProfileSelectorHolder profile = null;
		// An index outside the list is caught and gives an empty string instead of an exception.
		try {
			profile = profiles.get(index);
		} catch (Exception ex) {
			return "";
		}
		return profile.recipient;
	}

	/**
	 * Joins the given addresses into a single string.
	 */
	public String joinList(List<String> emailAddresses) {
		// Null or empty input gives an empty string, and a single address comes back with a prefix
		// and nothing around it.
		if (emailAddresses == null || emailAddresses.size() == 0)
			return "";
		if (emailAddresses.size() == 1)
			return unnamed.I.C("") + emailAddresses.get(0);
		StringBuffer sb = new StringBuffer();
		sb.append("");
		Iterator<String> it = emailAddresses.iterator();
		while (it.hasNext()) {
			String address = it.next();
			// The separator check looks at the length of the buffer, not at the loop position.
			if (sb.length() > 2) sb.append("");
			sb.append(unnamed.I.C("")).append(address);
		}
		sb.append("");
		return sb.toString();
	}

	/**
	 * Appends one child element per field in a fixed order, each preceded by indentation padding
	 * from extraPadding. parseProfile reads the values back by element name.
	 */
	private void writeProfile(ProfileSelectorHolder profile, Node node) {
		Element friendlyName = document.createElement("");
		friendlyName.appendChild(document.createTextNode(profile.friendlyName));
		node.appendChild(extraPadding(3));
		node.appendChild(friendlyName);

		Element ipaddress = document.createElement(unnamed.I.C(""));
		ipaddress.appendChild(document.createTextNode(profile.ipAddress));
		node.appendChild(extraPadding(3));
		node.appendChild(ipaddress);

		Element ipOperator = document.createElement(unnamed.I.C(""));
		// Numbers and booleans are written through string concatenation, so booleans appear as
		// true or false in the file.
		ipOperator.appendChild(document.createTextNode("" + profile.ipOperator));
		node.appendChild(extraPadding(3));
		node.appendChild(ipOperator);

		Element profileId = document.createElement("");
		profileId.appendChild(document.createTextNode("" + profile.profileId));
		node.appendChild(extraPadding(3));
		node.appendChild(profileId);

		Element recipient = document.createElement("");
		recipient.appendChild(document.createTextNode(profile.recipient));
		node.appendChild(extraPadding(3));
		node.appendChild(recipient);

		Element recipientOperator = document.createElement(unnamed.I.C(""));
		recipientOperator.appendChild(document.createTextNode("" + profile.recipientOperator));
		node.appendChild(extraPadding(3));
		node.appendChild(recipientOperator);

		Element sender = document.createElement("");
		sender.appendChild(document.createTextNode(profile.sender));
		node.appendChild(extraPadding(3));
		node.appendChild(sender);

		Element senderOperator = document.createElement(unnamed.I.C(""));
		senderOperator.appendChild(document.createTextNode("" + profile.senderOperator));
		node.appendChild(extraPadding(3));
		node.appendChild(senderOperator);

		node.appendChild(extraPadding(2));
		Element loginName = document.createElement(unnamed.I.C(""));
		loginName.appendChild(document.createTextNode(profile.loginName));
		node.appendChild(extraPadding(3));
		node.appendChild(loginName);

		node.appendChild(extraPadding(2));
		Element password = document.createElement("");
		// The password text is passed through TGlob.encryptString as it is written.
		password.appendChild(document.createTextNode(TGlob.encryptString(profile.password)));
		node.appendChild(extraPadding(3));
		node.appendChild(password);

		node.appendChild(extraPadding(2));
		Element deleted = document.createElement(unnamed.I.C(""));
		deleted.appendChild(document.createTextNode("" + profile.deleted));
		node.appendChild(extraPadding(3));
		node.appendChild(deleted);

		node.appendChild(extraPadding(2));
		Element viewEmails = document.createElement(unnamed.I.C(""));
		viewEmails.appendChild(document.createTextNode("" + profile.allowViewingEmails));
		node.appendChild(extraPadding(3));
		node.appendChild(viewEmails);

		node.appendChild(extraPadding(2));
	}

	/**
	 * The argument is compared with profileId, not with a list position. Only the first match is
	 * flagged, and the change stays in memory until saveProfiles runs.
	 */
	public boolean markDeleted(int profileIndex) {
		for (int i=0; i<profiles.size(); i++) {
			ProfileSelectorHolder holder = profiles.get(i);
			if (holder.profileId == profileIndex) {
				holder.deleted = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike getFriendlyName, this also returns deleted entries. It gives null when no entry has
	 * the id.
	 */
	public ProfileSelectorHolder findProfile(int profileId) {
        for (ProfileSelectorHolder profileSelectorHolder : profiles) {
            if (profileSelectorHolder.getProfileId() == profileId)
                return profileSelectorHolder;
        }
        return null;
	}

	public ProfileSelectorHolder getProfileAt(int index) {
		// Has no range check, so an IndexOutOfBoundsException reaches the caller, unlike the
		// getXxxAt accessors.
		return profiles.get(index);
	}

	public void saveProfiles() {

		// Create a document
		this.document = createNewDocument();
		Node rootElement = this.document.createElement(unnamed.I.C(""));
		document.appendChild(rootElement);

		Node mainNode = this.document.createElement(unnamed.I.C(""));

		for (int i=0; i<profiles.size(); i++) {
			Element profileNode = this.document.createElement(unnamed.I.C(""));
			ProfileSelectorHolder holder = profiles.get(i);

			writeProfile(holder, profileNode);

			mainNode.appendChild(extraPadding(2));
			mainNode.appendChild(profileNode);
			// The last profile is followed by padding level 1 so that the closing tag of the main
			// element lines up one level out.
			mainNode.appendChild(extraPadding(i == profiles.size()-1 ? 1 : 2));
		}

		rootElement.appendChild(extraPadding(1));
		rootElement.appendChild(mainNode);
		rootElement.appendChild(extraPadding(0));
		// Replication runs only when the file was written without error. The value 13 is passed to
		// replicateFile as it is.
		if (this.saveDocument(configFile)) {
			String configurationFile = ProfileSelectorStore.configFile;
			ClusterManager.getInstance().replicateFile(configurationFile, 13, false);
		}
	}

	/**
	 *
	 * @param friendlyName
	 * @param ipaddress
	 * @param sender
	 * @param senderOpt
	 * @param recipient
	 * @param recipientOpt
	 * @param loginName
	 * @param password
	 * @param profileIndex
	 * @param allowViewingEmails
	 * @return
	 */
	public boolean updateProfile(String friendlyName,
			String ipaddress, String sender, int senderOpt,
			String recipient, int recipientOpt,
			String loginName, String password, int profileIndex,
			boolean allowViewingEmails) {

		ProfileSelectorHolder holder = null;
		try {
			// Works by list position. A bad index throws inside the try block and gives false
			// after logging.
			holder = profiles.get(profileIndex);
			holder.friendlyName = friendlyName;
			holder.ipAddress = ipaddress;
			// The IP operator is always reset to CONTAINS_OPERATOR, whatever was stored before.
			holder.ipOperator = CONTAINS_OPERATOR;
			holder.recipient = recipient;
			holder.recipientOperator = recipientOpt;
			holder.sender = sender;
			holder.senderOperator = senderOpt;
			holder.loginName = loginName;
			holder.password = password;
			holder.allowViewingEmails = allowViewingEmails;
			// Writes the file and replicates it first. Slaves in the older cluster-master mode
			// then also get the changed holder directly.
			this.saveProfiles();

			if (AppConfig.getInstance().isClusterMasterEnabledOld() ) {
				MasterFacade.getInstance().alterProfileInSlaves(holder);
			}
			return true;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, unnamed.I.C("") + ex.getMessage());
			return false;
		}
	}

	public static ProfileSelectorStore getInstance() {
		// Creates the instance lazily on first use, which loads the file in multi-domain mode.
		if (INSTANCE == null)
			INSTANCE = new ProfileSelectorStore();
		return INSTANCE;

	}

	/**
	 * Returns the id of the first non-deleted profile whose IP address,
	 * sender or recipient rule matches the request.
	 * Returns 1 when there is no match.
	 * @param mailRequest
	 */
	public synchronized int matchProfile(MailCheckRequest mailRequest) {

		ProfileSelectorHolder holder = null;
		// Joins all recipients into one string with a space after each, so one rule is tested
		// against every recipient at once. For example, ["a@x","b@y"] becomes "a@x b@y ".
		StringBuffer sb = new StringBuffer(255);
		for (int i=0; i<mailRequest.getRecipients().size(); i++)
			sb.append((String) mailRequest.getRecipients().get(i)).append(" ");

		for (int i=0; i<profiles.size(); i++) {
			holder = profiles.get(i);
			// Deleted entries never take part in matching.
			if (holder.deleted) continue;
			int factorsMatched = 0;

			// A rule field that is empty is ignored, so an entry whose three fields are all empty
			// can never match.
			if (holder.ipAddress.length() > 0) {
				if (matchesRule(mailRequest.getIpAddress(), holder.ipAddress, holder.ipOperator))
					factorsMatched++;
			}
			if (holder.sender.length() > 0) {
				if (matchesRule(mailRequest.getSender(), holder.sender, holder.senderOperator))
					factorsMatched++;
			}

			if (holder.recipient.length() > 0) {
				if (matchesRule(sb.toString(), holder.recipient, holder.recipientOperator))
					factorsMatched++;
			}

			// One matching factor is enough. The first matching entry in list order wins, so list
			// order sets the priority.
			if (factorsMatched > 0) {
				return holder.profileId;
			}
		}

		return 1;
	}

	/**
	 * Deleted entries are skipped here. An unknown id gives fixed fallback text rather than null.
	 */
	public String getFriendlyName(int profileId) {
		ProfileSelectorHolder holder = null;
		for (int i=0; i<profiles.size(); i++) {
			holder = profiles.get(i);
			if (holder.deleted) continue;

			if (holder.profileId == profileId)
				return holder.friendlyName;
		}
		return unnamed.I.C("");
	}

	public boolean loadProfiles() {

		// A missing file counts as success and leaves the list empty. Only a file that cannot be
		// read returns false.
		if (!new File(configFile).exists()) {
			LoggingFW.log(10000, this, configFile + unnamed.I.C(""));
			return true;
		}

		LoggingFW.log(10000, this, configFile + unnamed.I.C(""));

		if (!this.readConfigFile(configFile)) {
			return false;
		}

		String name = unnamed.I.C("");

		// Searches for the container element by name down to depth 5. If it is absent, the load
		// counts as successful and adds nothing.
		Node node = goDeepAndGetElementNode(name, 5);
		if (node == null) {
			return true;
		}

		NodeList nodes = node.getChildNodes();
		// Only element children are parsed, so the whitespace padding that extraPadding writes
		// between them is skipped. Entries are appended to whatever the list already holds.
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if( node.getNodeType() == Node.ELEMENT_NODE ){
				parseProfile(node);
			}
		}
		return true;
	}

	/**
	 * Returns -2 for null input, the id of the first non-deleted entry whose recipient rule
	 * matches the prefixed address, or -1 when none matches. It does not change the deleted flag.
	 */
	public int markDeletedByRecipient(String recipient) {
		if (recipient == null) return -2;

		String pattern = recipient.startsWith(unnamed.I.C("")) ? unnamed.I.C("") + recipient : unnamed.I.C("") + recipient;
		for (int i=0; i<profiles.size(); i++) {
			ProfileSelectorHolder holder = profiles.get(i);
			if (holder.deleted) continue;

			if (holder.recipient.length() > 0) {
				if (matchesRule(pattern, holder.recipient, holder.recipientOperator))
					return holder.profileId;
			}
		}
		return -1;
	}

	public void saveProfile(ProfileSelectorHolder profile) {
		// Ids below 100 are refused with a runtime exception.
		if (profile.profileId < 100)
			throw new VelroniaRuntimeException(unnamed.I.C(""));

		for (int i=0; i<profiles.size(); i++) {
			ProfileSelectorHolder temp = profiles.get(i);
			// An entry with the same id is replaced in place, and the method returns at once. A
			// new id is appended, and saveProfiles then writes and replicates the file.
			if (temp.profileId == profile.profileId) {
				profiles.set(i, profile);
				return;
			}
		}
		profiles.add(profile);
		this.saveProfiles();	// This will copy this file to slaves
	}

	/**
	 * Finds the profile for a full email by reading its headers.
	 *
	 * @param mailItem - Full email content
	 * @return - Profile id, 1 when none can be determined
	 */
	public int matchEmail(String mailItem) {
		MailCheckRequest mcr = new MailCheckRequest();
		InternetHeaders headers = null;
		try {
			// Parses the headers from the full mail text. A parse failure gives the default id 1.
			headers = new InternetHeaders(TGlob.strToInputStream(mailItem));
		} catch (MessagingException e) {
			return 1;
		}
		try {
			// The IP address comes from the Received headers through ReceivedHeaderParser rather
			// than from a connection.
			mcr.setIpAddress(ReceivedHeaderParser.getInstance().getSenderIp(mailItem));
			mcr.setSender(headers.getHeader("", ""));
			String val = null;
			// Recipients are taken from one header when it is present, otherwise from a second
			// one. Either value is split as comma-separated text.
			if ((val = headers.getHeader("", "")) != null) {
				mcr.setRecipients(TGlob.csvToList(val));
			} else {
				mcr.setRecipients(TGlob.csvToList(headers.getHeader("", "")));
			}
			return this.matchProfile(mcr);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + headers + unnamed.I.C("") + e.getMessage());
			return 1;
		}
	}


	/**
	 * An index outside the list is caught and gives an empty string.
	 */
	public String getSenderAt(int index) {
		ProfileSelectorHolder profile = null;
		try {
			profile = profiles.get(index);
		} catch (Exception ex) {
			return "";
		}
		return profile.sender;
	}

	/**
	 * Profile ids in list order; deleted profiles appear as 0.
	 * @return null when there are no profiles
	 */
	public int[] getProfileIds() {
		// The returned array has one slot per list entry, so slot i matches getProfileAt(i). A
		// deleted entry shows as 0.
		if (profiles == null || profiles.size() == 0) {
			LoggingFW.log(10000, this, unnamed.I.C(""));
			return null;
		}
		int[] profIds = new int[profiles.size()];
		for (int i=0; i<profiles.size(); i++) {
			ProfileSelectorHolder holder = profiles.get(i);
			if (!holder.deleted) {
				profIds[i] = holder.profileId;
			} else {
				profIds[i] = 0;
			}
		}
		return profIds;
	}

	/**
	 * Finds the entry by profileId, including deleted ones, and stores the value as given in
	 * memory only.
	 */
	public boolean setPassword(int profileId, String salt) {
		ProfileSelectorHolder holder = null;
		for (int i=0; i<profiles.size(); i++) {
			holder = profiles.get(i);
			if (holder.profileId == profileId) {
				holder.password = salt;
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * @param loginName
	 * @param password null to match by login name only
	 * @return ProfileId (-1 if none found)
	 */
	public int findProfileIdByLogin(String loginName, String password) {
		ProfileSelectorHolder holder = null;
		for (int i=0; i<profiles.size(); i++) {
			holder = profiles.get(i);
			if (!holder.deleted) {
				TokenHolder loginNames = new TokenHolder(holder.loginName, '|', false);
				for (int j=0; j<loginNames.size(); j++) {
					String token = loginNames.getTokenAt(j);
					if (password == null) {
						if (token.equals(loginName)) {
							return holder.profileId;
						}
					} else {
						if (token.equals(loginName) && holder.password.equals(password)) {
							return holder.profileId;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Works by list position and only flags the entry. Slaves may be told, but the file changes
	 * only when saveProfiles runs. A bad index is logged and gives false.
	 */
	public boolean deleteProfile(int index) {
		try {
			ProfileSelectorHolder holder = profiles.get(index);
			holder.deleted = true;
			if (AppConfig.getInstance().isClusterMasterEnabledOld() ) {
				MasterFacade.getInstance().removeProfileInSlaves(holder);
			}
			return true;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, unnamed.I.C("") + ex);
			return false;
		}
	}

	/**
	 * An index outside the list gives fixed fallback text.
	 */
	public String getFriendlyNameAt(int index) {
		ProfileSelectorHolder profile = null;
		try {
			profile = profiles.get(index);
		} catch (Exception ex) {
			return unnamed.I.C("");
		}
		return profile.friendlyName;
	}

	/**
	 * Unknown or deleted ids give true, so viewing is allowed by default.
	 */
	public boolean isViewingAllowed(int profileId) {
		ProfileSelectorHolder holder = null;
		for (int i=0; i<profiles.size(); i++) {
			holder = profiles.get(i);
			if (holder.deleted) continue;

			if (holder.profileId == profileId) {
				return holder.allowViewingEmails;
			}
		}
		return true;
	}

	/**
	 * 1. If the given value is not an email address, locates the user and
	 * tries each of the user's associated addresses. 2. Otherwise looks up the
	 * given value with the profile selector.
	 *
	 * @param emailAddress
	 * @return ProfileId of the user found. 1 otherwise.
	 */
	public int findProfileId(String emailAddress) {
		// Empty input, or single-domain mode, gives the default id 1 at once.
		if (emailAddress == null || emailAddress.length() == 0)
			return 1;

		if (!AppConfig.getInstance().isMultiDomain())
			return 1;

		// A value that is not an email address is treated as a user name. Each valid address
		// associated with that user is tried, and the first result above 1 is returned.
		if (!MailMessageFactory.isValidEmailAddress(emailAddress)) {
			User user = UserRepository.getInstance().getUser(emailAddress);
			if (user != null) {
				for (String email : user.getAssociatedEmails()) {
					if (MailMessageFactory.isValidEmailAddress(email)) {
						// The associated address is already valid, so the recursive call skips the
						// user branch and goes straight to recipient matching.
						int profile = this.findProfileId(email);
						if (profile > 1)
							return profile;
					}
				}
			}
		}

		// Reached when the value is an address, when no user is found, or when none of the user's
		// addresses matched. The value is then matched as the only recipient.
		ArrayList<String> list = new ArrayList<String>(1);
		list.add(emailAddress);

		MailCheckRequest mcr = new MailCheckRequest();
		mcr.setSender(emailAddress);
		mcr.setSender("");
		mcr.setRecipients(list);
		return this.matchProfile(mcr);
	}

	/**
	 *
	 * @param friendlyName
	 * @param ipaddress
	 * @param sender
	 * @param senderOpt
	 * @param recipient
	 * @param recipientOpt
	 * @param loginName
	 * @param password
	 * @param profileIndex
	 * @param allowViewingEmails
	 */
	public void addProfile(String friendlyName,
			String ipaddress, String sender, int senderOpt,
			String recipient, int recipientOpt,
			String loginName, String password, int profileIndex,
			boolean allowViewingEmails) {

		ProfileSelectorHolder holder = null;
			// Appends without checking for a duplicate id and without writing the file. The IP
			// operator is always set to CONTAINS_OPERATOR.
			holder = new ProfileSelectorHolder();
			holder.friendlyName = friendlyName;
			holder.ipAddress = ipaddress;
			holder.ipOperator = CONTAINS_OPERATOR;
			holder.profileId = profileIndex;
			holder.recipient = recipient;
			holder.recipientOperator = recipientOpt;
			holder.sender = sender;
			holder.senderOperator = senderOpt;
			holder.loginName = loginName;
			holder.password = password;
			holder.allowViewingEmails = allowViewingEmails;
			profiles.add(holder);

			// Slaves in the older cluster-master mode get the new holder directly.
			if (AppConfig.getInstance().isClusterMasterEnabledOld() ) {
				MasterFacade.getInstance().alterProfileInSlaves(holder);
			}
			return ;
	}

	/**
	 * Determines if a given value satisfies a profile filter.
	 *
	 * @param frm - Value to be evaluated
	 * @param filterAddress - Filter text
	 * @param filterOpt - Filtering option
	 * @return boolean - Indicates whether the given value is qualified
	 *         to satisfy this criterion
	 */
	private boolean matchesRule(String frm, String filterAddress, int filterOpt) {

		// A null or empty value never matches, whatever the filter is.
		if (frm == null || frm.length() == 0)
			return false;

		if (filterAddress == null)
			return false;

		if (filterOpt == WILDCARD_OPERATOR) {
			// The filter is placed between fixed text before regex matching, which lets a plain
			// filter match within longer content.
			return RegexUtil.matches(frm, unnamed.I.C("") + filterAddress + unnamed.I.C(""));
		} else if (filterOpt == CONTAINS_OPERATOR) {
			int indx = frm.indexOf(filterAddress);
			if (indx >= 0) {
				return true;
			}
			return false;

		} else if (filterOpt == REGEX_OPERATOR) {
			return RegexUtil.matches(frm, filterAddress);
		} else {

			// Any other operator value, such as 0, never matches.
			return false;
		}
	}

}
