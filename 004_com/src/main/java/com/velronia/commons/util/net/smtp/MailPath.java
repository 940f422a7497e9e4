package com.velronia.commons.util.net.smtp;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class stores an address together with its route.
 */
public final class MailPath {

	/**
	 * Stores the address
	 */
	String address;

	/**
	 * Stores the route (if any)
	 */
	Vector<String> routes = new Vector<String>();

	/**
	 * Adds a route
	 * 
	 * @param route
	 *            - the new route
	 */
	public void addRoute(String route) {
		routes.addElement(route);
	}

	/**
	 * Converts the internal representation to a string in angle brackets.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('<');

		Enumeration<String> e = routes.elements();
		if (e.hasMoreElements()) {
			sb.append('@');
			sb.append(e.nextElement());

			while (e.hasMoreElements()) {
				sb.append(StringDecoder.decode("")).append(e.nextElement());
			}
			sb.append(':');
		}
		sb.append(this.address);

		sb.append('>');
		return sb.toString();
	}

	/**
	 * Constructs this object with the address.
	 * 
	 * @param pAddress
	 *            - the address
	 */
	public MailPath(String pAddress) {
		address = pAddress;
	}
}
