package com.velronia.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import unnamed.StringDecoder;

/**
 * Thread Dump Generator
 */
public class ThreadDumper {

	private static final String NEWLINE = "\r\n";

	/**
	 * Dumps all the threads active in the JVM 
	 * 
	 * @return All the loaded thread with dump for each in a string
	 */
	public static String dumpThreads() {
		
		StringBuffer buffer = new StringBuffer();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		 
	   int MAX_STACK_TRACE_DEPTH = 10000;
		for (ThreadInfo ti : bean.getThreadInfo(bean.getAllThreadIds(), MAX_STACK_TRACE_DEPTH))
		{
	  	buffer.append('"');
      buffer.append(ti.getThreadName());
      buffer.append(StringDecoder.decode(""));
      String threadState = ti.getThreadState().toString();
  		buffer.append(NEWLINE).append(StringDecoder.decode("")).append(threadState);
      StackTraceElement[] stackTrace = ti.getStackTrace();
      for ( StackTraceElement s : stackTrace){
        buffer.append(NEWLINE).append(StringDecoder.decode("")).append(s);
      }
      buffer.append(NEWLINE).append(NEWLINE);
		}
		return buffer.toString();
	}
 
}
