/*
 * Reads the application's XML configuration once, through a lazily created single instance, and
 * exposes the values through getters that fill in defaults. The private constructor calls
 * loadConfiguration, which reads the file found under getConfigFolder using the XmlConfig2 helpers
 * and copies values into fields. Folder getters build paths from system properties, environment
 * variables and getDataFolder at call time, so they are not cached. The startup and cleanup class
 * lists read from the file are turned into Runnable instances by reflection when requested.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.menu.NamedItem;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Relies on XmlConfig2's readConfigFile, getEmbeddedNodeValue, getEmbeddedNodeValueInt and
 * goDeepAndGetElementNode to supply parsed values.
 */
public class StaticConfig extends XmlConfig2 {

	private static final String EMPTY_VALUE1 = "";
	/**
	 * getDbType and loadConfiguration both fall back to DBTYPE_NETWORKED (2).
	 */
	public static final int DBTYPE_NETWORKED = 2;
	public static final int DBTYPE_EMBEDDED = 1;
	/**
	 * Built on the first getInstance call, and that call also triggers reading the config file.
	 */
	private static StaticConfig instance = null;
	private String dbUrl;
	private String perlPath;
	private boolean sslEnabled;
	private String vmParams;
	private String dbDriver;
	private boolean rdbmsEnabled;
	private String dbPassword;
	private int dbPort;
	private String dbName;
	private String dbUser;
	private String dbShutdownUrl;
	private String patchOneUrl;
	private String patchTwoUrl;
	private String applicationTitle;
	private int dbType;
	/**
	 * startupObjects is created by its field initializer and cleanupObjects by the constructor, so
	 * both lists exist before loadConfiguration adds to them.
	 */
	private List<NamedItem> startupObjects = new ArrayList<NamedItem>(10);
	private List<NamedItem> cleanupObjects;
	private boolean dynamicPages;
	private String dynamicPath;
	private boolean hostBased;
	private boolean ajpEnabled;
	private boolean initializeDbAtStartup;
	private String controllerPath;
	private String operationFilterClass;
	private String versionCheckUrl;
	private String valveClassName;

	public boolean isAjpEnabled() {
		return ajpEnabled;
	}

	public void setApplicationTitle(String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}

	/**
	 * For a patchOneUrl of a/b/c.zip, lastIndexOf('/') gives 3 and substring(0, 4) returns a/b/. A
	 * URL with no slash, or with a slash only at index 0, gives an empty string.
	 */
	public String getPatchesRootUrl() {

		// The root is everything up to and including the last '/' of the
		// first patch URL

		if (patchOneUrl == null)
			return "";
		int k = 0;

		if ((k = patchOneUrl.lastIndexOf('/')) > 0)
			return patchOneUrl.substring(0, k + 1);
		return "";

	}

	public String getValveClassName() {
		return valveClassName;
	}

	/**
	 * Appends three subfolder names to getWebRootDir(isOS), each followed by the file separator,
	 * so the result ends with a separator.
	 */
	public String getImagesFolder(boolean isOS) {
		return getWebRootDir(isOS) + FileUtil.FILE_SEPARATOR + StringDecoder.decode("")
				+ FileUtil.FILE_SEPARATOR + StringDecoder.decode("") + FileUtil.FILE_SEPARATOR
				+ StringDecoder.decode("") + FileUtil.FILE_SEPARATOR;
	}

	public boolean isHostBased() {
		return hostBased;
	}

	/**
	 * A system property is read with an environment variable's value as its default, so the
	 * property wins when it is set. If neither is set, s1 is empty and is returned as is.
	 */
	public String getDataFolder() {

		String s = null;
		if ((s = System.getenv(StringDecoder.decode(""))) == null)
			s = "";

		String s1;
		if (!(s1 = System.getProperty(StringDecoder.decode(""), s)).isEmpty()) {
			if (!s1.endsWith("") && !s1.endsWith(StringDecoder.decode("")))
				return s1 + FileUtil.FILE_SEPARATOR;
		}
		return s1;
	}

	/**
	 * Built on getDataFolder, so it follows the same property and environment setting. Both
	 * loadConfiguration and WatchdogConfigAdapter locate their files here.
	 */
	public String getConfigFolder() {
		return getDataFolder() + StringDecoder.decode("") + FileUtil.FILE_SEPARATOR;
	}

	/**
	 * A zero, whether the field was never loaded or the file held 0, is replaced with
	 * DBTYPE_NETWORKED and stored.
	 */
	public int getDbType() {
		if (dbType == 0)
			dbType = DBTYPE_NETWORKED;
		return dbType;
	}

	/**
	 * If the load fails, the instance is still kept, and fields assigned before the failure keep
	 * their values.
	 */
	public static StaticConfig getInstance() {
		if (instance == null)
			instance = new StaticConfig();
		return instance;
	}

	/**
	 * A null, empty or whitespace-only password is replaced by a decoded fallback. Otherwise the
	 * stored value is returned untrimmed.
	 */
	public String getDbPassword() {

		String s = dbPassword != null ? dbPassword : "";
		if (s.trim().length() == 0)
			return StringDecoder.decode("");
		return s;

	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	/**
	 * @param initializeDbAtStartup
	 *            the initializeDbAtStartup to set
	 */
	public void setInitializeDbAtStartup(boolean initializeDbAtStartup) {
		this.initializeDbAtStartup = initializeDbAtStartup;
	}

	public String getPatchOneUrl() {
		return patchOneUrl;
	}

	public String getPerlPath() {
		return perlPath;
	}

	public String getApplicationTitle() {
		return applicationTitle;
	}

	/**
	 * Private so that getInstance is the only way to obtain an instance. cleanupObjects must be
	 * created before loadConfiguration adds to it.
	 */
	private StaticConfig() {
		cleanupObjects = new ArrayList<NamedItem>(10);
		loadConfiguration();
	}

	/**
	 * With isOS false, a fixed decoded path is returned. With isOS true, a system property decides
	 * between an empty root and getDataFolder. A non-empty root, plus a suffix, becomes the
	 * default of another property; otherwise that property defaults to a path built from a further
	 * system property.
	 */
	public String getWebRootDir(boolean isOS) {
		if (isOS) {
			String dataRoot = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			dataRoot = dataRoot.equals(StringDecoder.decode("")) ? "" : getDataFolder();
			if (dataRoot != null && dataRoot.length() > 0) {
				dataRoot = System.getProperty(StringDecoder.decode(""), dataRoot + StringDecoder.decode(""));
			} else {
				dataRoot = System.getProperty(StringDecoder.decode(""), System
						.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
			}
			return dataRoot;
		}
		return StringDecoder.decode("");
	}

	/**
	 * An unset or zero port becomes 4401, the same default loadConfiguration uses. A negative
	 * value is returned unchanged.
	 */
	public int getDbPort() {
		if (dbPort == 0)
			dbPort = 4401;
		return dbPort;
	}

	public String getDbUser() {

		// A null or blank user falls back to a decoded default, the same pattern getDbPassword
		// uses.
		String s = dbUser != null ? dbUser : "";
		if (s.trim().length() == 0)
			return StringDecoder.decode("");
		return s;
	}

	/**
	 * Creates an instance of all classes that should be executed when SRADEF
	 * starts.
	 */
	public List<Runnable> getAllStartupObjects() {
		// Each call creates fresh instances of every listed class.
		return instantiateRunnables(startupObjects, StringDecoder.decode(""));
	}

	/**
	 * @return the initializeDbAtStartup
	 */
	public boolean isInitializeDbAtStartup() {
		return initializeDbAtStartup;
	}

	/**
	 * @return the controllerPath
	 */
	public String getControllerPath() {
		return controllerPath;
	}

	public String getDbUrl() {
		// A null or blank URL is normalised to an empty string and stored back.
		if (dbUrl == null || dbUrl.trim().length() == 0)
			dbUrl = "";
		return dbUrl;
	}

	/**
	 * Treats each label as a class name and instantiates it with its no-argument constructor.
	 * Objects that are not Runnable, classes that cannot be found and any other construction
	 * failure are logged with op in the message and skipped. The result keeps the order of
	 * namedItems but may be shorter.
	 */
	private List<Runnable> instantiateRunnables(List<NamedItem> namedItems,
			String op) {

		List<Runnable> list = new ArrayList<Runnable>(namedItems.size());
		for (int i = 0; i < namedItems.size(); i++) {
			NamedItem namedItem = namedItems.get(i);
			Object obj=null;
			try {
				if ((obj = Class.forName(namedItem.getLabel()).newInstance()) instanceof Runnable)
					list.add((Runnable) obj);
				else {
					LoggingFW.log(40000, this, op + StringDecoder.decode("")
							+ namedItem.getLabel() + StringDecoder.decode(""));
				}
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, op + StringDecoder.decode("")
						+ namedItem.getLabel());
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + op + StringDecoder.decode("")
						+ namedItem.getLabel() + StringDecoder.decode("") + e.getMessage());
			}
		}
		return list;
	}

	/**
	 * @return the dbDriver
	 */
	public String getDbDriver() {

		// A blank driver falls back to EMPTY_VALUE1 and is stored; getVmParams does the same for
		// vmParams.
		if (dbDriver == null || dbDriver.trim().length() == 0)
			dbDriver = EMPTY_VALUE1;

		return dbDriver;
	}

	/**
	 * @return the vm params for the server
	 */
	public String getVmParams() {
		if (vmParams == null || vmParams.trim().length() == 0)
			vmParams = EMPTY_VALUE1;
		return vmParams;
	}

	public boolean isDev() {
		// Checks the file system on every call; the result is not cached.
		return new File(StringDecoder.decode("")).exists();
	}

	public String getApplicationTitleWithVersion() {
		// Joins the title, a decoded separator and VersionManager's full version; a null title
		// appears as the text null.
		return applicationTitle + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion();
	}

	/**
	 * Returns false, leaving the fields at their Java defaults, when the file is missing or
	 * readConfigFile fails. Any exception while reading values is logged and yields false; fields
	 * assigned before it keep their values.
	 */
	private boolean loadConfiguration() {

		String path;
		if (!new File(path = getConfigFolder() + "").exists())
			return false;
		if (!readConfigFile(path))
			return false;

		try {

			Element element; // Reusable element

			applicationTitle = getEmbeddedNodeValue(StringDecoder.decode(""));
			controllerPath = getEmbeddedNodeValue(StringDecoder.decode(""), "");
			rdbmsEnabled = !getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals("");
			vmParams = getEmbeddedNodeValue(StringDecoder.decode(""));

			// Configuration for relational database
			dbDriver = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbPassword = getEmbeddedNodeValue(StringDecoder.decode(""));
			// 4401 matches the fallback used in getDbPort.
			dbPort = getEmbeddedNodeValueInt(StringDecoder.decode(""), 4401);
			dbName = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbShutdownUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUser = getEmbeddedNodeValue(StringDecoder.decode(""));

			dbType = getEmbeddedNodeValueInt(StringDecoder.decode(""), DBTYPE_NETWORKED);

			// These boolean settings are true only when the node text exactly equals one decoded
			// value (case-sensitive); any other text gives false.
			dynamicPages = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			dynamicPath = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));

			versionCheckUrl = getEmbeddedNodeValue(StringDecoder.decode(""));

			// Patch related information
			patchOneUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			patchTwoUrl = getEmbeddedNodeValue(StringDecoder.decode(""));

			operationFilterClass = getEmbeddedNodeValue(StringDecoder.decode(""));

			hostBased = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));

			sslEnabled = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			ajpEnabled = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));

			initializeDbAtStartup = getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode(""));

			valveClassName = getEmbeddedNodeValue(StringDecoder.decode(""));

			perlPath = getEmbeddedNodeValue(StringDecoder.decode(""));

			// Startup classes are the element children of a node looked up by name with a depth of
			// 3; text and comment children are skipped. The label comes from an attribute. enabled
			// is true only when a second attribute is present and matches a decoded value ignoring
			// case.
			Node tmpNode = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			NodeList nodes = tmpNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					element = (Element) node;
					NamedItem item = new NamedItem();
					item.setLabel(element.getAttribute(""));
					if (element.hasAttribute(StringDecoder.decode(""))) {
						item.setEnabled(element.getAttribute(StringDecoder.decode(""))
								.equalsIgnoreCase(StringDecoder.decode("")));
					} else
						item.setEnabled(false);
					startupObjects.add(item);
				}
			}

			// Cleanup classes are read the same way but are always marked disabled.
			tmpNode = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			nodes = tmpNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					element = (Element) node;
					NamedItem item = new NamedItem();
					item.setLabel(element.getAttribute(""));
					item.setEnabled(false);
					cleanupObjects.add(item);
				}
			}

			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	public String getDynamicPath() {
		return dynamicPath;
	}

	public String getDbName() {
		if (dbName == null || dbName.trim().length() == 0)
			dbName = "";
		return dbName;
	}

	public boolean isDynamicPages() {
		return dynamicPages;
	}

	/**
	 * Uses the same property test as getWebRootDir. When the data root ends up empty, through the
	 * property match or an empty getDataFolder, a fixed decoded path is used; otherwise a decoded
	 * subfolder of the data folder is used.
	 */
	public File getPatchesFolder() {

		String dataRoot = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		dataRoot = dataRoot.equals(StringDecoder.decode("")) ? "" : getDataFolder();

		if (dataRoot.isEmpty())
			return new File(StringDecoder.decode(""));
		return new File(dataRoot, StringDecoder.decode(""));
	}

	/**
	 * A positive port is inserted between the URL and the database name; otherwise the URL and
	 * name are joined directly. This reads the dbPort field, not getDbPort, so the 4401 fallback
	 * is seen only after getDbPort has stored it.
	 */
	public String getFullConnectionUrl() {
		return dbPort > 0 ? getDbUrl() + StringDecoder.decode("") + dbPort + ""
				+ getDbName() + StringDecoder.decode("") : getDbUrl() + ""
				+ getDbName() + StringDecoder.decode("");
	}

	/**
	 * Returns an empty string when a system property matches a decoded value. Otherwise it builds
	 * a server address from a scheme chosen by req.isSecure() and a request header, wrapped
	 * between two decoded strings.
	 */
	public String getBaseTag(HttpServletRequest req) {

		String useLocalServer = System.getProperty(StringDecoder.decode(""), "");
		if (useLocalServer.equals(StringDecoder.decode("")))
			return "";

		String thisServer = (req.isSecure() ? StringDecoder.decode("")
				: StringDecoder.decode(""))
				+ StringDecoder.decode("") + req.getHeader(StringDecoder.decode("")) + "";
		String basetag = StringDecoder.decode("") + thisServer + StringDecoder.decode("");
		return basetag;
	}

	public List<Runnable> getAllCleanupObjects() {
		// Instantiates the cleanup list the same way as the startup list; only the op label in log
		// messages differs.
		return instantiateRunnables(cleanupObjects, StringDecoder.decode(""));
	}

	public String getPatchTwoUrl() {
		return patchTwoUrl;
	}

	public String getVersionCheckUrl() {
		return versionCheckUrl;
	}

	public String getOperationFilterClass() {
		return operationFilterClass;
	}

	/**
	 * @return the rdbmsEnabled
	 */
	public boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}

	/**
	 * @return the dbShutdownUrl
	 */
	public String getDbShutdownUrl() {
		if (dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0)
			dbShutdownUrl = "";
		return dbShutdownUrl;
	}

}
