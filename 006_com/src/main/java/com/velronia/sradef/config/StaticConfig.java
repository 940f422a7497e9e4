/*
 * Loads application settings from an XML file in a data folder found through an environment
 * variable and system properties, and exposes them through one lazily created instance.
 * getInstance builds the object once, and its private constructor calls loadConfig. loadConfig
 * reads each setting through the inherited XmlConfigDocument lookups and collects startup and
 * cleanup class names into BaseItem lists. Several getters replace a blank or zero value with a
 * default and store that default back in the field. The path helpers combine getDataFolder with
 * system properties, and getAllStartupObjects and getAllCleanupObjects turn the stored class names
 * into Runnable instances on every call.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.draft.BaseItem;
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
 * Inherits readConfigFile, getEmbeddedNodeValue, getEmbeddedNodeValueInt and
 * goDeepAndGetElementNode, which loadConfig uses to fill the fields below.
 */
public class StaticConfig extends XmlConfigDocument {

   private boolean dynamicPages;
   private String dbName;
   private String valveClassName;
   private String patchTwoUrl;
   private boolean sslEnabled;
   private String applicationTitle;
   private String dbDriver;
   private int dbPort;
   private boolean rdbmsEnabled;
   private String operationFilterClass;
   public static final int DBTYPE_EMBEDDED = 1;
   private int dbType;
   private String dbUser;
   private String dbPassword;
   private String vmParams;
   private String versionCheckUrl;
   private String dbUrl;
   private boolean hostBased;
   private boolean ajpEnabled;
   /**
    * The default for dbType: loadConfig passes it as the fallback, and getDbType substitutes it
    * for 0.
    */
   public static final int DBTYPE_NETWORKED = 2;
   private String patchOneUrl;
   private String dynamicPath;
   private static final String EMPTY = "";
   private String perlPath;
   private String controllerPath;
   private boolean initializeDbAtStartup;
   /**
    * Filled in document order by loadConfig. Each label is a class name that createRunnables
    * instantiates.
    */
   private List<BaseItem> startupObjects = new ArrayList<BaseItem>(10);
   private String dbShutdownUrl;
   /**
    * Assigned only by getInstance, so the config file is read once per class loader.
    */
   private static StaticConfig instance = null;
   /**
    * Every entry is stored with enabled set to false by loadConfig.
    */
   private List<BaseItem> cleanupObjects = new ArrayList<BaseItem>(10);

   public void setInitializeDbAtStartup(boolean initializeDbAtStartup) {
      this.initializeDbAtStartup = initializeDbAtStartup;
   }

   /**
    * Loads the class named by each item's label and creates it through its no-argument
    * constructor, keeping only objects that implement Runnable, in list order. A missing class, a
    * non-Runnable class or a constructor that throws is logged with the tag and label and then
    * skipped, so the result can be shorter than the input. An empty input gives an empty list.
    */
   private List<Runnable> createRunnables(List<BaseItem> objects, String tag) {

      List<Runnable> runnables = new ArrayList<Runnable>(objects.size());

      for (int i = 0; i < objects.size(); i++) {

         BaseItem object = objects.get(i);
         Object obj = null;
         try {

            obj = Class.forName(object.getLabel()).newInstance();

            if (obj instanceof Runnable) {
               runnables.add((Runnable) obj);
            } else {
               LoggingFW.log(40000, this, tag + StringDecoder.decode("") + object.getLabel() + StringDecoder.decode(""));
            }

         } catch (ClassNotFoundException e) {

            // Missing classes get their own log message, which has no exception text.
            LoggingFW.log(40000, this, tag + StringDecoder.decode("") + object.getLabel());

         } catch (Exception e) {

            LoggingFW.log(40000, this, StringDecoder.decode("") + tag + StringDecoder.decode("") + object.getLabel() + StringDecoder.decode("") + e.getMessage());

         }

      }

      return runnables;

   }

   /**
    * Derived from getDataFolder on every call, so it follows any change to the environment or
    * system property.
    */
   public String getConfigFolder() {
      return getDataFolder() + EMPTY + FileUtils.PATH_SEPARATOR;
   }

   /**
    * A null or whitespace-only name is replaced and written back to the field, so later calls
    * return the stored fallback directly.
    */
   public String getDbName() {
      if (dbName == null || dbName.trim().length() == 0) {
         dbName = EMPTY;
      }
      return dbName;
   }

   /**
    * @return the controllerPath
    */
   public String getControllerPath() {
      return controllerPath;
   }

   /**
    * Reads the dbPort field, not getDbPort, so the port segment appears only when the field is
    * positive. For example, with 4401 the port is inserted after the URL, and with 0 it is left
    * out. A call to getDbPort stores 4401 first and changes this result.
    */
   public String getFullConnectionUrl() {

      if (dbPort > 0) {

         return getDbUrl() + StringDecoder.decode("") + dbPort + EMPTY + getDbName() + StringDecoder.decode("");

      } else {

         return getDbUrl() + EMPTY + getDbName() + StringDecoder.decode("");

      }

   }

   public String getValveClassName() {
      return valveClassName;
   }

   /**
    * Only getInstance calls this. The boolean from loadConfig is discarded, so a missing or
    * unreadable file leaves fields at Java defaults: null, false or 0.
    */
   private StaticConfig() {

      loadConfig();

   }

   /**
    * @return the sslEnabled
    */
   public boolean isSslEnabled() {
      return sslEnabled;
   }

   /**
    * @return the ajpEnabled
    */
   public boolean isAjpEnabled() {
      return ajpEnabled;
   }

   /**
    * Unlike getDbName, the fallback is returned but not stored in the field.
    */
   public String getDbPassword() {
      if (dbPassword != null && dbPassword.trim().length() != 0) {
         return dbPassword;
      }
      return StringDecoder.decode("");
   }

   public String getPatchTwoUrl() {
      return patchTwoUrl;
   }

   /**
    * @return the hostBased
    */
   public boolean isHostBased() {
      return hostBased;
   }

   /**
    * With false, a fixed decoded value is returned. With true, a system property decides whether
    * getDataFolder is the base. A non-empty base lets another property override base plus a
    * suffix, and otherwise the path is built from a further system property.
    */
   public String getWebRootDir(boolean includeSubFolder) {
      if (includeSubFolder) {

         // A system property decides whether the data folder is used as the
         // base folder
         String baseFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
               .equals(StringDecoder.decode("")) ? EMPTY : getDataFolder();

         if (baseFolder != null && baseFolder.length() > 0) {
            return System.getProperty(StringDecoder.decode(""), baseFolder + StringDecoder.decode(""));
         }
         return System.getProperty(StringDecoder.decode(""),
               System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
      }

      return StringDecoder.decode("");
   }

   /**
    * Checks the file system on every call, and the result is not cached.
    */
   public boolean isDev() {

      return new File(StringDecoder.decode("")).exists();

   }

   public boolean isDynamicPages() {
      return dynamicPages;
   }

   /**
    * The environment variable is read first and then used as the default for the system property,
    * so the property wins when both are set. The value is recomputed on each call.
    */
   public String getDataFolder() {
      // First look it up in environment
      String dataFolder = System.getenv(StringDecoder.decode(""));
      if (dataFolder == null) {
         dataFolder = EMPTY;
      }

      // A system property overrides the environment
      dataFolder = System.getProperty(StringDecoder.decode(""), dataFolder);

      if (dataFolder.isEmpty()) {
         return dataFolder;
      }

      // Make sure the folder ends with a separator
      if (dataFolder.endsWith(EMPTY) || dataFolder.endsWith(StringDecoder.decode(""))) {
         return dataFolder;
      } else {
         return dataFolder + FileUtils.PATH_SEPARATOR;
      }

   }

   /**
    * Creates new instances on each call, so two calls never share Runnable objects.
    */
   public List<Runnable> getAllStartupObjects() {
      return createRunnables(startupObjects, StringDecoder.decode(""));
   }

   /**
    * Provides a tag used to compute the base path when running behind a
    * reverse proxy. The tag is built from the request's scheme and a request
    * header.
    *
    */
   public String getBaseTag(HttpServletRequest request) {

      // A system property decides whether a tag is needed at all
      if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) {
         // The request is not consulted on this path.
         return EMPTY;
      }

      // The scheme part of the tag depends only on request.isSecure(); the host-like part comes
      // from a request header.
      String secureTag = StringDecoder.decode("");
      if (!request.isSecure()) {
         secureTag = StringDecoder.decode("");
      }

      return StringDecoder.decode("") + secureTag + StringDecoder.decode("") + request.getHeader(StringDecoder.decode("")) + EMPTY
            + StringDecoder.decode("");

   }

   /**
    * Same blank-to-fallback rule as getDbName, with the fallback stored back in the field.
    */
   public String getDbUrl() {
      if (dbUrl == null || dbUrl.trim().length() == 0) {
         dbUrl = EMPTY;
      }
      return dbUrl;
   }

   public String getDbUser() {
      if (dbUser != null && dbUser.trim().length() != 0) {
         return dbUser;
      }
      return StringDecoder.decode("");
   }

   /**
    * The flag is passed to getWebRootDir as includeSubFolder, so false builds on its fixed root.
    * The returned path always ends with FileUtils.PATH_SEPARATOR.
    */
   public String getImagesFolder(boolean installerLocationFirst) {
      String rootFolder = getWebRootDir(installerLocationFirst);

      return rootFolder + FileUtils.PATH_SEPARATOR + StringDecoder.decode("") + FileUtils.PATH_SEPARATOR + StringDecoder.decode("")
            + FileUtils.PATH_SEPARATOR + StringDecoder.decode("") + FileUtils.PATH_SEPARATOR;
   }

   public String getDbShutdownUrl() {
      if (dbShutdownUrl == null || dbShutdownUrl.trim().length() == 0) {
         dbShutdownUrl = EMPTY;
      }
      return dbShutdownUrl;
   }

   public String getVersionCheckUrl() {
      return versionCheckUrl;
   }

   public String getOperationFilterClass() {
      return operationFilterClass;
   }

   public boolean isRdbmsEnabled() {
      return rdbmsEnabled;
   }

   /**
    * Returns false without touching any field when the file is absent or readConfigFile fails.
    * Settings are read in the order below, and the lists are appended to, not cleared, which
    * relies on the constructor being the only caller.
    */
   private boolean loadConfig() {

      String fileName = getConfigFolder() + EMPTY;
      File file = new File(fileName);

      // Nothing to load without the config file
      if (!file.exists()) {
         return false;
      }

      if (!readConfigFile(fileName)) {
         return false;
      }

      // Read the individual settings
      try {
         applicationTitle = getEmbeddedNodeValue(StringDecoder.decode(""));

         controllerPath = getEmbeddedNodeValue(StringDecoder.decode(""), EMPTY);
         rdbmsEnabled = !getEmbeddedNodeValue(StringDecoder.decode("")).equals(EMPTY);

         vmParams = getEmbeddedNodeValue(StringDecoder.decode(""));
         dbDriver = getEmbeddedNodeValue(StringDecoder.decode(""));
         dbPassword = getEmbeddedNodeValue(StringDecoder.decode(""));
         // 4401 matches the fallback in getDbPort.
         dbPort = getEmbeddedNodeValueInt(StringDecoder.decode(""), 4401);
         dbName = getEmbeddedNodeValue(StringDecoder.decode(""));
         dbShutdownUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
         dbUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
         dbUser = getEmbeddedNodeValue(StringDecoder.decode(""));
         // DBTYPE_NETWORKED matches the fallback in getDbType.
         dbType = getEmbeddedNodeValueInt(StringDecoder.decode(""), DBTYPE_NETWORKED);

         dynamicPages = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
         dynamicPath = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));

         versionCheckUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
         patchOneUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
         patchTwoUrl = getEmbeddedNodeValue(StringDecoder.decode(""));

         operationFilterClass = getEmbeddedNodeValue(StringDecoder.decode(""));

         hostBased = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
         sslEnabled = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
         ajpEnabled = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));

         initializeDbAtStartup = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
         valveClassName = getEmbeddedNodeValue(StringDecoder.decode(""));

         perlPath = getEmbeddedNodeValue(StringDecoder.decode(""));

         // Gather all startup runnables
         Node startups = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
         NodeList nodeList = startups.getChildNodes();
         for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // 1 is Node.ELEMENT_NODE, so whitespace text and comment nodes between entries are
            // skipped.
            if (node.getNodeType() == 1) {
               Element startup = (Element) node;
               BaseItem item = new BaseItem();
               item.setLabel(startup.getAttribute(EMPTY));
               // A startup item is enabled only when the attribute is present and matches
               // case-insensitively. A missing attribute means disabled.
               if (startup.hasAttribute(StringDecoder.decode(""))) {
                  item.setEnabled(startup.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
               } else {
                  item.setEnabled(false);
               }
               startupObjects.add(item);
            }
         }

         // Gather all cleanup runnables
         Node cleanups = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
         NodeList nl = cleanups.getChildNodes();
         for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == 1) {
               Element cleanup = (Element) node;
               BaseItem item = new BaseItem();
               item.setLabel(cleanup.getAttribute(EMPTY));
               item.setEnabled(false);
               cleanupObjects.add(item);
            }
         }

         return true;

      } catch (Exception ex) {

         // An exception stops reading at that point. Settings and list items gathered before it
         // stay set, and the method reports false.
         LoggingFW.log(40000, this, ex.getMessage());
         return false;

      }

   }

   /**
    * @return the dbType
    */
   public int getDbType() {
      // 0 means nothing was loaded, so DBTYPE_NETWORKED is substituted and stored.
      if (dbType == 0) {
         dbType = DBTYPE_NETWORKED;
      }
      return dbType;
   }

   /**
    * @return the vmParams
    */
   public String getVmParams() {

      // Blank values are replaced by EMPTY and stored, so callers get a non-null string.
      if (vmParams == null || vmParams.trim().length() == 0) {
         vmParams = EMPTY;
      }
      return vmParams;
   }

   /**
    * @return the first patch URL up to and including its last slash
    */
   public String getPatchesRootUrl() {
      if (patchOneUrl == null) {
         return EMPTY;
      }

      int x = patchOneUrl.lastIndexOf('/');
      if (x > 0) {
         return patchOneUrl.substring(0, x + 1);
      } else {
         return EMPTY;
      }

   }

   /**
    * @return the applicationTitle
    */
   public String getApplicationTitle() {
      return applicationTitle;
   }

   public String getDynamicPath() {
      return dynamicPath;
   }

   public List<Runnable> getAllCleanupObjects() {
      return createRunnables(cleanupObjects, StringDecoder.decode(""));
   }

   /**
    * @return the dbPort
    */
   public int getDbPort() {
      // 0 means the value was never loaded, so 4401 is stored and returned from then on.
      if (dbPort == 0) {
         dbPort = 4401;
      }
      return dbPort;
   }

   public void setApplicationTitle(String s) {
      applicationTitle = s;
   }

   /**
    * @return the patchOneUrl
    */
   public String getPatchOneUrl() {
      return patchOneUrl;
   }

   public boolean isInitializeDbAtStartup() {
      return initializeDbAtStartup;
   }

   public String getApplicationTitleWithVersion() {
      return applicationTitle + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion();
   }

   /**
    * The first call builds the instance and reads the config file. Later calls return the same
    * object.
    */
   public static StaticConfig getInstance() {

      if (instance == null) {
         instance = new StaticConfig();
      }
      return instance;

   }

   /**
    * @return the perlPath
    */
   public String getPerlPath() {
      return perlPath;
   }

   public File getPatchesFolder() {
      // A system property decides whether the data folder is used
      String key = StringDecoder.decode("");
      // A system property selects the layout: the data folder is consulted only when the property
      // differs from its decoded default value.
      String rpm = System.getProperty(key, StringDecoder.decode(""));
      String dataFolder = EMPTY;

      // Collect the descriptor based on the presence or absence of data folder
      if (!rpm.equals(StringDecoder.decode(""))) {
         dataFolder = getDataFolder();
      }

      File patchesFolder = null;

      boolean hasDataFolder = !dataFolder.isEmpty();

      // Without a data folder the result is a fixed path. Otherwise the folder is resolved as a
      // child of the data folder.
      if (!hasDataFolder) {
         patchesFolder = new File(StringDecoder.decode(""));
      } else {
         patchesFolder = new File(dataFolder, StringDecoder.decode(""));
      }

      return patchesFolder;
   }

   /**
    * Same blank-to-fallback rule as the other database getters, storing the fallback.
    */
   public String getDbDriver() {
      if (dbDriver == null || dbDriver.trim().length() == 0) {
         dbDriver = EMPTY;
      }
      return dbDriver;
   }
}
