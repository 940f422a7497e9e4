package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class processes the  HTML body for each A Tags and based on the anchor value 
 * modifies the href attribute. It wraps the url in the URL of your choice so that 
 * you keep track of the clicks on your URLs before they go to their final destination. 
 * For example if you are sending out an email with a link to a contact us page 
 * on your server, you may want to know how often has it been 
 * clicked and by which email address. So this packages allows you to wrap that 
 * link with your own code and then you can redirect them to the final destination
 * 
 */
public class HtmlAnchorWrapper {

	/**
	 * Replaces the href of every anchor that has one with the transformer's result. Any Throwable,
	 * including one from the transformer, returns the input unchanged and drops all edits.
	 */
	public String transform( final String original, final TagTransformer transformer) {
		try {
			final Document doc = Jsoup.parse( original);    // HTML Parsing with Jsoup. It parses the HTML
			Elements links = doc.select("a[href]");   // Jsoup extracts links using select method 
			for( int i=0; i < links.size(); i++ ) {
				Element link = links.get( i );
				String oldValue = link.attr( "href"); 
				String newValue = transformer.transformUrl( oldValue);
				link.attr( "href", newValue);
			}
			// Serialises the whole document, so fragment input comes back inside html, head and
			// body elements.
			final String answer = doc.outerHtml();
			return answer;
		} catch ( Throwable t) {
			LoggingFW.log( 30000, this,  "Unable to transform input HTML. Returning original. ");
		}
		return original;
	}
	
	
}
