/*
 * Aggregates TLS report results for one company as success and failure counts, a report count, a
 * date range and failure detail rows. adjustSummary merges another bean's figures into this one,
 * and compareTo lets beans be sorted by company.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a summary of received TLS reports.
 */
public class TlsReportBean implements Comparable<TlsReportBean> {
    private String companyName;
    private int successCount;
    private int failureCount;
    private int reportCount;
    private long startingDate;
    private long endingDate;
    /**
     * Each row is a String array indexed by the FDI_ constants; getFailureDetails returns this
     * live list, so callers can add rows directly.
     */
    private List<String[]> failureDetails = new ArrayList<String[]>();

    public final static int FDI_DESCRIPTION = 0;
    public final static int FDI_OCCURANCES = 1;
    public final static int FDI_SENDER = 2;
    public final static int FDI_RECEIVER = 3;

    public long getStartingDate() {
        return startingDate;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public List<String[]> getFailureDetails() {
        return failureDetails;
    }

    public long getEndingDate() {
        return endingDate;
    }

    public void setStartingDate(long startingDate) {
        this.startingDate = startingDate;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public String getStartDateStr() {
        return TGlob.formatDate(startingDate);
    }

    public void setEndingDate(long endingDate) {
        this.endingDate = endingDate;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    /**
     * Orders by company name alone, so both beans need a name set before sorting.
     */
    public int compareTo(TlsReportBean bean) {
        return companyName.compareTo(bean.companyName);
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getReportCount() {
        return reportCount;
    }

    public String getEndDateStr() {
        return TGlob.formatDate(endingDate);
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Adjust values based on another object's stats
     */
    public void adjustSummary(TlsReportBean bean) {
        // The range widens to cover both beans: this range 3 to 9 merged with 1 to 5 gives 1 to 9.
        if (endingDate < bean.endingDate) {
            endingDate = bean.endingDate;
        }

        if (startingDate > bean.startingDate) {
            startingDate = bean.startingDate;
        }

        failureCount += bean.failureCount;
        // Each merged bean adds exactly one report, whatever its own reportCount holds.
        reportCount++;
        successCount += bean.successCount;
        // Rows are appended by reference, so both beans then share the same array objects.
        failureDetails.addAll(bean.failureDetails);
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
