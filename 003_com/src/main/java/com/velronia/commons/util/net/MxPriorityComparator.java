/*
 * Sorts strings such as "10 host" in ascending order by the number before the first space; a
 * string without a space or a number compares as equal.
 */
package com.velronia.commons.util.net;

import java.util.Comparator;

final class MxPriorityComparator implements Comparator{

	private static int comparePriority( String a, String b ){
	
		try {
			int j1 = Integer.parseInt( a.substring( 0, a.indexOf(  " " ) ));
			int j2 = Integer.parseInt( b.substring( 0, b.indexOf(  " " ) ));
			// For "10 a" against "5 b" this gives 10 - 5 = 5, so "5 b" sorts first.
			return j1 - j2;
		} catch ( Exception e ){
			
			return 0;
			
		}
		
	}	
	
    @Override
    public int compare( Object a, Object b ) {
    	return comparePriority( (String)a, (String)b);
    }
	
}
