/*
 * Declares the operations a deployable site application offers: identity and state queries, file
 * import, purge and move, site copy and delete, listing entries and rows, building a search URL
 * and rendering a report. Most of them take a database connection, and several take the current
 * request. It also holds fixed text telling users that an application isn't part of their
 * subscription.
 */
package com.velronia.sradef.deploy;

import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface Site {

	public static final String NOT_IN_SUBSCRIPTION_MESSAGE = "The application you are trying to access does not  come with your subscription package. Please contact sales@shop.example for details.";

	public List<String> listEntries(Connection dbc, String storePwd, String SID, HttpServletRequest req);

	public String getTitle();
	
	public long getSize();
		
	public void importFile(Connection conn, File attachment, String name, String folder);
	
	public void reset();
	
	public String getPath();
	
	public List<String[]> listRows(Connection dbc, String storePwd, String SID, HttpServletRequest req);

	public boolean isActive();
	
	public String getKey();

	public boolean isLocked();
	
	public void purge(Connection conn, String folder);
	
	public void importBatch(Connection conn, File f, String folder);
	
	public String buildUrl(Connection conn, String searchStr, String storePwd, String SID, HttpServletRequest req);

	public void moveFiles(List<File> srcFiles, List<File> dstFiles);
	
	public void copySite(Connection conn, ExSITE srcSITE, ExSITE dstSITE);
	
	public void deleteSite(Connection conn, String site);
	
	public String getRootDir();
	
	public String renderReport(Connection dbc, int width, int rptId, long startMS, long endMS, String slotIndexStr, String reqPath, HttpServletRequest req);

	public boolean isSubscribed();
}
