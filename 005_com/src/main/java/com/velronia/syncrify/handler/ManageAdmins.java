/*
 * Serves the admin-user page through SecurityManager. An action parameter selects addAdmin or
 * updateAdmins, and every path then ends in showAdmins, which builds AdminUserBean entries with
 * each id and IP restriction and dispatches them to a JSP. Problems reach the page as a request
 * attribute rather than as exceptions.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.bean.AdminUserBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Manages the admin users: lists, adds, updates and removes them.
 */
public class ManageAdmins extends SyncrifyHandler{

	/**
	 * Displays the Admin Users on web page.
	 */
	private void showAdmins() {
		// A null user array yields an empty bean list, so the JSP always receives a list.
		String[] adminUsers = SecurityManager.getInstance().getAllUsers();
		List<AdminUserBean> beans = new ArrayList<AdminUserBean>();
		if (adminUsers != null) {
			for (int i = 0; i < adminUsers.length; i++) {				
				AdminUserBean bean = new AdminUserBean();
				bean.setUserId(adminUsers[i]);
				bean.setIpRestrictions(SecurityManager.getInstance().getIPRestriction(adminUsers[i]));
				beans.add(bean);
			}
		}
		request.setAttribute(StringDecoder.decode(""), beans);
		dispatchToJsp(StringDecoder.decode(""));
	}	
	
	private void addAdmin() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		String ipRestrictions = request.getParameter("");		
		if (uid != null && uid.trim().length() != 0 && pwd != null && pwd.trim().length() != 0) {
			// An id whose level is zero or more is not added again. Only a negative level leads to
			// addUser at level 2 followed by an immediate saveConfig.
			if (SecurityManager.getInstance().getUserLevel(uid) >= 0) {
				request.setAttribute("", StringDecoder.decode(""));
			}else {				
				SecurityManager.getInstance().addUser(uid, pwd, ipRestrictions, 2);
				SecurityManager.getInstance().saveConfig();
			}
		}else {
			// A blank uid or password only sets an error attribute and changes nothing.
			request.setAttribute("", StringDecoder.decode(""));
		}
		
	}
	
	@Override
	protected void dealWithIt() {		
		String action = request.getParameter(StringDecoder.decode("")); 
		if (action != null && action.equals(StringDecoder.decode(""))) {
			addAdmin();
			showAdmins();
		}else if (action != null && action.equals(StringDecoder.decode(""))) {
			updateAdmins();
			showAdmins();
		}else {
			showAdmins();			
		}
	}

	/**
	 * Updates the admin users: deletes the marked ones, otherwise changes
	 * password and IP restriction where given. The last admin cannot be deleted.
	 */
	private void updateAdmins() {
		// Each matching parameter name carries a user id after its first four characters; for
		// example, "abcdjoe" yields "joe". That id then keys the restriction, password and delete
		// parameters.
		List<String> parameters = getParameterNamesStartingWith(StringDecoder.decode(""));
		boolean needToWriteConfig = false;
		String userId;
		String ipRestrictions;
		String pwd;
		boolean delete;
		
		for (int i = 0 ; i < parameters.size(); i++){
			userId = parameters.get(i).substring(4);
			ipRestrictions = request.getParameter(StringDecoder.decode("")+userId);
			pwd = request.getParameter(StringDecoder.decode("")+userId);
			delete = request.getParameter(StringDecoder.decode("")+userId) != null;
			
			if (delete) {
				// The guard counts level-2 users, not the level of userId, and refuses deletion
				// when at most one remains. The return also skips removeDuplicateUsers and
				// saveConfig for this request.
				if (SecurityManager.getInstance().getUserCountForALevel(2) <= 1) {
					request.setAttribute("", StringDecoder.decode(""));
					return;
				}
				SecurityManager.getInstance().removeUser(userId);
				needToWriteConfig = true;
			}else{
				// A blank password leaves the password alone. A non-null restriction is applied
				// even when it is empty.
				if (pwd != null && pwd.trim().length() > 0) {
					SecurityManager.getInstance().alterPwd(userId, pwd, ipRestrictions);
					needToWriteConfig = true;
				}
				if (ipRestrictions != null) {
					SecurityManager.getInstance().alterIPRestriction(userId, ipRestrictions);
					needToWriteConfig = true;
				}
			}
		}
		// This runs even when nothing changed, but its effect is only saved if another change set
		// the write flag.
		SecurityManager.getInstance().removeDuplicateUsers();
		
		if (needToWriteConfig) {
			SecurityManager.getInstance().saveConfig();
		}

	}
}
