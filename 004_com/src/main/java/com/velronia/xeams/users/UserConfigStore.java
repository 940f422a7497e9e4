/*
 * Saves the users of a UserRepository to an XML config file and rebuilds them from that file, from
 * an XML string, from a dated zip backup or from a serialized Holder. To save, saveUsers builds a
 * new DOM in the inherited document field: writeUser writes each user's fields and lists, and
 * writeFilter nests each filter's rules and actions. The result is saved with a backup and then
 * copied through the ClusterManager. To load, loadUsers parses the file, or a restored backup,
 * into that same document field; readUsers then makes one User per element, and readUser,
 * readUserFilter and the small read helpers fill it in. Padding nodes from extraPadding are placed
 * between elements only to indent the output.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.UserFilter;
import com.velronia.xeams.bean.UserFilterAction;
import com.velronia.xeams.bean.UserFilterRule;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.rulesengine.reports.Holder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the user configuration XML file, including
 * encrypted passwords and nested filter, rule and action tags.
 */
public class UserConfigStore extends XmlDocumentHelper {

	// Key constants
	private static final String userKey 			= "user";
	private static final String serverHostKey 		= "serverHost";
	private static final String userFilterKey 		= "userFilter";
	private static final String actionNameKey 		= "actionName";
	private static final String restrictFriendsKey 	= "restrictIncomingToFriendsOnly";
	private static final String operatorKey 		= "fieldOpp";
	private static final String filterRulesKey 		= "filterRules";
	private static final String activatedKey 		= "activated";
	private static final String actionValueKey 		= "actionValue";
	private static final String searchForKey 		= "searchFor";
	private static final String passwordKey 		= "password";
	private static final String usersKey 			= "users";
	private static final String skipFilteringKey 	= "skipFiltering";
	/**
	 * Built once when the class loads, so a config path that changes later is not picked up by any
	 * method here.
	 */
	private static final String configFilePath		= AppConfig.getConfigPath() + unnamed.h.k("");

	private static final String userFiltersKey 		= "userFilters";

	private static final String fieldNameKey 		= "fieldName";

	private static final String allowAssociateKey 	= "allowUserToAssociate";

	private static final String filterActionsKey 	= "filterActions";

	private static final String whiteListKey 		= "addOutboundRecipientsToWhiteList";

	private static final String filterNameKey 		= "filterName";

	private static final String enemyListKey 		= "enemyList";

	private static final String quotaKey 			= "quota";

	private static final String lastNotificationKey = "lastNotification";

	private static final String profileIdKey 		= "profileId";

	private static final String notifyKey 			= "notify";

	private static final String searchStrKey 		= "searchStr";

	private static final String associatedEmailsKey = "associatedEmails";

	private static final String reportReceiverKey 	= "reportReceiver";

	private static final String reportTimesKey 		= "reportTimes";

	private static final String actionOppKey 		= "actionOpp";

	private static final String configFlagsKey 		= "configFlags";

	/**
	 * Appended to numbers and objects to turn them into text (profileId 7 plus emptyKey gives
	 * "7"); it is also the element name that writeUser and readUser use for the timezone.
	 */
	private static final String emptyKey 			= "";

	private static final String matchTypeKey 		= "matchType";

	private static final String filterActionKey 	= "filterAction";

	private static final String madpkKey 			= "madpk";

	private static final String buddyListKey 		= "buddyList";

	private static final String filterRuleKey 		= "filterRule";


	/**
	 * Save the users and their settings
	 */
	public boolean saveUsers(UserRepository userRepository) {
		boolean result = true;
	
		LoggingFW.log(10000, this, unnamed.h.k("") + configFilePath);
		// Each save starts from a new document, so anything parsed earlier is dropped, and every
		// createElement call below depends on this document being set.
		document = createNewDocument();
		
		// Create the root element
		Node root = document.createElement(unnamed.h.k(""));
		document.appendChild(root);
		
		Node usersNode = document.createElement(usersKey);
		 
		List<User> users = userRepository.getAllUsers();
		// The padding before each user has depth 2, and the one after the last user has depth 1 so
		// the closing users tag lines up with the root; for two users the children are pad2, user,
		// pad2, pad2, user, pad1.
		for (int i = 0; i < users.size(); i++) {
			Element node = document.createElement(userKey);			
			// Because && short-circuits, once result is false writeUser is skipped for the
			// remaining users, and their user elements are still added but stay empty.
			result = result && writeUser(users.get(i), node);
			usersNode.appendChild(extraPadding(2));
			usersNode.appendChild(node);
		    usersNode.appendChild(extraPadding(i==users.size() -1? 1: 2));
		}

		root.appendChild(extraPadding(1));
		root.appendChild(usersNode);
		root.appendChild(extraPadding(0));
		
		// write the content into xml file
		boolean saved = saveDocumentWithBackup(configFilePath);
		// The file is copied to the cluster, with arguments 2 and true, only when the inherited
		// save with backup succeeds; a failed save is logged and returns false.
		if(saved) {
			ClusterManager.getInstance().replicateFile(configFilePath, 2, true);
			return true;

		} else {
			LoggingFW.log(40000, this, unnamed.h.k(""));		
			return false;
		}
	}
	
	/**
	 * Here spaces is the indent depth of the filter's own children; each rule or action element
	 * gets spaces+1 and its fields get spaces+2, so the value 4 passed by writeUser puts
	 * filterName at 4, filterRule at 5 and fieldName at 6.
	 */
	private void writeFilter(Node userFilterNode, UserFilter filter, int spaces) {
		// filter name
		Element filterName = document.createElement(filterNameKey);
		filterName.appendChild(document.createTextNode(filter.getFilterName()));
		userFilterNode.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(filterName);

		// match type
		Element matchType = document.createElement(matchTypeKey);
		// The match type is stored as number text; readUserFilter parses it back and uses 2 if it
		// is missing.
		matchType.appendChild(document.createTextNode("" + filter.getMatchType()));
		userFilterNode.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(matchType);

		// Rules	
		Node rules = document.createElement(filterRulesKey);
		List<UserFilterRule> userRules = filter.getRules();
		for(int j=0; j < userRules.size(); j++) {
			Node rule = document.createElement(filterRuleKey);
			UserFilterRule userFilterRule = userRules.get(j);
			// Null rules are skipped, so the file can hold fewer filterRule elements than the list
			// has entries.
			if(userFilterRule != null) {
				// fieldNames
				Element fieldNameNode = document.createElement(fieldNameKey);
				// The field name is written as number text, and readFilterRule reads it back as an
				// int with a default of 1.
				fieldNameNode.appendChild(document.createTextNode(userFilterRule.getFieldName() + emptyKey));
				rule.appendChild(extraPadding(spaces + 2));
				rule.appendChild(fieldNameNode);
	
				// operator
				Element operatorNode = document.createElement(operatorKey);
				operatorNode.appendChild(document.createTextNode(userFilterRule.getOperator()));
				rule.appendChild(extraPadding(spaces + 2));
				rule.appendChild(operatorNode);
	
				// search string
				Element searchStrNode = document.createElement(searchStrKey);
				searchStrNode.appendChild(document.createTextNode(userFilterRule.getSearchStr()));
				rule.appendChild(extraPadding(spaces + 2));
				rule.appendChild(searchStrNode);
				
				// The padding of depth spaces+1 comes before the rule's closing tag, so that tag
				// lines up with its opening tag.
				rule.appendChild(extraPadding(spaces + 1));
				rules.appendChild(extraPadding(spaces + 1));
				rules.appendChild(rule);
			}
		}
		// The filterRules element is written even when the list is empty, so the reader finds an
		// empty node instead of no node.
		rules.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(rules);
		userFilterNode.appendChild(extraPadding(spaces - 1));

		// Actions	
		Node actions = document.createElement(filterActionsKey);
		List<UserFilterAction> userActions = filter.getActions();
		for(int j=0; j < userActions.size(); j++) {
			Node action = document.createElement(filterActionKey);
			UserFilterAction userFilterAction = userActions.get(j);
			// Null actions are skipped in the same way as null rules.
			if(userFilterAction != null) {
				// action name
				Element actionNameNode = document.createElement(actionNameKey);
				actionNameNode.appendChild(document.createTextNode(userFilterAction.getActionName()));
				action.appendChild(extraPadding(spaces + 2));
				action.appendChild(actionNameNode);
	
				// operator
				Element operatorNode = document.createElement(actionOppKey);
				operatorNode.appendChild(document.createTextNode(userFilterAction.getActionOpp()));
				action.appendChild(extraPadding(spaces + 2));
				action.appendChild(operatorNode);
	
				// value
				Element actionValueNode = document.createElement(actionValueKey);
				actionValueNode.appendChild(document.createTextNode(userFilterAction.getActionValue()));
				action.appendChild(extraPadding(spaces + 2));
				action.appendChild(actionValueNode);
				
				action.appendChild(extraPadding(spaces + 1));
				actions.appendChild(extraPadding(spaces + 1));
				actions.appendChild(action);
			}
		}
		// The filterActions element is always written as well; the padding of spaces-1 after it
		// indents the closing tag of the userFilter.
		actions.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(extraPadding(spaces));
		userFilterNode.appendChild(actions);
		userFilterNode.appendChild(extraPadding(spaces - 1));
	}



	/**
	 * Writes one user as child elements of node, indented at depth 3, with list entries at depth
	 * 4; it returns true once every element has been added.
	 */
	private boolean writeUser(User user, Node node) {
		// email
		Element emailNode = document.createElement(unnamed.h.k(""));
		emailNode.appendChild(document.createTextNode(user.getEmail()));
		node.appendChild(extraPadding(3));
		node.appendChild(emailNode);

		// profileId
		Element profileIdNode = document.createElement(profileIdKey);
		profileIdNode.appendChild(document.createTextNode(user.getProfileId() + emptyKey));
		node.appendChild(extraPadding(3));
		node.appendChild(profileIdNode);
		
		// password
		Element passwordNode = document.createElement(passwordKey);
		// The password is encrypted with the same argument 15 that readUser uses to decrypt;
		// readUser keeps values shorter than 15 characters as they are.
		String encryptedPwd = TGlob.encryptPassword(user.getPassword(), 15);
		passwordNode.appendChild(document.createTextNode(encryptedPwd));
		node.appendChild(extraPadding(3));
		node.appendChild(passwordNode);

		// server name
		Element serverHostNameNode = document.createElement(serverHostKey);
		serverHostNameNode.appendChild(document.createTextNode(user.getServerHostName()));
		node.appendChild(extraPadding(3));
		node.appendChild(serverHostNameNode);

		// report receiver
		Element reportReceiverNode = document.createElement(reportReceiverKey);
		reportReceiverNode.appendChild(document.createTextNode(user.getReportReceiver()));
		node.appendChild(extraPadding(3));
		node.appendChild(reportReceiverNode);

		// report times
		Element reportTimesNode = document.createElement(reportTimesKey);
		reportTimesNode.appendChild(document.createTextNode(user.getReportTimesAsString()));
		node.appendChild(extraPadding(3));
		node.appendChild(reportTimesNode);

		// last notification
		Element lastNotificationNode = document.createElement(lastNotificationKey);
		// The last notification date is stored as number text; readUser parses it with
		// Long.parseLong and uses 0 if it is missing or not a number.
		lastNotificationNode.appendChild(document.createTextNode(user.getLastNotificationDate() + emptyKey));
		node.appendChild(extraPadding(3));
		node.appendChild(lastNotificationNode);

		// Madp PK
		Element madpkNode = document.createElement(madpkKey);
		// readUser treats -3000 as the sign that this element is missing and then picks a madpk in
		// another way.
		madpkNode.appendChild(document.createTextNode(user.getMadpk() + emptyKey));
		node.appendChild(extraPadding(3));
		node.appendChild(madpkNode);

		// timezone
		if(user.getTimezone() != -1) {
			Element timezoneNode = document.createElement(emptyKey);
			timezoneNode.appendChild(document.createTextNode(user.getTimezone() + emptyKey));
			node.appendChild(extraPadding(3));
			node.appendChild(timezoneNode);
		}

		// Config flags
		Element configFlagsNode = document.createElement(configFlagsKey);
		configFlagsNode.appendChild(document.createTextNode(user.getConfigFlags() + emptyKey));
		node.appendChild(extraPadding(3));
		node.appendChild(configFlagsNode);


		// Disk quota
		Node quotaNode = document.createElement(quotaKey); 
		// A null disk quota is replaced by a fixed default string, so the quota element always has
		// text.
		quotaNode.appendChild(document.createTextNode((user.getDiskQuota()==null?unnamed.h.k(""):user.getDiskQuota()) + emptyKey));
		node.appendChild(extraPadding(3));
		node.appendChild(quotaNode);

		
		// Associated emails
		Node associatedEmailsNode = document.createElement(associatedEmailsKey); 
		String[] emails = user.getAssociatedEmails();
		// The array must not be null, since its length is read; null entries are skipped.
		for(int i=0; i < emails.length; i++) {
			if(emails[i] != null) {
				Element associatedEmailNode = document.createElement("email");
				associatedEmailNode.appendChild(document.createTextNode(emails[i]));
				associatedEmailsNode.appendChild(extraPadding(4));
				associatedEmailsNode.appendChild(associatedEmailNode);
			}
		}
		// The associatedEmails element is written even when it has no entries.
		associatedEmailsNode.appendChild(extraPadding(3));
		node.appendChild(extraPadding(3));
		node.appendChild(associatedEmailsNode);
		
		// The buddy and enemy lists are written only when User.isBuddyEnemyDetached() is false; if
		// they are left out, readUser finds no node and adds no entries.
		if(!User.isBuddyEnemyDetached()) {
			// Buddy list
			Node buddyListNode = document.createElement(buddyListKey); 
			String[] buddyList = user.getBuddyList();
			for(int i=0; i < buddyList.length; i++) {
				if(buddyList[i] != null) {
					// Buddy and enemy entries use the same element name; the reader tells them
					// apart only by the parent list element and reads every element child.
					Element buddyNode = document.createElement(searchForKey);
					buddyNode.appendChild(document.createTextNode(buddyList[i]));
					buddyListNode.appendChild(extraPadding(4));
					buddyListNode.appendChild(buddyNode);
				}
			}
			buddyListNode.appendChild(extraPadding(3));
			node.appendChild(extraPadding(3));
			node.appendChild(buddyListNode);
	
			// Enemy list
			Node enemyListNode = document.createElement(enemyListKey); 
			String[] enemyList = user.getEnemyList();
			for(int i=0; i < enemyList.length; i++) {
				if(enemyList[i] != null) {
					Element enemyiNode = document.createElement(searchForKey);
					enemyiNode.appendChild(document.createTextNode(enemyList[i]));
					enemyListNode.appendChild(extraPadding(4));
					enemyListNode.appendChild(enemyiNode);
				} 
			}
			enemyListNode.appendChild(extraPadding(3));
			node.appendChild(extraPadding(3));
			node.appendChild(enemyListNode);
		}

		// User Filters
		Node userFiltersNode = document.createElement(userFiltersKey);		
		List<UserFilter> userFilters = user.getUserFilters();
		// A null filter list leaves out the userFilters element, while an empty list writes an
		// empty one.
		if(userFilters != null) {
			for(int i=0; i < userFilters.size(); i++) {
				UserFilter filter = userFilters.get(i);
				if(filter != null) {
					Node userFilterNode = document.createElement(userFilterKey);
					// Filters are indented at depth 4, so their contents follow the depth plan
					// described at writeFilter.
					writeFilter(userFilterNode, filter, 4);
					userFiltersNode.appendChild(extraPadding(4));
					userFiltersNode.appendChild(userFilterNode);
					
				}
			}
			userFiltersNode.appendChild(extraPadding(3));
			node.appendChild(extraPadding(3));
			node.appendChild(userFiltersNode);
		}
		
		// Padding at depth 2 comes before the user's closing tag, to match the padding saveUsers
		// places before the opening tag.
		node.appendChild(extraPadding(2));
		return true;
	}



	private void readEnemyEmail(User user, Node config) {
		String str = getEmbeddedNodeValue(config);
		// Blank or whitespace-only values are ignored; other values are passed on untrimmed, with
		// null as the second argument.
		if(str != null && str.trim().length() > 0) {
			user.addEmailToEnemyList(str, null);
		}
		
	}

	private void loadUsersFromHolder(UserRepository userRepository) {

		// loadHolder falls back to an empty Holder when the serialized file is missing or cannot
		// be read, and then this loop adds nothing.
		Holder holder = loadHolder();
				
		List<User> users = holder.getUsers();
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.get(i);
			// Each user is stored under its own email, the same key that readUsers uses.
			userRepository.addUser(user.getEmail(), user);
		}
	}

	private boolean restoreBackup(String file) {
		
		File configFile = null;
		// Dated backup zips are tried in a fixed order, with date offsets -2, then -3, then -1,
		// and the first one that exists is used.
		String filename = AppConfig.getConfigPath() + unnamed.h.k("") + TGlob.calculateDateString(-2) + unnamed.h.k(""); 
		
		configFile = new File(filename);
		if(!configFile.exists()) {
			filename = AppConfig.getConfigPath() + unnamed.h.k("") + TGlob.calculateDateString(-3) + unnamed.h.k("");
			configFile = new File(filename);
		}
		if(!configFile.exists()) {
			filename = AppConfig.getConfigPath() + unnamed.h.k("") + TGlob.calculateDateString(-1) + unnamed.h.k("");
			configFile = new File(filename);
		}
		

		// If none of the three dated archives exists, false is returned and the config file is
		// left as it is.
		if(!configFile.exists()) {
			// can not find the configuration file to restore from
			return false;
		}
		
		File origFile = new File(file);
		LoggingFW.log(20000, this, origFile.getName() + unnamed.h.k("") + configFile.getAbsolutePath());
		try {
			// Only the entry named like the original file is extracted into the config folder; a
			// failed extraction is logged but does not stop the parse below.
			ZipUtil.extractZip(configFile.getAbsolutePath(), AppConfig.getConfigPath(), origFile.getName());
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage());		
		}
		// The result comes from parsing configFilePath again, so it depends on what the extraction
		// left in that file.
		return readConfigFile(configFilePath);
	}

	/**
	 * Returns true after reading the serialized Holder or the XML, and false when neither the XML
	 * file nor its dated backup can be parsed; in that case the repository is not changed.
	 */
	public boolean loadUsers(UserRepository userRepository) {		
		
		File configFile = new File(configFilePath);

		// try restoring from backup
		LoggingFW.log(10000, this, unnamed.h.k(""));		
		// This runs before the exists check below, so a file put in place by the restore counts as
		// existing.
		restoreLastBackup(configFilePath);
		
		File file = new File(AppConfig.getConfigPath() + unnamed.h.k(""));
		// The old serialized file is used only when the XML file is still missing and the
		// serialized file exists.
		if(!configFile.exists() && file.exists()) {
			// Config file does not exist, but the old serialized file does, so load from it
			loadUsersFromHolder(userRepository);
			return true;

		} else {
			
			// Because of ||, restoreBackup runs only when the current file fails to parse.
			if(readConfigFile(configFilePath) || restoreBackup(configFilePath)) {
				// read config file
				readUsers(userRepository);
				return true;
			}
		}
		return false;
	}




	private void readUser(User user, Node config) {
		// Config flags default to 0 and the profile id defaults to 1 when their elements are
		// missing.
		user.setConfigFlags(getEmbeddedNodeValueLong(config, configFlagsKey, 0));
		user.setEmail(getEmbeddedNodeValue(config, unnamed.h.k("")));	
		// Each boolean flag is set only when its element is present, so a missing element keeps
		// the User's own default; the flag is true only when the text equals a fixed string.
		if(isNodeFound(config, notifyKey)) {
			user.setNotify(getEmbeddedNodeValue(config, notifyKey).equals(unnamed.h.k("")));
		}
		user.setProfileId(getEmbeddedNodeValueInt(config, profileIdKey, 1));
		user.setReportTimesFromString(getEmbeddedNodeValue(config, reportTimesKey));
		if(isNodeFound(config, activatedKey)) {
			// The opposite rule applies here: any text other than "false" marks the user active.
			user.setActive(!getEmbeddedNodeValue(config, activatedKey).equals("false"));
		}
		// Read PWD
		String pwd = getEmbeddedNodeValue(config, passwordKey);
		// Values shorter than 15 characters, and the directory marker, are stored without
		// decrypting; for example "secret" (6 characters) is kept as it is, and longer values are
		// decrypted with the same 15 used in writeUser.
		if(pwd.length() < 15 || pwd.equals("__PWD_FROM_ACTIVE_DIRECTORY__")) {
			user.setPassword(pwd);
		} else {
			user.setPassword(TGlob.decryptPassword(pwd, 15));
		}
		user.setServerHostName(getEmbeddedNodeValue(config, serverHostKey));
		user.setReportReceiver(getEmbeddedNodeValue(config, reportReceiverKey));
		
		if(isNodeFound(config, whiteListKey)) {
			user.setAddOutboundRecipientsToWhiteList(getEmbeddedNodeValue(config, whiteListKey).equals(unnamed.h.k("")));
		}
		
		if(isNodeFound(config, restrictFriendsKey)) {
			user.setRestrictIncomingToFriendsOnly(getEmbeddedNodeValue(config, restrictFriendsKey).equals(unnamed.h.k("")));
		}
		
		if(isNodeFound(config, allowAssociateKey)) {
			user.setAllowUserToAssociate(getEmbeddedNodeValue(config, allowAssociateKey).equals(unnamed.h.k("")));
		}

		if(isNodeFound(config, skipFilteringKey)) {
			user.setSkipFiltering(getEmbeddedNodeValue(config, skipFilteringKey).equals(unnamed.h.k("")));
		}

		// timezone
		if(isNodeFound(config, emptyKey)) {
			user.setTimezone(getEmbeddedNodeValueInt(config, emptyKey, -1));
		} else {
			user.setTimezone(-1);
		}

		if(isNodeFound(config, quotaKey)) {
			user.setDiskQuota(getEmbeddedNodeValue(config, quotaKey));
		} else {
			user.setDiskQuota(unnamed.h.k(""));
		}
		

		// The value -3000 stands for a missing madpk element; then a directory-marker password
		// gets the default key from MultipleAdManager and any other user gets -2.
		int madpk = getEmbeddedNodeValueInt(config, madpkKey, -3000);
		if(madpk != -3000) {
			user.setMadpk(madpk);

		} else if(user.getPassword().equals("__PWD_FROM_ACTIVE_DIRECTORY__")){
			user.setMadpk(MultipleAdManager.getInstance().getDefaultPk());
		} else {
			user.setMadpk(-2);
		}

		try {
			// The default "0" covers a missing element, and the catch sets 0 for text that is not
			// a number.
			user.setLastNotificationDate(Long.parseLong(getEmbeddedNodeValue(config, lastNotificationKey, "0")));
		} catch (NumberFormatException ex) {
			user.setLastNotificationDate(0L);
		}

		// Associated emails
		Node associatedNode = null;
		// The lists and filters are searched with a depth argument of 2; only element children are
		// read, so padding text nodes are skipped by the node-type check.
		if((associatedNode = goDeepAndGetElementNode(config, associatedEmailsKey, 2)) != null) {
			// found node
			NodeList nodes = associatedNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readAssociatedEmail(user, node);
				}
			}
		}
		

		// Buddy List
		Node buddyListnode = null;
		if((buddyListnode = goDeepAndGetElementNode(config, buddyListKey, 2)) != null) {
			// found node
			NodeList nodes = buddyListnode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readBuddyEmail(user, node);
				}
			}
		}
		
		// Enemy List
		Node enemyListNode = null;
		if((enemyListNode = goDeepAndGetElementNode(config, enemyListKey, 2)) != null) {
			// found node
			NodeList nodes = enemyListNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readEnemyEmail(user, node);
				}
			}
		}

		// User Filters
		Node userFiltersNode = null;
		if((userFiltersNode = goDeepAndGetElementNode(config, userFiltersKey, 2)) != null) {
			// found node
			NodeList nodes = userFiltersNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readUserFilter(user, node);
				}
			}
		}
	}

	
	/**
	 * Falls back to a new Holder when the file is missing, when deserializing throws IOException
	 * or ClassNotFoundException, or when the user list is null; each of these cases except the
	 * missing file is logged.
	 */
	private Holder loadHolder() {
		String file = AppConfig.getConfigPath() + unnamed.h.k("");

		Holder holder = null;
		if(new File(file).exists()) {
			try {
				holder = (Holder) TGlob.deserializeObjectFromFile(false, file);
				if(holder.getUsers() == null) {
					LoggingFW.log(30000, this, unnamed.h.k(""));
					holder = new Holder();
				}
			} catch (IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage());		
				holder = new Holder();
			} catch (ClassNotFoundException ex) {
				LoggingFW.log(40000, this, ex.getMessage());		
				holder = new Holder();
			}
		} else {
			holder = new Holder();
		}
		return holder;
	}
	
	
	/**
	 * Parses the given string into the document instead of reading the config file, and throws
	 * InvalidInputException when the parse fails.
	 */
	public void loadUsersFromXml(UserRepository userRepository, String xml) throws InvalidInputException {		
		if(readConfig(TGlob.strToInputStream(xml))) {
			// read config file
			readUsers(userRepository);
		} else {
			throw new InvalidInputException(unnamed.h.k(""));
		}
	}
	
	private void readUserFilter(User user, Node config) {
		String name = getEmbeddedNodeValue(config, filterNameKey);
		// The match type defaults to 2 when the element is missing, the same value writeFilter
		// writes as text.
		int matchType = getEmbeddedNodeValueInt(config, matchTypeKey, 2);
		
		// create userFilter and add rules
		UserFilter userFilter = new UserFilter();
		userFilter.setFilterName(name);
		userFilter.setMatchType(matchType);
		// The filter is added to the user before its rules and actions are read into userFilter
		// below.
		user.addUserFilter(userFilter);

		// add rules
		Node filterRulesNode = null;
		if((filterRulesNode = goDeepAndGetElementNode(config, filterRulesKey, 2)) != null) {
			// found node
			NodeList nodes = filterRulesNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readFilterRule(userFilter, node);
				}
			}
		}

		// add actions
		Node filterActionsNode = null;
		if((filterActionsNode = goDeepAndGetElementNode(config, filterActionsKey, 2)) != null) {
			// found node
			NodeList nodes = filterActionsNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					readFilterAction(userFilter, node);
				}
			}
		}
		
	}

	private void readBuddyEmail(User user, Node config) {
		String str = getEmbeddedNodeValue(config);
		if(str != null && str.trim().length() > 0) {
			user.addEmailToBuddyList(str, null);
		}
		
	}

	private void readFilterRule(UserFilter filter, Node config) {
		UserFilterRule rule = new UserFilterRule();
		// Every element child becomes a rule even if its fields are missing; the field name then
		// defaults to 1.
		rule.setFieldName(getEmbeddedNodeValueInt(config, fieldNameKey, 1));
		rule.setOperator(getEmbeddedNodeValue(config, operatorKey));	
		rule.setSearchStr(getEmbeddedNodeValue(config, searchStrKey));
		filter.addUserRule(rule);		
	}


	private void readFilterAction(UserFilter filter, Node config) {
		// This object holds a filter action; its three values are read as plain strings with no
		// defaults.
		UserFilterAction rule = new UserFilterAction();
		rule.setActionName(getEmbeddedNodeValue(config, actionNameKey));
		rule.setActionOpp(getEmbeddedNodeValue(config, actionOppKey));	
		rule.setActionValue(getEmbeddedNodeValue(config, actionValueKey));
		filter.addUserAction(rule);		
	}
	
	
	/**
	 * Read users from XML
	 */
	private void readUsers(UserRepository userRepository) {

		Node root = null;
		// Looks for the users element from the document root with a depth argument of 5; if it is
		// not found, no users are added.
		if((root = goDeepAndGetElementNode(usersKey, 5)) != null) {
			NodeList nodes = root.getChildNodes();
		
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Each user element gets a new User, which goes into the repository under its
					// email once readUser has filled it.
					User user = new User();
					readUser(user, node);
					userRepository.addUser(user.getEmail(), user);
				}
			}			
		} 
	}


	private void readAssociatedEmail(User user, Node config) {
		String email = getEmbeddedNodeValue(config);
		// Null or blank entries are dropped before any check.
		if(email == null || email.trim().length() == 0) {
			return;
		}
		
		// When this system property matches a fixed value, the address is added without
		// validation.
		if(System.getProperty("ignore.local.invalid.associations", "false").equals(unnamed.h.k(""))) {
			// forget about validating the account
			user.addAssociatedEmail(email);
			return;
		}
		
		// If not, the address must pass EmailAddressUtil.isValidAddress and must not end with a
		// fixed suffix; addresses that fail are skipped without being logged.
		if(!EmailAddressUtil.isValidAddress(email) || email.endsWith(unnamed.h.k(""))) {
			// skip invalid addresses and addresses with the excluded suffix
			return;
		}

		user.addAssociatedEmail(email);		
	}
}
