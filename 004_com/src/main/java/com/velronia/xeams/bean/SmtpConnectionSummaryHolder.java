/*
 * Summarizes SMTP traffic for one server type as connection and email totals, and reports emails
 * per connection as a formatted percentage.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

public class SmtpConnectionSummaryHolder {
    private String serverType;
    private int totalConnections;
    private int totalEmails;

    public int getTotalEmails() {
        return totalEmails;
    }

    public void setTotalConnections(int totalConnections) {
        this.totalConnections = totalConnections;
    }

    public void setTotalEmails(int totalEmails) {
        this.totalEmails = totalEmails;
    }

    public String getServerType() {
        return serverType;
    }

    public int getTotalConnections() {
        return totalConnections;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getPercentage() {
        // Zero connections returns a decoded constant instead of dividing, which would give
        // Infinity or NaN.
        if (totalConnections == 0) {
            return StringDecoder.decode("");
        } else {
            // E.g. 50 emails over 200 connections gives 25.0; 300 over 200 gives 150.0, since
            // nothing caps the value at 100.
            double percent = ((double) totalEmails / (double) totalConnections) * 100;
            return TGlob.formatPercent(percent);
        }
    }
}
