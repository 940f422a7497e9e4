package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class TaskScheduler
{
    /**
     * Interval at which tasks need to be run
     */
    static int intervalMillis = 60 * 1000;
    private final static String EMPTY_STRING = "";
    boolean suspended;
    public final static int STATE_IDLE = 0;
    public final static int STATE_RUNNING = 1;
    private int state;
    /**
     * List of tasks that can be run. This vector is synchronized. All methods should remember that
     */
    private Vector<ScheduledTask> tasks;
    private static TaskScheduler instance = null;
    long lastStartTime;
    long lastDuration;
    long nextDeadline;
    long maxDuration;
    long maxDurationStart;

    /**
     * Returns the time at which the next run is scheduled
     */
    public long getNextDeadline()
    {
        return nextDeadline;
    }

    public void addTask(ScheduledTask scheduledTask)
    {
        tasks.add(scheduledTask);
    }

    /**
     * Maximum duration it took to run the tasks in milliseconds
     */
    public long getMaxDuration()
    {
        return maxDuration;
    }

    /**
     * length of the interval in milliseconds between two consecutive polls
     */
    public int getIntervalMillis()
    {
        return intervalMillis;
    }

    public void setSuspended(boolean suspended)
    {
        this.suspended = suspended;
    }

    /**
     * @return Returns the lastDuration.
     */
    public long getLastDuration()
    {
        return lastDuration;
    }

    // Only one can instantiate this class
    private TaskScheduler()
    {
        tasks = new Vector<ScheduledTask>(10);
        startMonitorThread();
    }

    public boolean waitUntilIdle(long maxWaitTime)
    {
        if (state != STATE_RUNNING)
            return true;
        long startTime = System.currentTimeMillis();
        while (state == STATE_RUNNING)
        {
            try
            {
                long duration = System.currentTimeMillis() - startTime;
                if (duration > maxWaitTime)
                {
                    return false;
                }
                Thread.sleep(200);
            } catch(InterruptedException e)
            {
                // Ignoring on purpose - Skip to the next iteration of the loop which will 
                // check for maximum wait time
            }
        }
        return true;
    }

    /**
     * Runs all tasks now instead of waiting for the next poll
     */
    public void runAllTasks()
    {
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        runTasks(false);
        LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    /**
     * Sets the interval between two runs in minutes
     */
    public static void setIntervalMinutes(int intervalInMinutes)
    {
        TaskScheduler.intervalMillis = intervalInMinutes * 60 * 1000;
    }

    public long getMaxDurationStart()
    {
        return maxDurationStart;
    }

    public static TaskScheduler getInstance()
    {
        if (instance == null)
            instance = new TaskScheduler();
        return instance;
    }

    public List<String> getTaskNames()
    {
        List<String> result = new ArrayList<String>(tasks.size());
        for (int i = 0; i < tasks.size(); i++)
        {
            ScheduledTask task = (ScheduledTask) tasks.get(i);
            result.add(task.getScheduledTaskName());
        }
        return result;
    }

    public String describeState()
    {
        String s = state == STATE_IDLE ? StringDecoder.decode("") : StringDecoder.decode("");
        if (suspended)
            s += StringDecoder.decode("");
        return s;
    }

    public long lastStartTime()
    {
        return lastStartTime;
    }

    public int getState()
    {
        return state;
    }

    public void removeTask(ScheduledTask task)
    {
        tasks.remove(task);
    }

    private void startMonitorThread()
    {
        this.state = STATE_IDLE;
        this.suspended = false;

        // Runs the tasks once per interval unless suspended
        Runnable monitorRunnable = new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        nextDeadline = System.currentTimeMillis() + intervalMillis;
                        Thread.sleep(intervalMillis);
                    } catch(InterruptedException e)
                    {
                    }
                    if (suspended == true)
                    {
                        LoggingFW.log(20000, this, StringDecoder.decode(""));
                        continue;
                    }

                    // Run tasks here
                    lastStartTime = System.currentTimeMillis();
                    runTasks(false);
                    lastDuration = System.currentTimeMillis() - lastStartTime;
                    if (lastDuration > maxDuration)
                    {
                        maxDuration = lastDuration;
                        maxDurationStart = lastStartTime;
                    }
                }
            }
        };

        // Now run the monitoring thread
        Thread monitorThread = new Thread(monitorRunnable);
        monitorThread.start();
    }

    /**
     * Calls the 'runScheduledTask' method on all registered tasks. The tasks are called in sequence.  A forced run
     * is skipped when the system property checked here is set.
     */
    public synchronized void runTasks(boolean forceRunNow)
    {
        String s = System.getProperty(StringDecoder.decode(""));
        if (s != null && forceRunNow == true)
            return;

        state = STATE_RUNNING;
        LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));
        for (int i = 0; i < tasks.size(); i++)
        {
            try
            {
                ScheduledTask sTask = (ScheduledTask) tasks.get(i);
                if (sTask == null)
                {
                    continue;
                }
                if (forceRunNow)
                {
                    LoggingFW.log(20000, this, StringDecoder.decode("") + sTask.getScheduledTaskName() + StringDecoder.decode(""));
                }
                LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + sTask.getScheduledTaskName());
                sTask.runScheduledTask(forceRunNow);
                LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + sTask.getScheduledTaskName());
            } catch(Throwable t)
            {
                // Continue with the next task.  Just log the fact.  We don't want the whole scheduler to go down 
                // because of an exception in one of the task
                LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage(), t);
            }
        }
        state = STATE_IDLE;
    }
}
