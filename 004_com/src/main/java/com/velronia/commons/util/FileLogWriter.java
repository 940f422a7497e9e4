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

public class FileLogWriter implements ScheduledTask {
	
	/**
	 * Open a new writer
	 * @param fileName Fully qualified name of the file
	 * @throws VelroniaException When any exception occurs
	 */
	private PrintWriter openWriter(String fileName) throws VelroniaException {
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
			writers.put(fileName, pw);
			return pw;
		} catch (IOException ie) {
			throw new VelroniaException(ie.getMessage(), ie);
		}
		
	}

	/**
	 * Construct
	 */
	private FileLogWriter() {
		
		TaskScheduler.getInstance().addTask(this);
		
	}
	
	/** 
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	@Override
	public String getScheduledTaskName() {
		
		return StringDecoder.decode("");
		
	}
	
	/**
	 * Flush all the writers
	 */
	public void flushAll() {
		
		runScheduledTask(false);

	}
	
	/** 
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	@Override
	public void runScheduledTask(boolean closeWriters) {

		// Flush all the streams, closing them if requested
		Enumeration<PrintWriter> aliases = writers.elements();
		while (aliases.hasMoreElements()) {
			
			PrintWriter pw = aliases.nextElement();
			pw.flush();

			if (closeWriters) {
				pw.close();
			}
		}
		
	}

	/**
	 * @param line  Write this line to the file, without any checking
	 * @param fileName Fully qualified name of the file
	 * @throws VelroniaException In case of any errors
	 */
	public synchronized void writeLine(String line, String fileName) throws VelroniaException {
		
		PrintWriter pw = writers.get(fileName);
		if (pw == null) {
			
			pw = openWriter(fileName);
			
		}
		
		pw.println(line);
		
	}

	/**
	 * @return The single instance
	 */
	public static FileLogWriter getInstance() {
		if (instance == null) {
			instance = new FileLogWriter();
		}
		return instance;
	}

	/* ************************************************************************************************************
	 * Instance Vars
	 */
	
	private Hashtable<String, PrintWriter> writers = new Hashtable<String, PrintWriter>();
	private static FileLogWriter instance = null;
}
