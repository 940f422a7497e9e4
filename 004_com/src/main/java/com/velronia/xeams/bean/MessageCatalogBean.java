/*
 * Keeps running tallies for one recipient: inbound and outbound message counts, a good, spam and
 * possible-spam split, and inbound and outbound byte sizes. Each value is either accumulated
 * through an inc or addTo method or overwritten by its setter, so a setter call discards earlier
 * increments. The Str getters pass raw byte totals to TGlob.formatFileSize for display.
 */
package com.velronia.xeams.bean;

public class MessageCatalogBean {
	
	private String recipient;
	private int inboundCount;
	private int outboundCount;
	private int goodCount;
	private int spamCount;
	private int possibleSpamCount;

	/**
	 * Byte totals are long, while message counts are int.
	 */
	private long sizeInbound;
	private long sizeOutbound;

	public void incOutboundCount() { outboundCount++; }

	public void incSpamCount() { spamCount++; }

	public int getOutboundCount() { return outboundCount; }

	public int getSpamCount() { return spamCount; }

	public void incInboundCount() { inboundCount++; }

	public void setSpamCount(int spamCount) { this.spamCount = spamCount; }

	public void setGoodCount(int goodCount) { this.goodCount = goodCount; }

	public int getGoodCount() { return goodCount; }

	public long getSizeOutbound() { return sizeOutbound; }

	/**
	 * Adds to the running total; setSizeOutbound replaces it instead.
	 */
	public void addToSizeOutbound(long sizeOutbound) { this.sizeOutbound += sizeOutbound; }

	public void setRecipient(String recipient) { this.recipient = recipient; }

	public void addToSizeInbound(long sizeInbound) { this.sizeInbound += sizeInbound; }

	public void setSizeOutbound(long sizeOutbound) { this.sizeOutbound = sizeOutbound; }

	public void setPossibleSpamCount(int partialSpamCount) { this.possibleSpamCount = partialSpamCount; }

	public String getRecipient() { return recipient; }

	public void incGoodCount() { goodCount++; }

	public int getInboundCount() { return inboundCount; }

	public long getSizeInbound() { return sizeInbound; }

	public String getSizeInboundStr() { return com.velronia.commons.util.TGlob.formatFileSize(sizeInbound); }
	
	public String getSizeOutboundStr() { return com.velronia.commons.util.TGlob.formatFileSize(sizeOutbound); }

	public void setSizeInbound(long sizeInbound) { this.sizeInbound = sizeInbound; }

	public void setOutboundCount(int outboundCount) { this.outboundCount = outboundCount; }
	
	/**
	 * The sum is taken on each call, so 1000 inbound and 500 outbound bytes are formatted as 1500.
	 */
	public String getTotalSizeStr() { return com.velronia.commons.util.TGlob.formatFileSize( sizeInbound + sizeOutbound ); }

	public int getPossibleSpamCount() { return possibleSpamCount; }

	public void incPossibleSpamCount() { this.possibleSpamCount ++; }

	/**
	 * Only the recipient is set here; every counter and size starts at zero.
	 */
	public MessageCatalogBean(String recipient) {
		this.recipient = recipient;
	}

	public void setInboundCount(int inboundCount) { this.inboundCount = inboundCount; }

}
