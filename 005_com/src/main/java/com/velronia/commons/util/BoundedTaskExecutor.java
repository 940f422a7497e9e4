package com.velronia.commons.util;

import com.velronia.commons.callbacks.ResultHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringCodeFW;

/**
 * Runs tasks through a result handler, with at most a given number of threads
 * running at once. With a limit of zero, tasks run in the caller's thread.
 */
public class BoundedTaskExecutor {
	
   private static final String THREAD_GROUP_NAME ="CustomSyncrifyThreader";
	ResultHandler executor; 
	private int taskCounter;
	private int maxThreads;
	int activeCount;
	String name = "";
	String lock  = "Mutex";
	
	public void submit(final NamedThreadHolder task) {
		if(maxThreads==0) {
			executor.handle(task);
		} else {
			while(true) {
				if(this.activeCount < maxThreads) {
					startTask(task);
					break;
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// keep waiting for a free slot
					}
				}
			}
		}
	}
	
	public void setName(String inName) {
		this.name = inName;
	}
	
	private void startTask(final NamedThreadHolder task) {
		
		synchronized (lock) {
			activeCount++;
			
			/* 
			 * The task index is taken from a counter updated under the lock,
			 * so each task gets its own index.
			 */
			task.setIndex(++taskCounter);
		}
		
		new Thread(
			new Runnable() {
			public void run() {
				Thread.currentThread().setName(name + task.index);
				LoggingFW.log(
				   10000, 
				   THREAD_GROUP_NAME,  
				   StringCodeFW.getAsciiString("") + Thread.currentThread().getName());
				try {
					executor.handle(task);
				} catch (Throwable e) {
                  LoggingFW.log(
                     40000, this, 
                     StringCodeFW.getAsciiString("") + e.getMessage(), 
                     e);
				}
				
				synchronized (lock) {
					activeCount--;
				}
				LoggingFW.log(
                  10000, 
                  THREAD_GROUP_NAME,  
                  StringCodeFW.getAsciiString("") + Thread.currentThread().getName());
			}
		}).start();
		
	}
	
	/**
	 * Creates a bounded task executor that allows only maxThreads to run simultaneously.
	 * If the number of threads exceed the max, the pool sleeps in a loop until it can start 
	 * the next one. 
	 * 
	 * @param inExecutor
	 *   The result handler that runs each task.
	 * @param maxThreads
	 *   Maximum number of threads allowed. If zero, the execution will be sequential.
	 * @throws InvalidInputException
	 *   Thrown if maxThreads is negative.
	 */
	public BoundedTaskExecutor(ResultHandler inExecutor, int maxThreads) throws InvalidInputException {
		if (maxThreads < 0) {
			throw new InvalidInputException(StringCodeFW.getAsciiString(""));
		}
		this.executor = inExecutor;
		this.maxThreads = maxThreads;
		activeCount = 0;
		taskCounter = 0;
	}
	
	public String getName() {
		return name;
	}
	
	public int getActiveCount() {
		return activeCount;
	}

   /**
    * Waits until running threads complete. 
    * @param waitTime
    *   Maximum number of milliseconds to wait. Set the parameter 
    *   to a non-positive number (such as zero or -1) to disable the timeout. 
    */
   public void awaitCompletion(long waitTime) {		
		long startTime = System.currentTimeMillis();
      LoggingFW.log(
         10000, 
         THREAD_GROUP_NAME,  
         StringCodeFW.getAsciiString(""));
      while(activeCount > 0) {
			try {
				Thread.sleep(500);
				if(waitTime > 0 && System.currentTimeMillis() > startTime + waitTime) {
               LoggingFW.log(
                  30000, 
                  this, 
                  StringCodeFW.getAsciiString("") + CommonUtil.formatDuration(waitTime) + StringCodeFW.getAsciiString(""));
					break;
				}
			} catch (InterruptedException e) {
				// keep waiting
			}
		}
      LoggingFW.log(
         10000, 
         THREAD_GROUP_NAME,  
         StringCodeFW.getAsciiString("") + CommonUtil.formatDuration(System.currentTimeMillis() - startTime));
		
	}
	
}
