/*
 * Casts the incoming message to MailParser and, only when isDecoded() reports true, writes a score
 * line into results and returns the filter weight; any other message scores 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.BrandingSettings;

import unnamed.StringDecoder;

/**
 * Scores messages for which the parser reports decoded content.
 */

public class UUEncodeFilter extends CustomFilter {

	@Override
	public int parseMessage( EmailMessage mail, StringBuffer results, SMProfile profile, MessageDetail messageDetail ) {
    	// The cast assumes every message handed to this filter is a MailParser; any other type
    	// throws ClassCastException.
    	MailParser msg = (MailParser) mail;
    	if( msg.isDecoded()){
    		printScoreString(results, weight, StringDecoder.decode(""));
    		return weight;
    	}	        
		return 0;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode(""); 
	}

	@Override
	public String getFilterDescription() {
		// The description places the branded product name between two decoded fragments, read from
		// BrandingSettings on every call.
		return StringDecoder.decode("")+BrandingSettings.getInstance().getProductName()+StringDecoder.decode(""); 
	}

}
