package com.velronia.icapclient.header;

import com.velronia.commons.util.HtmlDocument;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.StringDecoder;

public class TokenExtractor implements Extractor {
	
	/**
	 * Returns the first text match found in the input, or null if there is none.
	 */
	@Override
	public String extract(String input) {
		HtmlDocument doc;
		
		if (input == null) {
			return null;
		}
		
		//--- extract text
		doc = new HtmlDocument(input);
		ArrayList<String> al = doc.selectTextWhere(
				StringDecoder.decode(""), 
				StringDecoder.decode(""),
				StringDecoder.decode(""));	
		
		Iterator<String> itr;
		if ((itr = al.iterator()).hasNext()) {
			return itr.next();
		} else {
			return null;
		}
	}
}
