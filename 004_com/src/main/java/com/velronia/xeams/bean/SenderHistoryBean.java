/*
 * Read-only view of one sender address's inbound and outbound mail counts and last contact time,
 * plus a score computed from new spam and good counts.
 */
package com.velronia.xeams.bean;

public interface SenderHistoryBean {
    public String getEmail();

    public int getInboundHamCount();

    public int getInboundPossibleSpamCount();

    public int getInboundSpamCount();

    public int getOutboundHamCount();

    public long getLastCommunicationTime();

    public int calculateScore(int newSpamCount, int newGoodCount);
}
