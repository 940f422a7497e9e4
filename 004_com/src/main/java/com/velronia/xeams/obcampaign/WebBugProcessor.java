package com.velronia.xeams.obcampaign;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.MessageTransformer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomMessageProcessor;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.stagingserver.SmtpConnection;

/**
 * Process the message and look for the X-SM_TRACK_RETURN header to find out
 * to which campaign it belongs. If it can be identified, it will be flagged
 * as such via either a web-bug or creating a link to the HTTP server.
 *
 */
public class WebBugProcessor implements CustomMessageProcessor {

	/**
	 * Process the message 
	 * 
	 * @param mm2
	 * @param messageStoreId
	 * @return
	 */
	@Override
	public MailMessage2 handleCustomProcessing(MailMessage2	mm2, String messageStoreId ) {
		try {
			String headerBlock = mm2.getHeaderBlock();

			// If there is no campaign header, must be a regular message 
			if( headerBlock.indexOf("X-SM_TRACK_RETURN") < 0 ){
				return null;
			}

			// Check if the campaign is registered with the proxy
			String tniUnique = MailMessage2.getFirstHeader( headerBlock, "X-SM_TRACK_RETURN");

			Campaign campaign = CampaignLogger.getInstance().findCampaign( tniUnique );			
			if( campaign != null && campaign.isTrackingEnabled() ){
				// Validate that the public URL has been set in the preferences 
				String publicUrl = AppConfig.getInstance().getPreferredUrl();											
				if( publicUrl == null || publicUrl.isEmpty()){
					LoggingFW.log(30000, this, unnamed.h.k(""));
					return null;
				}				
				
				{	// Transform the body
					MessageTransformer mc = new MessageTransformer();
					CampaignUrlRewriter wbh = new CampaignUrlRewriter(campaign, messageStoreId);
					byte[] newBodyBin = mc.transform(mm2.getBytes(), wbh, null );
					
					if( newBodyBin != null ){
						MailMessage2 mm2New = buildTrackedMessage( campaign, newBodyBin);
						
						// Sign the message if necessary
						if( System.getProperty("sign.ob.campaign.with.dkim", unnamed.h.k("")).equals(unnamed.h.k(""))){
							SmtpConnection.applySignature( messageStoreId, mm2New, mm2New.getHeaderBlock() );
						}					
						mm2New.saveToFile();
						return mm2New;
					}
				}				
				
				// At least tag it with the campaign 
				return buildTrackedMessage( campaign, mm2.getBytes() );
			} 
		} catch( Throwable t ){
			LoggingFW.log(40000,this,unnamed.h.k("") + t.getMessage() );
		}		
		return null;
	}

	private MailMessage2	buildTrackedMessage(Campaign campaign, byte[] newBodyBin) {
		MailMessage2  mm2New = new MailMessage2(newBodyBin);

		String messageId = MailMessage.getHeader(mm2New.getHeaderBlock(), "Message-ID");
		
		mm2New.removeHeader("X-SM_EnvelopeFrom");
		mm2New.removeHeader(unnamed.h.k(""));
		mm2New.removeHeader("X-BYPSHEADER");
		mm2New.removeHeader("X-SM_RECEIVED_ON");
		
		String mst = campaign.getModifiedMessageID( messageId );
		if( mst != null ){
			mm2New.setHeader("Message-ID", mst, false );
		}
		
		return mm2New;
	}
}
