/*
 * Loads mail routes from an XML config file once, when getInstance first creates the single
 * instance, and resolves a sender/recipient pair to a route name. loadRoutes turns each element
 * child of the Routes node into a Route, and resolve asks those routes in file order, returning
 * the first non-null match. Routes are never reloaded, so later edits to the file are not seen by
 * the running instance.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class maintains a list of routes loaded from the routes configuration file.
 */

public class MailRouter extends XmlDocumentHelper {
	private List<Route> routes;

	private static final String SENDER_KEY = "sender";
	private static final String ROOT_KEY = "";
	private static final String ROUTES_KEY = "Routes";
	
	/**
	 * Stays false when the file is missing or cannot be read, which leaves routes null; resolve
	 * then returns null for every pair without touching the list.
	 */
	private boolean loaded = false;

	private static final String RECIPIENT_KEY = "recipient";
	
	private static MailRouter instance = null;
	private static final String RECIPIENT_EXCEPTIONS_KEY = "recipientExceptions";

	private void loadRoutes() {
		File f = getConfigFile();
		if(!f.exists()) {
			return;
		}
		
		// On a failed read, the absolute file path goes into the log and routes stays null.
		if (!readConfigFile( f)) {
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(unnamed.StringDecoder.decode("")).append(f.getAbsolutePath()).append(unnamed.StringDecoder.decode("")).toString());
			return;
			
			
		}

		routes = new ArrayList<Route>();

		Node root = goDeepAndGetElementNode( ROUTES_KEY, 2);
		NodeList children = root.getChildNodes();
		int i = 0;
		while( i < children.getLength()) {
			Node n = children.item( i );
			// Type 1 is the DOM ELEMENT_NODE, so whitespace text and comment nodes between route
			// elements are skipped.
			if(n.getNodeType() == 1) {
				Route route = new Route();
				route.routeName = getEmbeddedNodeValue( n, ROOT_KEY );
				route.sender = getEmbeddedNodeValue( n, SENDER_KEY );
				route.recipient = getEmbeddedNodeValue( n, RECIPIENT_KEY );
				route.recipientExceptions = getEmbeddedNodeValue( n, RECIPIENT_EXCEPTIONS_KEY );

				// Entries that lack a name, a sender or a recipient are dropped without logging;
				// recipientExceptions may be absent.
				if(route.routeName != null && route.routeName.length() > 0 && 
						route.sender != null && route.sender.length() > 0 &&
						route.recipient != null && route.recipient.length() > 0) {
					routes.add( route );
				}
			}
			i++;
		}
		loaded = true;
	}

	public static MailRouter getInstance() {
		if(instance == null) {
			instance = new MailRouter();
		}
		
		return instance;
	}
	
	private MailRouter() {
		loadRoutes();
	}
	
	/**
	 * Attempts to match the given sender and recipient 
	 * @param sender Sender Address
	 * @param recipient Recipient Address
	 * @return the mapped name of the first matching route, or null if none matches
	 */
	public String resolve( String sender, String recipient ) {
		if( !loaded) {
			return null;
		}
		
		// Order matters: if the first route returns null and the second returns a name, that name
		// is returned and the third route is never tried.
		Iterator iterator = routes.iterator();
		while( iterator.hasNext()) {
			Route route = (Route) iterator.next();
			String match = route.match( sender, recipient );
			if( match != null) {
				return match;
			}
		}
		return null;
	}
	
	private File getConfigFile() {
		// The directory comes from a system property and defaults to config, which is resolved
		// against the working directory.
		return new File(System.getProperty( unnamed.StringDecoder.decode(""), "config" ), 
				unnamed.StringDecoder.decode(""));
	}
}
