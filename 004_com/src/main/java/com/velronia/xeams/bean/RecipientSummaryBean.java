/*
 * Holds per-recipient mail tallies for display: an address with spam, possible-spam and good
 * counts plus a spam percentage, each set and read through plain accessors with no validation.
 */
package com.velronia.xeams.bean;

public class RecipientSummaryBean {
    private String email;
    private int spamCount;
    private int possibleSpamCount;
    private int goodCount;
    /**
     * Stored as given by setPercentSpam; no setter recomputes it when the counts change, so
     * callers must keep it in line with the three counts.
     */
    private int percentSpam;

    public int getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public int getPossibleSpamCount() {
        return possibleSpamCount;
    }

    public int getSpamCount() {
        return spamCount;
    }

    public String getEmail() {
        return email;
    }

    public void setPercentSpam(int percentSpam) {
        this.percentSpam = percentSpam;
    }

    public void setSpamCount(int spamCount) {
        this.spamCount = spamCount;
    }

    public int getPercentSpam() {
        return percentSpam;
    }

    public void setPossibleSpamCount(int possibleSpamCount) {
        this.possibleSpamCount = possibleSpamCount;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
