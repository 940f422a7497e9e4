/*
 * Looks up each attachment in RuleLookup in list order. At the first attachment with a matching
 * RuleEntry, it returns the filter's weight and logs that attachment's decoded text together with
 * the entry's value. It returns 0 when there are no attachments or none of them match.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.s.RuleEntry;
import com.velronia.xeams.rulesengine.s.RuleLookup;
import com.velronia.xeams.util.MailPart;

import java.util.List;

import unnamed.StringDecoder;

public class ITAAntivirusClient extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage( EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {
		
		// Scan each attachment	
		List<MailPart> attachments = ((MailParser) mail).getAttachmentInfos();
		RuleEntry rule;

		if ( attachments == null || attachments.size() == 0){
			return 0;
		}
		
		for ( int i = 0; i<attachments.size(); i++){
			
			MailPart part = attachments.get(i);
			
			// 10485760 bytes is 10 × 1024 × 1024. The first oversized attachment ends the whole
			// scan with 0, so the attachments after it are never looked up.
			if ( part.getBody().length > 10485760){
				// Attachments larger than 10 MB are not scanned
				LoggingFW.log( 20000, this, StringDecoder.decode(""));
				return 0;
			}
			
			// A null entry means no match for this part, and the loop moves on to the next
			// attachment.
			rule = RuleLookup.loadEntryFor( part);
			
			LoggingFW.log( 10000, this, StringDecoder.decode(""));
			if ( rule != null){
				// Returning here stops at the first match, so at most one rule value is logged per
				// message.
				printScoreString( log, this.weight, StringDecoder.decode("") + part.getDecodedText(true) + StringDecoder.decode("") + rule.getValue());	
				LoggingFW.log( 10000, this, StringDecoder.decode(""));			
				return this.weight;
			}

			
		}

		return 0;
	}

}
