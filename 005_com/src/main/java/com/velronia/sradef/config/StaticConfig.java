package com.velronia.sradef.config;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.settings.LabeledToggle;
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
 * Static configuration that is loaded from an XML file in the config folder.
 */
public class StaticConfig extends XmlConfigFile {
	/**
	 * The singleton instance
	 */
	private static StaticConfig instance = null;

	private static final String EMPTY = "";

	/**
	 * Database types
	 */
	public static final int DBTYPE_EMBEDDED = 1, DBTYPE_NETWORKED = 2;

	/***************
	 * Properties 
	 ***************/
	private String applicationTitle, controllerPath, dbDriver, dbPassword, dbUrl, dbUser, versionCheckUrl, valveClassName;
	private boolean rdbmsEnabled = false, hostBased;
	private String dbName, dbShutdownUrl, vmParams, operationFilterClass, dynamicPath, patchOneUrl, patchTwoUrl, perlPath;

	private int dbType;

	private int dbPort;

	private boolean dynamicPages, initializeDbAtStartup;

	private boolean sslEnabled, ajpEnabled;

	private List<LabeledToggle> startupObjects = new ArrayList<LabeledToggle>(10),
			cleanupObjects = new ArrayList<LabeledToggle>(10);

	/**
	 * Returns a list of all cleanup objects. It doesn't check if these classes should be run or
	 * not. 
	 */
	public List<Runnable> getAllCleanupObjects() {
		return createInstances(cleanupObjects, StringDecoder.decode(""));
	}

	/**
	 * Returns a list of all initialization objects. It doesn't check if these classes should be run or
	 * not. 
	 */
	public List<Runnable> getAllStartupObjects() {
		return createInstances(startupObjects, StringDecoder.decode(""));
	}

	/**
	 * Returns the base tag that is inserted into HTML pages for this request, or an empty
	 * string when a system property turns it off.
	 *    
	 * @param request Http request
	 * @return String to be injected
	 */
	public String getBaseTag(final HttpServletRequest request) {
		if(System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			return EMPTY;
		}
		final String myHttp = (request.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("")) + StringDecoder.decode("") +
								escapeAttribute(request.getHeader(StringDecoder.decode(""))) + "";
		return StringDecoder.decode("") + myHttp + StringDecoder.decode("");
	}

	/**
	 * Encodes a value for use inside an HTML attribute.
	 */
	private static String escapeAttribute(final String value) {
		final String s = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns instances of the listed classes that implement Runnable.
	 * 
	 * @param list List of classes to be initialized
	 * @param type Label used for logging purposes only
	 */
	private List<Runnable> createInstances(final List<LabeledToggle> list, final String type) {
		final List<Runnable> array = new ArrayList<Runnable>(list.size());
		Object o = null;
		for(int i = 0; i < list.size(); ++i) {
			LabeledToggle obj = list.get(i); // Name of the class
			try {
				final Runnable r;
				if((o = Class.forName(obj.getLabel()).newInstance()) instanceof Runnable) {
					r = (Runnable) o;
				} else {
					r = null;
					LoggingFW.log(40000, this, type + StringDecoder.decode("") + obj.getLabel() + StringDecoder.decode(""));   
				}
				if(r != null) {
					array.add(r);
				}
			} catch (final ClassNotFoundException ex) {
				LoggingFW.log(40000, this, type + StringDecoder.decode("") + obj.getLabel());
			} catch (final Exception ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode("") + obj.getLabel() + StringDecoder.decode("") +  ex.getMessage());
			}
		}
		return array;
	}

	/**
	 * Returns the arguments that will be used to instantiate the JVM
	 */
	public String getVmParams() {
		if (this.vmParams == null || this.vmParams.trim().length() == 0) {
			this.vmParams = EMPTY;
		}
		return this.vmParams;
	}

	public String getControllerPath() {
		return this.controllerPath;
	}

	/**
	 * Returns whether AJP is enabled
	 */
	public boolean isAjpEnabled() {
		return this.ajpEnabled;
	}

	/**
	 * Returns the dynamic path
	 */
	public String getDynamicPath() {
		return this.dynamicPath;
	}

	/**
	 * Returns the web root directory
	 * 
	 * @param useDataFolder Indicates whether webroot directory must be referenced from the data folder or the
	 * folder where the software is installed.
	 */
	public String getWebRootDir(final boolean useDataFolder) {
		if(useDataFolder) {
			final String dataFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ?
							 EMPTY : getDataFolder();
			if(dataFolder != null && dataFolder.length() > 0) {
				return System.getProperty(StringDecoder.decode(""), dataFolder + StringDecoder.decode(""));
			}
			return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		return StringDecoder.decode("");
	}

	/**
	 * Returns the images folder below the web root directory
	 * 
	 * @param useDataFolder Indicates whether webroot directory must be referenced from the data folder or the
	 * folder where the software is installed.
	 */
	public String getImagesFolder(final boolean useDataFolder) {
		return this.getWebRootDir(useDataFolder) + CommonUtil.SEPARATOR + StringDecoder.decode("") + 
					CommonUtil.SEPARATOR + StringDecoder.decode("") + CommonUtil.SEPARATOR  + StringDecoder.decode("") + CommonUtil.SEPARATOR;
	}

	/**
	 * Returns the dbName
	 */
	public String getDbName() {
		if (this.dbName == null || this.dbName.trim().length() == 0) {
			this.dbName = EMPTY;
		}
		return this.dbName;
	}

	/**
	 * Returns the dbShutdownUrl
	 */
	public String getDbShutdownUrl() {
		if (this.dbShutdownUrl == null || this.dbShutdownUrl.trim().length() == 0) {
			this.dbShutdownUrl = EMPTY;
		}
		return this.dbShutdownUrl;
	}

	/**
	 * Returns the dbUrl
	 */
	public String getDbUrl() {
		if (this.dbUrl == null || this.dbUrl.trim().length() == 0) {
			this.dbUrl = EMPTY;
		}
		return this.dbUrl;
	}

	/**
	 * Returns the configFolder
	 */
	public String getConfigFolder() {
		return this.getDataFolder() + "" + CommonUtil.SEPARATOR; 
	}

	public String getApplicationTitle() {
		return this.applicationTitle;
	}

	/**
	 * Returns the full connection URL, including the port when one is set
	 */
	public String getFullConnectionUrl() {
		if (this.dbPort > 0) {
			return this.getDbUrl() + StringDecoder.decode("") + this.dbPort + "" + this.getDbName() + StringDecoder.decode("");
		}
		return this.getDbUrl() + "" + this.getDbName() + StringDecoder.decode("");
	}

	/**
	 * Returns the patchesFolder
	 */
	public File getPatchesFolder() {
		String dataFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? EMPTY : getDataFolder();
		final File dir;
		if(dataFolder.isEmpty()) {
			dir = new File("");
		} else {
			dir = new File(dataFolder, "");
		}
		return dir;
	}

	/**
	 * Returns the patchesRootUrl
	 */
	public String getPatchesRootUrl() {
		if (this.patchOneUrl == null) {
			return EMPTY;
		}
		final int n = this.patchOneUrl.lastIndexOf('/');
		if (n > 0) {
			return this.patchOneUrl.substring(0, n + 1);
		}
		return EMPTY;
	}

	/**
	 * Returns the applicationTitleWithVersion
	 */
	public String getApplicationTitleWithVersion() {
		return this.applicationTitle + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion();
	}

	/**
	 * Returns the dbDriver
	 */
	public String getDbDriver() {
		if (this.dbDriver == null || this.dbDriver.trim().length() == 0) {
			this.dbDriver = EMPTY;
		}
		return this.dbDriver;
	}

	/**
	 * Returns the dbPassword or a default
	 */
	public String getDbPassword() {
		if (this.dbPassword == null || this.dbPassword.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return this.dbPassword;
	}

	/**
	 * Returns the dbUser or a default
	 */
	public String getDbUser() {
		if (this.dbUser == null || this.dbUser.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return this.dbUser;
	}

	/**
	 * Returns the dbPort
	 */
	public int getDbPort() {
		if (this.dbPort == 0) {
			this.dbPort = 4401;
		}
		return this.dbPort;
	}

	/**
	 * Returns the dbType
	 */
	public int getDbType() {
		if (this.dbType == 0) {
			this.dbType = DBTYPE_NETWORKED;
		}
		return this.dbType;
	}

	/**
	 * Sets the initializeDbAtStartup
	 */
	public void setInitializeDbAtStartup(final boolean initializeDbAtStartup) {
		this.initializeDbAtStartup = initializeDbAtStartup;
	}

	/**
	 * Returns the dynamicPages
	 */
	public boolean isDynamicPages() {
		return this.dynamicPages;
	}

	/**
	 * Returns the rdbmsEnabled
	 */
	public boolean isRdbmsEnabled() {
		return this.rdbmsEnabled;
	}

	public String getVersionCheckUrl() {
		return this.versionCheckUrl;
	}

	/**
	 * Returns the initializeDbAtStartup
	 */
	public boolean isInitializeDbAtStartup() {
		return this.initializeDbAtStartup;
	}

	/**
	 * If true then we are running in dev mode 
	 */
	public boolean isDev() {
		return new File(StringDecoder.decode("")).exists();
	}

	/**
	 * Loads the configuration from the config file 
	 */
	private boolean loadConfig() {
		final String commonConfigFile = getConfigFolder() + "";
		if (!(new File(commonConfigFile)).exists()) {
			return false;
		}
		if (!this.readConfigFile(commonConfigFile)) {
			return false;
		}
		try {
			applicationTitle        = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			controllerPath          = this.getEmbeddedNodeValue(StringDecoder.decode(""), EMPTY);
			rdbmsEnabled            = !this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(EMPTY);
			vmParams                = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbDriver                = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbPassword              = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbPort                  = this.getEmbeddedNodeValueInt(StringDecoder.decode(""), 4401);
			dbName                  = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbShutdownUrl           = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUrl                   = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbUser                  = this.getEmbeddedNodeValue(StringDecoder.decode(""));
			dbType                  = this.getEmbeddedNodeValueInt(StringDecoder.decode(""), DBTYPE_NETWORKED);
			dynamicPages            = this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")); 
			dynamicPath             = this.getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));
			versionCheckUrl         = this.getEmbeddedNodeValue(StringDecoder.decode("")); 
			patchOneUrl             = this.getEmbeddedNodeValue(StringDecoder.decode("")); 
			patchTwoUrl             = this.getEmbeddedNodeValue(StringDecoder.decode("")); 
			operationFilterClass    = this.getEmbeddedNodeValue(StringDecoder.decode("")); 
			hostBased               = this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")); 
			sslEnabled              = this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")); 
			ajpEnabled              = this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")); 
			initializeDbAtStartup   = this.getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));   
			valveClassName          = this.getEmbeddedNodeValue(StringDecoder.decode("")); 
			perlPath                = this.getEmbeddedNodeValue(StringDecoder.decode("")); 

			Node node = this.goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			NodeList kids = node.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				node = kids.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					final Element el = (Element) node;
					final LabeledToggle tog = new LabeledToggle();
					tog.setLabel(el.getAttribute(EMPTY));
					if (el.hasAttribute(StringDecoder.decode(""))) {
						tog.setEnabled(el.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
					} else {
						tog.setEnabled(false);
					}
					this.startupObjects.add(tog);
				}
			}

			node = this.goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			kids = node.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				node = kids.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					final Element el = (Element) node;
					final LabeledToggle tog = new LabeledToggle();
					tog.setLabel(el.getAttribute(EMPTY));
					tog.setEnabled(false);
					this.cleanupObjects.add(tog);
				}
			}
		} catch (final Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}
		return true;
	}

	/***
	 * Private constructor for Singleton design pattern
	 */
	private StaticConfig() {
		this.loadConfig();
	}

	public String getDataFolder() {
		String retv = System.getenv(StringDecoder.decode(""));
		if (retv == null) {
			retv = "";
		}
		retv = System.getProperty(StringDecoder.decode(""), retv);
		if(retv.isEmpty()) {
			return retv;
		} else if(retv.endsWith("") || retv.endsWith(StringDecoder.decode(""))) {
			return retv;
		}
		return retv + CommonUtil.SEPARATOR;
	}

	/**
	 * Returns only ONE instance of this class to be used 
	 * for the life of the application
	 * 
	 * @return Only ONE (and the only) instance of the class
	 */
	public static StaticConfig getInstance() {
		if(instance == null ) {
			instance = new StaticConfig();
		}
		return instance;
	}

	/**
	 * Returns the URL of the first patch
	 */
	public String getPatchOneUrl() {
		return this.patchOneUrl;
	}

	/**
	 * Returns the operation filter class name
	 */
	public String getOperationFilterClass() {
		return this.operationFilterClass;
	}

	/**
	 * Returns the patchTwoUrl
	 */
	public String getPatchTwoUrl() {
		return this.patchTwoUrl;
	}

	/**
	 * Returns the hostBased
	 */
	public boolean isHostBased() {
		return this.hostBased;
	}

	/**
	 * Returns the sslEnabled
	 */
	public boolean isSslEnabled() {
		return this.sslEnabled;
	}

	/**
	 * Returns the perlPath as defined in the config file
	 */
	public String getPerlPath() {
		return this.perlPath;
	}

	/**
	 * Returns the valveClassName
	 */
	public String getValveClassName() {
		return this.valveClassName;
	}

	/**
	 * Sets the applicationTitle
	 */
	public void setApplicationTitle(final String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}
}
