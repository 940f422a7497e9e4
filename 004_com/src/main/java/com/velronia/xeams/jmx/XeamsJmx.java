/*
 * Answers management reads by passing each call on to static helpers in other classes, computing
 * every value afresh with nothing cached. The outbound queue count comes from a filtered file
 * listing, and clearBlockedIP only writes a log line at level 20000.
 */
package com.velronia.xeams.jmx;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.GraphDataForDisk;
import com.velronia.xeams.bean.ResourceBean;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.File;

import unnamed.StringDecoder;

/** Implements {@link XeamsJmxMBean}.
 * See {@link XeamsJmxMBean} for definitions of various methods.
 */
public class XeamsJmx implements XeamsJmxMBean {
	
	public String getFreeDiskspace() {
		// Builds a new GraphDataForDisk on each read, then formats its byte count as a readable
		// size string.
		return TGlob.formatFileSize(new GraphDataForDisk().getFreeDisk());
	}
	
	public int getProcessingMessageCount() {
		return RulesEngine.countProfileFiles();
	}
	
	public int getOutboundQueueCount() {
		// The include pattern decides which files in the listed directory count as queued
		// messages.
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.decode(""));
		File files[] = new File("").listFiles(filter);
		// listFiles returns null when the path is not a directory or cannot be read, so -1 tells
		// that case apart from an empty queue, which returns 0.
		if (files == null) {
			return -1;
		}
		return files.length;
	}
	
	public String getAllocatedMemory() {
		return ResourceBean.getMemoryAllocated();
	}
	
	public String getTotalMemory() {
		return ResourceBean.getMemoryMax();
	}

	public int getGoodMessageCount() {
		return RulesEngine.getMaxThreads();
	}

	public String getUsedMemory() {
		return TGlob.getMemoryUsed();
	}
	
	public int getSpamMessageCount() {
		return RulesEngine.getInstanceCount2();
	}
	
	public int getPossibleSpamMessageCount() {
		return RulesEngine.getInstanceCount();
	}
	
	public void clearBlockedIP() {
		// Only logs at level 20000; this method changes no state.
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}

}
