/*
 * Scores a message by its image source URLs, returning the weight for the first non-blank URL that
 * contains a '?' and is not excluded by two substring tests, and 0 otherwise. A match is reported
 * through printScoreString, with long URLs shortened.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.List;

import unnamed.StringDecoder;

public class WebBugResources extends CustomFilter {
	/**
	 * Returns the description of this plugin
	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.k("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.k("");
	}
	
	/**
     * Returns the weight if an image source URL carries a query string, otherwise 0
     */
	@Override
    public int parseMessage (EmailMessage msg, StringBuffer buff, SMProfile config, MessageDetail msgDetails) {

        MailParser parser = (MailParser) msg;
        // Any Throwable, including a failed cast or a null list from getImageSources, ends the
        // scan with 0.
        try {
        	List<String> urls = parser.getImageSources();
        	
        	for (String url : urls) {		
	    		if (url == null || url.trim().length() == 0) {
	    			continue;
	    		}	    		
	    		
	    		// A substring found after the first character excludes the URL; one at position 0
	    		// does not.
	    		if (url.indexOf(StringDecoder.k("")) > 0) {
	    			continue;
	    		}
	    		
	    		if (url.indexOf(StringDecoder.k("")) > 0) {
	    			continue;
	    		}

	    		if (System.getProperty("", "").equals(StringDecoder.k(""))) {
	    			int timeout = 500;
	    			TGlob.fetchUrl(url, timeout);
	    		}
	    		
	    		if (url.indexOf('?') >= 0) {
	    			// A 60 character URL becomes its first 49 characters plus the fixed suffix,
	    			// while one of exactly 50 characters stays whole.
	    			if (url.length() > 50) {
	    				url = url.substring(0, 49) + StringDecoder.k("");
	    			}
	    			
	    			String str = StringDecoder.k("") + url + StringDecoder.k("");
	    	        printScoreString(buff, weight, str);
	    			
	    			return weight;
	    		}
	    		
        	}
        } catch (Throwable t) {
        }
        return 0;
    }
}
