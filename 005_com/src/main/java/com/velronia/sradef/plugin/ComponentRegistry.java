package com.velronia.sradef.plugin;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.ExCUSTOMCONFIG;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.settings.ServiceRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/***
 * Keeps track of all the components so that if any of them is affected by an operation,
 * it is notified
 *
 */
public class ComponentRegistry extends XmlConfigFile {

	/* Constants */
	private static final String MAPPINGS_FILE = "config/CustomMappings.xml";

	/** Static Variables */

	private static ComponentRegistry instance = null;

	private List<AppPath> handlers = new ArrayList<AppPath>(10);

	/**
	 * Singleton
	 */
	public static ComponentRegistry getInstance (){
		if (instance == null)
			instance = new ComponentRegistry();

		return instance;
	}

	/**
	 * Singleton
	 */
	private ComponentRegistry (){}

	/**
	 * Returns a list of the handlers whose plugin is active.
	 */
	public List<AppPath> getActiveHandlers (){
		List<AppPath> appPaths = new ArrayList<AppPath>(10);

		for (int i=0; i<handlers.size(); i++){
			if (handlers.get(i).getPlugin().isActive())
				appPaths.add(handlers.get(i));
		}

		return appPaths;
	}

	/**
	 * Gets configuration value from the database. If value not found, returns default value.
	 *
	 * @param propertyName
	 * @param defaultValue
	 */
	public String getConfigValue (Connection conn, AppDefinition app, String siteName, String propertyName, String defaultValue) {
		ExCUSTOMCONFIG cc = new ExCUSTOMCONFIG (conn);
		if (cc.fetchByPk(app.getName(), siteName, propertyName))
			return cc.getPVALUE();
		else
			return defaultValue;
	}

	/**
	 * Stores the given value for the parameter in database
	 * @param conn
	 * @param siteName	Name of the site this value pertains to; null if data is global in nature;
	 * @param propertyName
	 * @param value	Value to be saved
	 */
	public void setConfigValue (Connection conn, AppDefinition app, String siteName, String propertyName, String value) {
		ExCUSTOMCONFIG cc = new ExCUSTOMCONFIG (conn);
		if (!cc.fetchByPk(app.getName(), siteName, propertyName)){
			cc.setAPPNAME(app.getName());
			cc.setPNAME(propertyName);
			cc.setPVALUE(value);
			if (siteName==null || siteName.trim().length()==0)
				cc.setSITENAME(null);
			else
				cc.setSITENAME(siteName);

			try {
				cc.insert();
			}
			catch (SQLException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		else {
			cc.setPVALUE(value);
			try {
				cc.post();
			}
			catch (SQLException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Notifies every active handler about the specified site.
	 *
	 * @param oldSiteName
	 */
	public void notifyRenamed (String oldSiteName) {
		AppDefinition appDef = null;
		Connection conn = null;
		try  {
			conn = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e){
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
			return;
		}

		for (int i=0; i<handlers.size(); i++){
			try {
				appDef = handlers.get(i).getPlugin();
				if (appDef != null && appDef.isActive())
					appDef.upgradeSchema (conn, oldSiteName);
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		ConnectionPool.getInstance().release(conn);
	}

	/**
	 * Delete all information related to a specific site
	 *
	 * @param oldSiteName
	 */
	public void notifyDeleted (String oldSiteName) {
		AppDefinition appDef = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e){
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
			return;
		}

		for (int i=0; i<handlers.size(); i++){
			try {
				if (handlers.get(i).getPlugin().isActive()){
					appDef = handlers.get(i).getPlugin();
					appDef.purge (conn, oldSiteName);
				}
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		ConnectionPool.getInstance().release(conn);
	}


	/**
	 * Notifies all the components about the request to replace old files with new ones.
	 *
	 * @param oldPaths	List of old paths
	 * @param newPaths	List of new paths
	 */

	public void processFileLists (List<File> oldPaths, List<File> newPaths){
		AppDefinition appDef = null;
		for (int i=0; i<handlers.size(); i++){
			try {
				appDef = handlers.get(i).getPlugin();
				appDef.replaceFiles (oldPaths, newPaths);
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Passes the specified file to all the components.
	 *
	 * @param conn	Database connection
	 * @param f	File to be handled
	 * @param currentSite	Name of the current site under which operations are being performed.
	 */
	public void handleFile (Connection conn, File f, String currentSite) {
		AppDefinition appDef = null;
		for (int i=0; i<handlers.size(); i++){
			try {
				appDef = handlers.get(i).getPlugin();
				appDef.exportFile (conn, f, currentSite);
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}


	/**
	 * Passes the specified file to all the components along with a folder and a prefix.
	 *
	 * @param conn		Database connection
	 * @param f			File to be handled
	 * @param folder	Reference folder
	 * @param prefix	Prefix
	 */

	public void handleFileWithPrefix (Connection conn, File f, String folder, String prefix) {
		AppDefinition appDef = null;
		for (int i=0; i<handlers.size(); i++){
			try  {
				appDef = handlers.get(i).getPlugin();
				appDef.importFile (conn, f, folder, prefix);
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads all the handlers from the configuration file that tries to map component to class.
	 *
	 */
	public boolean loadMappings(HashMap<String,ServiceRecord> servicesStatus){
		boolean ok = false;

		File f = new File (MAPPINGS_FILE);
		if (!f.exists())
			return false;

		ok = readConfigFile (MAPPINGS_FILE);
		if (!ok)
			return false;

		NodeList nlist;
		Element elem ;
		Node n;
		try {
			nlist = this.document.getDocumentElement().getChildNodes();
			for (int i=0; i<nlist.getLength(); i++){
				n = nlist.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE){
					elem = (Element) n;
					if (n.getNodeName().equals(StringDecoder.xorDecode(""))){
						ServiceRecord service = new ServiceRecord();
						service.setLabel( elem.getAttribute("class"));
						service.setDescription( elem.getAttribute (StringDecoder.xorDecode("")));
						service.setCount(elem.getAttribute(StringDecoder.xorDecode("")));

						AppDefinition appDef = null;

						AppPath appPath = new AppPath();
						try {
							appDef = (AppDefinition) Class.forName(service.getLabel()).newInstance();
							appDef.rebuild ();
							service.setRunning( appDef.isEnabled());
							servicesStatus.put(service.getDescription(), service);

							appPath.setName(service.getDescription());
							appPath.setIndex(service.getCount());
							appPath.setPlugin(appDef);

							handlers.add(appPath);
						}
						catch (Exception e){
							LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
						}
					}
				}
			}
			return true;
		}
		catch (Exception e){
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	/**
	 * Notifies all the components about an update to a standalone site
	 *
	 * @param oldSite
	 * @param newSite
	 */

	public void onSiteUpdate (ExSITE oldSite, ExSITE newSite) {
		AppDefinition appDef = null;
		Connection connUp = null;

		connUp = null;
		try {
			connUp = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e){
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
			return;
		}

		for (int i=0; i<handlers.size(); i++){
			try {
				if (handlers.get(i).getPlugin().isActive()){
					appDef = handlers.get(i).getPlugin();
					appDef.copySite (connUp, oldSite, newSite);
				}
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		ConnectionPool.getInstance().release(connUp);
		connUp = null;

	}

	/**
	 * Calls all registered plug-in with the site specific database connection.
	 * @param conn			Database connection that is site specific
	 * @param contents		Content to be transformed
	 * @param site			Name of the site
	 * @return				{@code null} if the modules did not understand the content; otherwise the modified content
	 */
	public String transform (Connection conn, String contents, String site, HttpServletRequest request){
		String html = null;

		AppDefinition appDef = null;

		for (int i=0; i<handlers.size(); i++){
			try {
				if (handlers.get(i).getPlugin().isActive()){
					appDef = handlers.get(i).getPlugin();
					html = appDef.renderTemplate (conn, contents, "", site, request);
					if (html!=null)
						return html;
				}
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return null;	//	Indicate that module did not understand the template
	}

	/**
	 * Passes the input string through all the active components; every non-null result
	 * replaces the input for the next component.
	 *
	 * @param conn			Database connection
	 * @param startIndex	Start index
	 * @param recCount		Number of records to return
	 * @param startTime		Time in milliseconds
	 * @param endTime		Time in milliseconds
	 * @param inputString	Input string
	 * @param site			Site name
	 * @return	Input string as transformed by the components
	 */
	public String transformValue (Connection conn, int startIndex, int recCount, long startTime, long endTime, String inputString, String site, HttpServletRequest request){
		String html = inputString;

		AppDefinition appDef = null;

		for (int i=0; i<handlers.size(); i++){
			try {
				if (handlers.get(i).getPlugin().isActive()){
					appDef = handlers.get(i).getPlugin();
					html = appDef.buildReport(conn, startIndex, recCount, startTime, endTime, inputString, site, request);
					if (html!=null)
						inputString = html;		//	Take the returned value and step up the chain
				}
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return inputString;
	}

	/**
	 * Executes query by calling all the active components in a chain.
	 *
	 * @param conn
	 * @param sql
	 * @return	Rows from the first component that returned data; {@code null} otherwise
	 */
	public List<String[]> runQuery (Connection conn, String sql, String site, HttpServletRequest request){
		List<String[]> rs = null;

		AppDefinition appDef = null;

		for (int i=0; i<handlers.size(); i++){
			try {
				if (handlers.get(i).getPlugin().isActive()){
					appDef = handlers.get(i).getPlugin();
					rs = appDef.queryRows(conn, site, sql, request);
					if (rs != null)
						break;		//	Break out as soon as you find some data. This is a transformation chain.
				}
			}
			catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return rs;
	}

}
