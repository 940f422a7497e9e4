/*
 * Decides whether a client IP may connect, using a domain check with an access-list fallback. One
 * shared instance loads its domain entries once, either from a list file under the config path or
 * from seven built-in defaults. isAllowed looks up the IP's PTR name and requires that name both
 * to match an entry and to resolve forward back to the same IP. Otherwise it defers to
 * AccessListManager.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class DomainList  {
	
	/**
	 * Built on the first getInstance call and never reset, so the entries are read only once per
	 * process.
	 */
	private static DomainList instance = null;
	private List<String> entries = new ArrayList<String>();

	// ----------------------------------------------------------------------------
	private DomainList() {
		File file = new File(AppConfig.getConfigPath(), StringDecoder.decode("")); //$NON-NLS-1$
		if (file.exists()) {
			// Read the data from config file
			try {
				// The file's lines replace the default list entirely, and returning here keeps the
				// defaults from being appended.
				entries = TGlob.fileToList(file);
				return;
			} catch (IOException e) {
				// On a read failure the list stays empty, so no host passes the domain check and
				// only the access list can admit a client.
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
		}
		// The config file is missing, load the default values
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
		entries.add(StringDecoder.decode("")); //$NON-NLS-1$
	}
	// ----------------------------------------------------------------------------
	public boolean isAllowed(String ip) {
		if (ip == null || ip.isEmpty()) {
			return false;
		}
		String hostName = DnsResolver.lookupPtrRecords(ip);
		
		// Because && short-circuits, resolvesTo only sees a name that matchesEntry accepted, which
		// rules out null and empty names.
		if (matchesEntry(hostName) && resolvesTo(hostName, ip))
			return true;

 		// Check the access list
		if (AccessListManager.getInstance().isAllowed(ip))
			return true;
 		
		return false;
	}

	// ----------------------------------------------------------------------------
	private static boolean resolvesTo(String hostName, String ip) {
		try {
			// One forward address equal to the client address is enough, and a name that cannot be
			// resolved yields false.
			InetAddress client = InetAddress.getByName(ip);
			for (InetAddress address : InetAddress.getAllByName(hostName)) {
				if (address.equals(client)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			return false;
		}
		return false;
	}

	// ----------------------------------------------------------------------------
	public static DomainList getInstance() {
		if (instance == null)
			instance = new DomainList();
		return instance;
	}

	// ----------------------------------------------------------------------------
	public boolean matchesEntry(String line) {
		String entry;
		if (line == null || line.isEmpty()) {
			return false;
		}
		Iterator<String> it = entries.iterator();
		while (it.hasNext()) {
			entry = (String) it.next();
			// The whole-name match ignores case, but the suffix test below does not; for example,
			// entry example.org accepts mx.example.org through the suffix test.
			if (entry.equalsIgnoreCase(line)) {
				return true;
			}
			if (line.endsWith("" + entry)) {
				return true;
			}
		}
		return false;
	}
	// ----------------------------------------------------------------------------
	public List<String> getEntries() {
		// Returns the live list, so a caller's changes alter what matchesEntry accepts.
		return entries;
	}
}
