/*
 * Builds a plain-text dump of all threads the platform ThreadMXBean reports as live: each thread
 * gets its quoted name, its state and one stack frame per line, with CRLF line breaks and a blank
 * line between threads.
 */
package com.velronia.commons.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Returns the name, state and stack trace of every live thread as text.
 */
public class ThreadDump {

	private static final String LINE_BREAK = "\r\n";

	public static String dumpThreads () {
		StringBuffer sb = new StringBuffer();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// The second argument caps each captured stack at 10000 frames, so deeper stacks are cut
		// off in the dump.
		ThreadInfo[] threads = bean.getThreadInfo(bean.getAllThreadIds(), 10000);
		for (ThreadInfo thread : threads) {
			sb.append('"');
			sb.append(thread.getThreadName());
			sb.append ( unnamed.StringDecoder.decode("") );

			Thread.State state = thread.getThreadState();
			sb.append("\r\n").append ( unnamed.StringDecoder.decode("") ).append(state);

			for (StackTraceElement element : thread.getStackTrace()) {
				sb.append("\r\n").append ( unnamed.StringDecoder.decode("") ).append(element);
			}
			sb.append("\r\n").append("\r\n");
		}
		return sb.toString();
	}
}
