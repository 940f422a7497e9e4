package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.RingBuffer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.ActiveJobBean;

import java.util.ArrayList;
import java.util.List;

/**
 * This class samples the number of active jobs and stores the history in a
 * ring buffer.
 * 
 * A thread is started at start up which takes a sample of jobs every 5 seconds.
 * 
 * The history can be summarized into buckets of 5 minutes holding the maximum
 * and the sum of transfers, or into overall maximum and average values.
 */
public class ThroughputMonitor {
	static String disableProperty = "";
	
	private static ThroughputMonitor instance = null;	
	
	private RingBuffer<IntRange> samples;
	
	final int sampleIntervalMillis = 5 * 1000 ;				// How often we sample
	final int historySize = FileUtil.parseInt(
			System.getProperty(unnamed.G.L(""), 
					unnamed.G.L("")), 17280);	// 24 hours X 60 minutes/hr X 60 seconds/min / 5 seconds
	
	private long lastSampleTime;
	private float[] averages = new float[2];
	
	/**
	 * Convert the history to something that is easily readable by javascript
	 */
	public List <ActiveJobBean> getActiveJobs () {
		
		List<ActiveJobBean> jlist = new ArrayList<ActiveJobBean>();
		
		int jmax=0;
		int jsum=0;
		int samplecnt = samples.size();
		int sampleInterval = 60;			// Each sample is 5 seconds long, 60 samples make 5 minutes
		long stime = System.currentTimeMillis() - (samplecnt * 5 * 1000);
		
		for (int i=0, minutecnt=0; i<samplecnt; i++,  minutecnt++) {			
			if (minutecnt > 0 && minutecnt % sampleInterval  ==0) {		// Ready to use up a sample
				
				ActiveJobBean ajb = new ActiveJobBean(stime, jmax, jsum);
				stime += sampleInterval * (5 * 1000);				
				
				jlist.add (ajb);
				
				jsum = jmax = 0;	
			}
			
			IntRange ir = samples.get(i);
			if (ir.maxValue > jmax) {
				jmax = ir.maxValue;
			}	
			
			jsum += ir.minValue;
		}
	
		// Leftover max/sum values
		ActiveJobBean ajb = new ActiveJobBean(stime, jmax, jsum);
		stime += sampleInterval * (5 * 1000);				
		jlist.add (ajb);
		
		return jlist;
	}
	
	
	/**
	 * Add a new sample
	 * @param cnt
	 */
	void addSample (int cnt) {
		IntRange ir = new IntRange();
		ir.maxValue = cnt;
		samples.add(ir);
	}
	
	/**
	 * Return string representation of the latest 
	 * @param maxSampleCount Limits number of samples included in the output
	 * @return
	 */
	String joinSamples (int maxSampleCount) {
		
		if (maxSampleCount >= samples.size()) {
			maxSampleCount = samples.size();
		}
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<maxSampleCount; i++) {				
			sb.append(samples.get(i)).append(unnamed.G.L(""));
		}
			
		
		return sb.toString();
	}
	
	
	/**
	 * @return Number of hours covered by the history
	 */
	public int getHistoryHours () {	 
		// Convert sample size into hours. Sample is taken every 5 seconds.
		return  historySize*5 / 3600;		
	}

	public static ThroughputMonitor getInstance() {
		if (instance ==null) {
			instance = new ThroughputMonitor ();
		}			
		return instance;
	}
	
	/**
	 * Singleton Prevents instantiation. Use getInstance function to get the instance of 
	 * this class
	 */
	private ThroughputMonitor() {
		try {
			samples = new RingBuffer<IntRange> (historySize);
			startSampler ();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage() );
		}
	}

	/**
	 * Starts the sampling thread unless it is disabled by a system property.
	 */
	private void startSampler() {
		if (System.getProperty(disableProperty) != null) {
			return;
		}
						
		Runnable r = new Runnable () {			
			@Override
			public void run() {
				while (true) {
					sampleActiveJobs ();
				}
			}						
		};
		Thread t = new Thread(r);
		t.start();		
	}
	

	/**
	 * Waits 5 seconds and then adds the number of active jobs to the ring buffer.
	 */
	final void sampleActiveJobs() {
		try {			
			Thread.sleep(sampleIntervalMillis );					
			addSample (JobRegistry.getInstance().getJobs().size ());
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage() );
		}
	}


	
	/**
	 * Return maximum and average summary. Re-compute values only if 1 minute rolled by.
	 */
	public float[] getAverages () {
		
		if ((lastSampleTime +  (1000*60)) > System.currentTimeMillis() ) {
			return averages;			
		}
		
		int jmax=0; int jsum=0;
		int maxValue = samples.size();
		int cntNonZero = 0;
		
		for (int i=0; i<maxValue; i++) {
			
			IntRange ir = samples.get(i);
			if (ir.maxValue > jmax) {
				jmax = ir.maxValue;				
			}	
			if (ir.minValue > 0) {
				cntNonZero++;
			}
					
			jsum += ir.minValue;
		}
		
		averages[0] = jmax;						
		averages[1] = (cntNonZero == 0)? 0 : (jsum/ cntNonZero);
		
		lastSampleTime = System.currentTimeMillis();
		return averages;
	}

	/**
	 * To be called from logging to record a transfer operation. 
	 */
	public void recordTransfer () {
		
		IntRange ir =  samples.peek();
		if (ir != null) { 
			ir.minValue++;
			return;
		}
		LoggingFW.log(30000, this,unnamed.G.L(""));
	}


	public int getSampleCount() {
		return samples.size();
	}
}
