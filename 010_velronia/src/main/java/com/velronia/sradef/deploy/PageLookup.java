package com.velronia.sradef.deploy;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.db.ExCUSTOMCONFIG;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.newsite.ResourceEntry;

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

/*
 * Manages the information in config/CustomMappings.xml  
 */
public class PageLookup extends XmlConfigFile {
	private List<SiteLink> plugins = new ArrayList<SiteLink>(10);

	/*
	 * Passes the file to every plugin
	 */
	public void runPlugins(Connection conn, File parentDir, String datasrc, String seqId) {
		SiteLink f = null;

		for (int i=0; i<plugins.size(); i++) {
			try {
				f = plugins.get(i);
				((Site) f.getSite()).importFile(conn, parentDir, datasrc, seqId);
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
	}

	/*
	 * Reads a value from the database, or returns the default when none is stored
	 */
	public String getCustomValue(Connection conn, Site f, String siteName, String parameterName, String defaultValue) {
		ExCUSTOMCONFIG cc = new ExCUSTOMCONFIG(conn);
		if (! cc.fetchByPk(f.getRootDir(), siteName, parameterName)) {
			return defaultValue;
		}
		return cc.getPVALUE();
	}

	/*
	 * Saves to the database 
	 */
	public void saveCustomValue(Connection conn, Site f, String siteName, String parameterName, String value) {
		ExCUSTOMCONFIG cc = new ExCUSTOMCONFIG(conn);
		if (! cc.fetchByPk(f.getRootDir(), siteName, parameterName)) {
			// Insert
			cc.setAPPNAME(f.getRootDir());
			cc.setPNAME(parameterName);
			cc.setPVALUE(value);
			if (siteName == null || siteName.trim().length() == 0) {
				cc.setSITENAME(null);
			} else {
				cc.setSITENAME(siteName);
			}
			try {
				cc.insert();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			// Update
			cc.setPVALUE(value);
			try {
				cc.post();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/*
	 * Returns the plugins whose site reports isLocked()
	 */
	public List<SiteLink> getEnabledPlugins() {
		List<SiteLink> r = new ArrayList<SiteLink>(10);
		for (int i=0; i<plugins.size(); i++) {
			if (plugins.get(i).getSite().isLocked()) {
				r.add(plugins.get(i));
			}
		}
		return r;
	}

	/*
	 * Lets the enabled plugins purge data for the given label
	 */
	public void notifyPlugins(String pageLabel) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getSharedInstance().getConnection();					
		} catch (SQLException e3) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e3.getMessage()).toString(), e3);
			return;
		}
		for (int i=0; i<plugins.size(); i++) {
			try {
				if (plugins.get(i).getSite().isLocked()) {
					((Site) plugins.get(i).getSite()).purge(conn, pageLabel);
				}
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		ConnectionPool.getSharedInstance().returnConnection(conn);
	}

	/*
	 * Singleton implementation 
	 *
	 */
	private static PageLookup instance = null;
	public static PageLookup getInstance() {
		if (instance == null) {
			instance = new PageLookup();
		}
		return instance;
	}
	private PageLookup() {		
	}

	private static final String MAPPINGS_FILE_PATH = "config/CustomMappings.xml";

	/**
	 * Load the supported pages into the given hash map
	 * @param kv
	 */
	public boolean loadMappings(HashMap<String, ResourceEntry> kv) {

		// Is there anything to do?
		File f = new File(MAPPINGS_FILE_PATH);
		if (! f.exists()) {
			return false;
		}

		// Perform common initialization
		if (! readConfigFile(MAPPINGS_FILE_PATH)) {
			return false;
		}

		// Load entries from the file into the hash map
		try {
			Element root = document.getDocumentElement();
			NodeList list = root.getChildNodes();
			Node child = null; Element elem = null;
			for (int i=0; i<list.getLength(); i++) {
				child = list.item(i);

				// Only deal with ELEMENT_NODE
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				elem = (Element) child;
				if (child.getNodeName().equals(StringDecoder.decode(""))) {
					ResourceEntry e = new ResourceEntry();
					e.setKey(elem.getAttribute("class"));
					e.setName(elem.getAttribute(StringDecoder.decode("")));
					e.setIndexFromText(elem.getAttribute(StringDecoder.decode("")));
					Site readMe = null;
					SiteLink newOne = new SiteLink();
					try {
						readMe = (Site) Class.forName(e.getKey()).newInstance();
						readMe.reset();
						e.setEnabled(readMe.isActive());
						kv.put(e.getName(), e);
						newOne.setName(e.getName());
						newOne.setIndex(e.getIndex());
						newOne.setSite(readMe);

						plugins.add(newOne);
					} catch (Exception e1) {
						// When your class in dropped from the JAR file, this is were the lookup will fail 
						LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString(), e1);
					}					
				}
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/*
	 * Returns the first non-null result of the enabled plugins
	 */
	public String findPluginResult(Connection conn, String searchType, String searchKey, HttpServletRequest req) {
		SiteLink s = null;
		for (int i=0; i<plugins.size(); i++) {
			try {
				s = plugins.get(i);
				if (s.getSite().isLocked()) {
					String out = s.getSite().buildUrl(conn, searchType, "", searchKey, req);
					if (out != null) {
						return out;
					}
				}
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		return null;
	}

	/*
	 * Passes the spool directory to every plugin
	 */
	public void runPluginsWithLabel(Connection conn, File spoolDir, String pageLabel) {
		SiteLink f = null;
		for (int i=0; i<plugins.size(); i++) {
			try {
				f = plugins.get(i);
				((Site) f.getSite()).importBatch(conn, spoolDir, pageLabel);
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
	}

	/*
	 * Lets the enabled plugins delete data of the given site
	 */
	public void refreshPlugins(String siteName) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getSharedInstance().getConnection();					
		} catch (SQLException e3) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e3.getMessage()).toString(), e3);
			return;
		}
		for (int i = 0; i < plugins.size(); i++) {
			try {
				if (plugins.get(i).getSite() != null && plugins.get(i).getSite().isLocked())
					((Site) plugins.get(i).getSite()).deleteSite(conn, siteName);
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		ConnectionPool.getSharedInstance().returnConnection(conn);
	}

	/*
	 * This works like chain of responsibility pattern but each Site  plugin gets to 
	 * change the input string
	 */
	public String chainPluginValues(Connection conn, int fromPage, int maxResults, long fromTime, long toTime, String file, String sid, HttpServletRequest req) {
		SiteLink f = null;
		for (int i = 0; i < plugins.size(); i++) {
			try {
				f = plugins.get(i);
				if (f.getSite().isLocked()) {					
					String out = (String) ((Site) f.getSite()).renderReport(conn, fromPage, maxResults, fromTime, toTime, file, sid, req);
					// Only replace the file if the plugin returned one
					if (out != null) {
						file = out;
					}
				}
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		return file;

	}

	/*
	 * Returns the first non-null list of the enabled plugins
	 */
	public List<String[]> findPluginResultList(Connection conn, String searchType, String searchKey, HttpServletRequest req) {
		SiteLink f = null;
		for (int i=0; i<plugins.size(); i++) {
			try {
				f = plugins.get(i);
				if (f.getSite().isLocked()) {
					List<String[]> out = ((Site) f.getSite()).findResultList(conn, searchKey, searchType, req);
					if (out != null) {
						return out;
					}
				}
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
		return null;
	}

	/*
	 * Passes the files to every plugin
	 */
	public void runPluginsOnFiles(List<File> files, List<File> softLinks) {
		SiteLink f = null;
		for (int i=0; i<plugins.size(); i++) {
			try {
				f = plugins.get(i);
				((Site) f.getSite()).moveFiles(files, softLinks);
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}
	}

	/*
	 * Lets the enabled plugins handle a changed site
	 */
	public void notifySiteChange(ExSITE old, ExSITE cur) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getSharedInstance().getConnection();					
		} catch (SQLException e3) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e3.getMessage()).toString(), e3);
			return;
		}
		for (int i=0; i<plugins.size(); i++) {
			try {
				if (plugins.get(i).getSite().isLocked()) {
					((Site) plugins.get(i).getSite()).copySite(conn, old, cur);
				}
			} catch (Exception e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}			
		}
		ConnectionPool.getSharedInstance().returnConnection(conn);		
	}

}
