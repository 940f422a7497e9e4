/*
 * Records free and allocated heap from Runtime at construction, along with the maximum heap limit.
 * Used heap is derived as allocated minus free.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.graphs.SnapShotTimer;

public class GraphDataForMemory extends SnapShotTimer {

    private long freeMemory;

    private long allocatedMemory;

    private long maxMemory = Runtime.getRuntime().maxMemory();

    /**
     * The division happens on long values before widening to double, so MB figures are whole
     * numbers. For example, 5,767,168 bytes gives 5.0, not 5.5.
     */
    public double getUsedMemoryMB() {
        return getUsedMemory() / 1024 / 1024;
    }

    public long getAllocatedMemory() {
        return allocatedMemory;
    }

    /**
     * Replaces the limit that was read from Runtime when the object was created.
     */
    public void setMaxMemory(long available) {
        maxMemory = available;
    }

    public double getMaxMemoryMB() {
        return getMaxMemory() / 1024 / 1024;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setAllocatedMemory(long allocatedMemory) {
        this.allocatedMemory = allocatedMemory;
    }

    public double getAllocatedMemoryMB() {
        return getAllocatedMemory() / 1024 / 1024;
    }

    public GraphDataForMemory() {
        freeMemory = Runtime.getRuntime().freeMemory();
        allocatedMemory = Runtime.getRuntime().totalMemory();
    }

    public long getUsedMemory() {
        return allocatedMemory - freeMemory;
    }

}
