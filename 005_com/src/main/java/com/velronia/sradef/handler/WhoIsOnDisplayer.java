/*
 * Shows who is online for the current site. It counts the tracker entries per key, formats each
 * count with the catalog message for that key, and hands the entry list, the formatted counts and
 * page flags to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.MessageCatalog;
import com.velronia.sradef.util.SiteTemplates;
import com.velronia.sradef.util.WhoIsOnTracker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class WhoIsOnDisplayer extends BaseRequestHandler {
	/**
	 * Builds a new table with the same keys, where each value is a prefix, the count, a separator
	 * and MessageCatalog's message for the key. Hashtable enumeration gives keys in no fixed
	 * order.
	 */
	private Hashtable<String, String> formatCounts(Hashtable<String, Integer> hashtable) {
		Hashtable<String, String> formatted = new Hashtable<String, String>(hashtable.size());
		// Iterate through the Hashtable keys
        Enumeration<String> e = hashtable.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String value = unnamed.StringDecoder.xorDecode( "" ) + hashtable.get(key).toString() + unnamed.StringDecoder.xorDecode( "" ) + MessageCatalog.getInstance().lookupMessage( key );
            formatted.put( key, value );
        }
		return formatted;
	}

	@Override
	public boolean handle() {
		String site = SiteTemplates.getInstance().getSiteName(request);
		List<WhoIsOnTracker.WhoIsOnText> list = WhoIsOnTracker.getInstance().findEntries( site );
		// Counts entries per key, so keys a, b, a give a→2 and b→1; 23 is only the initial
		// capacity.
		Hashtable<String, Integer> table = new Hashtable<String, Integer>(23);
		for ( int i = 0; i < list.size(); i++ ) {
			Integer current = table.get( list.get(i).key );
			Integer newValue = current == null ? new Integer( 1 ) :  new Integer( current.intValue() + 1 );
			table.put( list.get(i).key, newValue );
		}
		
		// This flag attribute is set differently when the site name is null or empty.
		request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), (site == null || site.length() == 0) ? unnamed.StringDecoder.xorDecode( "" ): "" );
		request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), list);
		request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), formatCounts( table ) );
		request.setAttribute( unnamed.StringDecoder.xorDecode( "" ), unnamed.StringDecoder.xorDecode( "" ));
		dispatchToJsp( unnamed.StringDecoder.xorDecode( "" ) );
		return true;
	}
}
