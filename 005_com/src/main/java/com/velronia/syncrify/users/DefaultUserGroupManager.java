package com.velronia.syncrify.users;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class loads a list of user groups from an XML file on the file system. It is assumed that group ID
 * are somehow predefined.
 *
 */
public class DefaultUserGroupManager extends XmlConfigFile implements UserGroupManager {

	
	private static final String USER_GROUPS_TAG = "usersGroups";
	private static final String GROUP_TAG = "group";

	private static DefaultUserGroupManager instance = null;
	private List<DefaultUserGroupHolder> groupHolders;

	/**
	 * Ensures that a group definition with the default group id always exists.
	 */
	private void ensureDefaultGroup() {

		for ( DefaultUserGroupHolder aGroup : groupHolders) {
			if ( aGroup.getGroupId() == DefaultUserGroupHolder.DEFAULT_GROUP_ID) {
				// We do have a group with group id 0 already
				return;
			}
		}
		// We do not have a group with group id zero. Therefore, create a new group
		DefaultUserGroupHolder defaultGroup = new DefaultUserGroupHolder();
		defaultGroup.setGroupId(DefaultUserGroupHolder.DEFAULT_GROUP_ID);
		defaultGroup.setGroupName(DefaultUserGroupHolder.DEFAULT_GROUP_NAME);
		defaultGroup.setManagerEmail(AppConfig.getInstance().getStringValue("adminEmail"));
		defaultGroup.setPassword(CommonUtil.randomAlphanumeric(20));
		
		groupHolders.add(defaultGroup);
	}
	/**
	 * This method returns an instance of the <code>UserGroupHolder</code>
	 * 
	 * @param managerEmail
	 * @param password
	 *        If password is not specified or null, then it is not checked.
	 * @return <code>UserGroupHolder</code> instance
	 */
	@Override
	public DefaultUserGroupHolder fetchUserGroup(String managerEmail, String password) {

		for (DefaultUserGroupHolder aGroup : groupHolders) {
			if (aGroup.getManagerEmail().equalsIgnoreCase(managerEmail)) {
				if ( password == null) {
					return aGroup;
				} else {
					if ( password.equals(aGroup.getPassword())) {
						return aGroup;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void removeUserGroup (int groupId) {
		
		if ( groupId <= 0)
			return; 
		
		for (int i=groupHolders.size()-1; i >= 0; i--) {
			if ( groupHolders.get(i).getGroupId() == groupId) {
				groupHolders.remove(i);
			}
		}
	}
	
	@Override
	public boolean save() {

		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + getUserGroupConfigFileName());
		document = createNewDocument();
		Node root = document.createElement(StringDecoder.xorDecode(""));
		document.appendChild(root);

		Node userGroups = document.createElement(USER_GROUPS_TAG);

		for (int i=0; i < groupHolders.size(); i++) {
			Element groupElement = document.createElement(GROUP_TAG);

			writeGroupElement(groupHolders.get(i), groupElement);

			userGroups.appendChild(groupElement);
		}
		root.appendChild(userGroups);
		savePretty(new File(getUserGroupConfigFileName()));

		BackupManager.getInstance().backupPluginFiles();
		return true;
	}

	public static void computeUserCount(List<UserGroupBean> groups) {

		List<UserBean> users = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		
		for (UserBean user: users) {
			for (UserGroupBean group : groups) {
				if ( group.getGroupId() == user.getGroupId()) {
					group.incrementUserCount();
				}
			}
		}
	}
	
	public static DefaultUserGroupManager getInstance() {

		if (instance == null) {
			instance = new DefaultUserGroupManager();
		}
		return instance;
	}

	/**
	 * Returns the group with the given id, or the default group if no such group exists.
	 */
	@Override
	public DefaultUserGroupHolder fetchUserGroup(int groupId) {

		DefaultUserGroupHolder defaultGroup = null;
		for (DefaultUserGroupHolder aGroup : groupHolders) {

			if (aGroup.getGroupId() == groupId) {
				return aGroup;
			}
			if ( aGroup.getGroupId() == DefaultUserGroupHolder.DEFAULT_GROUP_ID) {
				defaultGroup = aGroup;
			}
		}
		return defaultGroup;
	}

	/*
	 * Constructor
	 */
	private DefaultUserGroupManager() {

		reload();
	}

	@Override
	public List<UserGroupBean> getUserGroupHolders(boolean calculateUserCount) {

		List<UserGroupBean> groups = new ArrayList<UserGroupBean>();
		for (DefaultUserGroupHolder aGroup : groupHolders) {
			groups.add(new UserGroupBean(aGroup));
		}
		if ( calculateUserCount)
			computeUserCount(groups);
		
		Collections.sort(groups);
		return groups;
	}

	@Override
	public void modifyUserGroup(DefaultUserGroupHolder group) {

		for (int i = 0; i < groupHolders.size(); i++) {
			if (groupHolders.get(i).getGroupId() == group.getGroupId()) {
				groupHolders.set(i, group);
				return;
			}
		}
	}

	private void writeGroupElement(DefaultUserGroupHolder aUser, Element rootElement) {

		addElementWithValue(rootElement, DefaultUserGroupHolder.GROUP_ID, aUser.getGroupId() +"");
		addCDATAElementWithValue(rootElement, DefaultUserGroupHolder.GROUP_NAME, aUser.getGroupName());
		addElementWithValue(rootElement, DefaultUserGroupHolder.MANAGER_EMAIL, aUser.getManagerEmail());
		addPasswordElement(rootElement, DefaultUserGroupHolder.PASSWORD, aUser.getPassword());
		addElementWithValue(rootElement, DefaultUserGroupHolder.REPORT_TIME, aUser.getRepTime());
	}

	@Override
	public void addUserGroup(DefaultUserGroupHolder group) {

		if (group == null) {
			return;
		}
		if (group.getGroupId() <= 0) {
			return;
		}
		groupHolders.add(group);
	}

	@Override
	public String getHtmlOptions(int selectedGroupId) {

		StringBuffer sb = new StringBuffer();
		List<UserGroupBean> userGroupHolders = getUserGroupHolders(false);

		// Sort it in the group name
		Collections.sort(userGroupHolders, new Comparator<UserGroupBean> () {

			@Override
			public int compare(UserGroupBean o1, UserGroupBean o2) {

				return o1.getGroupName().compareTo(o2.getGroupName());
			}
		});
		
		for (UserGroupBean aGroup : userGroupHolders) {
			String txt = "";
			if (selectedGroupId == aGroup.getGroupId()) {
				txt = StringDecoder.xorDecode("");
			}
			sb.append(StringDecoder.xorDecode("")).append(aGroup.getGroupId()).append("\"").append(txt).append(StringDecoder.xorDecode(""))
					.append(aGroup.getGroupName()).append(StringDecoder.xorDecode("")).append("\r\n");
		}
		return sb.toString();
	}

	@Override
	public void reload() {

		// First create a list to store group holders
		groupHolders = new ArrayList<DefaultUserGroupHolder>();
		
		loadUserGroups();
		ensureDefaultGroup();
	}

	/**
	 * @return user group configuration file name with absolute path
	 */
	public static String getUserGroupConfigFileName() {

		StaticConfig conf = StaticConfig.getInstance();
		return conf.getConfigFolder() + StringDecoder.xorDecode("");
	}

	/**
	 * @return <code>boolean</code> indicating whether the operation was successful or not.
	 */
	private boolean loadUserGroups() {

		if (!new File(getUserGroupConfigFileName()).exists()) {

			// Since this is an optional file, it is perfectly normal if it
			// is missing.
			return false;
		}
		if (!readConfigFile(getUserGroupConfigFileName())) {
			return false;
		}

		// Locate the node holding the groups
		Node userGroupsElm = goDeepAndGetElementNode(USER_GROUPS_TAG, 2);

		// first go two levels deep and see if the <usersGroups> tag can be located. If it cannot, nothing is loaded.
		if (userGroupsElm != null) { // Yes, we have found the new tag

			// the number of children represent the number of groups
			NodeList groups = userGroupsElm.getChildNodes();
			for (int i = 0; i < groups.getLength(); i++) {

				Node aGroup = groups.item(i);

				// check to see if this is an element node
				if (aGroup.getNodeType() == Node.ELEMENT_NODE) {

					DefaultUserGroupHolder aGroupHolder = new DefaultUserGroupHolder();

					aGroupHolder.setGroupId(getEmbeddedNodeValueInt(aGroup, DefaultUserGroupHolder.GROUP_ID, -1));
					aGroupHolder.setGroupName(getEmbeddedNodeValue(aGroup, DefaultUserGroupHolder.GROUP_NAME));
					aGroupHolder.setManagerEmail(getEmbeddedNodeValue(aGroup, DefaultUserGroupHolder.MANAGER_EMAIL));
					aGroupHolder.setPassword(getEmbeddedPassword(aGroup, DefaultUserGroupHolder.PASSWORD));
					aGroupHolder.setRepTime(getEmbeddedNodeValue(aGroup, DefaultUserGroupHolder.REPORT_TIME));

					if ( aGroupHolder.getGroupId() >= 0) {
						groupHolders.add(aGroupHolder);
					}
				}
			}
		} else {
			return true;
		}
		return true;
	}
}
