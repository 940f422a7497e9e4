/*
 * Builds a page of the visitors tracked for the requesting site. handle resolves the site name
 * from the request and fetches that site's visitors. It then counts them per user type and passes
 * the list to a JSP as request attributes, together with a per-type text built by
 * describeVisitors.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteNameResolver;
import com.velronia.sradef.util.WhoIsOnTracker;
import com.velronia.sradef.util.SettingsCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/******************************************************************************************************************************************
 * Displays a list of who's on the site
 * 
 *
 */
public class WhoIsOnDisplayer extends PageHandler {

	@Override
	public boolean handle() {
		
		//Get the site name
		String siteName = SiteNameResolver.getInstance().getSiteName(request);
		
		//Get the vector of visitors 
		List<WhoIsOnTracker.Visitor> visitors = WhoIsOnTracker.getInstance().getVisitorsFor(siteName);
		
		//Let's group the visitors by user type
		Hashtable<String, Integer> groupedVisitors = new Hashtable<String, Integer>(23);
		// Tallies visitors per userType; for example, types A, B, A give A=2 and B=1. Because
		// Hashtable rejects null keys, a visitor whose userType is null makes get or put throw.
		for (int i=0; i<visitors.size(); i++) {
			Integer rec = groupedVisitors.get(visitors.get(i).userType);
			Integer rec1;
			if (rec == null) {
				rec1 = new Integer(1);
			} else {
				rec1 = new Integer( rec.intValue() + 1); 
			}
			groupedVisitors.put(visitors.get(i).userType, rec1);
		}
		
		// This attribute gets a decoded value only when the site name is null or empty; otherwise
		// it is set to an empty string.
		request.setAttribute(StringDecoder.decode(""), (siteName == null || siteName.length() == 0) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), visitors);
		request.setAttribute(StringDecoder.decode(""), describeVisitors(groupedVisitors));
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

	
	/**********************************************************************************************
	 * Converts the count of each user type to a human readable description
	 */
	private Hashtable<String /*user type*/, String /*group result*/> describeVisitors(Hashtable<String, Integer> visitors) {
		// Each entry joins that user type's count with the cached settings value looked up by the
		// same user-type key. An empty tally yields an empty table.
		Hashtable<String, String> results = new Hashtable<String, String>(visitors.size());
		for (Enumeration<String> e=visitors.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			String value = StringDecoder.decode("") + visitors.get(key).toString() + StringDecoder.decode("") + SettingsCache.getInstance().getCachedValue(key);
			results.put(key, value);  
		}
		return results;
	}
}
