package com.velronia.xeams.plugin;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RulesEngine;

import unnamed.StringDecoder;

public abstract class CustomFilter implements Cloneable
{
	protected int origin = 0;

	protected int weight;
	
	protected boolean enabled;
	
	protected long lastModified;
	
	public CustomFilter() { }
	
	/** This is the main driver routine.
	 * 	Return Values:
	 * 	a.0	For score of zero, the return value should be zero.
	 *	b.+ve values: For a positive score return a positive value.
	 *	c.-ve values: For negative score, return a negative value.
	 * @return			- returns the amount by which this filter impacted the Email.
	 */
	public abstract int parseMessage(EmailMessage msg, StringBuffer reportBuf, SMProfile theProfile, MessageDetail messageMetaData);

	public abstract String getFilterDescription();
	public abstract String getFilterName();
	
	/** Returns the origin, resetting it to 1 when it lies outside 1..4. */
	public int getOrigin()
	{
		if (origin < 1 || origin > 4)
			origin = 1;
		return this.origin;
	}

	public Object clone() {
		try {
			return this.getClass().newInstance();
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getClass().getName() + StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}
	
	public boolean equals(Object obj) 
	{
		if (obj instanceof CustomFilter == false)
			return false;
		else
			return this.getFilterName().equals(((CustomFilter) obj).getFilterName());
	}
	
	/** Copies the weight, origin and enabled flag of another filter into this one. */
	public void copy(CustomFilter f)
	{
		weight = f.getWeight();
		origin = f.getOrigin();
		enabled = f.isEnabled();
	}
	
	// Utility methods that may be commonly used
	protected String printScoreString(StringBuffer reportBuf, int score, String comment)
	{
		if (comment.indexOf('\r') > 0)
			comment = TGlob.mergeLines(comment);
		return RulesEngine.appendLogLine(reportBuf, score, comment);
	}
	
	public boolean isDeprecated() {
		return false;
	}
	
	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
