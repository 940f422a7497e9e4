package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.EC;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.deploy.PluginLoader;
import com.velronia.sradef.handler.GenericError;
import com.velronia.sradef.newsite.ResourceEntry;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the handler registered for a requested key. The entries are read from an XML file
 * in the config folder.
 */
public class ActionDispatcher extends XmlConfigFile {
	private static final String emptyValue = "";

	private static final String blankValue = "";

	public static final String EMPTY_VALUE = "";

	/**
	 * Creates the handler for the given key. If no entry is registered for the key, the default
	 * entry is used. If there is no entry at all, the entry may not be used on the request's
	 * port, the request parameters are not valid or the handler cannot be created, a generic
	 * error handler is returned instead.
	 * 
	 * @param worker
	 * @param key
	 * @param request
	 * @param response
	 * @return handler object
	 */
	public PageHandler dispatch(ServerWorker worker, String key, HttpServletRequest request,
			HttpServletResponse response) {

		ResourceEntry entry = null;

		entry = configEntries.get(key);
		// Fall back to the default entry
		if (entry == null) {
			entry = configEntries.get(unnamed.G.L(""));
		}

		// If there is no such entry, return generic error
		if (entry == null) {

			PageHandler handler = new GenericError(worker, "",
					unnamed.G.L(""));

			// Set authorization level
			handler.setAuthorizationLevel(0);

			// Initialize with default values
			handler.setWorker(worker);
			handler.setRequest(request);
			handler.setResponse(response);

			if (isTestMode()) {
				EC.getInstance().attackDetected(request.getRemoteAddr(),
						EC.AttackerType.atInvalidOperation, unnamed.G.L("") + key);
			}
			return handler;
		}

		PageHandler scriptlet = null;
		String invalidKey = null;

		try {
			if (entry.getMetadata() == null) {
				Class cls = Class.forName(entry.getKey());

				scriptlet = (PageHandler) cls.newInstance();

			} else {
				// Load the class through the loader that belongs to the entry
				Class cls = entry.getMetadata().loadClass(entry.getKey(), true);
				scriptlet = (PageHandler) cls.newInstance();
			}

			// Set authorization level
			scriptlet.setAuthorizationLevel(entry.getIndex());

			// Initialize with default values
			scriptlet.setWorker(worker);
			scriptlet.setRequest(request);
			scriptlet.setResponse(response);

			// Test to see if this page can be accessed using the port number on which
			// this application is running
			if (!checkPorts(entry, request)) {

				// Return for generic error
				PageHandler gScriptlet = new GenericError(worker, "",
						unnamed.G.L(""));

				// Set authorization level
				gScriptlet.setAuthorizationLevel(0);

				// Initialize with default values
				gScriptlet.setWorker(worker);
				gScriptlet.setRequest(request);
				gScriptlet.setResponse(response);

				return gScriptlet;
			}

			// Enabled entries are returned without validating the request parameters
			if (entry.isEnabled()) {

				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "",
							unnamed.G.L("") + scriptlet.getClass().getName());
				}

				return scriptlet;
			}
			if (!scriptlet.validateRequestParameters(entry.isVisible())) {

				// Generic Error to take its place
				PageHandler gScriptlet = new GenericError(worker, unnamed.G.L(""),
						unnamed.G.L(""));

				// Set authorization level
				gScriptlet.setAuthorizationLevel(0);

				// Initialize with default values
				gScriptlet.setWorker(worker);
				gScriptlet.setRequest(request);
				gScriptlet.setResponse(response);

				return gScriptlet;
			}

			scriptlet.setRequest(new SanitizingRequestWrapper(request));

			return scriptlet;

		} catch (ClassNotFoundException e) {
			invalidKey = unnamed.G.L("") + entry.getKey();
		} catch (IllegalAccessException e) {
			invalidKey = unnamed.G.L("") + e.getMessage();
		} catch (InstantiationException e) {
			invalidKey = unnamed.G.L("") + e.getMessage();
		} catch (Exception e) {
			invalidKey = unnamed.G.L("") + e.getMessage();
		} catch (Throwable th) {
			invalidKey = unnamed.G.L("") + th.getClass().getName() + unnamed.G.L("")
					+ th.getMessage();
		}

		// The handler could not be created
		PageHandler gScriptlet = new GenericError(worker, unnamed.G.L(""), invalidKey);

		// Set authorizationLevel level
		gScriptlet.setAuthorizationLevel(0);

		// Initialize with default values
		gScriptlet.setWorker(worker);
		gScriptlet.setRequest(request);
		gScriptlet.setResponse(response);

		return gScriptlet;
	}

	/**
	 * The file is placed in the config folder. So we would get that location from there
	 * 
	 * @return true if the entries were loaded; otherwise false
	 */
	private boolean loadConfig() {

		File configFile = new File(StaticConfig.getInstance().getConfigFolder(),
				"");

		if (!configFile.exists()) {
			return false;
		}

		if (!readConfigFile(configFile)) {
			return false;
		}

		try {
			Element documentElem = document.getDocumentElement();
			NodeList list = documentElem.getChildNodes();

			int count = list.getLength();

			// Go through each entry that is defined and extract its properties
			for (int i = 0; i < count; i++) {
				Node node = list.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				Element sectionElement = (Element) node;
				if (!node.getNodeName().equals(unnamed.G.L(""))) {
					continue;
				}

				ResourceEntry entry = new ResourceEntry();
				entry.setKey(sectionElement.getAttribute(""));
				entry.setName(sectionElement.getAttribute(unnamed.G.L("")));
				entry.setIndexFromText(sectionElement.getAttribute(unnamed.G.L("")));
				entry.setSize(FileUtil.parseInt(
						sectionElement.getAttribute(unnamed.G.L("")), 0));
				entry.setEnabled(
						sectionElement.getAttribute(unnamed.G.L("")) != null && sectionElement
								.getAttribute(unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L("")));
				entry.setVisible(
						sectionElement.getAttribute(unnamed.G.L("")) != null && sectionElement
								.getAttribute(unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L("")));

				configEntries.put(entry.getName(), entry);
			}
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage());
			return false;
		}

		// Update/register plugins with the page lookup
		PageLookup.getInstance().registerPages(configEntries);

		// Load Plugins
		PluginLoader.getInstance().loadPlugins(configEntries);

		// Done
		return true;
	}

	/**
	 * @param action
	 * @return boolean Check in the configuration entries, see if there's a relevant page
	 *         registered. If so, simply see if it's visible
	 */
	public boolean requiresAuth(String action) {
		if (action == null) {
			return false;
		}

		// Each action is either visible or not
		ResourceEntry entry = configEntries.get(action);

		if (entry == null) {
			return false;
		}

		return entry.isVisible();
	}

	/***
	 * true if we are in the test mode; false, otherwise
	 * 
	 * @return
	 */
	public boolean isTestMode() {
		return System.getProperty(unnamed.G.L(""), "")
				.equalsIgnoreCase(unnamed.G.L(""));
	}

	/**
	 * 
	 * @param key
	 * @return integer -1 if the key is not found 1 if the key exists and is enabled 0 if the key
	 *         exists but is not enabled
	 */
	public int getEntryType(String key) {
		ResourceEntry entry = configEntries.get(key);

		if (entry == null) {
			return -1;
		}

		return entry.isEnabled() ? 1 : 0;
	}

	private ActionDispatcher() {
		loadConfig();
	}

	public void addEntry(ResourceEntry entry) {
		configEntries.put(entry.getName(), entry);
	}

	public static ActionDispatcher getInstance() {
		if (instance == null) {
			instance = new ActionDispatcher();
		}
		return instance;
	}

	/**
	 * Registered entries, keyed by their name
	 */
	private HashMap<String, ResourceEntry> configEntries = new HashMap<String, ResourceEntry>(
			100);

	private static ActionDispatcher instance = null;

	/**
	 * Checks whether the entry may be used on the port the request came in on
	 * 
	 * @param entry
	 * @param request
	 * @return false if the entry is limited to ports that do not include the request's port;
	 *         otherwise true.
	 */
	private boolean checkPorts(ResourceEntry entry, HttpServletRequest request) {

		// Verify that we need to limit access based on port number
		String value = AppConfig.getInstance().getStringValue(unnamed.G.L(""));

		if (value == null || value.isEmpty() || entry.getSize() == 0) {
			return true;
		}

		int allow;
		CommandLine portSpecs = null;
		try {
			portSpecs = new CommandLine(value, unnamed.G.L(""));
			int count = portSpecs.getTokenCount();

			// Each specification holds a number, followed by '=' and a list of port settings
			for (int i1 = 0; i1 < count; i1++) {
				String tmp = portSpecs.getToken(i1);
				int ndx = tmp.indexOf('=');
				if (ndx != -1) {
					allow = Integer.parseInt(RegexUtils.findFirst(tmp,
							unnamed.G.L("")));
					String parts[] = tmp.substring(ndx + 1).split(unnamed.G.L(""));
					int size = parts.length;

					// Count down for every configured port that differs from the request's port
					for (String ee : parts) {
						ndx = AppConfig.getInstance().getIntValue(ee.trim(), -1);
						if (ndx > 0) {
							if (allow == entry.getSize()
									&& request.getServerPort() != ndx) {
								size--;
							}
						}
					}
					if (size == 0) {
						// None of the listed ports is the one the request came in on
						return false;
					}
				} else {
					LoggingFW.log(40000, this,
							unnamed.G.L("") + tmp + unnamed.G.L(""));
				}
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + th.getMessage());
		}

		return true;
	}
}
