package com.velronia.sradef.settings;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.site.NamedFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Provides access to server parameters loaded from an XML file below the home
 * directory. Singleton.
 */
public class ServerConfig extends XmlConfigBase {

	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;

	/**
	 * Returns a file in the home directory, or a fixed file if no home
	 * directory is used
	 */
	public File getHomeConfigFile() {
		String homeDirectoryName = EMPTY_STRING;

		String propertyName = StringDecoder.decode("");
		if (!System.getProperty(propertyName, StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			homeDirectoryName = getHomeDirectory();
		}

		if (homeDirectoryName.isEmpty()) {
			return new File(StringDecoder.decode(""));
		} else {
			return new File(homeDirectoryName, StringDecoder.decode(""));
		}
	}

	/**
	 * Builds the base URL from context path, port and path suffix
	 */
	public String getBaseUrl() {
		if (port > 0) {
			return getContextPath() + StringDecoder.decode("") + port + "" + getPathSuffix() + StringDecoder.decode("");
		} else {
			return getContextPath() + "" + getPathSuffix() + StringDecoder.decode("");
		}
	}

	private boolean loadConfig() {
		String path = getHomeDirectoryPath() + "";
		if (new File(path).exists() == false) {
			return false;
		}

		if (loadFile(path) != true) {
			return false;
		}

		try {

			rootPath = readText(StringDecoder.decode(""));
			lastVersion = readString(StringDecoder.decode(""), "");
			remoteAdminAllowed = !readText(StringDecoder.decode("")).equals(EMPTY_STRING);
			mailHost = readText(StringDecoder.decode(""));
			backupDirectory = readText(StringDecoder.decode(""));
			contact = readText(StringDecoder.decode(""));
			port = readInt(StringDecoder.decode(""), 4401);
			pathSuffix = readText(StringDecoder.decode(""));
			hostName = readText(StringDecoder.decode(""));
			contextPath = readText(StringDecoder.decode(""));
			serverName = readText(StringDecoder.decode(""));
			workerCount = readInt(StringDecoder.decode(""), 2);
			localOnly = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			logFileName = readString(StringDecoder.decode(""), StringDecoder.decode(""));
			keystorePath = readText(StringDecoder.decode(""));
			installPath = readText(StringDecoder.decode(""));
			sessionStore = readText(StringDecoder.decode(""));
			timeZone = readText(StringDecoder.decode(""));
			sslEnabled = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			licensed = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			authEnabled = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			enabled = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			adminEmail = readText(StringDecoder.decode(""));
			proxyHost = readText(StringDecoder.decode(""));

			Node startupNode = findNode(StringDecoder.decode(""), 3);
			NodeList children = startupNode.getChildNodes();
			Node cursor;
			for (int i = 0; i < children.getLength(); i++) {
				cursor = children.item(i);
				if (cursor.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element elem = (Element) cursor;
				NamedFlag flag = new NamedFlag();

				flag.setName(elem.getAttribute(""));
				if (elem.hasAttribute(StringDecoder.decode(""))) {
					flag.setActive(elem.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? true : false);
				} else {
					// inactive unless the attribute says otherwise
					flag.setActive(false);
				}
				startupTasks.add(flag);
			}

			Node shutdownNode = findNode(StringDecoder.decode(""), 3);
			children = shutdownNode.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				cursor = children.item(i);

				if (cursor.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				Element elem = (Element) cursor;
				NamedFlag flag = new NamedFlag();

				flag.setName(elem.getAttribute(""));
				flag.setActive(false);
				shutdownTasks.add(flag);
			}

			return true;

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////
	// ACCESSORS
	// ////////////////////////////////////////////////////////////

	public String getLogFileName() {
		return logFileName;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	/**
	 * Returns the worker count, 2 if not set
	 */
	public int getWorkerCount() {
		if (workerCount == 0) {
			workerCount = 2;
		}
		return workerCount;
	}

	public String getInstallPath() {
		return installPath;
	}

	/**
	 * @return Returns true if the fixed file exists
	 */
	public boolean configFileExists() {
		return new File(StringDecoder.decode("")).exists();
	}

	public String getContextPath() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (contextPath == null || contextPath.trim().length() == 0) {
			contextPath = EMPTY_STRING;
		}
		return contextPath;
	}

	/**
	 * Builds a path from the home directory or from system properties
	 * 
	 * @param appendProjectSpecificPath
	 *            If false, a fixed value is returned
	 */
	public String resolveLibraryPath(boolean appendProjectSpecificPath) {
		if (appendProjectSpecificPath == true) {
			String propertyName = StringDecoder.decode("");
			String homeDirectoryName = EMPTY_STRING;
			if (!System.getProperty(propertyName, StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				homeDirectoryName = getHomeDirectory();
			}

			if (homeDirectoryName != null && homeDirectoryName.length() > 0) {
				return System.getProperty(StringDecoder.decode(""), homeDirectoryName + StringDecoder.decode(""));
			} else {
				return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
			}
		} else {

			return StringDecoder.decode("");
		}

	}

	/**
	 * Returns the port number of the server
	 * 
	 * @return Default 4401
	 */
	public int getPort() {
		if (port == 0) {
			port = 4401;
		}
		return port;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSessionStore() {
		return sessionStore;
	}

	public String getHostName() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = EMPTY_STRING;
		}
		return hostName;
	}

	/**
	 * Returns the home directory from a system property, falling back to an
	 * environment variable
	 */
	public String getHomeDirectory() {
		String env = System.getenv(StringDecoder.decode(""));
		if (env == null) {
			env = EMPTY_STRING;
		}

		String home = System.getProperty(StringDecoder.decode(""), env);
		if (home.isEmpty()) {
			return home;
		} else {
			if (home.endsWith("") || home.endsWith(StringDecoder.decode(""))) {
				return home;
			}
			return home + FileUtils.FILE_SEPARATOR;
		}
	}

	public void setRootPath(String rp) {
		rootPath = rp;
	}

	public boolean isLicensed() {
		return licensed;
	}

	/** Returns a folder below the home directory, ending with a separator */
	public String getHomeDirectoryPath() {
		return getHomeDirectory() + StringDecoder.decode("") + FileUtils.FILE_SEPARATOR;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String buildRequestUrl(HttpServletRequest req) {
		String urlParam = StringDecoder.decode("");
		if (System.getProperty(urlParam, EMPTY_STRING).equals(StringDecoder.decode(""))) {
			return EMPTY_STRING;
		}
		String urlPath = req.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("");
		urlPath += StringDecoder.decode("");
		urlPath += req.getHeader(StringDecoder.decode(""));
		urlPath += EMPTY_STRING;

		return StringDecoder.decode("") + urlPath + StringDecoder.decode("");
	}

	/** Returns new instances of the shutdown tasks */
	public List<Runnable> getShutdownTasks() {
		return instantiateTasks(shutdownTasks, StringDecoder.decode(""));
	}

	/**
	 * Returns name of the server, or a fixed default if not set
	 */
	public String getServerName() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (serverName == null || serverName.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return serverName;
	}

	/** Previous version */
	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * Returns the contact, or a fixed default if not set
	 */
	public String getContact() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (contact == null || contact.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return contact;
	}

	public boolean isAuthEnabled() {
		return authEnabled;
	}

	public String getBaseUrl2() {
		return rootPath + StringDecoder.decode("") + ArchiveInstaller.getInstance().describe();
	}

	/** Returns new instances of the startup tasks */
	public List<Runnable> getStartupTasks() {
		return instantiateTasks(startupTasks, StringDecoder.decode(""));
	}

	public boolean isLocalOnly() {
		return localOnly;
	}

	public boolean isRemoteAdminAllowed() {
		return remoteAdminAllowed;
	}

	/**
	 * Creates the named classes; those that are not Runnable are logged and
	 * skipped
	 * 
	 * @param list
	 *            Tasks holding class names
	 * @param n
	 *            Label of the task type used in log messages
	 */
	private List<Runnable> instantiateTasks(List<NamedFlag> list, String n) {
		List<Runnable> buffer = new ArrayList<Runnable>(list.size());
		Object obj = null;
		NamedFlag flag = null;
		for (int i = 0; i < list.size(); i++) {
			flag = list.get(i);

			try {
				obj = Class.forName(flag.getName()).newInstance();

				if (obj instanceof Runnable) {
					buffer.add((Runnable) obj);
				} else {
					LoggingFW.log(40000, this, n + StringDecoder.decode("") + flag.getName() + StringDecoder.decode(""));
				}
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, n + StringDecoder.decode("") + flag.getName());
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + n + StringDecoder.decode("") + flag.getName() + StringDecoder.decode("") + e.getMessage());
			}
		}
		return buffer;
	}

	/**
	 * Returns the install path up to and including its last '/', or an empty
	 * string if there is none
	 */
	public String getInstallDirectory() {
		if (installPath == null) {
			return EMPTY_STRING;
		}
		int position = installPath.lastIndexOf('/');
		if (position > 0) {
			return installPath.substring(0, position + 1);
		} else {
			return EMPTY_STRING;
		}
	}

	/** Default constructor */
	private ServerConfig() {
		shutdownTasks = new ArrayList<NamedFlag>(10);
		loadConfig();
	}

	public String getPathSuffix() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (pathSuffix == null || pathSuffix.trim().length() == 0) {
			pathSuffix = EMPTY_STRING;
		}
		return pathSuffix;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * Builds a path of fixed folders below the resolved library path
	 */
	public String describeEnvironment(boolean forWindowsPlatform) {
		String segment = StringDecoder.decode("");
		StringBuilder buffer = new StringBuilder();
		buffer.append(resolveLibraryPath(forWindowsPlatform));
		buffer.append(FileUtils.FILE_SEPARATOR);
		buffer.append(segment);
		buffer.append(FileUtils.FILE_SEPARATOR);
		buffer.append(StringDecoder.decode(""));
		buffer.append(FileUtils.FILE_SEPARATOR);
		buffer.append(StringDecoder.decode(""));
		buffer.append(FileUtils.FILE_SEPARATOR);
		return buffer.toString();

	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getBackupDirectory() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (backupDirectory == null || backupDirectory.trim().length() == 0) {
			backupDirectory = EMPTY_STRING;
		}
		return backupDirectory;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns Server Config -- a singleton instance
	 */
	public static ServerConfig getInstance() {
		if (instance == null) {
			instance = new ServerConfig();
		}
		return instance;
	}

	public String getMailHost() {
		// ENSURE THAT IT DOES NOT EVER RETURN NULL
		if (mailHost == null || mailHost.trim().length() == 0) {
			mailHost = EMPTY_STRING;
		}
		return mailHost;
	}

	private static ServerConfig instance = null;

	private int port;
	private String hostName;
	private String serverName;
	private String contextPath;

	private String rootPath;
	private String keystorePath;
	private String mailHost;
	private boolean enabled;
	private String pathSuffix;
	private String adminEmail;
	
	/** List of tasks to run at startup */
	private List<NamedFlag> startupTasks = new ArrayList<NamedFlag>(10);

	/** List of tasks to run at shutdown */
	private List<NamedFlag> shutdownTasks;
	private boolean licensed;
	private boolean localOnly;
	private boolean sslEnabled;
	private boolean authEnabled;
	private String contact;
	private String backupDirectory;
	private String lastVersion;
	private boolean remoteAdminAllowed;
	private String timeZone;
	private String logFileName;
	private int workerCount;
	private String sessionStore;
	private String installPath;
	private String proxyHost;
	private static final String EMPTY_STRING = "";

}
