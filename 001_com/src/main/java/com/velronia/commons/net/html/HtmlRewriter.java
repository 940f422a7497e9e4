package com.velronia.commons.net.html;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchBounds;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

/**
 * Processes HTML documents: rewrites URL attributes against a base URL and
 * strips or keeps HTML tags.
 */
public class HtmlRewriter {
	
	public static String prefix="";
	

	/**
	 * Replaces URLs in the given HTML document 
	 * @param baseUrl the base URL associated with the document (current request URL)
	 * @param urlPrefix not used
	 * @param html HTML document
	 * @return HTML with rewritten URLs 
	 */
	public String rewriteUrls(URL baseUrl, String urlPrefix, String html){
		html = rewriteAttribute(StringDecoder.decode(""), baseUrl, html); //$NON-NLS-1$
		html = rewriteAttribute(StringDecoder.decode(""), baseUrl, html); //$NON-NLS-1$
		html = rewriteAttribute(StringDecoder.decode(""), baseUrl, html); //$NON-NLS-1$
		html = rewriteAttribute(StringDecoder.decode(""), baseUrl, html); //$NON-NLS-1$
		return html;
	}
	
	/**
	 * Rewrites the URL values of all occurrences of the given attribute.
	 * <p/>
	 * Every character of the document is inspected. If an attribute cannot be
	 * parsed, the rest of the document is copied unchanged and the lower-cased
	 * document up to that point is written to a temporary file for diagnosis.
     *     
	 * @param attrName 
	 * @param baseUrl the base URL associated with the document (current request URL)
	 * @param html HTML document
	 * @return html updated HTML document with all attributes updated accordingly
	 */
	private String rewriteAttribute(String attrName, URL baseUrl, String html) {
		StringBuffer result = new StringBuffer(html.length()+1000);
		String copy = html.toLowerCase();  // the copy is used for seeking
		int index = 0;
		for(;;){
			int found = copy.indexOf(attrName, index); // start searching next tag
			if( found == -1 ) {
				result.append(html.substring(index)); // append rest of the HTML document
				break;
			}
			result.append(html.substring(index, found)); // append text since last search

			StringBuffer attrValue = new StringBuffer(512);
			MatchBounds mb = parseAttribute(attrName, copy, found, attrValue);
			if( mb.isMatched() ) {
				String newUrl = resolveUrl(baseUrl, html.substring(mb.getStart(), mb.getEnd()) );
				result.append(html.subSequence(found, mb.getStart()));
				result.append(newUrl);
				index = mb.getEnd();
			}
			else{
				result.append(html.substring(found)); // append the balance of the text
				try{
					File f = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
					FileUtil.writeToFile(f, copy.substring(0, found));
					LoggingFW.log(40000, this, 
							StringDecoder.decode("")+attrName+ StringDecoder.decode("")+ found + StringDecoder.decode("")+f); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					f.deleteOnExit();
				}
				catch( IOException ioe ){
					LoggingFW.log(40000, this, ioe.getMessage(), ioe);
				}
				break;
			}
		}
		return result.toString();
	}
	
	
    /**
     * Strips the tags from the given HTML document. Only the text that follows
     * a closing '&gt;' is kept; tag content and any text before the first tag
     * are replaced. A warning is logged if the final cleanup changes the text.
     * 
     * @param html raw HTML document 
     * @return html stripped of its tags 
     */
    public String stripTags(String html){
    	StringBuffer text = new StringBuffer(html.length());
    	html = FileUtil.removeAll(html, StringDecoder.decode(""), true); //$NON-NLS-1$
    	html = FileUtil.removeAll(html, StringDecoder.decode(""), true); //$NON-NLS-1$
    	html = FileUtil.removeAll(html, StringDecoder.decode(""), true); //$NON-NLS-1$
    	
    	char [] chars = html.toCharArray();
    	
    	final int IN_TAG = 0;
    	final int AFTER_TAG = 1;
    	
    	int state = -1; // no tag seen yet

    	int i;
    	for(i=0; i<chars.length; i++){
    		
    		if( chars[i] == '<') {
    			state = IN_TAG; 
    			text.append(StringDecoder.decode("")); // mark tag: found an opening tag
    			continue;
    		}
    		if( chars[i] == '>') {
    			state = AFTER_TAG; 
    			text.append(StringDecoder.decode("")); // Mark tag: found a tag 
    			continue;
    		}

    		if( state == AFTER_TAG ) text.append(chars[i]);
    		else text.append(StringDecoder.decode(""));
    	}
    	
    	html = text.toString();
       	if( html.length() != (html = FileUtil.cleanUp(html, false)).length() )
       		LoggingFW.log(40000, prefix, StringDecoder.decode(""), new Throwable()); //$NON-NLS-1$
    	return html ;
    }
    
    
	private String resolveUrl(URL baseUrl, String string) {
		try {
			new URL(string);
			return string;
		} catch (MalformedURLException e) {
			// Not well formed URL, continue; 
		}

		try {
			return baseUrl.toURI().resolve(string).toString();

		} catch (Exception e) {
			LoggingFW.log( 30000, this, StringDecoder.decode("")+string+ StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return string;
		}

	}

    /**
     * Keeps only the HTML tags; all text outside of tags is replaced with spaces,
     * line breaks are preserved.
     * 
     * @param html raw HTML document 
     * @return the tags of the document 
     */
    public String keepTagsOnly(String html){
    	StringBuffer result = new StringBuffer(html.length());
    	final int SEEK_END_OF_TAG_NAME = 1;
    	final int SEEK_START_OF_TAG_NAME = 2;
    	
    	int state = SEEK_START_OF_TAG_NAME;

    	int i;
    	for(i=0; i<html.length(); i++){
    		char ch = html.charAt(i);
    		switch(ch){
    		case '\n':
    		case '\r':
    			result.append(ch);
    			break;
    		case '<':
    			if( state == SEEK_START_OF_TAG_NAME ) {
    				state = SEEK_END_OF_TAG_NAME;
    				result.append(ch);
    			}
    			else result.append(' '); // stray '<' inside a tag
    			break;
    		case '>':
    			if( state == SEEK_END_OF_TAG_NAME ) {
    				state = SEEK_START_OF_TAG_NAME;
    				result.append(ch);
    			}
    			else result.append(' '); // stray '>' outside a tag
    			break;
    		default:
    			if( state == SEEK_END_OF_TAG_NAME ) result.append(ch);
    			else result.append(' ');
    		}
    	}
    	return result.toString();
    }
    
    
	private MatchBounds parseAttribute(String attrName, String html, int searchFrom, StringBuffer attributeValue) {

		int state;
		final int SEEK_EQUAL = 1;
		final int SEEK_QUOTE = 2;
		final int SEEK_NON_QUOTE_CHAR = 3;
		
		state = SEEK_EQUAL;
		MatchBounds mb=new MatchBounds();
		int i;
		for(i=searchFrom+attrName.length(); i<html.length(); i++){
			switch(html.charAt(i)){
			case ' ':
			case '\n':
			case '\r':
				if( state == SEEK_NON_QUOTE_CHAR ){
					attributeValue.append(html.charAt(i));
				}
				continue;    // handles skipping of spaces to find '='

			case '=':
				if( state == SEEK_EQUAL ) state = SEEK_QUOTE;
				else if( state == SEEK_NON_QUOTE_CHAR ) attributeValue.append(html.charAt(i));
				continue;
				
			case '>':
				if( state == SEEK_QUOTE || state == SEEK_NON_QUOTE_CHAR ) {
					mb.setEnd(i);
					return mb;
				}
				continue;

			case '\'':
			case '"':
				if( state == SEEK_QUOTE ) {
					state = SEEK_NON_QUOTE_CHAR;
					mb.setStart(i+1);
				}
				else if( state == SEEK_NON_QUOTE_CHAR ) {
					mb.setEnd(i);
					return mb;
				}
				continue;

			default:
				if( state == SEEK_QUOTE || state == SEEK_NON_QUOTE_CHAR ){
					if( state == SEEK_QUOTE ){
						if( attributeValue.length() == 0 ) mb.setStart(i);
					}
					attributeValue.append(html.charAt(i));
				}
			}
		}
		
		return mb ;
	}


}
