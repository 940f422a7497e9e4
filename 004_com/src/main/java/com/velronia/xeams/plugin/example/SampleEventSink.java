/*
 * Example event hook that logs the message subject on entry to and exit from message processing.
 */
package com.velronia.xeams.plugin.example;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.plugin.SMProfile;

import unnamed.StringDecoder;

public class SampleEventSink implements EventSink 
{
	@Override
	public int handleExit(EmailMessage msg, int globalVal, SMProfile profile, int ehv) {
		LoggingFW.log(20000, this, StringDecoder.decode("") + msg.getSubject());
		// Hands back its second argument unchanged, so the exit hook leaves that value as it was.
		return globalVal;
	}

	@Override
	public int handleEntry(EmailMessage msg, SMProfile profile, int ehv) {
		LoggingFW.log(20000, this, StringDecoder.decode("") + msg.getSubject());
		// Entry always yields 0.
		return 0;
	}
}
