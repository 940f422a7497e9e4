/*
 * Example filter that scores a message by matching its From address against one fixed address and
 * checking whether a sender IP is known; any other address scores 0.
 */
package com.velronia.xeams.plugin.example;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

import unnamed.StringDecoder;

public class SampleFilter extends CustomFilter
{
	/**
	 * Builds a new instance with default fields; weight, origin and enabled aren't carried over,
	 * which is what copy is for.
	 */
	public Object clone() {
		return new SampleFilter();
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage msg, StringBuffer reportBuf, SMProfile theProfile, MessageDetail messageMetaData)
	{
		int retVal = 0;
		String emailHeader 		= msg.getFromEmail();

		String senderIPs 	 	= msg.getSendersIP();
	
		// Matching address with an empty sender IP string appends a report line and returns the
		// negated weight, so weight 5 gives -5.
		if (emailHeader.equalsIgnoreCase(StringDecoder.decode("")) && senderIPs.equals(""))  {
			reportBuf.append(StringDecoder.decode(""))
					 .append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(weight)
					 .append("\r\n");			
			retVal = weight * (-1);
		} else if (emailHeader.equalsIgnoreCase(StringDecoder.decode("")) && !senderIPs.equals("")) {
			reportBuf.append(StringDecoder.decode(""))
		 	.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(weight)
		 	.append("\r\n");					
			// Matching address with a non-empty IP gives +weight, e.g. 5.
			retVal = weight;
		}

		return retVal;
	}

}
