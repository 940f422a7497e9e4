/*
 * Keeps the list of repository path exceptions held by SettingsStore. dealWithIt reads an action
 * parameter and sends the request to adding an entry, removing an entry, or only showing the list.
 * Adding runs three checks in order before it creates any folder or stores anything: the uid must
 * resolve to a user holder, the path must not already be listed, and the path must be absolute.
 * Every branch ends in showErrorPage, so any message set as a request attribute appears on the
 * same list page.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class RepositoryExceptionsHandler extends SyncrifyHandler {

	/**
	 * The list is read from SettingsStore on every call, so the page shows the state left by a
	 * preceding add or remove.
	 */
	private void showErrorPage() {
		request.setAttribute(StringDecoder.decode(""), SettingsStore.getInstance().getRepositoryPaths());
		
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));

	}
	
	private void addExceptionPath() {
		String uid = request.getParameter(StringDecoder.decode(""));
		String loginEmail = request.getParameter("");
		String path = request.getParameter(StringDecoder.decode(""));
		
		// Validate, ensure user id is valid
		if( UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, null) == null) {
			// A uid with no user holder ends the add with a message containing that uid, and
			// nothing is stored.
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(uid).append(StringDecoder.decode("")).toString());
			showErrorPage();
			return;
		}
		
		// Validate, ensure that this exception has not been defined already
		List allExceptions = SettingsStore.getInstance().getRepositoryPaths();
		for (int i = 0; i < allExceptions.size(); i++) {
			// The comparison ignores case, so two paths that differ only in letter case count as
			// the same entry.
			if( ((RepositoryPathExceptionBean)allExceptions.get(i)).getPath().equalsIgnoreCase(path)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showErrorPage();
				return;
			}
		}
		
		// ensure path is absolute
		File p = new File(path);
		// A relative path is rejected because java.io.File would resolve it against the server's
		// working directory.
		if( !p.isAbsolute()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showErrorPage();
			return;
		}

		if( !p.exists()) {
			// mkdirs also creates any missing parent folders. If it fails, a message containing
			// the path is set, but the store step below still runs.
			if (p.mkdirs()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
			}
		}

		// A false result from setProperty only sets a message, and the list page is shown either
		// way.
		if( ! SettingsStore.getInstance().setProperty(uid, loginEmail, path)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		showErrorPage();
		return;
	}

	@Override
	protected void dealWithIt() {
		// A missing action or any unrecognised value only shows the list.
		String action = request.getParameter( StringDecoder.decode( "" ));
		
		if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			addExceptionPath();
		} else if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			removeExceptionPath();
		} else {
			showErrorPage();
		}

	}

	private void removeExceptionPath() {
		// Integer.parseInt throws NumberFormatException if the parameter is missing or not
		// numeric.
		int selectedHash = Integer.parseInt(request.getParameter(""));
		
		List allExceptions = SettingsStore.getInstance().getRepositoryPaths();
		for (int i = 0; i < allExceptions.size(); i++) {
			RepositoryPathExceptionBean pe = (RepositoryPathExceptionBean) allExceptions.get(i);
			// Entries are matched on the bean's getHashCode value, and the loop does not stop at
			// the first match.
			if( pe.getHashCode() == selectedHash) {
				SettingsStore.getInstance().removeProperty(pe.getLoginEmail(), pe.getProfileName());
			}
		}
		showErrorPage();
	}

}
