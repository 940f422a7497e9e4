package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.mapping.WorkerMapping;
import com.velronia.sradef.registry.HandlerRegistry;
import com.velronia.sradef.registry.OperationRegistry;
import com.velronia.sradef.handler.GenericError;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the factory class that creates an instance of appropriate Handler
 * class to handle some type of an operation. This is a pseudo singleton class.
 */
public class WorkerFactory extends XmlConfig {

	private static WorkerFactory sharedInstance = null;

	/**
	 * Hashmap that keeps the following in key/value pairs
	 * Key		Value
	 * operation	WorkerMapping
	 */
	
	private HashMap handlerMap = new HashMap(100); 

	// The constructor that would load all the mappings from file
	private WorkerFactory() {
		// The mappings file is read once, when the first instance is created.
		loadMappings();
	}
	
	
	/**
	 * A mapping for an operation already present replaces the existing one.
	 */
	public void addHiddenOperation(WorkerMapping wm) {
		handlerMap.put(wm.getOperation(), wm);
	}

	/**
	 * Returns the only instance of this class
	 * @return a global instance of this class
	 */
	public static WorkerFactory getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new WorkerFactory();			
		}
		return sharedInstance;
	}

	/**
	 * Based on operation specified, it creates an appropriate handler class and returns
	 * it to the caller
	 * 
	 * @param operation is the name of the operation for which handler is to be created.
	 */
	public WorkerHandler createHandler(AdminWorker worker, String operation, HttpServletRequest req, HttpServletResponse resp) {

		// An unknown operation falls back to the "NoOperationFound" mapping.
		WorkerMapping wm = (WorkerMapping)handlerMap.get(operation);
		if (wm == null) {

			// If an operation was not found, then look for the operation
			// which should by default be executed when no operation is found or does not exist.
			wm = (WorkerMapping)handlerMap.get("NoOperationFound");
		}
		String errorMsg = null;

		if (wm == null) {
			// Level 0 means doesUserHaveAccess admits every user to this error handler.
			WorkerHandler qh = new GenericError(worker, "Invalid Operation", "An invalid operation was specified");
			// Constructor of handlers in general do not set the authorization level. It should be done here
			qh.setAuthorizationLevel(0); 
			qh.setWorker(worker);
			qh.setRequest(req);
			qh.setResponse(resp);
			return qh;
		}
		
		Class myClass = null;
		try {
			WorkerHandler qh = null;			
			// Use the mapping's class loader if it has one, otherwise the default one
			if (wm.getClassLoader() == null) {
				qh = (WorkerHandler)Class.forName(wm.getClassName()).newInstance();
			} else {			
				myClass = wm.getClassLoader().loadClass(wm.getClassName(), true);
				qh = (WorkerHandler)myClass.newInstance();
			}
			// The handler's access level comes only from its mapping.
			qh.setAuthorizationLevel(wm.getAuthorizationLevel());
			qh.setWorker(worker);
			qh.setRequest(req);
			qh.setResponse(resp);
			return qh;
		} catch (ClassNotFoundException e) {
			errorMsg = "Handler class not found. " + wm.getClassName();
		} catch (IllegalAccessException ile) {
			errorMsg = "Illegal access exception. " + ile.getMessage();
		} catch (InstantiationException ie) {
			errorMsg = "Instantiation exception. " + ie.getMessage();
		} catch (Exception e) {
			errorMsg = "Generic error: " + e.getMessage();
		}

		// Any reflection failure ends here with a level-0 error handler carrying the message.
		WorkerHandler qh = new GenericError(worker, "Internal application error", errorMsg);
		qh.setAuthorizationLevel(0);
		qh.setWorker(worker);
		qh.setRequest(req);
		qh.setResponse(resp);		
		
		return qh;
	}
	
	/**
	 * Loads all mappings between operation names and handler classes
	 */
	private boolean loadMappings() {
		// The path is relative to the working directory. A missing or unreadable file leaves the
		// map empty and skips the registries, so every operation yields the error handler.
		File file = new File("config/WorkerMappings.xml");
		if (file.exists() == false) {
			return false;
		}
		if (readConfigFile("config/WorkerMappings.xml") == false) {
			return false;
		}

		try {
			// Extract each request mapping
			NodeList mappingList = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < mappingList.getLength(); i++) {
				Node node = mappingList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				Element el = (Element) node;
				// Only requestMap elements directly under the root are read. A later entry with
				// the same operation replaces an earlier one.
				if (!node.getNodeName().equals("requestMap")) {
					continue;
				}

				WorkerMapping rm = new WorkerMapping();
				rm.setClassName(el.getAttribute("class"));
				rm.setOperation(el.getAttribute("operation"));
				rm.setSecLevel(el.getAttribute("secLevel"));
				handlerMap.put(rm.getOperation(), rm);
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		// The registries are called only after the whole file has been parsed without error.
		OperationRegistry.getInstance().register(handlerMap);
		HandlerRegistry.getInstance().register(handlerMap);
		return true;
	}

}
