package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface Plugin {

  public static final String unsubscribedMessage = "The application you are trying to access does not  come with your subscription package. Please contact sales@vendor.example for details.";

  /**
   * Initialize the plugin.
   */
  public void initialize();

  /**
   * Returns the system name of the plugin.
   * 
   * @return The system name of the plugin
   */
  public String getName();

  /**
   * Returns the application name under which the settings of the plugin are stored.
   * 
   * @return The application name
   */
  String getAppName();

  /**
   * Returns the friendly description of the plugin.
   * 
   * @return The friendly description of the plugin
   */
  public String getDescription();

  /**
   * Returns the mapping path of the plugin, which is appended to the URL of the plugin.
   * 
   * @return The mapping path
   */
  public String getMappingPath();

  /**
   * Tells whether the plugin is active or not.
   * 
   * @return true if it should be active otherwise false
   */
  public boolean isActive();

  /**
   * Tells whether the plugin is enabled or not. Only enabled plugins receive site events and requests.
   * 
   * @return true if it is enabled otherwise false
   */
  public boolean isEnabled();

  /**
   * Tells whether the plugin is enabled in sites by default or not.
   * 
   * @return A boolean value
   */
  public boolean isDefaultEnabled();

  /**
   * This is called when a site is created.
   * 
   * @param conn
   *          The connection object to the database
   * @param siteName
   *          The site name that was created
   */
  public void onSiteCreated(Connection conn, String siteName);

  /**
   * This is called when a site is deleted.
   * 
   * @param conn
   *          The connection object to the database
   * @param siteName
   *          The site name that was deleted
   */
  public void onSiteRemoved(Connection conn, String siteName);

  /**
   * This event is triggered when an existing site is updated.
   * 
   * @param conn
   *          The connection to the database
   * @param oldSite
   *          The old site information
   * @param newSite
   *          The new site information
   */
  public void onSiteUpdated(Connection conn, ExSITE oldSite, ExSITE newSite);

  /**
   * This gives the last modified time of the plugin.
   * 
   * @return The last modified time of the plugin class
   */
  public long getLastModified();

  /**
   * Transforms the given value to some other value.
   * 
   * @param conn
   *          The connection object to the database
   * @param byWhom
   *          An integer value identifying who asked for the transformed value
   * @param dataType
   *          The data type of the value being modified
   * @param itemId
   *          Id of the current item
   * @param appId
   *          Id of the current application
   * @param value
   *          Value to be transformed
   * @param lang
   *          The language that the value is to be transformed
   * @param request
   *          Request object received
   * @return The transformed value, or null to leave the value unchanged.
   */
  public String transformValue(Connection conn, int byWhom, int dataType, long itemId, long appId, String value, String lang, HttpServletRequest request);

  /**
   * Resolve the request received by a plugin.
   * 
   * @param conn
   *          The connection object in case the plugin wants to do something
   * @param siteName
   *          The site name
   * @param applicationName
   *          The application name
   * @param tableName
   *          The table name
   * @param request
   *          The HttpServletRequest Request object received by the controller.
   * @return The result, or null if the plugin does not handle the request
   */
  public String resolveRequest(Connection conn, String siteName, String applicationName, String tableName, HttpServletRequest request);

  /**
   * This gives an opportunity to the plugin to generate records, if it has any. If it returns a null value, the next
   * plugin is asked.
   * 
   * @param conn
   *          The connection object to the database
   * @param tableName
   *          The name of the table for which records are being requested
   * @param columnName
   *          The name of the column for which records are being requested
   * @param request
   *          The HttpServlet request object
   * @return The records, or null if the plugin has none
   */
  public List<String[]> getRecords(Connection conn, String tableName, String columnName, HttpServletRequest request);

  /**
   * List all the sites that are using this plugin.
   * 
   * @param conn
   *          The connection object to the database
   * @param tableName
   *          The name of the table for which records are being requested
   * @param columnName
   *          The name of the column for which records are being requested
   * @param request
   *          The HttpServlet request object
   * @return The list of entries
   */
  public List<String> listSites(Connection conn, String tableName, String columnName, HttpServletRequest request);

  /**
   * Invoked when files are backed up.
   * 
   * @param targets
   *          A list of directories or files being backed up
   * @param excludeFiles
   *          A list of directories or files to be excluded. If null or empty, then nothing is excluded.
   */
  public void onBackup(List<File> targets, List<File> excludeFiles);

  /**
   * Invoked when data is imported from a backup.
   * 
   * @param conn
   *          The connection associated with the caller
   * @param root
   *          The root folder to import from
   * @param settingsRoot
   *          The root folder to import settings from
   */
  public void onImport(Connection conn, File root, String settingsRoot);

  /**
   * Invoked when data is exported.
   * 
   * @param conn
   *          The connection associated with the caller.
   * @param whereTo
   *          The location to export to
   * @param newContainerName
   *          The name of the new container
   * @param newRootName
   *          The new root of the moved files
   */
  public void onExport(Connection conn, File whereTo, String newContainerName, String newRootName);
}
