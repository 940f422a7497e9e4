package com.velronia.sradef.config;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.beans.ClassNameHolder;

import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to load static configuration from the StaticConfig.xml file 
 * It is not possible to change the values of properties directly at run time.
 * 
 * The static configuration file contains critical information required for the proper
 * operation of the application and it consists of definitions of some main components, 
 * pertaining to certain aspects of the application, such as the database, location of
 * other configuration files, operation filter, startup and cleanup objects, etc.
 */
public class StaticConfig extends ConfigurationAdapter {

	public static final int DBTYPE_EMBEDDED  = 1;
	public static final int DBTYPE_NETWORKED = 2;
	
	/**
	 * Static constants
	 */
	 private static final String CONFIG_FILENAME = "StaticConfig.xml";
	
	/**
	 * Private data members
	 **/
	private String applicationTitle;	
	private String controllerPath;
	private String dbDriver;
	private String dbPassword;
	private int dbPort;
	private String dbName;
	private String dbShutdownUrl;
	private String dbUrl;
	private String dbUser;
	private int dbType; // Valid values are 1=Embedded, 2=Networked

	private boolean dynamicPages;
	private boolean hostBased;
	private String dynamicPath;
	private String versionCheckUrl;
	private String patchOneUrl;
	private String patchTwoUrl;
	private boolean rdbmsEnabled;
	private String vmParams;
		
	// Data structures
	private List<ClassNameHolder> startups = new ArrayList<ClassNameHolder>(10);
	private List<ClassNameHolder> cleanups = new ArrayList<ClassNameHolder>(10);
	
	private String operationFilterClass;
	
	/**
	 * Singleton design pattern
	 */
	public static StaticConfig getInstance() {
		// Lazy creation means the file is read once, on first use. Later edits to it are not seen.
		if( singleton == null ) {
			singleton = new StaticConfig();
		}
		return singleton;
	}
	private static StaticConfig singleton = null;
	
	/**
	 * Class initialization
	 */
	private StaticConfig() {
		super();
		
		// The result is ignored. If the file is missing or unreadable, fields stay null or 0 and
		// the getters fall back to their defaults.
		readConfig();
	}
		
	/**
	 * Each call creates new instances, so callers get fresh objects rather than shared ones.
	 */
	public List<Runnable> getAllCleanupObjects() {
		return getAllObjects(this.cleanups, "Cleanup");
	}
	
	private List<Runnable> getAllObjects(List<ClassNameHolder> listName, String description) {
		
		List<Runnable> rslt = new ArrayList<Runnable>(listName.size());
		for(int i=0; i<listName.size(); i++) {
			ClassNameHolder holder = listName.get(i);
			Object newInstance = null;
			try {
				// Each class needs a public no-argument constructor. Any failure is logged and
				// that entry is skipped, so the result can be shorter than the configured list,
				// but it keeps the file order.
				newInstance = Class.forName(holder.getClassName()).newInstance();
				
				if( newInstance instanceof Runnable ) {
					rslt.add((Runnable) newInstance);
				} else {
					LoggingFW.log(40000, this, description + " class " + holder.getClassName() + 
							" does not implement the Runnable interface");
				}
			} catch (ClassNotFoundException ex1) {
				LoggingFW.log(40000, this, description + " class not found. Cannot instantiate " + holder.getClassName());
			} catch( Exception ex ) {
				LoggingFW.log(40000, this, "Error instantiating " + description + " class. " + holder.getClassName() + ". " + ex.getMessage());
			} 
		}
	
		
		return rslt;
	}
	
	public List<Runnable> getAllStartupObjects() {
		return getAllObjects(this.startups, "Startup");
	}	
	
	/**
	 * Get application title
	 * @return
	 */
	public String getApplicationTitle() {
		return applicationTitle;
	}
	
	/**
	 * Get configuration folder
	 */
	public String getConfigFolder() {
		// No separator is inserted, so a non-empty data path must end with a slash. For example,
		// "/srv/data/" gives "/srv/data/config/". With the property unset, the path is "config/",
		// relative to the working directory.
		String rslt = getDataFolder() + "config/";
		return rslt;
	}
	
	/**
	 * Get controller path
	 * @return
	 */
	public String getControllerPath() {
		return controllerPath;
	}

	public String getDataFolder() {
		String rslt = System.getProperty("sradef.data.path", "");
		return rslt;
	}
	
	/**
	 * Database configurations, and clearly thereafter, the getters
	 */

	public String getDbDriver() {
		// The default is stored back into the field, so later calls return it without checking
		// again. User and password defaults are returned but not stored.
		if( dbDriver == null || dbDriver.trim().length()==0 ) {
			dbDriver = "org.apache.derby.jdbc.ClientDriver";
		}
		return dbDriver;
	}
	public String getDbName() {
		if( dbName == null || dbName.trim().length()==0 ) {
			dbName = "Sradef";
		}
		return dbName;
	}
	public String getDbPassword() {
		if( dbPassword == null || dbPassword.trim().length()==0 ) {
			return "manager";
		} else {
			return dbPassword;
		}
	}
	public int getDbPort() {
		// A value of 0 is treated as unset.
		if( dbPort == 0  ) {
			dbPort = 4401;
		}
		return dbPort;
	}
	public String getDbShutdownUrl() {
		if( dbShutdownUrl == null || dbShutdownUrl.trim().length()==0 ) {
			dbShutdownUrl = "jdbc:derby:mjDB;shutdown=true";
		}
		return dbShutdownUrl;
	}
	public int getDbType() {
		// A value of 0 is treated as unset and becomes DBTYPE_NETWORKED.
		if( dbType == 0 ) {
			dbType = 2;
		}
		return dbType;
	}
	public String getDbUrl() {
		if( dbUrl == null || dbUrl.trim().length()==0 ) {
			dbUrl = "jdbc:derby://localhost";
		}
		return dbUrl;
	}
	public String getDbUser() {
		if( dbUser == null || dbUser.trim().length()==0 ) {
			return "system";
		} else {
			return dbUser;
		}
	}
	
	/**
	 * Get dynamic path
	 * @return
	 */
	public String getDynamicPath() {
		return dynamicPath;
	}
	
	/**
	 * Get full connection url
	 */
	public String getFullConnectionUrl() {
		String rslt;
		if( dbPort > 0 ) {
			rslt = getDbUrl() + ":" + dbPort + "/" + getDbName() + ";create=true" ;
		} else {
			rslt = getDbUrl() + "/" + getDbName() + ";create=true" ;
		}
		return rslt;
	}
	
	/**
	 * Get operation filter class
	 */
	public String getOperationFilterClass() {
		return operationFilterClass;
	}
	
	public String getPatchOneUrl() {
		return patchOneUrl;
	}
	public String getPatchTwoUrl() {
		return patchTwoUrl;
	}
	public String getVersionCheckUrl() {
		return versionCheckUrl;
	}
	
	public String getVmParams() {
		if( this.vmParams==null || this.vmParams.trim().length() == 0 ) {
			this.vmParams = "-Xmx512m -DLoggingConfiguration=logconfig.xml";
		}
		return this.vmParams;
	}
	
	/**
	 * @param absolute - if true, the absolute file path is designated. Otherwise, a relative path
	 * is denoted.
	 * @return
	 */
	public String getWebRootDir(boolean absolute) {
		if( absolute ) {
			// This can be overridden with the webrootDir system property. Otherwise it is htdocs
			// under the working directory.
			return  System.getProperty("webrootDir", System.getProperty("user.dir") + "/htdocs");
		} else {
			return "htdocs";
		}
	}
	
	public String getImagesFolder(boolean isOS) {
		return getWebRootDir(isOS) + File.separator + StringDecoder.decode("")
				+ File.separator + StringDecoder.decode("") + File.separator
				+ StringDecoder.decode("") + File.separator;
	}

	/**
	 * Whether the application is using dynamic pages
	 * @return
	 */
	/**
	 * If true then we are running in dev mode 
	 */
	public boolean isDev() {
		return new File(StringDecoder.decode("")).exists();
	}

	/**
	 * Returns the hostBased
	 */
	public boolean isHostBased() {
		return this.hostBased;
	}

	public boolean isDynamicPages() {
		return dynamicPages;
	}
	
	/**
	 * Whether the applicatin should connect to a database
	 * @return
	 */
	public boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}
	
	/**
	 * Read initialization
	 * @return
	 */
	private boolean readConfig() {
		
		// Read the file
		String configFileNameAbs = getConfigFolder() + "StaticConfig.xml";
		if( !new File(configFileNameAbs).exists() ) {
			return false;
		}
		if( !this.readConfigFile(configFileNameAbs) ) {
			return false;
		}
		
		// process values
			try {
				
				applicationTitle = this.getEmbeddedNodeValue("applicationTitle");
				controllerPath  = this.getEmbeddedNodeValue("controllerPath", "FrontController");
				// The match is case-sensitive. Any value other than exactly "false" enables the
				// database, while dynamicPages needs exactly "true".
				rdbmsEnabled = ! getEmbeddedNodeValue("rdbmsEnabled").equals("false");
				vmParams     = this.getEmbeddedNodeValue("vmParams");
				
				// Database parameters
				dbDriver       = this.getEmbeddedNodeValue("dbDriver");
				dbPassword     = this.getEmbeddedNodeValue("dbPassword");
				dbPort         = this.getEmbeddedNodeValueInt("dbPort", 4401);
				dbName         = this.getEmbeddedNodeValue("dbName");
				dbShutdownUrl  = this.getEmbeddedNodeValue("dbShutdownUrl");
				dbUrl          = this.getEmbeddedNodeValue("dbUrl");
				dbUser         = this.getEmbeddedNodeValue("dbUser");
				dbType         = this.getEmbeddedNodeValueInt("dbType", 2);
				
				dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true");
				hostBased = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
				dynamicPath    = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");
				versionCheckUrl = this.getEmbeddedNodeValue("versionCheckUrl");
				patchOneUrl = this.getEmbeddedNodeValue("patchOneUrl");
				patchTwoUrl = this.getEmbeddedNodeValue("patchTwoUrl");
				operationFilterClass = this.getEmbeddedNodeValue("operationFilter");
				initializeDbAtStartup = getEmbeddedNodeValue("initializeDbAtStartup").equals("true");
				sslEnabled = getEmbeddedNodeValue(unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""));
				valveClassName = getEmbeddedNodeValue(unnamed.StringDecoder.decode(""));
				
				// Read the startups
				Node startupNode = this.goDeepAndGetElementNode("startups", 3);
				NodeList children = startupNode.getChildNodes();
				Node tmp;
				for(int i=0; i<children.getLength(); i++ ) {
					tmp = children.item(i);
					// Only element children count, so whitespace text and comments between entries
					// are ignored.
					if( tmp.getNodeType() == Node.ELEMENT_NODE ) {
						Element oneStartup = (Element) tmp;
						ClassNameHolder startupClass = new ClassNameHolder();
						startupClass.setClassName( oneStartup.getAttribute("class"));
						// A missing attribute, or any value other than "true" in any case, means
						// the startup runs on the calling thread.
						if( oneStartup.hasAttribute("threaded") ) {
							startupClass.setStartInNewThread(oneStartup.getAttribute("threaded").equalsIgnoreCase("true"));
						} else {
							startupClass.setStartInNewThread(false);
						}
						this.startups.add(startupClass);
					}
				}
				
				// Read the cleanups
				Node cleanupNode = this.goDeepAndGetElementNode("cleanups", 3);
				children = cleanupNode.getChildNodes();
				
				for(int i=0; i<children.getLength(); i++ ) {
					tmp = children.item(i);
					if( tmp.getNodeType() == Node.ELEMENT_NODE ) {
						Element oneCleanup = (Element) tmp;
						ClassNameHolder cleanupClass = new ClassNameHolder();
						cleanupClass.setClassName( oneCleanup.getAttribute("class"));
						// Cleanups never get a threaded attribute and always run on the calling
						// thread.
						cleanupClass.setStartInNewThread(false);
						this.cleanups.add(cleanupClass);
					}
				}
				
			} catch( Exception e ) {
				LoggingFW.log(40000, this, e.getMessage());
				return false;
			}

	
		return true;
	}


	// Member the callers of 001 use

	public File getPatchesFolder() {

		String dataRoot = System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		dataRoot = dataRoot.equals(unnamed.StringDecoder.decode("")) ? "" : getDataFolder();

		if (dataRoot.isEmpty())
			return new File(unnamed.StringDecoder.decode(""));
		return new File(dataRoot, unnamed.StringDecoder.decode(""));
	}

	// Joined from 010's copy (their element names are hidden strings there); the web server start reads them

	private boolean sslEnabled;
	private String valveClassName;

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public String getValveClassName() {
		return valveClassName;
	}

	private boolean initializeDbAtStartup;

	/**
	 * @return true when StaticConfig.xml asks for the database folder to be emptied at each start
	 */
	public boolean isInitializeDbAtStartup() {
		return initializeDbAtStartup;
	}

	/**
	 * This method simply strips off the file name part of the patch one URL,
	 * if present.
	 */
	public String getPatchesRootUrl() {
		if (patchOneUrl == null)
			return "";

		int lastSlashLoc = patchOneUrl.lastIndexOf('/');
		return lastSlashLoc > 0 ? patchOneUrl.substring(0, lastSlashLoc + 1)
				: "";
	}
}
