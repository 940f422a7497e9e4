package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.monitor.MemoryMonitor;
import com.velronia.syncrify.monitor.MemorySample;

import java.util.List;

/**
 * This class supplies memory usage data for graphs. 
 *
 */
public class GraphBean {

	/**
	 * Populates the given buffers with the memory usage history
	 * 
	 * @param timeStamps
	 * @param max
	 * @param total
	 * @param used
	 */
	public static List<MemorySample> getMemoryUsageHistory (
			StringBuffer timeStamps, StringBuffer max, StringBuffer total, StringBuffer used) {
		List<MemorySample> list = MemoryMonitor.getInstance().copySamples();
		for (MemorySample ms:list) {
			
			if (timeStamps.length()> 0) { 
				timeStamps.append(','); 
			}
			
			if (max.length()> 0) { 
				max.append(','); 
			}
			
			if (total.length()> 0) { 
				total.append(','); 
			}
			
			if (used.length()> 0) { 
				used.append(','); 
			}
			
			
			timeStamps.append("'")
				.append(FileUtil.formatTime(ms.getTimestamp()))
				.append("'");
			max.append("'")
				.append(ms.getMaxMegabytes())
				.append("'");
			total.append("'")
				.append(ms.getTotalMegabytes())
				.append("'");
			used.append("'")
				.append(ms.getUsedMegabytes())
				.append("'");
		}
		return list;
	}

	

}
