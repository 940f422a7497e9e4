/*
 * Appends text lines to log files, keeping one open writer per file name in a shared map.
 * writeLine opens a file in append mode on first use, and later lines for the same name reuse that
 * writer. Writers are buffered without autoflush, so lines reach disk only when the scheduler
 * calls runScheduledTask or the writer is closed. The constructor registers the single instance
 * with TaskScheduler so these periodic flushes happen.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class FileLogWriter implements ScheduledTask {
	private static FileLogWriter instance = null;
	/**
	 * Keyed by the exact file name string passed to writeLine, so two different spellings of one
	 * path get separate writers.
	 */
	private Hashtable<String, PrintWriter> writers = new Hashtable<String, PrintWriter>();
	// ----------------------------------------------------------------------------
	private FileLogWriter() 
	{
		// Register with the scheduler so that the writers get flushed
		TaskScheduler.getInstance().addTask(this);
	}
	// ----------------------------------------------------------------------------
	private PrintWriter openWriter(String fileName) throws VelroniaException {
		PrintWriter writer;
		try {
			// Opening with the append flag keeps earlier file contents, and autoflush is off so
			// each println stays in the buffer.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
		} catch (IOException e) {
			// The IOException is wrapped with its message and cause, and nothing is added to the
			// map on failure.
			throw new VelroniaException(e.getMessage(), e);
		}
		writers.put(fileName, writer);
		return writer;
	}
	// ----------------------------------------------------------------------------
	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode(""); //$NON-NLS-1$
	}

	// ----------------------------------------------------------------------------
	/**
	 * Closes the file associated with this filename.
	 * @param fileName	Name of the file, as it was passed to writeLine.
	 */
	public void closeWriter(String fileName) {
		PrintWriter writer;
		if ((writer = (PrintWriter)writers.get(fileName)) != null) {
			writers.remove(fileName);
			writer.close();
		}
	}
	// ----------------------------------------------------------------------------
	public synchronized void writeLine(String line, String fileName) throws VelroniaException {
		PrintWriter writer;
		if ((writer = (PrintWriter)writers.get(fileName)) == null) {
			writer = openWriter(fileName);
		}
		writer.println(line);
	}
	// ----------------------------------------------------------------------------
	public static FileLogWriter getInstance() {
		if (instance == null) {
			instance = new FileLogWriter();
		}
		return instance;
	}
	// ----------------------------------------------------------------------------
	@Override
	public void runScheduledTask(boolean forceRun) {
		PrintWriter writer;
		Enumeration<PrintWriter> enumeration = writers.elements();
		while (enumeration.hasMoreElements()) {
			writer = (PrintWriter)enumeration.nextElement();
			// Every open writer is flushed on each run; when forceRun is true each one is also
			// closed after its flush.
			writer.flush();
			if (forceRun)
				writer.close();
		}
	}
}
