package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.stats.MemoryStatsRegistry;
import com.velronia.syncrify.stats.MemorySample;

import java.util.Iterator;
import java.util.List;

public class GraphBean {

	/**
	 * Fills the buffers with quoted, comma separated values for use in JavaScript and returns the samples.
	 */
	public static List<MemorySample> getMemoryUsageHistory(StringBuffer axisTime, StringBuffer valueUsed, StringBuffer valuesFree, StringBuffer valuesTotal) {
		List<MemorySample> list = MemoryStatsRegistry.getInstance().getSamples();
		for (MemorySample aSample : list) {
			
			// Add a comma between elements
			if (axisTime.length() > 0) {
				axisTime.append(',');
			}
			if (valueUsed.length() > 0) {
				valueUsed.append(',');
			}
			if (valuesFree.length() > 0) {
				valuesFree.append(',');
			}
			if (valuesTotal.length() > 0) {
				valuesTotal.append(',');
			}

			// Add data without comma
			axisTime.append("'").append(CommonUtil.formatTime(aSample.getTimestamp())).append("'");
			valueUsed.append("'").append(aSample.getUsedMemory()).append("'");
			valuesFree.append("'").append(aSample.getFreeMemory()).append("'");
			valuesTotal.append("'").append(aSample.getTotalMemory()).append("'");
		}
		return list;
	}

}
