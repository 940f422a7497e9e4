package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostEntry;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.BrandingSettings;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Checks whether the sender's IP address is among the DNS records of the
 * sender's domain.
 */
public class IPSourceVerifier extends CustomFilter {

	// Domains that are verified, shared by all instances of this filter
	private static HashSet<String>  domainWhitelist = null;
	
	// File containing the list of domain names that need to be verified
	private static final String whitelistFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
		
	// Load the domain list from the config folder, if present
	static {
		File myDomainFile = new File( whitelistFilePath);
		if (myDomainFile.exists() == false){	
			LoggingFW.log( 10000, "", StringDecoder.decode("") );
		} else{
			// Read file, add to hashset
			domainWhitelist = new HashSet<>( 20);
			TGlob.fillSetWithFileEntries(domainWhitelist, myDomainFile);
		}
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() +
				StringDecoder.decode("");
	}
	
	
	private int checkSenderAgainstRecords( String domain, MailParser mail, StringBuffer log){
		
		List<HostEntry> records = (List<HostEntry>) DnsResolver.fetchRecords( "", domain);
		
		if ( records == null || records.size() == 0){
			return 0;
		}
		
		for ( int i = 0; i<records.size(); i++){
			if( records.get(i).toString().equals(  mail.getSendersIP())){
				
				printScoreString(log, this.weight * - 1, StringDecoder.decode("") + mail.getSendersIP() +
						StringDecoder.decode("") + domain);				
				
				
				return this.weight * -1;
			}
		}

		printScoreString(log, this.weight, StringDecoder.decode("") + mail.getSendersIP() +
				StringDecoder.decode("") + domain);

		return this.weight;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	
	

	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {

		MailParser parser = (MailParser) mail;
		
		String domain = parser.extractDomain();

		if (domain == null || domain.trim().length() == 0){
			return 0;
		}
		
		if ( parser.getSendersIP() == null){
			return 0;
		}
		
		if ( domainWhitelist != null){
			if ( domainWhitelist.contains( domain)){
				return checkSenderAgainstRecords( domain, parser, log);				
			} else {
				return 0;
			}
		}
	
		// Without a domain list, every domain is checked
		return checkSenderAgainstRecords( domain, parser, log);
	}

}
