package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.RingBuffer;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.bean.ActiveJobBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring buffer that records the number of connected clients and the number of data transport activities,
 * sampled every few seconds.
 */
public class ActivityMonitor {
	private static ActivityMonitor instance = null;
	// The sampler thread is not started when this system property is set
	static String samplerGuard = ""; 
	private long lastComputedTime;
	
	// Number of samples the ring buffer holds
	final int capacity = CommonUtil.parseInt(System.getProperty(unnamed.F.c(""), unnamed.F.c("")), 17280);
	
	// Milliseconds between two samples
	final int sampleIntervalMs = 5000;
		
	private RingBuffer<PairCounters> samples;
	private float[] stats = new float[2];
	
	private ActivityMonitor () {
		try {
			samples = new RingBuffer<PairCounters>(capacity);
			startSampler();
		} catch (Throwable th) {
			LoggingFW.log (40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage());
		}		
	}
	
	private void startSampler () {
		if (System.getProperty(samplerGuard) != null) {
			return;
		}
		new Thread (new Runnable() {
			@Override
			public void run() {
				while (true) {
					sampleOnce();
				}
			}		
		}).start();
	}
	
	
	/**
	 * Counts one data transport activity in the most recent sample.
	 */
	public void recordActivity () {
		PairCounters val = samples.peek();
		if (val != null) {
			val.primaryCount ++;
		} else {
			LoggingFW.log(30000, this, unnamed.F.c(""));
		}
	}
	
	public int sampleCount () {
		return samples.size();
	}

	/**
	 * @return the duration of data (in hours) that the ring buffer can hold
	 */
	public int getRetentionHours() {
		return capacity * (sampleIntervalMs / 1000) / 3600;
	}

	/**
	 * Create a summary of the past usage in five minute spans based on the information held in the ring buffer
	 */
	public List<ActiveJobBean> getActiveJobs() {
		List<ActiveJobBean> list = new ArrayList<ActiveJobBean>();
		
		int minutes = 5;
		int samplePerSpan = (minutes * 60 * 1000) / sampleIntervalMs; 
		
		
		int max = 0;
		int sum = 0;
		int cnt = 0;
		int size = samples.size();
		
		long startTime = System.currentTimeMillis() - (size * sampleIntervalMs);
		for (int i = 0; i < size; i ++) {
			if (cnt > 0 && cnt % samplePerSpan == 0) {
				ActiveJobBean bean = new ActiveJobBean(startTime, max, sum);
				list.add(bean);
				startTime += samplePerSpan * sampleIntervalMs;
				max = 0;
				sum = 0;
			}
			
			PairCounters pair = samples.get(i);
			
			if (pair.secondaryCount > max) {
				max = pair.secondaryCount;
			}
			cnt++;
			
			sum += pair.primaryCount;			
		}

		ActiveJobBean bean = new ActiveJobBean(startTime, max, sum);
		startTime += samplePerSpan * sampleIntervalMs;
		list.add(bean);

		return list;
	}
	
	/**
	 * 
	 *    [0] : Maximum number of users at a one time within the retention period
	 *    [1] : Average activity count of the samples that had any activity
	 */
	public float[] getStats () {
		if (lastComputedTime + 60000 > System.currentTimeMillis()) {
			return stats;
		}
		
		int size = samples.size();
		int max = 0;
		int min =0;
		int sum = 0;
		for (int i = 0; i < size; i ++) {
			PairCounters pair = samples.get(i);
			if (pair.secondaryCount > max) {
				max = pair.secondaryCount;
			}
			if (pair.primaryCount > 0) {
				min ++;
			}
			sum += pair.primaryCount;
		}
		
		stats[0] = max;
		stats[1] = min == 0 ? 0 : sum / min;
		lastComputedTime = System.currentTimeMillis();
		return stats;
	}
	
	public static ActivityMonitor getInstance() {
		if (instance == null) {
			instance = new ActivityMonitor();
		}
		return instance;
	}
	
	
	
	

	/**
	 * @return the first count entries in a human readable format. This is intended for debugging
	 */
	String formatSamples (int count) {
		if (count >= samples.size()) {
			count = samples.size();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i ++) {
			sb.append(samples.get(i)).append(unnamed.F.c(""));
		}
		return sb.toString();
	}
	
	/**
	 * Saves the specified number of connected clients as a new data point into the ring buffer.
	 */
	void addSample (int x) {
		PairCounters pair = new PairCounters ();
		pair.secondaryCount = x;
		samples.add(pair);
	}
	
	final void sampleOnce () {
		try {
			Thread.sleep(sampleIntervalMs);
			addSample(SessionRegistry.getInstance().getSessions().size());
		} catch (Throwable th) {
			LoggingFW.log (40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage());
		}		
	}
	
}
