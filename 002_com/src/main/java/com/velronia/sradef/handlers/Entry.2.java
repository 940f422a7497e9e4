package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

class Entry{
	String key;
	String value;
	
	String format(){
		return key + decode("") + value + decode("");
	}	
	
	Entry(String k, String v){
		this.key = k.trim();
		this.value = v.trim();
	}
}
