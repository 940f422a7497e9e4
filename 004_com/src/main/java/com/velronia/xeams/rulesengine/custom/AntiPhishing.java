package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.UrlFetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import unnamed.StringDecoder;

public class AntiPhishing extends CustomFilter{
	public AntiPhishing(){
		// Make sure the updates are set up to run (in case it is not yet running)
		AntiPhishingUpdate.getInstance();
	}

	private boolean matchesVictim( MailParser mm) {
		for( Enumeration<String> vics = AntiPhishingUpdate.getInstance().getAllVictims(); vics.hasMoreElements(); ){
			String bad = vics.nextElement();
			if( bad != null && bad.length() > 0){
				final String ss = mm.toFullText();
				if( RegexUtil.matches( ss, bad)){
					return true;
				}
			}
		}
		return false;
	}
	
	class AnchorLink{
		String href;
		String text;
	}
	
	/**
	 * Checks whether the anchor tag's text agrees with its href. Unusual or incomplete tags count as agreeing.
	 * @param anchorTag
	 * @return false if text and href mismatch; true otherwise
	 */
	private boolean isTrustedLink( String anchorTag, AnchorLink anchorLink) {
		// Unusual tag.. exclude from analysis so it does not confuse the analyzer 
		if( anchorTag.toLowerCase().indexOf(StringDecoder.decode("")) > 0){
			return true;
		}
		final String s = anchorTag;
		String href = RegexUtil.extract( s, StringDecoder.decode(""));
		String text = RegexUtil.extract( s, StringDecoder.decode(""));
		
		
		if( text.startsWith(StringDecoder.decode(""))){
			return true;
		}
		if( href == null || href.length() == 0){
			return true;
		}
		if( text == null || text.length() == 0){
			return true;
		}
		if( text.toLowerCase().indexOf( href.toLowerCase()) >= 0){
			return true;
		}
		
		anchorLink.href = href;
		anchorLink.text = text;
		return( false);
	}
	
	@Override
	public int parseMessage(EmailMessage mm, StringBuffer buf, SMProfile mp, MessageDetail md){
		MailParser m = (MailParser)mm;
		if( !m.isBodyInHtml()){
			return 0;	// no anchors -> no antiphishing
		}
		
		if( !matchesVictim( m)){
			return 0;	// no victim -> no antiphishing
		}
		
		final List<String> str = m.getLinksFromHtml();
		final List<String> hrefs = AntiPhishingUpdate.getInstance().getAllUrls();
		
		for( int i = 0; i < str.size(); i++){
			String s = str.get( i).toString().toLowerCase();
			if( s == null) continue;
			if( s.indexOf(StringDecoder.decode("")) == -1) continue;
			for( int j = 0; j < hrefs.size(); j++){	// Check against the known bad URLS
				String t = hrefs.get(j).toString();
				if( s.indexOf( t) >= 0){
					printScoreString( buf, weight, StringDecoder.decode("") + hrefs.get( j).toString() + StringDecoder.decode(""));
					return weight;
				}
			}
			
			AnchorLink anchorLink = new AnchorLink();
			String anchorTag = TGlob.replaceStr( s, StringDecoder.decode(""), "", true);
			boolean mismatched = !isTrustedLink( anchorTag, anchorLink);
			if( mismatched){	// anchor and link mismatched
				// Consider this to be bad
				submitToSM( anchorTag);
				printScoreString( buf, weight, StringDecoder.decode("") + anchorLink.href + StringDecoder.decode(""));
				return weight;
			}
		}
		return 0;
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	
	public void submitToSM( String badUrl){
		// Submitting is disabled, exit.
		if( AppConfig.getInstance().isSubmitPhishing() == false){
			return;
		}
		
		if( AppConfig.getInstance().isSubmitPhishing()){
			return;
		}
		try{
			String url = StringDecoder.decode("") + AppConfig.getInstance().getSerialNumber() + StringDecoder.decode("") + URLEncoder.encode( badUrl, "");
			UrlFetcher.fetchUrl( url);
		}catch( UnsupportedEncodingException e){ // Ignore
		}catch( Exception ee){ // Since we are not interested in responses, ignore all exceptions like socket timeout, etc
		}
	}
}
