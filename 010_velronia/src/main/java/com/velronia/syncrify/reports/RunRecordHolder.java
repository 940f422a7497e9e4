package com.velronia.syncrify.reports;

import com.velronia.syncrify.bean.LastRunRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two lists: records for tasks that were actually executed, and pending
 * records for tasks pending execution
 *
 */

public class RunRecordHolder {
    private List<LastRunRecordBean>	records;         		// Records for the tasks actually executed
    private List<LastRunRecordBean>	pendingRecords;         // Records for tasks pending execution

    /**
     * Record holder
     */
    public RunRecordHolder() {
        this.records = new ArrayList<LastRunRecordBean>();
        pendingRecords = new ArrayList<LastRunRecordBean>();
    }

    /**
     * Returns list of "row result" for all tasks that were executed
     */
    public List<LastRunRecordBean> getRecords() {
        return records;
    }

    /**
     * Returns pending records
     */
    public List<LastRunRecordBean> getPendingRecords() {
        return pendingRecords;
    }
}
