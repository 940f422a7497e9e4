package com.velronia.commons.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The program's logger. Levels are log4j's: 10000 debug, 20000 info, 30000 warn, 40000 error,
 * 50000 fatal. The source is a category name, or an object whose class names the category.
 * Performance records (perf) go to the category "perf" while performance logging is on.
 */
public final class LoggingFW {

	private static final String PERF_CATEGORY = "perf";

	private static volatile boolean performanceLogging = false;

	private static final java.util.Map<String, Long> ENTER_TIMES = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	private LoggingFW() {
	}

	private static Logger logger(Object source) {
		if (source == null) {
			return Logger.getRootLogger();
		}
		if (source instanceof String) {
			return ((String) source).length() == 0 ? Logger.getRootLogger() : Logger.getLogger((String) source);
		}
		if (source instanceof Class) {
			return Logger.getLogger((Class<?>) source);
		}
		return Logger.getLogger(source.getClass());
	}

	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void log(int level, Object source, String message, Throwable t) {
		logger(source).log(Level.toLevel(level, Level.DEBUG), message, t);
	}

	public static boolean isDebugEnabled(Object source) {
		return logger(source).isDebugEnabled();
	}

	/**
	 * Records a performance point of a source: type 0 on entering, 1 on leaving. On leaving, one
	 * record "sourceIP,enterTime,exitTime,,thread,type,elapsed,,className,,message" is logged, the
	 * form that PerfViewerAppender reads.
	 */
	public static void perf(int type, Object source, String message) {
		if (!performanceLogging) {
			return;
		}
		String className = source instanceof String ? (String) source : source.getClass().getName();
		String key = Thread.currentThread().getName() + ',' + className;
		long now = System.currentTimeMillis();
		if (type == 0) {
			ENTER_TIMES.put(key, now);
			return;
		}
		Long enter = ENTER_TIMES.remove(key);
		long enterTime = enter == null ? now : enter;
		String ip;
		try {
			ip = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			ip = "127.0.0.1";
		}
		Logger.getLogger(PERF_CATEGORY).info(ip + ',' + enterTime + ',' + now + ",," + Thread.currentThread().getName()
				+ ',' + type + ',' + (now - enterTime) + ",," + className + ",," + message);
	}

	public static void enablePerformanceLogging(boolean enable) {
		performanceLogging = enable;
	}

	/**
	 * Sends the performance records to a log4j socket receiver at host:port.
	 */
	public static void enableRemoteLoggingForPerformance(String host, int port) {
		Logger.getLogger(PERF_CATEGORY).addAppender(new org.apache.log4j.net.SocketAppender(host, port));
	}

	/** Hands each performance record logged from now on to the viewer. */
	public static void setPerformanceViewer(PerformanceViewer viewer) {
		Logger.getLogger(PERF_CATEGORY).addAppender(new PerfViewerAppender(viewer));
	}

	/** Starts a server on the port whose received log events, and the local ones, reach the viewer (INFO and above). */
	public static void registerRemoteViewer(RemoteViewer viewer, int port) {
		Thread server = new Thread(new LogServerThread(viewer, port));
		server.setDaemon(true);
		server.start();
	}

	public static void terminate() {
		LogManager.shutdown();
	}
}
