/*
 * Only HTML bodies are examined: the parser's link list is logged one entry at a time when debug
 * is on, passed to computeSimilarityScore, and the weight is returned when the result exceeds 70.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Extracts the links from an HTML message body and scores the message when
 * their similarity score is above 70.
 */

public class UniqueAnchors extends CustomFilter {

	@Override
	public String getFilterName() {
		return StringDecoder.decode(""); 
	}

	@Override
	public int parseMessage( EmailMessage mail, StringBuffer results, SMProfile profile, MessageDetail messageDetail ) {
    	MailParser parser = (MailParser) mail;
        if( !parser.isBodyInHtml())
        	return 0;
        
        String name = StringDecoder.decode(""); 
       
        List<String> urls = parser.getLinksFromHtml();
        
        // Checking the debug flag first avoids building one log string per link when debug logging
        // is off.
        if( LoggingFW.isDebugEnabled(StringDecoder.decode(""))){ 
        	for( int i=0; i < urls.size(); i++ )
        		LoggingFW.log( 10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(urls.get(i)).toString() ); 
        }
        
        double score = parser.computeSimilarityScore( urls, 3, 3, true, true );

        // The bound is strict, so a score of exactly 70 still returns 0.
        if( score > 70 ) {
        	printScoreString(results, weight, name);
        	return weight;
        }	        
        
		return 0;
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode(""); 
	}

}
