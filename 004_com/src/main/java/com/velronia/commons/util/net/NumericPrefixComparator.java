package com.velronia.commons.util.net;

import java.util.Comparator;

class NumericPrefixComparator  implements Comparator<String> {
	public int compare(String o1, String o2) {
		try {
			return Integer.parseInt(o1.substring(0, o1.indexOf(" "))) - Integer.parseInt(o2.substring(0, o2.indexOf(" ")));
		} catch(Exception e ) {
			// do nothing
		}

		return 0;
	}
}
