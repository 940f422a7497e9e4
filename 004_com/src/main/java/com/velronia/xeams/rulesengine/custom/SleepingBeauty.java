/*
 * Deprecated filter that pauses the calling thread when the trimmed body contains one of five
 * trigger tags, and always returns 0. The tags are tested in a fixed order and each hit overwrites
 * the delay, so the last matching tag wins.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.util.BrandingSettings;

import unnamed.StringDecoder;

/**
 * Sleeps for a fixed time when the message body contains one of the trigger tags.
 */
public class SleepingBeauty extends CustomFilter {
	
	@Override
	public boolean isDeprecated() {
		return true;
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode("");
	}
	
	private static final String SIXTY_SECONDS_TAG = "INVOKE_SLEEPING_BEAUTY_FOR_SIXTY_SECONDS";
	private static final String FIVE_MINUTES_TAG = "INVOKE_SLEEPING_BEAUTY_FOR_FIVE_MINUTES";
	private static final String THIRTY_SECONDS_TAG = "INVOKE_SLEEPING_BEAUTY_FOR_THIRTY_SECONDS";
	private static final String TEN_SECONDS_TAG = "INVOKE_SLEEPING_BEAUTY_FOR_TEN_SECONDS";
	private static final String TEN_MINUTES_TAG = "INVOKE_SLEEPING_BEAUTY_FOR_TEN_MINUTES";
	
    @Override
    public int parseMessage(EmailMessage msg, StringBuffer out, SMProfile profile, MessageDetail mDetail) {
        String body = msg.getTrimmedBody();
        long timeToSleep = 0;

        if (body == null) {
            return 0;
        }

        // Test order is 30 s, 5 min, 10 s, 10 min, 60 s. For a body with both the five-minute and
        // the ten-second tags, timeToSleep ends at 10 000 ms.
        if (body.indexOf(THIRTY_SECONDS_TAG) > 0) {
        	timeToSleep = 30 * 1000;
        }
        
        if (body.indexOf(FIVE_MINUTES_TAG) > 0) {
        	timeToSleep = 5 *  60 * 1000;
        }
        
        if (body.indexOf(TEN_SECONDS_TAG) > 0) {
        	timeToSleep = 10 *  1000;
        }
        
        if (body.indexOf(TEN_MINUTES_TAG) > 0) {
        	timeToSleep = 10 *  60 * 1000;
        }
        
        if (body.indexOf(SIXTY_SECONDS_TAG) > 0) {
        	timeToSleep = 60 *  1000;
        }
        
        if (timeToSleep > 0) {
	        try {
	        	// Blocks the thread running the filter for the chosen time; an interrupt ends the
	        	// pause early, and the method still returns 0.
	        	Thread.sleep(timeToSleep);
	        } catch (InterruptedException e) {
	        	// Ignorable
	        }
        }

        return 0;
    }

    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }
}
