/*
 * Builds a text dump of every live thread from the platform ThreadMXBean. Each thread gets a
 * quoted name line, a line with its state, one line per stack frame and then a blank line, with
 * CRLF between lines.
 */
package com.velronia.commons.util;

import static unnamed.StringTable.decode;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDump {

	private final static String	NEWLINE	= "\r\n";

	public static String getThreadDump() {
		StringBuffer dump = new StringBuffer();

		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Asks for up to 10000 stack frames per thread, so stacks shallower than that appear in
		// full.
		ThreadInfo[] infos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 10000);

		for (ThreadInfo info : infos) {
			dump.append('"');
			dump.append(info.getThreadName());
			dump.append(decode(""));
			Thread.State state = info.getThreadState();
			dump.append(NEWLINE).append(decode("")).append(state);
			for (StackTraceElement element : info.getStackTrace())
				dump.append(NEWLINE).append(decode("")).append(element);
			dump.append(NEWLINE).append(NEWLINE);
		}

		return dump.toString();
	}

}
