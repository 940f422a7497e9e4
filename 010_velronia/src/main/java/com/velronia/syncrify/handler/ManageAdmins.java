/*
 * Maintains admin accounts held by SecurityManager. The action parameter selects add or update,
 * and every path then ends in listAdmins. listAdmins builds one AdminUserBean per user with its IP
 * restriction and dispatches a JSP. addAdmin and updateAdmins report rejections by setting a
 * request attribute before returning, and persist through saveConfig.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.bean.AdminUserBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Page to display admins page
 */
public class ManageAdmins extends SyncrifyHandler {

	protected void dealWithIt(){

		String action = request.getParameter(StringDecoder.decode(""));
		// The listing runs after the add or update, so the page reflects the change just made.
		if (action != null && action.equals(StringDecoder.decode(""))){
			addAdmin();
			listAdmins();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))){  // Save changes to existing admins
			updateAdmins();
			listAdmins();
			
		} else {
			listAdmins();
		}
	}

	private void listAdmins(){
		// A null user array gives an empty list rather than an error.
		String [] uids = SecurityManager.getInstance().getAllUsers();
		List list = new ArrayList();
		if (uids != null){
			for (int i=0; i<uids.length; i++){
				AdminUserBean au = new AdminUserBean();
				au.setUserId(uids[i]);
				au.setIpRestrictions(SecurityManager.getInstance().getIPRestriction(uids[i]));
				list.add(au);
			}
		}
		
		request.setAttribute(StringDecoder.decode(""), list);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	private void addAdmin(){
		
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		String ipRestrictions = request.getParameter("");
		
		if (uid == null || uid.trim().length() == 0 || pwd == null || pwd.trim().length() == 0){
			request.setAttribute("", StringDecoder.decode(""));
			return;
		}
		
		// Any level of 0 or more stops the add; only a negative level lets the uid reach addUser
		// with level 2.
		int level = SecurityManager.getInstance().getUserLevel(uid);
		if (level >= 0){
			request.setAttribute("", StringDecoder.decode(""));
			return;
		}
		
		SecurityManager.getInstance().addUser(uid, pwd, ipRestrictions, 2);

		// Persist the new admin
		SecurityManager.getInstance().saveConfig();		
	}
	
	private void updateAdmins(){
		// substring(4) strips the first four characters to get the uid; e.g. the parameter name
		// xxxxalice gives alice.
		List params = getParameterNamesStartingWith(StringDecoder.decode(""));
		boolean userChanged = false;
		
		for (int i=0; i<params.size(); i++){
			String uid = ((String) params.get(i)).substring(4);

			String iprest = request.getParameter(StringDecoder.decode("") + uid);
			String pwd = request.getParameter(StringDecoder.decode("") + uid);
			boolean deleteUser = request.getParameter(StringDecoder.decode("") + uid) != null;			
			
			if (deleteUser){
				// Deletion is refused while at most one level-2 user remains. Returning here also
				// skips removeDuplicateUsers and saveConfig for any changes made earlier in the
				// loop.
				if (SecurityManager.getInstance().getUserCountForALevel(2) <= 1){
					request.setAttribute("", StringDecoder.decode(""));
					return;
				}
				SecurityManager.getInstance().removeUser(uid);
				userChanged = true;
				
			} else {
				if (pwd != null && pwd.trim().length() > 0){
					// A password change also passes the IP restriction. alterIPRestriction then
					// runs as well whenever iprest is non-null.
					SecurityManager.getInstance().alterPwd(uid, pwd, iprest);
					userChanged = true;
				}
				
				if (iprest != null){
					SecurityManager.getInstance().alterIPRestriction(uid, iprest);
					userChanged = true;
				}				
			}
		}
		
		// Runs after every completed loop, but the result is persisted only when userChanged is
		// true.
		SecurityManager.getInstance().removeDuplicateUsers();
		
		/*
		 * Multiple users can be deleted at once, but their config won't be saved one by
		 * one. Config is saved at the end if something was actually deleted or changed
		 */
		if (userChanged){
			SecurityManager.getInstance().saveConfig();
		}
	}
}
