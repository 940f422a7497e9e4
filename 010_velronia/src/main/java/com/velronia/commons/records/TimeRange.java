/*
 * Holds a start and an end as long values; nothing checks that start comes before end.
 */
package com.velronia.commons.records;

public class TimeRange {

    private long start;
    private long end;

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

}
