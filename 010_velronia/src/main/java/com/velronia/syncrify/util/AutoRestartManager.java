package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.ShutdownManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>
 * This class restarts the application at a preset time of day.
 * </p>
 * 
 * <p>
 * A watcher thread checks every 20 seconds. A restart happens only if the
 * application was started before today, the restart time of today has been
 * reached, and either no jobs are running or the padding time after the
 * restart time has passed.
 * </p>
 */
public class AutoRestartManager {

	/** The application startup time. It is set when this class is instantiated */
	long startTime = System.currentTimeMillis();
	
	/** Name of the system property that overrides the number of running jobs */
	static final String jobCountProperty = "simulated.job.count";
	
	/** Restart time expressed in milliseconds */
	private long restartTimeMillis;

	/** Name of the system property that overrides the current time */
	static final String simulatedTimeProperty = "simulated.current.time";

	/** Singleton */
	private static AutoRestartManager instance = null;

	/**
	 * <p>This method checks all the preconditions for a restart and returns true if everything 
	 * is ready to go (restart time is reached, no jobs are running or padding has passed).
	 * 
	 * <p>It looks up the system property 'simulated.job.count' to determine the number of jobs, 
	 * if it's explicitly set.
	 * 
	 * <p>It looks up the system property 'simulated.current.time' to determine the current time, 
	 * if it's explicitly set.
	 * @param startTime Consider restarting only if the application was started before the
	 * start of the current day
	 * @param restartTime The restart time
	 * @return true if restart should commence, false if not.
	 */
	boolean shouldRestart(long startTime, long restartTime){
		// see if restart should commence
		if (restartTime <= 0){
			return false;
		}

		long currentTime = System.currentTimeMillis();
		
		// See if there's a simulated current time mentioned
		if (System.getProperty(simulatedTimeProperty) != null) {
			currentTime = Long.parseLong(System.getProperty(simulatedTimeProperty));
		} 
		
		long startOfDay 		= CommonUtil.getStartOfDay(currentTime) ;
		long restartMillis 	= restartTime - startOfDay ;
		long currentMillis 	= currentTime - startOfDay ;
		
		// If application was started today, don't bother
		if (startTime > startOfDay) {
			return false ;
		}
		
		// If it's not yet the time to run, then don't bother.
		if ( currentMillis < restartMillis) {
			return false ;
		}

		int runningJobs = SessionRegistry.getInstance().countSessions(true) ;
		
		// See if a simulated job count was presented
		if (System.getProperty(jobCountProperty) != null) {
			runningJobs = Integer.parseInt(System.getProperty(jobCountProperty));
		}
		
		// No running jobs, go ahead, time to restart
		if (runningJobs == 0){
			return true;
		}

		// See if it's beyond padding minutes, then we should restart but be sure to log it.
		long paddingMillis = CommonUtil.parseIntOr(System.getProperty("auto.restart.padding.in.minutes", unnamed.G.L("")), 120) * 60 * 1000l;
		if (currentTime > restartTime + paddingMillis){
			// Log the padding that was applied
			LoggingFW.log(20000, this, new StringBuilder(unnamed.G.L("")).append(System.getProperty("auto.restart.padding.in.minutes", unnamed.G.L(""))).append(unnamed.G.L("")).toString());
			return true;
		}
		
		return false;
	}

	/**
	 * Triggers the restart
	 */
	private void triggerRestart(){
		// Restart
		LoggingFW.log(20000, this, unnamed.G.L(""));
		
		ShutdownManager.getInstance().requestRestart(unnamed.G.L(""));
	}
	
	/**
	 * Extracts the restart time in milliseconds from the system property and caches it in instance property.
	 * Absence of restart time is not logged and it's a normal case where restarting is not needed.
	 */
	private void loadRestartTime() {
		restartTimeMillis = 0l;

		// See what it's set to
		String timeString = System.getProperty("auto.restart.time", "0");
		if (timeString == null || timeString.equals("0") || CommonUtil.parseIntOrDefault(timeString, 0) <= 0){
			return;
		}

		long hourMillis = parseRestartTime(timeString);
		if (hourMillis > 0){
			restartTimeMillis = hourMillis;
		}
		
	}

	/**
	 * @return true if it's scheduled, false if not
	 */
	public boolean isRestartScheduled() {
		if (restartTimeMillis > 0) {
			return true;
		} else {
			return false;
		}
	} 
	
	/** 
	 * Returns the singleton instance, creating it if needed.
	 */
	public static AutoRestartManager getInstance(){
		if (instance==null){
			instance = new AutoRestartManager();
		}
		return instance;
	}
	
	/** 
	 * Prevents anyone else from instantiating this class. Loads the restart time and, if restart 
	 * is turned on, starts the watcher thread.
	 */
	private AutoRestartManager(){
		loadRestartTime(); 
		
		if (restartTimeMillis > 0){
			startRestartWatcher() ;
			LoggingFW.log(20000, this, new StringBuilder(unnamed.G.L("")).append(System.getProperty("auto.restart.time", "0")).toString()) ;
		}
	}
	
	/**
	 * Starts the watcher thread that would check every 20 seconds to see if
	 * the time is right to restart
	 */
	private void startRestartWatcher(){

		Runnable run = new Runnable(){
			
			@Override
			public void run() {
				
				try {
					Thread.currentThread().setName(unnamed.G.L("")) ;
					while (true) {
						CommonUtil.sleep(20000);
						if (shouldRestart(startTime, CommonUtil.getStartOfDayMillis() + restartTimeMillis)) { triggerRestart() ; }
					}
					
				} catch (Throwable t) {
					LoggingFW.log(40000, this, new StringBuilder(t.getClass().getName()).append(unnamed.G.L("")).toString()) ;
				}
					
			}
		};
		
		
		// Start the thread
		Thread thr = new Thread(run);
		thr.start();
	}

	/**
	 * <p>Given a restart time such as "1215", we parse it into the time of day milliseconds. Notice, the
	 * date part is ignored only the time of the day is obtained. If the value is either not numeric or 
	 * does not conform to the expected format, then we return 0.</p> 
	 * 
	 * @param restartTime time of day such as 1503 or 0234
	 * @return returns the time of the day expressed in milliseconds. If value is wrong or invalid, returns 0
	 */
	long parseRestartTime(String restartTime) {

		// Make sure the value fits within range to avoid confusions
		int value = CommonUtil.parseIntOrDefault(restartTime, 0);
		if ( value <= 0 || value > 2359) {
			return 0;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(unnamed.G.L(""));
			
		try {
			Date date = sdf.parse(restartTime);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			int hours = gc.get(GregorianCalendar.HOUR_OF_DAY);
			int min   = gc.get(GregorianCalendar.MINUTE);

			return (hours * 60 * 60 * 1000l) + (min * 60 * 1000l) ;
			
		} catch (ParseException pe) {
			return 0;
		}
	}

}
