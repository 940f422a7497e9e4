package com.velronia.sradef.manager;

import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface PluginHandler {

	public final static String SUBSCRIPTION_MESSAGE = "The application you are trying to access does not  come with your subscription package. Please contact sales@vendor.example for details.";

	/** Method for processing source and target files **/
	public void processFiles(List<File> sourceFiles, List<File> targetFiles);

	/** Method checking if this plugin is enabled or not **/
	public boolean isEnabled();

	public String getAppName();

	/** Method for resolving a value **/
	public String resolveValue(Connection connection, String path, String nodePath, String jspPath, HttpServletRequest request);

	/** base path for this plugin **/
	public String getBasePath();

	public void removeSite(Connection connection, String name);

	/* Method for exporting this application's data for a site **/
	public void exportFile(Connection connection, File targetFolder, String siteName);

	/* Method for importing a file of this application type **/
	public void importFile(Connection connection, File archive, String siteName, String appId);

	public void init();

	/** Method for resolving and returning a request **/
	public String resolveRequest(Connection connection, int pageHitId, int depth, long startTime, long startMillis, String redir, String paramList, HttpServletRequest request);

	/** Method for getting the last modified date */
	public long getLastModified();

	/** Method for listing entries **/
	public List<String> listEntries(Connection conn, String appType, String path, HttpServletRequest request);

	/** Method for saving an existing site **/
	public void saveSite(Connection conn, String siteName);

	public String getName();

	/* copy entries under srcSite and create duplicates of them under dstSite */
	public void copySite(Connection conn, ExSITE srcSite, ExSITE dstSite);

	public String getVersion();

	/* Indicates if this plugin is installed **/
	public boolean isInstalled();

	/* Indicates if this plugin is supported **/
	public boolean isSupported();

	/* List the rows for a given folder */
	public List<String[]> listRows(Connection conn, String folder, String query, HttpServletRequest request);

}
