package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

public class HtmlAttributeRewriter {
	
	/**  
	 *  Passes an attribute value of every selected HTML element through
	 *  the given SimpleLineFilter implementation and returns the resulting
	 *  HTML. On failure the input is returned unchanged.
	 */
	
	public String rewriteAttributes(String htmlBlock, 
									SimpleLineFilter filter) {
		try 
		{
			Document doc		= Jsoup.parse(htmlBlock);
			Elements elements 	= doc.select(StringDecoder.decode(""));
			for (int i = 0; i < elements.size(); i++) {
		        Element element 	= elements.get(i);
		        String value 		= element.attr(StringDecoder.decode(""));
		        String altered 	= filter.filterLine(value);
		        element.attr(StringDecoder.decode(""), altered);
			}
			htmlBlock	= doc.outerHtml();
				
		} catch (Throwable ie) { 
			LoggingFW.log(  30000, 
							this, 
							StringDecoder.decode(""));
		}
		return(htmlBlock);
	}
}
