/*
 * Singleton that reads a handler list from an XML file, creates each listed PluginHandler by
 * reflection and fans site, file and request operations out to those handlers. loadConfig must run
 * first; until then the fan-out methods do nothing or return null, an empty list or the unchanged
 * request. File processing, export and import call every handler, while the other fan-outs call
 * only those reporting isSupported. Loops follow insertion order, and a handler that throws is
 * logged and skipped so the rest still run.
 */
package com.velronia.sradef.manager;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.sradef.draft.Item;
import com.velronia.sradef.db.ExCUSTOMCONFIG;
import com.velronia.sradef.db.ExSITE;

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

public class CustomMappings extends XmlConfigDocument {

	/**
	 * Handlers in the order loadConfig added them; the stored order value does not change
	 * iteration here.
	 */
	private List<HandlerEntry> entries = new ArrayList<HandlerEntry>(10);
	/**
	 * Relative path, so java.io.File resolves it against the process working directory.
	 */
	private static final String CONFIG_FILE = "config/CustomMappings.xml";

	private static CustomMappings instance = null;

	public static CustomMappings getInstance() {
		if ( instance == null )
			instance = new CustomMappings();
		return instance;
	}

	/**
	 * Inserts a row when none matches the application, site and name, storing a blank or
	 * whitespace-only site name as null; otherwise updates only the value. An SQLException is
	 * logged, not thrown, so the caller gets no signal of a failed write.
	 */
	public void saveConfig(Connection conn, PluginHandler handler, String siteName, String name, String value) {
		ExCUSTOMCONFIG dbo = new ExCUSTOMCONFIG(conn);
		if (!dbo.fetchByPk(handler.getAppName(), siteName, name)) {
			dbo.setAPPNAME(handler.getAppName());
			dbo.setPNAME(name);
			dbo.setPVALUE(value);
			if (siteName == null || siteName.trim().length() == 0) {
				dbo.setSITENAME(null);
			} else {
				dbo.setSITENAME(siteName);
			}
			try {
				dbo.insert();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			dbo.setPVALUE(value);
			try {
				dbo.post();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Every handler receives the same two list objects in turn, whether or not it reports
	 * isSupported.
	 */
	public void processFiles(List<File> files, List<File> tracker) {
		int i = 0;
		while (i < entries.size()) {
			try {
				entries.get(i).getHandler().processFiles(files, tracker);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
	}

	public boolean loadConfig(HashMap<String, Item> items) {
		// A missing or unparsable file returns false and loads nothing; earlier entries are kept,
		// and a later call appends rather than replacing.
		if (!new File(CONFIG_FILE).exists()) {
			return false;
		}

		if (!readConfigFile(CONFIG_FILE)) {
			return false;
		}

		try {
			NodeList nl = document.getDocumentElement().getChildNodes();

			int i = 0;
			while (i < nl.getLength()) {
				Node node;
				if ((node = nl.item(i)).getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) node;

					// Only root children whose element name equals the decoded tag become
					// handlers; text, comments and other elements are skipped.
					if (node.getNodeName().equals(StringDecoder.decode(""))) {

						Item q = new Item();
						// The class attribute names the handler class; the other two attributes
						// give its map key and the value later used as its order.
						q.setLabel(el.getAttribute("class"));
						q.setText(el.getAttribute(StringDecoder.decode("")));
						q.setValueFromText(el.getAttribute(StringDecoder.decode("")));

						Object obj = null;
						HandlerEntry entry = new HandlerEntry();

						try {
							// The class needs a public no-argument constructor and must implement
							// PluginHandler; if construction, init or isInstalled throws, the
							// catch below logs it and nothing reaches items or entries.
							PluginHandler handler = ((PluginHandler)Class.forName(q.getLabel()).newInstance());
							handler.init();
							q.setActive(handler.isInstalled());

							// Items are keyed by the Item text, so a repeated key replaces the map
							// entry while entries still gets both handlers.
							items.put(q.getText(), q);
							entry.setName(q.getText());
							entry.setOrder(q.getValue());
							entry.setHandler(handler);
							entries.add(entry);

						} catch (Exception e) {
							LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
						}
					}
				}
				i++;
			}
			// True once the file was walked, even if every handler failed to load.
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	public void exportFiles(Connection conn, File targetFolder, String siteName) {
		int i = 0;
		while (i < entries.size()) {
			try {
				entries.get(i).getHandler().exportFile(conn, targetFolder, siteName);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
	}

	/**
	 * The first supported handler returning non-null wins and later handlers are not asked; null
	 * means none answered.
	 */
	public String resolveValue(Connection conn, String jspPath, String filePath, HttpServletRequest request ) {
		int i = 0;
		while (i < entries.size()) {
			try {
				if (entries.get(i).getHandler().isSupported()) {
					String ret = entries.get(i).getHandler().resolveValue(conn, jspPath, "", filePath, request);
					if (ret != null) {
						return ret;
					}
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
		return null;
	}

	public void importFiles(Connection conn, File archive, String siteName, String appName) {
		int i = 0;
		while (i < entries.size()) {
			try {
				entries.get(i).getHandler().importFile(conn, archive, siteName, appName);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
	}

	/**
	 * Filters on isSupported, not isEnabled; builds a new list each call, but the HandlerEntry
	 * objects are shared.
	 */
	public List<HandlerEntry> getEnabledEntries() {
		List<HandlerEntry> list = new ArrayList<HandlerEntry>(10);
		int i = 0;
		while (i < entries.size()) {
			if (entries.get(i).getHandler().isSupported()) {
				list.add(entries.get(i));
			}
			i++;
		}
		return list;
	}

	/**
	 * Unlike resolveValue, every supported handler runs and each gets the current request, so a
	 * non-null result rewrites it for the next one. Example: A returns "/x", B returns null, C
	 * returns "/y": C sees "/x" and the result is "/y".
	 */
	public String resolveRequest(Connection conn, int pageHitId, int depth, long startTime, long startMillis, String request, String paramList, HttpServletRequest httpreq) {

		int i = 0;
		while (i < entries.size()) {
			try {
				if ( entries.get(i).getHandler().isSupported() ) {
					String name = entries.get(i).getHandler().resolveRequest(conn, pageHitId, depth, startTime, startMillis, request, paramList, httpreq);
					if (name != null) {
						request = name;
					}
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
		return request;
	}

	/**
	 * If no pooled connection is available it logs and returns before any handler runs; otherwise
	 * each supported handler uses the one connection, which is released after the loop.
	 */
	public void removeSite(String name) {
		final Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			return;
		}

		int i = 0;
		while (i < entries.size()) {
			try {
				if (entries.get(i).getHandler() != null && entries.get(i).getHandler().isSupported() ) {
					entries.get(i).getHandler().removeSite(conn, name);
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
		ConnectionPool.getInstance().releaseConnection( conn );
	}

	/* Copy site data from the srcSite to dstSite */
	public void copySite( final ExSITE srcSite, final ExSITE dstSite ) {
		final Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch ( final SQLException e ) {
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( e.getMessage() ).toString(), e );
			return;
		}

		int i = 0;
		while ( i < entries.size() ) {
			try {
				if ( entries.get( i ).getHandler().isSupported() ) {
					entries.get( i ).getHandler().copySite( conn, srcSite, dstSite );
				}
			}
			catch ( final Exception e ) {
				LoggingFW.log( 40000, this, e.getMessage(), e );
			}
			i++;
		}

		ConnectionPool.getInstance().releaseConnection( conn );
	}

	/**
	 * Reads the row saveConfig writes; defaultValue is returned only when no row matches the
	 * application, site and name.
	 */
	public String getConfigValue( Connection conn, PluginHandler handler, String siteName, String name, String defaultValue ) {

		ExCUSTOMCONFIG dbo = new ExCUSTOMCONFIG( conn );
		if ( !dbo.fetchByPk( handler.getAppName(), siteName, name ) ) {
			return defaultValue;
		}
		else {
			return dbo.getPVALUE();
		}
	}

	public void saveSite(String name) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			return;
		}
		int i = 0;
		while (i < entries.size()) {
			try {
				if (entries.get(i).getHandler().isSupported()) {
					entries.get(i).getHandler().saveSite(conn, name);
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}

		ConnectionPool.getInstance().releaseConnection( conn );
	}

	private CustomMappings() {}

	/**
	 * Returns the first non-null list from a supported handler, or null when none returns one.
	 */
	public List<String[]> listRows(Connection conn, String folder, String substr, HttpServletRequest request) {
		int i = 0;
		while (i < entries.size()) {
			try {
				if (entries.get(i).getHandler().isSupported()) {
					List<String[]> list = entries.get(i).getHandler().listRows(conn, substr, folder, request);
					if (list != null) {
						return list;
					}
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			i++;
		}
		return null;
	}
}
