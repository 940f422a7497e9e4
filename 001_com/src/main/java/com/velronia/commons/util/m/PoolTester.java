/*
 * Interactive driver for the thread pool. It reads commands until the exit input, either printing
 * pool size, idle count and threads busy over a minute (oldest first), or dispatching that many
 * jobs. Each job borrows a pooled thread, gives it a handler that sleeps randomly then computes,
 * and interrupts it.
 */
package com.velronia.commons.util.m;

import com.velronia.commons.util.FileUtil;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Main program that demonstrates how to use our generic object pool to 
 * set up a thread pooling mechanism.
 *
 */
public class PoolTester {
	
	private void runCommands() {
		
		String str=null;
		while  ( !( str =  FileUtil.readInput(StringDecoder.decode(""), StringDecoder.decode("")) ).equals(StringDecoder.decode("")) ) {
			
			if ( str.equals(StringDecoder.decode("")) ) {
				
				System.out.println(StringDecoder.decode("")+ThreadPool.getInstance().size());
				System.out.println(StringDecoder.decode("")+ThreadPool.getInstance().countIdle());
				
				List<PoolEntry> stale = ThreadPool.getInstance().findStale(60000);
				Collections.sort(stale);
				int i = 0;
				for ( i = 0 ; i<stale.size() ; i++ ) {
					PoolEntry e = stale.get(i);
					System.out.println(StringDecoder.decode("")+FileUtil.formatTime(e.lastUsed)+StringDecoder.decode("")+e.toString());
				}
				
				continue;
			}

			try { 
				// Input that is neither the status command nor a number prints a message and
				// prompts again; a count of zero or less dispatches nothing.
				int numberOfCommands = Integer.parseInt(str);
				for ( int i = 0 ; i< numberOfCommands ; i++ ) {
					dispatchJob();
				}
			} catch(NumberFormatException ignore) {
				System.out.println(StringDecoder.decode(""));
			}
			
		}
	}
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		PoolTester pt = new PoolTester();
		pt.runCommands();
		System.exit(0);
	}
	
	/**
	 * This kicks off some work for the next free thread from the pool
	 * to attend to.
	 */
	public void dispatchJob() {
		
		ResultHandler handler = new ResultHandler () {
			@Override
			public void handle(Object anObject) {
				runJob();
			};
		};
		
		ThreadPool pool = ThreadPool.getInstance();
		if ( pool == null ) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		PooledThread aThread = (PooledThread)pool.borrow();
		// borrow gives null after its retries when every thread is busy and the pool is already at
		// its maximum size.
		if ( aThread == null ) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		aThread.setHandler(handler);
		aThread.setJob(null);
		// The interrupt wakes the thread from its wait, so it runs the handler and then returns
		// itself to the pool.
		aThread.interrupt();
		
	}
	
	private void runJob() {
		try {
			Thread.sleep(FileUtil.randomInt(20,5000));	// Simulate I/O Wait
		} catch(InterruptedException ignore) {} 
		
		/* Some meaningless calculation */
		int aGiven = FileUtil.randomInt(2,1000);
		int res = 1/(aGiven % 10);
	}
}
