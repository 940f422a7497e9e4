package com.velronia.commons.util.scheduler;

public interface ScheduledTask {

    public String getScheduledTaskName();

    /**
     * The method to run when invoked from the scheduler
     *
     * @param force True if force starting the task.
     */
    public void runScheduledTask(boolean force);

}
