package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.mapping.OperationMapping;
import com.velronia.sradef.model.HostEntry;
import com.velronia.sradef.handler.GenericError;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class maintains mappings between operation and the handler class 
 * for the operation. For example, for operation number 10, the handler class
 * is "x.y.z.StmpSettings", etc.
 * 
 * This class reads the config/WorkerMappings.xml file which looks like:
 * 
 *  <worker-mappings>
 * 		<requestMap class="x.y.z.StmpSettings" operation="10" secLevel="5"/>	
 * </worker-mappings>
 * 
 */

public class WorkerFactory extends XmlConfig {

	/*
	 * Singleton
	 */
	private static WorkerFactory instance = null;

	/*
	 * HashMap helps us in storing operation number and class for that operation
	 * in key-value pair. Port is used to pass security level
	 */
	private HashMap handlerMappings = new HashMap(100);

	/*
	 * Private constructor so that no one can create object of this class unless
	 * they call the static method getInstance
	 */
	private WorkerFactory() {
		// Mappings are read once, when the singleton is first created. Later edits to the file are
		// not picked up by this instance.
		loadWorkerMappings();
	}

	/**
	 * Returns the singleton object of WorkerFactory
	 */
	public static WorkerFactory getInstance() {
		if (instance == null) {
			instance = new WorkerFactory();
		}
		return instance;
	}

	/**
	 * This is a handler factory method that creates a handler based on a given
	 * operation
	 * 
	 * @param worker
	 *            A reference to the parent worker
	 * @param operation
	 *            The operation code
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 * 
	 * @return A reference to the handler object that can process the request
	 */
	public WorkerHandler createHandler(AdminWorker worker, String operation, HttpServletRequest request, HttpServletResponse response) {
		// The key is the operation string exactly as received, so "10" and "010" are different
		// keys. An unknown operation gets a level 0 error handler, shown without login.
		HostEntry entry = (HostEntry) handlerMappings.get(operation);

		if (entry == null) {
			WorkerHandler genError = new GenericError(worker, "Invalid Operation", "An invalid operation was specified");
			genError.setAuthorizationLevel(0);
			genError.setWorker(worker);
			genError.setRequest(request);
			genError.setResponse(response);
			return genError;
		}

		Object handler = null;
		String errorMessage = "";

		try {

			// Every call creates a new handler, so handler fields never carry over between
			// requests. The class needs a public no-arg constructor.
			handler = Class.forName(entry.getName()).newInstance();
			((WorkerHandler) handler).setAuthorizationLevel(entry.getPort());
			((WorkerHandler) handler).setWorker(worker);
			((WorkerHandler) handler).setRequest(request);
			((WorkerHandler) handler).setResponse(response);
			// The mapping's secLevel becomes the handler's required authorization level.
			return (WorkerHandler) handler;
		} catch (ClassNotFoundException e) {
			errorMessage = "Handler class not found. " + entry.getName();
		} catch (IllegalAccessException e) {
			errorMessage = "Illegal access exception. " + e.getMessage();
		} catch (InstantiationException e) {
			errorMessage = "Instantiation exception. " + e.getMessage();
		} catch (Exception e) {
			// Other failures land here too, including a ClassCastException when the class is not a
			// WorkerHandler.
			errorMessage = "Generic error: " + e.getMessage();
		}

		// Level 0, so configuration errors are shown without requiring login.
		WorkerHandler genError = new GenericError(worker, "Internal application error", errorMessage);
		genError.setAuthorizationLevel(0);
		genError.setWorker(worker);
		genError.setRequest(request);
		genError.setResponse(response);

		return genError;

	}

	/**
	 * Registers a mapping made in code, as a startup object does. A mapping already held under the same
	 * operation is replaced.
	 */
	public void register(OperationMapping mapping) {
		HostEntry entry = new HostEntry();
		entry.setName(mapping.getClassName());
		entry.setLabel(mapping.getOperation());
		entry.setPort(String.valueOf(mapping.getAuthorizationLevel()));
		handlerMappings.put(entry.getLabel(), entry);
	}

	/*
	 * This function loads the mappings between operation and the corresponding
	 * operation handler class. This parent element of this file is
	 * <worker-mappings> and it should contain a list of mappings in the
	 * following format <requestMap class="x.y.z.StmpSettings" operation="10"
	 * secLevel="5"/>
	 */
	private boolean loadWorkerMappings() {
		File file;
		Element map;
		HostEntry entry;
		Node child;
		NodeList list;

		file = new File("config/WorkerMappings.xml");
		// A missing or unreadable file leaves the map empty. Every operation then produces
		// "Invalid Operation".
		if (!file.exists()) {
			return false;
		}

		if (!readConfigFile("config/WorkerMappings.xml")) {
			return false;
		}

		try {
			list = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				child = list.item(i);
				// Text and comment nodes between elements are skipped. Elements with other names
				// are ignored.
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				map = (Element) child;
				if (!(child.getNodeName().equals("requestMap"))) {
					continue;
				}

				entry = new HostEntry();
				entry.setName(map.getAttribute("class"));
				entry.setLabel(map.getAttribute("operation"));
				// HostEntry is used as a holder: name holds the class, label holds the operation,
				// and port holds secLevel.
				entry.setPort(map.getAttribute("secLevel"));

				// For a duplicate operation, the later entry replaces the earlier one.
				handlerMappings.put(entry.getLabel(), entry);
			}
		} catch (Exception e) {
			// On failure, the mappings read before the exception stay in the map.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		return true;
	}
}
