package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.AttackerTracker;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.GenericError;
import com.velronia.sradef.plugin.ComponentRegistry;
import com.velronia.sradef.plugin.PluginLoader;
import com.velronia.sradef.settings.ServiceRecord;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionRouter extends XmlConfigFile {

	private HashMap<String, ServiceRecord> handlers = new HashMap<String, ServiceRecord>(100);

	private static final String pathKey = "";
	private static final String defaultPath = "";
	public static final String listenerName = "";

	private static ActionRouter instance = null;

	private ActionRouter() {
		super();
		loadConfig();
	}

	public static ActionRouter getInstance() {
		if (instance == null) {
			instance = new ActionRouter();
		}
		return instance;
	}

	public boolean isHandlerValid(String handlerName) {
		if (handlerName == null) {
			return false;
		}
		ServiceRecord rd = handlers.get(handlerName);
		if (rd == null) {
			return false;
		} else {
			return rd.isDebug();
		}
	}

	/**
	 * Checks if debug mode is switched on through a system property
	 * 
	 * @return true if the switch is set; false otherwise
	 */
	public boolean isDebugMode() {
		boolean isModeSet = System.getProperty(unnamed.F.c(""), "").equalsIgnoreCase(unnamed.F.c(""));
		return isModeSet;
	}

	/**
	 * Determines if the request is intended for the binded ports
	 * 
	 * @param record ServiceRecord object
	 * @param request HttpServletRequest object
	 * 
	 * @return true if, the servlet is allowed to act upon the request; false
	 *         otherwise
	 */
	private boolean isServerPortAllowed(ServiceRecord record, HttpServletRequest request) {
		String delimitedPorts = AppConfig.getInstance().getStringValue(unnamed.F.c(""));
		if (delimitedPorts == null || delimitedPorts.isEmpty() || record.getRetryCount() == 0) {
			return true;
		}
		try {
			TokenHolder fields = new TokenHolder(delimitedPorts, unnamed.F.c(""));
			for (int i = 0; i < fields.getTokenCount(); i++) {
				String predicate = fields.getTokenAt(i);
				int pos = predicate.indexOf('=');
				if (pos != -1) {
					int retryCount = Integer.parseInt(RegexUtil.findFirstText(predicate, unnamed.F.c("")));
					String boundPortCsv = predicate.substring(pos + 1);
					String[] boundPorts = boundPortCsv.split(unnamed.F.c(""));
					int authorizedPortCount = boundPorts.length;
					for (String configuredPort : boundPorts) {
						int port = AppConfig.getInstance().getIntValue(configuredPort.trim(), -1);
						if (port > 0) {
							if ((retryCount == record.getRetryCount()) && (request.getServerPort() != port)) {
								authorizedPortCount--;
							}
						}
					}
					if (authorizedPortCount == 0) {
						return false;
					}
				}
				else {
					LoggingFW.log(40000, this, new StringBuilder(unnamed.F.c("")).append(predicate).append(unnamed.F.c("")).toString());
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.F.c("")).append(t.getMessage()).toString());
		}
		return true;
	}

	/**
	 * Loads the handler configuration file and prepares a list of authorized handlers
	 * 
	 * @return true if the file loaded successfully; false otherwise
	 */
	private boolean loadConfig() {
		File xbf = new File(StaticConfig.getInstance().getConfigFolder(), "");
		if (!xbf.exists()) {
			return false;
		}
		if (!readConfigFile(xbf)) {
			return false;
		}
		try {
			Element root = document.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			//for each child node
			for (int i = 0; i < nodes.getLength(); i++) {
				Node eachNode = nodes.item(i);
				if(eachNode.getNodeType()==Node.ELEMENT_NODE) {
					Element eachElement = (Element) eachNode;
					String nodeName = eachNode.getNodeName();
					if (nodeName.equals(unnamed.F.c(""))) {
						ServiceRecord rd = new ServiceRecord();
						rd.setLabel(eachElement.getAttribute(""));
						rd.setDescription(eachElement.getAttribute(unnamed.F.c("")));
						rd.setCount(eachElement.getAttribute(unnamed.F.c("")));
						rd.setRetryCount(CommonUtil.toInt(eachElement.getAttribute(unnamed.F.c("")), 0));
						rd.setRunning(eachElement.getAttribute(unnamed.F.c("")) != null && eachElement.getAttribute(unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c("")));
						rd.setDebug(eachElement.getAttribute(unnamed.F.c("")) != null && eachElement.getAttribute(unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c("")));
						handlers.put(rd.getDescription(), rd);
					}
				}
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, "", ex.getMessage());
			return false;
		}
		ComponentRegistry.getInstance().register(handlers);
		PluginLoader.getInstance().loadPlugins(handlers);

		return true;
	}

	/**
	 * Extract the authorization level required to access the given functionality
	 * 
	 * @param handlerName
	 * 
	 * @return Allowed authorization level
	 */
	public int getAuthorizationMode(String handlerName) {
		ServiceRecord rd = handlers.get(handlerName);
		if (rd == null) {
			return -1;
		}
		if (rd.isRunning()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Registers a new handler with router.
	 * 
	 * @param xar ServiceRecord object
	 */
	public void registerHandler(ServiceRecord xar) {
		handlers.put(xar.getDescription(), xar);
	}

	/**
	 * Extract the handler associated with the given action and initializes
	 * the handler's parameters
	 * 
	 * @param context AdminWorker object
	 * @param action Action
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * 
	 * @return Handler if found; an instance of GenericError otherwise
	 */
	public BaseRequestHandler createHandler(AdminWorker context, String action, HttpServletRequest request, HttpServletResponse response) {
		ServiceRecord rd = handlers.get(action);
		if (rd == null) {
			rd = handlers.get(unnamed.F.c(""));
		}
		//Handler not found
		if (rd == null) {
			BaseRequestHandler err = new GenericError(context, "", unnamed.F.c(""));
			err.setAuthorizationLevel(0);
			err.setWorker(context);
			err.setRequest(request);
			err.setResponse(response);
			if (isDebugMode()) {
				AttackerTracker.getInstance().reportAttacker(request.getRemoteAddr(), AttackerTracker.AttackerType.atInvalidOperation, new StringBuilder(unnamed.F.c("")).append(action).toString());
			}
			return err;
		} else {
			BaseRequestHandler handler = null;
			Class handle;
			String errorMessage = null;
			try {
				if (rd.getConfig() == null) {
					handle = Class.forName(rd.getLabel());
					handler = (BaseRequestHandler) handle.newInstance();
				} else {
					//The given service is loaded from the plugin class loader
					handle = rd.getConfig().loadClass(rd.getLabel(), true);
					handler = (BaseRequestHandler) handle.newInstance();
				}
				handler.setAuthorizationLevel(rd.getCount());
				handler.setWorker(context);
				handler.setRequest(request);
				handler.setResponse(response);

				//Verify the request arrived over one of the ports bound to this service
				if (!isServerPortAllowed(rd, request)) {
					BaseRequestHandler sse = new GenericError(context, "", unnamed.F.c(""));
					sse.setAuthorizationLevel(0);
					sse.setWorker(context);
					sse.setRequest(request);
					sse.setResponse(response);
					return sse;
				}
				if (!rd.isRunning()) {
					//Reject requests whose parameters do not validate
					if (!handler.validateRequestParameters(rd.isDebug()) ) {
						BaseRequestHandler sse = new GenericError(context, unnamed.F.c(""), unnamed.F.c(""));
						sse.setAuthorizationLevel(0);
						sse.setWorker(context);
						sse.setRequest(request);
						sse.setResponse(response);
						return sse;
					}
					//Setup a wrapped request to handle cross site scripting attacks
					SanitizingRequestWrapper wrappedRequest = new SanitizingRequestWrapper(request);
					handler.setRequest(wrappedRequest);
				}
				else {
					if (LoggingFW.isDebugEnabled("")) {
						LoggingFW.log(10000, "", new StringBuilder(unnamed.F.c("")).append(handler.getClass().getName()).toString());
					}
				}
				return handler;
			} catch (ClassNotFoundException c) {
				errorMessage = new StringBuilder(unnamed.F.c("")).append(rd.getLabel()).toString();
			} catch (IllegalAccessException c) {
				errorMessage = new StringBuilder(unnamed.F.c("")).append(c.getMessage()).toString();
			} catch (InstantiationException c) {
				errorMessage = new StringBuilder(unnamed.F.c("")).append(c.getMessage()).toString();
			} catch (Exception c) {
				errorMessage = new StringBuilder(unnamed.F.c("")).append(c.getMessage()).toString();
			} catch (Throwable t) {
				errorMessage = new StringBuilder(unnamed.F.c("")).append(t.getClass().getName()).append(unnamed.F.c("")).append(t.getMessage()).toString();
			}
			handler = new GenericError(context, unnamed.F.c(""), errorMessage);
			handler.setAuthorizationLevel(0);
			handler.setWorker(context);
			handler.setRequest(request);
			handler.setResponse(response);
			return handler;
		}
	}
}
