/*
 * Manages named file bundles (a friendly name plus a path) kept in the UserConfigStore singleton.
 * A TrialManager check runs first and can send the whole request elsewhere. Otherwise "st" selects
 * add, remove, show the edit form, or save an edit. The add, remove and save branches write
 * changes out with saveConfig and re-render the list through showFileBundles. Validation errors
 * are collected as HTML list items and shown in "errorMsg".
 */
package com.velronia.syntail.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.support.UserConfigStore;
import com.velronia.syntail.support.TrialManager;
import com.velronia.syntail.bean.FileBundleHolder;

public class FileBundles extends WorkerHandler
{

	@Override
	public boolean handle()
	{
		// Watermark
		TrialManager tm = new TrialManager();
		// decorate is given a fixed name and its result compared with it. Any different result
		// sends the request to the page named by TrialManager.watermark, and no bundle action
		// runs.
		String newPage = tm.decorate("SampleBean");
		if ( ! newPage.equals("SampleBean") ) {
			worker.processRequest(TrialManager.watermark, request, response);
			return true ;
		}
		
		String st = request.getParameter("st");

		if (st != null && st.equals("addfb")) {
			// /////////////////////////////////////////////////////////////////////
			// Add a folder
			// /////////////////////////////////////////////////////////////////////
			String friendlyName = request.getParameter("friendlyName");
			String path = request.getParameter("selectedPath");
			// Both checks always run, so a form missing both fields reports two items.
			StringBuffer buff = new StringBuffer();

			// Validate
			if (friendlyName == null || friendlyName.trim().length() == 0) {
				buff.append("<li>Friendly name is missing</li>");
			}
			if (path == null || path.trim().length() == 0) {
				buff.append("<li>File path is missing</li>");
			}

			// Show the prompt or errors
			if (buff.length() > 0) {
				request.setAttribute("errorMsg", "<ul>" + buff.toString() + "</ul>");
			} else {
				FileBundleHolder beanIn = new FileBundleHolder();
				beanIn.setFriendlyName(friendlyName);
				beanIn.setPath(path);
				beanIn.setPkNumber(-1L);
				beanIn.setValid(true);

				UserConfigStore.getInstance().saveFileBundle(beanIn) ;
				UserConfigStore.getInstance().saveConfig() ;
			}
			// Back to same page
			showFileBundles();

		} else if (st != null && st.equals("remove")) {
			// /////////////////////////////////////////////////////////////////////
			// Delete a folder
			// /////////////////////////////////////////////////////////////////////
			long id = 0 ;
			// An absent or non-numeric id is ignored and id stays 0. deleteFileBundle and
			// saveConfig still run with that value.
			try {
				id = Long.parseLong(request.getParameter("id")) ;
			} catch (Exception e){} 

			// Delete
			UserConfigStore.getInstance().deleteFileBundle(id) ;

			// Save
			UserConfigStore.getInstance().saveConfig() ;

			showFileBundles();

		} else if (st != null && st.equals("modify")) {
			// /////////////////////////////////////////////////////////////////////
			// Modify a folder - show pop up
			// /////////////////////////////////////////////////////////////////////
			long id = 0 ;
			// Unlike remove, a bad id here ends the branch: the list is shown and false is
			// returned.
			try {
				id = Long.parseLong(request.getParameter("id")) ;
			} catch (Exception e){
				showFileBundles();
				return false ;
			} 

			// Find
			FileBundleHolder bean = UserConfigStore.getInstance().findFileBundle(id) ;
			// A well-formed id with no matching bundle is logged, and the list is shown instead of
			// the edit form.
			if ( bean == null ) {
				LoggingFW.log(40000, this, "Invalid file bundle specified") ;
				showFileBundles();
			} else {
				// Show Pop up
				request.setAttribute("friendlyName", bean.getFriendlyName()) ;
				request.setAttribute("path", bean.getPath()) ;
				// Null thresholds are shown as "", so the edit form fields start empty.
				request.setAttribute("maxSize", bean.getMaxSizeThreshold() == null ? "" : bean.getMaxSizeThreshold()) ;
				request.setAttribute("maxTime", bean.getMaxTimeThreshold() == null ? "" : bean.getMaxTimeThreshold()) ;
				dispatchToJsp("ModifyFileBundles.jsp");
			}

		} else if (st != null && st.equals("saveFB")) {
			// /////////////////////////////////////////////////////////////////////
			// Save folder
			// /////////////////////////////////////////////////////////////////////
			
			long id = 0 ;
			try {
				id = Long.parseLong(request.getParameter("id")) ;
			} catch (Exception e){
				showFileBundles();
				return false ;
			} 
			// The bundle is looked up before any field is read, so an unknown id saves nothing.
			FileBundleHolder bean = UserConfigStore.getInstance().findFileBundle(id) ;
			if ( bean == null ) {
				LoggingFW.log(40000, this, "Invalid file bundle specified.") ;
				showFileBundles();
			} else {
				String friendlyName = request.getParameter("friendlyName");
				String path = request.getParameter("path");
				String maxSize = request.getParameter("maxSize");
				String maxTime = request.getParameter("maxTime");
				
				// Validate
				StringBuffer buff = new StringBuffer(512) ; 
				if ( friendlyName == null || friendlyName.trim().length() == 0 ) {
					buff.append("<li>Friendly name cannot be blank. Your changes were not saved.</li>") ;
				} 
				if ( path == null || path.trim().length() == 0 ) {
					buff.append("<li>Path cannot be blank. Your changes were not saved.</li>") ;
				}

				
				// Show the prompt or errors
				if (buff.length() > 0) {
					request.setAttribute("errorMsg", "<ul>" + buff.toString() + "</ul>");
					showFileBundles();
				} else {
					// Save
					bean.setFriendlyName(friendlyName) ;
					// The bean is changed in place, and only saveConfig follows. maxSize and
					// maxTime are stored as given, including null or blank.
					bean.setPath(path) ;
					bean.setMaxSizeThreshold(maxSize) ;
					bean.setMaxTimeThreshold(maxTime) ;
					
					UserConfigStore.getInstance().saveConfig() ;
					
					// Back to same page
					showFileBundles();
				}
			}
			
			
		} else {
			showFileBundles();
		}

		// Every path returns false except the trial redirect, which returns true.
		return false;
	}

	/**
	 * The full bundle list is reloaded on every render, so the page shows the state after any
	 * change above.
	 */
	private void showFileBundles()
	{
		request.setAttribute("showFileOpenDlg", "true");
		request.setAttribute("folders", UserConfigStore.getInstance().getFileBundles());
		dispatchToJsp("FileBundles.jsp");
		
		
	}
}
