package com.velronia.commons.util.scheduler;

public interface ScheduledTask
{
    /**
     * This method is called by the task scheduler to run a particular task in regular intervals.
     * The 'forcedRun' parameter is passed on from the scheduler's runTasks call.
     */
    public void runScheduledTask(boolean forcedRun);

    public String getScheduledTaskName();
}
