/*
 * Adds and deletes users and sets which file bundles each user is linked to. The action comes from
 * the "st" request parameter, and each path ends on either the ManageUsers.jsp list or the
 * ModifyUser.jsp bundle picker. Every change goes through the UserConfigStore singleton: users or
 * their bundle lists are edited there, then saveConfig stores the result. A TrialManager check
 * runs before any of this and can pass the whole request to another operation.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.bean.FileBundleHolder;
import com.velronia.syntail.bean.UserHolder;
import com.velronia.syntail.support.TrialManager;
import com.velronia.syntail.support.UserConfigStore;

import java.util.ArrayList;
import java.util.List;

public class ManageUsers extends WorkerHandler {
	

	/**
	 * Handle the operation
	 */
	@Override
	public boolean handle() {
		TrialManager tm = new TrialManager();
		String s = tm.decorate("SampleBean");
		// Unless decorate returns its argument unchanged, the request goes to the operation named
		// by TrialManager.watermark and no user action runs.
		if(s.equals("SampleBean") == false) {
			worker.processRequest(TrialManager.watermark, request, response);
			return true;
		}

		String st = request.getParameter("st");
		if(st != null && st.equals("addfb")) {
			// -------------------------
			// Add a new user
			// -------------------------
			String id = request.getParameter("fullName");
			String email = request.getParameter("email");
			String password = request.getParameter("password");
			StringBuffer errMsg = new StringBuffer();

			if(id == null || id.trim().length() == 0) {
				errMsg.append("<li>Full name cannot be left blank</li>");
			}
			if(email == null || email.trim().length() == 0) {
				errMsg.append("<li>Email cannot be left blank</li>");
			}
			if(password == null || password.trim().length() == 0) {
				errMsg.append("<li>Password cannot be left blank</li>");
			}
			
			// All three fields are checked before this point, so one reply lists every blank
			// field. On any error nothing is saved, but the user list is still shown with the
			// message.
			if(errMsg.length() > 0) {
				request.setAttribute("errorMsg", "<ul>" + errMsg.toString() + "</ul>");
			}
			else {
				UserHolder user = new UserHolder();
				user.setEmail(email);
				user.setFullName(id);
				user.setPassword(password);
				UserConfigStore.getInstance().saveUser(user);
				UserConfigStore.getInstance().saveConfig();
			}

			showUsers();
		}
		else if(st != null && st.equals("addFileBundle")) {
			showAddFileBundle();
		}
		else if(st != null && st.equals("saveAFB")) {
			// ---------------------------------------------------------
			// A new file bundle is associated with this user. 
			// If button label is "Add selected" then the selected file
			// bundle is added to the existing file bundles. Otherwise
			// all existing file bundles are removed and ALL available
			// file bundles are associated
			// ---------------------------------------------------------
			String email = request.getParameter("email");
			String btnLabel = request.getParameter("btnSubmit");
			LoggingFW.log(20000, this, "Button value: " + btnLabel);
			try {
				// The label is matched case-insensitively, and any other label replaces the user's
				// bundles. A missing label or a non-numeric fileBundle value throws, ending in the
				// catch below with an internal server error page.
				if(btnLabel.equalsIgnoreCase("Add selected")) {
					String pk = request.getParameter("fileBundle");
					FileBundleHolder fbh = UserConfigStore.getInstance().findFileBundle(Long.parseLong(pk));
					UserHolder uh = UserConfigStore.getInstance().findUser(email, null);
					if( (uh != null) && (fbh != null) ) {
						List<FileBundleHolder> list = uh.getAssociatedFolders();
						// The user's list is changed in place. The store is saved only when the
						// bundle is not already there by equals, so repeated submits add no
						// duplicates.
						if(list.contains(fbh) == false) {
							list.add(fbh);
							UserConfigStore.getInstance().saveConfig();
						}
					}
					else {
						LoggingFW.log(40000, this, "Cannot save a new association. Either user or file bundle is invalid.");
					}
				}
				else {
					// Remove all associations and add all file bundles
					UserHolder uh = UserConfigStore.getInstance().findUser(email, null);
					if(uh != null) {
						List<FileBundleHolder> list = uh.getAssociatedFolders();
						// Clearing first makes the user's list exactly the store's bundle list,
						// with nothing left over from before.
						list.clear();
						list.addAll(UserConfigStore.getInstance().getFileBundles());
						UserConfigStore.getInstance().saveConfig();
					}
				}
				showUsers();
			} catch (Exception exc) {
				LoggingFW.log(40000, this, "Unable to fetch existing file bundle. " + exc.getMessage());
				displayInternalServerError();
			}
		}
		else if(st != null && st.equals("remove")) {
			String id = request.getParameter("id");
			if(id != null) {
				UserConfigStore.getInstance().deleteUser(id);
				UserConfigStore.getInstance().saveConfig();
			}
			showUsers();
		}
		else if(st != null && st.equals("removeFB")) {
			removeFileBundle();
		}
		else {
			showUsers();
		}
		return false;
	}
	

	/**
	 * Remove a file bundle
	 */
	private void removeFileBundle() {
		String email = request.getParameter("email");
		long pk = 0;
		// A missing or non-numeric pk leaves 0, so nothing is removed unless a linked bundle has
		// key 0.
		try { pk = Long.parseLong(request.getParameter("pk")); } catch (Exception exc) {}

		UserHolder uh = UserConfigStore.getInstance().findUser(email, null);
		if(uh != null) {
			List list = uh.getAssociatedFolders();
			// Only the first bundle with a matching key is removed, and the store is saved only
			// when something was removed.
			for (int i = 0; i < list.size(); i++) {
				if(((FileBundleHolder)list.get(i)).getPkNumber() == pk) {
					list.remove(i);
					UserConfigStore.getInstance().saveConfig();
					break;
				}
			}
		}
		
		showUsers();
	}
	

	/**
	 * Show all file bundles as options for associating with a user
	 */
	private void showAddFileBundle() {
		List list = UserConfigStore.getInstance().getFileBundles();
		List<String> op = new ArrayList<String>(list.size());
		for (int i = 0; i < list.size(); i++) {
			// The option value is the bundle's key, the same number that saveAFB parses with
			// Long.parseLong. Every bundle is listed, including ones the user already has.
			op.add("<option value='" + ((FileBundleHolder)list.get(i)).getPkNumber() + "'>" + ((FileBundleHolder)list.get(i)).getFriendlyName() + "</option>");
		}
		request.setAttribute("bundles", op);
		dispatchToJsp("ModifyUser.jsp");
	}

	
	/**
	 * Show existing users
	 */
	private void showUsers() {
		request.setAttribute("users", UserConfigStore.getInstance().getUsers());
		request.setAttribute("showFileOpenDlg", "true");
		dispatchToJsp("ManageUsers.jsp");
	}
}
