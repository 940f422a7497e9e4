package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AttackerMonitor;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.GenericError;
import com.velronia.sradef.menu.MediaItem;
import com.velronia.sradef.plugin.MenuRegistry;
import com.velronia.sradef.plugin.PluginManager;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Registry that maps web actions to web handlers defined in an xml configuration file.
 */
public class RequestDispatcher2 extends XmlConfig2 {

	private static final String EMPTY = "";

	public static final String ACTION_PARAM = "";

	private static final String DEFAULT_ACTION = "";

	private HashMap<String, MediaItem> handlers;

	/** Singleton instance */
	private static RequestDispatcher2 instance = null;

	/**
	 * Resolves the worker to a class that will handle the HTTP request, and returns it.
	 * 
	 * @param worker The worker where the handler will be executed.
	 * @param key A code that identifies the handler class.
	 * @param req The HTTP Servlet Request
	 * @param resp The HTTP Servlet Response
	 * 
	 * @return a reference to the module that handles the function, or an error handler
	 */
	public ServletHelperBase resolveWorker(AuthStates worker, String key, HttpServletRequest req, HttpServletResponse resp) {
		MediaItem mediaItem = handlers.get(key);
		if (mediaItem == null) {
			mediaItem = handlers.get(StringDecoder.decode(""));
		}
		if (mediaItem == null) {
			ServletHelperBase worker2 = new GenericError(worker, EMPTY, StringDecoder.decode(""));
			worker2.setAuthorizationLevel(0);
			worker2.setWorker(worker);
			worker2.setRequest(req);
			worker2.setResponse(resp);
			if (isDebugMode()) {
				AttackerMonitor.getInstance().recordAttack(req.getRemoteAddr(), AttackerMonitor.AttackerType.atInvalidOperation, new StringBuilder(StringDecoder.decode("")).append(key).toString());
			}
			return worker2;
		}
		ServletHelperBase worker2 = null;
		try {
			if (mediaItem.getThumbnail() == null) {
				worker2 = (ServletHelperBase) Class.forName(mediaItem.getLabel()).newInstance();
			} else {
				// Load the handler class through the loader configured for it
				Class<?> cz = mediaItem.getThumbnail().loadClass(mediaItem.getLabel(), true);

				worker2 = (ServletHelperBase) cz.newInstance();
			}

			/*
			 * Pass the params to the class
			 */
			worker2.setAuthorizationLevel(mediaItem.getHeight());
			worker2.setWorker(worker);
			worker2.setRequest(req);
			worker2.setResponse(resp);

			/*
			 * Are we good for this port?
			 */
			if (!checkPortAllowed(mediaItem, req)) {
				ServletHelperBase worker3 = new GenericError(worker, EMPTY, StringDecoder.decode(EMPTY));
				worker3.setAuthorizationLevel(0);
				worker3.setWorker(worker);
				worker3.setRequest(req);
				worker3.setResponse(resp);
				return worker3;
			}

			if (!mediaItem.isReady()) {

				if (!worker2.validateRequestParameters(mediaItem.isValid())) {
					ServletHelperBase worker3 = new GenericError(worker, StringDecoder.decode(""), StringDecoder.decode(""));
					worker3.setAuthorizationLevel(0);
					worker3.setWorker(worker);
					worker3.setRequest(req);
					worker3.setResponse(resp);
					return worker3;
				}

				// Hand the worker a wrapped request
				HttpServletRequest reqWrapped = new SanitizingRequestWrapper(req);
				worker2.setRequest(reqWrapped);
				return worker2;
			}
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(worker2.getClass().getName()).toString());
			}
			return worker2;
		} catch (java.lang.ClassNotFoundException e) {
			key = new StringBuilder(StringDecoder.decode("")).append(mediaItem.getLabel()).toString();
		} catch (IllegalAccessException e) {
			key = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
		} catch (InstantiationException e) {
			key = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
		} catch (Exception e) {
			key = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
		} catch (Throwable e) {
			key = new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
		}
		ServletHelperBase worker3 = new GenericError(worker, StringDecoder.decode(""), key);
		worker3.setAuthorizationLevel(0);
		worker3.setWorker(worker);
		worker3.setRequest(req);
		worker3.setResponse(resp);
		return worker3;
	}

	/**
	 * Tells whether a registered handler is enabled.
	 * 
	 * @param key Handler key
	 * @return false for a null key or an unknown handler
	 */
	public boolean isHandlerEnabled(String key) {
		if (key == null) {
			return false;
		}
		MediaItem mediaItem = handlers.get(key);
		if (mediaItem == null) {
			return false;
		}
		return mediaItem.isValid();
	}

	/**
	 * Register a Web Handler
	 * 
	 * @param mediaItem Handler to register
	 */
	public void register(MediaItem mediaItem) {
		handlers.put(mediaItem.getCaption(), mediaItem);
	}

	/**
	 * Checks whether a system property flag is set.
	 */
	public boolean isDebugMode() {
		return System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""));
	}

	/**
	 * Load the handler definitions from the configuration file.
	 * 
	 * @return true for success
	 */
	private boolean loadHandlers() {
		File file = new File(StaticConfig.getInstance().getConfigFolder(), EMPTY);
		if (!file.exists()) {
			return false;
		}
		if (!readConfigFile(file)) {
			return false;
		}
		try {
			NodeList nodeList = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					if (node.getNodeName().equals(StringDecoder.decode(""))) {
						MediaItem mediaItem = new MediaItem();
						mediaItem.setLabel(element.getAttribute("")); // Class name
						mediaItem.setCaption(element.getAttribute(StringDecoder.decode("")));
						mediaItem.setHeightText(element.getAttribute(StringDecoder.decode("")));
						mediaItem.setWidth(FileUtil.parseInt(element.getAttribute(StringDecoder.decode("")), 0));
						mediaItem.setReady(element.getAttribute(StringDecoder.decode("")) != null && element.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
						mediaItem.setValid(element.getAttribute(StringDecoder.decode("")) != null && element.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
						handlers.put(mediaItem.getCaption(), mediaItem);
					}
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, EMPTY, e.getMessage());
			return false;
		}
		/*
		 * Let plugins fill in the available slots.
		 */
		PluginManager.getInstance().loadPlugins(handlers);
		MenuRegistry.getInstance().register(handlers);
		return true;
	}

	private RequestDispatcher2() {
		handlers = new HashMap<String, MediaItem>(100);
		loadHandlers();
	}

	/**
	 * Singleton accessor.
	 * 
	 * @return singleton instance
	 * 
	 */
	public static RequestDispatcher2 getInstance() {
		if (instance == null) {
			instance = new RequestDispatcher2();
		}
		return instance;
	}

	/**
	 * @param key Handler key
	 * @return -1 for non-existent handler, 1 if the handler is ready, 0 otherwise
	 */
	public int getHandlerType(String key) {
		MediaItem mediaItem = handlers.get(key);
		if (mediaItem == null) {
			return -1;
		} else {
			if (mediaItem.isReady()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Checks the configured port restrictions for the handler against the port of the request.
	 * 
	 * @param mediaItem handler definition
	 * @param req HTTP request
	 * @return false only when no configured port of the handler's group matches the request port
	 */
	private boolean checkPortAllowed(MediaItem mediaItem, HttpServletRequest req) {
		String str;
		/*
		 * No restrictions configured
		 */
		if ((str = AppConfig.getInstance().getStringValue(StringDecoder.decode(""))) == null || str.isEmpty()) {
			return true;
		}
		if (mediaItem.getWidth() == 0) {
			return true;
		}
		try {
			Tokenizer tokens = new Tokenizer(str, StringDecoder.decode(""));
			for (int i = 0; i < tokens.countTokens(); i++) {
				int j;
				if ((j = (str = tokens.getToken(i)).indexOf('=')) != -1) {
					int port = Integer.parseInt(RegexUtils.firstMatch(str, StringDecoder.decode("")));
					String[] lst = str.substring(j + 1).split(StringDecoder.decode(""));
					int z = lst.length;
					for (String port2 : lst) {
						// Each entry names a config value holding a port
						if ((j = AppConfig.getInstance().getIntValue(port2.trim(), -1)) > 0) {
							if (port == mediaItem.getWidth()) {
								if (req.getServerPort() != j) {
									z--;
								}
							}
						}
					}
					if (z == 0) { // Not for this port
						return false;
					}
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") + str + StringDecoder.decode(""));
				}
			}
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
		return true;
	}

}
