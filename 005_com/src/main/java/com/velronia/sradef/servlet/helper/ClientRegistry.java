/*
 * Keeps one Client per source address in a lazily created shared registry; lookups create entries
 * on demand, and iterateClients walks them.
 */
package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

public class ClientRegistry {

	private static ClientRegistry instance = null;
	private Hashtable<String, Client> entries;
	
	public static ClientRegistry getInstance() {
		if (instance == null) {
			instance = new ClientRegistry();
		}
		return instance;
	}
	
	public ClientRegistry() {
		super();
		entries = new Hashtable<String, Client>();
	}
	
	public Iterator<Client> iterateClients() {
		return entries.values().iterator();
	}
	
	public Client getClient(String sourceAddress) {
		Client c = entries.get(sourceAddress);
		// Never returns null: an unseen address gets a new Client, stored so later calls with that
		// address return the same object.
		if (c == null) {
			c = new Client(sourceAddress);
			entries.put(sourceAddress, c);
		}
		return c;
	}
}
