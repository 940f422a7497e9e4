package com.velronia.commons.security;

import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.NetworkCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Class which marks all IP Addresses or Wildcards. For instance,
 * you may allow 172.* and 172.16.* network. This class will
 * help you do that check. You will input 172.*, 172.16.* with
 * addIP() method - OR - you'll use {@link #addMultipleIP(String)}
 * method.
 * <p>
 * To verify, whether a specified IP address exists within the constraints
 *  you will call the isIPAllowed() method.
 */
public class IPRestriction {
	/** Allowed IP Addresses */
	protected Set<String> acl = new HashSet<String>();
	/** Add an allowed IP address {@link #addMultipleIP(String)}. If no
	 * IPs are added, every address will be legal.
	 * @param ip IPv4 address - you can add a wildcard also such as 172.* and that won't throw exception
	 * @return true if successful, false otherwise
	 */
	public boolean addIP(String ip) {
		// acl is recreated here if a subclass has set it to null.
		if ( acl == null ) {
			acl = new HashSet<String>();
		}
		boolean answer = acl.add(ip);
		return answer;
	}
	/** Add multiple IPs in CSV (pipe delimited) format.
	 * @param ipAddresses CSV value such as: 172.16.*|172.30.3.4|10.0.0.3
	 * @return true if the list is not empty afterwards, false otherwise
	 */
	public boolean addMultipleIP(String ipAddresses) {
		if ( ipAddresses == null || ipAddresses.isEmpty() ) {
			return false;
		}
		// Entries are stored as given. Duplicates collapse because acl is a set.
		List<String> aList = TGlob.csvToList(ipAddresses, "|");
		acl.addAll(aList);
		// The result is true whenever the set holds anything, including entries from earlier
		// calls.
		if ( acl.size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	/**  Get the list of addresses or address content which are marked
	 * as legal addresses.
	 * @return sorted list of addresses or address patterns
	 */
	public List<String> getAllowedIP() {
		List<String> answer = new ArrayList<String>();
		if ( acl != null ) {
			answer.addAll(acl);
			Collections.sort(answer);
		}
		return answer;
	}
	/** Gets the allowed IP as string delimited by pipe
	 * @return 192.168.1.*|172.23.*
	 */
	public String getAllowedIPAsPipeDelimited() {
		return TGlob.listToCSV(getAllowedIP(), "|");
	}
	
	/** Determine if the specified IP is allowed.
	 * @param clientIP the address you want to test
	 * @return true if IP matches. If no IPs are specified, true is returned.
	 */
	public boolean isIPAllowed(String clientIP) {
		// A local address is allowed before any rule is looked at, even when the list is not
		// empty.
		if ( HostInfo.isValidLocalIP(clientIP) ) {
			return true;
		}
		// An empty list means no restriction at all.
		if ( acl == null || acl.size() == 0 ) {
			return true;
		}
		
		Iterator<String> theIterator = acl.iterator();
		while ( theIterator.hasNext() ) {
			String oneRule = theIterator.next();
			// The first matching rule wins, so the iteration order of the set does not change the
			// result.
			if ( NetworkCalculator.isAddressInRange(clientIP, oneRule) ) {
				return true;
			}
		}
		return false;
	}
	/** Remove the specified IP from our list
	 * @param ip IP address to remove
	 * @return if removal was successful true, false otherwise
	 */
	public boolean removeIP(String ip) {
		if ( acl == null ) {
			return false;
		}
		boolean answer = acl.remove(ip);
		return answer;
	}
}
