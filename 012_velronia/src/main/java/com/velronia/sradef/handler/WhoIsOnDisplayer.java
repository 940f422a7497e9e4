/*
 * Counts how many tracked holders share each IP address on the current hosted site and passes the
 * holder list, a per-IP HTML summary and display flags to WhoIsOn.jsp. handle builds the
 * IP-to-count table, then buildIpSummary turns each count into a bold number followed by a
 * location looked up for that IP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.HolderTracker;
import com.velronia.sradef.util.Holder;
import com.velronia.sradef.util.IpLocator;
import com.velronia.sradef.util.SiteManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Purpose of this handler is to display who is on the site along with IP addresses
 *
 */
public class WhoIsOnDisplayer extends WorkerHandler {

	/**
	 * Using the hashtable this method creates a html friendly summary of the hits
	 * @param ipFrequency
	 * @return
	 */
	private static Hashtable buildIpSummary(Hashtable ipFrequency) {

		Hashtable htUserDisplay = new Hashtable(ipFrequency.size());
		for (Enumeration en = ipFrequency.keys(); en.hasMoreElements(); ) {

			String ip = (String) en.nextElement();
			Integer count = (Integer) ipFrequency.get(ip);
			// For an IP seen three times this yields "<b>3</b> - From: " followed by the located
			// text; the result keeps the same IP keys as the input table.
			String displayString = "<b>" + count.toString() + "</b>" + " - From: " + IpLocator.getInstance().getLocation(ip);
			htUserDisplay.put(ip, displayString);
		}
		return htUserDisplay;
	}

	/**
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle () {

		String hostedSiteName = SiteManager.getInstance().getHostedSiteName(request);
		List        holders = HolderTracker.getInstance().getHolders( hostedSiteName);
		Holder      holder;
		Hashtable   ipFrequency = new Hashtable(23);

		for (int i=0; i<holders.size(); i++) {

			holder = (Holder)holders.get(i) ;
			Integer    myInteger = (Integer) ipFrequency.get ( holder.ip);
			Integer    myIntegerToSave;

			if ( myInteger == null) {

				// The first holder seen on an IP starts its count at 1, and each later holder on
				// that IP replaces the stored count with one more, so two holders on one IP end at
				// 2.
				myIntegerToSave= new Integer(1) ;

			} else {

				myIntegerToSave = new Integer(myInteger.intValue() + 1) ;
			}

			ipFrequency.put( holder.ip, myIntegerToSave);
		}

		// showSite is true only when the hosted site name is null or empty.
		boolean showSite = !( hostedSiteName != null && hostedSiteName.length ()!=0);

		request.setAttribute( "showSite", (showSite?"true":"false"));
		request.setAttribute( "holders", holders);
		request.setAttribute( "ipSummary", buildIpSummary(ipFrequency));
		request.setAttribute( "showHtmlPreview", "true");

		dispatchToJsp("WhoIsOn.jsp");
		return true;
	}
}
