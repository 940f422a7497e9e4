/*
 * Contract for work the scheduled task manager runs repeatedly.
 */
package com.velronia.sljunction.util;

public interface ScheduledTask {
    public String getScheduledTaskName();

    public void runScheduledTask(boolean programTerminating);
}
