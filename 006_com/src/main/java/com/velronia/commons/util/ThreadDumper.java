package com.velronia.commons.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import unnamed.StringDecoder;

public class ThreadDumper {

	//~ Static fields =============================================================================================

	private static final String NEW_LINE = "\r\n";

	//~ Methods ===================================================================================================

	/**
	 * Builds a dump of all threads in the current JVM with their states and stack traces.
	 * 
	 * @return a <code>String</code>
	 */
	public static String dumpAllThreads() {
		StringBuffer sb = new StringBuffer();

		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final int MAX_STACK = 10000;

		ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), MAX_STACK);
		for (ThreadInfo threadInfo : allThreads) {
			sb.append('"').append(threadInfo.getThreadName()).append(StringDecoder.decode(""));
			Thread.State state = threadInfo.getThreadState();
			sb.append(NEW_LINE).append(StringDecoder.decode("")).append(state);

			for (StackTraceElement stackTraceElement : threadInfo.getStackTrace()) {
				sb.append(NEW_LINE).append(StringDecoder.decode("")).append(stackTraceElement);
			}		
			sb.append(NEW_LINE).append(NEW_LINE);
		}
		return sb.toString();
	}

	/** Same as dumpAllThreads: the stack of every live thread */
	public static String dump() {
		return dumpAllThreads();
	}
}
