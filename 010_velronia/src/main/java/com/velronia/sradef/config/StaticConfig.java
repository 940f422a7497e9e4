/*
 * Loads the application's main XML configuration once into a lazily created singleton and exposes
 * its values, along with paths and URLs derived from system properties, an environment variable
 * and the current request. getInstance creates the instance, and its private constructor calls
 * loadConfig, which reads the file under getConfigFolder through the XmlConfigFile base class and
 * fills the fields and the start-up and clean-up class lists. The database getters substitute
 * defaults for blank or zero values, and several of them store that default back into the field.
 * getAllStartupObjects and getAllCleanupObjects turn the listed class names into new Runnable
 * instances by reflection.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.newsite.FlaggedItem;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class StaticConfig extends XmlConfigFile {

	/**
	 * Fallback used by the normalising database getters, and by the path methods when the data
	 * folder is switched off.
	 */
	private static final String emptyValue = "";

	/**
	 * Database type codes; 0 means unset, and getDbType maps it to DBTYPE_NETWORKED.
	 */
	public static final int DBTYPE_NETWORKED = 2;
	public static final int DBTYPE_EMBEDDED = 1;

	/**
	 * Shared instance, created on the first getInstance call and kept afterwards, so a failed load
	 * is never retried.
	 */
	private static StaticConfig instance = null;

	private String perlPath;
	private String controllerPath;
	private String dynamicPath;

	private String valveClassName;
	private String operationFilterClass;

	private String dbDriver;
	private String dbUrl;
	private String dbShutdownUrl;
	private String dbUser;
	private String dbPassword;
	private String dbName;
	private int dbPort;
	private int dbType;
	private String vmParams;

	private String versionCheckUrl;
	private String patchOneUrl;
	private String patchTwoUrl;

	private boolean ajpEnabled;
	private boolean rdbmsEnabled;
	private boolean dynamicPages;
	private boolean initializeDbAtStartup;
	private boolean hostBased;
	private boolean sslEnabled;

	private String applicationTitle;

	/**
	 * Filled by loadConfig; each item's key is a class name, and only start-up items can have
	 * their selected flag set from the file.
	 */
	private List<FlaggedItem> cleanupObjects = new ArrayList<FlaggedItem>(10);
	private List<FlaggedItem> startupObjects = new ArrayList<FlaggedItem>(10);

	public String getDataFolder() {
		// An environment variable supplies the default, and a system property, when set, takes
		// precedence over it; a missing variable becomes an empty default.
		String defaultVal = System.getenv(StringDecoder.decode(""));
		defaultVal = defaultVal == null ? "" : defaultVal;
		String rv = System.getProperty(StringDecoder.decode(""), defaultVal);
		if (rv.isEmpty()) {
			return rv;
		}
		if (!rv.endsWith("") && !rv.endsWith(StringDecoder.decode(""))) {
			rv += FileUtil.FILE_SEPARATOR;
		}
		return rv;

	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public boolean isHostBased() {
		return hostBased;
	}

	/**
	 * Base tag tells the browser to use this path for other relative URLs
	 * within the HTML
	 * 
	 * @param req
	 * @return
	 */
	public String getBaseTag(HttpServletRequest req) {
		// When this system property matches a fixed value, no base tag is produced at all.
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			return "";
		}

		// The scheme depends on req.isSecure(), and the host comes from a request header rather
		// than from configuration.
		String protocol = req.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("");
		String hostName = req.getHeader(StringDecoder.decode(""));

		return (StringDecoder.decode("") + protocol + StringDecoder.decode("") + hostName + "")
				+ StringDecoder.decode("");
	}

	public String getWebRootDir(boolean fullPath) {
		if (fullPath) {
			// The data folder is consulted only when a system property does not match a fixed
			// value; otherwise emptyValue forces the fallback branch below.
			String dataFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
					.equals(StringDecoder.decode("")) ? emptyValue : getDataFolder();
			// Either way, a system property overrides the result: with no data folder, its default
			// is built from another system property plus a suffix; otherwise it is the data folder
			// plus a suffix.
			return (dataFolder == null || dataFolder.length() <= 0) ? System.getProperty(
					StringDecoder.decode(""),
					System.getProperty(StringDecoder.decode(""))
							+ StringDecoder.decode("")) : System.getProperty(
					StringDecoder.decode(""), dataFolder + StringDecoder.decode(""));
		} else {
			// Without fullPath a fixed relative path is returned, and getImagesFolder(false)
			// builds on it.
			return StringDecoder.decode("");
		}
	}

	public boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}

	public boolean isDynamicPages() {
		return dynamicPages;
	}

	public String getOperationFilterClass() {
		return operationFilterClass;
	}

	public String getVersionCheckUrl() {
		return versionCheckUrl;
	}

	public String getPatchOneUrl() {
		return patchOneUrl;
	}

	/**
	 * This method simply strips off the file name part of the patch one URL,
	 * if present.
	 * 
	 * @return
	 */
	public String getPatchesRootUrl() {
		if (patchOneUrl == null)
			return "";

		// Example: for "a/b.zip" the last slash is at index 1, so substring(0, 2) gives "a/". A
		// URL with no slash, or whose only slash is at index 0, yields an empty string.
		int lastSlashLoc = patchOneUrl.lastIndexOf('/');
		return lastSlashLoc > 0 ? patchOneUrl.substring(0, lastSlashLoc + 1)
				: "";

	}

	public File getPatchesFolder() {
		// Uses the same data-folder switch as getWebRootDir; when no data folder applies, the File
		// returned does not lie under it.
		String dataFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
				.equals(StringDecoder.decode("")) ? emptyValue : getDataFolder();
		if (dataFolder.isEmpty()) {
			return new File("");
		}
		return new File(dataFolder, "");
	}

	public String getPatchTwoUrl() {
		return patchTwoUrl;
	}

	public String getFullConnectionUrl() {
		// Reads the dbPort field directly rather than getDbPort, so a zero port drops the port
		// segment. Once getDbPort has run, the field holds 4401 and the port is included. URL and
		// name go through their normalising getters.
		if (dbPort > 0) {
			return getDbUrl() + StringDecoder.decode("") + dbPort
					+ "" + getDbName()
					+ StringDecoder.decode("");
		} else {
			return getDbUrl() + "" + getDbName()
					+ StringDecoder.decode("");
		}
	}

	public String getControllerPath() {
		return controllerPath;
	}

	public String getDynamicPath() {
		return dynamicPath;
	}

	public int getDbType() {
		// The default is stored, so later reads and the field agree.
		if (dbType == 0)
			dbType = DBTYPE_NETWORKED;
		return dbType;
	}

	public String getVmParams() {
		// A null or whitespace-only value is replaced by emptyValue and stored; getDbDriver,
		// getDbUrl, getDbShutdownUrl and getDbName follow the same pattern.
		if (vmParams == null || vmParams.trim().length() == 0)
			vmParams = emptyValue;
		return vmParams;
	}

	public String getPerlPath() {
		return perlPath;
	}

	public String getApplicationTitleWithVersion() {
		return applicationTitle + StringDecoder.decode("")
				+ VersionManager.getInstance().getFullVersion();
	}

	public String getApplicationTitle() {
		return applicationTitle;
	}

	public void setApplicationTitle(String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}

	public static StaticConfig getInstance() {
		// The first call runs loadConfig through the constructor, so every getter reflects that
		// single load.
		if (instance == null) {
			instance = new StaticConfig();
		}
		return instance;
	}

	public String getDbDriver() {
		if (dbDriver == null || dbDriver.trim().length() == 0) {
			dbDriver = emptyValue;
		}
		return dbDriver;
	}

	public String getDbUrl() {
		if (dbUrl == null || dbUrl.trim().length() == 0) {
			dbUrl = emptyValue;
		}
		return dbUrl;
	}

	public String getDbShutdownUrl() {
		if (dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0) {
			dbShutdownUrl = emptyValue;
		}
		return dbShutdownUrl;
	}

	public String getDbUser() {
		// A blank user falls back to a decoded default on every call without storing it, unlike
		// the driver and URL getters; getDbPassword does the same.
		if (dbUser != null && dbUser.trim().length() != 0) {
			return dbUser;
		}
		return StringDecoder.decode("");
	}

	public String getDbPassword() {
		if (dbPassword != null && dbPassword.trim().length() != 0) {
			return dbPassword;
		}
		return StringDecoder.decode("");
	}

	public String getDbName() {
		if (dbName == null || dbName.trim().length() == 0) {
			dbName = emptyValue;
		}
		return dbName;
	}

	public int getDbPort() {
		// Storing 4401 here changes what getFullConnectionUrl returns afterwards, since that
		// method reads the field.
		if (dbPort == 0) {
			dbPort = 4401;
		}
		return dbPort;
	}

	public String getValveClassName() {
		return this.valveClassName;
	}

	public void setInitializeDbAtStartup(boolean initializeDbAtStartup) {
		this.initializeDbAtStartup = initializeDbAtStartup;
	}

	public boolean isInitializeDbAtStartup() {
		return initializeDbAtStartup;
	}

	public boolean isDev() {
		// Checks for the file on every call; nothing is cached.
		return (new File(StringDecoder.decode(""))).exists();
	}

	public boolean isAjpEnabled() {
		return ajpEnabled;
	}

	public String getConfigFolder() {
		// Data folder plus a subfolder and a trailing separator; loadConfig and
		// WatchdogConfigAdapter.getConfigFile both resolve their files against it.
		return getDataFolder() + StringDecoder.decode("") + FileUtil.FILE_SEPARATOR;
	}

	public String getImagesFolder(boolean includeRootPath) {
		// Each of the four segments is followed by a separator, so the result always ends with
		// one.
		return getWebRootDir(includeRootPath) + FileUtil.FILE_SEPARATOR
				+ StringDecoder.decode("") + FileUtil.FILE_SEPARATOR
				+ StringDecoder.decode("") + FileUtil.FILE_SEPARATOR
				+ StringDecoder.decode("") + FileUtil.FILE_SEPARATOR;
	}

	/**
	 * Builds one new object per item, in list order; the selected flag is not consulted here.
	 */
	private List<Runnable> instantiateAll(List<FlaggedItem> items, String type) {

		List<Runnable> rv = new ArrayList<Runnable>(items.size());
		for (int i = 0; i < items.size(); i++) {
			FlaggedItem item = items.get(i);

			Runnable run = null;
			try {
				// Class.forName followed by newInstance needs an accessible no-argument
				// constructor.
				Object obj = Class.forName(item.getKey()).newInstance();
				// Objects that are not Runnable are logged and dropped, so the returned list can
				// be shorter than items.
				if (obj instanceof Runnable) {
					rv.add((Runnable) obj);
				} else {
					LoggingFW
							.log(40000,
									this,
									type
											+ StringDecoder
													.decode("")
											+ item.getKey()
											+ StringDecoder
													.decode(""));
				}
			} catch (ClassNotFoundException cnfe) {
				// A missing class or a failing constructor is logged at level 40000, and the loop
				// carries on with the next item.
				LoggingFW.log(40000, this, type
						+ StringDecoder.decode("") + item.getKey());
			} catch (Exception e) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + type
								+ StringDecoder.decode("")
								+ item.getKey() + StringDecoder.decode("")
								+ e.getMessage());
			}
		}
		return rv;
	}

	public List<Runnable> getAllCleanupObjects() {
		// Each call creates fresh instances, so callers do not share objects between calls.
		return instantiateAll(cleanupObjects, StringDecoder.decode(""));
	}

	public List<Runnable> getAllStartupObjects() {
		return instantiateAll(startupObjects, StringDecoder.decode(""));
	}

	private boolean loadConfig() {
		String configFile = getConfigFolder()
				+ "";

		// A missing file returns false before any parsing, leaving the fields for the getters to
		// default.
		if (!(new File(configFile)).exists()) {
			return false;
		}

		boolean b = super.readConfigFile(configFile);
		if (!b) {
			return false;
		}

		try {
			applicationTitle = getEmbeddedNodeValue(StringDecoder.decode(""));
			controllerPath = getEmbeddedNodeValue(StringDecoder.decode(""), "");
			rdbmsEnabled = !getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals("");
			vmParams = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbDriver = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbPassword = getEmbeddedNodeValue(StringDecoder.decode(""));
			// The 4401 fallback matches the one in getDbPort.
			dbPort = getEmbeddedNodeValueInt(StringDecoder.decode(""), 4401);
			dbName = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbShutdownUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUser = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbType = getEmbeddedNodeValueInt(StringDecoder.decode(""), DBTYPE_NETWORKED);
			// This flag and hostBased, sslEnabled, ajpEnabled and initializeDbAtStartup are true
			// only when the node value exactly equals a decoded string, case-sensitively.
			dynamicPages = getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));
			dynamicPath = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));

			versionCheckUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			patchOneUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			patchTwoUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			operationFilterClass = getEmbeddedNodeValue(StringDecoder.decode(""));

			hostBased = getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));
			sslEnabled = getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));
			ajpEnabled = getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));
			initializeDbAtStartup = getEmbeddedNodeValue(
					StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));

			valveClassName = getEmbeddedNodeValue(StringDecoder.decode(""));
			perlPath = getEmbeddedNodeValue(StringDecoder.decode(""));

			// Looks up a container element through the base class at depth 3; each of its element
			// children becomes one start-up item keyed by an attribute.
			Node node = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			NodeList objectList = node.getChildNodes();
			for (int i = 0; i < objectList.getLength(); i++) {
				Node objectNode = objectList.item(i);
				// Non-element children, such as whitespace text between tags, are skipped.
				if (objectNode.getNodeType() == Node.ELEMENT_NODE) {
					Element oElem = (Element) objectNode;
					FlaggedItem item = new FlaggedItem();
					item.setKey(oElem.getAttribute(""));
					// An item is selected only when the attribute is present and equals a decoded
					// value, ignoring case; when the attribute is absent, the item is unselected.
					if (oElem.hasAttribute(StringDecoder.decode(""))) {
						item.setSelected(oElem
								.getAttribute(
										StringDecoder.decode(""))
								.equalsIgnoreCase(
										StringDecoder.decode("")));
					} else {
						item.setSelected(false);
					}
					// Items are appended, not replaced; this is correct only because loadConfig
					// runs once, from the constructor.
					this.startupObjects.add(item);
				}
			}

			node = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			objectList = node.getChildNodes();
			for (int i = 0; i < objectList.getLength(); i++) {
				Node objectNode = objectList.item(i);
				if (objectNode.getNodeType() == Node.ELEMENT_NODE) {
					Element oElem = (Element) objectNode;
					FlaggedItem item = new FlaggedItem();
					item.setKey(oElem.getAttribute(""));
					// Clean-up items are always unselected, because no attribute is read for them.
					item.setSelected(false);
					this.cleanupObjects.add(item);
				}
			}

			return true;
		} catch (Exception e) {
			// Any exception is logged and false is returned; fields assigned before the failure
			// keep their values, and the lists may be partly filled.
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	private StaticConfig() {
		// The result of loadConfig is ignored; a failed load leaves defaults that the getters fill
		// in.
		loadConfig();
	}

}
