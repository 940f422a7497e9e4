/*
 * Carries display data for one scheduled task entry: its task names and status plus run timing
 * values, all kept as preformatted strings so no parsing or formatting happens here.
 */
package com.velronia.xeams.bean;

import java.util.List;

public class ScheduledTaskInfoBean {
    /**
     * The setter keeps the caller's list reference and the getter returns that same reference, so
     * later changes to the list show through this bean.
     */
    private List<String> taskNames;
    private String statusStr;
    private String nextRunTime;
    private String lastRanAt;
    /**
     * The timing strings are stored independently; nothing checks that the maximum run time, its
     * occurrence and the last run agree with each other.
     */
    private String maxRunTime;
    private String totalTimeForLastRun;
    private String maxRunOccurredAt;

    public String getNextRunTime() {
        return nextRunTime;
    }

    public List<String> getTaskNames() {
        return taskNames;
    }

    public void setLastRanAt(String lastRanAt) {
        this.lastRanAt = lastRanAt;
    }

    public void setNextRunTime(String nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setTaskNames(List<String> taskNames) {
        this.taskNames = taskNames;
    }

    public String getTotalTimeForLastRun() {
        return totalTimeForLastRun;
    }

    public String getMaxRunTime() {
        return maxRunTime;
    }

    public void setMaxRunTime(String maxRunTime) {
        this.maxRunTime = maxRunTime;
    }

    public String getLastRanAt() {
        return lastRanAt;
    }

    public void setMaxRunOccurredAt(String maxRunOccurredAt) {
        this.maxRunOccurredAt = maxRunOccurredAt;
    }

    public String getMaxRunOccurredAt() {
        return maxRunOccurredAt;
    }

    public void setTotalTimeForLastRun(String totalTimeForLastRun) {
        this.totalTimeForLastRun = totalTimeForLastRun;
    }
}
