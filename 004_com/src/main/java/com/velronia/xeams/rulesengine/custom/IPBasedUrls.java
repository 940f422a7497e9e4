package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import unnamed.StringDecoder;

public class IPBasedUrls extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {
		MailParser parser = (MailParser) mail;

		// Extract Urls in the body of the message
		Iterator<String> it = parser.getSelectedAttributes().iterator();
		while (it.hasNext()) {
			String myUrl = it.next();
			try {
				URL url = new URL(myUrl); 
				String host = url.getHost(); 
				if (isHostAnIPAddress( host)){
					printScoreString(log, this.weight, StringDecoder.decode("") + myUrl + StringDecoder.decode(""));
					return this.weight;

				}

			} catch (MalformedURLException e){
				LoggingFW.log(10000, this,  StringDecoder.decode("") + myUrl);
			} catch (Throwable t){
				LoggingFW.log(30000, this,  StringDecoder.decode("") + myUrl );

			}   

		}
		
	
		return 0;
	}
	
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	

	/**
	 * Returns true if the host is an IP address, either as a valid IP or as
	 * components that are numeric or written in hex.
	 * 
	 * @param hostPart
	 * @return
	 */
	boolean isHostAnIPAddress( String hostPart){

		if ( hostPart == null || hostPart.isEmpty() ){
			return false;
		}

		if (NetworkUtils.isInPrivateRange( hostPart)){
			return false;
		}

		if ( TGlob.isValidIP( hostPart)){
			return true;
		}

		// Components written in hex are converted to decimal before the check
		TokenHolder list = new TokenHolder( hostPart, "");

		for (int i=0; i<list.count(); i++){
			String component = list.get(i);

			if (isHexLiteral(component)){
				int decimal    =  parseHex(component.substring(2));
				component = decimal + "";
			}

			// Every component has to match the pattern
			if (  ! component.matches( StringDecoder.decode(""))){
				return false;
			}
		}

		return true;
	}
	
	
	
	boolean isHexLiteral( String text){
		
		if ( text == null || text.isEmpty()){
			return false;
		}

		if (  ! text.startsWith( StringDecoder.decode(""))){
			return false;
		}
		
		text = text.substring(2).toUpperCase();
		
		for ( char c : text.toCharArray()){
			if ( Character.isDigit( c)){
				continue;
			}
			
			if ( c < 'A' || c > 'F'){
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Parses a string of hexadecimal digits.
	 * 
	 * @param text
	 * @return
	 */
	int parseHex( String text){
		
		int ret = 0;
		
		String digits = StringDecoder.decode("");
		int i;
		text = text.toUpperCase();
		
        for( i=0; i<text.length(); i++)
        {
            ret *= 16;
 
            ret += digits.indexOf(  text.charAt( i));
        }
 
		return ret;
	}
	

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}


}
