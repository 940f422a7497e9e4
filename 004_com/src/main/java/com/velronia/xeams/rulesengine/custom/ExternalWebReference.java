package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.List;

import unnamed.StringDecoder;

public class ExternalWebReference extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage message, StringBuffer twb,
			SMProfile smProfile, MessageDetail info) {
		MailParser pm = (MailParser) message;

		String body = pm.getMainBody();
		
		// For HTML messages use the HTML body, falling back to the
		// main body when the HTML body is missing or empty
		if ( pm.isBodyInHtml() ) {
			body = pm.getHtmlBody();
			if (body == null || body.isEmpty() ) {
				body = pm.getMainBody();
			}
		}
		
		if ( body == null){
			return 0;
		}
		
		String textBody = pm.getTrimmedBody();
		
		// If the body is too short, skip it
		if (textBody == null || textBody.length() < 10){
			return 0;
		}
		
		// Links are only looked up when the body is not too big
		int linksCount = 0;
		if (body.length() < 204800){
			List<String> urlList = pm.getLinks();
			if (urlList !=null){
				linksCount = urlList.size();
			}
		}
		if (linksCount > 0){
			return 0;
		}
			
		// no links were found; score unless the body matches either pattern
		if ( ! RegexUtil.containsPattern(body, StringDecoder.decode("")) && 
				! RegexUtil.containsPattern(body, StringDecoder.decode(""))   ){
			printScoreString(twb, this.weight, StringDecoder.decode(""));
			return this.weight;
		}
		return 0;
	}
}
