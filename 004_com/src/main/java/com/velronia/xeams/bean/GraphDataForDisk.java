/*
 * Records the free and total space for one file system path when it is constructed, and derives
 * used space as total minus free.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.graphs.SnapShotTimer;

import java.io.File;

import unnamed.StringDecoder;

public class GraphDataForDisk extends SnapShotTimer {

    protected long totalDisk;

    protected long freeDisk;

    public long getUsedDisk() {
        return totalDisk - freeDisk;
    }

    public void setFreeDisk(long freeDisk) {
        this.freeDisk = freeDisk;
    }

    public long getFreeDisk() {
        return freeDisk;
    }

    public void setTotalDisk(long totalDisk) {
        this.totalDisk = totalDisk;
    }

    public long getTotalDisk() {
        return totalDisk;
    }

    /**
     * A null path leaves both values at 0, so used space reads 0.
     */
    public GraphDataForDisk(File path) {
        if (path == null) {
            return;
        }

        freeDisk = path.getFreeSpace();
        totalDisk = path.getTotalSpace();
    }

    public GraphDataForDisk() {
        this(new File(System.getProperty(StringDecoder.decode(""))));
    }

}
