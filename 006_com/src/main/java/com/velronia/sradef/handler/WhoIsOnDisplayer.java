/*
 * Shows who is on the current site: it groups active sessions by IP address, labels each IP's
 * count with a country looked up through GeoLocator, sets these as request attributes and forwards
 * to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.ActiveUserTracker;
import com.velronia.sradef.util.GeoLocator;
import com.velronia.sradef.util.SiteManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class WhoIsOnDisplayer  extends BaseRequestHandler {

	/**
	 * Builds one display string per IP, made of the count and the country from GeoLocator joined
	 * by fixed text.
	 */
	private Hashtable<String, String> formatCounts(Hashtable<String, Integer> ipCountHt) {
	
		Hashtable<String, String> tmpHt = new Hashtable<String, String>(ipCountHt.size());
		String ip;
		for (Enumeration ipEnum = ipCountHt.keys(); ipEnum.hasMoreElements();) {
			ip = (String)ipEnum.nextElement();
			tmpHt.put(ip, StringDecoder.decode("") + (ipCountHt.get(ip)).toString() + StringDecoder.decode("") + GeoLocator.getInstance().lookupCountry(ip));
		}
		
		return tmpHt;
	}
	
	@Override
	public boolean handle() {
		String siteName = SiteManager.getInstance().getSiteName(request); 
		List<ActiveUser> guestCounters = ActiveUserTracker.getInstance().getSessionsByPage(siteName);
		Hashtable<String, Integer> ipCountHt = new Hashtable<String, Integer>(23);
		Integer ipCount = null;
		// Counts sessions per address; for example, three sessions with two from one IP map that
		// IP to 2.
		for (int i = 0; i < guestCounters.size(); i++) { 
			ipCount = ipCountHt.get(guestCounters.get(i).ipAddress);
			if (ipCount == null) {
				ipCount = new Integer(1);
			} else {
				ipCount = new Integer(ipCount.intValue() + 1);
			}
			ipCountHt.put(guestCounters.get(i).ipAddress, ipCount);
		}
		 
		// The value of this attribute depends on whether a site name was found.
		request.setAttribute(StringDecoder.decode(""), (siteName != null && siteName.length() != 0 ? "" : StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), guestCounters);
		request.setAttribute(StringDecoder.decode(""), formatCounts(ipCountHt));
		 
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
