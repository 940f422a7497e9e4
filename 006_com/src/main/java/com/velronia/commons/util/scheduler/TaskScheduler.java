package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Schedules specified tasks to be executed periodically every "n"
 * minutes
 */
public class TaskScheduler {

	private Vector<ScheduledTask>	tasks = new Vector<ScheduledTask>(10);
	private int state;
	boolean paused;

	/**
	 * Specifies whether the scheduler is active or not
	 */
	public static final int	STATE_IDLE	 = 0;
	public static final int	STATE_RUNNING	 = 1;  

	/**
	 * Default scheduling interval
	 */
	static int interval = 1000 * 60; // 1 minute

	long nextRunTime;

	long lastRunDuration;
	long lastRunStart;
	long longestRunStart;
	long maxRunTime;

	private static final String emptyText    = "";

	private static TaskScheduler instance = null;

	/**
	 * Runs the scheduled tasks once and waits for all of them 
	 * to finish.
	 */
	public void runTasksOnce() {

		LoggingFW.log( 20000, this, StringDecoder.decode("") );
		runTasks( false );
		LoggingFW.log( 20000, this, StringDecoder.decode("") );
	}

	/**
	 * Waits for the task execution thread to finish THEN returns. If the
	 * task execution thread is already stopped, this method just returns
	 * 
	 * @param maxWaitMS maximum time to wait in milliseconds
	 * @return True if the task execution is finished
	 */
	public boolean waitUntilIdle( long maxWaitMS ) {
		if ( this.state != STATE_RUNNING ) {
			return true;
		}

		long startTime = System.currentTimeMillis();
		while ( this.state == STATE_RUNNING ) {
			try {
				if ( (System.currentTimeMillis() - startTime) > maxWaitMS ) {
					return false;
				}
				Thread.sleep(200 );	
			} catch ( InterruptedException e1 ) {
			}
		}
		return true;
	}

	/**
	 * Specifies how often (in minutes) this thread should run
	 * @param minutes interval in minutes
	 */
	public static void setIntervalMinutes( int minutes ) {
		TaskScheduler.interval = 1000 * 60 * minutes;
	}

	/**
	 * Adds a new task to be scheduled
	 * @param task task to add
	 */
	public void addTask( ScheduledTask task ) {
		this.tasks.add( task );
	}

	public void removeTask( ScheduledTask task ) {
		this.tasks.remove( task );
	}

	/**
	 * Returns a list of task names
	 * @return names of the scheduled tasks
	 */
	public List<String> getTaskNames() {
		List<String> tNames = new ArrayList<String>( this.tasks.size() );
		for ( int i = 0; i <this.tasks.size(); i++ ) {
			final ScheduledTask task = this.tasks.get( i );
			tNames.add( task.getScheduledTaskName() );
		}
		return tNames;
	}

	/**
	 * Returns the current running state
	 * @return STATE_IDLE or STATE_RUNNING
	 */
	public int getState() {
		return this.state;
	}

	/**
	 * Runs all the tasks specified once and immediately
	 */
	public synchronized void runTasks( boolean verbose ) {
		
		if ( System.getProperty( StringDecoder.decode("") ) != null && verbose ) {
			// verbose runs are skipped when this system property is set
			return;
		}
		
		this.state = STATE_RUNNING;
		LoggingFW.log( 10000, emptyText, StringDecoder.decode("") );

		for ( int i = 0; i <this.tasks.size(); i++ ) {
			try {
				final ScheduledTask task = this.tasks.get( i );
				if ( task != null ) {
					if ( verbose ) {
						LoggingFW.log( 20000, this, new StringBuilder(StringDecoder.decode("")).append(task.getScheduledTaskName()).append(StringDecoder.decode("")).toString() );
					}
					
					LoggingFW.log( 10000, emptyText, new StringBuilder(StringDecoder.decode("")).append(task.getScheduledTaskName()).toString() );
					task.runScheduledTask( verbose );
					LoggingFW.log( 10000, emptyText, new StringBuilder(StringDecoder.decode("")).append(task.getScheduledTaskName()).toString() );
				}
			} catch ( Throwable e ) {
				LoggingFW.log( 40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e );
			}
		}
		this.state = STATE_IDLE;
	}

	/**
	 * Creates a instance of this class, or returns the one that has been already created
	 * @return the shared scheduler
	 */
	public static TaskScheduler getInstance() {
		if ( instance == null ) {
			instance = new TaskScheduler();
		}
		return instance;
	}

	private TaskScheduler() {
		startTimerThread();
	}

	public long getLongestRunStart() {
		return longestRunStart;
	}

	public void setPaused( boolean paused ) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public String getStatus() {
		String sStatus = emptyText;

		if ( state == STATE_IDLE ) {
			sStatus = StringDecoder.decode("");
		} else {
			sStatus = StringDecoder.decode("");
		}

		if ( paused ) {
			sStatus += StringDecoder.decode("");
		}

		return sStatus;
	}

	public int getInterval() {
		return interval;
	}

	public long getLastRunDuration() {
		return lastRunDuration;
	}

	public long getLastRunStart() {
		return lastRunStart;
	}

	public long getNextRunTime() {
		return nextRunTime;
	}

	public long getMaxRunTime() {
		return maxRunTime;
	}

	/**
	 * Starts a new thread for scheduler timer
	 */
	private void startTimerThread() {
		this.state = STATE_IDLE;
		this.paused = false;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				for ( ;; ) {
					
					Thread.currentThread().setName( StringDecoder.decode("") );
					nextRunTime = System.currentTimeMillis() + interval;
					try {
						Thread.sleep(interval );	
					} catch ( InterruptedException e1 ) {
						// wakeup	
					}
					if ( paused ) {
						LoggingFW.log( 20000, this, StringDecoder.decode("") );
						continue;
					}
					
					lastRunStart = System.currentTimeMillis();
					runTasks( false );
					lastRunDuration = System.currentTimeMillis() - lastRunStart;
					if ( lastRunDuration > maxRunTime ) {
						maxRunTime = lastRunDuration;
						longestRunStart = lastRunStart;
					}
				}
			}
		};
		final Thread t = new Thread( r );
		t.start();
	}
}
