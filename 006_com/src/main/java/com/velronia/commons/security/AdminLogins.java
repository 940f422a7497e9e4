/*
 * Keeps the admin accounts read from an XML file (by default under the config directory) and
 * answers lookups, authentication and TFA-state queries against them. The private constructor
 * loads the file once into the in-memory list, reload clears that list and loads again, and save
 * rebuilds the whole XML document from the list and writes it back to the same file. Every lookup
 * goes through findAdmin, which matches uids without regard to case. Changes from addOrUpdateAdmin
 * and removeAdmin stay in memory until save runs, while setPassword saves at once.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdminLogins extends XmlConfigDocument {
	private static final String ADMIN_LOGINS_ELEMENT = "adminLogins";
	private static AdminLogins instance = null;
	private static final String ALLOWED_IPS_ELEMENT = "allowedIPs";
	private static final String ADMIN_ELEMENT = "admin";
	private static final String DEFAULT_ADMIN_NAME = "admin";
	/**
	 * The path is static, so calling setConfigFile on any instance changes where load, save and
	 * getAdminCount look.
	 */
	private static File CONFIG_FILE = new File("config", StringDecoder.decode(""));
	private static final String ADMINS_ELEMENT = "admins";
	private static final String LEVEL_ELEMENT = "level";
	private static final String UID_ELEMENT = "uid";
	/**
	 * Records are kept in file order; findAdmin returns the first case-insensitive match, so of
	 * two uids differing only in case the earlier one wins.
	 */
	private List<AdminRecord> entries = new ArrayList<AdminRecord>();
	private static final String EMPTY_VALUE = "";
	private static final String ROLE_ELEMENT = "role";
	
	public void setPassword(String uid, String password) {
		// An unknown or null uid is ignored and nothing is written; a known uid gets the new
		// password and the whole file is rewritten through save.
		AdminRecord ar = findAdmin(uid);
		if(ar != null) {
			ar.password = password;
			save();
		}
	}
	
	/**
	 * Returns false without touching entries when the file is missing or does not parse; otherwise
	 * it appends to entries, so callers must clear the list first to avoid duplicates, as reload
	 * does.
	 */
	private boolean load() {
		if( ! CONFIG_FILE.exists()) {
			return false;
		}
		
		try {
			InputStream fis = new FileInputStream(CONFIG_FILE);
			if(! readConfig(fis)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				fis.close();
				return false;
			}

			Node admins = goDeepAndGetElementNode(ADMINS_ELEMENT, 2);
			if(admins != null) {
				NodeList admins_nodes = admins.getChildNodes();
				for(int i = 0; i < admins_nodes.getLength(); i++) {
					Node curr_child = admins_nodes.item(i);
					// Text and comment nodes between admin elements are skipped; every element
					// child becomes a record whatever its tag name, and the last argument of each
					// getter is the fallback value.
					if(curr_child.getNodeType() == Node.ELEMENT_NODE) {
						AdminRecord ur = new AdminRecord();
						
						ur.uid 			= getEmbeddedNodeValue(curr_child, UID_ELEMENT, EMPTY_VALUE);
						ur.role 		= getEmbeddedNodeValueInt(curr_child, ROLE_ELEMENT, 0);
						ur.level 		= getEmbeddedNodeValueInt(curr_child, LEVEL_ELEMENT, 0);
						ur.password		= getEmbeddedPassword(curr_child, "");
						ur.allowedIPs 	= getEmbeddedNodeValue(curr_child, ALLOWED_IPS_ELEMENT, EMPTY_VALUE);
						
						entries.add(ur);
					}
				}
			}
			fis.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + CONFIG_FILE + StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}
	
	public String getPassword(String uid) {
		// An unknown uid gives an empty string rather than null, so this value alone cannot tell a
		// missing admin from one with an empty password.
		AdminRecord ur = findAdmin(uid);
		if(ur != null) {
			return ur.password;
		}
		return EMPTY_VALUE;
	}
	
	/**
	 * Updates or adds a UID.
	 * @param uid
	 * @param password Leave empty if no changes to existing password are needed
	 * @param role
	 * @param level
	 * @return True if the admin was added. False, otherwise.
	 * @throws InvalidInputException
	 */
	public boolean addOrUpdateAdmin(String uid, String password, int role, int level, String allowedIPs) throws InvalidInputException {
		// Because the lookup ignores case, passing "Bob" updates an existing "bob" record and
		// keeps its stored spelling of the uid.
		AdminRecord ar = findAdmin(uid);
		if(ar == null) {
			// The uid and password checks apply only to new admins; the update branch needs
			// neither.
			if(uid == null || uid.isEmpty()) {
				throw new InvalidInputException(StringDecoder.decode(""));
			}
			if(password == null || password.isEmpty()) {
				// The password cannot be empty
				throw new InvalidInputException(StringDecoder.decode(""));
			}
			AdminRecord new_admin = new AdminRecord();
			new_admin.uid = uid;
			new_admin.password = password;
			new_admin.level = level;
			new_admin.role = role;
			// A new admin gets an empty string for a null allowedIPs, while the update branch
			// stores the argument as given, null included.
			new_admin.allowedIPs = allowedIPs == null ? EMPTY_VALUE : allowedIPs;
			entries.add(new_admin);
			return true;
		} else {
			// An empty password keeps the existing one
			if(password != null && password.length() > 0) {
				ar.password = password;
			}
			ar.role = role;
			ar.level = level;
			ar.allowedIPs = allowedIPs;
		}
		return false;
	}
	
	/**
	 * Retrieves the state of TFA for this user
	 * @param uid
	 * @return
	 */
	public TfaState getTfaState(String uid) {
		// The order of the checks matters: a missing or inactive record is disabled, and an active
		// one with disabledUntil still ahead is temporarily disabled; for example, disabledUntil =
		// now + 60000 reads tsTemporarilyDisabled for one minute and tsEnabled after that.
		TFARecord r = TwoFactorAuthManager.getInstance().getRecord(uid);
		if(r == null || ! r.isActive()) {
			return TfaState.tsDisabled;
		} else if (r.getDisabledUntil() > System.currentTimeMillis()) {
			return TfaState.tsTemporarilyDisabled;
		}
		return TfaState.tsEnabled;
	}
	
	/**
	 * Returns a map of UID and allowed IPs
	 * @return
	 */
	public Map<String, String> getAllowedIPsByUser() {
		// Hashtable rejects null values, which is why a null allowedIPs is mapped to an empty
		// string.
		Map<String, String> x = new Hashtable<>();
		for(AdminRecord ar : entries) {
			x.put(ar.uid, ar.allowedIPs == null ? EMPTY_VALUE : ar.allowedIPs);
		}
		return x;
	}
	
	/**
	 * The constructor is private, so instances come only from getInstance; a failed load leaves
	 * the list empty.
	 */
	private AdminLogins() {
		load();
	}
	
	public boolean removeAdmin(String uid) {
		// Only the first case-insensitive match is removed, and the method returns at once so the
		// loop never advances after the removal; nothing is saved.
		for(AdminRecord ar : entries) { 
			if(ar.uid.equalsIgnoreCase(uid)) {
				return entries.remove(ar);
			}
		}
		return false;
	}
	
	public List<String> getAdminNames() {
		List<String> ret = new ArrayList<String>();
		for(AdminRecord ar : entries) {
			ret.add(ar.uid);
		}
		// Natural String order is case-sensitive, so "Zed" sorts before "amy".
		Collections.sort(ret);
		return ret;
	}
	
	public boolean save() {
		// The inherited document is replaced by a fresh one built only from entries, so anything
		// else the file held is dropped when it is written.
		document = createNewDocument();
		Element adminlogins = document.createElement(ADMIN_LOGINS_ELEMENT);
		document.appendChild(adminlogins);
		Element admins = document.createElement(ADMINS_ELEMENT);
		for(AdminRecord ar : entries) {
			// Each record becomes an admin element with uid, role, level, password and allowedIPs
			// children, which is the layout load reads back.
			Element admin = document.createElement(ADMIN_ELEMENT);
			addElementWithValue(admin, UID_ELEMENT, ar.uid);
			addElementWithValue(admin, ROLE_ELEMENT, "" + ar.role);
			addElementWithValue(admin, LEVEL_ELEMENT, "" + ar.level);
			addPasswordElement(admin, "", ar.password);
			addElementWithValue(admin, ALLOWED_IPS_ELEMENT, ar.allowedIPs);
			admins.appendChild(admin);
		}
		adminlogins.appendChild(admins);
		return savePretty(CONFIG_FILE);
	}
	
	/**
	 * Returns the singleton
	 * @return
	 */
	public static AdminLogins getInstance() {
		// The instance is created on the first call, which also triggers the initial load.
		if(instance == null) {
			instance = new AdminLogins();
		}
		return instance;
	}
	
	public String getAllowedIPs(String uid) {
		AdminRecord ar = findAdmin(uid);
		if(ar != null) {
			return ar.allowedIPs;
		}
		return EMPTY_VALUE;
	}
	
	/**
	 * True if the uid is a configured admin or the default 'admin'
	 * @param uid
	 * @return
	 */
	public boolean isAdmin(String uid) {
		// A null or empty uid is never an admin; otherwise a configured record qualifies, and so
		// does the name "admin" in any case, even with no such record.
		if(uid == null || uid.isEmpty()) {
			return false;
		}
		AdminRecord ar = findAdmin(uid);
		if(ar != null) {
			return true;
		}
		return uid.equalsIgnoreCase(DEFAULT_ADMIN_NAME);
	}
	
	public Map<String, Integer> getTfaStates() {
		Map<String, Integer> x = new Hashtable<>();
		for(AdminRecord ar : entries) {
			x.put(ar.uid, getTfaState(ar.uid).getNumVal());
		}
		return x;
	}
	
	/**
	 * Returns the number of admins, or -1 if the config file does not exist
	 * @return
	 */
	public int getAdminCount() {
		// Returning -1 for a missing file separates "no file" from a file with zero admins, which
		// returns 0.
		if(! CONFIG_FILE.exists()) {
			return -1;
		}
		return entries.size();
	}
	
	/**
	 * Reloads the file
	 */
	public void reload() {
		// Clearing first is required because load appends to entries.
		entries.clear();
		load();
	}
	
	/**
	 * Overrides the configuration file location
	 * @param f
	 */
	public void setConfigFile(File f) {
		CONFIG_FILE = f;
	}

	/**
	 * Returns the role and level of the user. The role is -1 for an unknown user,
	 * -2 for a wrong password and -3 when the client IP is not allowed.
	 * @param uid
	 * @param password
	 * @param client_ip The IP from which the user made the request
	 * @return
	 */
	public ExpiringToken authenticate(String uid, String password, String client_ip) {
		// The checks run in order: an unknown uid gives role -1, a wrong password gives -2, and a
		// client IP outside the filter gives -3; a null client_ip, or allowedIPs that addPatterns
		// does not accept, lets the login through with the stored role and level.
		AdminRecord ar = findAdmin(uid);
		if(ar == null) {
			return new ExpiringToken(uid, -1, 0);
		}
		if(passwordMatches(ar.password, password)) {
			if(client_ip == null) {
				return new ExpiringToken(uid, ar.role, ar.level);
			}
			HostFilter hf = new HostFilter();
			if( ! hf.addPatterns(ar.allowedIPs)) {
				return new ExpiringToken(uid, ar.role, ar.level);
			}
			if(hf.matches(client_ip)) {
				return new ExpiringToken(uid, ar.role, ar.level);
			}
			return new ExpiringToken(uid, -3, 0);
		}
		return new ExpiringToken(uid, -2, 0);
	}
	
	/**
	 * The UTF-8 bytes are compared with MessageDigest.isEqual, whose running time does not depend
	 * on where the first differing byte is; a null given password never matches.
	 */
	private static boolean passwordMatches(String stored, String given) {
		if(given == null) {
			return false;
		}
		return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * A linear scan returns the first record whose uid equals the argument ignoring case; a null
	 * uid returns null.
	 */
	private AdminRecord findAdmin(String uid) {
		if(uid == null) {
			return null;
		}
		for(AdminRecord ar : entries) {
			if(ar.uid.equalsIgnoreCase(uid)) {
				return ar;
			}
		}
		return null;
	}
}
