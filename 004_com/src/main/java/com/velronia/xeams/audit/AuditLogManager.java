package com.velronia.xeams.audit;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.security.AccessToken;
import com.velronia.commons.security.AdminConfig;
import com.velronia.commons.security.LoginToken;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AuditLogBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AuditLogManager extends com.velronia.commons.security.AuditLogManager {

	public static final String EMPTY_VALUE_5 = "";
	public static final String EMPTY_VALUE_4 = "";
	public static final String EMPTY_VALUE_3 = "";
	public static final String EMPTY_VALUE_2 = "";
	public static final String EMPTY_VALUE_1 = "";

	/**
	 * Constant defined for Module
	 */
	public static final String USER = "User";

	/**
	 * Constant defined for Module
	 */
	public static final String SCORE_CONFIG = "Score Config";

	/**
	 * Constant defined for Module
	 */
	public static final String SMTP_PROXY_CONFIG = "Smtp Proxy Config";

	/**
	 * Constant defined for Module
	 */
	public static final String BAYESIAN_FILTER = "Bayesian Filter";

	/**
	 * Constant defined for Module
	 */
	public static final String WHITE_BLACK_LIST_SCORE = "White/Black list Score";

	/**
	 * Constant defined for Module
	 */
	public static final String BLOCK_PROTECTED_RAR = "Block Password-protected Rar";

	/**
	 * Constant defined for Module
	 */
	public static final String VIRUS_OPTION_DETACHMENT = "Virus Option Detachment";

	/**
	 * Constant defined for Module
	 */
	public static final String ATTACHMENT_CONVERSION = "Attachment Conversion";

	/**
	 * Constant defined for Module
	 */
	public static final String SMART_HOST = "Smart Host";

	/**
	 * Constant defined for Module
	 */
	public static final String VIRUS_OPTION_ONLY_INBOUND = "Virus Option Only Inbound";

	/**
	 * Constant defined for Module
	 */
	public static final String TRUSTED_DOMAINS = "Trusted Domains";

	/**
	 * Constant defined for Module
	 */
	public static final String LANGUAGE_RULE = "Language Rule";

	/**
	 * Constant defined for Module
	 */
	public static final String BLACKLIST_IP = "Blacklist IP";

	/**
	 * Constant defined for Module
	 */
	public static final String CUSTOM_RULE = "Custom Rule";

	/**
	 * Constant defined for Module
	 */
	public static final String FORWARDER = "Forwarder";

	/**
	 * Constant defined for Module
	 */
	public static final String LOGGED_IN = "Logged In";

	/**
	 * Constant defined for Module
	 */
	public static final String POP3_SERVER_CONFIG = "POP3 Server Config";

	/**
	 * Constant defined for Module
	 */
	public static final String ADMIN_MANAGEMENT = "Admin Management";

	/**
	 * Constant defined for Module
	 */
	public static final String AUTHENTICATED_MESSAGES = "Authenticated Messages";

	/**
	 * Constant defined for Module
	 */
	public static final String MAX_MESSAGE_SIZE = "Max Message Size";

	/**
	 * Constant defined for Module
	 */
	public static final String SUBJECT_RULE = "Subject Rule";

	/**
	 * Constant defined for Module
	 */
	public static final String CLAM_AV = "Clam AV";

	/**
	 * Constant defined for Module
	 */
	public static final String IMAP_SERVER_CONFIG = "IMAP Server Config";

	/**
	 * Constant defined for Module
	 */
	public static final String POP_FETCHER = "POP Fetcher";

	/**
	 * Constant defined for Module
	 */
	public static final String DKIM = "DKIM";

	/**
	 * Constant defined for Module
	 */
	public static final String BRANDING = "Branding";

	/**
	 * Constant defined for Module
	 */
	public static final String SERVER_CONFIG = "Server Config";

	/**
	 * Constant defined for Module
	 */
	public static final String VIEWED_MESSAGE = "Viewed Message";

	/**
	 * Constant defined for Module
	 */
	public static final String WATCHDOG = "Watchdog";

	/**
	 * Constant defined for Module
	 */
	public static final String RBL_SERVER = "RBL Server";

	/**
	 * Constant defined for Module
	 */
	public static final String ALERTS = "Alerts";

	private File auditDirectory=new File(StringDecoder.decode(""));

	/**
	 * Constant defined for Module
	 */
	public static final String LDAP = "LDAP";

	/**
	 * Constant defined for Module
	 */
	public static final String SSL_CERTIFICATE = "SSL Certificate";

	/**
	 * Constant defined for Module
	 */
	public static final String BODY_RULE = "Body Rule";

	/**
	 * Constant defined for Module
	 */
	public static final String TRUSTED_IP = "Trusted IP";

	/**
	 * Constant defined for Module
	 */
	public static final String CLUSTERING = "Clustering";

	/**
	 * Constant defined for Module
	 */
	public static final String MAILING_LIST = "Mailing List";

	/**
	 * Constant defined for Module
	 */
	public static final String MESSAGE_DISCLAIMER = "Message Disclaimer";

	/**
	 * Constant defined for Module
	 */
	public static final String HONEY_POT = "Honey Pot";

	/**
	 * Constant defined for Module
	 */
	public static final String POLICY_ALERTS = "Policy Alerts";

	/**
	 * Constant defined for Module
	 */
	public static final String SANDBOX_CONFIG = "Sandbox Config";

	// Static 
	private static AuditLogManager instance = null;

	/**
	 * Constant defined for Module
	 */
	public static final String HEADER_RULE = "Header Rule";

	/**
	 * Constant defined for Module
	 */
	public static final String SPF_SETTINGS = "SPF Settings";

	/**
	 * Constant defined for Module
	 */
	public static final String DISTRIBUTION_LIST = "Distribution List";

	/**
	 * Constant defined for Module
	 */
	public static final String SMTP_CONFIG = "Smtp Config";

	/**
	 * Constant defined for Module
	 */
	public static final String AUTOLEARN_SENDER = "AutoLearn Sender";

	/**
	 * Constant defined for Module
	 */
	public static final String VIRUS_OPTION_ONLY_GOOD = "Virus Option Only Good";

	/**
	 * Constant defined for Module
	 */
	public static final String MESSAGE_RETENTION = "Message Retention";

	/**
	 * Constant defined for Module
	 */
	public static final String LOCAL_DNS = "Local DNS";

	/**
	 * Constant defined for Module
	 */
	public static final String DMARC = "DMARC";

	/**
	 * Constant defined for Module
	 */
	public static final String WHITELIST_IP = "Whitelist IP";

	/**
	 * Constant defined for Module
	 */
	public static final String SENDER_RULE = "Sender Rule";

	/**
	 * Logs a change of an integer value.
	 */
	public void logNumericChange(int moduleCode, long profileID, HttpServletRequest req, CrudType crud, String group, String item, String elementName, int oldValue, int newValue) {
		logChange(moduleCode, profileID, req, crud, group, item, elementName, oldValue+EMPTY_VALUE_1, newValue+EMPTY_VALUE_2);
	}
	
	private AuditLogManager(){
		super();
		if (auditDirectory.exists() == false) 
			auditDirectory.mkdirs();
	}

	/**
	 * Logs removed elements as deletions and added elements as creations.
	 */
	public void logSetChange(int moduleCode, long profileID, HttpServletRequest req, CrudType crud, String group, String item, String elementName, Set<String> oldValue, Set<String> newValue) {
		
		Set<String> subtractSet = new HashSet<String>(oldValue.size());
		subtractSet.addAll(oldValue);
		subtractSet.removeAll(newValue);
		
		Set<String> additions = new HashSet<String>(newValue.size());
		additions.addAll(newValue);
		additions.removeAll(oldValue);
		
		for(String remove : subtractSet) {
			logChange(moduleCode, profileID, req, CrudType.DELETE, group, item, elementName, remove, EMPTY_VALUE_3);
		}
		
		for(String add : additions) {
			logChange(moduleCode, profileID, req, CrudType.CREATE, group, item, elementName, EMPTY_VALUE_4, add);
		}
	}
	
	/**
	 * Reads the entries of one day's audit log that match the given filters.
	 */
	public List<AuditLogBean> readAuditLog(String date, String user, String moduleCodeFilter, CrudType crudTypeFilter) {
		List<AuditLogBean> list = new ArrayList<AuditLogBean>();
		String line="";
		File file = new File(auditDirectory, date+StringDecoder.decode(""));
		if (!file.exists()) return list;
				
		// Decode crud for filter
		String crudFilter = ".";
		if (crudTypeFilter == CrudType.CREATE) crudFilter = "";
		else if (crudTypeFilter == CrudType.DELETE) crudFilter = StringDecoder.decode("");
		else if (crudTypeFilter == CrudType.UPDATE) crudFilter = "";
		else if (crudTypeFilter == CrudType.READ) crudFilter = "";
		
		try{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			 
			for (LineNumberReader lnr = new LineNumberReader(br); (line=lnr.readLine())!=null;) {
				TokenHolder dlv = new TokenHolder(line, '|', true);
				String [] row = dlv.getAsStringArray();
				
				// Ensure there are at least 9 fields
				if (row == null) continue;
				if (row.length < 9) continue;
				
				// Apply the filter based on user
				if (user != null && user.isEmpty() == false)
					if (row[2].equalsIgnoreCase(user) == false) continue;

				// Apply the filter based on module
				if (moduleCodeFilter != null)
					if (row[4].equals(moduleCodeFilter) == false) continue;
								
				// Apply the filter based on crud
				if (crudTypeFilter != CrudType.ALL)
					if (row[3].equals(crudFilter) == false) continue;
							
				AuditLogBean bean = new AuditLogBean();
				try {
					int i = 0;
					bean.time 		= Long.parseLong(row[i++]);
					bean.groupID 	= Long.parseLong(row[i++]);
					bean.user 	= row[i++];
					bean.crud 	= row[i++];
					bean.source 	= row[i++];
					bean.description = row[i++];
					bean.fieldName 	= row[i++];
					bean.oldValue 	= row[i++];
					bean.newValue 	= row[i++];
					list.add(bean);
				} catch (Throwable t) {
					// This can happen if record is incomplete
				}
			}
			br.close();
		}catch(Exception e){
			LoggingFW.log(40000, this, e.getMessage());
		}
		return list;
	}

	/**
	 * Writes an audit record for the logged in administrator, unless the value did not change.
	 */
	public void logChange(int moduleCode, long profileId, HttpServletRequest req, CrudType crudType, String module, String description, String fieldName, String oldValue, String newValue){
		// Get the authentication token
		AccessToken authToken = (AccessToken)req.getSession().getAttribute(StringDecoder.decode(""));
		
		if (authToken==null) {
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		if (AdminConfig.getInstance().isAdmin(authToken.getSubject())==false) return;
		
		if (oldValue==null) oldValue = EMPTY_VALUE_1;
		if (newValue==null) newValue = EMPTY_VALUE_2;
		if (oldValue.equals(newValue) && crudType!=CrudType.READ) return;
		if (description==null) description = EMPTY_VALUE_3;
		
		writeAuditRecord(profileId, authToken, crudType, module, moduleCode+"-"+description, fieldName, oldValue, newValue);
	}
	
	@Override
	public File getAuditLogFile(){
		return new File(auditDirectory, TGlob.formatDateYYYYMMDD(System.currentTimeMillis())+StringDecoder.decode(""));
	}

	/**
	 * Logs a change of a boolean value.
	 */
	public void logBooleanChange(int moduleCode, long profileID, HttpServletRequest req, CrudType crud, String group, String item, String elementName, boolean oldValue, boolean newValue) {
		logChange(moduleCode, profileID, req, crud, group, item, elementName, oldValue+EMPTY_VALUE_1, newValue+EMPTY_VALUE_2);
		
	}

	/**
	 * Returns the hash code of the value as a string, or an empty string for null.
	 */
	public static String hashOf(String value){
		if (value == null) return EMPTY_VALUE_1;
		return value.hashCode()+EMPTY_VALUE_1;
	}
	
	/**
	 * Reads the audit logs of the given number of days, starting at the given time.
	 */
	public List<AuditLogBean> readAuditLogRange(long moveBackTime, int range, String user, String moduleCodeFilter, CrudType crudType){
		List<AuditLogBean> list = new ArrayList<AuditLogBean>();
		
		long time = moveBackTime;
		
		for (int i = 0; i < range; i++) {
			String fileName = TGlob.formatDateYYYYMMDD(time + 86400000L * i);
			list.addAll(readAuditLog(fileName, user, moduleCodeFilter, crudType));
		}
		
		return list;
	}	
	
	/**
	 * Logs a change from an integer value to a string value.
	 */
	public void logIntChange(int moduleCode, long profileID, HttpServletRequest req, CrudType crud, String group, String item, String elementName, int oldValue, String newValue) {
		logChange(moduleCode, profileID, req, crud, group, item, elementName, oldValue+EMPTY_VALUE_1, newValue);
		
	}

	public static AuditLogManager getInstance(){
		if (instance == null) instance = new AuditLogManager();
		return instance;
	}
	
	public long getRetentionPeriod(){
		return PersistentCounter.getInstance().increment(StringDecoder.decode(""));
	}

	/**
	 * Writes one audit record for the signed-in administrator: the built audit log's addAuditLog, the token handed over
	 * as its LoginToken (the same token: the subject is the uid, the level the role, the count the level).
	 */
	public void writeAuditRecord(long groupId, AccessToken token, CrudType crudType, String source, String description,
			String fieldName, String oldValue, String newValue) {
		addAuditLog(groupId, new LoginToken(token.getSubject(), token.getLevel(), token.getCount()), crudType, source,
				description, fieldName, oldValue, newValue);
	}
}
