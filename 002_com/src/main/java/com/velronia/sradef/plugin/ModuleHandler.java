package com.velronia.sradef.plugin;

import com.velronia.sradef.records.Snapshot;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Implemented by modules that display their own data.
 */
 public interface ModuleHandler {
	public static final String SUBSCRIPTION_MESSAGE = "The application you are trying to access does not "+
			" come with your subscription package. Please contact sales@vendor.example for details.";

	/**
	 * Generates the data that is displayed in the calling application.
	 * @param con The JDBC connection handle
	 * @param pageNum The page number to display 
	 * @param recsPerPage Number of records to display per page
	 * @param timeframe 
	 * @param startTime 
	 * @param endTime 
	 * @param sortby 
	 * @param request The HttpServletRequest
	 */
	public String buildPage(Connection con, int pageNum, int recsPerPage, long timeframe, long startTime, 
			String endTime, String sortby, HttpServletRequest request);
	
	public String getId();

	public String getName();

	public String getDescription();

	public String getVersion();

	public boolean isSupported();

	public boolean isAvailable();

	public boolean isActive();

	public long getUsageCount();

	public void reset();
	
	public void importFile(Connection con, File file, String table);

	public void removeRecords(Connection con, String table);

	public void moveFiles(List<File> confirmFile, List<File> file);

	public void importFileWithKey(Connection con, File file, String slaveTable, String key);

	public void migrate(Connection con, Snapshot db, Snapshot mysql);

	public String buildLink(Connection con, String pluginClause, String typeClause, String extraClause,
			HttpServletRequest request);

	public List<String> listNames(Connection con, String pluginClause, String typeClause, HttpServletRequest request);

	public List<String[]> queryRows(Connection con, String pluginClause, String sqlClause, HttpServletRequest request);

	public void deleteRecords(Connection con, String pluginClause);

	
}
