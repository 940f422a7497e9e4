package com.velronia.util;

import unnamed.StringDecoder;

public class NameValidator {

	public boolean containsMarker(String name) {
		if ( name == null ){
			return false;
		}
		
		if(name.indexOf(StringDecoder.decode("")) < 0 && name.indexOf(StringDecoder.decode("")) < 0 ) {
			return false;
		} 
		
		return true;
		
	}
	
	/** Escapes the name; a null name stays null.
	 * @param name
	 * @return
	 */
	public String sanitize(String name) {
		if ( name == null ){
			return null;
		}

		return  com.textkit.escape.Escaper.escape(name);

	
	}
	
	/** Returns false when the name contains any of the characters listed below.
	 * @param name
	 * @return
	 */
	public boolean isSafeFileName(String name) {
		if ( name == null ){
			return false;
		}

		char[] c = name.toCharArray();
		for (int i=0; i<c.length;i++){
			if ( 
					( c[i] >= 0x21 && c[i] <= 0x25 )||		// ! " # $ %
					( c[i] >= 0x28 && c[i] <= 0x2f	)||		// () * + , - . /
					( c[i] >= 0x3a && c[i] <= 0x3e	)||		// : ; < = >
					( c[i] >= 0x5b && c[i] <= 0x5e	)||		// [ \ ]  ^
					( c[i] >= 0x7b && c[i] <= 0x7e	)		// { | } ~
				){
				return false;
			}
		}
		return true;		
	}
}
