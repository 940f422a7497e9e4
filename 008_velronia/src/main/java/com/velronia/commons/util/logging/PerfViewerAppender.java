/*
 * A log4j appender that parses each event's rendered message, a comma-separated record, into a
 * PerformanceInfo. It then passes that object to the viewer given at construction. It uses no
 * layout.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Parses each comma separated log record into a PerformanceInfo and passes it to the PerformanceViewer.
 */
public class PerfViewerAppender extends AppenderSkeleton {

    /**
     * Receives every parsed record, one addRecord call per event.
     */
    PerformanceViewer myViewer;

    public PerfViewerAppender(PerformanceViewer aViewer) {
        myViewer = aViewer;
    }

    protected void append(LoggingEvent event) {
        myViewer.addRecord(toPerformanceInfo(event.getRenderedMessage()));
    }

    private PerformanceInfo toPerformanceInfo(String aRecord) {
        // Only the first ten comma-delimited fields are stored, and indexes 3, 7 and 9 are not
        // read.
        String[] tempResult = new String[10];
        StringBuffer tempBuf = new StringBuffer(512);
        int curIndex = 0;

        // Splits the first ten fields on commas; the rest is kept as the message
        for (int i=0; i<aRecord.length(); i++) {
            // Trace: "ip,100,250,x,main,3,150,y,Foo,z,hi, there" fills slots 0 to 9 with ip
            // through z. Once curIndex reaches 10, later commas are kept, so the message becomes
            // "hi, there".
            if (aRecord.charAt(i) == ',' && curIndex < 10) {
                tempResult[curIndex] = tempBuf.toString().trim();
                curIndex++;
                tempBuf.setLength(0);
            } else {
                tempBuf.append(aRecord.charAt(i));
            }
        }

        // Field 5 is parsed as an int and field 6 as a long. A record with fewer than seven fields
        // leaves a null here and the parse throws.
        PerformanceInfo sentInfo = new PerformanceInfo(Integer.parseInt(tempResult[5]), Long.parseLong(tempResult[6]));
        // The same class name and trailing message are used for both the enter and exit sides.
        sentInfo.setEnterClassName(tempResult[8]);
        sentInfo.setEnterMessage(tempBuf.toString().trim());
        sentInfo.setExitClassName(tempResult[8]);
        sentInfo.setExitMessage(tempBuf.toString().trim());
        sentInfo.setSourceIP(tempResult[0]);
        sentInfo.setThreadName(tempResult[4]);
        // Fields 1 and 2 hold the enter and exit times as long values.
        sentInfo.setEnterTime(Long.parseLong(tempResult[1]));
        sentInfo.setExitTime(Long.parseLong(tempResult[2]));

        return sentInfo;
    }

    public boolean requiresLayout() {
        return false;
    }

    public void close() {}
}
