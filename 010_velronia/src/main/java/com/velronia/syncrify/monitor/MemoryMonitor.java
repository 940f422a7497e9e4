/*
 * Keeps a bounded history of memory snapshots. The singleton creates a ring buffer sized 30 and
 * registers itself with the watchdog, whose calls to runScheduledTask add a sample every tenth
 * run, and copySamples hands callers a separate list of the buffered samples.
 */
package com.velronia.syncrify.monitor;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.RingBuffer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;

import java.util.ArrayList;
import java.util.List;

import unnamed.G;

/**
 * Use this class to keep track of memory utilizations over time.
 */
public class MemoryMonitor implements ScheduledTask{

	private static MemoryMonitor instance = null;
	
	private RingBuffer<MemorySample> samples;
		
	@Override
	public String getScheduledTaskName(){ return G.L("");}	
	private int tickCount = 0;
	
	/**
	 * Returns without sampling or counting when enabled is true; otherwise tickCount values 0, 10,
	 * 20 and so on each add a sample.
	 */
	@Override
	public void runScheduledTask(boolean enabled) {
		if( enabled){
			return;
		}
		
		// Take a sample on every tenth run
		if( tickCount % 10 == 0){
			samples.add(new MemorySample());
		}
		
		tickCount++;
	}	
	
	/**
	 * Copies into a new list so callers iterate their own list while the watchdog keeps adding to
	 * the buffer.
	 */
	public List<MemorySample> copySamples(){
		int limit = samples.size();
		List<MemorySample> list = new ArrayList<MemorySample>();
		for (int i = 0; i < limit; i++) {
			MemorySample tmp = samples.get(i);
			list.add(tmp);
		}
		
		return list;
	}
	
	private MemoryMonitor(){
		try {
			samples =  new RingBuffer<MemorySample>(30);
			Watchdog.getInstance().addTask(this);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, G.L("") + e.getMessage());
		}
		
	}
	
	public static MemoryMonitor getInstance(){
		if( instance == null){
			instance = new MemoryMonitor();
		}
		
		return instance;
	}

}
