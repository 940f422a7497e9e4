/*
 * Flags a message when any attachment's raw body is already in the shared RecentMessageCache
 * singleton. Attachments are checked in order, and the first hit returns the filter's weight with
 * a log line. No attachments, or no hits, give 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RecentMessageCache;
import com.velronia.xeams.util.MailPart;

import java.util.List;

import unnamed.StringDecoder;

public class ImageFingerprint extends CustomFilter {

	
	@Override
	public String getFilterDescription() {
	
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {
		
		// The cast requires every EmailMessage passed here to be a MailParser; any other type
		// throws ClassCastException.
		List<MailPart> attachments = ((MailParser) mail).getAttachmentInfos();

		if ( attachments == null || attachments.size() == 0){
			return 0;
		}
		
		for ( int i = 0; i<attachments.size(); i++){
			
			MailPart part = attachments.get(i);
			
			byte[] body = part.getBody();
			
			// Flag the attachment if its body is already in the cache
			if ( RecentMessageCache.getInstance().contains( part.getBody())){
				// Only one score line is logged per message, however many attachments are cached.
				printScoreString(log, this.weight, StringDecoder.decode(""));
				return this.weight;
			}
			
		}
		
		return 0;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	
	
	
	
}
