package com.velronia.commons.util;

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

/**
 * A utility class to collectively maintain open writers and write messages to
 * files.
 * 
 */
public class FileLogWriter implements ScheduledTask {

	private Hashtable<String, PrintWriter> writers;
	private static FileLogWriter instance = null;

	private FileLogWriter() {
		this.writers = new Hashtable<String, PrintWriter>();
		TaskScheduler.getInstance().addTask(this);
	}

	public static FileLogWriter getInstance() {
		if (instance == null) {
			instance = new FileLogWriter();
		}
		return instance;
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * Writes the message to a file. If the writer associated with the filename
	 * does not exist, it gets created.
	 * <p>
	 * The message is saved in the buffer until the writers are flushed.
	 * 
	 * @param message
	 *            message to write to the file
	 * @param fileName
	 *            fully qualified file name
	 * @throws VelroniaException
	 *             if the file cannot be opened
	 */
	synchronized public void writeLine(String message, String fileName) throws VelroniaException {
		PrintWriter writer = this.writers.get(fileName);
		if (writer == null) {
			writer = openWriter(fileName);
		}

		// Finally, write
		writer.println(message);
	}

	/**
	 * Flushes all writers
	 */
	public void flushWriters() {
		runScheduledTask(false);
	}

	@Override
	public void runScheduledTask(boolean isMonitorRunning) {
		Enumeration<PrintWriter> buffEnum = writers.elements();

		while (buffEnum.hasMoreElements()) {
			PrintWriter pw = buffEnum.nextElement();
			pw.flush();

			if (!isMonitorRunning) {
				// If we are here, we are still using the buffers
			} else {
				// shutdown
				pw.close();
			}
		}
	}

	/**
	 * Creates a new writer after opening the specified file.
	 * 
	 * @param fileName
	 *            full pathname of the file
	 * @return newly created PrintWriter
	 * @throws VelroniaException
	 */
	private PrintWriter openWriter(String fileName) throws VelroniaException {
		try {
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);

			this.writers.put(fileName, writer);

			return writer;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
