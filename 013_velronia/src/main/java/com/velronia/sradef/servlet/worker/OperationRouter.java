package com.velronia.sradef.servlet.worker;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigReader;
import com.velronia.sradef.registry.MappingRegistry;
import com.velronia.sradef.registry.OperationIndex;
import com.velronia.sradef.mapping.OperationMapping;
import com.velronia.sradef.handler.GenericError;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Routes requests to the servlet to the appropriate request handler based on the operation name. Let us say the requested operation name is
 * "Install" then this class checks the mapping of the operation name "Install" with the actual class that is supposed to handle operation
 * name install. For example, operation "Install" may map with a class InstallationHandler that extends from OperationHandler.<br>
 * <br>
 * The mappings are read from the file "config/WorkerMappings.xml", which lists the operation names and their handler classes. Further
 * mappings can be added with {@link #register(OperationMapping)}.
 */
public final class OperationRouter extends XmlConfigReader
{
	/**
	 * Keyed by operation name. A later entry under the same name replaces the earlier one, whether
	 * it came from the mapping file or from register.
	 */
	private HashMap handlers = new HashMap(100);
	private static OperationRouter instance = null;

	private OperationRouter()
	{
		// Mappings are loaded once, when the single instance is created. If the file is missing or
		// unreadable the map stays empty, and every request then falls back to "NoOperationFound"
		// or to the hard-coded error handler.
		loadMappings();
	}

	/**
	 * Registers a new mapping. Operation names should match exactly with the entries of WorkerMappings.xml file. No check is done before
	 * registering the mapping.
	 */
	public final void register(OperationMapping mapping)
	{
		// Any mapping already held under the same operation name is replaced.
		handlers.put(mapping.getOperation(), mapping);
	}

	/**
	 * Return an instance to the router
	 */
	public static OperationRouter getInstance()
	{
		if (instance == null)
		{
			instance = new OperationRouter();
		}
		return instance;
	}

	/**
	 * After the OperationRouter is instantiated, it takes the incoming request, finds out the relevant OperationMapping object and creates an
	 * appropriate OperationHandler object.
	 */
	public final OperationHandler route(OperationDispatcher dispatcher, String operation, HttpServletRequest request, HttpServletResponse response)
	{
		// The lookup is an exact, case-sensitive match on the operation name.
		OperationMapping mapping = (OperationMapping) handlers.get(operation);

		// No mathcing mapping found - try to see if the default handler is registered
		if (mapping == null)
		{
			// "NoOperationFound" is a reserved name. A mapping registered under it serves every
			// unknown operation.
			mapping = (OperationMapping) handlers.get("NoOperationFound");
		}

		// Oh my goodness! The error handler class is not found??? Create a very hard coded error class
		if (mapping == null)
		{
			// Level 0 lets checkAccessLevel pass this page for anyone, including users who are not
			// logged in.
			OperationHandler handlerHardCoded = new GenericError(dispatcher, "Invalid Operation", "An invalid operation was specified");
			handlerHardCoded.setAuthorizationLevel(0);
			handlerHardCoded.setWorker(dispatcher);
			handlerHardCoded.setRequest(request);
			handlerHardCoded.setResponse(response);
			return handlerHardCoded;
		}

		// Great! Let us create an appropriate handler now
		String err = null;

		try
		{
			OperationHandler handler = null;
			
			// Use default class loader?
			if (mapping.getClassLoader() == null)
			{
				// The handler class needs a public no-argument constructor. Any failure in loading
				// or creating it falls through to the error handler below instead of propagating.
				handler = (OperationHandler) Class.forName(mapping.getClassName()).newInstance();
			}
			
			// Use a specific class loader?
			else
			{
				Class c = mapping.getClassLoader().loadClass(mapping.getClassName(), true);
				handler = (OperationHandler) c.newInstance();
			}
			
			// The required level comes from the mapping, not from the handler class itself.
			handler.setAuthorizationLevel(mapping.getAuthorizationLevel());
			handler.setWorker(dispatcher);
			handler.setRequest(request);
			handler.setResponse(response);

			// Successfully found a class to handle our operation
			return handler;
		}
		catch (ClassNotFoundException e)
		{
			err = "Handler class not found. " + mapping.getClassName();
		}
		catch (IllegalAccessException e)
		{
			err = "Illegal access exception. " + e.getMessage();
		}
		catch (InstantiationException e)
		{
			err = "Instantiation exception. " + e.getMessage();
		}
		catch (Exception e)
		{
			err = "Generic error: " + e.getMessage();
		}

		// Every failure above ends here, so route never returns null.
		OperationHandler handler = new GenericError(dispatcher, "Internal application error", err);
		handler.setAuthorizationLevel(0);
		handler.setWorker(dispatcher);
		handler.setRequest(request);
		handler.setResponse(response);
		return handler;
	}

	/**
	 * Loads the mapping file, WorkerMappings.xml, and populates mapping hash table with operation name and handlers
	 */
	private boolean loadMappings()
	{
		// The relative path resolves against the process working directory.
		File catalog = new File("config/WorkerMappings.xml");
		if (!catalog.exists())
		{
			return false;
		}

		if (!readConfigFile("config/WorkerMappings.xml"))
		{
			return false;
		}

		try
		{
			NodeList elements = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < elements.getLength(); i++)
			{
				Node node = elements.item(i);
				// Skips text and comment nodes, such as the whitespace between elements.
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				Element element = (Element) node;
				// Only direct children of the root named requestMap count. Nested or differently
				// named elements are ignored.
				if (node.getNodeName().equals("requestMap"))
				{
					OperationMapping mapping = new OperationMapping();
					mapping.setClassName(element.getAttribute("class"));
					mapping.setOperation(element.getAttribute("operation"));
					mapping.setSecurityLevel(element.getAttribute("secLevel"));
					// An absent attribute reads as an empty string, so a requestMap without
					// "operation" is stored under "".
					handlers.put(mapping.getOperation(), mapping);
				}
			}
		}
		catch (Exception ex)
		{
			// After a parse error the registries below are not updated, but mappings read before
			// the failure stay in the map.
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		// Register with the index
		MappingRegistry.getInstance().setMappings(handlers);
		OperationIndex.getInstance().setMappings(handlers);
		return true;
	}
}
