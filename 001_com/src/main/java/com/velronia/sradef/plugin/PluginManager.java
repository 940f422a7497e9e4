package com.velronia.sradef.plugin;

import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.db.ExCUSTOMCONFIG;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.menu.MediaItem;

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

/**
 * Loads the plugins listed in the custom mappings file and forwards events and requests to them.
 * 
 */
public class PluginManager extends XmlConfig2 {

  private static PluginManager instance = null;

  /**
   * Path to the configuration file to load
   */
  private static final String configPath = "config/CustomMappings.xml";

  private List<PluginEntry> plugins = new ArrayList<PluginEntry>(10);

  /**
   * Transforms a value. Calls the transformValue() plugin API on all enabled plugins.
   * 
   * @param conn
   *          The connection object
   * @param byWhom
   *          By whom
   * @param dataType
   *          The data type ID
   * @param itemId
   *          The item ID
   * @param appId
   *          The application ID
   * @param value
   *          The current value
   * @param lang
   *          The language to transform to
   * @param req
   *          The request object
   * @return The value as transformed by the enabled plugins
   */
  public String transformValue(Connection conn, int byWhom, int dataType, long itemId, long appId, String value, String lang, HttpServletRequest req) {
    for (int i = 0; i < plugins.size(); i++) {
      try {
        if (!plugins.get(i).getPlugin().isEnabled()) {
          continue;
        }
        String changedValue = plugins.get(i).getPlugin().transformValue(conn, byWhom, dataType, itemId, appId, value, lang, req);
        if (changedValue != null) {
          value = changedValue;
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
    }
    return value;
  }

  private PluginManager() {
  }

  /**
   * Saves a setting for the plugin. Values are indexed by plugin application name, site name (optional) and the
   * parameter name.
   * 
   * @param conn
   *          The connection object to the database
   * @param plugin
   *          The plugin object
   * @param siteName
   *          The site name
   * @param paramName
   *          The settings parameter name
   * @param paramValue
   *          The value to store
   */
  public void saveSetting(Connection conn, Plugin plugin, String siteName, String paramName, String paramValue) {
    ExCUSTOMCONFIG plug = new ExCUSTOMCONFIG(conn);
    if (!plug.fetchByPk(plugin.getAppName(), siteName, paramName)) {
      plug.setAPPNAME(plugin.getAppName());
      plug.setPNAME(paramName);
      plug.setPVALUE(paramValue);
      if (siteName == null || siteName.trim().length() == 0) {
        plug.setSITENAME(null);
      } else {
        plug.setSITENAME(siteName);
      }
      try {
        plug.insert();
      } catch (SQLException e) {
        LoggingFW.log(40000, this, e.getMessage(), e);
      }
      return;
    }

    /* Setting exists, just update new value */
    plug.setPVALUE(paramValue);
    try {
      plug.post();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
  }

  /**
   * Notify site removed event
   * 
   * @param name
   *          The site name that was removed
   */
  public void notifySiteRemoved(String name) {
    int i = 0;
    Connection conn = null;
    try {
      conn = ConnectionPool.getInstance().getConnection();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage(), e);
      return;
    }

    while (i < plugins.size()) {
      try {
        if (plugins.get(i).getPlugin() != null && plugins.get(i).getPlugin().isEnabled()) {
          plugins.get(i).getPlugin().onSiteRemoved(conn, name);
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
    ConnectionPool.getInstance().release(conn);
  }

  /**
   * Resolves a request. The idea is to give opportunity to a plugin to handle it.
   * 
   * @param conn
   *          The connection object
   * @param siteName
   *          The site name
   * @param menuLabelName
   *          The URL name used, the menu label name
   * @param req
   *          The request object
   * @return Whatever the plugin returns. If there isn't any plugin that handles it, it will return null
   */
  public String resolveRequest(Connection conn, String siteName, String menuLabelName, HttpServletRequest req) {
    int i = 0;
    while (i < plugins.size()) {
      try {
        if (plugins.get(i).getPlugin().isEnabled()) {
          String cd = plugins.get(i).getPlugin().resolveRequest(conn, siteName, "", menuLabelName, req);
          if (cd != null) {
            return cd;
          }
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
    return null;
  }

  /**
   * Returns the singleton instance of the PluginManager
   * 
   * @return The singleton instance of PluginManager
   */
  public static PluginManager getInstance() {
    if (instance == null) {
      instance = new PluginManager();
    }
    return instance;
  }

  /**
   * Notify backup event
   * 
   * @param targets
   *          The files or folders that are being backed up
   * @param exclude
   *          The files and folders that are excluded
   */
  public void notifyBackup(List<File> targets, List<File> exclude) {
    int i = 0;

    while (i < plugins.size()) {
      try {
        plugins.get(i).getPlugin().onBackup(targets, exclude);
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
  }

  /**
   * Returns the records of the first enabled plugin that returns a non-null value.
   * 
   * @param conn
   *          The connection object
   * @param tableName
   *          The table name requested
   * @param siteName
   *          The site name
   * @param req
   *          The request object
   * @return Null means there is no plugin to handle this. Otherwise the records are returned.
   */
  public List<String[]> getRecords(Connection conn, String tableName, String siteName, HttpServletRequest req) {
    for (int i = 0; i < plugins.size(); i++) {
      try {
        if (!plugins.get(i).getPlugin().isEnabled()) {
          continue;
        }
        List<String[]> ret = plugins.get(i).getPlugin().getRecords(conn, siteName, tableName, req);
        if (ret != null) {
          return ret;
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
    }
    return null;
  }

  /**
   * Notifies the plugins that settings are imported from a backup.
   * 
   * @param dest
   *          Path where files been imported to
   * @param settingsRoot
   *          The root folder to import settings from
   */
  public void notifyImport(Connection conn, File dest, String settingsRoot) {
    int i = 0;

    while (i < plugins.size()) {
      try {
        plugins.get(i).getPlugin().onImport(conn, dest, settingsRoot);
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
  }

  public boolean loadPlugins(HashMap<String, MediaItem> items) {
    if (!new File(configPath).exists()) {
      return false;
    }

    if (!readConfigFile(configPath)) {
      return false;
    }
    try {
      Node node = document.getDocumentElement();
      NodeList nList = node.getChildNodes();
      for (int i = 0; i < nList.getLength(); i++) {
        node = nList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element elem = (Element) node;
          if (node.getNodeName().equals(unnamed.I.C(""))) {
            MediaItem itm = new MediaItem();
            itm.setLabel(elem.getAttribute("class"));
            itm.setCaption(elem.getAttribute(unnamed.I.C("")));
            itm.setHeightText(elem.getAttribute(unnamed.I.C("")));

            Plugin obj = null;
            PluginEntry e = new PluginEntry();
            try {
              obj = (Plugin) Class.forName(itm.getLabel()).newInstance();
              obj.initialize();
              itm.setReady(obj.isDefaultEnabled());

              items.put(itm.getCaption(), itm);
              e.setPath(itm.getCaption());
              e.setPriority(itm.getHeight());
              e.setPlugin(obj);
              plugins.add(e);
            } catch (Exception e2) {
              LoggingFW.log(40000, this, unnamed.I.C("") + e2.getMessage(), e2);
            }
          }
        }
      }
      return true;
    } catch (Exception x) {
      LoggingFW.log(40000, this, x.getMessage());
      return false;
    }
  }

  public void notifyExport(Connection conn, File whereTo, String newContainerName, String newRootName) {
    int i = 0;
    while (i < plugins.size()) {
      try {
        plugins.get(i).getPlugin().onExport(conn, whereTo, newContainerName, newRootName);
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
  }

  /**
   * Gets a setting for the plugin.
   * 
   * @param conn
   *          The connection object to the database
   * @param plugin
   *          The plugin object
   * @param siteName
   *          The site name
   * @param paramName
   *          The settings parameter name
   * @param defValue
   *          The default value
   * @return The configuration setting value
   */
  public String getSetting(Connection conn, Plugin plugin, String siteName, String paramName, String defValue) {
    ExCUSTOMCONFIG plug = new ExCUSTOMCONFIG(conn);
    if (!plug.fetchByPk(plugin.getAppName(), siteName, paramName)) {
      return defValue;
    }
    return plug.getPVALUE();
  }

  public List<PluginEntry> getEnabledPlugins() {
    List<PluginEntry> p = new ArrayList<PluginEntry>(10);
    for (int i = 0; i < plugins.size(); i++) {
      if (plugins.get(i).getPlugin().isEnabled()) {
        p.add(plugins.get(i));
      }
    }
    return p;
  }

  public void notifySiteUpdated(ExSITE orig, ExSITE newSite) {
    int i = 0;
    Connection conn = null;
    try {
      conn = ConnectionPool.getInstance().getConnection();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage(), e);
      return;
    }

    while (i < plugins.size()) {
      try {
        if (plugins.get(i).getPlugin().isEnabled()) {
          plugins.get(i).getPlugin().onSiteUpdated(conn, orig, newSite);
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
    ConnectionPool.getInstance().release(conn);
  }

  public void notifySiteCreated(String name) {
    int i = 0;
    Connection conn = null;
    try {
      conn = ConnectionPool.getInstance().getConnection();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage(), e);
      return;
    }

    while (i < plugins.size()) {
      try {
        if (plugins.get(i).getPlugin().isEnabled()) {
          plugins.get(i).getPlugin().onSiteCreated(conn, name);
        }
      } catch (Exception ex) {
        LoggingFW.log(40000, this, ex.getMessage(), ex);
      }
      i++;
    }
    ConnectionPool.getInstance().release(conn);
  }
}
