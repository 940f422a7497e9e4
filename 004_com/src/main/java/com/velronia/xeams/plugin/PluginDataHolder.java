/*
 * Holds one plugin record: id, sender, subject (optionally a regex), display name, unsubscribe
 * target and an active window of start and end times in milliseconds. Setters and getters touch
 * only their own field; isActive and the two date-string getters read the same window.
 */
package com.velronia.xeams.plugin;

import com.velronia.commons.util.TGlob;

public class PluginDataHolder 
{
	public final static String DEF_UNSUBS_ANCHOR = "campaign-unsubscribe";
	protected long id;
	protected String sender;

	protected String subject;
	protected String friendlyName;
	
	protected long startDate;
	protected long endDate;
	
	/**
	 * Starts as DEF_UNSUBS_ANCHOR, so a new holder returns that value instead of null until
	 * setUnsubsUrl replaces it.
	 */
	protected String 	unsubsUrl = DEF_UNSUBS_ANCHOR;
	protected boolean 	isSubjectARegex;
	
	// Setter methods...
	public void setFriendlyName(String friendlyName) 	{ this.friendlyName = friendlyName;	}
	public void setId(long id) 	{	this.id = id;			}
	public void setUnsubsUrl(String unsubsUrl) 			{ this.unsubsUrl = unsubsUrl; }
	public void setSender(String emailAddr) 			{ this.sender = emailAddr; 	}
	public void setSubject(String subject) 				{ this.subject = subject; }
	public void setSubjectARegex(boolean subjectARegex) { isSubjectARegex = subjectARegex; }
	public void setStartDate(long startDate) 			{ this.startDate = startDate; }
	public void setEndDate(long endDate) 				{  this.endDate = endDate; 	}

	// Getter methods...
	public long 	getId() 						{ 	return id;			}
	public String	getFriendlyName() 				{	return friendlyName;}
	public String 	getUnsubsUrl() 					{ return unsubsUrl; }
	public String 	getSubject()					{ return subject;	}
	public String 	getSender() 					{ return sender;	}
	public boolean 	isSubjectARegex() 				{ return isSubjectARegex;}
	public long 	getStartDate() 					{ return startDate; }
	public long 	getEndDate() 					{	return endDate; }
	
	/**
	 * Both bounds are exclusive: with startDate 1000 and endDate 2000 the holder is active only
	 * for clock values 1001 to 1999, and with both left at 0 it is never active.
	 */
	public boolean isActive() {
		long current = System.currentTimeMillis();
		return (startDate < current && current < endDate);
	}

	public String getStartDateStr() {
		return TGlob.formatDateOnly(startDate);
	}
	
	public String getEndDateStr() {
		return TGlob.formatDateOnly(endDate);
	}
}
