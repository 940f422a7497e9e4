/*
 * Counts SMTP activity at successive stages: connections, after HELO, after auth, after MAIL FROM,
 * after RCPT TO, and emails. Each counter has a setter and an increment method, and all counters
 * start at 0.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.graphs.SnapShotTimer;

public class GraphDataForSmtp extends SnapShotTimer {

    private int totalConnections;

    private int totalAfterHelo;

    private int totalAfterAuth;

    private int totalAfterRcptTo;

    private int totalEmails;

    private int totalAfterMailFrom;

    public void setTotalAfterRcptTo(int totalAfterRcptTo) {
        this.totalAfterRcptTo = totalAfterRcptTo;
    }

    public void setTotalAfterHelo(int totalAfterHelo) {
        this.totalAfterHelo = totalAfterHelo;
    }

    public int getTotalConnections() {
        return totalConnections;
    }

    public int getTotalAfterAuth() {
        return totalAfterAuth;
    }

    /**
     * Writes the same field as setTotalAfterMailFrom, so a later set replaces every earlier
     * increment. The same holds for each inc and set pair.
     */
    public void incAfterMailFrom() {
        totalAfterMailFrom++;
    }

    public void setTotalAfterMailFrom(int totalMailFrom) {
        this.totalAfterMailFrom = totalMailFrom;
    }

    public void setTotalAfterAuth(int totalAfterAuth) {
        this.totalAfterAuth = totalAfterAuth;
    }

    public void incAfterRcptTo() {
        totalAfterRcptTo++;
    }

    public void setTotalEmails(int totalEmails) {
        this.totalEmails = totalEmails;
    }

    public void incEmails() {
        totalEmails++;
    }

    public int getTotalAfterMailFrom() {
        return totalAfterMailFrom;
    }

    public int getTotalAfterHelo() {
        return totalAfterHelo;
    }

    public int getTotalEmails() {
        return totalEmails;
    }

    public void setTotalConnections(int totalConnections) {
        this.totalConnections = totalConnections;
    }

    public void incAfterHelo() {
        totalAfterHelo++;
    }

    public void incAfterAuth() {
        totalAfterAuth++;
    }

    public int getTotalAfterRcptTo() {
        return totalAfterRcptTo;
    }

    /**
     * Past 2,147,483,647 the int count wraps around to a negative value.
     */
    public void incConnections() {
        totalConnections++;
    }

}
