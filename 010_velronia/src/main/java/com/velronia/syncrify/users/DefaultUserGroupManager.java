package com.velronia.syncrify.users;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * A class to load/save and manage the user groups settings.
 */
public class DefaultUserGroupManager extends XmlConfigFile implements UserGroupManager {

	private static DefaultUserGroupManager instance = null;

	private static final String GROUP_ELEMENT = "group";
	private static final String USERS_GROUPS_ELEMENT = "usersGroups";
	
	private List<DefaultUserGroupHolder> groups;
			
	private DefaultUserGroupManager() {
		reload();
	}

	/** 
	 * Adds the given group; null groups and groups with an id of 0 or less are ignored
	 * @param group
	 */
	public void addUserGroup(DefaultUserGroupHolder group) {
		if ( group == null) return;
		if ( group.getGroupId() <= 0 ) return;
		groups.add(group);
	}
	
	/**
	 * Replaces the info for the given group id with the new information
	 * @param group
	 */
	public void modifyUserGroup(DefaultUserGroupHolder group) {
		for ( int i=0; i < groups.size(); i++) {
			if ( groups.get(i).getGroupId() == group.getGroupId()) {
				groups.set(i, group);
				return;
			}
		}
	}
	
	/**
	 * Removes the group with the given id; the default group cannot be removed
	 * @param groupId
	 */
	public void removeUserGroup(int groupId) {
		if ( groupId <= 0) return;
		for ( int i=groups.size()-1; i >=0; i--) {
			if ( groups.get(i).getGroupId() == groupId) {
				groups.remove(i);
			}
		}		
	}

	/**
	 * Returns a sorted list of beans for all groups, optionally with the number of users in each group
	 */
	public List<UserGroupBean> getUserGroupHolders(boolean computeUserCount) {
		
		List<UserGroupBean> rez = new ArrayList<UserGroupBean>();
		for ( DefaultUserGroupHolder aBean: groups) rez.add(new UserGroupBean(aBean));
		if ( computeUserCount ) computeUserCount(rez);
		Collections.sort(rez);
		return rez;
	}
		
	/** 
	 * Fetches the user group based on the group id provided. Falls back to the default group.
	 * @param groupId
	 * @return 
	 */
	public DefaultUserGroupHolder fetchUserGroup(int groupId) {
		DefaultUserGroupHolder defaultGroup = null;
		for (DefaultUserGroupHolder aGroup : groups) {
			if ( aGroup.getGroupId() == groupId) return aGroup;
			if ( aGroup.getGroupId() == 0) defaultGroup = aGroup;		// remember the default one, in case no group has the id
		}
		return defaultGroup;
	}

	/** 
	 * Fetches the user group based on the manager email and the manager password. Since more than one group may belong
	 * to the same email, we return the first one we found. A null password matches any group of that email.
	 * @param userId
	 * @param password 
	 * @return 
	 */
	public DefaultUserGroupHolder fetchUserGroup(String userId, String password) {
		
		DefaultUserGroupHolder aGroup = null;
		for ( Iterator<DefaultUserGroupHolder> iter = groups.iterator(); iter.hasNext();) {
			aGroup = iter.next();
			if ( aGroup.getManagerEmail().equalsIgnoreCase(userId)) {
				if ( password == null) return aGroup;
				if ( password.equals(aGroup.getPassword())) return aGroup;
			}		
		}	
		return null;
	}

	/**
	 * Counts the users belonging to each of the given groups.
	 * 
	 * @param groupBeans list of UserGroupBean
	 */
	public static void computeUserCount(List<UserGroupBean> groupBeans) {
		List<UserBean> userBeans = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		for ( UserBean aUserBean : userBeans) {
			// Count the user in its group
			for ( UserGroupBean aGroupBean : groupBeans) {
				if ( aGroupBean.getGroupId() == aUserBean.getGroupId()) {
					aGroupBean.incrementUserCount();		
				}
			}		
		}			
	}

	public static DefaultUserGroupManager getInstance() {
		if (instance == null) instance = new DefaultUserGroupManager();
		return instance;
	}
	
	public void reload() {
		groups = new ArrayList<DefaultUserGroupHolder>();
		loadGroupsFromConfig();		
		addDefaultGroupIfMissing();		
	}
	
	/** If the default group (a group with ID 0) is not avaialble in the list, we will simply add it */
	private void addDefaultGroupIfMissing() {
		boolean needDefaultGroup = true;
		for (DefaultUserGroupHolder group : groups ) {
			if ( group.getGroupId() == DefaultUserGroupHolder.DEFAULT_GROUP_ID ) {
				needDefaultGroup = false;
				break;
			}				
		}
		if ( needDefaultGroup) {
			DefaultUserGroupHolder defaultGroupHolder = new DefaultUserGroupHolder();
			defaultGroupHolder.setGroupId(DefaultUserGroupHolder.DEFAULT_GROUP_ID);
			defaultGroupHolder.setGroupName(DefaultUserGroupHolder.DEFAULT_GROUP_NAME);
			defaultGroupHolder.setManagerEmail(AppConfig.getInstance().getStringValue("adminEmail"));
			defaultGroupHolder.setPassword(CommonUtils.randomString(20));
			groups.add(defaultGroupHolder);
		}		
	}
	
	/** Loads the groups from the config file into memory */
	private boolean loadGroupsFromConfig() {
		
		if (! (new File(getUserGroupConfigFileName())).exists()) return false;
		if (!readConfigFile(getUserGroupConfigFileName()) ) return false;
		
		Node root = goDeepAndGetElementNode(USERS_GROUPS_ELEMENT, 2);
		if (root != null ) {
			NodeList groupNodes = root.getChildNodes();
			for (int i=0; i < groupNodes.getLength(); i++ ) {
				Node aGroupNode = groupNodes.item(i);
				if ( aGroupNode.getNodeType() != Node.ELEMENT_NODE ) continue;
				
				DefaultUserGroupHolder group = new DefaultUserGroupHolder(); 
				group.setGroupId(getEmbeddedNodeValueInt(aGroupNode, DefaultUserGroupHolder.GROUP_ID, -1));
				group.setGroupName(getEmbeddedNodeValue(aGroupNode, DefaultUserGroupHolder.GROUP_NAME));
				group.setManagerEmail(getEmbeddedNodeValue(aGroupNode, DefaultUserGroupHolder.MANAGER_EMAIL));
				group.setPassword(getEmbeddedPassword(aGroupNode, DefaultUserGroupHolder.PASSWORD));
				group.setRepTime(getEmbeddedNodeValue(aGroupNode, DefaultUserGroupHolder.REPORT_TIME));
				if ( group.getGroupId() >= 0) groups.add(group);
			}
		}
		return true;		
	}
	
	/** Saves the groups to the config file */
	/* (non-Javadoc)
	 * @see com.velronia.syncrify.users.UserGroupManager#save()
	 */
	@Override
	public boolean save() {		
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + getUserGroupConfigFileName());		
		document = createNewDocument();				
		Element rootNode = document.createElement(StringDecoder.decode(""));		
		document.appendChild(rootNode);		
		Element groupsNode = document.createElement(USERS_GROUPS_ELEMENT);
		for ( int i=0; i < groups.size(); i++) {			
			Element groupNode = document.createElement(GROUP_ELEMENT);
			writeGroupElement(groups.get(i), groupNode);
			groupsNode.appendChild(groupNode);
		}		
		rootNode.appendChild(groupsNode);
		savePretty(new File(getUserGroupConfigFileName()));
		BackupScheduler.getInstance().runPrimaryConfigBackups();		// Makes a backup from config files every time it's modified.
		return true;
	}
	
	/** 
	 * Adds the given group holder to the Element Node passed to this method.
	 * 	@param groupHolder bean to be written
	 * 	@param node to add XML elements to 
	 */
	private void writeGroupElement(DefaultUserGroupHolder groupHolder, Element node) {		
		addElementWithValue(node, DefaultUserGroupHolder.GROUP_ID, "" + groupHolder.getGroupId());
		addCDATAElementWithValue(node, DefaultUserGroupHolder.GROUP_NAME, 	groupHolder.getGroupName());
		addElementWithValue(node, DefaultUserGroupHolder.MANAGER_EMAIL, groupHolder.getManagerEmail());
		addPasswordElement(node, DefaultUserGroupHolder.PASSWORD, groupHolder.getPassword());
		addElementWithValue(node, DefaultUserGroupHolder.REPORT_TIME, groupHolder.getRepTime());
	}	
	
	public static String getUserGroupConfigFileName() {
		return StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");   
	}
	
	/** 
	 * Generates a list of all user groups as HTML options, sorted by name, marking the given group
	 */
	public String getHtmlOptions(int currGroup) {
		
		StringBuffer theGroupNames = new StringBuffer();
		List<UserGroupBean> groupBeans = getUserGroupHolders(false);
		
		Collections.sort(groupBeans, new Comparator<UserGroupBean>() {
			public int compare(UserGroupBean o1, UserGroupBean o2) {
				return o1.getGroupName().compareTo(o2.getGroupName());
			}		
		});
		
		for (UserGroupBean aGroupBean : groupBeans) {
	       
			String selectedToken = "";
			if ( currGroup == aGroupBean.getGroupId()) selectedToken = StringDecoder.decode("");
			theGroupNames.append(StringDecoder.decode("")).append(aGroupBean.getGroupId()).append("" + "\"").		
				append(selectedToken).append(StringDecoder.decode("")).
				append(aGroupBean.getGroupName()).			
				append(StringDecoder.decode("")).append("\r\n");				
		}
		return theGroupNames.toString();		
	}
}
