/*
 * Models one mail user: the primary address and associated addresses, a password checked locally
 * or against a directory server, buddy and enemy lists, bit-flag settings, and the scheduled
 * notification report. The `configFlags` bit field backs most boolean getters and setters, through
 * `setConfigFlag` and `isConfigFlagSet`. Buddy and enemy lists live either in the in-memory sets
 * or in `BuddyEnemyManager`, and `isBuddyEnemyDetached` chooses between them on each call. A
 * report runs from `sendNotificationReportIfRequired` to `sendNotificationMail`, which gathers
 * message files per associated address with `populateMessageFileForRecipient`, builds the HTML
 * table with `prepareSummaryTable` and fills the template. `sendMessage` then hands the bytes to
 * `sendToNextHop`, which routes them to the outbound queue, the local mailbox store, or both.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.security.AccessToken;
import com.velronia.commons.security.TfaState;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.bean.UserBean;
import com.velronia.xeams.bean.UserEmailCount;
import com.velronia.xeams.bean.UserFilter;
import com.velronia.xeams.chart.PieChartWithLegend;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.ScoreComparator;
import com.velronia.xeams.rulesengine.reports.ReadyStateHolder;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.SlotSchedule;
import com.velronia.xeams.util.UrlFetcher;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

/**
 * A mail user with its associated addresses, buddy / enemy lists and notification report settings.
 */
public class User implements UserBean, Serializable, Comparable<User> {

	/**
	 * Set once in the static block from the branding download URL.
	 * `downloadTemplateFileIfNecessary` fetches from it only when `TEMPLATE_FILE` does not yet
	 * exist on disk.
	 */
	protected static final String TEMPLATE_FILE_URL;

	static final long serialVersionUID = -8726698360779069027L;

	/**
	 * Local template path under the config directory. `TGlob.includeFile` fills it with the
	 * placeholder table built in `sendNotificationMail`.
	 */
	public static final String TEMPLATE_FILE = AppConfig.getConfigPath() + unnamed.h.k("");

	/**
	 * `isFromAD` compares the stored password case-insensitively against this marker, so a user
	 * holding it counts as directory-backed.
	 */
	public static final String PWD_FROM_EXCHANGE = "";

	static {
		TEMPLATE_FILE_URL = BrandingSettings.getInstance().getDownloadUrl() + unnamed.h.k("");
	}

	/**
	 * Notifications are just bit 128 in `configFlags`. `isNotify`, which reads the same bit, gates
	 * `sendNotificationMail`, `isReportTimePresent` and `isMidnightReportMissing`.
	 */
	public void setNotify(boolean flag) {
		setConfigFlag(CF_NOTIFICATION_ENABLED, flag);
	}
	
	/**
	 * When non-empty, `sendMessage` sends the report here instead of to the user's own address. A
	 * valid replay challenge address still takes precedence over it.
	 */
	protected String reportReceiver; 
	
	public void setReportReceiver(String addr) {
		reportReceiver = addr;
	}
	
	/**
	 * Holds the report slots. In `sendNotificationReportIfRequired` each non-negative slot value
	 * is a count of minutes added to the midnight reference, so 480 targets eight hours after it,
	 * and negative slots are skipped. The copy constructor assigns the peer's instance here rather
	 * than building a new one.
	 */
	protected SlotSchedule	reportTimesHolder = new SlotSchedule();;
	
	protected String email;

	/**
	 * Bit flags, see the CF_ constants.
	 */
	protected long configFlags;
	
	/**
	 * Each constant is a distinct single bit, so several can be combined in `configFlags`; an
	 * active user with notifications enabled holds 32 | 128 = 160.
	 */
	public static final int CF_REJECT_NEWSLETTERS = 1;
	public static final int CF_CHANGE_PWD_ONE_FIRST_LOGIN = 2;
	public static final int CF_SKIP_DOWNSTREAM_DELIVERY = 4;
	public static final int CF_ALLOW_USERS_TO_ASSOCIATE = 8;
	public static final int CF_ISACTIVE = 32;
	public static final int CF_RESTRICT_INCOMING_TO_FRIENDS_ONLY = 16;
	public static final int CF_ADD_OUTBOUND_RECIPIENTS_TO_WHITELIST = 64;
	public static final int CF_NOTIFICATION_ENABLED = 128;
	public static final int CF_SKIP_FILTERING = 256;
	public static final int CF_CHALLENGE_RESPONSE = 512;
	
	/**
	 * Used as the key for `MultipleAdManager.getParamByPk` when a password is checked against a
	 * directory. `checkPassword` fails directory users whose value is -1 or lower, and the copy
	 * constructor reads a value above 0 as directory-backed.
	 */
	protected int		madpk;
	/**
	 * Set only through `setDummy`. When true, SMTP delivery expands the distribution list
	 * registered under this email, and local copies go to that list's local users. The report also
	 * omits its restore-question link and its auto-login link.
	 */
	protected boolean dummy;
	
	// Lazily allocated, see allocateAssociatedEmails()
	protected HashSet<String> associatedEmails;
	
	/**
	 * Rebuilt whenever `setEmail` changes the address. The no-argument constructor leaves it null
	 * until `setEmail` is called, and `getFolders`, `isOverQuota` and `getDiskUsage` read it
	 * directly.
	 */
	protected MailboxStore userFolders;
	/**
	 * Checked in insertion order by `getUserFilterByName`; `addUserFilter` skips null filters.
	 */
	protected List<UserFilter> userFilters;
	
	// buddy list
	protected HashSet<String> buddyList;
	
	/**
	 * Allocated together with `buddyList` by `allocateBuddyList`. Entries added in local mode are
	 * lowercased, which lets `isListed` look up the lowercased address directly.
	 */
	protected HashSet<String> enemyList;
	
	public static final String	LOG_STR	= "";
	/**
	 * Epoch milliseconds of the last report. It is the lower bound for message timestamps in
	 * non-forced reports and must be older than a slot's target time for that slot to fire.
	 */
	protected long lastNotificationDate;
	
	// Human readable size limit on how much storage is available to this user
	protected String diskQuota;
	
	protected String password;
	
	/**
	 * Id of the profile this user belongs to.
	 */
	protected int profileId;
	
	/**
	 * Filled lazily by `getServerHostName` from the preferred URL, so a blank value is replaced on
	 * first read and then cached.
	 */
	protected String serverHostName;
	
	/**
	 * The value -1 makes `sendNotificationMail` format the quoted time without a timezone
	 * argument; any other value is passed to `TGlob.formatDate`.
	 */
	protected int timezone;
	
	/**
	 * Starts inactive with notifications on and both lists allocated. Parsing null gives the
	 * schedule whatever defaults `SlotSchedule` applies. No mailbox store is created until
	 * `setEmail`.
	 */
	public User() {
		
		setActive(false);
		setNotify(true);
		allocateBuddyList();
		userFilters = new ArrayList<UserFilter> ();
		reportTimesHolder.parseValues((String) null);
		
	}
	
	public User(String email, String password) {
		
		this(email, password, true);
		
	}

	/**
	 * @param email
	 * @param password
	 * @param active
	 */
	public User(String email, String password, boolean active) {

		// The address is stored exactly as given, whereas `setEmail` trims and lowercases. Buddy
		// and enemy sets are not allocated here; the list methods call `allocateBuddyList` before
		// using them.
		this.email = email;
		this.password = password;
		setActive(active);

		userFolders = new MailboxStore(email);
		userFilters = new ArrayList<UserFilter> ();

	}

	/**
	 * Idempotent lazy allocation. Every method that adds to the set calls this first, but several
	 * readers (`isAssociatedAddress`, `removeAssociateEmail`, the copy constructor) assume it
	 * already ran.
	 */
	protected void allocateAssociatedEmails() {
		
		if (associatedEmails == null) {
			associatedEmails = new HashSet<String>(10);
		}

	}
	
	/**
	 * The two targets are independent: SMTP routing runs first, then the local save, and
	 * `sendMessage` may set both, one or neither depending on server type.
	 */
	private void sendToNextHop(String emailAddress, boolean saveLocally, boolean sendToSmtp, String ccAddr, byte[] data) {
		
		if (sendToSmtp) {
			sendToSmtpQueue(emailAddress, ccAddr, data);
		} 
		
		if (saveLocally) {
			saveReportToLocalRepository(emailAddress, data);
		} 

	}
	
	private void sendToSmtpQueue(String emailAddress, String ccAddr, byte[] data) {
		
		// A dummy user stands for a distribution list, so each resolved member gets its own routed
		// copy. A member equal to a fixed marker is routed to the list address itself. This branch
		// returns before the CC copy and the log line.
		if (dummy) {
			
			for (Iterator iter = DistributionListRegistry.getInstance().getResolvedRecipients(emailAddress).iterator(); iter.hasNext();) {
				String member = (String) iter.next();
				if (member.equalsIgnoreCase(unnamed.h.k(""))) {
					OutboundQueue.getInstance().routeMessage(new MailMessage2(data), emailAddress, false);
				} else {
					OutboundQueue.getInstance().routeMessage(new MailMessage2(data), member, false);
				}
			}
			return;
			
		}
		
		// Each route gets a fresh `MailMessage2` built from the same bytes, so the primary and CC
		// deliveries do not share a message object.
		OutboundQueue.getInstance().routeMessage(new MailMessage2(data), emailAddress, false);
		
		if (ccAddr != null && ! ccAddr.isEmpty()) {
			OutboundQueue.getInstance().routeMessage(new MailMessage2(data), ccAddr, false);
		}
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + emailAddress);
		
	}
	
	/**
	 * Builds an action URL from the host prefix, the command, the value passed as `licenseKey`
	 * (callers pass a message file name), the web-safe email, the URL-encoded encrypted password
	 * and the profile id.
	 */
	private String prepareLinkParams(String command, int profileId, String licenseKey) {
		
		StringBuffer buff = new StringBuffer(516); 
		
		buff.append(prepareHostName()).append(unnamed.h.k("")).append(command).append(unnamed.h.k("")).append(licenseKey);
		
		try {
			buff.append(unnamed.h.k("")).append(getEmailWebSafe()).append(unnamed.h.k("")).append(URLEncoder.encode(TGlob.encryptString(password), "")).append(unnamed.h.k("")).append(profileId);
		} catch (UnsupportedEncodingException ueex) {
			
			// On an encoding failure the buffer is rebuilt from the raw `serverHostName` field and
			// the web server port instead of `prepareHostName`. That rebuilt form leaves out the
			// `licenseKey` value and does not URL-encode the encrypted password.
			buff.setLength(0);
			buff.append(unnamed.h.k("")).append(serverHostName).append("").append(AppConfig.getInstance().getWebServerPort()).append(unnamed.h.k("")).append(command).append(unnamed.h.k("")).append(getEmailWebSafe()).append(unnamed.h.k("")).append(TGlob.encryptString(password)).append(unnamed.h.k("")).append(profileId);
			
			LoggingFW.log(20000, LOG_STR, unnamed.h.k("") + ueex.getMessage());
			
		}
		
		LoggingFW.log(10000, LOG_STR, buff.toString());
		return buff.toString();
		
	}
	
	private String prepareRestoreLink(String fileName, int profileId) {
		
		// The address is encrypted first and then Base64-encoded without URL encoding, unlike
		// `getEmailWebSafe()`, which encodes the plain address and URL-encodes it.
		String encryptedEmail = TGlob.encryptString(email);
		String emailWebSafe = getEmailWebSafe(encryptedEmail, false);
		
		return prepareHostName() + unnamed.h.k("") + fileName + unnamed.h.k("") + profileId + unnamed.h.k("") + 0 + unnamed.h.k("") + emailWebSafe;
		
	}
	
	/** 
	 *@see com.velronia.xeams.bean.UserBean#isActive()
	 */
	@Override
	public boolean isActive() {
		// Reads bit 32 of `configFlags`; `setActive`, `activateUser` and `deactivateUser` all
		// write the same bit.
		return isConfigFlagSet (CF_ISACTIVE);
	}

	public void setActive(boolean active) {
		setConfigFlag(CF_ISACTIVE, active);
	}

	/** 
	 * Returns the password
	 * 
	 * @return password
	 * @see com.velronia.xeams.bean.UserBean#getPassword()
	 */
	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * Tries, in order: an early exact match, directory validation for directory-integrated users,
	 * then a plain comparison. Every success path except the first records the login in
	 * `LoginHistory`; failed attempts are not recorded.
	 */
	public boolean checkPassword(String pwd, String clientIp, LoginHistory.LoginSource source, boolean interactive) {
		
		// This match returns before any `LoginHistory` record is written, unlike the other success
		// paths.
		if (pwd != null && password.equals(pwd) && pwd.equals("")) {
			return true;
		}
		
		// The directory path applies only when the stored password matches a fixed value and the
		// configuration requires LDAP lookup for integrated users. A failed directory check falls
		// through to the local comparison below rather than returning false.
		if (password.equals("") && AppConfig.getInstance().isLdapLookupRequired() && AppConfig.getInstance().isLdapIntegratedUser()) {
			
			if (madpk <= -1) {
				return false;
			}
			
			if (AppConfig.getInstance().isDev() && pwd.equals(unnamed.h.k(""))) {
				new LoginHistory().record(clientIp, email, source, interactive);
				return true;
			}
			
			// The `madpk` key selects which directory configuration to use; an unknown key makes
			// the check fail outright.
			AdParams adParams = MultipleAdManager.getInstance().getParamByPk(madpk);
			if (adParams == null) {
				return false;
			}
			
			String ldapServer = adParams.getLdapServer();
			String ldapRootName = adParams.getLdapRootName();
			String ldapBaseDN = adParams.getLdapBaseDN();
			
			// A non-null result from `validateUser` counts as success. It uses the server, root
			// name and base DN from the selected parameters.
			if (LdapFactory.getInstance().createDirectory(adParams.getLdapType()).validateUser(email, pwd, ldapRootName, ldapServer, ldapBaseDN) != null) {
				new LoginHistory().record(clientIp, email, source, interactive);
				return true;
			}
			
		}
		
		// The input is trimmed to match `setPassword`, which trims before storing, so spaces typed
		// around a password at login do not cause a mismatch.
		boolean matched = password.equals(pwd.trim());
		if (matched) {
			new LoginHistory().record(clientIp, email, source, interactive);
		}
		return matched;
		
	}

	/**
	 * Reads a system property on every call, so changing it at runtime switches all buddy and
	 * enemy operations between the local sets and `BuddyEnemyManager`.
	 */
	public static boolean isBuddyEnemyDetached() {
		return System.getProperty(unnamed.h.k(""), "").equals(unnamed.h.k(""));
	}
	
	public void deactivateUser() {
		setActive (false);
	}

	
	/**
	 * @param email
	 * @param request
	 * @return
	 */
	public boolean removeBuddy(String email, HttpServletRequest request) {

		// The debug block reads a request parameter and the client IP, so `request` must be
		// non-null whenever debug logging is on for this category.
		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			String purpose = request.getParameter(unnamed.h.k(""));
			if (purpose == null) {
				purpose = unnamed.h.k("");
			}
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email
			+ unnamed.h.k("") + this.email + unnamed.h.k("") + ClientIpResolver.getClientIp(request)
			+ unnamed.h.k("") + purpose);
		}		
		// In detached mode the local set is also updated, but the result comes from the manager's
		// removal.
		if (isBuddyEnemyDetached()) {
			buddyList.remove(email);
			return BuddyEnemyManager.getInstance().removeEntry(true, this.email, email);
		}
		
		return buddyList.remove(email);
		
	}

	/**
	 * @return
	 */
	public int getTimezone() {
		return timezone;
	}
	
	public void setSkipFiltering(boolean flag) {
		setConfigFlag (CF_SKIP_FILTERING, flag);
	}
	
	public boolean isSkipFiltering() {
		return isConfigFlagSet(CF_SKIP_FILTERING);
	}
	
	public void setAddOutboundRecipientsToWhiteList(boolean flag) {
		
		setConfigFlag(CF_ADD_OUTBOUND_RECIPIENTS_TO_WHITELIST, flag);

	}

	@Override
	public boolean isAddOutboundRecipientsToWhiteList() {
		return isConfigFlagSet(CF_ADD_OUTBOUND_RECIPIENTS_TO_WHITELIST);
	}

	public void setRestrictIncomingToFriendsOnly(boolean flag) {
		setConfigFlag(CF_RESTRICT_INCOMING_TO_FRIENDS_ONLY, flag);
	}

	@Override
	public List<UserFilter> getUserFilters() {
		return userFilters;
	}

	/**
	 * Name comparison ignores case; the first match in insertion order wins and null means no
	 * filter has that name.
	 */
	public UserFilter getUserFilterByName(String name) {
		
		for (int i = 0; i < userFilters.size(); i++) {
			UserFilter filter = userFilters.get(i);
			if (filter.getFilterName().equalsIgnoreCase(name)) {
				return filter;
			}
		}
		
		return null;
		
	}

	/**
	 * Orders users by the stored email using case-sensitive `String` ordering.
	 */
	@Override
	public int compareTo(User user) {
		return email.compareTo(user.getEmail());
	}

	/**
	 * @return
	 */
	@Override
	public String[] getBuddyList() {
		
		// In local mode the result is the sorted array from `getList`, so an empty list comes back
		// as a single null element.
		if (isBuddyEnemyDetached()) {
			return BuddyEnemyManager.getInstance().getEntries(true, email);		
		} else {
			allocateBuddyList();
			return getList (buddyList); 
		}
	}

	/**
	 * Returns the entry of the buddy list that is the user's own address or one of the associated addresses.
	 */
	public String isSelfBuddy() {
		
		// The primary address is checked first. Then each associated address is matched against
		// every buddy, so the alias order decides which buddy entry is returned. Note that
		// `getAssociatedEmails` may insert the primary address into the alias set.
		String[] buddies = getBuddyList();
		
		if (buddies == null || buddies.length == 0) {
			return null;
		}
		
		for (String buddy : buddies) {
			if (buddy != null && buddy.equalsIgnoreCase(email)) {
				return buddy;
			}
		}
		
		String[] aliases = getAssociatedEmails();
		
		if (aliases == null || aliases.length == 0) {
			return null;
		}
		
		for (String alias : aliases) {
			for (String buddy : buddies) {
				if (buddy != null && buddy.equalsIgnoreCase(alias)) {
					return buddy;
				}
			}
		}
		
		return null;
		
	}

	/**
	 * @param msgFolder
	 */
	private void saveToMultipleUsers(byte[] data, String msgFolder) {
		
		// No-op when no distribution list is registered under this user's address; otherwise every
		// local member gets the same bytes under the same folder key.
		DistributionListHolderBean distListHolderBean = DistributionListRegistry.getInstance().getByAlias(email);
		
		if (distListHolderBean != null) {
			
			User user;
			for (Iterator iter = distListHolderBean.getLocalUsers().iterator(); iter.hasNext();) {
				user = (User) iter.next();
				user.getFolders().deliver(msgFolder, data, 1, false);
			}
		}
	}
	
	/** The suffix of the user's value store that keeps the mailing lists (by sender domain) the user received newsletters from. */
	private static final String NEWSLETTER_STORE_SUFFIX = ".newsletters";

	/**
	 * @param domain
	 */
	public void addDomainForMailingListNewsletter(String domain, String mailingList) {
		
		// The store is keyed by this user's email plus the suffix and maps a sender domain to a
		// mailing list. It is saved after each put, and `getReceivedNewsletterList` reads the same
		// key.
		UserValueStore umlr = new UserValueStore(email + NEWSLETTER_STORE_SUFFIX);
		umlr.putValue(domain, mailingList);
		umlr.save();
		
	}
	
	/**
	 * @param flag
	 * @return
	 */
	public boolean isConfigFlagSet(long flag) {
		// Every `CF_` getter goes through this test except `isForcePasswordChange`, which masks
		// `configFlags` directly.
		return BitUtils.hasBits(configFlags, flag);
	}
	
	/**
	 * @return
	 */
	@Override
	public boolean isFromAD() {
		return password.equalsIgnoreCase(User.PWD_FROM_EXCHANGE);
	}
	
	@Override
	public boolean isForcePasswordChange() {
		// Equivalent to testing bit 2 with `isConfigFlagSet`, because the mask is a single bit.
		return (configFlags & CF_CHANGE_PWD_ONE_FIRST_LOGIN) == CF_CHANGE_PWD_ONE_FIRST_LOGIN;
	}

	public boolean isSenderDomainWhitelistedForMailinglist(String domain) {
		// Consults the shared `UserStorage` under this user's address, the same store written by
		// `addSenderToWhitelistedMailingList` and read by `getListOfAcceptedNewsletters`.
		return UserStorage.getInstance().containsItem(email, domain);
	}

	public boolean isEnemy(String email) {
		
		// Allocation runs before the mode check so the local set is never null if the mode
		// switches later.
		allocateBuddyList();
		
		if (isBuddyEnemyDetached()) {
			return isListed (email, BuddyEnemyManager.getInstance().getSet(false, this.email));
		} else {
			return isListed (email, enemyList);
		}
		
	}

	public boolean removeAssociateEmail(String address) {
		// `addAssociatedEmail` stores entries lowercased and trimmed, so pass the address in that
		// form for the local set removal to match. The global alias map is always keyed by the
		// lowercased value.
		UserRepository.getInstance().getEmailAliases().remove(address.toLowerCase());
		return associatedEmails.remove(address);
	}

	@Override
	public int getTFAState() {
		
		// A missing or inactive record yields the disabled state. An active record whose
		// `disabledUntil` lies in the future yields temporarily disabled, and any other active
		// record yields enabled.
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord(email);
		
		if (record != null && record.isActive()) {
			if (record.getDisabledUntil() > System.currentTimeMillis()) {
				return TfaState.tsTemporarilyDisabled.getNumVal();
			}
			return TfaState.tsEnabled.getNumVal();
		}
		
		return TfaState.tsDisabled.getNumVal();
		
	}

	/**
	 * @param email
	 * @param request
	 * @return
	 */
	public boolean removeEnemy(String email, HttpServletRequest request) {

		// As in `removeBuddy`, `request` must be non-null when debug logging is enabled.
		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			String purpose = request.getParameter(unnamed.h.k(""));
			if (purpose == null) {
				purpose = unnamed.h.k("");
			}
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email
			+ unnamed.h.k("") + this.email + unnamed.h.k("") + ClientIpResolver.getClientIp(request)
			+ unnamed.h.k("") + purpose);
		}		
		if (isBuddyEnemyDetached()) {
			enemyList.remove(email);
			return BuddyEnemyManager.getInstance().removeEntry(false, this.email, email);
		}
		
		return enemyList.remove(email);
		
	}

	public void removeAllEnemies() {
		
		allocateBuddyList();
		
		// The manager list is cleared only in detached mode, but the local set is cleared in both
		// modes.
		if (isBuddyEnemyDetached()) {
			BuddyEnemyManager.getInstance().clearList(false, email);
		} 
		
		enemyList.clear();
		
	}

	/**
	 * @return
	 */
	@Override
	public long getLastNotificationDate() {
		return lastNotificationDate;
	}

	public User(User peer,   String cloneName, ProfileSelectorHolder newUserHolder) throws InvalidInputException {
		
		// Clones a user into another profile under the peer's first available address. An invalid
		// address aborts the copy with `InvalidInputException`.
		email = peer.getFirstAvailableEmailAddress();
		
		if (! EmailAddressUtil.isValidAddress(email)) {
			throw new InvalidInputException (unnamed.h.k("") +  peer.email + unnamed.h.k("") + email);

		}
		// check if the new user belongs to a relevant profile
		
		boolean isValid = newUserHolder.matches (email); 
		
		// Iterates the peer's alias set directly, so the peer must already have its associated
		// addresses allocated. Only aliases that match the new profile selector are copied, and
		// any match makes the copy valid.
		for (String address : peer.associatedEmails) {
			if (newUserHolder.matches(address)) {
				addAssociatedEmail (address);
				isValid = true;
			}
		}
		
		if (! isValid) {
			throw new InvalidInputException (unnamed.h.k(""));
		}
		
		// Settings bits are copied as-is, but `setActive(true)` at the end forces bit 32 on
		// whatever the peer had.
		configFlags = peer.configFlags;
		
		// For a directory-backed peer the copy gets `cloneName` as its password and must change it
		// at first login. The copy's own `madpk` is not set and stays 0.
		if (peer.madpk > 0) {
			this.password = cloneName;
			setForcePasswordChange(true);
		} else {
			this.password = peer.password;
		}
		
		this.profileId = newUserHolder.getProfileId ();

		// The report schedule object is shared with the peer, while mailbox store and filter list
		// are created fresh.
		reportTimesHolder = peer.reportTimesHolder;
		userFolders = new MailboxStore(email);
		userFilters = new ArrayList<UserFilter> ();
		
		setActive(true);

	}

	public void setConfigFlags(long flags) {
		configFlags = flags;
	}

	public long getConfigFlags() {
		return configFlags;
	}

	@Override
	public String getEmailWebSafe() {
		
		return getEmailWebSafe(email, true);

	}

	/**
	 * Base64 encodes the value and optionally URL encodes the result.
	 */
	private String getEmailWebSafe(String value, boolean urlEncode) {
		
		// The null test is on the user's own email, not on `value`, so a null email returns null
		// even when `value` is set.
		if (email == null) {
			return null;
		}
		
		try {
			String encoded = new String(Base64FileUtils.encode(value.getBytes()));
			if (urlEncode) {
				// On `UnsupportedEncodingException` the unencoded input is returned.
				encoded = URLEncoder.encode(encoded, "");
			}
			return encoded;
		} catch (UnsupportedEncodingException ueex) {
			return value;
		}
		
	}

	public void setLastNotificationDate(long lastNotificationDate) {
		this.lastNotificationDate = lastNotificationDate;
	}

	private void logMessageCount(int[] stats, String title) {
		
		// Counter slots are logged in the order 1, 2, 3, 0; see the layout note in
		// `sendNotificationMail`.
		LoggingFW.log(10000, LOG_STR, title + unnamed.h.k("") +  stats[1] + unnamed.h.k("") +  stats[2] + unnamed.h.k("") +  stats[3] + unnamed.h.k("") +  stats[0]);
		
	}

	/** 
	 * Two users are equal when their email addresses match, ignoring case.
	 * 
	 * @param obj
	 * @return
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality ignores case on the email, and two users with null emails are equal.
		if (obj instanceof User) {
			obj = (User) obj;
		} else {
			return false;
		}
		if (email == null && ((User) obj).email == null) {
			return true;
		}
		if ((email == null && ((User) obj).email != null)
		|| (email != null && ((User) obj).email == null)) {
			return false;
		}
		return email.equalsIgnoreCase(((User) obj).email);
	}

	@Override
	public int hashCode() {
		
		// Hashes the stored string as-is. `setEmail` lowercases, so users created through it hash
		// consistently with the case-insensitive `equals`.
		if (email == null) {
			return 0;
		}
		
		return email.hashCode();
		
	}

	public void setEmail(String email) {
		
		if (email != null) {
			// Normalizes by trimming and lowercasing and then rebuilds the mailbox store for the
			// new address. A null argument is ignored and keeps the old store.
			this.email = email.trim().toLowerCase();
			userFolders = new MailboxStore(this.email);
		}
		
	}

	/**
	 * @return
	 */
	@Override
	public String[] getAssociatedEmails() {
		
		// When the alias set is empty the primary email is inserted permanently, so later
		// `validateProfile`, `fixProfileId` and `isAssociatedAddress` calls also see it.
		allocateAssociatedEmails ();
		
		if (associatedEmails.size() == 0) {
			associatedEmails.add (email);
		}
		
		// The set holds at least one entry here, so the one-element seed array is either filled
		// exactly or replaced, and the result's length equals the set size.
		return associatedEmails.toArray(new String[] {unnamed.h.k("")});

	}

	@Override
	public boolean isStrictLocal() {
		return isConfigFlagSet(User.CF_SKIP_DOWNSTREAM_DELIVERY);
	}

	/**
	 * Check if any of the associate email address is not in the same profile
	 *
	 */
	@Override
	public List<NameValuePair> validateProfile() {
		
		// Returns one pair per alias whose resolved profile differs from `profileId`, naming that
		// other profile. An unallocated alias set gives an empty list.
		List<NameValuePair> aList = new ArrayList<NameValuePair> ();
		
		if (associatedEmails != null) {
			
			int newPid;
			
			for (Iterator iter = associatedEmails.iterator(); iter.hasNext();) {
				
				String emailAddr = (String) iter.next();
				
				newPid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(emailAddr);
				if ( newPid != profileId ) {
					aList.add (new NameValuePair(emailAddr, ProfileSelectorRegistry.getInstance().getFriendlyName(newPid)));
				} // end if
			}
		}
		
		return aList;
		
	}
	
	/**
	 * Moves the user to the profile that most of the associated addresses, which differ from the current 
	 * profile, belong to.
	 * @return a message describing the change, or null if nothing was changed
	 */
	public String fixProfileId() {
		
		// Counts, per foreign profile, how many aliases resolve to it. Addresses in profiles 3, 3
		// and 5 for a user in profile 1 give {3:2, 5:1}, so the user moves to profile 3.
		Map<Integer, Integer> variation = new HashMap<Integer, Integer> ();
		
		int newPid;
		
		if (associatedEmails != null) {
			
			Integer tempInteger;
			for (Iterator iter = associatedEmails.iterator(); iter.hasNext();) {
				
				String emailAddr = (String) iter.next();
				newPid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(emailAddr);
				if ( newPid != profileId ) {
					tempInteger = variation.get(newPid);
					if (tempInteger == null) {
						variation.put(newPid, 1);
					} else {
						variation.put(newPid, tempInteger + 1);
					}
				}
			}		
		}
		
		if (variation.size() == 0) {
			return null;
		} 

		int max = 0;
		int number = -1;
		
		Integer tempInteger;
		// Only a strictly greater count replaces the leader, so on a tie the profile met first in
		// `HashMap` iteration order wins.
		for (Iterator iter = variation.keySet().iterator(); iter.hasNext();) {
			
			tempInteger = (Integer)iter.next();
			if ((Integer) variation.get(tempInteger) > max ) {
				max = (Integer) variation.get(tempInteger);
				number = tempInteger;
			}
		}
		
		// Every count is at least 1, so `number` is always assigned; this branch is taken only
		// when the winning profile id itself is -1 or lower.
		if (number <= -1) {
			LoggingFW.log(40000, this, unnamed.h.k(""));
			return null;
		}

		profileId = number;
		
		return unnamed.h.k("") + ProfileSelectorRegistry.getInstance().getFriendlyName(profileId) + unnamed.h.k("") + email;
		
	}

	public boolean sendMessage(String title, boolean isYesterday, boolean forcedTrigger, List<MailAttachment> attachments, long lastNotificationDate, String replayChallenge) {
		try {
			String description;
			if (isYesterday) {
				// A last-notification time under 4000 ms is treated as no earlier report, so the
				// description names a single date instead of a from-to range.
				if (lastNotificationDate < 4000) {
					description = unnamed.h.k("") + TGlob.formatDateOnly(System.currentTimeMillis() - 86400000L);
				} else {
					description = unnamed.h.k("") + TGlob.formatDate(lastNotificationDate) + unnamed.h.k("") + TGlob.formatDate(System.currentTimeMillis());
				}	
			} else {
				if (lastNotificationDate < 4000) {
					description = unnamed.h.k("") + TGlob.formatDateOnly(System.currentTimeMillis());
				} else {
					description = unnamed.h.k("") + TGlob.formatTimeAmPm(lastNotificationDate) + unnamed.h.k("") + TGlob.formatTimeAmPm(System.currentTimeMillis()) + " " + TGlob.formatDateOnly(System.currentTimeMillis());
				}	
			}
			
			// An empty reporter address falls back to the first admin address.
			String sender = AppConfig.getInstance().getReportersEmailAddress();

			if (sender == null || sender.trim().length() == 0) {
				sender = AppConfig.getInstance().getAdminEmailFirst();
			}

			String receiver = null;

			// Receiver precedence: a valid primary address, then the first available address, then
			// the sender itself. After that a non-empty `reportReceiver` overrides, and finally a
			// valid replay challenge overrides everything.
			if (EmailAddressUtil.isValidAddress(email)) { 
				receiver = email;				
			} else {
				receiver = getFirstAvailableEmailAddress();
			}

			if (receiver == null) {
				LoggingFW.log(40000, this, unnamed.h.k("") + email + unnamed.h.k(""));
				receiver = sender;
			}
			
			if (reportReceiver != null && ! reportReceiver.isEmpty()) {
				LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + reportReceiver + unnamed.h.k("") + email);
				receiver = reportReceiver;
			}
			
			// Server type 1 only stores locally, 2 only routes via SMTP, and 3 does both. Any
			// other value makes `sendToNextHop` do nothing while this method still returns true.
			boolean storeOnThisDisk = AppConfig.getInstance().getServerType() == 1 || AppConfig.getInstance().getServerType() == 3;
			boolean sendToSmtp = AppConfig.getInstance().getServerType() == 2 || AppConfig.getInstance().getServerType() == 3;
			
			String ccAddr = null;
			
			if (AppConfig.getInstance().getMasterReportRecipient() != null && ! AppConfig.getInstance().getMasterReportRecipient().isEmpty()) {
				ccAddr = AppConfig.getInstance().getMasterReportRecipient();
			}
			
			// A valid replay challenge address only receives the report
			if (replayChallenge != null && EmailAddressUtil.isValidAddress(replayChallenge)) {
				storeOnThisDisk = false;
				sendToSmtp = true;
				receiver = replayChallenge;
			}
			
			if (isUseInlineImageAttachments()) {
				
				// In inline mode the images are already embedded in the report HTML, so the
				// attachments list is not used.
				byte[] data = MailTool.composeMessage (title, description, receiver, "", "", AppConfig.getInstance().getReportersName(), sender, true).getBytes(); 
				sendToNextHop (receiver, storeOnThisDisk, sendToSmtp, ccAddr, data);
				
			} else {
				
				// Otherwise a `MailMessage` carrying the report text, the image attachments, the
				// receiver and the description is rendered by a `MailTool` configured with the
				// reporter's name and address.
				MailTool mt = new MailTool();
					
				MailMessage mm = new MailMessage();
				mm.setRecipients (attachments);
				mm.setReplyTo ("");
				mm.setMessageId(title);
				mm.setSubject("");
				mm.setSpam(true);
				mm.setReturnPath(receiver);
				mm.setBodyText(AppConfig.getInstance().getReportersName());
				mm.setSender(sender);
				mm.setFolder (description);
				
				mt.setSenderName(AppConfig.getInstance().getReportersName());
				mt.setSenderEmail(sender);

				sendToNextHop (receiver, storeOnThisDisk, sendToSmtp, ccAddr, mt.render(mm));

			} 
			
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email);

			// Forced sends leave `lastNotificationDate` alone, so the next scheduled report still
			// covers the same period.
			if (! forcedTrigger) {
				this.lastNotificationDate = System.currentTimeMillis();
			}

			return true;

		} catch (VelroniaException se) {
			LoggingFW.log(40000, LOG_STR, unnamed.h.k("") + se.getMessage());
		} catch (Throwable th) {
			LoggingFW.log(40000, LOG_STR, unnamed.h.k("") + th.getMessage());
		}
		return false;
		
	}
	
	@Override
	public String generateHTMLSelectOptionsForReportTimes(String holdThis, boolean needQuotesAndTrim) {
		return reportTimesHolder.toHtmlOptions(holdThis, needQuotesAndTrim);
	}
	
	public void setReportTime(int slot, int value) {
		reportTimesHolder.setValue(slot, value);
	}
	
	public String getReportTimesAsString() {
		return reportTimesHolder.asString();
	}
	
	/**
	 * Compares the decimal form of `value` with the schedule's distinct values; it is always false
	 * while notifications are off.
	 */
	public boolean isReportTimePresent(int value) {
		
		if (! isNotify()) {
			return false;
		}
		
		return reportTimesHolder.distinctValues().contains("" + value);
		
	}

	/**
	 * Toggles the notification report setting.
	 */
	public void toggleNotificationSettings() {

		if (isNotify()) {
			setNotify(false);
		} else {
			setNotify(true);
		}

	}

	@Override
	public boolean isNotify() {
		return isConfigFlagSet(CF_NOTIFICATION_ENABLED);
	}

	/**
	 * Returns true if the email address or any associated address contains the given text.
	 */
	public boolean matches(String pattern) {

		// Plain case-insensitive substring search, not a regular expression; the pattern is
		// lowercased while the addresses are compared as stored.
		if (pattern == null) {
			return false;
		}

		pattern = pattern.toLowerCase();

		if (email != null && email.contains(pattern)) {
			return true;
		}

		// Going through `getAssociatedEmails` may insert the primary address into the alias set as
		// a side effect.
		for (String aE : getAssociatedEmails()) {
			if (aE.contains(pattern)) {
				return true;
			}
		}

		return false;
	}

	public boolean isAssociatedAddress(String address) {
		// Exact, case-sensitive lookup; the alias set must already be allocated.
		return associatedEmails.contains(address);
	}

	public void setDummy() {
		dummy = true;
	}

	/**
	 * Checks, in order: empty input, then the lowercased address, then the canonical address with
	 * a fixed prefix (also lowercased). Only when a system property is set is each entry then
	 * tried as a regular expression.
	 */
	protected boolean isListed(String email, Set<String> aSet) {
		
		if (email == null || email.length() == 0) {
			return false;
		} else if (aSet.contains(email.toLowerCase())) {
			return true;
		} else if (aSet.contains((unnamed.h.k("") + EmailAddressUtil.canonicalAddress(email)).toLowerCase())) {
			return true;
		} else if (System.getProperty(unnamed.h.k(""), "").equalsIgnoreCase(unnamed.h.k(""))) {
			// entries are also tried as regular expressions
			
			for (String aEntry : aSet) {
				
				try {
					
					// `String.matches` requires the entry to match the whole address, not part of
					// it. A bad pattern is logged and skipped, so the remaining entries are still
					// tried.
					if (email.matches(aEntry)) {
						return true;
					}
					
				} catch (PatternSyntaxException pse) {
					LoggingFW.log(40000, LOG_STR, unnamed.h.k("") + 
							email + unnamed.h.k("") 
							+ aEntry + unnamed.h.k("") + pse.getMessage());
				} catch (Throwable th) {
					LoggingFW.log(40000, LOG_STR, unnamed.h.k("") + 
							email + unnamed.h.k("") 
							+ aEntry + unnamed.h.k("") + th.getMessage());
				}
				
			}
		}
		
		return false;
	}

	private void saveReportToLocalRepository(String emailAddress, byte[] data) {
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + emailAddress + unnamed.h.k(""));
		
		// The folder key includes a freshly incremented persistent counter, so each saved report
		// gets a distinct key.
		String msgFolder = RulesEngine.buildKey (1, 0, PersistentCounter.getInstance().increment(unnamed.h.k("")));

		if (dummy) {
			saveToMultipleUsers (data, msgFolder);
		} else {
			getFolders().deliver(msgFolder, data, 1, false);
		}
		
	}

	/**
	 * @param email1
	 * @return
	 */
	public boolean isAssociatedAddressForLicensing(String email1) {

		// The primary address itself never counts as an extra associated address.
		if (email1.equalsIgnoreCase(email)) {
			return false;
		}

		// With a valid primary address, any alias counts; the lookup is case-sensitive.
		if (EmailAddressUtil.isValidAddress (email)) {
			return associatedEmails.contains (email1);
		}

		if (! associatedEmails.contains (email1)) {
			return false;
		}

		// Without a valid primary address, the alias that sorts first stands in for the primary
		// and is excluded. With aliases a and b, a returns false and b returns true.
		List<String> arr = new ArrayList<String> ();
		arr.addAll (associatedEmails);
		Collections.sort (arr);

		if (arr.size() == 0) {
			return false;
		}

		// the first entry in sorted order is skipped
		for (int i = 1; i < arr.size(); i++) {
			if (arr.get(i).equalsIgnoreCase(email1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets (or overrides) the password for the user
	 * 
	 * @param password
	 *           The password to set
	 */
	public void setPassword(String password) {

		// A null argument is ignored; stored passwords are trimmed, which `checkPassword` relies
		// on.
		if (password != null) {
			this.password = password.trim();
		}

	}

	public void setDiskQuota(String diskQuota) {
		this.diskQuota = diskQuota;
	}

	public boolean isOverQuota() {
		
		// Server type 2 keeps no local copies (see `sendMessage`), so quota is never exceeded
		// there.
		if (AppConfig.getInstance().getServerType() == 2) {
			return false;
		}
		
		// Besides null and blank, one fixed marker value also disables the quota check.
		if (diskQuota != null && ! diskQuota.equals(unnamed.h.k("")) && ! diskQuota.equals("")) {
			
			// The quota text is parsed to bytes by `TGlob.strToDiskSize`. A non-positive result or
			// an empty mailbox means not over quota; otherwise usage must strictly exceed the
			// quota.
			long quota = TGlob.strToDiskSize(diskQuota);
			if (quota <= 0) {
				return false;
			}
			
			long used = userFolders.getSize();
			if (used < 1) {
				return false;
			}
			
			return used > quota;
			
		}
		
		return false;
		
	}

	public void removeAllBuddies() {
		
		allocateBuddyList();
		
		if (isBuddyEnemyDetached()) {
			// The manager list is cleared only in detached mode, but the local set is cleared in
			// both modes.
			BuddyEnemyManager.getInstance().clearList(true, email);
		} 
		
		buddyList.clear();
		
	}

	void addAssociatedEmail(String emailAddress) {

		if (emailAddress != null) {
			allocateAssociatedEmails();
			// Entries are lowercased then trimmed, the form `isListed`-style lookups and
			// `removeAssociateEmail` expect.
			associatedEmails.add(emailAddress.toLowerCase().trim());
		}
		
	}

	public boolean isUseInlineImageAttachments() {
		// Read on every call, so it switches at runtime between Base64 images embedded in the HTML
		// and separate `MailAttachment` parts, both in `sendNotificationMail` and in
		// `sendMessage`.
		return System.getProperty(unnamed.h.k(""), "").equals(unnamed.h.k(""));
	}

	public boolean guessProfileId() {
		
		// short cut when email is a valid address
		
		if (EmailAddressUtil.isValidAddress (email)) {
			// A valid primary address decides the profile directly.
			this.setProfileId (ProfileSelectorRegistry.getInstance().findProfileIdForAddress(email)); 
			return true;
		}
		
		if (associatedEmails != null) {
			// Otherwise the first valid alias in `HashSet` iteration order decides. When none is
			// valid the profile falls back to 1 and false is returned.
			for (Iterator iter = associatedEmails.iterator(); iter.hasNext();) {
				String aEmail = (String) iter.next();
				if (EmailAddressUtil.isValidAddress (aEmail)) {
					this.setProfileId (ProfileSelectorRegistry.getInstance().findProfileIdForAddress(aEmail));
					return true;
				}
			}
		}

		this.setProfileId (1);
		
		return false;
	}

	/**
	 * @return the challengeResponseEnabled
	 */
	@Override
	public boolean isChallengeResponseEnabled() {
		return isConfigFlagSet (CF_CHALLENGE_RESPONSE);
	}

	public void setConfigFlag(long mask, boolean isSet) {
		
		if (isSet) {
			// The only writer of single bits; `setConfigFlags` replaces the whole field instead.
			configFlags = BitUtils.setBits (configFlags, mask);
		} else {
			configFlags = BitUtils.clearBits (configFlags, mask);
		}
		
	}

	/**
	 * @return
	 */
	public List<NameValuePair> getReceivedNewsletterList() {
		// Reads the same per-user store that `addDomainForMailingListNewsletter` writes, producing
		// one domain and mailing-list pair per stored name.
		UserValueStore umlr = new UserValueStore(email + NEWSLETTER_STORE_SUFFIX);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (String domain : umlr.getNames()) {
			list.add(new NameValuePair(domain, umlr.getValue(domain)));
		}
		return list;
	}
	
	public boolean isBuddy(String email) {
		
		// Allocation runs before the mode check so the local set is never null if the mode
		// switches later.
		allocateBuddyList(); 
		
		if (isBuddyEnemyDetached()) {
			return isListed (email, BuddyEnemyManager.getInstance().getSet(true, this.email));
		} else {
			return isListed (email, buddyList);
		}
		
	}

	/** 
	 * Returns the email address and the server host name as string 
	 */
	@Override
	public String toString() {
		
		return email + unnamed.h.k("") + serverHostName;
		
	}

	/**
	 * @param email
	 * @param request
	 */
	public void addEmailToBuddyList(String email, HttpServletRequest request) {
		
		// When a system property is set, addresses in a local domain are refused and logged before
		// anything is stored.
		if (System.getProperty("", "").equals(unnamed.h.k(""))) {
			if (RelayPermissionChecker.getInstance().isLocalDomain(email)) {
				LoggingFW.log(20000, this, unnamed.h.k("") + email + unnamed.h.k("") + email + unnamed.h.k(""));
				return;
			}
		}
		
		allocateBuddyList();
		
		// Null or empty input stores nothing, yet the debug log below still runs. In detached mode
		// the manager receives the address as given; in local mode it is lowercased.
		if (email != null && email.length() > 0) {
			
			if (isBuddyEnemyDetached()) {
				BuddyEnemyManager.getInstance().addEntry(true, this.email, email);
			} else {
				buddyList.add (email.toLowerCase());
			}
			
		}
		
		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			
			String purpose;
			String clientIp;
			
			// Unlike `removeBuddy`, a null request is allowed here; fixed placeholders replace
			// purpose and client IP in the log.
			if (request == null) {
				purpose = unnamed.h.k("");
				clientIp = unnamed.h.k("");
			} else {
				purpose = request.getParameter(unnamed.h.k(""));
				if (purpose == null) {
					purpose = unnamed.h.k("");
				}
				
				clientIp = ClientIpResolver.getClientIp(request);				
				
			}
			
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email
			+ unnamed.h.k("") + this.email + unnamed.h.k("") + clientIp 
			+ unnamed.h.k("") + purpose);
			
		}
		
	}

	public void addEmailToEnemyList(String email, HttpServletRequest request) {
		
		// Unlike `addEmailToBuddyList`, there is no local-domain check before an entry is added.
		allocateBuddyList();
		
		if (email != null && email.length() > 0) {
			
			if (isBuddyEnemyDetached()) {
				BuddyEnemyManager.getInstance().addEntry(false, this.email, email);
			} else {
				enemyList.add (email.toLowerCase());
			}
			
		}
		
		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			
			String purpose;
			String clientIp;
			
			if (request == null) {
				purpose = unnamed.h.k("");
				clientIp = unnamed.h.k("");
			} else {
				purpose = request.getParameter(unnamed.h.k(""));
				if (purpose == null) {
					purpose = unnamed.h.k("");
				}
				
				clientIp = ClientIpResolver.getClientIp(request);				
				
			}
			
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email
			+ unnamed.h.k("") + this.email + unnamed.h.k("") + clientIp 
			+ unnamed.h.k("") + purpose);
			
		}
		
	}

	public boolean sendNotificationReportIfRequired(ReadyStateHolder readynessHolder) {
		
		// Slot targets are computed as this reference plus the slot value in minutes.
		long ref = TGlob.calculateMidnightTime();
		boolean delivered = false;

		for (int i = 0; i < SlotSchedule.slotCount; i++) {

			// Slots are scanned in index order, and negative values mark unused slots.
			if (reportTimesHolder.slots[i] >= 0) {

				// On a cluster slave with a system property set, every used slot is marked
				// delivered and the last-notification time is updated without any mail being sent.
				if (ClusterManager.getInstance().getRole() ==  ClusterManager.ClusterRole.CR_SLAVE &&  System.getProperty("", unnamed.h.k("")).equals(unnamed.h.k(""))) {
					
					LoggingFW.log(20000, LOG_STR, unnamed.h.k("") + email);
					delivered = true;
					setLastNotificationDate(System.currentTimeMillis());
					continue;
					
				} 
					
				long targetCriticalNotificationSendDate = ref + 60000L * reportTimesHolder.slots[i];
				
				// A slot fires once its target has passed and is newer than the last report. If
				// the reference is today's midnight, slots 0 and 480, a last report yesterday at
				// 23:00 and a call at 09:00 make slot 0 fire. Because the send moves
				// `lastNotificationDate` past 08:00, slot 480 does not fire on the next call.
				if (targetCriticalNotificationSendDate < System.currentTimeMillis()  && targetCriticalNotificationSendDate > lastNotificationDate) {
					
					if (LoggingFW.isDebugEnabled(LOG_STR)) {
						String debS = unnamed.h.k("") + email + unnamed.h.k("") + TGlob.formatDate(lastNotificationDate) + unnamed.h.k("") + TGlob.formatDate(targetCriticalNotificationSendDate) + unnamed.h.k("") + i + unnamed.h.k("") + reportTimesHolder.slots[i];
	
						LoggingFW.log(10000, LOG_STR, debS);
					}
					
					if (readynessHolder != null) {
						
						if (readynessHolder.getReadyState() == ReadyStateHolder.ReadyState.RS_NOT_READY) {
							// A holder that is not yet ready is given the report date, which is
							// yesterday for the midnight slot. If it is still not ready afterwards
							// it is dropped, and the report falls back to the per-date collectors.
							readynessHolder.setReportDate(reportTimesHolder.slots[i] == 0 ? TGlob.calculateDateString(-1) : TGlob.calculateDateString());
						}
						
						if (readynessHolder.getReadyState() != ReadyStateHolder.ReadyState.RS_READY) {
							LoggingFW.log(30000, LOG_STR, unnamed.h.k(""));
							readynessHolder = null;
						}
						
					}

					// a slot at midnight reports on yesterday
					if (sendNotificationMail(false, reportTimesHolder.slots[i] == 0, readynessHolder, null)) {
						
						delivered = true;
						setLastNotificationDate (System.currentTimeMillis());
						
					}
	
					// Only the first due slot is handled per call, whatever the outcome. A failed
					// send leaves `lastNotificationDate` unchanged, so the same slot is tried
					// again on the next call.
					return delivered;
					
				}

			}
			
		}
		
		return delivered;
	}

	public int getProfileId() {
		return profileId;
	}
	
	/**
	 * May be null for a user built with the no-argument constructor before `setEmail` runs.
	 */
	public MailboxStore getFolders() {
		return userFolders;
	}
	
	@Override
	public List<String> getFolderMailboxNames() {
		return userFolders.listFolders();
	}
	
	public void setProfileId(int profileId) {
		
		this.profileId = profileId;
		
	}

	public void setReportTimesFromString(String holdThis) {
		reportTimesHolder.parseValues(holdThis);
	}

	public void addDomainToBuddyList(String emailAddress, HttpServletRequest request) {

		// The fixed domain marker is prepended unless the trimmed input already starts with it.
		// Whichever form is chosen, the untrimmed input is what gets passed on.
		if (emailAddress.trim().startsWith(unnamed.h.k(""))) {
			
			addEmailToBuddyList(emailAddress, request);
			
		} else {
			
			addEmailToBuddyList(unnamed.h.k("") + emailAddress, request);
			
		}
		
	}
	
	public void addDomainToEnemyList(String emailAddress, HttpServletRequest request) {

		// Same prefixing rule as `addDomainToBuddyList`, but applied to the enemy list.
		if (emailAddress.trim().startsWith(unnamed.h.k(""))) {
			
			addEmailToEnemyList(emailAddress, request);
			
		} else {
			
			addEmailToEnemyList(unnamed.h.k("") + emailAddress, request);
			
		}
		
	}
	
	private String generateAutoLoginUrl() {
	
		// Validity in hours comes from a system property via `TGlob.strToInt`, with 24 as its
		// second argument. At 24 hours the token expires 86,400,000 ms after now.
		int numHours = TGlob.strToInt(System.getProperty("", unnamed.h.k("")), 24);
		long tillTheseMillis = System.currentTimeMillis() + 3600000L * numHours;
		AccessToken token = new AccessToken(email, 1, 10);
		return prepareHostName() + unnamed.h.k("") + token.toEncodedToken(tillTheseMillis);
		
	}
		
	public String prepareHostName() {

		// `getServerHostName` fills in a blank value first, so the null branch is taken only if
		// the preferred URL is itself null.
		String url = getServerHostName();
		
		if (url != null) {
			
			if (url.trim().isEmpty()) {
				return AppConfig.getInstance().getPreferredUrlNeverBlank();
			} else if (url.toLowerCase().startsWith(unnamed.h.k("")) || url.toLowerCase().startsWith(unnamed.h.k(""))) {
				return url;
			} else {
				
				// A colon after the first character splits host and port. More than two tokens
				// return the value unchanged; a port equal to a fixed value keeps only the host;
				// otherwise the whole value is prefixed.
				if (url.indexOf(':') > 0) {
					
					TokenHolder portless = new TokenHolder(url, "");
					if (portless.size() > 2) {
						LoggingFW.log(10000, "", unnamed.h.k(""));
						return url; 
					}
					
					if (portless.get(1).equals(unnamed.h.k(""))) {
						return unnamed.h.k("") + portless.get(0);
					} else {
						return unnamed.h.k("") + url;
					}
					
				} else {
					// Without a colon, the configured web server port is appended.
					return unnamed.h.k("") + url + "" + AppConfig.getInstance().getWebServerPort();
				}
				
			} 
			
		} else {
			return unnamed.h.k("") + AppConfig.getInstance().getWebServerPort();
		}
	}
	
	public void setForcePasswordChange(boolean flag) {
		setConfigFlag (CF_CHANGE_PWD_ONE_FIRST_LOGIN, flag);
	}

	public void activateUser() {
		
		setActive(true);
		
	}

	public void setTimezone(int timez) {
		timezone = timez;
	}

	public void setMadpk(int madpk) {
		this.madpk = madpk;
	}

	@Override
	public long getDiskUsage() {
		return userFolders.getSize();
	}
	
	@Override
	public String getDiskUsageStr() {
		return TGlob.formatFileSize(getDiskUsage());
	}
	
	/**
	 * Both sets are allocated together, so any caller that needs either list calls this one
	 * method.
	 */
	protected void allocateBuddyList() {
		
		if (buddyList == null) {
			buddyList = new HashSet<String> (51);
		}
		
		if (enemyList == null) {
			enemyList = new HashSet<String> (51);
		}
		
	}

	public List<String> getListOfAcceptedNewsletters() {
		
		// Returns a sorted copy of the shared whitelist entries, or an empty list when none are
		// stored.
		Set<String> s = UserStorage.getInstance().get(email);
		List<String> aL = new ArrayList<String> ();
		
		if (s != null) {
			aL.addAll(s);
			Collections.sort(aL);
		}
		
		return aL;
		
	}

	protected String[] getList (HashSet<String> items) { 

		// An empty set yields the one-element seed array holding null, which is why `isSelfBuddy`
		// checks entries for null.
		String[] content = items.toArray(new String[1]);
		
		String[] out = content;
		Arrays.sort(out);
		return out;
		
	}

	/** 
	 * Returns the email address of the user
	 * 
	 * @return email
	 * @see com.velronia.xeams.bean.UserBean#getEmail()
	 */
	@Override
	public String getEmail() {
		return email;
	}
	
	public boolean downloadTemplateFileIfNecessary() {
		
		// An existing local file wins. Otherwise the template is fetched once and saved; null or
		// empty content writes nothing and returns false.
		if (new File(TEMPLATE_FILE).exists()) {
			return true;
		}
		
		String content = UrlFetcher.fetchUrl(TEMPLATE_FILE_URL);
		
		if (content != null && content.length() > 0) {
			TGlob.saveToFile(new File(TEMPLATE_FILE), content);
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Adds the message files received by the recipient, starting at the given date up to today, to the holders list.
	 */
	public void populateMessageFileForRecipient(String dateStr, String recipient, List<MessageFileHolder> holders, int category, int profileId, int[] stats, long since, ReadyStateHolder readynessHolder, boolean countTotals) {
		
		Date startDate;
		
		try {
			// An unparseable start date ends the call silently, leaving `holders` and `stats`
			// untouched.
			startDate = TGlob.dateStrToDate(dateStr);
		} catch (InvalidInputException iex) {
			return;
		}
		
		if (recipient == null || recipient.trim().length() == 0) {
			return;
		}
		
		// A holder that is still not ready is dropped. With no holder, files from the other
		// cluster nodes are first collected into the same `holders` and `stats`.
		if (readynessHolder != null && readynessHolder.getReadyState() == ReadyStateHolder.ReadyState.RS_NOT_READY) {
			LoggingFW.log(30000, this, unnamed.h.k(""));
			readynessHolder = null;
		}
		
		if (readynessHolder == null) {
			ClusterManager.getInstance().collectMessageFiles(email, dateStr, recipient, holders, category, profileId, stats, since);
		}
		
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(startDate);
		
		Set<String> duplicateManager = new HashSet<String> ();
		
		// Runs at least once, then advances day by day while the day stays at or before now. A
		// start date of yesterday at midnight processes yesterday and today.
		do {
			
			ReportCollector collector;
			
			// An active holder supplies the same collector for every day of the loop; otherwise
			// each day uses that date's collector for the profile.
			if (readynessHolder != null && readynessHolder.getReadyState() != ReadyStateHolder.ReadyState.RS_NOT_REQUIRED
					&& readynessHolder.getReadyState() != ReadyStateHolder.ReadyState.RS_ERROR) {
				collector = readynessHolder.getCollector();
			} else {
				collector = ReportsManager.getInstance().getCollectorForDate(profileId, calendar.getTime());
			}
			
			StringBuffer buff = new StringBuffer();
			
			if (collector != null) {
				
				Iterator fileIter = collector.getEmailFilesForARecipient(recipient, category);
				
				int total = 0;
				int added = 0;
				int otherProfile = 0;
				int blank = 0;
				int duplicate = 0;
				
				if (fileIter != null) {
					
					// Totals are counted only when asked. `sendNotificationMail` asks only on the
					// category 0 pass, so the possible-spam pass does not add the collector counts
					// a second time.
					if (countTotals) {
						stats[1] += collector.getEmailCountForARecipient(recipient, 1);
						stats[2] += collector.getEmailCountForARecipient(recipient, 2);
						stats[0] += collector.getEmailCountForARecipient(recipient, 1) + collector.getEmailCountForARecipient(recipient, 2);
					}
					
					while (fileIter.hasNext()) {
						
						total++;
						String fileName = (String) fileIter.next();
						boolean fromSlave = false;
						
						if (fileName == null || fileName.trim().length() == 0) {
							blank++;
							continue;
						}
						
						MessageFileHolder msgFile;
						
						try {
							buff.setLength(0);
							// A file name carrying a slave index is rewritten into the buffer. The
							// holder then records the node index, and the machine IP is set to
							// that index plus 1000.
							int slaveIndex = MessageFileHolder.getSlaveIndex(fileName, buff);
							if (slaveIndex >= 0) {
								fromSlave = true;
								fileName = buff.toString();
							}
							msgFile = new MessageFileHolder(fileName, category);
							if (fromSlave) {
								msgFile.setClusterIndex(slaveIndex);
								msgFile.setMachineIp(slaveIndex + 1000);
							}
						} catch (VelroniaException se) {
							continue;
						}
						
						// A system property lets files from any profile through; otherwise files
						// from other profiles are counted and skipped.
						boolean anyProfile = System.getProperty("", "").equalsIgnoreCase(unnamed.h.k(""));
						
						if (! anyProfile && msgFile.getProfileId() != profileId) {
							otherProfile++;
							continue;
						}
						
						// The duplicate set lives only for this call, so repeats across separate
						// calls are removed later by `prepareSummaryTable`.
						if (duplicateManager.contains(msgFile.getFileName())) {
							duplicate++;
							LoggingFW.log(20000, LOG_STR, unnamed.h.k("") + msgFile.getFileName());
							continue;
						}
						
						// files from cluster nodes are not checked locally
						if (! fromSlave && (! msgFile.isValid() || ! msgFile.fileExists() || since != 0 && msgFile.getFileTimeStamp() <= since)) {
							continue;
						}
						
						if (countTotals) {
							stats[3]++;
							stats[0]++;
						}
						
						holders.add(msgFile);
						added++;
						duplicateManager.add(msgFile.getFileName());
						
					}
				}
				
				LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + total + unnamed.h.k("") + added + unnamed.h.k("") + otherProfile
						+ unnamed.h.k("") + duplicate + unnamed.h.k("") + blank + unnamed.h.k("") + dateStr
						+ unnamed.h.k("") + TGlob.formatDate(since) + unnamed.h.k("") + holders.size());
				
			}
			
			calendar.add(Calendar.DATE, 1);
			
		} while (calendar.getTimeInMillis() <= System.currentTimeMillis());
		
	}
	
	public boolean sendNotificationMail(boolean forcedTrigger, boolean isYesterday, ReadyStateHolder readynessHolder, String replyTo) {

		// Notifications must be enabled, and a cluster slave sends only when the report is forced.
		if (! isNotify()) {
			return false;
		}
		
		if (ClusterManager.getInstance().getRole() ==  ClusterManager.ClusterRole.CR_SLAVE && ! forcedTrigger) {
			LoggingFW.log(10000, LOG_STR, unnamed.h.k(""));
			return false;
		}
		
		String extra = "";
		if (readynessHolder != null && readynessHolder.getReadyState() == ReadyStateHolder.ReadyState.RS_READY) {
			extra = unnamed.h.k("");
		}
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email + extra + unnamed.h.k("") + TGlob.formatDate(lastNotificationDate));
		
		
		List<MessageFileHolder> sortedData = null;
		
		String myEmail = email;
		
		// When the primary address is invalid, the first valid alias in array order is used, but
		// only to resolve the profile.
		if (! EmailAddressUtil.isValidAddress (email)) {

			String allEmails[] = getAssociatedEmails();
			
			if (allEmails != null) {				
				for (int i = 0; i < allEmails.length; i++) {
					if (EmailAddressUtil.isValidAddress (allEmails[i])) {
						myEmail = allEmails[i];
						break;
					}
				}
			}
			
		}
		
		int newPid = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(myEmail);
		
		int totalCount = 0;
		String folder; 
		// Chooses today's or yesterday's date string as the starting day for collection and as the
		// fallback for the quoted time.
		if (!isYesterday)
			folder = TGlob.calculateDateString();
		else
			folder = TGlob.calculateDateString(-1);

		sortedData = new ArrayList<MessageFileHolder> (500);
		long lastTime;

		// A forced report, or a system property, resets the lower bound to 0 so every message
		// since the start date is listed; otherwise only messages after the last report are
		// listed.
		if (forcedTrigger || System.getProperty(unnamed.h.k(""), "").equals(unnamed.h.k(""))) {
			
			if (forcedTrigger) {
				LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email);
			} else {
				LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + email);
			}

			lastTime = 0;
			
		} else {
			lastTime = lastNotificationDate;	
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + TGlob.formatDate(lastTime) + unnamed.h.k("") + email);
		} 
		
		// [0] total, [1] and [2] counts from the collector, [3] messages listed in the report
		int counter[] = new int[4];
		
		// For each address, the possible-spam category is collected first when configured, without
		// totals, and then category 0 with totals.
		String tempAssociatedEmail[] = getAssociatedEmails(); 
		if (tempAssociatedEmail != null) {
			for (int p=0; p< tempAssociatedEmail.length; p++) {
				
				if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
					LoggingFW.log(10000, LOG_STR, unnamed.h.k(""));
					logMessageCount (counter, unnamed.h.k("") + tempAssociatedEmail[p]);
					populateMessageFileForRecipient (folder, tempAssociatedEmail[p], sortedData, 2, newPid, counter, lastTime, readynessHolder, false);
					logMessageCount (counter, unnamed.h.k("") + tempAssociatedEmail[p]);
				}
				
				logMessageCount (counter, unnamed.h.k("") + tempAssociatedEmail[p]);
				populateMessageFileForRecipient (folder, tempAssociatedEmail[p], sortedData, 0, newPid, counter, lastTime, readynessHolder, true);
				logMessageCount (counter, unnamed.h.k("") + tempAssociatedEmail[p]);
			}
			
		} else {

			if (AppConfig.getInstance().isIncludePossibleSpamInDailyReport()) {
				logMessageCount (counter, unnamed.h.k("") + email);
				populateMessageFileForRecipient (folder, email, sortedData, 2, newPid, counter, lastTime, readynessHolder, false);
				logMessageCount (counter, unnamed.h.k("") + email);
			}
			
			logMessageCount (counter, unnamed.h.k("") + email);
			populateMessageFileForRecipient (folder, email, sortedData, 0, newPid, counter, lastTime, readynessHolder, true);
			logMessageCount (counter, unnamed.h.k("") + email);
					
		}

		// Only listed messages (`counter[3]`) decide whether a report goes out. Zero returns true,
		// so the scheduler treats the period as done.
		totalCount = counter[3];
		
		if (totalCount == 0) {
			
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email + unnamed.h.k(""));
			return true;
			
		}

		// Sorting by score happens before the table is built, which fixes the row order.
		Collections.sort (sortedData, new ScoreComparator());

		// A missing template returns false, which leaves `lastNotificationDate` unchanged so the
		// scheduler can try again.
		if (! downloadTemplateFileIfNecessary()) {
			LoggingFW.log(30000, LOG_STR, unnamed.h.k(""));
			return false;
		}
		
		String summary;
		
		Hashtable ht = new Hashtable(11); 
		
		try {
			summary = prepareSummaryTable(sortedData, newPid);
		} catch(Throwable th) {
			summary = null;
			LoggingFW.log(40000, LOG_STR, unnamed.h.k("") + th.getMessage(), th);
			LoggingFW.log(40000, this, unnamed.h.k("") + th.getMessage(), th);
		}
		
		// A table that fails to build, or comes out empty because every row was filtered, returns
		// true without sending.
		if (summary  == null || summary.isEmpty()) {
			LoggingFW.log(10000, LOG_STR, unnamed.h.k(""));
			return true;
			
		} 

		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email);
		String quotedTimeAsString = "";
		
		// The quoted time is the last report time when one exists, otherwise the start of the
		// folder date. A parse failure leaves it empty.
		if (lastTime > 1000) {
			
			if (timezone == -1) {
				quotedTimeAsString = unnamed.h.k("") + TGlob.formatDate(lastTime) + unnamed.h.k("");
			} else {
				quotedTimeAsString = unnamed.h.k("") + TGlob.formatDate(lastTime, timezone) + unnamed.h.k("");
			} 
			
		} else {
			
			try {
				if (timezone == -1) {
					quotedTimeAsString = unnamed.h.k("") + TGlob.formatDate(TGlob.dateStrToDate(folder).getTime()) + unnamed.h.k("");
				} else {
					quotedTimeAsString = unnamed.h.k("") + TGlob.formatDate(TGlob.dateStrToDate(folder).getTime(), timezone) + unnamed.h.k("");
				} 
			} catch (InvalidInputException iex) {
				// keep the empty value
			}

		}
		
		String baseUrl = prepareHostName();
		
		// A null base URL ends the report as success without sending.
		if (baseUrl == null) {
			LoggingFW.log(40000, this, unnamed.h.k("") + this.email );
			return true;
		} else if (baseUrl.length() <= 7) {
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + baseUrl + unnamed.h.k("") + this.email);
		}

		ht.put(unnamed.h.k(""), AppConfig.getInstance().getNumDaysToHoldJunkMessages() + "");
		// A base URL longer than seven characters is also stored with its first seven characters
		// dropped.
		ht.put(unnamed.h.k(""), baseUrl.length() > 7 ? baseUrl.substring(7) : baseUrl);
		ht.put(unnamed.h.k(""), baseUrl);
		ht.put(unnamed.h.k(""), counter[3] + "");
		ht.put(unnamed.h.k(""), counter[2] + "");
		ht.put(unnamed.h.k(""), counter[1] + "");
		ht.put(unnamed.h.k(""), counter[0] + "");
		ht.put(unnamed.h.k(""), email);
		ht.put(unnamed.h.k(""), quotedTimeAsString);
		String graphURL = null;
		List<MailAttachment> imageCollection = null;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Color np[]  = new Color[3];
		
		np[0] = DefaultColors.getInstance().getGoodColor();
		np[1] = DefaultColors.getInstance().getGreyColor();
		np[2] = DefaultColors.getInstance().getJunkColor();
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email);
		try {
			PieChartWithLegend pcwl = new PieChartWithLegend();
			
			// The chart uses the counts from slots 1, 2 and 3. If it does not render, or throws,
			// its placeholder is set empty and the report still proceeds.
			if (pcwl.renderChart(null, baos, counter[1], counter[2], counter[3])) {
				
				// Inline mode embeds the Base64 image in the template value. Otherwise the image
				// becomes a `MailAttachment`, and the template refers to it by its fixed name.
				if (isUseInlineImageAttachments()) {
					
					char encImage[] = Base64FileUtils.encode(baos.toByteArray());
					graphURL = unnamed.h.k("") + new String(encImage);
					ht.put (unnamed.h.k(""), graphURL);
					
				} else {
					
					String imgSrc = unnamed.h.k("");
					imageCollection = new ArrayList<MailAttachment> ();
					MailAttachment ma = new MailAttachment();
					
					ma.setName(imgSrc);
					ma.setContent(baos.toByteArray());
					ma.setDescription("");
					ma.setContentType(unnamed.h.k(""));
					
					graphURL = unnamed.h.k("") + imgSrc;
					ht.put (unnamed.h.k(""), graphURL);					
					imageCollection.add(ma);
					
				} 

			} else {
				ht.put(unnamed.h.k(""), "");				
			}
			
		} catch(Throwable th) {
			
			LoggingFW.log(40000, this, unnamed.h.k("") + th.getMessage());
			LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email + unnamed.h.k("") + th.getMessage());	
			ht.put(unnamed.h.k(""), "");
			
		}
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email);
		// The branding image follows the same inline-or-attachment rule and shares the attachment
		// list with the chart.
		byte imgContent[] = BrandingSettings.getInstance().getReportsImageBytes();
		
		if (imgContent != null) {
			
			if (isUseInlineImageAttachments()) {

				char encImage[] = Base64FileUtils.encode(imgContent);
				graphURL = unnamed.h.k("") + new String(encImage);
				ht.put(unnamed.h.k(""), graphURL);
			
			} else {
				
				String imgSrc = unnamed.h.k("");
				if (imageCollection == null) {
					imageCollection = new ArrayList<MailAttachment> ();
				} 
				
				MailAttachment ma = new MailAttachment();				
				ma.setName(imgSrc);
				ma.setContent(imgContent);
				ma.setDescription(unnamed.h.k(""));
				ma.setContentType(unnamed.h.k(""));
				
				imageCollection.add(ma);				
				graphURL = unnamed.h.k("") + imgSrc; 
				ht.put(unnamed.h.k(""), graphURL);
				
			}

		} else {
			ht.put(unnamed.h.k(""), "");
		}
		
		if (isYesterday) {
			ht.put(unnamed.h.k(""), TGlob.formatDateOnly(System.currentTimeMillis() - 86400000L));
		} else {
			ht.put(unnamed.h.k(""), TGlob.formatDateOnly(System.currentTimeMillis()));
		}
		
		ht.put(unnamed.h.k(""), summary);
		
		// dummy users get no auto login link
		if (dummy) {  
			ht.put(unnamed.h.k(""), "");
		} else {
			ht.put(unnamed.h.k(""), generateAutoLoginUrl());
		}
		
		// The filled template is passed as the report body, and the `replyTo` argument becomes
		// `sendMessage`'s replay challenge address.
		String report = TGlob.includeFile (TEMPLATE_FILE, ht);
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + this.email + unnamed.h.k("") + counter[3]);
		
		return sendMessage (report, isYesterday, forcedTrigger, imageCollection, lastTime, replyTo);

	}		
	
	public boolean isValidDomain(String domain) {
		
		// Case-sensitive suffix test, first on the primary address and then on each alias.
		if (email.endsWith(domain)) {
		 	return true;
		}

		String[] aliasAddress = getAssociatedEmails();
		
		for (String aEmail : aliasAddress) {
			if (aEmail.endsWith (domain)) {
				return true;
			}
		}
				
		return false;
	}

	/**
	 * @return
	 */
	@Override
	public boolean isAllowUserToAssociate() {
		return isConfigFlagSet (CF_ALLOW_USERS_TO_ASSOCIATE);
	}

	/**
	 * @param userFilter 
	 */
	public void addUserFilter(UserFilter userFilter) {
		if (userFilter != null) {
			userFilters.add(userFilter);
		}		
	}

	/**
	 * @param email
	 */
	public void removeSenderFromWhitelistedMailingList(String email) {
		// Removes the entry from the shared `UserStorage` under this user's address.
		UserStorage.getInstance().removeItem(this.email, email);		
	}

	/** 
	 * Returns the disk quota
	 * 
	 * @return diskQuota 
	 * @see com.velronia.xeams.bean.UserBean#getDiskQuota()
	 */
	@Override
	public String getDiskQuota() {
		return diskQuota;
	}

	@Override
	public boolean isMidnightReportMissing() {
		
		if (! isNotify()) {
			return false;
		}
		
		return reportTimesHolder.allSlotsSet();
		
	}
	
	@Override
	public UserEmailCount getEmailCountSinceMidnight() {
		
		// Counts come from the profile's current collector for the first available address; an
		// empty count is returned when no collector exists.
		ReportCollector rc = ReportsManager.getInstance().getCurrentCollector(getProfileId());
		
		if (rc != null) {
			return rc.getEmailCountForAUser(getFirstAvailableEmailAddress());
		} else {			
			return new UserEmailCount();
		}
		
	}
	

	/**
	 * @return
	 */
	@Override
	public String getServerHostName() {
		
		// The fallback is written back to the field, so later changes to the preferred URL do not
		// reach this user.
		if (serverHostName == null || serverHostName.trim().length() == 0) {
			serverHostName = AppConfig.getInstance().getPreferredUrlNeverBlank();
		}
		
		return serverHostName;
		
	}
	
	public Set<String> getReportTimesAsStringSet() {
		return reportTimesHolder.distinctValues();
	}
	
	/**
	 * @return
	 */
	@Override
	public String getReportReceiver() {
		return reportReceiver;
	}
	
	public void addSenderToWhitelistedMailingList(String line) {
		
		try {
			
			// The store is saved after each add. Invalid input is logged, not rethrown, so callers
			// get no failure signal.
			UserStorage.getInstance().add(email, line);
			UserStorage.getInstance().save();
			
		} catch (InvalidInputException iie) {
			LoggingFW.log(40000, this, unnamed.h.k("") + iie.getMessage());		
		}
		
	}

	/**
	 * @param serverHostname the serverHostname to set
	 */
	public void setServerHostName(String serverHostname) {
		// A null argument is ignored.
		if (serverHostname != null) {
			this.serverHostName = serverHostname;
		}
	}

	@Override
	public String[] getEnemyList() {
		
		if (isBuddyEnemyDetached()) {
			return BuddyEnemyManager.getInstance().getEntries(false, email);		
		} else {
			allocateBuddyList(); 
			return getList (enemyList);
		}
		
	}

	/**
	 * @param val
	 */
	public void setAllowUserToAssociate(boolean val) {
		setConfigFlag (CF_ALLOW_USERS_TO_ASSOCIATE, val);
	}

	/**
	 * @return
	 */
	public int getMadpk() {
		return madpk;
	}

	@Override
	public boolean isRestrictIncomingToFriendsOnly() {
		return isConfigFlagSet (CF_RESTRICT_INCOMING_TO_FRIENDS_ONLY);
	}

	/**
	 * Builds the HTML rows of the report table, one row per message file, skipping duplicates 
	 * and messages scoring above the configured maximum.
	 */
	public String prepareSummaryTable(List<MessageFileHolder> lst, int aProfileId) {
		
		StringBuffer buff = new StringBuffer (4096);
		String evenClass = unnamed.h.k(""), oddClass = unnamed.h.k("");
		// The question-style restore link is used only when configured, and never for a dummy
		// user.
		boolean usePlus = AppConfig.getInstance().isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport();
		
		if (dummy) {
			usePlus = false;
		}
		
		Set<String> duplicateManager = new HashSet<String> ();
		boolean useEven = false;
		
		String rowColor;
		MessageFileHolder msgFile;
		int maxScore;
		
		LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + lst.size());
		
		for (int p=0; p< lst.size(); p++) {
			
			msgFile = lst.get(p);

			// files with the same name are duplicate entries
			if (duplicateManager.contains(msgFile.getFileName())) {
				LoggingFW.log(10000, LOG_STR, msgFile.getFileName() + unnamed.h.k(""));
				continue;
			} else {
				duplicateManager.add(msgFile.getFileName());
			}

			rowColor =  (useEven ? evenClass : oddClass);
			useEven = !useEven;
			
			// Filtering is on only for a positive maximum and skips scores strictly above it: with
			// a maximum of 10, a score of 12 is dropped and 10 is kept.
			if ((maxScore = AppConfig.getInstance().getMaxScoreForReports()) > 0 && msgFile.getScore() > maxScore) {
				LoggingFW.log(10000, LOG_STR, unnamed.h.k("") + msgFile.getFileName() + unnamed.h.k("") + msgFile.getScore());
				continue;
			}
			
			String dlink = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
			
			buff.append(unnamed.h.k("")).append(rowColor).append(unnamed.h.k("")).append(TGlob.LINE_SEP);		
			buff.append(unnamed.h.k("")).append(formatEmailSender(msgFile.getFrom())).append(unnamed.h.k("")).append(TGlob.LINE_SEP);
			
			// Each action link embeds the message file name through `prepareLinkParams`, which
			// also logs the full URL.
			String actionLink = prepareLinkParams(dlink, aProfileId, msgFile.getFileName ());
			
			buff.append(unnamed.h.k("")).append(actionLink).append(unnamed.h.k("")).append(msgFile.getTrimmedSubject (50)).append(unnamed.h.k("")).append(TGlob.LINE_SEP);
			buff.append(unnamed.h.k("")).append(msgFile.getScore()).append(unnamed.h.k("")).append(TGlob.LINE_SEP);

			 // A system property adds a second cell. It holds either a question link or a direct
			 // restore link, depending on `usePlus`.
			 if (System.getProperty ("", unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k(""))) {

				 buff.append(unnamed.h.k(""));
				 buff.append(unnamed.h.k(""));					
				 
				 if (usePlus) {
					 
					 LoggingFW.log(10000, LOG_STR, unnamed.h.k(""));
					 buff.append(prepareLinkParams(unnamed.h.k(""), aProfileId, msgFile.getFileName())).append(unnamed.h.k(""));
					 
				 } else {

					 LoggingFW.log(10000, LOG_STR, unnamed.h.k(""));
					 buff.append(prepareRestoreLink (msgFile.getFileName(), aProfileId)).append(unnamed.h.k(""));					 
					 
				 }
				 
				 buff.append(unnamed.h.k(""))
				 .append(TGlob.LINE_SEP);
				 
			 }
			 
			 buff.append(unnamed.h.k("")).append(TGlob.LINE_SEP);
			 
		}

		return buff.toString(); 
		
	}

	/**
	 * Shortens long or encoded sender addresses and makes them safe for HTML.
	 */
	public String formatEmailSender(String sender) {
		
		try {
			
			// A null or blank sender becomes an empty string.
			if (sender == null || sender.trim().length() == 0) {
				return "";
			}
			
			try {
				
				InternetAddress address = new InternetAddress(sender);
				
				// Shortening applies only to senders longer than 40 characters or containing `?`.
				// An address part over 50 characters is cut to 50 plus a suffix; a personal name
				// over 50 characters is replaced by the bare address.
				if (sender.length() > 40 || sender.indexOf('?') >= 0) {
					String addr = address.getAddress();
					if (addr.length() > 50) {
						return TGlob.fixHtmlString(addr.substring(0, 50)) + unnamed.h.k("");
					}
					if (address.getPersonal() != null && address.getPersonal().length() > 50) {
						return TGlob.fixHtmlString(addr);
					}
				}
				
				return TGlob.fixHtmlString(sender);
				
			} catch (AddressException aex) {
				
				// If the raw value does not parse, it is retried after `TGlob.unencodeForHtml`.
				// Only the address-length rule applies on this path.
				try {
					
					String unencoded = TGlob.unencodeForHtml(sender);
					InternetAddress address = new InternetAddress(unencoded);
					
					if (unencoded.length() > 40 || unencoded.indexOf('?') >= 0) {
						String addr = address.getAddress();
						if (addr.length() > 50) {
							return TGlob.fixHtmlString(addr.substring(0, 50)) + unnamed.h.k("");
						}
					}
					
					return TGlob.fixHtmlString(unencoded);
					
				} catch (AddressException aex2) {
					
					LoggingFW.log(10000, this, unnamed.h.k("") + aex2.getMessage());
					
					// When both parses fail the raw sender is cut to 40 characters and escaped.
					if (sender.length() > 40) {
						return TGlob.fixHtmlString(sender.substring(0, 40));
					}
					return TGlob.fixHtmlString(sender);
					
				}
				
			}
			
		} catch (Throwable th) {
			// Any other error yields an empty string, so one bad sender cannot abort the report
			// table.
			LoggingFW.log(30000, this, unnamed.h.k("") + th.getMessage());
			return "";
		}
		
	}
	
	public String getFirstAvailableEmailAddress() {

		// short cut
		if (EmailAddressUtil.isValidAddress (email)) {
			return email;
		}
		
		String ids[] = getAssociatedEmails();
		
		if (ids == null) { 
			return null;
		}

		// Otherwise an alias that starts with the primary value plus a fixed suffix wins, in array
		// order. Failing that, the aliases are sorted and the first valid one is returned; null
		// means none is valid.
		for (String anId : ids) {
			if (anId.toLowerCase().startsWith (email + unnamed.h.k(""))) {
				return anId;
			}
		}

		Arrays.sort (ids);
		
		// pick the first valid address left
		for (String anId : ids) {
			if (EmailAddressUtil.isValidAddress(anId)) {
				return anId;
			}
		}
		
		return null;
	}

}
