package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named sections of code and writes their durations to the performance log.
 */
public final class Profiler {

	private static final Profiler instance = new Profiler();

	private final Map<String, Long> started = new HashMap<String, Long>();

	private long next = 0;

	private Profiler() {
	}

	public static Profiler getInstance() {
		return instance;
	}

	/** Starts timing name; the token returned ends it in stop. logStart also logs the start. */
	public synchronized String start(String name, boolean logStart) {
		String token = (++next) + ":" + name;
		started.put(token, System.currentTimeMillis());
		if (logStart) {
			LoggingFW.perf(1, this, "start " + name);
		}
		return token;
	}

	/** Logs the time since start of the token's section; an unknown token is ignored. */
	public synchronized void stop(String token) {
		Long t = started.remove(token);
		if (t != null) {
			LoggingFW.perf(2, this, token.substring(token.indexOf(':') + 1) + " took " + (System.currentTimeMillis() - t) + " ms");
		}
	}
}
