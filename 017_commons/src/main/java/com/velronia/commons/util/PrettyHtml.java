/*
 * Parses HTML with Jsoup and returns only the body's inner markup.
 */
package com.velronia.commons.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PrettyHtml {  

	public String beautify(String input){

		Document theDoc = Jsoup.parse(input);

		return theDoc.body().html(); 
	}

}
