/*
 * Runs a decoded regex over the parser's normalized body and, for each non-blank match in order,
 * extracts a host with a second regex and builds a display name with a third. The first host
 * containing a decoded marker string writes the score line with that name and returns the weight.
 * An exception while handling one match is logged and the scan moves on to the next match.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * Scores a message when a URL found in its normalized body matches the
 * filter's patterns.
 */
public class UrlUserDetector extends CustomFilter {

	@Override
	public int parseMessage( EmailMessage mail, StringBuffer results, SMProfile profile, MessageDetail messageDetail ) {

		String body = ((MailParser)mail).getNormalizedBody();

		ArrayList<RegexMatch> list = new ArrayList<RegexMatch>( 20 );
		String name = ""; 

		String regex = StringDecoder.decode(""); 
		RegexUtil.findAll( body, regex, list );
		for( int i=0; i < list.size(); i++ ) {
			try {
				RegexMatch match = list.get(i);
				String url = match.getText();
				if( url == null || url.trim().length() == 0 )
					continue;

				String hostName = extractMatch( url );
				name = stripPrefix( hostName );

				name = new StringBuilder(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).toString(); 
				// A null host, which findFirstText can return when its regex finds nothing, never
				// scores.
				if( hostName != null && hostName.indexOf(StringDecoder.decode("")) >= 0 ) {
					printScoreString(results, weight, name);
					return weight;
				}
			} catch ( Exception ex ) {
				// Logging at level 30000 and continuing lets the remaining matches still be
				// checked after one fails.
				LoggingFW.log( 30000, this, ex.getMessage()); 
			}
		}		
		return 0;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode(""); 
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode(""); 
	}

	private String stripPrefix( String hostName ) {
		hostName = RegexUtil.findFirstText( hostName, StringDecoder.decode("")); 
		if( hostName == null )
			return ""; 
		else
			return hostName.substring("http://".length());
	}

	private String extractMatch( String url ) {
		String regex = StringDecoder.decode(""); 
		String text = RegexUtil.findFirstText( url, regex );
		return text;
	}

}
