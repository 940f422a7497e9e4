/*
 * Runs an admin page that lists, adds and removes repository path exceptions held in the
 * RepositoryExceptionStore singleton. dealWithIt reads an action parameter and routes to
 * addException, removeException or the plain listing. Every route ends in showExceptionsPage,
 * which puts the store's current list and a breadcrumb on the request and forwards to a JSP.
 * addException checks its input in a fixed order (known user, unused path, absolute path) and
 * stops at the first failure with a message attribute. removeException finds entries by a posted
 * hash code.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.RepositoryExceptionStore;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class RepositoryExceptionsHandler extends SyncrifyHandler {

	/**
	 * The list is read from the store on each call, so the page reflects any put or remove done
	 * earlier in the same request.
	 */
	private void showExceptionsPage() {		
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryExceptionStore.getInstance().getRepositoryExceptions());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), 
				StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), 
				StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	
	private void addException() {
		String email = request.getParameter(StringDecoder.xorDecode(""));
		String password = request.getParameter("");
		String path = request.getParameter(StringDecoder.xorDecode(""));
		
		// Let's first check if the user is valid.
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(email, null) == null) {
			request.setAttribute(StringDecoder.xorDecode(""), 
					new StringBuilder(StringDecoder.xorDecode("")).append(email).append(StringDecoder.xorDecode("")).toString());
			
			showExceptionsPage();
			return;
		}
			
		// See if this path is not already specified
		List list = RepositoryExceptionStore.getInstance().getRepositoryExceptions();
		// The duplicate check ignores case, so "/Data" and "/data" count as the same path.
		for (int i = 0; i < list.size(); i++) {
			if (((RepositoryPathExceptionBean)list.get(i)).getPath().equalsIgnoreCase(path)) {
				request.setAttribute(StringDecoder.xorDecode(""), 
								     StringDecoder.xorDecode(""));
				showExceptionsPage();
				return;
			}
		}
		
		// Are we dealing with a valid path? Is it an absolute path? 
		File f = new File(path);
		// A relative path such as "data/x" is rejected before anything touches the disk.
		if (!f.isAbsolute()) {
			request.setAttribute(StringDecoder.xorDecode(""), 
								 StringDecoder.xorDecode(""));
			showExceptionsPage();
			return;
		}
		
		// Makes sure that the folder exists. 
		if (!f.exists()) {
			// mkdirs also creates missing parent folders. Either outcome only sets a message, and
			// the flow goes on to putEntry even when creation failed.
			if (f.mkdirs()) {
				request.setAttribute(StringDecoder.xorDecode(""), 
								     StringDecoder.xorDecode(""));
			} else {
				request.setAttribute(StringDecoder.xorDecode(""), 
	 							 	 new StringBuilder(StringDecoder.xorDecode("")).append(path).append(StringDecoder.xorDecode("")).toString());
			}
		}
		
		// OK, user is valid, path seems OK. So, let's put it together.  
		if (!RepositoryExceptionStore.getInstance().putEntry(email, password, path)) {
			request.setAttribute(StringDecoder.xorDecode(""), 
								 StringDecoder.xorDecode(""));
		}
		
		showExceptionsPage();		
	}
	
	private void removeException() {
		// A missing or non-numeric value makes parseInt throw NumberFormatException, which this
		// method does not catch.
		int hash = Integer.parseInt(request.getParameter(""));
		List list = RepositoryExceptionStore.getInstance().getRepositoryExceptions();
		// The loop does not stop at the first match, so every entry with the posted hash is
		// removed. Removal is keyed by login email and profile name, not by path.
		for (int i = 0; i < list.size(); i++) {
			if (((RepositoryPathExceptionBean)list.get(i)).getHashCode() == hash) {
				RepositoryExceptionStore.getInstance().removeEntry(
										 ((RepositoryPathExceptionBean)list.get(i)).getLoginEmail(), 
										 ((RepositoryPathExceptionBean)list.get(i)).getProfileName());
			}
		}
		
		showExceptionsPage();
	}
	
	@Override
	protected void dealWithIt() {
		// Any action that matches neither value, including a missing one, falls through to the
		// listing.
		String action = request.getParameter(StringDecoder.xorDecode(""));
		
		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			// Add a new exception
			addException();
		} else if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			// Remove the exception
			removeException();
		} else {
			// Show the form, initially... bring all the data. 
			showExceptionsPage();
		}
	}
}
