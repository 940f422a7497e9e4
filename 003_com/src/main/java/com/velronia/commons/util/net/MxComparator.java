/*
 * Sorts strings shaped "priority host" by numeric priority, lowest first: "5 a." precedes "10 b."
 * because 5 - 10 is negative. Unparsable entries compare as equal.
 */
package com.velronia.commons.util.net;

import java.util.Comparator;

final class MxComparator implements Comparator {
	private static int comparePriority( String mx1, String mx2 ) {
		try {
			int pr1 = Integer.parseInt( mx1.substring(0, mx1.indexOf(" ") ) );
			int pr2 = Integer.parseInt( mx2.substring(0, mx2.indexOf(" ") ) );
			return pr1 - pr2;
		}
		catch ( Exception ex ) { return 0; }
	}

	@Override
	public int compare( final Object arg0, final Object arg1) {
		return comparePriority( (String)arg0, (String)arg1);
	}
}
