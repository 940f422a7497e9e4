/*
 * Builds a status snapshot of twenty message entries, each with a random ID number, one of three
 * domain labels and a message ID that ends in ten random letters or digits, plus fixed counts.
 * getMessageHolder runs the loop, using randomInt for numbers and picks and getARandomString for
 * the ID suffix; no state is kept between calls.
 */
package com.velronia.livemonitor.server;

import com.velronia.livemonitor.shared.LiveMonMessageHolder;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class DefaultLiveMonitorPublisher implements LiveMonitorPublisher{

	/**
	 * Returns a value in the closed range between the two bounds, given in either order; for 1 and
	 * 3, Math.random() times 3 floors to 0, 1 or 2, so the result is 1 to 3.
	 */
	private int randomInt(int mini, int maxi) {
		int a, b, tmp;
		a = mini;
		b = maxi;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}
		return (int) (Math.random() * (b - a + 1)) + a;
	} // end randomInt
	

	public String getARandomString(int len) {

		if (len < 1)
			return "";

		int tmpInt;
		char[] rndChars = new char[62];
		StringBuffer buff = new StringBuffer(len);
		int idx = 0;
		// Walks from '0' to 'z', skipping the punctuation between the digits and the capitals and
		// between the capitals and the lowercase letters, which leaves exactly 62 letters and
		// digits.
		for (char c = '0'; c <= 'z'; c++)
			if ((c >= ':') && (c <= '@'))
				;
			else if ((c >= '[') && (c <= '`'))
				;
			else
				rndChars[idx++] = c;

		for (int loop = 0; loop < len; loop++) {
			tmpInt = randomInt(0, rndChars.length - 1);
			buff.append(rndChars[tmpInt]);
		} // end for

		return buff.toString();
	} // end getARandomString
	
	
	public LiveMonStatusHolder getMessageHolder(HttpServletRequest req) {

		List<LiveMonMessageHolder> data = new ArrayList<LiveMonMessageHolder>();
		
		final String [] domains = {StringDecoder.decode(""), 
				                   StringDecoder.decode(""), 
				                   StringDecoder.decode("")};
		
		final int trueRandMax = 1000;
		int domain = 0, randID = 0;
		
		final int totalElements = 20;
		String from = null, subj = null, mailID = null, dName = null;
		
		
		for (int index=0; index<totalElements; index++) {
			
			// Keep random domain names and ID numbers
			randID = randomInt(0, trueRandMax);
			// A value of 1 to 3 picks domains[0] to domains[2] below, and the same number is
			// stored with the entry.
			domain = randomInt(1, 3);
			
			if (domain == 1) 
				dName = domains[0];
			else if (domain == 2) 
				dName = domains[1];
			else
				dName = domains[2];
			
			from = StringDecoder.decode("");
			subj = StringDecoder.decode("");
			mailID = StringDecoder.decode("") + index + StringDecoder.decode("") + getARandomString(10);
			
			data.add(new LiveMonMessageHolder(from, subj, mailID, "" + randID, dName, domain, System.currentTimeMillis()));
						
		} // end for
		
		LiveMonStatusHolder holder = new LiveMonStatusHolder();
		holder.setMessages(data);
		holder.setGoodCount(523);
		holder.setDataSince(StringDecoder.decode(""));
		holder.setPossibleSpamCount(9);
		holder.setSpamCount(3456);
		
		return holder;
		
	} // end getMessageHolder

}
