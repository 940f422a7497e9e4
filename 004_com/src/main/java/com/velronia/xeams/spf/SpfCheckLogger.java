/*
 * Adapts the jSPF library's Logger interface to the application's LoggingFW so that every library
 * message goes to the "SPF_CHECK" channel at level 10000, whatever severity the library asked for.
 * Each logging method puts a decoded constant in front of the message and passes any Throwable
 * along unchanged. Every isXxxEnabled query answers true, so the library never skips building a
 * message. getChildLogger hands back this same instance, so all child loggers share one sink.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;

import org.apache.james.jspf.core.Logger;

import unnamed.StringDecoder;

public class SpfCheckLogger implements Logger {

	/**
	 * The child name is dropped and no new logger is created, so output from every child carries
	 * the same SPF_CHECK tag.
	 */
	@Override
	public Logger getChildLogger(String child) {
		return this;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isFatalErrorEnabled() {
		return true;
	}

	@Override
	public void debug(String message) {
		// Debug, info, warn, error and fatal calls all log at the same level 10000, so LoggingFW
		// cannot tell the library's severities apart.
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString());
	}

	@Override
	public void info(String message, Throwable t) {
		// Overloads that take a Throwable call the four-argument LoggingFW.log, which gets the
		// exception alongside the text so its trace is kept.
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString(), t);
	}

	@Override
	public void warn(String message, Throwable t) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString(), t);
	}

	@Override
	public void info(String message) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString());
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public void error(String message, Throwable t) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString(), t);
	}

	@Override
	public void warn(String message) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString());
	}

	@Override
	public void error(String message) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString());
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public void fatalError(String message, Throwable t) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString(), t);
	}

	@Override
	public void debug(String message, Throwable t) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString(), t);
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public void fatalError(String message) {
		LoggingFW.log(10000, "SPF_CHECK", new StringBuilder()
				.append(StringDecoder.decode("")).append(message).toString());
	}

}
