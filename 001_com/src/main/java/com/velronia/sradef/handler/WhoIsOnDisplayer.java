package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.GeoLocator;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.WhoIsOnTracker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Displays the Jsp File that shows people who are currently online.
 */
public class WhoIsOnDisplayer extends ServletHelperBase {

	/**
	 * Converts quantity into a visual string.
	 * @param ip2count map of address to the number of times it was seen
	 * @return map of address to its display text
	 */
	private Hashtable<String, String> formatCounts(Hashtable<String,Integer> ip2count){
		Hashtable<String, String> result = new Hashtable<String, String>(ip2count.size());
		for (Enumeration<String> en = ip2count.keys(); en.hasMoreElements(); ){
			String cc = en.nextElement();
			result.put(cc , StringDecoder.decode("") + ip2count.get(cc).toString() + StringDecoder.decode("") + GeoLocator.getInstance().lookupCountry(cc));
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {	
		String site = SiteManager.getInstance().getSiteName(request);
		List<Client> tracker = WhoIsOnTracker.getInstance().findEntries(site);
		Hashtable<String,Integer> stats = new Hashtable<String, Integer>(23);

		for (int i=0; i<tracker.size(); i++){
			Integer count = stats.get(tracker.get(i).ipAddress); // Grab number of times we've seen it
			Integer newCount = (count==null) 
					? new Integer(1)	
					: new Integer(count.intValue()+1);
			stats.put(tracker.get(i).ipAddress, newCount);
		}

		request.setAttribute( StringDecoder.decode(""), (site!=null && site.length()!=0) ? "" : StringDecoder.decode("") );
		request.setAttribute( StringDecoder.decode(""), tracker);
		request.setAttribute( StringDecoder.decode(""), formatCounts(stats));
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		this.dispatchToJsp( StringDecoder.decode("") );
		return true;
	}
}
