package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <b>Task Scheduler</b>
 *  <br><br>The ScheduledTaskManager is responsible for running scheduled tasks as needed. Please refer to ScheduledTask interface for more details.
 *  
 */
public class ScheduledTaskManager {
	private static int wakeupTime = 1 * 1000 * 60; // Wake up every minute and take action if needed
	
	private static ScheduledTaskManager singleton = null;
	private Vector<ScheduledTask> registrants = new Vector<ScheduledTask>( 10 );
	private long lastRanAt, totalTimeForLastRun, maxRunTime, maxRunOccurredAt, nextRunTime;
	private boolean suspended; // Whether the task scheduler is suspended.  This prevents all scheduled tasks from running.
	private static final String LOG_STR="VelroniaTaskScheduler";

	public final static int IDLE = 0, RUNNING = 1;
	private int status; // status: 0 --> idle, 1 --> running
	
	private ScheduledTaskManager() {
		// Starting the worker here means the first run comes one full interval after the first
		// getInstance call.
		worker();
	}
	
	public void forceRun() {
		LoggingFW.log( 20000, this, "Forcing scheduled tasks to run." );
		runAllNow( false );
		LoggingFW.log( 20000, this, "Forced scheduler completed" );
	}
	
	public static ScheduledTaskManager getInstance() 	{
		if (singleton == null) 
			singleton = new ScheduledTaskManager();
		return singleton;
	}
	
	/**
	 * Helps query for names of all tasks that have been scheduled <br>
	 */
	public List<String> getNamesOfScheduledTasks( ){
		List<String> answer = new ArrayList<String>( registrants.size( ));
		for(int i = 0; i < registrants.size(); i++) {
			answer.add(registrants.get(i).getScheduledTaskName( ));
		}
		return answer;
	}

	/**
	 * Provides the last time when the scheduled tasks were ran. This information is useful to find out if the TaskScheduler is running and on schedule <br>
	 */
	public long getLastRanAt( ){
		return lastRanAt;
	}

	/**
	 * Helps determine the time when scheduler took longest to run. This is useful to tune the WakeUpTime <br>
	 */
	public long getMaxRunOccurredAt( ) {
		return maxRunOccurredAt;
	}

	/**
	 * Helps reveal the maximum time taken for to run one iteration. This is useful to tune the WakUpTime. <br>
	 */
	public long getMaxRunTime( ) {
		return maxRunTime;
	}

	/**
	 * Helps find out when the next run is going to occur. This value is calculated as ...<br>
	 * 
	 * $ nextRunTime = time the scheduler went to sleep + WakeupTime<br>
	 * 
	 * <br>
	 * @return long.  Next Run Time based on the configured interval
	 */
	public long getNextRunTime( ) {
		return nextRunTime;
	}

	/**
	 * Provides the current status of the task scheduler. See constants IDLE and RUNNING <br>
	 */
	public int getStatus( ) {
		return status;
	}
	

	/**
	 * Provides the status of the task scheduler in String format. See constants IDLE and RUNNING <br>
	 */
	public String getStatusStr( ){
		// Any status other than IDLE reads as "Running".
		String answer = status == IDLE ? "Idle" : "Running";
		if ( suspended )
			 answer += " (SUSPENDED)";
		return answer;
	}

	/**
	 * Helps find out how long the scheduler took to run its course <br>
	 */
	public long getTotalTimeForLastRun() {
		return totalTimeForLastRun;
	}

	/**
	 * provides the value to be used as a wakeup time in milli seconds <br>
	 */
	public int getWakeUpInterval( ){
		return wakeupTime;
	}

    /**
     * Returns whether this scheduler is suspended so the tasks are not executed at all
     */
	public boolean isSuspended( ){
		return suspended;
	}
    /**
     * Helps register a task that implements ScheduledTask with this manager
     * @param aTask
     */
	public void register( ScheduledTask aTask) {
		registrants.add(aTask);
	}
	
	public void remove( ScheduledTask aTask ){
		registrants.remove( aTask );
	}
	
	/**
	 * Runs all scheduled tasks now
	 */
	public synchronized void runAllNow( boolean programTerminating ) {
		// If we are under the junit and if the program is terminating then get out of here
		if ( System.getProperty("running.under.junittest") != null && programTerminating )
			return;
		
		// Synchronized, so a forced run and the worker's periodic run never overlap. status is
		// what waitForTasksToComplete polls.
		status = RUNNING;
		LoggingFW.log( 10000, LOG_STR, "Running task scheduler" );

		// Reads the size on every pass, so tasks registered during a run are picked up in the same
		// pass.
		for(int i = 0; i < registrants.size(); i++) {
			try {
				ScheduledTask aTask = registrants.get(i);
				if ( aTask != null ) {
					if ( programTerminating ){
						LoggingFW.log( 20000, this, "Running '" + aTask.getScheduledTaskName() + "' before terminating..." );
					}
					LoggingFW.log( 10000, LOG_STR, "About to run task " + aTask.getScheduledTaskName() );
					aTask.runScheduledTask(programTerminating);
					LoggingFW.log( 10000, LOG_STR, "Successfully ran a scheduled task: " + aTask.getScheduledTaskName());
				}
				
				// One failing task must not stop the others
			} catch ( Throwable e ) { 
				LoggingFW.log( 40000, this, "Error running scheduled task. " + e.getMessage(), e );
			}
		}
		// Because every task failure is caught above, status returns to IDLE after each run.
		status = IDLE;
	}
	
	/**
	 * Helps set the wakeup time in minutes for the task scheduler to run its tasks
	 * @param minutes
	 */
	public static void setWakeupTime( int minutes ){
		// Converts minutes to milliseconds in int arithmetic, so 5 gives 300000. Values above
		// 35791 minutes overflow int. The new value takes effect once the current sleep ends.
		wakeupTime = minutes * 1000 * 60;
	}

	/**
	 * helps suspend task scheduler from running any scheduled tasks altogether
	 * @param b a boolean value indicating whether to suspend. true --> suspend.  
	 */
    public void setSuspension(boolean b) {
		suspended = b;
	}
	
    /**
     * Runs this scheduler in its own thread
     */
	private void worker() {
		status = IDLE;
		suspended = false;
		
		Runnable task = new Runnable() {
			public void run() {
				for( ;;) { // forever
					Thread.currentThread().setName( "TaskScheduler" );
					// Computed before sleeping, so it marks the end of this sleep, not the end of
					// the next run.
					nextRunTime = System.currentTimeMillis() + wakeupTime;
					try {
						Thread.sleep( wakeupTime ); 
					} catch(InterruptedException ex ) {
						// Ignore
					}

					// Suspension is checked only after waking, so the loop keeps cycling and
					// updating nextRunTime. No task runs until suspension is lifted.
					if ( suspended ) {
						LoggingFW.log( 20000, this, "Scheduler is suspended" );
						continue;
					}

					lastRanAt = System.currentTimeMillis();
					runAllNow( false );
					
					// Measures only worker-driven runs. A forced run is not timed, but a worker
					// run that waits on the lock for one counts that wait.
					totalTimeForLastRun = System.currentTimeMillis() - lastRanAt;
					if ( totalTimeForLastRun > maxRunTime ){
						maxRunTime = totalTimeForLastRun;
						maxRunOccurredAt = lastRanAt;
					}

				}
			}
		};
		new Thread( task).start();
	}
	
	
	/**
	 * timeout is in milliseconds and is checked every 200 ms, so it can overshoot by up to that
	 * much. Returns true at once when idle, and false only if a run is still going when time is
	 * up.
	 */
	public boolean waitForTasksToComplete( long timeout ){
		if ( status != RUNNING )
			 return true;
		
		long startTime = System.currentTimeMillis( );
		while ( status == RUNNING ){
			try {
				if ( System.currentTimeMillis() - startTime > timeout ){ // Time limit exceeded
					return false;
				}
				Thread.sleep( 200 );
			} catch ( InterruptedException e) {
				// Ignore
			}
		}
		return true;
	}

}
