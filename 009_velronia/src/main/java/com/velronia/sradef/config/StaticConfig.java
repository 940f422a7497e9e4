/*
 * Reads application settings once from StaticConfig.xml, inside the "config/" folder under the
 * data path, into a lazily created shared instance. The private constructor runs loadConfig. That
 * method fills the fields from named XML elements and collects the class names listed under the
 * startups and cleanups elements. The getters then serve those values, and several of them
 * substitute a fixed fallback when a value is empty or zero. The two object getters turn the
 * collected class names into fresh Runnable instances through reflection each time they are
 * called.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.model.ClassEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StaticConfig extends XmlConfig {
	/**
	 * Values for dbType; getDbType turns an unset 0 into DBTYPE_NETWORKED.
	 */
	public static final int DBTYPE_EMBEDDED = 1;
	public static final int DBTYPE_NETWORKED = 2;

    /**
     * Filled by loadConfig in the order the elements appear in the XML, so instances are later
     * created in that same order.
     */
    private List startupEntries = new ArrayList(10);
    private List cleanupEntries = new ArrayList(10);

    private String applicationTitle;
    private String controllerPath;
    private String dbDriver;
    private String dbPassword;
    private int dbPort;
    private String dbName;
    private String dbShutdownUrl;
    private String dbUrl;
    private String dbUser;
    private int dbType;
    private boolean dynamicPages;
    private String dynamicPath;
    private String operationFilter;
    private boolean rdbmsEnabled;
	private String vmParams;

    private String versionCheckUrl;
	private String patchOneUrl;
	private String patchTwoUrl;
	
    /**
     * Created on the first getInstance call; later calls return the same object, so the file is
     * read only once per class loader.
     */
    private static StaticConfig instance = null;
    
    public static StaticConfig getInstance() {
    	if(instance == null) {
    		instance = new StaticConfig();
    	}
    	return instance;
    }

    /**
     * If the file is missing or unreadable, loadConfig returns false and every field keeps its
     * Java default (null, 0 or false), leaving the getters' fallbacks to decide.
     */
    private StaticConfig() {
        loadConfig();
    }

    /**
     * Instantiates all configured cleanup classes.
     * @return List
     */
    public List getAllCleanupObjects() {
        // Each call builds new instances, so two calls return two distinct sets of objects.
        return loadObjects(cleanupEntries, "Cleanup");
    }

    /**
     * Instantiates the classes of the given entries, keeping only those that are Runnable.
     * @return List
     */
    private List loadObjects(List preLoadedstartupEntries, String threadType) {
        // Entries that fail are logged and skipped, so the result can be shorter than the input;
        // for example, three entries with one class that is not Runnable yield a list of two.
        List objs = new ArrayList(preLoadedstartupEntries.size());
        for (int i = 0; i < preLoadedstartupEntries.size(); i++) {
            ClassEntry entry = (ClassEntry) preLoadedstartupEntries.get(i);
            String className = entry.getClassName();

            Object obj = null;
            try {
                // This needs a public no-argument constructor; any other reflection failure lands
                // in the generic catch below.
                obj = Class.forName(className).newInstance();
                if (obj instanceof Runnable) {                          //Add the instance only if it is runnable
                    objs.add((Runnable) obj);                           //Add the instance to the list of all instances
                } else  {
                    LoggingFW.log(40000, this, "" + threadType + " class " + className + " does not implement the Runnable interface");
                }
            } catch (ClassNotFoundException ex) {
                LoggingFW.log(40000, this, "" + threadType + " class not found. Cannot instantiate " + className);
            } catch (Exception ex) {
                LoggingFW.log(40000, this, "Error instantiating " + threadType + " class. " + className + ". " + ex.getMessage());
            }
        }

        return objs;
    }

    /**
     * Instantiates all configured startup classes.
     *
     * @return List
     */
    public List getAllStartupObjects() {
        return loadObjects(startupEntries, "Startup");
    }

	public String getApplicationTitle() {
		return applicationTitle;
	}

    /**
     * getConfigFolder
     *
     * Returns the "config/" folder inside the data folder.
     *
     * @return String
     */
    public String getConfigFolder() {
        // Plain concatenation without a separator, so the data path must end with a slash:
        // "/opt/app/" gives "/opt/app/config/", and an unset property gives "config/" relative to
        // the working directory.
        String folder = getDataFolder() + "config/";
        return folder;
    }

	public String getControllerPath() {
		return controllerPath;
	}

	/**
	 * Returns the data folder given by the system property "sradef.data.path".
	 *  
	 * @return String
	 */
	public String getDataFolder() {
		String folder = System.getProperty("sradef.data.path", "");
		return folder;
	}

	public String getDbDriver() {
		// The fallback is written back into the field, so later calls skip the check.
		if(dbDriver == null || dbDriver.trim().length() == 0) {
			dbDriver = "org.apache.derby.jdbc.ClientDriver";
		}
		return dbDriver;
	}

	public String getDbName() {
		if(dbName == null || dbName.trim().length() == 0) {
			dbName = "Sradef";
		}
		return dbName;
	}

	public String getDbPassword() {
		// Unlike getDbDriver, the fallback here is returned without being stored in the field.
		if(dbPassword != null && dbPassword.trim().length() != 0) {
			return dbPassword;
		}
		return "manager";
	}

	public int getDbPort() {
		// loadConfig already defaults an absent dbPort to 4401; this also covers an explicit 0 in
		// the XML.
		if(dbPort == 0) {
			dbPort = 4401;
		}
		return dbPort;
	}

	public String getDbShutdownUrl() {
		if(dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0) {
			dbShutdownUrl = "jdbc:derby:mjDB;shutdown=true";
		}
		return dbShutdownUrl;
	}

	public int getDbType() {
		if(dbType == 0) {
			dbType = DBTYPE_NETWORKED;	// 2=Networked
		}
		return dbType;
	}

	public String getDbUrl() {
		if(dbUrl == null || dbUrl.trim().length() == 0) {
			dbUrl = "jdbc:derby://localhost";
		}
		return dbUrl;
	}

	public String getDbUser() {
		if(dbUser != null && dbUser.trim().length() != 0) {
			return dbUser;
		}
		return "system";
	}

	public String getDynamicPath() {
		return dynamicPath;
	}

	public String getFullConnectionUrl() {
		if (dbPort > 0) {
		    return getDbUrl() + ":" + dbPort + "/" + getDbName() + ";create=true";
		} else {
		    return getDbUrl() + "/" + getDbName() + ";create=true";
		}
	}

	public String getOperationFilterClass() {
		return operationFilter;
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
		if(vmParams == null || vmParams.trim().length() == 0 ) {
			vmParams = "-Xmx512m -DLoggingConfiguration=logconfig.xml";
		}
		return vmParams;
	}

	public String getWebRootDir(boolean canonicalFileName) {
		if (canonicalFileName) {
			// With true, the path comes from the "webrootDir" system property, or from user.dir
			// plus "/htdocs" when that property is unset; with false, the relative name is
			// returned.
			return System.getProperty("webrootDir", System.getProperty("user.dir") + "/htdocs");
		} else {
			return "htdocs";
		}
	}

	public boolean isDynamicPages() {
		return dynamicPages;
	}

	public boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}

	/**
	 * Reads StaticConfig.xml from the config folder.
	 *
	 * @return boolean true if the file was read successfully
	 */
	private boolean loadConfig() {
	    String configFileName = getConfigFolder() + "StaticConfig.xml";
	    // A missing file returns false before any field is touched.
	    if (!(new File(configFileName)).exists()) {
	        return false;
	    }
	
	    if (!readConfigFile(configFileName)) {
	        return false;
	    }
	    try {
	        applicationTitle = getEmbeddedNodeValue("applicationTitle");
	        controllerPath = getEmbeddedNodeValue("controllerPath", "FrontController");
			// Any text other than exactly "false", including "False", leaves RDBMS enabled.
			rdbmsEnabled = !getEmbeddedNodeValue("rdbmsEnabled").equals("false");
	        vmParams = getEmbeddedNodeValue("vmParams");
	        dbDriver = getEmbeddedNodeValue("dbDriver");
	        dbPassword = getEmbeddedNodeValue("dbPassword");
	        dbPort = getEmbeddedNodeValueInt("dbPort", 4401);
	        dbName = getEmbeddedNodeValue("dbName");
	        dbShutdownUrl = getEmbeddedNodeValue("dbShutdownUrl");
	        dbUrl = getEmbeddedNodeValue("dbUrl");
	        dbUser = getEmbeddedNodeValue("dbUser");
	        dbType = getEmbeddedNodeValueInt("dbType", DBTYPE_NETWORKED);
	        // Only the exact text "true" enables dynamic pages, the reverse of the rdbmsEnabled
	        // rule.
	        dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true");
	        dynamicPath = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");
	        versionCheckUrl = getEmbeddedNodeValue("versionCheckUrl");
	        patchOneUrl = getEmbeddedNodeValue("patchOneUrl");
	        patchTwoUrl = getEmbeddedNodeValue("patchTwoUrl");
	        operationFilter = getEmbeddedNodeValue("operationFilter");
	
	        // Only element children become entries; whitespace and comment nodes between them are
	        // skipped by the node-type check, and each entry takes its class name from the "class"
	        // attribute.
	        Node parentNode = goDeepAndGetElementNode("startups", 3);               //get hold of <startups> node
	        NodeList children = parentNode.getChildNodes();
	
	        for (int i = 0; i < children.getLength(); i++) {
	            Node n = children.item(i);
	            if (n.getNodeType() == Node.ELEMENT_NODE) {
	                Element thisElement = (Element) n;
	                ClassEntry entry = new ClassEntry();
	                entry.setClassName(thisElement.getAttribute("class"));
	                if (thisElement.hasAttribute("threaded")) {
	                    thisElement.getAttribute("threaded").equalsIgnoreCase("true");
	                }
	
	                startupEntries.add(entry);
	            }
	        }
	
	        // Read after the startups block, so an exception while reading startups leaves the
	        // cleanup list empty.
	        parentNode = goDeepAndGetElementNode("cleanups", 3);               //get hold of <cleanups> node
	        children = parentNode.getChildNodes();
	
	        for (int i = 0; i < children.getLength(); i++) {
	            Node n = children.item(i);
	            if (n.getNodeType() == Node.ELEMENT_NODE) {
	                Element thisElement = (Element) n;
	                ClassEntry entry = new ClassEntry();
	                entry.setClassName(thisElement.getAttribute("class"));
	                cleanupEntries.add(entry);
	            }
	        }
	    } catch (Exception ex) {
	        // Entries and fields assigned before the failure stay in place; only the return value
	        // reports the error.
	        LoggingFW.log(40000, this, ex.getMessage());
	        return false;
	    }
	
	    return true;
	}

}
