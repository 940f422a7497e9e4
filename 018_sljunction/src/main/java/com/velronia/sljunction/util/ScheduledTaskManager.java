package com.velronia.sljunction.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 * This is a utility object that will take task of running certain methods when
 * required. This object will be used by other tasks to run routines that may
 * not be called in intervals, but still needs to be called.
 */
public class ScheduledTaskManager {
    
	/**
	 * Milliseconds: 120000 ms is two minutes between runs.
	 */
	private static final int WAKEUP_TIME = 120000;
	
	private Vector registrants;

    private static ScheduledTaskManager singleton = null;

    /**
     * The constructor starts a worker thread right away, so each new instance adds another one.
     */
    public ScheduledTaskManager() {
        registrants = new Vector(10);
        worker();
    }

    public static ScheduledTaskManager getInstance() {
        if (singleton == null) {
            singleton = new ScheduledTaskManager();
        }
        return singleton;
    }

    public void register(ScheduledTask aTask) {
        registrants.add(aTask);

    }

    public void remove(ScheduledTask aTask) {
        registrants.remove(aTask);
    }

    /**
     * Synchronized so the worker's run and a direct call never overlap. A failing task is logged
     * and the rest still run.
     */
    public synchronized void runAllNow(boolean programTerminating) {
        for (int i = 0; i < registrants.size(); i++) {
            try {
                ScheduledTask aTask = (ScheduledTask) registrants.get(i);
                aTask.runScheduledTask(programTerminating);
                LoggingFW.log(10000, this, "Successfully ran a scheduled task for "
                        + aTask.getScheduledTaskName());
            }
            catch (Exception e) {
                LoggingFW.log(40000, this, "Error running scheduled task. " + e.getMessage());
            }
        }
    }

    private void worker() {
        Runnable task = new Runnable () {
            public void run() {
                while (true) {
                    
                	try {
                        // An interrupt is ignored; it only makes the tasks run early.
                        Thread.sleep(WAKEUP_TIME);
                    }
                    catch (InterruptedException ex) {}
                    
                    runAllNow(false);

                }
            }
        };
        
        // This thread never ends and is not marked daemon, so it can keep the JVM running.
        new Thread(task).start();
    }
}
