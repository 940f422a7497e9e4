package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface AppDefinition {

	/** Name of the app. */
	public String getName();
	
	public String subscriptionMessage = "The application you are trying to access does not "
			+ " come with your subscription package. Please contact sales@vendor.example for details.";

	
	/** Base path of the app, the last part of the path built by AppPath */
	public String getBasePath();
	
	/** Route of the app, the part of the path built by AppPath before the base path */
	public String getRoute();
	
	/** Return a brief description for purpose of this plug-in */
	public String getHelpText();
	
	/** Return true if the plugin is enabled. */
	public boolean isEnabled();
	
	public void rebuild();
	
	public void purge(Connection con, String siteId);
	
	/** Upgrade the schema of the given site.
	 * @param con Connection of the site
	 * @param siteId 
	 */
	public void upgradeSchema(Connection con, String siteId);	

	public boolean isActive();
	
	/** Return the size limit of this application. */
	public long getSizeLimit();
	
	/** Import the given file for the given site. */
	public void importFile(Connection con, File importFile, String siteId, String parameters);
	
	/** Export the data of the given site into the given file */
	public void exportFile(Connection con, File file, String siteId);

	/** Render a chunk of HTML code for this plugin
	 * @param con
	 * @param id Unique id of the page being rendered
	 * @param siteId
	 * @param html
	 * @param request Instance of HttpServletRequest
	 * @return Returns a chunk of HTML
	 */
	public String renderTemplate(Connection con, String id, String siteId, String html, HttpServletRequest request);

	/** Copy the plugin specific data for the new site from the old site */
	public void copySite(Connection con, ExSITE oldSite, ExSITE newSite);

	/** 
	 * Build a report
	 * @param con
	 * @param from Start index
	 * @param count Count
	 * @param start Start time 
	 * @param end End time
	 * @param siteId
	 * @param userId
	 * @param request Instance of HttpServletRequest
	 * @return Returns the report
	 */
	public String buildReport(Connection con, int from, int count, long start, long end, String siteId, 
			String userId, HttpServletRequest request);

	/** Fetch a list of rows for the given parameters 
	 * @param con
	 * @param siteId
	 * @param userId of the current user
	 * @param request Instance of HttpServletRequest */
	public List<String[]> queryRows(Connection con, String siteId, String userId, HttpServletRequest request);

	/** Fetch a list of names for the given parameters 
	 * @param con
	 * @param siteId
	 * @param userId of the current user
	 * @param request Instance of HttpServletRequest */
	public List<String> queryNames(Connection con, String siteId, String userId, HttpServletRequest request);

	/**
	 * @param oldFiles Contains paths of files that should be replaced
	 * @param newPaths Contains paths (on the same index) as the new files
	 */
	public void replaceFiles(List<File> oldFiles, List<File> newPaths);


	/** Indicates if this plugin is ready for use or not. */
	public boolean isReady();

}
