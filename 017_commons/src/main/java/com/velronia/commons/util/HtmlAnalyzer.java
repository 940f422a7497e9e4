package com.velronia.commons.util;

import org.apache.commons.httpclient.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * This class is intended to provide a convenient interface to HTML body and then performing various operations 
 * on the HTML contents. It returns interesting things like list of all comments within the body or it can extract
 * list of values for various tags and attributes within them like link tags href values etc. 
 * 
 */
public class HtmlAnalyzer {
	
	/**
	 * Kept as raw text and parsed again on every call. No parse result is cached.
	 */
	protected String htmlBody;

	public HtmlAnalyzer( final String htmlBody ) {
		this.htmlBody = htmlBody;
	}

	/**
	 * This method scans the comment blocks in the HTML page looking for tokens. 
	 * It can be used by caller to look for various tokens that somebody may embed in the HTML comments.
	 * For example
	 * 
	 *  &lt;!-- Keywords: comma, separated, list, of keywords --&gt;
	 *  
	 *  
	 * @param tokens contains name value pairs that are being looked for in the HTML page comments. The
	 * names are provided by the caller. 
	 */
	public void extractTokensWithinComments( final List<NameValuePair> tokens) {
		// Every matching line overwrites the token's value, so the last match across all comments
		// wins. Tokens with no match keep their value.
		List<String> comments = getListOfComments();
		for (String comment : comments) {
			String [] lines = TGlob.breakLines( comment);
			for (String line : lines) {
				for (NameValuePair oneToken : tokens) {
					// Only the line is lower-cased, so token names must be lower case to match.
					// "Keywords: a, b" with name "keywords:" gives "a, b".
					if ( line.toLowerCase().startsWith( oneToken.getName())) {
						oneToken.setValue( line.substring( oneToken.getName().length()).trim());
					}
				}
			}
		}
	}

	/**
	 * Extracts all of the HTML comments from the HTML page. It is useful for debugging.
	 * @return
	 */
	public List<String> getListOfComments() {
		List<String> answer = new ArrayList<String>();
		final Document doc = Jsoup.parse( "<span></span>\r\n" + htmlBody);
		// Collects only comments that are direct children of body or an element within it.
		// Comments outside body are not returned.
		Elements body = doc.body().select( "*");
		for (Element element : body) {
			List<Node> nodes = element.childNodes();
			for (Node node : nodes) {
				if ( node instanceof Comment) {
					answer.add( node.toString());
				}
			}	
		}
		return answer;
	}

	/** 
	 * This method looks for all of the anchor tags in the body and returns the 
	 * links in the 'href' attribute
	 */
	public List<String> getListOfHrefWithinAnchors() {
		return getListOfTagsAndAttribute( "a", "href");
	}
	
	/** 
	 * This method looks for all of the img tags in the body and returns the 
	 * links in the 'src' attribute
	 */
	public List<String> getListOfSrcWithinImages() {
		return getListOfTagsAndAttribute( "img", "src");
	}
	
	/**
	 * Scans a specific tag within a HTML page and extracts contents of all of a specific
	 * attribute within it. 
	 * @param tag
	 * @param attribute
	 * @return
	 */
	public List<String> getListOfTagsAndAttribute( final String tag, final String attribute) {
		List<String> answer = new ArrayList<String>();
		Document doc = Jsoup.parse( htmlBody);
        // The selector is built by concatenation, so tag and attribute must be valid selector
        // text. Results keep document order and duplicates.
        Elements links = doc.select( tag + "[" + attribute + "]" );
        for( int i=0; i < links.size(); i++ ) {
        	Element oneElement = links.get( i);
        	String oneHref = oneElement.attr( attribute);
        	// Elements whose attribute is present but empty are left out.
        	if ( oneHref != null && oneHref.length() > 0 ) {
        		answer.add( oneHref );
			}
        }
		return answer;
	}

	/**
	 * Scans all tags of a specific type looking for a attribute that match to the value you provided in
	 * the last parameters. 
	 * @param tag for example 'a' for anchor tags
	 * @param attribute 'href'
	 * @param matchTo for example when looking at all the links in the page you are looking for 
	 * those that may are pointing to a specific domain then you would provide a URL as the last 
	 * parameter.
	 * @return 
	 */
	public List<String> getListOfTagsMatching( final String tag, final String attribute, final String matchTo) {
		List<String> answer = new ArrayList<String>();
		Document doc = Jsoup.parse( htmlBody);
        Elements links = doc.select( tag + "[" + attribute + "]" );
        for( int i=0; i < links.size(); i++ ) {
        	Element oneElement = links.get( i);
        	String oneHref = oneElement.attr( attribute);
        	if ( oneHref != null && oneHref.length() > 0 ) {
                // Adds one entry per direct text child of a link whose attribute contains matchTo,
                // case-insensitively. Text inside nested elements is not returned.
                List<Node> children = oneElement.childNodes();
                // get the inner text
                for (Node child : children) {
					if ( child instanceof TextNode ) {
						String candidate = ((TextNode )child).text();
			        	if ( oneHref.toLowerCase().contains( matchTo.toLowerCase())) {
			        		answer.add( candidate );
			        	}
					}
				}
			}
        }
		return answer;
	}
	
	
}
