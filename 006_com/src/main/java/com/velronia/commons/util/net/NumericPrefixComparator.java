/*
 * Orders strings by the integer before the first decoded separator. Any parse or lookup failure
 * makes the two strings compare equal (0).
 */
package com.velronia.commons.util.net;

import unnamed.StringDecoder;

import java.util.Comparator;

class NumericPrefixComparator implements Comparator<String>{
	@Override
	public int compare(String o1, String o2) {
		try{
			int i;
			i = Integer.parseInt(o1.substring(0, o1.indexOf(StringDecoder.d(""))));
			i -= Integer.parseInt(o2.substring(0, o2.indexOf(StringDecoder.d(""))));
			return i;
		}catch(Exception e){
			return 0;
		}
	}
}
