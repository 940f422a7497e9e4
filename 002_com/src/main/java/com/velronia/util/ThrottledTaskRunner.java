package com.velronia.util;

import com.velronia.crypto.AppCheckedException;
import com.velronia.task.ErrorHandler;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

/**
 * This class helps in running NamedCounter tasks in different threads. To use
 * this class, instantiate this object and pass a handler that runs each task and a number that represents maximum 
 * number of concurrent threads. 
 * <p> You can also use a maximum number of 0 (zero), and this class will act as a simple class - which will run 
 * the tasks serially in current thread. 
 */
public class ThrottledTaskRunner{
	private static final String LOG_TAG = "CustomSyncrifyThreader";
	private int maxConcurrent;
	private int taskSequence;
	String threadName = ""; 
	int activeCount; 
	String lock = "Mutex"; 
	ErrorHandler handler; 

	/**
	 * Constructor
	 * 
	 * @param errorHandler Handler that runs the submitted tasks. 
	 * @param maxConc Maximum number of concurrent threads to use. 
	 * @throws AppCheckedException if maxConc is negative
	 */
	public ThrottledTaskRunner(ErrorHandler errorHandler, int maxConc) throws AppCheckedException{
		if (maxConc < 0) throw new AppCheckedException(StringDecoder.decode(""));
		handler = errorHandler; 
		maxConcurrent = maxConc;
		activeCount = 0; 
		taskSequence = 0; 
	}
	
	/**
	 * Gets number of active threads running concurrently
	 */
	public int getActiveCount(){
		return activeCount; 
	}

	/**
	 * Gets the prefix used when naming the task threads
	 */
	public String getThreadName(){
		return threadName; 
	}
	
	/**
	 * Sets the prefix used when naming the task threads
	 */
	public void setThreadName(String s){
		threadName = s; 
	}

	/**
	 * Waits till threads finish. Use this method to
	 * block until all tasks are done. 
	 * 
	 * @param maxWaitInMillis Maximum millis to wait.  
	 */
	@SuppressWarnings("boxing")
	public void waitForIdle(long maxWaitInMillis){
		long start = System.currentTimeMillis(); 
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		while(activeCount>0){
			try {
				Thread.sleep(500);
				if ((maxWaitInMillis>0) && (System.currentTimeMillis()>(start + maxWaitInMillis))){
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatDuration(maxWaitInMillis)).append(StringDecoder.decode("")).toString());
					break; 
				}
			} catch (InterruptedException e) {
				// DO NOTHING. 
			}
		}
		LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatDuration(System.currentTimeMillis()-start)).toString());
	}
	
	
	/**
	 * Submits a task to run in another thread. If maximum number of threads has been utilized, 
	 * then it will wait for a slot to be open and then attempts to submit the task. This method 
	 * is blocking. 
	 * 
	 * @param r Task to submit
	 */
	public void submit(final NamedCounter r){
		if (maxConcurrent==0){
			handler.handleError(r);
			return; 
		}
		while (true){
			if (activeCount < maxConcurrent) break; 
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				//DO NOTHING 
			}
		}
		runTask(r);
	}
	

	private void runTask(final NamedCounter task){
		synchronized(lock){
			activeCount++;
			taskSequence++;
			task.setValue(taskSequence);
		}
		Runnable r = new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setName(new StringBuilder(String.valueOf(threadName)).append(task.value).toString());
				LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName()).toString());
				try {
					handler.handleError(task);
				} catch(Throwable t){
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString(), t);;
				} 
				synchronized(lock){
					activeCount --;
				}
				LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName()).toString());
			}
		};
		Thread t = new Thread(r);
		t.start(); 
	}
	
	
}
